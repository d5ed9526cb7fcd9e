/*
 * Turns a designer JSON node for a signal start event into the engine's StartEventModel and adds
 * it to the process definition. The other conversions (XML to engine model, BPMN-IO model to XML,
 * and JSON to BPMN-IO model) throw UnsupportedOperationException, and isElementHandler answers
 * false. The JSON path runs prepareJson, then the two-argument overload to build and register the
 * model, then setEvtText on that same instance.
 */
package com.evvalio.bpms.bpmn.modeler.io.handler.evt;

import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessNode;
import com.evvalio.bpms.bpmn.engine.model.def.SignalEventDefModel;
import com.evvalio.bpms.bpmn.engine.model.def.StartEventModel;
import com.evvalio.bpms.bpmn.modeler.io.handler.HandlerSupport;
import com.evvalio.bpms.bpmn.modeler.model.BaseElement;
import com.evvalio.bpms.bpmn.modeler.model.Definitions;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;

import org.omg.spec.bpmn.x20100524.model.TBaseElement;
import org.omg.spec.bpmn.x20100524.model.TDefinitions;
import org.omg.spec.bpmn.x20100524.model.TProcess;

public class SignalStartEventHandler extends HandlerSupport
{
  /**
   * Answers false for every element, whatever its schema type.
   */
  public boolean isElementHandler(TBaseElement baseElement)
  {
    return false;
  }

  /**
   * Reading this event from BPMN XML is not supported; any call throws
   * UnsupportedOperationException.
   */
  public void xmlToEngineModel(Definitions definitions, com.evvalio.bpms.bpmn.modeler.model.Process process, ProcessDefinition processDefModel, TDefinitions tDefinitions, TBaseElement tBaseElement, String operateType)
  {
    throw new UnsupportedOperationException();
  }

  public void bpmnIOModelToXML(Definitions definitions, TDefinitions tDefinitions, com.evvalio.bpms.bpmn.modeler.model.Process process, TProcess tProcess, BaseElement task, File bpmn, String processDefId) throws Exception
  {
    throw new UnsupportedOperationException();
  }

  public BaseElement jsonToBPMNIOModel(String nodeType, boolean isPool, com.evvalio.bpms.bpmn.modeler.model.Process process, ProcessDefinition processDef, JSONObject json, JSONArray elements)
  {
    throw new UnsupportedOperationException();
  }

  /**
   * setEvtText receives the caller's original json, not the prepared node. It runs after the model
   * has been added to the definition, so it changes the object that is already registered.
   */
  public void jsonToEngineModel(String properties, String nodeType, com.evvalio.bpms.bpmn.modeler.model.Process process, ProcessDefinition def, JSONObject json, JSONArray elements)
  {
    JSONObject node = prepareJson(properties, nodeType, json, process, elements);
    ProcessNode model = jsonToEngineModel(node, def);
    setEvtText(model, json);
  }

  /**
   * Accepts an already prepared node. The class map from
   * getEventClassMap(SignalEventDefModel.class) is the only difference from the timer start
   * handler's matching method.
   */
  public StartEventModel jsonToEngineModel(JSONObject json, ProcessDefinition model)
  {
    StartEventModel startModel = (StartEventModel)toBean(json, StartEventModel.class, getEventClassMap(SignalEventDefModel.class));
    // The model is registered before it is returned, so later changes made through the returned
    // reference show in the definition.
    model.addEvent(startModel);
    return startModel;
  }
}
