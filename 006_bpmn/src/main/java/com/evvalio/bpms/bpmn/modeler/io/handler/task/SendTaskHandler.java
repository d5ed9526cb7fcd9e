/*
 * Converts send task nodes between the designer's JSON node, the modeler's SendTask, BPMN XML
 * built with XMLBeans, and the engine's SendTaskModel. The path is the same as for script tasks,
 * except that the only send-task-specific extension field is the sequence number "no". On export,
 * bpmnIOModelToXML adds a sendTask element, and setExtendProps writes an extendSendTask element
 * holding that number. On import, xmlToEngineModel adds a modeler SendTask to the process. It then
 * merges the XML content into an engine model stored in processDef's task map under the node id.
 */
package com.evvalio.bpms.bpmn.modeler.io.handler.task;

import cn.com.evvalio.bpmn.ExtendSendTaskDocument;
import cn.com.evvalio.bpmn.TExtendSendTask;

import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.def.SendTaskModel;
import com.evvalio.bpms.bpmn.modeler.io.handler.HandlerSupport;
import com.evvalio.bpms.bpmn.modeler.io.helper.JsonToBpmnUtil;
import com.evvalio.bpms.bpmn.modeler.model.BaseElement;
import com.evvalio.bpms.bpmn.modeler.model.Definitions;
import com.evvalio.bpms.bpmn.modeler.model.Process;
import com.evvalio.bpms.bpmn.modeler.model.node.task.imp.SendTask;
import com.evvalio.bpms.util.UtilJson;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;

import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlObject;
import org.omg.spec.bpmn.x20100524.model.SendTaskDocument;
import org.omg.spec.bpmn.x20100524.model.TBaseElement;
import org.omg.spec.bpmn.x20100524.model.TDefinitions;
import org.omg.spec.bpmn.x20100524.model.TExtensionElements;
import org.omg.spec.bpmn.x20100524.model.TProcess;
import org.omg.spec.bpmn.x20100524.model.TSendTask;

/**
 * {@link SendTask} 节点
 * 
 */
public class SendTaskHandler extends HandlerSupport {

	@Override
	public void bpmnIOModelToXML(Definitions definitions, TDefinitions def,
			Process process, TProcess cProcess, BaseElement element,
			File modelDir, String pdid) throws Exception {
		SendTask task = (SendTask) element;
		// substitute turns the generic flowElement into an element named and typed as sendTask.
		TSendTask cTask = (TSendTask) cProcess.addNewFlowElement()
				.substitute(SendTaskDocument.type.getDocumentElementName(),TSendTask.type);
		cTask.setId(task.getId());
		cTask.setName(task.getName());
		JSONObject propertiesMap = getAWSProperties(task);
		if (propertiesMap != null) {
			// The node's number overrides the properties only when it is non-zero. A zero number
			// leaves any "no" already in the properties in place.
			if (task.getNo() != 0) {
				propertiesMap.put("no", task.getNo());
			}
			setExtendProps(cTask, propertiesMap);
		}
	}

	private void setExtendProps(TSendTask task, JSONObject propertiesMap) {
		TExtensionElements elements = task.getExtensionElements();
		if (elements == null) {
			elements = task.addNewExtensionElements();
		}
		// The extension element is created empty at the start of extensionElements, the cursor
		// steps back onto it, and set then copies in the prepared extension. The cursor is
		// disposed before set, since the XmlObject it returned stays usable.
		XmlCursor cursor = elements.newCursor();
		TExtendSendTask extend = ExtendSendTaskDocument.Factory.newInstance().addNewExtendSendTask();
		// A missing "no" is written as 0.
		extend.setNo(propertiesMap.getIntValue("no"));
		cursor.toNextToken();
		cursor.beginElement("extendSendTask", "http://www.evvalio.com.cn/bpmn");
		cursor.toPrevToken();
		XmlObject data = cursor.getObject();
		cursor.dispose();
		data.set(extend);
	}

	public void setOfJson(SendTaskModel model, JSONObject map) {
		model.setId(UtilJson.optString(map, "id"));
		model.setName(UtilJson.optString(map, "name"));
		// fastjson's getBooleanValue gives false when isForCompensation is absent, and getIntValue
		// gives 0 for a missing "no".
		model.setDefaultSequenceFlow(UtilJson.optString(map, "defaultSequenceFlow"));
		model.setExtendProperty(UtilJson.optString(map, "extendProperty"));
		model.setCustomUniqueId(UtilJson.optString(map, "customUniqueId"));
		model.setIsForCompensation(map.getBooleanValue("isForCompensation"));
		model.setNo(map.getIntValue("no"));
	}

