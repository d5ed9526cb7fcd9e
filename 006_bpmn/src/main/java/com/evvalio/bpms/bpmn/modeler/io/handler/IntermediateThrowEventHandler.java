/*
 * Converts BPMN intermediate throw events between four forms: designer JSON, the modeler's
 * IntermediateThrowEvent objects, BPMN 2.0 XML built with XmlBeans, and the engine's
 * IntermediateThrowEventModel kept in a ProcessDefinition. On the XML side, an event's order
 * number is stored in a vendor extension element. The type of that element follows the event's
 * first event definition (signal, message or compensate), and toModel reads the number back from
 * the same three element names. The XML-to-engine path builds the modeler object, registers it on
 * the process, and then passes it to toModel. toModel looks up or creates the engine model by id
 * and puts it back in the event map.
 */
package com.evvalio.bpms.bpmn.modeler.io.handler;

import cn.com.evvalio.bpmn.ExtendCompensateIntermediateThrowingEventDocument;
import cn.com.evvalio.bpmn.ExtendMessageIntermediateThrowingEventDocument;
import cn.com.evvalio.bpmn.ExtendSignalIntermediateThrowingEventDocument;
import cn.com.evvalio.bpmn.TExtendCompensateIntermediateThrowingEvent;
import cn.com.evvalio.bpmn.TExtendMessageIntermediateThrowingEvent;
import cn.com.evvalio.bpmn.TExtendSignalIntermediateThrowingEvent;

import com.evvalio.bpms.bpmn.engine.model.def.CompensateEventDefModel;
import com.evvalio.bpms.bpmn.engine.model.def.EventDefModel;
import com.evvalio.bpms.bpmn.engine.model.def.IntermediateThrowEventModel;
import com.evvalio.bpms.bpmn.engine.model.def.MessageEventDefModel;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.def.SignalEventDefModel;
import com.evvalio.bpms.bpmn.modeler.io.BPMNIOControlUtil;
import com.evvalio.bpms.bpmn.modeler.io.helper.JsonToBpmnUtil;
import com.evvalio.bpms.bpmn.modeler.io.out.JsonToBpmn;
import com.evvalio.bpms.bpmn.modeler.model.BaseElement;
import com.evvalio.bpms.bpmn.modeler.model.Definitions;
import com.evvalio.bpms.bpmn.modeler.model.node.event.definition.EventDefinition;
import com.evvalio.bpms.bpmn.modeler.model.node.event.definition.imp.CompensateEventDefinition;
import com.evvalio.bpms.bpmn.modeler.model.node.event.definition.imp.MessageEventDefinition;
import com.evvalio.bpms.bpmn.modeler.model.node.event.definition.imp.SignalEventDefinition;
import com.evvalio.bpms.bpmn.modeler.model.node.event.imp.IntermediateThrowEvent;
import com.evvalio.bpms.util.UtilJson;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlObject;
import org.omg.spec.bpmn.x20100524.model.IntermediateThrowEventDocument;
import org.omg.spec.bpmn.x20100524.model.TBaseElement;
import org.omg.spec.bpmn.x20100524.model.TCompensateEventDefinition;
import org.omg.spec.bpmn.x20100524.model.TDefinitions;
import org.omg.spec.bpmn.x20100524.model.TExtensionElements;
import org.omg.spec.bpmn.x20100524.model.TIntermediateThrowEvent;
import org.omg.spec.bpmn.x20100524.model.TMessageEventDefinition;
import org.omg.spec.bpmn.x20100524.model.TProcess;
import org.omg.spec.bpmn.x20100524.model.TSignalEventDefinition;

/**
 * isElementHandler accepts an XML element only by exact schema type; the event-definition and
 * property work is done by helpers inherited from HandlerSupport.
 */
public class IntermediateThrowEventHandler extends HandlerSupport {

