/*
 * Converts end events between BPMN XML schema objects, the modeler model, the engine EndEventModel
 * and designer JSON. Reading XML adds a modeler EndEvent with its event definitions to the parent
 * process and registers an engine model by id in the definition's event map. That model takes
 * notification settings and an order number from an extendEndEvent extension element, and each
 * modeler event definition is turned into its engine counterpart. Writing XML emits each end event
 * of the process with its event definitions and the same extension element.
 * initDefaultPropertiesValue can replace notifyUsers with a platform-wide default.
 */
package com.evvalio.bpms.bpmn.modeler.io.handler;

import cn.com.evvalio.bpmn.ExtendEndEventDocument;
import cn.com.evvalio.bpmn.TExtendEndEvent;

import com.evvalio.bpms.bpmn.engine.model.def.CompensateEventDefModel;
import com.evvalio.bpms.bpmn.engine.model.def.EndEventModel;
import com.evvalio.bpms.bpmn.engine.model.def.ErrorEventDefModel;
import com.evvalio.bpms.bpmn.engine.model.def.EventDefModel;
import com.evvalio.bpms.bpmn.engine.model.def.MessageEventDefModel;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.def.SignalEventDefModel;
import com.evvalio.bpms.bpmn.engine.model.def.TerminateEventDefModel;
import com.evvalio.bpms.bpmn.modeler.io.helper.JsonToBpmnUtil;
import com.evvalio.bpms.bpmn.modeler.io.out.JsonToBpmn;
import com.evvalio.bpms.bpmn.modeler.model.BaseElement;
import com.evvalio.bpms.bpmn.modeler.model.Definitions;
import com.evvalio.bpms.bpmn.modeler.model.Process;
import com.evvalio.bpms.bpmn.modeler.model.node.event.definition.EventDefinition;
import com.evvalio.bpms.bpmn.modeler.model.node.event.definition.imp.CompensateEventDefinition;
import com.evvalio.bpms.bpmn.modeler.model.node.event.definition.imp.ErrorEventDefinition;
import com.evvalio.bpms.bpmn.modeler.model.node.event.definition.imp.MessageEventDefinition;
import com.evvalio.bpms.bpmn.modeler.model.node.event.definition.imp.SignalEventDefinition;
import com.evvalio.bpms.bpmn.modeler.model.node.event.definition.imp.TerminateEventDefinition;
import com.evvalio.bpms.bpmn.modeler.model.node.event.imp.EndEvent;
import com.evvalio.bpms.util.UtilJson;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.AppAPI;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlObject;
import org.omg.spec.bpmn.x20100524.model.EndEventDocument;
import org.omg.spec.bpmn.x20100524.model.TBaseElement;
import org.omg.spec.bpmn.x20100524.model.TDefinitions;
import org.omg.spec.bpmn.x20100524.model.TEndEvent;
import org.omg.spec.bpmn.x20100524.model.TExtensionElements;
import org.omg.spec.bpmn.x20100524.model.TProcess;

public class EndEventHandler extends HandlerSupport {
  
  /**
   * Ignores base and writes every end event held by bpmnIOProcess, so each call emits all of them;
   * a call per end event would produce duplicates.
   */
  public void bpmnIOModelToXML(Definitions tBpmn, TDefinitions tDefinitions, Process bpmnIOProcess,
      TProcess tProcess, BaseElement base, File bpmn,
      String processDefId) throws Exception {
    List<EndEvent> endEvents = bpmnIOProcess.getEndEvents();
    for (EndEvent endEvent : endEvents) {
		TEndEvent tEndEvent = (TEndEvent) (tProcess.addNewFlowElement().substitute(
				EndEventDocument.type.getDocumentElementName(), TEndEvent.type));
		tEndEvent.setId(endEvent.getId());
		tEndEvent.setName(endEvent.getName());
		setEventDefinitions(endEvent, tEndEvent, tDefinitions);
		JSONObject propertiesMap = getAWSProperties(endEvent);
		if (propertiesMap != null) {

			// no is put into the properties only when non-zero, so a zero order number leaves any
			// existing no in the JSON as it is; setExtendProps reads it with getIntValue, which
			// gives 0 when the key is missing.
			if (endEvent.getNo() != 0) {
				propertiesMap.put("no", endEvent.getNo());
			}

			setExtendProps(tEndEvent,propertiesMap);
      }
	}

  }
  
