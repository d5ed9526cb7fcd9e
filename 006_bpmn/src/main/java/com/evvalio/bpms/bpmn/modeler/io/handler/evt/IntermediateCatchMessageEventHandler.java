/*
 * Converts a JSON intermediate catch message event into an IntermediateCatchEventModel, bound with
 * the MessageEventDefModel class map, and registers it on a ProcessDefinition. The six-argument
 * jsonToEngineModel calls prepareJson and passes the result to the two-argument overload. The
 * overload builds the model, adds it to the definition and returns it, and setEvtText then applies
 * text from the original JSON. The XML and modeler conversion overrides throw
 * UnsupportedOperationException, and isElementHandler returns false.
 */
package com.evvalio.bpms.bpmn.modeler.io.handler.evt;

import com.evvalio.bpms.bpmn.engine.model.def.IntermediateCatchEventModel;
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

public class IntermediateCatchMessageEventHandler extends HandlerSupport {
    @Override
    public boolean isElementHandler(TBaseElement baseElement) {
        return false;
    }

    @Override
    public void xmlToEngineModel(
        Definitions definitions,Process process,
        ProcessDefinition processDefModel,TDefinitions tDefinitions,
        TBaseElement tBaseElement, String planeType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void bpmnIOModelToXML(
        Definitions definitions, TDefinitions tDefinitions,
        Process process, TProcess tProcess, BaseElement component,
        File bpmn, String planeType) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public BaseElement jsonToBPMNIOModel(
        String nodeType, boolean hasIO, Process process,
        ProcessDefinition pdm,JSONObject json, JSONArray elements) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void jsonToEngineModel(
        String element, String type, Process process,
        ProcessDefinition processDefinition,JSONObject json, JSONArray elements) {
        JSONObject prepareJson = prepareJson(element, type,json, process, elements);
        // The returned node is already in processDefinition, so setEvtText updates an event the
        // definition has already been given.
        ProcessNode pn = jsonToEngineModel(prepareJson,processDefinition);
        setEvtText(pn, json);
    }

    /**
     * Public entry point for JSON that has already been prepared. Each call creates and adds a new
     * event, and the caller receives the same instance that was added.
     */
    public IntermediateCatchEventModel jsonToEngineModel(JSONObject json, ProcessDefinition processDefinition) {
        // Throws ClassCastException unless toBean returns an IntermediateCatchEventModel, and in
        // that case addEvent is not reached.
        IntermediateCatchEventModel startEventModel = (IntermediateCatchEventModel) toBean(json, IntermediateCatchEventModel.class,getEventClassMap(MessageEventDefModel.class));
        processDefinition.addEvent(startEventModel);
        return startEventModel;
    }
}
