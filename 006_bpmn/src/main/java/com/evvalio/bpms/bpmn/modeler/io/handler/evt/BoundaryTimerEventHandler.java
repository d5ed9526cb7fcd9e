/*
 * Converts a JSON timer boundary event into a BoundaryEventModel, using the TimerEventDefModel
 * class map, and registers it on a ProcessDefinition. The six-argument jsonToEngineModel calls
 * prepareJson, delegates binding and registration to the two-argument overload, then applies
 * setEvtText to the returned node using the original JSON. The XML and modeler conversion
 * overrides throw UnsupportedOperationException, and isElementHandler returns false.
 */
package com.evvalio.bpms.bpmn.modeler.io.handler.evt;

import com.evvalio.bpms.bpmn.engine.model.def.BoundaryEventModel;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessNode;
import com.evvalio.bpms.bpmn.engine.model.def.TimerEventDefModel;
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
 * 定时器边界事件
 */
public class BoundaryTimerEventHandler extends HandlerSupport {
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
        // Registration happens inside the overload, so by the time setEvtText runs the event is
        // already in the definition.
        ProcessNode pn = jsonToEngineModel(prepareJson,processDefinition);
        setEvtText(pn, json);
    }

    /**
     * Public so that callers holding prepared JSON can build and register a timer boundary event
     * without the six-argument entry point. Every call adds a fresh model to processDefinition and
     * returns that same instance.
     */
    public BoundaryEventModel jsonToEngineModel(JSONObject json,ProcessDefinition processDefinition) {
        // The cast fails with ClassCastException unless toBean returns a BoundaryEventModel;
        // addEvent is then never reached.
        BoundaryEventModel boundaryEventModel = (BoundaryEventModel) toBean(json,BoundaryEventModel.class,getEventClassMap(TimerEventDefModel.class));
        processDefinition.addEvent(boundaryEventModel);
        return boundaryEventModel;
    }
}
