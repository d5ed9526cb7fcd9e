/*
 * Produces an EndEventModel for a compensation end event from JSON. The six-argument
 * jsonToEngineModel runs prepareJson and passes the result to the two-argument overload. That
 * overload delegates to the inherited four-argument jsonToEngineModel with EndEventModel and
 * CompensateEventDefModel as the target classes, and the caller then applies setEvtText with the
 * raw JSON. This class never calls addEvent itself. XML and modeler conversions throw
 * UnsupportedOperationException.
 */
package com.evvalio.bpms.bpmn.modeler.io.handler.evt;

import com.evvalio.bpms.bpmn.engine.model.def.CompensateEventDefModel;
import com.evvalio.bpms.bpmn.engine.model.def.EndEventModel;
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

public class CompensationEndEventHandler extends HandlerSupport {
    @Override
    public boolean isElementHandler(TBaseElement baseElement) {
        return false;
    }

    @Override
    public void xmlToEngineModel(
        Definitions definitions,
        Process process, ProcessDefinition processDefModel,
        TDefinitions tDefinitions, TBaseElement tBaseElement, String planeType) {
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
        // Any registration on processDefinition is left to the inherited four-argument method
        // reached through the overload; this method only adds the text afterwards.
        ProcessNode pn = jsonToEngineModel(prepareJson,processDefinition);
        setEvtText(pn, json);
    }

    /**
     * Fixes the target model to EndEventModel and the event definition to CompensateEventDefModel.
     * The cast throws ClassCastException if the inherited method returns another type.
     */
    public EndEventModel jsonToEngineModel(JSONObject json, ProcessDefinition processDefinition) {
        return (EndEventModel) jsonToEngineModel(json, processDefinition, EndEventModel.class, CompensateEventDefModel.class);
    }
}
