/*
 * Converts exclusive gateways between the BPMN XML element, the modeler's Process model and the
 * engine's ProcessDefinition model. Reading XML also carries the default sequence flow and the
 * gateway direction into the engine model. Writing XML copies the default flow, the direction and
 * the incoming and outgoing flow references from the gateway's stored properties. The
 * JSON-to-modeler path records the default line in the business properties and chooses whether the
 * marker is visible from the element title.
 */
package com.evvalio.bpms.bpmn.modeler.io.handler;

import com.evvalio.bpms.bpmn.engine.model.def.ExclusiveGatewayModel;
import com.evvalio.bpms.bpmn.engine.model.def.GatewayDirection;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.modeler.io.BPMNIOControlUtil;
import com.evvalio.bpms.bpmn.modeler.io.helper.JsonToBpmnUtil;
import com.evvalio.bpms.bpmn.modeler.model.BaseElement;
import com.evvalio.bpms.bpmn.modeler.model.Definitions;
import com.evvalio.bpms.bpmn.modeler.model.Process;
import com.evvalio.bpms.bpmn.modeler.model.node.gateway.imp.ExclusiveGateway;
import com.evvalio.bpms.util.UtilJson;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;

import javax.xml.namespace.QName;

import org.omg.spec.bpmn.x20100524.model.ExclusiveGatewayDocument;
import org.omg.spec.bpmn.x20100524.model.TBaseElement;
import org.omg.spec.bpmn.x20100524.model.TDefinitions;
import org.omg.spec.bpmn.x20100524.model.TExclusiveGateway;
import org.omg.spec.bpmn.x20100524.model.TGatewayDirection;
import org.omg.spec.bpmn.x20100524.model.TProcess;

public class ExclusiveGatewayHandler extends HandlerSupport {

	@Override
	public void xmlToEngineModel(Definitions definitions, Process process, ProcessDefinition processDefModel, TDefinitions tDefinitions, TBaseElement tBaseElement, String operateType) {
		// Any element that is not a TExclusiveGateway fails this cast; isElementHandler tests for
		// the same schema type.
		TExclusiveGateway tExclusiveGateway = (TExclusiveGateway) tBaseElement;
		ExclusiveGateway exclusiveGateway = new ExclusiveGateway();
		exclusiveGateway.setId(tExclusiveGateway.getId());
		exclusiveGateway.setName(tExclusiveGateway.getName());
		process.getGateways().add(exclusiveGateway);
		getExclusiveGatewayModelFromTExclusiveGatewayAndPutProcessDefModel(processDefModel, exclusiveGateway, tExclusiveGateway,
				operateType);
	}

	

	@Override
	public void bpmnIOModelToXML(Definitions definitions, TDefinitions tDefinitions, Process process,
			TProcess tProcess, BaseElement baseElement,File bpmn,String processDefId) throws Exception {
		// 把 ExclusiveGateway 内容 转为xml
		ExclusiveGateway exclusiveGateway = (ExclusiveGateway) baseElement;
		// substitute turns the generic flow element into an exclusiveGateway element of type
		// TExclusiveGateway.
		TExclusiveGateway tExclusiveGateway = (TExclusiveGateway) tProcess
				.addNewFlowElement().substitute(ExclusiveGatewayDocument.type.getDocumentElementName(),
						TExclusiveGateway.type);
		tExclusiveGateway.setId(exclusiveGateway.getId());
		tExclusiveGateway.setName(exclusiveGateway.getName());
		JSONObject propertiesMap=this.getAWSProperties(exclusiveGateway);
		// When the gateway has no stored properties, only the id and name are written.
		if (propertiesMap != null) {
			setTExclusiveGatewayFromJson(tExclusiveGateway, propertiesMap);
		}
       
	}

	@Override
	public boolean isElementHandler(TBaseElement baseElement) {
		return baseElement.schemaType().equals(TExclusiveGateway.type);
	}

	private void getExclusiveGatewayModelFromTExclusiveGatewayAndPutProcessDefModel(ProcessDefinition defModel,
			ExclusiveGateway exclusiveGateway, TExclusiveGateway tExclusiveGateway,
			String operateType) {
		// Gateway models of every kind share this map, so a different model type under the same id
		// makes the cast throw.
		ExclusiveGatewayModel exclusiveGatewayModel = (ExclusiveGatewayModel) defModel.getGateways().get(exclusiveGateway.getId());
		if (exclusiveGatewayModel == null) {
			//添加
			exclusiveGatewayModel = new ExclusiveGatewayModel(exclusiveGateway.getId(), defModel);
		} else {
			exclusiveGatewayModel.setProcessDefinition(defModel);
		}
		// 以节点更新过去
		if (tExclusiveGateway != null) {
			String id = exclusiveGateway.getId();
			String name = exclusiveGateway.getName();
			exclusiveGatewayModel.setId(id);
			exclusiveGatewayModel.setName(name);
			exclusiveGatewayModel.setDefaultSequenceFlow(tExclusiveGateway.getDefault());
			// GatewayDirection.valueOf needs an enum constant whose name matches the schema's
			// direction string exactly; a direction with no match throws IllegalArgumentException.
			exclusiveGatewayModel.setGatewayDirection(GatewayDirection.valueOf(tExclusiveGateway.getGatewayDirection().toString()));
			// Stored under the id, replacing any entry already there.
			defModel.getGateways().put(id, exclusiveGatewayModel);
		} 
	}

