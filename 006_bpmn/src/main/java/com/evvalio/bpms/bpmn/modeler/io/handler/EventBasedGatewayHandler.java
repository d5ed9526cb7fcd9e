/*
 * Converts event-based gateways between the BPMN XML element, the modeler's Process model and the
 * engine's ProcessDefinition model. Reading XML builds a modeler gateway, adds it to the process,
 * and then creates or refreshes the engine model under the same id. Writing XML emits a new flow
 * element that carries only the id and name. The JSON paths build either the modeler node with its
 * linkers and properties or the engine model, using the helpers inherited from HandlerSupport.
 */
package com.evvalio.bpms.bpmn.modeler.io.handler;

import com.evvalio.bpms.bpmn.engine.model.def.EventBasedGatewayModel;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.modeler.io.helper.JsonToBpmnUtil;
import com.evvalio.bpms.bpmn.modeler.model.BaseElement;
import com.evvalio.bpms.bpmn.modeler.model.Definitions;
import com.evvalio.bpms.bpmn.modeler.model.Process;
import com.evvalio.bpms.bpmn.modeler.model.node.gateway.imp.EventBasedGateway;
import com.evvalio.bpms.util.UtilJson;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;

import org.omg.spec.bpmn.x20100524.model.EventBasedGatewayDocument;
import org.omg.spec.bpmn.x20100524.model.TBaseElement;
import org.omg.spec.bpmn.x20100524.model.TDefinitions;
import org.omg.spec.bpmn.x20100524.model.TEventBasedGateway;
import org.omg.spec.bpmn.x20100524.model.TProcess;

public class EventBasedGatewayHandler extends HandlerSupport {

	@Override
	public void xmlToEngineModel(Definitions definitions, Process process, ProcessDefinition processDefModel, TDefinitions tDefinitions, TBaseElement tBaseElement, String operateType) {
		// Any element that is not a TEventBasedGateway fails this cast with ClassCastException;
		// isElementHandler tests for the same schema type.
		TEventBasedGateway tEventBasedGateway = (TEventBasedGateway) tBaseElement;
		EventBasedGateway eventBasedGateway = new EventBasedGateway();
		eventBasedGateway.setId(tEventBasedGateway.getId());
		eventBasedGateway.setName(tEventBasedGateway.getName());
		// The modeler gateway joins the process before the engine model is synced, and both carry
		// the XML id.
		process.getGateways().add(eventBasedGateway);
		getEventBasedGatewayModelFromTEventBasedGatewayAndPutProcessDefModel(processDefModel, eventBasedGateway, tEventBasedGateway,
				operateType);
	}

	

	@Override
	public void bpmnIOModelToXML(Definitions definitions, TDefinitions tDefinitions, Process process,
			TProcess tProcess, BaseElement baseElement,File bpmn,String processDefId) throws Exception {
		// 把 EventBasedGateway 内容 转为xml
		EventBasedGateway eventBasedGateway = (EventBasedGateway) baseElement;
		// addNewFlowElement creates a generic flow element, and substitute replaces it with an
		// eventBasedGateway element of type TEventBasedGateway, which is why the cast holds.
		TEventBasedGateway tEventBasedGateway = (TEventBasedGateway) tProcess
				.addNewFlowElement().substitute(EventBasedGatewayDocument.type.getDocumentElementName(),
						TEventBasedGateway.type);
		tEventBasedGateway.setId(eventBasedGateway.getId());
		tEventBasedGateway.setName(eventBasedGateway.getName());
		
       
	}

	@Override
	public boolean isElementHandler(TBaseElement baseElement) {
		// The schema types must be equal exactly, so elements of a derived schema type are not
		// claimed.
		return baseElement.schemaType().equals(TEventBasedGateway.type);
	}

	private void getEventBasedGatewayModelFromTEventBasedGatewayAndPutProcessDefModel(ProcessDefinition defModel,
			EventBasedGateway eventBasedGateway, TEventBasedGateway tEventBasedGateway,
			String operateType) {
		// The gateway map holds every gateway kind, so if a different gateway model is stored
		// under this id, the cast throws.
		EventBasedGatewayModel eventBasedGatewayModel = (EventBasedGatewayModel) defModel.getGateways().get(eventBasedGateway.getId());
		if (eventBasedGatewayModel == null) {
			//添加
			eventBasedGatewayModel = new EventBasedGatewayModel(eventBasedGateway.getId(), defModel);
		} else {
			// An existing model is reused and only rebound to defModel, so state it already holds
			// beyond id and name is kept.
			eventBasedGatewayModel.setProcessDefinition(defModel);
		}
		// 以节点更新过去
		if (tEventBasedGateway != null) {
			String id = tEventBasedGateway.getId();
			String name = tEventBasedGateway.getName();
			eventBasedGatewayModel.setId(id);
			eventBasedGatewayModel.setName(name);
			// Stored under the XML id, replacing any entry already there, which is normally the
			// same object fetched above.
			defModel.getGateways().put(id, eventBasedGatewayModel);
		} 
	}

	@Override
	public BaseElement jsonToBPMNIOModel(String nodeType, boolean isPool, Process process,
			ProcessDefinition processDefinition, JSONObject element, JSONArray elements) {
		JSONArray outLinkers = JsonToBpmnUtil.getOutLinkersJSONOArray(elements, element);
		JSONArray inLinkers = JsonToBpmnUtil.getInLinkersJSONOArray(elements, element);
		// fastjson returns null for a missing key, so an element without dataAttributes fails at
		// the toString call below.
		JSONArray businessProperties=element.getJSONArray("dataAttributes");
		String id = UtilJson.optString(element, "id");
		String name = UtilJson.optString(element, "text");
		EventBasedGateway eventBasedGateway=new EventBasedGateway();
		eventBasedGateway.setId(id);
		eventBasedGateway.setName(name);
		eventBasedGateway.setProperties(businessProperties.toString());
		// Only pool diagrams record the id of the parent container.
		if(isPool){
			eventBasedGateway.setParent(UtilJson.optString(element, "parent"));
		}
		eventBasedGateway.setInComming(inLinkers.toJavaList(String.class));
		eventBasedGateway.setOutGoing(outLinkers.toJavaList(String.class));
		process.addGateway(eventBasedGateway);
		return eventBasedGateway;
	}



	@Override
	public void jsonToEngineModel(String properties, String nodeType, Process process,
			ProcessDefinition processDefinition, JSONObject element, JSONArray elements) {
		// The bean is built from the prepared JSON, and the gateway fields are filled from that
		// same JSON before the model is registered, so the definition only ever receives the
		// completed model.
		JSONObject json=prepareJson(properties,nodeType,element,process,elements);
		EventBasedGatewayModel eventBasedGatewayModel = (EventBasedGatewayModel) toBean(json, EventBasedGatewayModel.class,getClassMap());
		setGatewayFromJson(eventBasedGatewayModel,json);
		processDefinition.addGateway(eventBasedGatewayModel);
		
	}

}
