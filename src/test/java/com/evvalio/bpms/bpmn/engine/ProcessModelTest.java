package com.evvalio.bpms.bpmn.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evvalio.bpms.bpmn.engine.cache.util.ProcessDefVersionUtil;
import com.evvalio.bpms.bpmn.engine.cache.util.UserTaskPropertiesActorUtil;
import com.evvalio.bpms.bpmn.engine.core.helper.MappingUtil;
import com.evvalio.bpms.bpmn.engine.locked.EventLockedUtil;
import com.evvalio.bpms.bpmn.engine.model.def.EndEventModel;
import com.evvalio.bpms.bpmn.engine.model.def.ExclusiveGatewayModel;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.def.ScriptTaskModel;
import com.evvalio.bpms.bpmn.engine.model.def.SequenceFlowModel;
import com.evvalio.bpms.bpmn.engine.model.def.StartEventModel;
import com.evvalio.bpms.bpmn.engine.model.def.UserTaskModel;
import com.evvalio.bpms.bpmn.engine.model.run.FileItem;
import com.evvalio.bpms.bpmn.engine.servicetask.structure.FieldDefinition;
import com.evvalio.bpms.bpmn.modeler.util.draw.ChartGraphics;
import com.evvalio.exception.AWSLockedException;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;

import javax.xml.namespace.QName;

import org.junit.Test;

/**
 * The engine's process model: the graph of a definition (nodes, flows, order of the tasks), the
 * route settings of a user task, version names, mapping fields, locks and the diagram thumbnail.
 */
public class ProcessModelTest {

	/** start -> a -> gateway -> (b | end) */
	private ProcessDefinition graph() {
		ProcessDefinition pd = new ProcessDefinition();
		pd.setId("pd1");
		StartEventModel start = new StartEventModel("start", pd);
		UserTaskModel a = new UserTaskModel("a", pd);
		a.setNo(2);
		UserTaskModel b = new UserTaskModel("b", pd);
		b.setNo(1);
		ExclusiveGatewayModel gw = new ExclusiveGatewayModel("gw", pd);
		EndEventModel end = new EndEventModel("end", pd);
		pd.addEvent(start);
		pd.addEvent(end);
		pd.addTask(a);
		pd.addTask(b);
		pd.addGateway(gw);
		link(pd, start, a, "f1", 0);
		link(pd, a, gw, "f2", 0);
		link(pd, gw, b, "f3", 2);
		link(pd, gw, end, "f4", 1);
		return pd;
	}

	private void link(ProcessDefinition pd, com.evvalio.bpms.bpmn.engine.model.def.ProcessNode from, com.evvalio.bpms.bpmn.engine.model.def.ProcessNode to, String id, int order) {
		SequenceFlowModel f = from.createOutgoingTransition(id);
		f.setTarget(to);
		f.setOrderIndex(order);
		to.getIncoming().add(f);
		pd.getSequenceFlows().put(id, f);
	}

	@Test
	public void findsNodesOfEveryKind() {
		ProcessDefinition pd = graph();
		assertTrue(pd.findProcessNode("a") instanceof UserTaskModel);
		assertTrue(pd.findProcessNode("gw") instanceof ExclusiveGatewayModel);
		assertTrue(pd.findProcessNode("end") instanceof EndEventModel);
		assertNull(pd.findProcessNode("nope"));
		assertNull(pd.findProcessNode(null));
		assertEquals(1, pd.getStartEvents().size());
		assertEquals(1, pd.getEndEvents().size());
	}

	@Test
	public void outgoingTransitionsKnowTheirEnds() {
		ProcessDefinition pd = graph();
		SequenceFlowModel f2 = pd.findProcessNode("a").getOutgoing().get(0);
		assertSame(pd.findProcessNode("a"), f2.getSource());
		assertSame(pd.findProcessNode("gw"), f2.getTarget());
		assertSame(pd, f2.getProcessDefinition());
		// a flow created again under the same id replaces the former one
		pd.findProcessNode("a").createOutgoingTransition("f2");
		assertEquals(1, pd.findProcessNode("a").getOutgoing().size());
	}

	@Test
	public void tasksComeInTheirNumberOrder() {
		List<UserTaskModel> tasks = graph().getUserTaskList();
		assertEquals("b", tasks.get(0).getId());
		assertEquals("a", tasks.get(1).getId());
		assertEquals("pd1", tasks.get(0).getProcessDefId());
		assertEquals("userTask", tasks.get(0).getProcessElemenetType());
	}

