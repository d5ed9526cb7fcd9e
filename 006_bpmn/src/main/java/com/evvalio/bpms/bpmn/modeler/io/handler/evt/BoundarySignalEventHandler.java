/*
 * Converts a JSON signal boundary event into a BoundaryEventModel registered on a
 * ProcessDefinition. The six-argument jsonToEngineModel prepares the JSON and passes it to the
 * public two-argument overload. That overload binds the JSON with the SignalEventDefModel class
 * map, adds the model to the definition and returns it, and the caller then sets its text. The XML
 * and modeler conversions throw UnsupportedOperationException, and isElementHandler returns false.
 */
package com.evvalio.bpms.bpmn.modeler.io.handler.evt;

import com.evvalio.bpms.bpmn.engine.model.def.BoundaryEventModel;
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

/**
 * 信号 边界事件
 */
public class BoundarySignalEventHandler extends HandlerSupport {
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
        // The overload adds the event before it returns, so the event is already registered when
        // setEvtText runs on it below.
        ProcessNode pn = jsonToEngineModel(prepareJson,processDefinition);
        setEvtText(pn, json);
    }

    /**
     * Expects JSON that has already passed through prepareJson; a caller that skips that step
     * binds the raw input directly. Each call builds a new model and adds it, so two calls for one
     * element add two events.
     */
    public BoundaryEventModel jsonToEngineModel(JSONObject json,ProcessDefinition processDefinition) {
        // Throws ClassCastException if toBean returns anything other than a BoundaryEventModel,
        // and in that case nothing is added.
        BoundaryEventModel boundaryEventModel = (BoundaryEventModel) toBean(json,BoundaryEventModel.class,getEventClassMap(SignalEventDefModel.class));
        processDefinition.addEvent(boundaryEventModel);
        return boundaryEventModel;
    }
}
