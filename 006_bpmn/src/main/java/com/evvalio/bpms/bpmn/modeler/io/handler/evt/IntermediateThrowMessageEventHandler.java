/*
 * Converts a message throw node from the editor's JSON into the engine's process definition; the
 * other conversions are unsupported. jsonToEngineModel with a properties string calls prepareJson
 * to assemble a JSONObject from the properties, node type, element, process and sibling elements.
 * It hands that object to the JSONObject overload, which builds an IntermediateThrowEventModel
 * with a class map from MessageEventDefModel and adds it to the ProcessDefinition. The same node
 * then goes to setEvtText.
 */
package com.evvalio.bpms.bpmn.modeler.io.handler.evt;

import com.evvalio.bpms.bpmn.engine.model.def.IntermediateThrowEventModel;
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

public class IntermediateThrowMessageEventHandler extends HandlerSupport {
	/**
	 * Returns false for any element, so selection by this check never lands on this handler.
	 */
	@Override
	public boolean isElementHandler(TBaseElement baseElement) {
		return false;
	}

	/**
	 * Throws UnsupportedOperationException, and so do the two conversion methods that follow; XML
	 * and bpmn-io model work cannot be done here.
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
	 * Build and registration finish before setEvtText is called with the resulting node.
	 */
	@Override
	public void jsonToEngineModel(String properties, String nodeType, Process process,
			ProcessDefinition processDefinition, JSONObject element, JSONArray elements) {
		JSONObject json = prepareJson(properties, nodeType, element, process, elements);
		ProcessNode pn = jsonToEngineModel(json, processDefinition);
		setEvtText(pn, element);
	}

	/**
	 * The model class is shared with the compensation and signal throw handlers; the map from
	 * MessageEventDefModel is what differs. The cast throws ClassCastException if toBean returns
	 * another type.
	 */
	public IntermediateThrowEventModel jsonToEngineModel(JSONObject json, ProcessDefinition processDefinition) {
		IntermediateThrowEventModel startEventModel = (IntermediateThrowEventModel) toBean(json,
				IntermediateThrowEventModel.class, getEventClassMap(MessageEventDefModel.class));
		// Registration lives here, so any caller of this overload adds an event to
		// processDefinition.
		processDefinition.addEvent(startEventModel);
		return startEventModel;
	}
}