  /**
   * Each notify flag is read from its key (notifyAll, notifyInstanceOwner), with the value under
   * the isNotify-prefixed key passed as the fallback; getBooleanValue gives false when that key is
   * missing too.
   */
  public static void setOfJson(EndEventModel endEventModel,JSONObject propertiesMap){
	  boolean isNotigyAll = UtilJson
              .optBoolean(propertiesMap, "notifyAll", propertiesMap.getBooleanValue("isNotifyAll"));
	  endEventModel.setNotifyAll(isNotigyAll);
	  boolean isNotification = UtilJson
              .optBoolean(propertiesMap, "notifyInstanceOwner", propertiesMap.getBooleanValue("isNotifyInstanceOwner"));
	  endEventModel.setNotifyInstanceOwner(isNotification);
	  String notifyUsers = UtilJson.optString(propertiesMap, "notifyUsers");
	  endEventModel.setNotifyUsers(notifyUsers);
	  String notifyRange = UtilJson.optString(propertiesMap, "notifyRange");
	  endEventModel.setNotifyRange(notifyRange);
	  endEventModel.setNo(propertiesMap.getIntValue("no"));
  }

  /**
   * Uses the same keys and fallbacks as setOfJson, then inserts extendEndEvent as the first
   * content of extensionElements with the same cursor steps as the complex gateway handler: step
   * in, beginElement, step back to its start, take the object, dispose the cursor, copy the
   * values.
   */
  private void setExtendProps(TEndEvent tEndEvent, JSONObject propertiesMap) {
    TExtensionElements tExtensionElements = tEndEvent
        .getExtensionElements();
    if (tExtensionElements == null)
      tExtensionElements = tEndEvent.addNewExtensionElements();
    XmlCursor extensionElementsCursor = tExtensionElements.newCursor();
        TExtendEndEvent tExtendEndEvent = ExtendEndEventDocument.Factory
            .newInstance().addNewExtendEndEvent();
	  boolean isNotigyAll = UtilJson
              .optBoolean(propertiesMap, "notifyAll", propertiesMap.getBooleanValue("isNotifyAll"));
        boolean isNotification = UtilJson
                .optBoolean(propertiesMap, "notifyInstanceOwner", propertiesMap.getBooleanValue("isNotifyInstanceOwner"));
        tExtendEndEvent.setIsNotifyAll(isNotigyAll);
        tExtendEndEvent.setIsNotifyInstanceOwner(isNotification);
        tExtendEndEvent.setNotifyUsers(UtilJson.optString(propertiesMap, "notifyUsers"));
        tExtendEndEvent.setNotifyRange(UtilJson.optString(propertiesMap, "notifyRange"));
        tExtendEndEvent.setNo(propertiesMap.getIntValue("no"));
      extensionElementsCursor.toNextToken();
      extensionElementsCursor.beginElement("extendEndEvent", "http://www.evvalio.com.cn/bpmn");
      extensionElementsCursor.toPrevToken();
      XmlObject schemaXML = extensionElementsCursor.getObject();
      extensionElementsCursor.dispose();
      schemaXML.set(tExtendEndEvent);
    
  }
  
  /**
   * getEventDefinitions must run before initFromXML, because initFromXML converts the modeler
   * event's definition list, not the XML, into engine definitions.
   */
  public void xmlToEngineModel(Definitions tBpmn, Process parentFlowElement, ProcessDefinition processDefModel,
      TDefinitions tDefinitions, TBaseElement tBaseElement, String operateType) {
    TEndEvent tEndEvent = (TEndEvent) tBaseElement;
    EndEvent endEvent = new EndEvent();
    endEvent.setId(tEndEvent.getId());
    endEvent.setName(tEndEvent.getName());
    getEventDefinitions(endEvent, tEndEvent);
    parentFlowElement.getEndEvents().add(endEvent);
    initFromXML(processDefModel, endEvent, tEndEvent, operateType);
    
  }
  
  /**
   * Compares schema types by equality, so only elements whose type is exactly TEndEvent are
   * handled here.
   */
  public boolean isElementHandler(TBaseElement tElement) {
    return tElement.schemaType().equals(TEndEvent.type);
  }
  