	@Test
	public void routeSettingsAreReadFromTheRouteJson() {
		UserTaskModel t = new UserTaskModel("t");
		JSONObject route = new JSONObject();
		route.put("routeType", "com.example.Route");
		route.put("isHistoryRoute", true);
		route.put("roleId1", "r1");
		t.setRouteTxt(route);
		assertEquals("com.example.Route", t.getRouteClazzName());
		assertTrue(t.isHistoryRoute());
		assertEquals("r1", t.getRoleIds());
		// the route object handed out is a copy
		t.getRouteJSONObject().put("processInst", "x");
		assertFalse(t.getRouteTxt().containsKey("processInst"));
		assertTrue(UserTaskPropertiesActorUtil.getDesignData("not json").isEmpty());
		assertEquals("com.example.Route", UserTaskPropertiesActorUtil.getDesignData(t.getRouteText()).getString("routeType"));
	}

	@Test
	public void scriptFormatByName() {
		ScriptTaskModel s = new ScriptTaskModel();
		s.setScriptFormat("javascript");
		assertEquals(ScriptTaskModel.ScriptFormat.JavaScript, s.getScriptFormat());
		s.setScriptFormat("cobol");
		assertNull(s.getScriptFormat());
	}

	@Test
	public void versionNames() {
		ProcessDefinition pd = new ProcessDefinition();
		pd.setName("Leave");
		pd.setVersionNo(3);
		assertEquals("Leave v3.0", ProcessDefVersionUtil.getProcessNameOfVersion(pd));
		assertEquals("设计", ProcessDefVersionUtil.getVersionName(0));
		assertEquals("运行", ProcessDefVersionUtil.getVersionName(1));
		assertEquals("停用", ProcessDefVersionUtil.getVersionName(-1));
		assertEquals("", ProcessDefVersionUtil.getVersionName(7));
	}

	@Test
	public void managedDefinitionStaysManaged() {
		ProcessDefinition pd = new ProcessDefinition();
		pd.setManaged(true);
		try {
			pd.setManaged(false);
			fail("a managed definition was released");
		} catch (RuntimeException e) {
			assertTrue(pd.isManaged());
		}
		pd.setManagedNoCheck(false);
		assertFalse(pd.isManaged());
	}

	@Test
	public void mappingFieldsNameTheirPath() {
		FieldDefinition bo = new FieldDefinition();
		bo.setName("BO_ORDER");
		bo.setContextType(FieldDefinition.TYPE_BO);
		FieldDefinition amount = new FieldDefinition();
		amount.setName("AMOUNT");
		bo.addChild(amount);
		assertEquals("BO:BO_ORDER.AMOUNT", amount.getMetaItem());
		assertTrue(amount.isCanMapping());
		assertFalse(bo.isCanMapping());
		assertTrue(MappingUtil.eq(new QName("urn:x", "a"), new QName("urn:x", "a")));
		assertFalse(MappingUtil.eq(new QName("urn:x", "a"), new QName("urn:y", "a")));
	}

	@Test
	public void fileItemKeepsItsContent() {
		FileItem f = new FileItem();
		f.setInputStream(new ByteArrayInputStream("abc".getBytes()));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		f.getInputStreamTo(out);
		assertEquals("abc", out.toString());
	}

	@Test
	public void lockRefusesASecondHolder() {
		EventLockedUtil locks = EventLockedUtil.getInstance();
		locks.lock("p1", "CMD:SAVE", 0, 0, false);
		try {
			locks.lock("p1", "CMD:SAVE", 100, 0, false);
			fail("the lock was taken twice");
		} catch (AWSLockedException e) {
			// expected
		} finally {
			locks.unLock("p1", "CMD:SAVE", false);
		}
		locks.lock("p1", "CMD:SAVE", 0, 0, false);
		locks.unLock("p1", "CMD:SAVE", false);
	}

	@Test
	public void thumbnailIsAPng() throws Exception {
		System.setProperty("java.awt.headless", "true");
		String json = "{\"elements\":{\"s\":{\"name\":\"startEvent\",\"props\":{\"x\":10,\"y\":10,\"w\":30,\"h\":30}},"
				+ "\"t\":{\"name\":\"userTask\",\"props\":{\"x\":100,\"y\":5,\"w\":100,\"h\":40}},"
				+ "\"l\":{\"name\":\"linker\",\"from\":{\"x\":40,\"y\":25},\"to\":{\"x\":100,\"y\":25},\"points\":[]}}}";
		byte[] png = new ChartGraphics().draw(json, 200, 200);
		assertTrue(png.length > 8);
		assertEquals((byte) 0x89, png[0]);
		assertEquals('P', png[1]);
		assertEquals(0, new ChartGraphics().draw("{\"elements\":{}}", 200, 200).length);
	}
}