	@Override
	public void xmlToEngineModel(Definitions definitions, Process process,
			ProcessDefinition processDef, TDefinitions def,
			TBaseElement baseElement, String operateType) {
		TSendTask task = (TSendTask) baseElement;
		SendTask model = new SendTask();
		model.setId(task.getId());
		model.setName(task.getName());
		process.getTasks().add(model);
		// Only the id of the new modeler node is used for the engine model lookup; all other
		// values come from the XML element.
		getSendTaskModelFromTSendTaskAndPutProcessDefModel(processDef, model, task, operateType);
		
	}

	@Override
	public boolean isElementHandler(TBaseElement element) {
		return element.schemaType().equals(org.omg.spec.bpmn.x20100524.model.TSendTask.type);
	}

	@SuppressWarnings("deprecation")
	private void getSendTaskModelFromTSendTaskAndPutProcessDefModel(ProcessDefinition processDef, SendTask model, TSendTask task, String operateType) {
		// Reuses an engine model already stored under this id and rebinds it to processDef, or
		// creates a new one.
		SendTaskModel target = (SendTaskModel) processDef.getTasks().get(model.getId());
		if (target == null) {
			target = new SendTaskModel(model.getId(), processDef);
		} else {
			target.setProcessDefinition(processDef);
		}

		if (task != null) {
			String id = task.getId();
			String name = task.getName();
			TExtensionElements elements = task.getExtensionElements();
			if (elements != null){
				XmlCursor cursor = elements.newCursor();
				// Selects the first extendSendTask below extensionElements. The number is copied
				// only when the selected node is a TExtendSendTask, and here the auto-task fields
				// are read after it.
				cursor.selectPath("declare namespace any='http://www.evvalio.com.cn/bpmn'; $this//any:extendSendTask");
				cursor.toNextSelection();
				XmlObject node = cursor.getObject();
				if (node instanceof TExtendSendTask) {
					TExtendSendTask extend = (TExtendSendTask) node;
					target.setNo(extend.getNo());
				}
				getAutoTaskModelFromTAutoTaskAndPutProcessDefModel(node, target);
			}
			// Id and name from the XML element are set last, and put replaces any earlier entry
			// with the same id.
			target.setId(id);
			target.setName(name);
			processDef.getTasks().put(id, target);// 添加活动节点至流程定义中
		}
	}

	@Override
	public BaseElement jsonToBPMNIOModel(String nodeType, boolean inPool,
			Process process, ProcessDefinition processDef, JSONObject task,
			JSONArray edges) {
		/**
		 * 拿到连线
		 */
		JSONArray outgoings = JsonToBpmnUtil.getOutLinkersJSONOArray(edges, task);
		// The name is taken from "text", the number from "orderIndex", and dataAttributes is
		// stored as a JSON string. The parent is set only inside a pool, and the in and out links
		// come from the edge list.
		JSONArray incomings = JsonToBpmnUtil.getInLinkersJSONOArray(edges, task);
		JSONArray attributes = task.getJSONArray("dataAttributes");
		String id = UtilJson.optString(task, "id");
		String name = UtilJson.optString(task, "text");
		SendTask model = new SendTask();
		model.setId(id);
		model.setName(name);
		model.setNo(task.getIntValue("orderIndex"));
		model.setProperties(attributes.toString());
		if (inPool) {
			model.setParent(UtilJson.optString(task, "parent"));
		}
		model.setInComming(incomings.toJavaList(String.class));
		model.setOutGoing(outgoings.toJavaList(String.class));
		process.addTask(model);
		return model;
	}

	@Override
	public void jsonToEngineModel(String properties, String nodeType,
			Process process, ProcessDefinition processDef, JSONObject task,
			JSONArray edges) {
		JSONObject map = prepareJson(properties, nodeType, task, process, edges);
		// toBean first fills the model from the whole map using the handler's class map. setOfJson
		// then sets the listed fields explicitly, and its values win.
		SendTaskModel model = (SendTaskModel) toBean(map, SendTaskModel.class, getClassMap());
		setOfJson(model, map);
		processDef.addTask(model);
	}

}
