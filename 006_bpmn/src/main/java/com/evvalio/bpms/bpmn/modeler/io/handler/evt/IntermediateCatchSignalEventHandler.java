/*
 * Converts a signal catch node from the editor's JSON into the engine's process definition, and
 * offers no other conversion. The string-based jsonToEngineModel has prepareJson combine the
 * properties, node type, element, process and sibling elements into one JSONObject. It passes that
 * to the JSONObject overload, which builds an IntermediateCatchEventModel with a class map from
 * SignalEventDefModel and registers it on the ProcessDefinition. setEvtText then runs on that same
 * node.
 */
package com.evvalio.bpms.bpmn.modeler.io.handler.evt;

import com.evvalio.bpms.bpmn.engine.model.def.IntermediateCatchEventModel;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessNode;
import com.evvalio.bpms.bpmn.engine.model.def.SignalEventDefModel;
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

public class IntermediateCatchSignalEventHandler extends HandlerSupport {
	/**
	 * Answers false for every element, so any dispatch that picks handlers by this check never
	 * selects this class.
	 */
	@Override
	public boolean isElementHandler(TBaseElement baseElement) {
		return false;
	}

	/**
	 * Throws UnsupportedOperationException, as the other two conversion methods below do; only the
	 * JSON-to-engine path works, so XML and bpmn-io model conversions must not be routed here.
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
	 * The node is built and added to the definition before setEvtText receives it; here it is only
	 * used as a ProcessNode.
	 */
	@Override
	public void jsonToEngineModel(String properties, String nodeType, Process process,
			ProcessDefinition processDefinition, JSONObject element, JSONArray elements) {
		JSONObject json = prepareJson(properties, nodeType, element, process, elements);
		ProcessNode pn = jsonToEngineModel(json, processDefinition);
		setEvtText(pn, element);
	}

	/**
	 * Public so a caller with an already prepared JSONObject can skip prepareJson. The cast throws
	 * ClassCastException if toBean returns anything other than an IntermediateCatchEventModel.
	 */
	public IntermediateCatchEventModel jsonToEngineModel(JSONObject json, ProcessDefinition processDefinition) {
		IntermediateCatchEventModel intermediateCatchEventModel = (IntermediateCatchEventModel) toBean(json,
				IntermediateCatchEventModel.class, getEventClassMap(SignalEventDefModel.class));
		// Registration happens inside this overload, so every call changes processDefinition
		// rather than only building a bean.
		processDefinition.addEvent(intermediateCatchEventModel);
		return intermediateCatchEventModel;
	}
}
