/*
 * Converts a JSON description of a compensation boundary event into a BoundaryEventModel and
 * registers it on a ProcessDefinition. Only jsonToEngineModel does work. It runs the input through
 * prepareJson, binds the result with toBean against BoundaryEventModel and the
 * CompensateEventDefModel class map, copies text from the raw JSON with setEvtText, then calls
 * addEvent. The XML and modeler conversion methods throw UnsupportedOperationException, and
 * isElementHandler returns false for any element.
 */
package com.evvalio.bpms.bpmn.modeler.io.handler.evt;

import com.evvalio.bpms.bpmn.engine.model.def.BoundaryEventModel;
import com.evvalio.bpms.bpmn.engine.model.def.CompensateEventDefModel;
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

/**
 * 补偿伴随事件
 */
public class BoundaryCompensationEventHandler extends HandlerSupport {
    @Override
    public boolean isElementHandler(TBaseElement baseElement) {
        // Returns false whatever element is passed, so this handler never reports itself as the
        // match for an XML element.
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
        JSONObject prepareJson = prepareJson(element, type, json,process,elements);
        // The cast holds only if toBean returns a BoundaryEventModel; any other result throws
        // ClassCastException here, before anything is added to the definition.
        BoundaryEventModel pn = (BoundaryEventModel) toBean(prepareJson,BoundaryEventModel.class,getEventClassMap(CompensateEventDefModel.class));
        setEvtText(pn, json);
        processDefinition.addEvent(pn);
    }
}
