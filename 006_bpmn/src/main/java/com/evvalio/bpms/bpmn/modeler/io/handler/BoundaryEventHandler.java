/*
 * Converts boundary events between BPMN XML, editor JSON, the modeler's BoundaryEvent and the
 * engine's BoundaryEventModel. On XML import, xmlToEngineModel builds a BoundaryEvent and fills
 * its event definitions through the inherited getEventDefinitions. It then adds the event to the
 * process and maps each definition to an engine EventDefModel, stored in the process definition's
 * event map by id. On export, bpmnIOModelToXML writes every boundary event of the process and then
 * overlays cancelActivity and compensate or error details from the event's stored JSON properties.
 * JSON import builds the event's links, attach target and event definitions, and the
 * JSON-to-engine path throws.
 */
package com.evvalio.bpms.bpmn.modeler.io.handler;

import com.evvalio.bpms.bpmn.engine.model.def.BoundaryEventModel;
import com.evvalio.bpms.bpmn.engine.model.def.CancelEventDefModel;
import com.evvalio.bpms.bpmn.engine.model.def.CompensateEventDefModel;
import com.evvalio.bpms.bpmn.engine.model.def.ErrorEventDefModel;
import com.evvalio.bpms.bpmn.engine.model.def.EventDefModel;
import com.evvalio.bpms.bpmn.engine.model.def.MessageEventDefModel;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.def.SignalEventDefModel;
import com.evvalio.bpms.bpmn.engine.model.def.TimerEventDefModel;
import com.evvalio.bpms.bpmn.modeler.io.BPMNIOControlUtil;
import com.evvalio.bpms.bpmn.modeler.io.helper.JsonToBpmnUtil;
import com.evvalio.bpms.bpmn.modeler.io.out.JsonToBpmn;
import com.evvalio.bpms.bpmn.modeler.model.BaseElement;
import com.evvalio.bpms.bpmn.modeler.model.Definitions;
import com.evvalio.bpms.bpmn.modeler.model.node.event.definition.EventDefinition;
import com.evvalio.bpms.bpmn.modeler.model.node.event.definition.imp.CancelEventDefinition;
import com.evvalio.bpms.bpmn.modeler.model.node.event.definition.imp.CompensateEventDefinition;
import com.evvalio.bpms.bpmn.modeler.model.node.event.definition.imp.ErrorEventDefinition;
import com.evvalio.bpms.bpmn.modeler.model.node.event.definition.imp.MessageEventDefinition;
import com.evvalio.bpms.bpmn.modeler.model.node.event.definition.imp.SignalEventDefinition;
import com.evvalio.bpms.bpmn.modeler.model.node.event.definition.imp.TimerEventDefinition;
import com.evvalio.bpms.bpmn.modeler.model.node.event.imp.BoundaryEvent;
import com.evvalio.bpms.util.UtilJson;
import com.evvalio.bpms.util.UtilString;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.xmlbeans.XmlCursor;
import org.omg.spec.bpmn.x20100524.model.BoundaryEventDocument;
import org.omg.spec.bpmn.x20100524.model.TBaseElement;
import org.omg.spec.bpmn.x20100524.model.TBoundaryEvent;
import org.omg.spec.bpmn.x20100524.model.TCompensateEventDefinition;
import org.omg.spec.bpmn.x20100524.model.TDefinitions;
import org.omg.spec.bpmn.x20100524.model.TErrorEventDefinition;
import org.omg.spec.bpmn.x20100524.model.TEventDefinition;
import org.omg.spec.bpmn.x20100524.model.TExtensionElements;
import org.omg.spec.bpmn.x20100524.model.TProcess;

public class BoundaryEventHandler extends HandlerSupport {

	/**
	 * The modeler event must be added and its definitions filled before the engine step, because
	 * that step reads the definitions from the modeler event rather than from the XML.
	 */
	@Override
	public void xmlToEngineModel(Definitions modelDefinitions,
			com.evvalio.bpms.bpmn.modeler.model.Process modelProcess, ProcessDefinition processDefModel,
			org.omg.spec.bpmn.x20100524.model.TDefinitions modelTDefinitions,
			org.omg.spec.bpmn.x20100524.model.TBaseElement flowElement,
			String operateType) {
		org.omg.spec.bpmn.x20100524.model.TBoundaryEvent tBoundaryEvent = (org.omg.spec.bpmn.x20100524.model.TBoundaryEvent)flowElement;
		BoundaryEvent boundaryEvent = new BoundaryEvent();
		boundaryEvent.setId(tBoundaryEvent.getId());
		boundaryEvent.setName(tBoundaryEvent.getName());
		if (tBoundaryEvent.getAttachedToRef()!=null){
			// Only the local part of attachedToRef is kept, matching plain element ids. When the
			// attribute is absent, the modeler event has no attach target.
			boundaryEvent.setAttachedToRef(tBoundaryEvent.getAttachedToRef().getLocalPart());
		}
		// 获得事件定义的相关信息
		this.getEventDefinitions(boundaryEvent, tBoundaryEvent);
		modelProcess.getBoundaryEvents().add(boundaryEvent);
		this.getBoundaryEventModelFromTBoundaryEventAndPutProcessDefModel(processDefModel,boundaryEvent, tBoundaryEvent ,operateType );
		
	}
	
