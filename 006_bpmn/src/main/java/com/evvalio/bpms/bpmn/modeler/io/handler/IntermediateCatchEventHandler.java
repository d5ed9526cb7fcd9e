/*
 * Converts intermediate catch events between four forms: the diagram JSON, the modeler
 * `IntermediateCatchEvent` objects kept in a `Process`, BPMN XML built with XMLBeans, and the
 * engine's `IntermediateCatchEventModel` stored in a `ProcessDefinition`. `jsonToBPMNIOModel`
 * builds modeler objects from a diagram node and registers them in the process, and
 * `bpmnIOModelToXML` later writes every registered event into the `TProcess`. `xmlToEngineModel`
 * goes the other way, rebuilding the modeler object and then the engine model from the XML
 * element, while `jsonToEngineModel` builds the engine model straight from JSON. Gateway types and
 * the order number travel in an extension element whose kind is chosen by the event's first event
 * definition.
 */
package com.evvalio.bpms.bpmn.modeler.io.handler;

import cn.com.evvalio.bpmn.ExtendMessageIntermediateCatchEventDocument;
import cn.com.evvalio.bpmn.ExtendSignalIntermediateCatchEventDocument;
import cn.com.evvalio.bpmn.ExtendTimerIntermediateCatchEventDocument;
import cn.com.evvalio.bpmn.TExtendMessageIntermediateCatchEvent;
import cn.com.evvalio.bpmn.TExtendSignalIntermediateCatchEvent;
import cn.com.evvalio.bpmn.TExtendTimerIntermediateCatchEvent;
import cn.com.evvalio.bpmn.TGatewayType;

import com.evvalio.bpms.bpmn.engine.model.def.EventDefModel;
import com.evvalio.bpms.bpmn.engine.model.def.IntermediateCatchEventModel;
import com.evvalio.bpms.bpmn.engine.model.def.MessageEventDefModel;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.def.SignalEventDefModel;
import com.evvalio.bpms.bpmn.engine.model.def.TimerEventDefModel;
import com.evvalio.bpms.bpmn.modeler.io.BPMNIOControlUtil;
import com.evvalio.bpms.bpmn.modeler.io.helper.JsonToBpmnUtil;
import com.evvalio.bpms.bpmn.modeler.io.out.JsonToBpmn;
import com.evvalio.bpms.bpmn.modeler.model.BaseElement;
import com.evvalio.bpms.bpmn.modeler.model.Definitions;
import com.evvalio.bpms.bpmn.modeler.model.Process;
import com.evvalio.bpms.bpmn.modeler.model.node.event.definition.EventDefinition;
import com.evvalio.bpms.bpmn.modeler.model.node.event.definition.imp.MessageEventDefinition;
import com.evvalio.bpms.bpmn.modeler.model.node.event.definition.imp.SignalEventDefinition;
import com.evvalio.bpms.bpmn.modeler.model.node.event.definition.imp.TimerEventDefinition;
import com.evvalio.bpms.bpmn.modeler.model.node.event.imp.IntermediateCatchEvent;
import com.evvalio.bpms.util.UtilJson;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlObject;
import org.omg.spec.bpmn.x20100524.model.IntermediateCatchEventDocument;
import org.omg.spec.bpmn.x20100524.model.TBaseElement;
import org.omg.spec.bpmn.x20100524.model.TDefinitions;
import org.omg.spec.bpmn.x20100524.model.TExtensionElements;
import org.omg.spec.bpmn.x20100524.model.TIntermediateCatchEvent;
import org.omg.spec.bpmn.x20100524.model.TMessageEventDefinition;
import org.omg.spec.bpmn.x20100524.model.TProcess;
import org.omg.spec.bpmn.x20100524.model.TSignalEventDefinition;
import org.omg.spec.bpmn.x20100524.model.TTimerEventDefinition;

/**
 * Handler for intermediate catch events; helpers such as `setEventDefinitions`,
 * `getEventDefinitions`, `getAWSProperties`, `prepareJson` and `toBean` come from
 * `HandlerSupport`.
 */
public class IntermediateCatchEventHandler extends HandlerSupport {