	@Override
	public void bpmnIOModelToXML(Definitions definitions,
			TDefinitions tDefinitions,
			com.evvalio.bpms.bpmn.modeler.model.Process process,
			TProcess tProcess, BaseElement baseElement, File bpmn, String processDefId) throws Exception {
		// Walks every intermediate throw event held by the process; the baseElement argument is
		// not consulted in this method.
		List<IntermediateThrowEvent> list = process.getIntermediateThrowEvents();
		for (IntermediateThrowEvent ite : list) {
			// addNewFlowElement creates a generic flowElement, and substitute turns it into an
			// intermediateThrowEvent element of the specific schema type, so the cast holds and
			// the XML carries the specific tag.
			TIntermediateThrowEvent tIntermediateThrowEvent = (TIntermediateThrowEvent) tProcess.addNewFlowElement().substitute(IntermediateThrowEventDocument.type.getDocumentElementName(),TIntermediateThrowEvent.type);
			tIntermediateThrowEvent.setId(ite.getId());
			tIntermediateThrowEvent.setName(ite.getName());
			// Event definitions are written before setFromJson because setFromJson chooses the
			// extension type from the first written definition; with none written, no extension is
			// added.
			setEventDefinitions(ite, tIntermediateThrowEvent,tDefinitions);
			JSONObject propertiesMap  = getAWSProperties(ite);
			if (propertiesMap != null) {
				// A zero number is treated as unset, so whatever the properties already hold for
				// no is used; for example, getNo() of 4 puts no=4, which then goes into the
				// extension.
				if (ite.getNo() != 0) {
					propertiesMap.put("no", ite.getNo());
				}
				setFromJson(tIntermediateThrowEvent, propertiesMap);
			}
		}
	}
	
	/**
	 * Only the type of the first event definition picks the extension element, and later
	 * definitions are ignored. A first definition that is not signal, message or compensate adds
	 * nothing. getIntValue turns a missing no key into 0.
	 */
	private void setFromJson(TIntermediateThrowEvent tIntermediateThrowEvent, JSONObject propertiesMap) {
		
		if (tIntermediateThrowEvent.getEventDefinitionArray().length > 0 && tIntermediateThrowEvent.getEventDefinitionArray(0) != null) {
			if(tIntermediateThrowEvent.getEventDefinitionArray(0)  instanceof TSignalEventDefinition)
			{
				TExtendSignalIntermediateThrowingEvent tExtendSignalIntermediateThrowingEvent =  ExtendSignalIntermediateThrowingEventDocument.Factory.newInstance().addNewExtendSignalIntermediateThrowingEvent();
				tExtendSignalIntermediateThrowingEvent.setNo(propertiesMap.getIntValue("no"));	
				TExtensionElements tExtensionElements = tIntermediateThrowEvent.getExtensionElements();
				// An existing extensionElements block is reused so other extensions stay in it; a
				// new block is created only when there is none.
				if (tExtensionElements == null) tExtensionElements = tIntermediateThrowEvent.addNewExtensionElements();
				XmlCursor extensionElementsCursor= tExtensionElements.newCursor();
				try {
					// A new cursor sits on the start token of extensionElements, and one step
					// forward puts the insertion point inside that element.
					extensionElementsCursor.toNextToken();
					// beginElement inserts an empty element in the vendor namespace and leaves the
					// cursor between its start and end tokens.
					extensionElementsCursor.beginElement("extendSignalIntermediateThrowingEvent", "http://www.evvalio.com.cn/bpmn");
					// Stepping back to the start token makes getObject return the inserted element
					// rather than its container.
					extensionElementsCursor.toPrevToken();
					XmlObject extensionElementsXmlObject = extensionElementsCursor.getObject();
					// set copies the content of the detached extension object, including its no
					// value, into the inserted element.
					extensionElementsXmlObject.set(tExtendSignalIntermediateThrowingEvent);
				} finally {
					// Disposing in finally releases the cursor even when the insertion throws.
					extensionElementsCursor.dispose();
				}
			}else if(tIntermediateThrowEvent.getEventDefinitionArray(0) instanceof TMessageEventDefinition)
			{         
				TExtendMessageIntermediateThrowingEvent tExtendMessageIntermediateThrowingEvent =  ExtendMessageIntermediateThrowingEventDocument.Factory.newInstance().addNewExtendMessageIntermediateThrowingEvent();
				tExtendMessageIntermediateThrowingEvent.setNo(propertiesMap.getIntValue("no"));		
				
				TExtensionElements tExtensionElements = tIntermediateThrowEvent.getExtensionElements();
				if (tExtensionElements == null) tExtensionElements = tIntermediateThrowEvent.addNewExtensionElements();
				XmlCursor extensionElementsCursor= tExtensionElements.newCursor();
				try {
					extensionElementsCursor.toNextToken();
					// Same insertion steps as the signal branch, using the message extension
					// element name.
					extensionElementsCursor.beginElement("extendMessageIntermediateThrowingEvent", "http://www.evvalio.com.cn/bpmn");
					extensionElementsCursor.toPrevToken();
					XmlObject extensionElementsXmlObject = extensionElementsCursor.getObject();
					extensionElementsXmlObject.set(tExtendMessageIntermediateThrowingEvent);
				} finally {
					extensionElementsCursor.dispose();
				}
			}else if(tIntermediateThrowEvent.getEventDefinitionArray(0)  instanceof TCompensateEventDefinition)
			{           
				
				TExtendCompensateIntermediateThrowingEvent tExtendCompensateIntermediateThrowingEvent =  ExtendCompensateIntermediateThrowingEventDocument.Factory.newInstance().addNewExtendCompensateIntermediateThrowingEvent();
				tExtendCompensateIntermediateThrowingEvent.setNo(propertiesMap.getIntValue("no"));		
				
				TExtensionElements tExtensionElements = tIntermediateThrowEvent.getExtensionElements();
				if (tExtensionElements == null) tExtensionElements = tIntermediateThrowEvent.addNewExtensionElements();
				XmlCursor extensionElementsCursor= tExtensionElements.newCursor();
				try {
					extensionElementsCursor.toNextToken();
					// Same insertion steps again, using the compensate extension element name.
					extensionElementsCursor.beginElement("extendCompensateIntermediateThrowingEvent", "http://www.evvalio.com.cn/bpmn");
					extensionElementsCursor.toPrevToken();
					XmlObject extensionElementsXmlObject = extensionElementsCursor.getObject();
					extensionElementsXmlObject.set(tExtendCompensateIntermediateThrowingEvent);
				} finally {
					extensionElementsCursor.dispose();
				}
			}
		}
	}

