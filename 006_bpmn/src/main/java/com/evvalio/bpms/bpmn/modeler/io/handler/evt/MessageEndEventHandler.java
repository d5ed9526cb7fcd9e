/*
 * Converts a message end node from the editor's JSON into the engine's process definition and
 * offers nothing else. The string-based jsonToEngineModel calls prepareJson to gather the
 * properties, node type, element, process and sibling elements into one JSONObject. The JSONObject
 * overload turns that into an EndEventModel with a class map from MessageEventDefModel and adds it
 * to the ProcessDefinition. setEvtText then runs on the node that was produced.
 */
package com.evvalio.bpms.bpmn.modeler.io.handler.evt;

import com.evvalio.bpms.bpmn.engine.model.def.EndEventModel;
import com.evvalio.bpms.bpmn.engine.model.def.MessageEventDefModel;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessNode;
import com.evvalio.bpms.bpmn.modeler.io.handler.HandlerSupport;
import com.evvalio.bpms.bpmn.modeler.model.BaseElement;
import com.evvalio.bpms.bpmn.modeler.model.Definitions;
import com.evvalio.bpms.bpmn.modeler.model.Process;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;

import org.omg.spec.bpmn.x20100524.model.TBaseElement;
import org.omg.spec.bpmn.x20100524.model.TDefinitions;
import org.omg.spec.bpmn.x20100524.model.TProcess;

public class MessageEndEventHandler extends HandlerSupport {
	/**
	 * Returns false for every element, so this class is never chosen by this check.
	 */
	@Override
	public boolean isElementHandler(TBaseElement baseElement) {
		return false;
	}

	/**
	 * Throws UnsupportedOperationException, as the two conversion methods below do; only
	 * JSON-to-engine conversion works here.
	 */
	@Override
	public void xmlToEngineModel(Definitions definitions, Process process, ProcessDefinition processDefModel,
			TDefinitions tDefinitions, TBaseElement tBaseElement, String operateType) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void bpmnIOModelToXML(Definitions definitions, TDefinitions tDefinitions, Process process,
			TProcess tProcess, BaseElement baseElement, File bpmn, String processDefId) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public BaseElement jsonToBPMNIOModel(String nodeType, boolean isPool, Process process,
			ProcessDefinition processDefinition, JSONObject element, JSONArray elements) {
		throw new UnsupportedOperationException();
	}

	/**
	 * setEvtText is given the node only after the overload below has created and registered it.
	 */
	@Override
	public void jsonToEngineModel(String properties, String nodeType, Process process,
			ProcessDefinition processDefinition, JSONObject element, JSONArray elements) {
		JSONObject json = prepareJson(properties, nodeType, element, process, elements);
		ProcessNode pn = jsonToEngineModel(json, processDefinition);
		setEvtText(pn, element);
	}

	/**
	 * Shares the MessageEventDefModel map with the message start and message throw handlers but
	 * builds an EndEventModel; the cast throws ClassCastException if toBean returns another type.
	 */
	public EndEventModel jsonToEngineModel(JSONObject json, ProcessDefinition processDefinition) {
		// 设置事件对象
		EndEventModel endEventModel = (EndEventModel) toBean(json, EndEventModel.class,
				getEventClassMap(MessageEventDefModel.class));

		// 将事件添加到进程父模型中
		processDefinition.addEvent(endEventModel);
		return endEventModel;
	}
}