	@Override
	public void bpmnIOModelToXML(Definitions cbpmn, TDefinitions bi, Process cprocess, TProcess process,
			BaseElement element, File bpmn, String destId) throws Exception {
		List<IntermediateCatchEvent> etList = cprocess.getIntermediateCatchEvents();
		for (IntermediateCatchEvent intermediateCatchEvent : etList) {
			// `substitute` turns the generic `flowElement` into an `intermediateCatchEvent`
			// element of the concrete type, which is what makes the cast hold.
			TIntermediateCatchEvent ntce = (TIntermediateCatchEvent) process.addNewFlowElement().substitute(
					IntermediateCatchEventDocument.type.getDocumentElementName(),
					TIntermediateCatchEvent.type);
			ntce.setId(intermediateCatchEvent.getId());
			ntce.setName(intermediateCatchEvent.getName());
			// Event definitions must be written before `setFromJson`, because `setFromJson` picks
			// the extension kind from the first event definition already on `ntce`.
			setEventDefinitions(intermediateCatchEvent, ntce, bi);
			JSONObject attr = getAWSProperties(intermediateCatchEvent);
	        // With a null `attr` no extension element is written for this event.
	        if(attr!=null) {
				// A zero `no` is not copied, so whatever `no` `attr` already holds is kept;
				// `getIntValue` turns a missing key into 0.
				if(intermediateCatchEvent.getNo()!=0) {
					attr.put("no", intermediateCatchEvent.getNo());
				}
	        	setFromJson(ntce, attr);
	        }
		}
	}

	/**
	 * Adds one vendor extension element whose kind matches the first event definition: timer
	 * carries gateway types and `no`, message and signal carry only `no`. With no definitions, or
	 * a first definition of another kind, nothing is written.
	 */
	private void setFromJson(TIntermediateCatchEvent ntce, JSONObject attr) {
		if(ntce.getEventDefinitionArray() != null && ntce.getEventDefinitionArray().length > 0 && ntce.getEventDefinitionArray(0) != null){
			if (ntce.getEventDefinitionArray(0) instanceof TTimerEventDefinition) {
				TExtendTimerIntermediateCatchEvent element = ExtendTimerIntermediateCatchEventDocument.Factory.newInstance().addNewExtendTimerIntermediateCatchEvent();
				// An empty gateway type is skipped, so the attribute is simply left off the
				// element.
				if(!UtilJson.optString(attr, "incomingGatewayType").equals("")) {
					element.setIncomingGatewayType(TGatewayType.Enum.forString(UtilJson.optString(attr, "incomingGatewayType")));
				}
				if(!UtilJson.optString(attr, "branchGatewayType").equals("")) {
					element.setBranchGatewayType(TGatewayType.Enum.forString(UtilJson.optString(attr, "branchGatewayType")));
				}
				element.setNo(attr.getIntValue("no"));

				// An existing `extensionElements` container is reused, so this extension sits
				// beside any entries already there.
				TExtensionElements extensionFlowElement = ntce.getExtensionElements();
				if (extensionFlowElement == null) {
					extensionFlowElement = ntce.addNewExtensionElements();
				}
				
				// The cursor walks into the container, `beginElement` inserts an empty named
				// element and leaves the cursor inside it, and `toPrevToken` steps back onto its
				// start so `getObject` returns the new element for `set` to fill.
				XmlCursor cursor = extensionFlowElement.newCursor();
				try {
					cursor.toNextToken();
					cursor.beginElement("extendTimerIntermediateCatchEvent", "http://www.evvalio.com.cn/bpmn");
					cursor.toPrevToken();

					cursor.getObject().set(element);

				} finally {
					// Disposing in `finally` releases the cursor even when `set` throws.
					cursor.dispose();
				}
			} else if (ntce.getEventDefinitionArray(0) instanceof TMessageEventDefinition) {
				
				// Same insertion as the timer branch, but the message variant has no gateway
				// types.
				TExtendMessageIntermediateCatchEvent element = ExtendMessageIntermediateCatchEventDocument.Factory.newInstance().addNewExtendMessageIntermediateCatchEvent();
				element.setNo(attr.getIntValue("no"));
				
				TExtensionElements extensionFlowElement = ntce.getExtensionElements();
				if (extensionFlowElement == null) {
					extensionFlowElement = ntce.addNewExtensionElements();
				}
				
				XmlCursor cursor = extensionFlowElement.newCursor();
				try {
					cursor.toNextToken();
					cursor.beginElement("extendMessageIntermediateCatchEvent", "http://www.evvalio.com.cn/bpmn");
					cursor.toPrevToken();

					cursor.getObject().set(element);
				} finally {
					cursor.dispose();
				}
			} else if(ntce.getEventDefinitionArray(0) instanceof TSignalEventDefinition) {
				// Same insertion again for the signal variant, carrying only `no`.
				TExtendSignalIntermediateCatchEvent element = ExtendSignalIntermediateCatchEventDocument.Factory.newInstance().addNewExtendSignalIntermediateCatchEvent();
				element.setNo(attr.getIntValue("no"));
				
				TExtensionElements extensionFlowElement = ntce.getExtensionElements();
				if (extensionFlowElement == null) {
					extensionFlowElement = ntce.addNewExtensionElements();
				}
				
				XmlCursor cursor = extensionFlowElement.newCursor();
				try {
					cursor.toNextToken();
					cursor.beginElement("extendSignalIntermediateCatchEvent", "http://www.evvalio.com.cn/bpmn");
					cursor.toPrevToken();

					cursor.getObject().set(element);
				} finally {
					cursor.dispose();
				}
			}
		}
	}