  /**
   * Reuses or creates the engine model under the event's id and rebinds it to defModel; the XML id
   * and name then overwrite it. Extension values are copied only when an extendEndEvent is found
   * somewhere below extensionElements, and only the first match is used.
   */
  private void initFromXML(ProcessDefinition defModel, EndEvent endEvent, TEndEvent tEndEvent, String operateType) {
    
    EndEventModel endEventModel = null;
    if (null != defModel) {
      endEventModel = (EndEventModel) defModel.getEvents().get(endEvent.getId());
      if (null == endEventModel) {
        endEventModel = new EndEventModel(endEvent.getId(), defModel);
      } else {
        endEventModel.setProcessDefinition(defModel);
      }
    }
    if (null != tEndEvent) {
      String id = tEndEvent.getId();
      String name = tEndEvent.getName();
      endEventModel.setId(id);
      endEventModel.setName(name);
      TExtensionElements tExtensionElements = tEndEvent.getExtensionElements();
      if (tExtensionElements != null) {
        XmlCursor extensionElementsCursor = tExtensionElements.newCursor();
        extensionElementsCursor.selectPath("declare namespace any='http://www.evvalio.com.cn/bpmn'; $this//any:extendEndEvent");
        extensionElementsCursor.toNextSelection();
        XmlObject schemaXML = extensionElementsCursor.getObject();
        if (schemaXML instanceof TExtendEndEvent) {
          TExtendEndEvent tExtendEndEvent = (TExtendEndEvent) schemaXML;
          endEventModel.setNotifyAll(tExtendEndEvent.getIsNotifyAll());
          endEventModel.setNotifyUsers(tExtendEndEvent.getNotifyUsers());
          endEventModel.setNotifyRange(tExtendEndEvent.getNotifyRange());
          endEventModel.setNotifyInstanceOwner(tExtendEndEvent.getIsNotifyInstanceOwner());
          endEventModel.setNo(tExtendEndEvent.getNo());
        }
      }
      // Only error, terminate, compensate, message and signal definitions are mapped, and any
      // other kind is skipped; the new list replaces whatever a reused model held.
      List<EventDefModel> eventDefModels = new ArrayList<EventDefModel>();
      List<EventDefinition> eventDefinitions = endEvent.getEventDefinitionList();
      for (int i = 0; i < eventDefinitions.size(); i++) {
        EventDefinition eventDefinition = eventDefinitions.get(i);
        if (eventDefinition instanceof ErrorEventDefinition) {
          ErrorEventDefinition errorEventDefinition = (ErrorEventDefinition) eventDefinition;
          ErrorEventDefModel errorEventDefModel = new ErrorEventDefModel();
          errorEventDefModel.setId(errorEventDefinition.getId());
          errorEventDefModel.setErrorCode(errorEventDefinition.getErrorCode());
          eventDefModels.add(errorEventDefModel);
        } else if (eventDefinition instanceof TerminateEventDefinition) {
          TerminateEventDefinition terminateEventDefinition = (TerminateEventDefinition) eventDefinition;
          TerminateEventDefModel terminateEventDefModel = new TerminateEventDefModel();
          terminateEventDefModel.setId(terminateEventDefinition.getId());
          eventDefModels.add(terminateEventDefModel);
        } else if (eventDefinition instanceof CompensateEventDefinition) {
          CompensateEventDefinition bpmnIOEventDefinition = (CompensateEventDefinition) eventDefinition;
          CompensateEventDefModel compensateEventDefModel = new CompensateEventDefModel();
          compensateEventDefModel.setId(bpmnIOEventDefinition.getId());
          compensateEventDefModel.setActivityRef(bpmnIOEventDefinition.getActivityRef());
          compensateEventDefModel.setWaitForCompletion(bpmnIOEventDefinition.getWaitForCompletion());
          eventDefModels.add(compensateEventDefModel);
        } else if (eventDefinition instanceof MessageEventDefinition) {
          MessageEventDefinition messageEventDefinition = (MessageEventDefinition) eventDefinition;
          MessageEventDefModel messageEventDefModel = new MessageEventDefModel();
          messageEventDefModel.setId(messageEventDefinition.getId());
          // An empty properties string is not copied, so the extension keeps the value the new
          // model starts with.
          if (!"".equals(messageEventDefinition.getProperties())) {
            messageEventDefModel.setExtension(messageEventDefinition.getProperties());
          }
          eventDefModels.add(messageEventDefModel);
        } else if (eventDefinition instanceof SignalEventDefinition) {
          SignalEventDefinition signalEventDefinition = (SignalEventDefinition) eventDefinition;
          SignalEventDefModel signalEventDefModel = new SignalEventDefModel();
          signalEventDefModel.setId(signalEventDefinition.getId());
          if (!"".equals(signalEventDefinition.getProperties())) {
            signalEventDefModel.setExtension(signalEventDefinition.getProperties());
          }
          eventDefModels.add(signalEventDefModel);
        }
      }
      endEventModel.setEventDefinitions(eventDefModels);
      defModel.getEvents().put(id, endEventModel);
    }
  }

