/*
 * Converts BPMN start events between four forms: the designer's JSON element, the StartEvent
 * modeler object, the XMLBeans BPMN XML, and the engine's StartEventModel. jsonToBPMNIOModel and
 * bpmnIOModelToXML carry designer data out to XML. xmlToEngineModel reads XML back into both a
 * StartEvent and a StartEventModel, and jsonToEngineModel builds the engine model straight from
 * JSON. The order number moves through each path: orderIndex in JSON, no on the modeler object, an
 * extendStartEvent element in the evvalio namespace inside extensionElements, and no on the engine
 * model. xmlToEngineModel reuses any model already stored under the same id in the process
 * definition's event map.
 */
package com.evvalio.bpms.bpmn.modeler.io.handler;

import cn.com.evvalio.bpmn.ExtendStartEventDocument;
import cn.com.evvalio.bpmn.TExtendStartEvent;

import com.evvalio.bpms.bpmn.engine.model.def.EventDefModel;
import com.evvalio.bpms.bpmn.engine.model.def.MessageEventDefModel;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.def.SignalEventDefModel;
import com.evvalio.bpms.bpmn.engine.model.def.StartEventModel;
import com.evvalio.bpms.bpmn.engine.model.def.TimerEventDefModel;
import com.evvalio.bpms.bpmn.modeler.io.helper.JsonToBpmnUtil;
import com.evvalio.bpms.bpmn.modeler.model.BaseElement;
import com.evvalio.bpms.bpmn.modeler.model.Definitions;
import com.evvalio.bpms.bpmn.modeler.model.Process;
import com.evvalio.bpms.bpmn.modeler.model.node.event.definition.EventDefinition;
import com.evvalio.bpms.bpmn.modeler.model.node.event.definition.imp.MessageEventDefinition;
import com.evvalio.bpms.bpmn.modeler.model.node.event.definition.imp.SignalEventDefinition;
import com.evvalio.bpms.bpmn.modeler.model.node.event.definition.imp.TimerEventDefinition;
import com.evvalio.bpms.bpmn.modeler.model.node.event.imp.StartEvent;
import com.evvalio.bpms.util.UtilJson;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlObject;
import org.omg.spec.bpmn.x20100524.model.StartEventDocument;
import org.omg.spec.bpmn.x20100524.model.TBaseElement;
import org.omg.spec.bpmn.x20100524.model.TDefinitions;
import org.omg.spec.bpmn.x20100524.model.TExtensionElements;
import org.omg.spec.bpmn.x20100524.model.TProcess;
import org.omg.spec.bpmn.x20100524.model.TStartEvent;

public class StartEventHandler extends HandlerSupport
{

	/**
	 * Walks the process's whole start-event list rather than the passed element, so one call
	 * writes every start event. The extension block is written only when getAWSProperties returns
	 * a map.
	 */
	@Override
	public void bpmnIOModelToXML(Definitions definitions, TDefinitions tDefinitions, Process process, TProcess tProcess, BaseElement baseElement, File bpmn, String processDefId)
			throws Exception
	{
		List<StartEvent> startEvents = process.getStartEvents();
		TStartEvent tStartEvent;
		for (StartEvent startEvent : startEvents)
		{
			// substitute swaps the generic flowElement placeholder for a startEvent element of
			// type TStartEvent, so the XML carries the concrete BPMN tag.
			tStartEvent = (TStartEvent) tProcess.addNewFlowElement().substitute(StartEventDocument.type.getDocumentElementName(), TStartEvent.type);
			tStartEvent.setId(startEvent.getId());
			tStartEvent.setName(startEvent.getName());
			setEventDefinitions(startEvent, tStartEvent, tDefinitions);
			JSONObject propertiesMap = getAWSProperties(startEvent);
			if (propertiesMap != null)
			{
				// Example: getNo() of 3 puts no=3 into the map, which setExtendProps writes as the
				// extendStartEvent's no. With 0, the map's own no is written, or 0 if it has none.
				if (startEvent.getNo() != 0)
				{
					propertiesMap.put("no", startEvent.getNo());
				}
				this.setExtendProps(tStartEvent, propertiesMap);
			}

		}
	}