	/**
	 * Sets the TExclusiveGateway from the element properties
	 */
	private void setTExclusiveGatewayFromJson(TExclusiveGateway tExclusiveGateway, JSONObject propertiesMap) {
		
		String defaultSequenceFlow=UtilJson.optString(propertiesMap,"defaultSequenceFlow");
		// The default attribute is written only for a non-null, non-empty flow id.
		if(defaultSequenceFlow!=null&&!"".equals(defaultSequenceFlow)){
			tExclusiveGateway.setDefault(defaultSequenceFlow);
		}
		if(!"".equals(UtilJson.optString(propertiesMap,"gatewayDirection"))){
			// The direction is written whenever the option string is not empty, and the schema
			// enum resolves it by its string form.
			tExclusiveGateway.setGatewayDirection(TGatewayDirection.Enum.forString(UtilJson.optString(propertiesMap,"gatewayDirection")));
		}
		// Both lists start empty, so a missing key produces zero-length incoming and outgoing
		// arrays instead of leaving the old ones in place.
		JSONArray incomings=new JSONArray();
		if(!"".equals(UtilJson.optString(propertiesMap,"incoming"))){
			incomings = propertiesMap.getJSONArray("incoming");
		}
		
		JSONArray outgoings= new JSONArray();
		if(!"".equals(UtilJson.optString(propertiesMap,"outgoing"))){
			outgoings = propertiesMap.getJSONArray("outgoing");
		}

		JSONArray incomingIds= new JSONArray();
		// Each list may hold plain ids or objects with an id field, and the helper brings both
		// forms down to plain ids.
		incomings = setinInComingAndGoing(incomings,incomingIds);
		JSONArray  outgoingIds= new JSONArray();
		outgoings = setinInComingAndGoing(outgoings,outgoingIds);
		QName[] qNameInComings=new QName[incomings.size()];
		for(int i=0;i<incomings.size();i++){
			String id = incomings.getString(i);
			// The single-argument QName has only a local part and an empty namespace, so each flow
			// id is referenced unqualified.
			QName qName=new QName(id);
			qNameInComings[i]=qName;
		}
		QName[] qNameOutGoings=new QName[outgoings.size()];
		for(int i=0;i<outgoings.size();i++){
			String id = outgoings.getString(i);
			QName qName=new QName(id);
			qNameOutGoings[i]=qName;
		}
		// The set calls replace the whole array, so flows that are not listed are dropped from the
		// element.
		tExclusiveGateway.setIncomingArray(qNameInComings);
		tExclusiveGateway.setOutgoingArray(qNameOutGoings);

	}
	
   private JSONArray setinInComingAndGoing(JSONArray direction,JSONArray ids){
	   // If the JSON text contains a brace, every entry is cast to JSONObject and its "id" is
	   // collected, so an array that mixes plain strings and objects fails the cast. For example,
	   // [{"id":"f1"},{"id":"f2"}] returns ids holding ["f1","f2"], while ["f1"] is returned
	   // unchanged.
	   if(direction.toString().indexOf("{")>-1){
			for(int i=0;i<direction.size(); i++){

				JSONObject json = (JSONObject) direction.get(i);
				ids.add(json.getString("id"));
				
			}
			direction = ids;
		}
	   return direction;
   }

	@Override
	public BaseElement jsonToBPMNIOModel(String nodeType, boolean isPool, Process process,
			ProcessDefinition processDefinition, JSONObject element, JSONArray elements) {
		JSONArray outLinkers = JsonToBpmnUtil.getOutLinkersJSONOArray(elements, element);
		JSONArray inLinkers = JsonToBpmnUtil.getInLinkersJSONOArray(elements, element);
		JSONArray businessProperties=element.getJSONArray("dataAttributes");
		String id = UtilJson.optString(element, "id");
		String name = UtilJson.optString(element, "text");
		String tilte=UtilJson.optString(element, "title");
		ExclusiveGateway exclusiveGateway=new ExclusiveGateway();
		exclusiveGateway.setId(id);
		exclusiveGateway.setName(name);
		// A null defaultLine is passed as an empty string.
		BPMNIOControlUtil.setDefaultSequenceFlowBusinessProperties(businessProperties,(UtilJson.optString(element, "defaultLine")==null)?"":UtilJson.optString(element, "defaultLine"));
		exclusiveGateway.setProperties(businessProperties.toString());
		if(isPool){
			exclusiveGateway.setParent(UtilJson.optString(element, "parent"));
		}
		// equals is called on tilte itself, so the element must supply a non-null title. The title
		// "Gateway" hides the marker, and any other title shows it.
		if(tilte .equals("Gateway")){
			exclusiveGateway.setMarkerVisible(false);
		}else{
			exclusiveGateway.setMarkerVisible(true);
		}
		
		// The linker arrays hold the ids of the connections that enter and leave this node.
		exclusiveGateway.setInComming(inLinkers.toJavaList(String.class));
		exclusiveGateway.setOutGoing(outLinkers.toJavaList(String.class));
		process.addGateway(exclusiveGateway);
		return exclusiveGateway;
	}



	@Override
	public void jsonToEngineModel(String properties, String nodeType, Process process,
			ProcessDefinition processDefinition, JSONObject element, JSONArray elements) {
		// Built the same way as the other gateway handlers: the bean comes from the prepared JSON,
		// then the gateway fields are set, and only then is the model registered.
		JSONObject json=prepareJson(properties,nodeType,element,process,elements);
		ExclusiveGatewayModel exclusiveGatewayModel = (ExclusiveGatewayModel) toBean(json,ExclusiveGatewayModel.class,getClassMap());
		setGatewayFromJson(exclusiveGatewayModel,json);
		processDefinition.addGateway(exclusiveGatewayModel);
	}

}
