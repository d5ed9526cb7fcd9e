/*
 * Turns a JSON message boundary event into a BoundaryEventModel bound with the
 * MessageEventDefModel class map and adds it to a ProcessDefinition. The single working path is
 * jsonToEngineModel: prepareJson, then toBean, then setEvtText on the raw JSON, then addEvent. XML
 * reading, XML writing and modeler conversion all throw UnsupportedOperationException.
 */
package com.evvalio.bpms.bpmn.modeler.io.handler.evt;

import com.evvalio.bpms.bpmn.engine.model.def.BoundaryEventModel;
import com.evvalio.bpms.bpmn.engine.model.def.MessageEventDefModel;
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
 * Declares no fields, so an instance carries no state between calls and one object can process
 * many elements in turn.
 */
public class BoundaryMessageEventHandler extends HandlerSupport {
    @Override
    public boolean isElementHandler(TBaseElement baseElement) {
        // Always false, so this handler does not claim any XML element.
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
        // The class map built from MessageEventDefModel is what separates this result from the
        // other boundary handlers, which pass the same BoundaryEventModel target with a different
        // event definition class.
        BoundaryEventModel pn = (BoundaryEventModel) toBean(prepareJson,BoundaryEventModel.class,getEventClassMap(MessageEventDefModel.class));
        setEvtText(pn, json);
        processDefinition.addEvent(pn);
    }
}