	/**
	 * Appends an extendStartEvent element in the evvalio namespace under extensionElements,
	 * creating extensionElements first if the start event has none.
	 */
	private void setExtendProps(TStartEvent tStartEvent, JSONObject propertiesMap)
	{
		XmlObject cursorObject = null;
		TExtensionElements tExtensionElements = tStartEvent.getExtensionElements();
		if (tExtensionElements == null)
			tExtensionElements = tStartEvent.addNewExtensionElements();
		XmlCursor extensionElementsCursor = tExtensionElements.newCursor();
		TExtendStartEvent tExtendStartEvent = ExtendStartEventDocument.Factory.newInstance().addNewExtendStartEvent();
		// getIntValue returns 0 when the map has no no key, so the element is always written with
		// a number.
		tExtendStartEvent.setNo(propertiesMap.getIntValue("no"));
		// insert an extendStartEvent element into extensionElements and fill it with the order number
		extensionElementsCursor.toNextToken();
		extensionElementsCursor.beginElement("extendStartEvent", "http://www.evvalio.com.cn/bpmn");
		// beginElement leaves the cursor inside the new, empty element, so one step back lands on
		// its START token, where getObject yields that element's XmlObject.
		extensionElementsCursor.toPrevToken();
		cursorObject = extensionElementsCursor.getObject();
		extensionElementsCursor.dispose();
		// The cursor is released first. set then copies the built element's content into the
		// inserted node, which keeps the name and namespace given to beginElement.
		cursorObject.set(tExtendStartEvent);
	}

	@Override
	public boolean isElementHandler(TBaseElement baseElement)
	{
		// Matches only elements whose schema type is exactly TStartEvent; derived types do not
		// match.
		return baseElement.schemaType().equals(TStartEvent.type);
	}

	@Override
	public void xmlToEngineModel(Definitions definitions, Process process, ProcessDefinition processDefModel, TDefinitions tDefinitions, TBaseElement flowElement, String operateType)
	{
		// The caller must pass an element this handler accepted, since the cast fails for any
		// other type.
		TStartEvent tStartEvent = (TStartEvent) flowElement;
		StartEvent startEvent = new StartEvent();
		startEvent.setId(tStartEvent.getId());
		startEvent.setName(tStartEvent.getName());
		// getEventDefinitions must fill the StartEvent's definition list before the private
		// overload runs, because that overload converts the list into engine event definitions.
		getEventDefinitions(startEvent, tStartEvent);
		process.getStartEvents().add(startEvent);
		this.xmlToEngineModel(processDefModel, startEvent, tStartEvent, operateType);
	}
	
	/**
	 * Does nothing when defModel is null. Otherwise it reuses the model already registered under
	 * the event's id and re-points it at defModel, or creates a new one. After its fields are
	 * refreshed, the model is put back under the XML id.
	 */
	private void xmlToEngineModel(ProcessDefinition defModel, StartEvent startEvent,TStartEvent tStartEvent, String operateType)
	{
		StartEventModel startEventModel=null;
		if (defModel!=null) {
			startEventModel = (StartEventModel) defModel.getEvents().get(startEvent.getId());
			if (startEventModel==null) {
				startEventModel = new StartEventModel(startEvent.getId(),defModel);
			} else {
				startEventModel.setProcessDefinition(defModel);
			}	
		}
		
		if (tStartEvent!=null && startEventModel!=null) {
			String id = tStartEvent.getId();
	        String name = tStartEvent.getName();

	        startEventModel.setId(id);
	        startEventModel.setName(name);
	        
	        XmlObject cursorObject=null;
	        TExtensionElements tExtensionElements = tStartEvent.getExtensionElements();
	        if(tExtensionElements !=null) {
	        	XmlCursor extensionElementsCursor = tExtensionElements.newCursor();
	        	// The XPath searches all descendants of extensionElements for extendStartEvent in
	        	// the evvalio namespace, the element setExtendProps writes.
	        	extensionElementsCursor.selectPath("declare namespace any='http://www.evvalio.com.cn/bpmn'; $this//any:extendStartEvent");
	        	extensionElementsCursor.toNextSelection();
	        	// If nothing matched, the cursor stays on extensionElements, whose object fails
	        	// the instanceof test, so no is left unchanged. With several matches, only the
	        	// first is read.
	        	cursorObject = extensionElementsCursor.getObject();
	        	if(cursorObject instanceof TExtendStartEvent) {
	        		TExtendStartEvent tExtendStartEvent = (TExtendStartEvent)cursorObject;
	        		startEventModel.setNo(tExtendStartEvent.getNo());
	        	}
	        	
	        }
	        List<EventDefModel> eventDefModels = new ArrayList<EventDefModel>();
			List<EventDefinition> eventDefinitions=startEvent.getEventDefinitionList();
			// Only timer, message and signal definitions are converted; any other definition type
			// is dropped from the engine model.
			for(int i=0;i<eventDefinitions.size();i++) {
				EventDefinition eventDefinition = eventDefinitions.get(i);
				if(eventDefinition instanceof TimerEventDefinition) {
					TimerEventDefinition timerEventDefinition = (TimerEventDefinition)eventDefinition;
					TimerEventDefModel timerEventDefModel = new TimerEventDefModel();
					timerEventDefModel.setId(timerEventDefinition.getId());
					// Only an empty properties string is skipped; any other value, including null,
					// is copied as the extension.
					if(!"".equals(timerEventDefinition.getProperties())) {
						timerEventDefModel.setExtension(timerEventDefinition.getProperties());
					}
					eventDefModels.add(timerEventDefModel);
				}else if(eventDefinition instanceof MessageEventDefinition) {
					MessageEventDefinition messageEventDefinition = (MessageEventDefinition)eventDefinition;
					MessageEventDefModel messageEventDefModel  = new MessageEventDefModel();
					messageEventDefModel.setId(messageEventDefinition.getId());
					if(!"".equals(messageEventDefinition.getProperties())) {
						messageEventDefModel.setExtension(messageEventDefinition.getProperties());
					}
					eventDefModels.add(messageEventDefModel);
				}else if(eventDefinition instanceof SignalEventDefinition) {
					SignalEventDefinition signalEventDefinition = (SignalEventDefinition)eventDefinition;
					SignalEventDefModel signalEventDefModel  = new SignalEventDefModel();
					signalEventDefModel.setId(signalEventDefinition.getId());
					if(!"".equals(signalEventDefinition.getProperties())) {
						signalEventDefModel.setExtension(signalEventDefinition.getProperties());
					}
					eventDefModels.add(signalEventDefModel);
				}
			}
			
			startEventModel.setEventDefinitions(eventDefModels);
	        // This replaces the entry looked up above, or registers the newly created model.
	        defModel.getEvents().put(id, startEventModel);
		}
        
	}

