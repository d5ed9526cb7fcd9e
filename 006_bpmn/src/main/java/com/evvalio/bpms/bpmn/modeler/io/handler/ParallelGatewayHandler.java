/*
 * Converts BPMN parallel gateways between designer JSON, the modeler's ParallelGateway, XmlBeans
 * BPMN XML and the engine's ParallelGatewayModel. On the XML side a parallel gateway carries only
 * an id and a name. Export writes those two, and import maps them into a gateway model that is
 * looked up by id in the process definition, reused or created, and stored back under the XML id.
 * The JSON paths either fill a modeler gateway with connection ids, raw properties and, inside a
 * pool, a parent, or bind the prepared JSON straight to the engine model.
 */
package com.evvalio.bpms.bpmn.modeler.io.handler;

import com.evvalio.bpms.bpmn.engine.model.def.ParallelGatewayModel;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.modeler.io.helper.JsonToBpmnUtil;
import com.evvalio.bpms.bpmn.modeler.model.BaseElement;
import com.evvalio.bpms.bpmn.modeler.model.Definitions;
import com.evvalio.bpms.bpmn.modeler.model.node.gateway.imp.ParallelGateway;
import com.evvalio.bpms.util.UtilJson;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;

import org.omg.spec.bpmn.x20100524.model.ParallelGatewayDocument;
import org.omg.spec.bpmn.x20100524.model.TBaseElement;
import org.omg.spec.bpmn.x20100524.model.TDefinitions;
import org.omg.spec.bpmn.x20100524.model.TParallelGateway;
import org.omg.spec.bpmn.x20100524.model.TProcess;

public class ParallelGatewayHandler extends HandlerSupport {

	@Override
	public void xmlToEngineModel(Definitions definitions,
			com.evvalio.bpms.bpmn.modeler.model.Process process,
			ProcessDefinition processDefModel, TDefinitions tDefinitions,
			TBaseElement tBaseElement,String operateType) {
		// An element that is not a TParallelGateway makes this cast throw ClassCastException.
		TParallelGateway tParallelGateway = (TParallelGateway) tBaseElement;
		ParallelGateway parallelGateway = new ParallelGateway();
		parallelGateway.setId(tParallelGateway.getId());
		parallelGateway.setName(tParallelGateway.getName());
		// The gateway is registered on the process before the engine model is built.
		// processDefModel must be non-null because the helper dereferences it.
		process.getGateways().add(parallelGateway);
		getParallelGatewayModelFromTParallelGatewayAndPutProcessDefModel(processDefModel, parallelGateway, tParallelGateway,operateType);
	}

	@Override
	public void bpmnIOModelToXML(Definitions definitions,
			TDefinitions tDefinitions,
			com.evvalio.bpms.bpmn.modeler.model.Process process,
			TProcess tProcess, BaseElement baseElement, File bpmn, String processDefId) throws Exception {
		// Only the given baseElement is written, and it must be a ParallelGateway or the cast
		// throws.
		ParallelGateway parallelGateway = (ParallelGateway) baseElement;
		// substitute turns the generic flowElement into a parallelGateway element of the specific
		// schema type so the cast holds.
		TParallelGateway tPG = (TParallelGateway) tProcess.addNewFlowElement().substitute(ParallelGatewayDocument.type.getDocumentElementName(),TParallelGateway.type);
		tPG.setId(parallelGateway.getId());
		tPG.setName(parallelGateway.getName());		
	}

	@Override
	public boolean isElementHandler(TBaseElement tBaseElement) {
		return tBaseElement.schemaType().equals(TParallelGateway.type);
	}

	@SuppressWarnings("rawtypes")
	private void getParallelGatewayModelFromTParallelGatewayAndPutProcessDefModel(
			ProcessDefinition defModel, ParallelGateway parallelGateway,
			TParallelGateway tParallelGateway,String operateType) {
		// The lookup uses the modeler id, which xmlToEngineModel copied from the XML id; an
		// existing model is re-linked to defModel rather than replaced.
		ParallelGatewayModel p = (ParallelGatewayModel) defModel.getGateways().get(parallelGateway.getId());
		if (p == null) {
			p = new ParallelGatewayModel(parallelGateway.getId(), defModel);
		} else {
			p.setProcessDefinition(defModel);
		}
		// On the xmlToEngineModel path this is never null, because getId has already been called
		// on it there.
		if (tParallelGateway != null) {
			String id = tParallelGateway.getId();
			String name = tParallelGateway.getName();
			p.setId(id);
			p.setName(name);
			defModel.getGateways().put(id, p);
		}
	}

	@Override
	public BaseElement jsonToBPMNIOModel(String nodeType, boolean isPool,
			com.evvalio.bpms.bpmn.modeler.model.Process process,
			ProcessDefinition processDefinition, JSONObject element,JSONArray elements) {
		JSONArray outLinkers = JsonToBpmnUtil.getOutLinkersJSONOArray(elements,element);
		JSONArray inLinkers = JsonToBpmnUtil.getInLinkersJSONOArray(elements,element);
		// dataAttributes must be present; a missing array leaves this null, and the toString below
		// then throws.
		JSONArray businessProperties = element.getJSONArray("dataAttributes");
		String id = UtilJson.optString(element, "id");
		String name = UtilJson.optString(element, "text");
		ParallelGateway parallelGatoWay = new ParallelGateway();
		parallelGatoWay.setId(id);
		parallelGatoWay.setName(name);
		parallelGatoWay.setProperties(businessProperties.toString());
		if(isPool){
			parallelGatoWay.setParent(UtilJson.optString(element, "parent"));
		}
		
		parallelGatoWay.setInComming(inLinkers.toJavaList(String.class));
		parallelGatoWay.setOutGoing(outLinkers.toJavaList(String.class));
		// This path uses addGateway, while the XML import path adds to getGateways() directly.
		process.addGateway(parallelGatoWay);
		return parallelGatoWay;
	}

	@Override
	public void jsonToEngineModel(String properties, String nodeType,
			com.evvalio.bpms.bpmn.modeler.model.Process process,
			ProcessDefinition processDefinition, JSONObject element,JSONArray elements) {
		
		JSONObject jsonObject = prepareJson(properties, nodeType, element, process, elements);
		ParallelGatewayModel parallelGatewayModel = (ParallelGatewayModel) toBean(jsonObject, ParallelGatewayModel.class, this.getClassMap());
		// The model is linked to the process definition right after toBean, before the gateway
		// fields are copied and it is added.
		parallelGatewayModel.setProcessDefinition(processDefinition);
		setGatewayFromJson(parallelGatewayModel, jsonObject);
		processDefinition.addGateway(parallelGatewayModel);
	}
	
}
