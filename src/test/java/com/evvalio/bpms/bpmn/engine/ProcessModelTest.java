package com.evvalio.bpms.bpmn.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evvalio.bpms.bpmn.engine.cache.util.UserTaskPropertiesActorUtil;
import com.evvalio.bpms.bpmn.engine.core.BehaviorController;
import com.evvalio.bpms.bpmn.engine.locked.EventLockedUtil;
import com.evvalio.bpms.bpmn.engine.model.def.EndEventModel;
import com.evvalio.bpms.bpmn.engine.model.def.ExclusiveGatewayModel;
import com.evvalio.bpms.bpmn.engine.model.def.ParallelGatewayModel;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessNode;
import com.evvalio.bpms.bpmn.engine.model.def.SequenceFlowModel;
import com.evvalio.bpms.bpmn.engine.model.def.StartEventModel;
import com.evvalio.bpms.bpmn.engine.model.def.UserTaskModel;
import com.evvalio.exception.AWSLockedException;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

import org.junit.Test;

/**
 * The rules of the process model that designing and running a process rest on: the graph of a
 * definition (nodes, flows, order of the tasks), the flows a gateway leaves by, the route settings
 * of a user task, a managed definition and the lock of an engine command.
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

	private void link(ProcessDefinition pd, ProcessNode from, ProcessNode to, String id, int order) {
		SequenceFlowModel f = from.createOutgoingTransition(id);
		f.setTarget(to);
		f.setOrderIndex(order);
		to.getIncoming().add(f);
		pd.getSequenceFlows().put(id, f);
	}

	@Test
	public void graphFindsNodesOfEveryKindAndOrdersTheTasks() {
		ProcessDefinition pd = graph();
		assertTrue(pd.findProcessNode("a") instanceof UserTaskModel);
		assertTrue(pd.findProcessNode("gw") instanceof ExclusiveGatewayModel);
		assertTrue(pd.findProcessNode("end") instanceof EndEventModel);
		assertNull(pd.findProcessNode("nope"));
		assertNull(pd.findProcessNode(null));
		// a flow created again under the same id replaces the former one
		pd.findProcessNode("a").createOutgoingTransition("f2");
		assertEquals(1, pd.findProcessNode("a").getOutgoing().size());
		// the tasks come in their number order, not in the order they were added
		List<UserTaskModel> tasks = pd.getUserTaskList();
		assertEquals("b", tasks.get(0).getId());
		assertEquals("a", tasks.get(1).getId());
	}

	@Test
	public void routeSettingsAreReadFromTheRouteJson() {
		UserTaskModel t = new UserTaskModel("t");
		JSONObject route = new JSONObject();
		route.put("routeType", "com.example.Route");
		route.put("isHistoryRoute", true);
		t.setRouteTxt(route);
		assertEquals("com.example.Route", t.getRouteClazzName());
		assertTrue(t.isHistoryRoute());
		// the route object handed out is a copy
		t.getRouteJSONObject().put("processInst", "x");
		assertFalse(t.getRouteTxt().containsKey("processInst"));
		assertTrue(UserTaskPropertiesActorUtil.getDesignData("not json").isEmpty());
		assertEquals("com.example.Route", UserTaskPropertiesActorUtil.getDesignData(t.getRouteText()).getString("routeType"));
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
	public void anExclusiveGatewayLeavesByItsFirstFlowElseItsDefault() {
		ProcessDefinition pd = graph();
		ProcessNode gw = pd.findProcessNode("gw");
		BehaviorController engine = BehaviorController.getInstance();
		// flows without condition hold; the exclusive gateway takes the first in flow order
		List<SequenceFlowModel> next = engine.selectOutgoing(null, gw);
		assertEquals(1, next.size());
		assertEquals("f4", next.get(0).getId());
		// the default flow is taken only when no other flow holds
		gw.setDefaultSequenceFlow("f4");
		next = engine.selectOutgoing(null, gw);
		assertEquals("f3", next.get(0).getId());
		assertEquals(1, next.size());
	}

	@Test
	public void aParallelGatewayLeavesByEveryFlow() {
		ProcessDefinition pd = graph();
		ParallelGatewayModel fork = new ParallelGatewayModel("fork", pd);
		pd.addGateway(fork);
		link(pd, fork, pd.findProcessNode("b"), "p1", 1);
		link(pd, fork, pd.findProcessNode("end"), "p2", 0);
		List<SequenceFlowModel> next = BehaviorController.getInstance().selectOutgoing(null, fork);
		assertEquals(2, next.size());
		assertEquals("p2", next.get(0).getId());
		assertEquals("p1", next.get(1).getId());
	}

}
