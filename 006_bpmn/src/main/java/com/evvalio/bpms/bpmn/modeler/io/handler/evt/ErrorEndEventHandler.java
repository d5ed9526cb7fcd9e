/*
 * Builds an EndEventModel for an error end event from JSON and adds it to a ProcessDefinition.
 * jsonToEngineModel runs prepareJson, binds the result with toBean using the ErrorEventDefModel
 * class map, copies text from the original JSON with setEvtText, and calls addEvent last. The XML
 * and modeler conversions throw UnsupportedOperationException, and isElementHandler returns false
 * for every element.
 */
package com.evvalio.bpms.bpmn.modeler.io.handler.evt;

import com.evvalio.bpms.bpmn.engine.model.def.EndEventModel;
import com.evvalio.bpms.bpmn.engine.model.def.ErrorEventDefModel;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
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

public class ErrorEndEventHandler extends HandlerSupport {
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
        // The cast requires toBean to return an EndEventModel; otherwise ClassCastException stops
        // the method before the definition changes.
        EndEventModel pn = (EndEventModel) toBean(prepareJson,EndEventModel.class,getEventClassMap(ErrorEventDefModel.class));
        setEvtText(pn, json);
        // Comes after setEvtText, so the definition receives the event with its text already
        // applied.
        processDefinition.addEvent(pn);
    }
}