	@Override
	public BaseElement jsonToBPMNIOModel(String nodeType, boolean isPool,Process process,ProcessDefinition processDefinition, JSONObject element,JSONArray elements)
	{
		
		JSONArray outLinkers = JsonToBpmnUtil.getOutLinkersJSONOArray(elements, element);
		JSONArray inLinkers = JsonToBpmnUtil.getInLinkersJSONOArray(elements, element);
		JSONArray businessProperties = element.getJSONArray("dataAttributes");

		String id = UtilJson.optString(element, "id");
		String name = UtilJson.optString(element, "text");
		
		StartEvent startEvent = new StartEvent();
		startEvent.setId(id);
		startEvent.setName(name);
		startEvent.setInComming(inLinkers.toJavaList(String.class));
		startEvent.setOutGoing(outLinkers.toJavaList(String.class));
		// dataAttributes is kept as its JSON text in the modeler object's properties.
		startEvent.setProperties(businessProperties.toString());
		if (isPool)
		{
			startEvent.setParent(UtilJson.optString(element, "parent"));
		}
		// orderIndex becomes the order number; getIntValue gives 0 when it is absent, and
		// bpmnIOModelToXML does not push a 0 into the extension map.
		startEvent.setNo(element.getIntValue("orderIndex"));
		this.setEventDefinition(nodeType, id, startEvent,new ArrayList<>());
		process.addStartEvents(startEvent);
		return startEvent;
	}
	
	@Override
	public void jsonToEngineModel( String properties, String nodeType,
			Process bpmnModelProcess, ProcessDefinition processDefinition,
			JSONObject element, JSONArray elements) {
		// prepareJson assembles the property JSON and toBean maps it onto a StartEventModel.
		// setFromJson then sets name, event definitions and number explicitly from the same JSON
		// before the model is added to the definition.
		JSONObject json = prepareJson( properties, nodeType, element, bpmnModelProcess, elements);
		StartEventModel startEventModel = (StartEventModel)toBean( json, StartEventModel.class,getClassMap());	
		this.setFromJson(startEventModel, json);
		processDefinition.addEvent(startEventModel); 
	}
	
	public void setFromJson(StartEventModel startEventModel,JSONObject propertiesMap)
	{
		startEventModel.setName(UtilJson.optString(propertiesMap, "name"));
		// parseArray yields null when eventDefinitions is absent; an empty list is stored instead,
		// so this method never leaves the list null.
		List<EventDefModel> eventDefinitions=JSON.parseArray(propertiesMap.getString("eventDefinitions"), EventDefModel.class);
		startEventModel.setEventDefinitions(eventDefinitions == null?new ArrayList<EventDefModel>():eventDefinitions);
		// no defaults to 0 when the key is absent.
		startEventModel.setNo(propertiesMap.getIntValue("no"));
	}
}