	@SuppressWarnings("rawtypes")
	@Override
	public void xmlToEngineModel(Definitions definitions,
			com.evvalio.bpms.bpmn.modeler.model.Process process,
			ProcessDefinition processDefModel, TDefinitions tDefinitions,
			TBaseElement tBaseElement,String operateType) {
		// An element of any other type makes this cast throw ClassCastException.
		TIntermediateThrowEvent tIntermediateThrowEvent = (TIntermediateThrowEvent) tBaseElement;
		IntermediateThrowEvent ite = new IntermediateThrowEvent();
		ite.setId(tIntermediateThrowEvent.getId());
		ite.setName(tIntermediateThrowEvent.getName());

		// Fills the modeler event's definition list from the XML; toModel builds the engine
		// definitions from this list.
		getEventDefinitions(ite,tIntermediateThrowEvent);

		process.getIntermediateThrowEvents().add(ite);

		toModel(processDefModel, ite, tIntermediateThrowEvent,operateType);
	}

	@Override
	public boolean isElementHandler(TBaseElement tBaseElement) {
		return tBaseElement.schemaType().equals(TIntermediateThrowEvent.type);
	}

	public void setIntermediateThrowEventFromJson(IntermediateThrowEventModel i, JSONObject jsonObject){
		i.setIncomingGatewayType(UtilJson.optString(jsonObject, "incomingGatewayType"));
		i.setBranchGatewayType(UtilJson.optString(jsonObject, "branchGatewayType"));
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void toModel(ProcessDefinition defModel,
			IntermediateThrowEvent intermediateThrowEvent,
			TIntermediateThrowEvent tIntermediateThrowEvent,String operateType) {
		// i stays null when defModel is null, and the code below dereferences both, so defModel
		// must be non-null.
		IntermediateThrowEventModel i = null;
		if (null != defModel) {
			// An existing model for this id is re-linked to defModel, and its id, name, number and
			// definitions are overwritten below.
			i = (IntermediateThrowEventModel) defModel.getEvents().get(intermediateThrowEvent.getId());
			if (i == null) {
				i = new IntermediateThrowEventModel(intermediateThrowEvent.getId(), defModel);
			} else {
				i.setProcessDefinition(defModel);
			}
		}

		if (tIntermediateThrowEvent != null) {
			String id = tIntermediateThrowEvent.getId();
			String name = tIntermediateThrowEvent.getName();
			/**
			 * -------驱动扩展定义---------
			 */
			int no = 0;
			TExtensionElements tExtensionElements = tIntermediateThrowEvent.getExtensionElements();
			if (tExtensionElements != null) {
				XmlCursor extensionElementsCursor= tExtensionElements.newCursor();
				// The XPath union matches any of the three extension element names anywhere under
				// extensionElements; only the first match is read.
				extensionElementsCursor.selectPath("declare namespace any='http://www.evvalio.com.cn/bpmn'; $this//any:extendSignalIntermediateThrowingEvent | $this//any:extendMessageIntermediateThrowingEvent | $this//any:extendCompensateIntermediateThrowingEvent");
				// When nothing matches, the cursor stays on extensionElements itself, so the
				// object is none of the three types and no stays 0. This cursor is not disposed
				// here.
				extensionElementsCursor.toNextSelection();
				XmlObject schemaXML = extensionElementsCursor.getObject();
				// Example: an extendMessageIntermediateThrowingEvent holding no 3 falls through to
				// the message branch and sets no to 3.
				if (schemaXML instanceof TExtendCompensateIntermediateThrowingEvent) {
					TExtendCompensateIntermediateThrowingEvent  tExtendTimerIntermediateCatchEvent = (TExtendCompensateIntermediateThrowingEvent)schemaXML;
					no = tExtendTimerIntermediateCatchEvent.getNo();
				}else if (schemaXML instanceof TExtendMessageIntermediateThrowingEvent) {
					TExtendMessageIntermediateThrowingEvent  tExtendMessageIntermediateCatchEvent = (TExtendMessageIntermediateThrowingEvent)schemaXML;
					no = tExtendMessageIntermediateCatchEvent.getNo();
				}else if (schemaXML instanceof TExtendSignalIntermediateThrowingEvent) {
					TExtendSignalIntermediateThrowingEvent tExtendSignalIntermediateCatchEvent = (TExtendSignalIntermediateThrowingEvent)schemaXML;
					no = tExtendSignalIntermediateCatchEvent.getNo();
				}
			}
			i.setId(id);
			i.setName(name);
			i.setNo(no);
			// Rebuilds the engine definition list from the modeler list filled by
			// getEventDefinitions; any definition type other than compensate, message or signal is
			// dropped.
			List<EventDefModel> eventDefModels = new ArrayList<>();
			List<EventDefinition> eventDefinitions = intermediateThrowEvent.getEventDefinitionList();
			for(int m = 0 ; m< eventDefinitions.size(); m++){
				EventDefinition eventDefinition = eventDefinitions.get(m);
				if(eventDefinition instanceof CompensateEventDefinition){
					CompensateEventDefinition bpmnIOEventDefinition = (CompensateEventDefinition) eventDefinition;
					CompensateEventDefModel compensateEventDefModel = new CompensateEventDefModel();
					compensateEventDefModel.setId(bpmnIOEventDefinition.getId());
					compensateEventDefModel.setActivityRef(bpmnIOEventDefinition.getActivityRef());
					compensateEventDefModel.setWaitForCompletion(bpmnIOEventDefinition.getWaitForCompletion());
					((List) eventDefModels).add(compensateEventDefModel);
				}else if(eventDefinition instanceof MessageEventDefinition){
					MessageEventDefinition messageEventDefinition=(MessageEventDefinition) eventDefinition;
					MessageEventDefModel messageEventDefModel = new MessageEventDefModel();
					messageEventDefModel.setId(messageEventDefinition.getId());
					// Message and signal engine definitions get only the id and the raw property
					// string as their extension.
					messageEventDefModel.setExtension(messageEventDefinition.getProperties());
					eventDefModels.add(messageEventDefModel);
				}else if(eventDefinition instanceof SignalEventDefinition){
					SignalEventDefinition signalEventDefinition=(SignalEventDefinition) eventDefinition;
					SignalEventDefModel signalEventDefModel = new SignalEventDefModel();
					signalEventDefModel.setId(signalEventDefinition.getId());
					signalEventDefModel.setExtension(signalEventDefinition.getProperties());
					eventDefModels.add(signalEventDefModel);
				}
			}
			i.setEventDefinitions(eventDefModels);
			// put replaces any earlier model stored under this XML id.
			defModel.getEvents().put(id, i);
		}
	}

	@Override
	public BaseElement jsonToBPMNIOModel(String nodeType, boolean isPool,
			com.evvalio.bpms.bpmn.modeler.model.Process process,
			ProcessDefinition processDefinition, JSONObject element,JSONArray elements) {
		
		// Connection ids for this element are derived from the whole elements array together with
		// the element.
		JSONArray outLinkers = JsonToBpmnUtil.getOutLinkersJSONOArray(elements,element);
		JSONArray inLinkers = JsonToBpmnUtil.getInLinkersJSONOArray(elements,element);
		JSONArray businessProperties=element.getJSONArray("dataAttributes");
		String id = UtilJson.optString(element, "id");
		String name = UtilJson.optString(element, "text");
		IntermediateThrowEvent intermediateThrowEvent = new IntermediateThrowEvent();
		intermediateThrowEvent.setId(id);
		intermediateThrowEvent.setName(name);
		// dataAttributes must be present: a missing array leaves businessProperties null, and
		// toString then throws.
		intermediateThrowEvent.setProperties(businessProperties.toString());
		intermediateThrowEvent.setInComming(inLinkers.toJavaList(String.class));
		intermediateThrowEvent.setOutGoing(outLinkers.toJavaList(String.class));
		// orderIndex becomes the event number; getIntValue gives 0 when the key is absent, which
		// bpmnIOModelToXML treats as unset.
		intermediateThrowEvent.setNo(element.getIntValue("orderIndex"));
	    if(isPool){
	    	intermediateThrowEvent.setParent(UtilJson.optString(element, "parent"));
	    }
	      
        List<EventDefinition>  eventDefinitionList =new ArrayList<>();    
	    // One or more named definitions build the list from those names. None derives the
	    // definition from nodeType.
	    int count = JsonToBpmn.getBusinessPropertiesEventDefition(businessProperties).size();
	       // A size is never negative, so exactly one of the two branches runs.
	       if(count >= 1 )
	        {
	        	List<String> impObjNames = JsonToBpmn.getBusinessPropertiesEventDefition(businessProperties);
	        	eventDefinitionList = setEventDefinitionList(impObjNames, eventDefinitionList);
	        	intermediateThrowEvent.getEventDefinitionList().addAll(eventDefinitionList);
	        }else if(count == 0)
	        {
	        	// The event itself is passed here and no addAll follows, unlike the branch above.
	        	setEventDefinition(nodeType, id, intermediateThrowEvent, eventDefinitionList);
	        }
	    BPMNIOControlUtil.getNodeExtensionHasPool(element, isPool, nodeType);	
		// Registering the event on the process is what puts it in the list that bpmnIOModelToXML
		// later walks.
		process.getIntermediateThrowEvents().add(intermediateThrowEvent);
		return intermediateThrowEvent;

	}

	@Override
	public void jsonToEngineModel(String properties, String nodeType,
			com.evvalio.bpms.bpmn.modeler.model.Process process,
			ProcessDefinition processDefinition, JSONObject element,JSONArray elements) {
		JSONObject jsonObject = prepareJson(properties, nodeType, element, process, elements);
		// toBean binds the prepared JSON to an engine model using this handler's class map; the
		// gateway types and number are then set on it explicitly.
		IntermediateThrowEventModel i = (IntermediateThrowEventModel) toBean(jsonObject, IntermediateThrowEventModel.class, this.getClassMap());
		setIntermediateThrowEventFromJson(i, jsonObject);
		processDefinition.addEvent(i);
		// The number comes from the prepared JSON's no key, and is 0 when that key is absent.
		i.setNo(jsonObject.getIntValue("no"));
	}
}
