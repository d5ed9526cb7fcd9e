/*
 * Converts a compensation throw node from the editor's JSON into the engine's process definition
 * and supports no other direction. The string-based jsonToEngineModel uses prepareJson to build
 * one JSONObject from the properties, node type, element, process and sibling elements. It then
 * calls the JSONObject overload, which creates an IntermediateThrowEventModel with a class map
 * from CompensateEventDefModel and adds it to the ProcessDefinition. setEvtText runs last on the
 * created node.
 */
package com.evvalio.bpms.bpmn.modeler.io.handler.evt;

import com.evvalio.bpms.bpmn.engine.model.def.CompensateEventDefModel;
import com.evvalio.bpms.bpmn.engine.model.def.IntermediateThrowEventModel;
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

public class IntermediateThrowCompensationEventHandler extends HandlerSupport {
	/**
	 * Always false, so this handler is never selected for a parsed XML element through this
	 * method.
	 */
	@Override
	public boolean isElementHandler(TBaseElement baseElement) {
		return false;
	}

	/**
	 * Throws UnsupportedOperationException, as the next two conversion methods do; only
	 * JSON-to-engine conversion is available in this class.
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
	 * setEvtText receives the node only after the overload below has built and registered it.
	 */
	@Override
	public void jsonToEngineModel(String properties, String nodeType, Process process,
			ProcessDefinition processDefinition, JSONObject element, JSONArray elements) {
		JSONObject json = prepareJson(properties, nodeType, element, process, elements);
		ProcessNode pn = jsonToEngineModel(json, processDefinition);
		setEvtText(pn, element);
	}

	/**
	 * The class map from CompensateEventDefModel is the only thing that separates this from the
	 * message and signal throw handlers, which pass the same IntermediateThrowEventModel class. If
	 * toBean yields a different type, the cast throws ClassCastException.
	 */
	public IntermediateThrowEventModel jsonToEngineModel(JSONObject json, ProcessDefinition processDefinition) {
		IntermediateThrowEventModel startEventModel = (IntermediateThrowEventModel) toBean(json,
				IntermediateThrowEventModel.class, getEventClassMap(CompensateEventDefModel.class));
		// The overload registers the event itself, so calling it also mutates processDefinition.
		processDefinition.addEvent(startEventModel);
		return startEventModel;
	}
}