	/**
	 * Builds the modeler end event from a designer node; linkers, dataAttributes and the pool
	 * parent are handled as for the other node types.
	 */
	@Override
	public BaseElement jsonToBPMNIOModel(String nodeName, boolean isPool, Process process,
			ProcessDefinition processDefinition, JSONObject nodeJsonObject, JSONArray jsonArray) {
		JSONArray outLinkersJson = JsonToBpmnUtil.getOutLinkersJSONOArray(jsonArray, nodeJsonObject);
		JSONArray inLinkersJson = JsonToBpmnUtil.getInLinkersJSONOArray(jsonArray, nodeJsonObject);
		JSONArray businessProperties = nodeJsonObject.getJSONArray("dataAttributes");
		String bpmnId = UtilJson.optString(nodeJsonObject, "id");
		String label = UtilJson.optString(nodeJsonObject, "text"); 
		EndEvent end = new EndEvent();
		end.setId(bpmnId);
		end.setName(label);
		end.setProperties(businessProperties.toString());
		if(isPool) {
			String parent = UtilJson.optString(nodeJsonObject, "parent"); 
			end.setParent(parent);
		}
		List<EventDefinition> eventDefinitionList = new ArrayList<EventDefinition>();
		// One or more definitions build the list from the property names, and none derives it
		// from nodeName.
		int countDefinitions  = JsonToBpmn.getBusinessPropertiesEventDefition(businessProperties).size();
		// A list size is never negative, so one of these two branches always runs.
		if( countDefinitions >= 1) {
			List<String> impObjNames = JsonToBpmn.getBusinessPropertiesEventDefition(businessProperties);
			eventDefinitionList=setEventDefinitionList(impObjNames,eventDefinitionList);
			end.getEventDefinitionList().addAll(eventDefinitionList);
		 } else if(countDefinitions == 0) {
			 setEventDefinition(nodeName, bpmnId, end, eventDefinitionList);
		 }
		end.setInComming(inLinkersJson.toJavaList(String.class));
		end.setOutGoing(outLinkersJson.toJavaList(String.class));
		// getIntValue gives 0 for a missing orderIndex, and bpmnIOModelToXML treats 0 as no order
		// number and does not put it into the properties.
		end.setNo(nodeJsonObject.getIntValue("orderIndex"));
		process.getEndEvents().add(end);
		return end;
	}
	@Override
	public void jsonToEngineModel(String businessPropertiesStr, String nodeName, Process bpmnIOFlowElement,
			ProcessDefinition processDefinition, JSONObject bpmnIOJsonModelObject, JSONArray bpmnIOJsonModelArray) {
		JSONObject awsPropertiesJson = prepareJson(businessPropertiesStr, nodeName, bpmnIOJsonModelObject,
		        bpmnIOFlowElement,bpmnIOJsonModelArray);
		
		// toBean maps the prepared JSON, then setOfJson sets the notify fields and no explicitly
		// from their keys and fallbacks.
		EndEventModel endEventModel = (EndEventModel) toBean(awsPropertiesJson, EndEventModel.class,getClassMap());
		setOfJson(endEventModel,awsPropertiesJson);
	    processDefinition.addEvent(endEventModel);
	}

	/**
	 * Applies the default only when the _bpm.platform property isSetProcessParamDefault is the
	 * string true. In that case the endEvent-NotifyUsers value overwrites notifyUsers on the model
	 * and in the JSON. Returns the JSON as a string, or an empty string when no JSON is given.
	 */
	@Override
	public String initDefaultPropertiesValue(com.evvalio.bpms.bpmn.engine.model.def.BaseElement engineModel,
        JSONObject awsPropertiesJson) {
		AppAPI appApi = SDK.getAppAPI();
		boolean isSetProcess = appApi.getProperty("_bpm.platform", "isSetProcessParamDefault").equals("true");
		if(isSetProcess) {
			String notifyUsers = appApi.getProperty("_bpm.platform", "endEvent-NotifyUsers");
			if(engineModel != null) {
				EndEventModel end = (EndEventModel)engineModel;
				end.setNotifyUsers(notifyUsers);
			}
			if(awsPropertiesJson !=null) {
				awsPropertiesJson.put("notifyUsers", notifyUsers);
				return awsPropertiesJson.toString();
			}
		}else if(awsPropertiesJson != null){
			return awsPropertiesJson.toString();
		}
		return "";
	}
}