	/**
	 * Reuses any model already registered under the same id in defModel's event map, casting it to
	 * BoundaryEventModel and rebinding it to defModel; otherwise it creates a new one. The final
	 * put replaces the entry under that id.
	 */
	private void getBoundaryEventModelFromTBoundaryEventAndPutProcessDefModel(ProcessDefinition defModel,BoundaryEvent boundaryEvent,TBoundaryEvent tBoundaryEvent ,String operateType)
    {
		BoundaryEventModel boundaryEventModel=(BoundaryEventModel)((defModel.getEvents())).get(boundaryEvent.getId());
		if(boundaryEventModel==null)
		{
			boundaryEventModel = new BoundaryEventModel(boundaryEvent.getId(), defModel);
		}
		else
		{
			boundaryEventModel.setProcessDefinition(defModel);
		}

        if(tBoundaryEvent!=null)
        {
            String id = tBoundaryEvent.getId();
            String name = tBoundaryEvent.getName();
            boundaryEventModel.setId(id);
            boundaryEventModel.setName(name);
            boundaryEventModel.setAttachedTo(tBoundaryEvent.getAttachedToRef().getLocalPart());
            // cancelActivity comes straight from the XML attribute, so it reflects whether the
            // attached activity is interrupted when the event fires.
            boundaryEventModel.setCancelActivity(tBoundaryEvent.getCancelActivity());
            //获取自身的事件定义类型
            List<EventDefModel> eventDefModels = new ArrayList<EventDefModel>();
            List<EventDefinition> eventDefinitions = boundaryEvent.getEventDefinitionList();
            // Each modeler definition becomes an engine definition of the same kind, in the same
            // order, and types not listed here are skipped. For example, [Timer, Error] becomes
            // [TimerEventDefModel, ErrorEventDefModel].
            for(int i = 0; i < eventDefinitions.size(); i++){
                EventDefinition eventDefinition = eventDefinitions.get(i);
                if(eventDefinition instanceof ErrorEventDefinition)
                {
                    ErrorEventDefinition errorEventDefinition = (ErrorEventDefinition)eventDefinition;
                    ErrorEventDefModel  errorEventDefModel = new ErrorEventDefModel();
                    errorEventDefModel.setId(errorEventDefinition.getId());
                    errorEventDefModel.setErrorCode(errorEventDefinition.getErrorCode());
                    eventDefModels.add(errorEventDefModel);
                }
                else if(eventDefinition instanceof CancelEventDefinition)
                {
                    CancelEventDefinition cancelEventDefinition = (CancelEventDefinition)eventDefinition;
                    CancelEventDefModel cancelEventDefModel = new CancelEventDefModel();
                    cancelEventDefModel.setId(cancelEventDefinition.getId());
                    eventDefModels.add(cancelEventDefModel);
                }
                else if(eventDefinition instanceof CompensateEventDefinition)
                {
                    CompensateEventDefinition compensateEventDefinition = (CompensateEventDefinition)eventDefinition;
                    CompensateEventDefModel compensateEventDefModel = new CompensateEventDefModel();
                    compensateEventDefModel.setId(compensateEventDefinition.getId());
                    compensateEventDefModel.setActivityRef(compensateEventDefinition.getActivityRef());
                    compensateEventDefModel.setWaitForCompletion(compensateEventDefinition.getWaitForCompletion());
                    eventDefModels.add(compensateEventDefModel);
                }
                else if(eventDefinition instanceof TimerEventDefinition)
                {
                    TimerEventDefinition timerEventDefinition = (TimerEventDefinition)eventDefinition;
                    TimerEventDefModel timerEventDefModel = new TimerEventDefModel();
                    timerEventDefModel.setId(timerEventDefinition.getId());
                    timerEventDefModel.setExtension(timerEventDefinition.getProperties());
                	eventDefModels.add(timerEventDefModel);
                }
				else if (eventDefinition instanceof MessageEventDefinition) {
					MessageEventDefinition messageEventDefinition = (MessageEventDefinition) eventDefinition;
					MessageEventDefModel messageEventDefModel = new MessageEventDefModel();
					messageEventDefModel.setId(messageEventDefinition.getId());
					// An empty properties string leaves the extension unset, while null passes
					// this check and is set as is.
					if(!"".equals(messageEventDefinition.getProperties())){
						messageEventDefModel.setExtension(messageEventDefinition.getProperties());
					}
					eventDefModels.add(messageEventDefModel);
				}
				else if (eventDefinition instanceof SignalEventDefinition) {
					SignalEventDefinition signalEventDefinition = (SignalEventDefinition) eventDefinition;
					SignalEventDefModel messageEventDefModel = new SignalEventDefModel();
					messageEventDefModel.setId(signalEventDefinition.getId());
					if(!"".equals(signalEventDefinition.getProperties())){
						messageEventDefModel.setExtension(signalEventDefinition.getProperties());
					}
					eventDefModels.add(messageEventDefModel);
				}
            }
            boundaryEventModel.setEventDefinitions(eventDefModels);
            TExtensionElements tExtensionElements = tBoundaryEvent.getExtensionElements();
            if(tExtensionElements!=null)
            {
            	XmlCursor extensionElementsCursor=tExtensionElements.newCursor();
        		extensionElementsCursor.selectPath("declare namespace any='http://www.evvalio.com.cn/bpmn'; $this//any:extendBoundaryEvent");
        		extensionElementsCursor.toNextSelection();
            }
            
            
			
			(defModel.getEvents()).put(id, boundaryEventModel);

        }
    }