	/**
	 * Called for elements accepted by `isElementHandler`. `getEventDefinitions` must fill the
	 * modeler object's definition list before the engine model is built, since that list is copied
	 * into it.
	 */
	@Override
	public void xmlToEngineModel(Definitions cdef, Process cprocess, ProcessDefinition def, TDefinitions bi,
			TBaseElement element, String type) {
		TIntermediateCatchEvent ntce = (TIntermediateCatchEvent) element;
		IntermediateCatchEvent intermediateCatchEvent = new IntermediateCatchEvent();
		intermediateCatchEvent.setId(ntce.getId());
		intermediateCatchEvent.setName(ntce.getName());
		getEventDefinitions(intermediateCatchEvent, ntce);
		cprocess.getIntermediateCatchEvents().add(intermediateCatchEvent);
		getIntermediateCatchEventModelFromTIntermediateCatchEventAndPutProcessDefModel(def, intermediateCatchEvent, ntce, type);
	}

	@Override
	public boolean isElementHandler(TBaseElement el) {
		// Compares the exact schema type, so an element of a derived type does not match.
		return el.schemaType().equals(TIntermediateCatchEvent.type);
	}
	
	/**
	 * Reuses the model already stored under the event id, so parsing the same event again updates
	 * that entry rather than adding a second one. The cast assumes the entry under that id is an
	 * `IntermediateCatchEventModel`. A model is only created when `defModel` is non-null.
	 */
	public void getIntermediateCatchEventModelFromTIntermediateCatchEventAndPutProcessDefModel(ProcessDefinition defModel, IntermediateCatchEvent intermediateCatchEvent, TIntermediateCatchEvent ntce, String type) {
		IntermediateCatchEventModel model = null;
		if (defModel != null){
			model  = (IntermediateCatchEventModel) defModel.getEvents().get(intermediateCatchEvent.getId());
			if (model == null) {
				model = new IntermediateCatchEventModel(intermediateCatchEvent.getId(), defModel);
			} else {
				model.setProcessDefinition(defModel);
			}
		}
		if (ntce != null) {
			String id = ntce.getId();
			String name = ntce.getName();
			TExtensionElements extensionFlowElement = ntce.getExtensionElements();
			// These `""` defaults are kept when the extension is not a timer or carries no gateway
			// types.
			String branchGatewayType = "";
			String incomingGatewayType = "";
			// Everything below, including storing into the events map, runs only when
			// `extensionElements` exists; without it a newly created model is never put into
			// `defModel`.
			if (extensionFlowElement != null) {
				XmlCursor cursor = extensionFlowElement.newCursor();
				// The timer, message or signal extension is selected; when none is present the cursor
				// stays on the container, no branch below matches, gateway types stay "" and no stays 0.
				cursor.selectPath(
						"declare namespace any='http://www.evvalio.com.cn/bpmn'; $this//any:extendTimerIntermediateCatchEvent | $this//any:extendMessageIntermediateCatchEvent | $this//any:extendSignalIntermediateCatchEvent");

				// Only the first match is used; any further extension elements of these kinds are
				// ignored.
				cursor.toNextSelection();
				XmlObject schemaXML = cursor.getObject();
				int no = 0;
				if (schemaXML instanceof TExtendTimerIntermediateCatchEvent) {
					TExtendTimerIntermediateCatchEvent timerIntermediateCatchEvent = (TExtendTimerIntermediateCatchEvent) schemaXML;
					// Any exception while reading, such as calling `toString` on an absent value,
					// leaves the gateway type `""`.
					try {
						branchGatewayType = timerIntermediateCatchEvent.getBranchGatewayType().toString();
					} catch (Exception e) {
						branchGatewayType = "";
					}
					try {
						incomingGatewayType = timerIntermediateCatchEvent.getIncomingGatewayType().toString();
					} catch (Exception e) {
						incomingGatewayType = "";
					}
					no = timerIntermediateCatchEvent.getNo();

				} else if (schemaXML instanceof TExtendMessageIntermediateCatchEvent) {
					TExtendMessageIntermediateCatchEvent messageIntermediateCatchEvent = (TExtendMessageIntermediateCatchEvent) schemaXML;
					no = messageIntermediateCatchEvent.getNo();
				} else if (schemaXML instanceof TExtendSignalIntermediateCatchEvent) {
					TExtendSignalIntermediateCatchEvent signalIntermediateCatchEvent = (TExtendSignalIntermediateCatchEvent) schemaXML;
					no = signalIntermediateCatchEvent.getNo();
				}

				model.setId(id);
				model.setName(name);
				model.setBranchGatewayType(branchGatewayType);
				model.setIncomingGatewayType(incomingGatewayType);
				model.setNo(no);

				// The engine definitions are rebuilt from the modeler list, copying each
				// definition's id and its properties as the extension. Definitions other than
				// timer, message and signal are dropped.
				List<EventDefModel> eventDefinitions = new ArrayList<>();
				List<EventDefinition> eventDefinitionsL = intermediateCatchEvent.getEventDefinitionList();
				for (int i = 0; i < eventDefinitionsL.size(); i++) {
					EventDefinition eventDefinition = eventDefinitionsL.get(i);
					if (eventDefinition instanceof TimerEventDefinition) {
						TimerEventDefinition timerEventDefinition = (TimerEventDefinition) eventDefinition;
						TimerEventDefModel timerDefModel = new TimerEventDefModel();
						timerDefModel.setId(timerEventDefinition.getId());
						timerDefModel.setExtension(timerEventDefinition.getProperties());

						eventDefinitions.add(timerDefModel);

					} else if (eventDefinition instanceof MessageEventDefinition) {

						MessageEventDefinition messageEventDefinition = (MessageEventDefinition) eventDefinition;
						MessageEventDefModel messageEventDefModel = new MessageEventDefModel();
						messageEventDefModel.setId(messageEventDefinition.getId());
						messageEventDefModel.setExtension(messageEventDefinition.getProperties());
						eventDefinitions.add(messageEventDefModel);
					} else if (eventDefinition instanceof SignalEventDefinition) {
						SignalEventDefinition signalEventDefinition = ((SignalEventDefinition) eventDefinition);
						SignalEventDefModel signalEventDefModel = new SignalEventDefModel();
						signalEventDefModel.setId(signalEventDefinition.getId());
						signalEventDefModel.setExtension(signalEventDefinition.getProperties());
						eventDefinitions.add(signalEventDefModel);
					}

				}
				model.setEventDefinitions(eventDefinitions);
				// Stored under the XML id, replacing any earlier entry with that id.
				defModel.getEvents().put(id, model);
			}
		}
	}
	
