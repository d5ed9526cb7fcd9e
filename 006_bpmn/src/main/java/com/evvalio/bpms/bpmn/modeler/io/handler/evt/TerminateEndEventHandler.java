/*
 * Turns a designer JSON node for a terminate end event into an engine EndEventModel and registers
 * it on the process definition. The other conversions throw UnsupportedOperationException, and
 * isElementHandler answers false for every element. The JSON path prepares the node, converts it
 * with toBean using the TerminateEventDefModel class map, copies fields with
 * EndEventHandler.setOfJson, and applies setEvtText. Only after all of that does it add the model
 * to the definition.
 */
package com.evvalio.bpms.bpmn.modeler.io.handler.evt;

import com.evvalio.bpms.bpmn.engine.model.def.EndEventModel;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.def.TerminateEventDefModel;
import com.evvalio.bpms.bpmn.modeler.io.handler.EndEventHandler;
import com.evvalio.bpms.bpmn.modeler.io.handler.HandlerSupport;
import com.evvalio.bpms.bpmn.modeler.model.BaseElement;
import com.evvalio.bpms.bpmn.modeler.model.Definitions;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;

import org.omg.spec.bpmn.x20100524.model.TBaseElement;
import org.omg.spec.bpmn.x20100524.model.TDefinitions;
import org.omg.spec.bpmn.x20100524.model.TProcess;

public class TerminateEndEventHandler extends HandlerSupport
{
  /**
   * Answers false regardless of the element's schema type.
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

  public void jsonToEngineModel(String properties, String nodeType, com.evvalio.bpms.bpmn.modeler.model.Process process, ProcessDefinition def, JSONObject json, JSONArray elements)
  {
    JSONObject node = prepareJson(properties, nodeType, json, process, elements);
    // The cast succeeds only if toBean returns an EndEventModel for the requested class.
    EndEventModel model = (EndEventModel)toBean(node, EndEventModel.class, getEventClassMap(TerminateEventDefModel.class));

    // The fields are copied from the prepared node, while setEvtText below reads the original
    // json.
    EndEventHandler.setOfJson(model, node);
    setEvtText(model, json);
    // Registration comes last, unlike the start-event handlers, so the definition receives a fully
    // populated model.
    def.addEvent(model);
  }
}