	/**
	 * Writes every boundary event in the process, regardless of flowElement, so it should run once
	 * per process. A missing attach target is written as a QName with an empty local part.
	 */
	@Override
	public void bpmnIOModelToXML(Definitions modelDefinitions,
			TDefinitions tDefinitions, com.evvalio.bpms.bpmn.modeler.model.Process process, TProcess tProcess,
			BaseElement flowElement, File bpmnDir, String modelId)
			throws Exception {
		List<BoundaryEvent> boundaryEvents = process.getBoundaryEvents();
		for(BoundaryEvent boundaryEvent : boundaryEvents){
			// Substituting the generic flow element with the boundaryEvent document element name
			// makes it serialize as a boundaryEvent element with the TBoundaryEvent type.
			TBoundaryEvent tBoundaryEvent = (TBoundaryEvent) tProcess
					.addNewFlowElement().substitute(
							BoundaryEventDocument.type
									.getDocumentElementName(),
							TBoundaryEvent.type);
			tBoundaryEvent.setId(boundaryEvent.getId());
			tBoundaryEvent.setName(boundaryEvent.getName());
			tBoundaryEvent.setAttachedToRef(new QName(boundaryEvent.getAttachedToRef()==null?"":boundaryEvent.getAttachedToRef()));

			this.setEventDefinitions(boundaryEvent, tBoundaryEvent, tDefinitions);
			JSONObject propertiesMap = getAWSProperties(boundaryEvent);
			// Events without stored properties keep the values written so far, and the loop moves
			// on to the next event.
			if(propertiesMap == null)
				continue;
			this.setFromJson(tBoundaryEvent,propertiesMap);
		}
	}
	