	/**
	 * Only the two gateway types are copied; other fields are left as they are.
	 */
	public void setIntermediateCatchEventFromJson(IntermediateCatchEventModel model, JSONObject attr) {
		model.setIncomingGatewayType(UtilJson.optString(attr, "incomingGatewayType"));
		model.setBranchGatewayType(UtilJson.optString(attr, "branchGatewayType"));
	}

	@Override
	public BaseElement jsonToBPMNIOModel(String json, boolean poolJudgment, Process cprocess,
			ProcessDefinition defModel, JSONObject obj, JSONArray jsonarr) {
		// Incoming and outgoing linkers are looked up in the whole diagram array `jsonarr` for
		// this node `obj`.
		JSONArray outArr = JsonToBpmnUtil.getOutLinkersJSONOArray(jsonarr, obj);
		JSONArray inArr = JsonToBpmnUtil.getInLinkersJSONOArray(jsonarr, obj);
		JSONArray attrs = obj.getJSONArray("dataAttributes");
		String id = UtilJson.optString(obj, "id");
		String name = UtilJson.optString(obj, "text");
		IntermediateCatchEvent intermediateCatchEvent = new IntermediateCatchEvent();
		intermediateCatchEvent.setId(id);
		intermediateCatchEvent.setName(name);
		// The node's `dataAttributes` array is kept as its JSON text.
		intermediateCatchEvent.setProperties(attrs.toString());
		intermediateCatchEvent.setInComming(inArr.toJavaList(String.class));
		intermediateCatchEvent.setOutGoing(outArr.toJavaList(String.class));
		// The diagram's `orderIndex` becomes the event's `no`.
		intermediateCatchEvent.setNo(obj.getIntValue("orderIndex"));
		// The parent id is recorded as a parent only when the node lies in a pool.
		if(poolJudgment) {
			intermediateCatchEvent.setParent(UtilJson.optString(obj, "parent"));
		}
		// `attachedToRef` takes `parent` whether or not there is a pool. A non-string `parent`
		// makes the cast throw, and the empty catch then leaves `attachedToRef` unset.
		try {
			intermediateCatchEvent.setAttachedToRef((String) obj.get("parent"));
		} catch (Exception e) {
		}
		List<EventDefinition> eventDefinitions = new ArrayList<EventDefinition>();
		// One or more business event definitions build the list from those names; none falls
		// back to reading the definition from the json.
		int count=JsonToBpmn.getBusinessPropertiesEventDefition(attrs).size();
		if(count>0) {
			List<String> strlist=JsonToBpmn.getBusinessPropertiesEventDefition(attrs);
			// The built definitions are appended to the event's own definition list, not assigned
			// to it.
			eventDefinitions=setEventDefinitionList(strlist, eventDefinitions);
			intermediateCatchEvent.getEventDefinitionList().addAll(eventDefinitions);

		}else if(count==0){
				setEventDefinition(json, id, intermediateCatchEvent, eventDefinitions);
		}
		BPMNIOControlUtil.getNodeExtensionHasPool(obj,poolJudgment,json);
		// Registering the event in `cprocess` is what lets `bpmnIOModelToXML` write it out later.
		cprocess.getIntermediateCatchEvents().add(intermediateCatchEvent);
		return intermediateCatchEvent;
	}

	/**
	 * Builds the engine model directly from the JSON prepared by `prepareJson`. `toBean` maps
	 * `attr` onto the model, then the gateway types are set explicitly from `attr`.
	 */
	@Override
	public void jsonToEngineModel(String razenJsonString, String json, Process cprocess, ProcessDefinition defModel, JSONObject obj, JSONArray jsonarr) {
		JSONObject attr = prepareJson(razenJsonString, json, obj, cprocess, jsonarr);
		IntermediateCatchEventModel model = (IntermediateCatchEventModel) toBean(attr, IntermediateCatchEventModel.class, getClassMap());
		setIntermediateCatchEventFromJson(model, attr);
		defModel.addEvent(model);
		// `no` comes from the `no` key of `attr`, or 0 when the key is missing.
		model.setNo(attr.getIntValue("no"));
	}

}