	/**
	 * Pairs the JSON eventDefinitions entries with the XML definitions by position: the i-th JSON
	 * object configures the i-th definition written by setEventDefinitions. fastjson's
	 * getBooleanValue gives false for a missing key, so cancelActivity is false when absent. For
	 * example, with [{"waitForCompletion":true,"activityRef":"task1"}] and a compensate definition
	 * at index 0, waitForCompletion becomes true and activityRef becomes QName("task1").
	 */
	private void setFromJson(TBoundaryEvent tBoundaryEvent,JSONObject propertiesMap)
	{
		tBoundaryEvent.setCancelActivity(propertiesMap.getBooleanValue("cancelActivity"));
		JSONArray eventDefList = propertiesMap.getJSONArray("eventDefinitions");
		TEventDefinition eDefs[] = tBoundaryEvent.getEventDefinitionArray();
		if(eDefs != null && eventDefList != null &&
				eDefs != null && eDefs.length > 0)
		{
			for(int i=0;i<eventDefList.size();i++)
			{
				TEventDefinition eventDefinition = eDefs[i];
				JSONObject elObj = eventDefList.getJSONObject(i);
				if(eventDefinition instanceof TCompensateEventDefinition)
				{
					TCompensateEventDefinition tCompensateEventDefinition = (TCompensateEventDefinition)eventDefinition;
					tCompensateEventDefinition.setWaitForCompletion(elObj.getBooleanValue("waitForCompletion"));
					// activityRef is set only when non-empty, so an absent or blank value leaves
					// the definition without a reference.
					if(!UtilString.isEmpty(UtilJson.optString(elObj,"activityRef"))){
						tCompensateEventDefinition.setActivityRef(new QName(UtilJson.optString(elObj,"activityRef")));
					}
					
				}else if(eventDefinition instanceof TErrorEventDefinition)
				{
					TErrorEventDefinition tErrorEventDefinition = (TErrorEventDefinition)eventDefinition;
					// The JSON errorCode is written as the errorRef QName; an empty code leaves
					// errorRef unset.
					if(!UtilJson.optString(elObj,"errorCode").equals(""))
					{
						tErrorEventDefinition.setErrorRef(new QName(UtilJson.optString(elObj, "errorCode")));
					}
				}
			}
		}
	}

	@Override
	public boolean isElementHandler(TBaseElement flowElement) {
		return flowElement.schemaType().equals(TBoundaryEvent.type);
	}

	@Override
	public BaseElement jsonToBPMNIOModel(String operateType, boolean isPool,
			com.evvalio.bpms.bpmn.modeler.model.Process process, ProcessDefinition definitions,
			JSONObject selectedObject, JSONArray jsonArray) {
		// Incoming and outgoing linker ids are collected from the whole shape array relative to
		// the selected shape.
		JSONArray outLinkers = JsonToBpmnUtil.getOutLinkersJSONOArray(jsonArray, selectedObject);
		JSONArray inLinkers = JsonToBpmnUtil.getInLinkersJSONOArray(jsonArray, selectedObject);
		JSONArray businessProperties = selectedObject.getJSONArray("dataAttributes");
    	List<String> impObjNames = new ArrayList<>();
    	String id = UtilJson.optString(selectedObject, "id");
		String name = UtilJson.optString(selectedObject, "text");
		BoundaryEvent boundaryEvent = new BoundaryEvent();
		boundaryEvent.setId(id);
		boundaryEvent.setName(name);
		// dataAttributes must be present, since its JSON text is stored as the event's properties
		// and also drives the event definition choice below.
		boundaryEvent.setProperties(businessProperties.toString());
		boundaryEvent.setInComming(inLinkers.toJavaList(String.class));
		boundaryEvent.setOutGoing(outLinkers.toJavaList(String.class));
		// Inside a pool, the attach target doubles as the parent; outside one, the parent is left
		// unset.
		if(isPool){
			boundaryEvent.setParent(UtilJson.optString(selectedObject, "attachTo"));
		}
		try{
			boundaryEvent.setAttachedToRef(UtilJson.optString(selectedObject, "attachTo"));
		}catch(Exception e){}
    	List<EventDefinition> eventDefinitionList = new ArrayList<>();	
    	//获取ImpObjectProperty中的eventDef属性
    	int count=JsonToBpmn.getBusinessPropertiesEventDefition(businessProperties).size();
    	if(count>=1){
    		impObjNames=JsonToBpmn.getBusinessPropertiesEventDefition(businessProperties);
        	
        	eventDefinitionList=setEventDefinitionList(impObjNames, eventDefinitionList);
        	boundaryEvent.getEventDefinitionList().addAll(eventDefinitionList);
    	}else if(count==0){//当没有设置事件类型时，采用默认选中事件类型设置
    		setEventDefinition(operateType, id, boundaryEvent,eventDefinitionList);
    }
		
		//设置节点相关扩展属性
    	BPMNIOControlUtil.getNodeExtensionHasPool(selectedObject, isPool, operateType);

		// The event is registered on the process before it is returned, so the caller does not add
		// it again.
		process.getBoundaryEvents().add(boundaryEvent);
		return boundaryEvent;
	}

	@Override
	public void jsonToEngineModel(String modelId, String operateType,
			com.evvalio.bpms.bpmn.modeler.model.Process process, ProcessDefinition processDefModel,
			JSONObject selectedObject, JSONArray jsonArray) {
		// Boundary events reach the engine model through xmlToEngineModel; this JSON path always
		// throws UnsupportedOperationException.
		throw new UnsupportedOperationException();
	}

}
