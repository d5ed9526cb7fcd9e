/*
 * Converts an inclusive gateway among the BPMN 2.0 XML binding, the modeler's Process model, the
 * engine's ProcessDefinition and the visual editor's JSON. On import, isElementHandler picks this
 * handler by XML schema type. xmlToEngineModel then adds a modeler gateway to the Process and
 * creates or updates the engine gateway stored under the same id. On export, bpmnIOModelToXML
 * appends a flow element to the XML process and copies the id, name and any default flow found in
 * the element's properties. The JSON methods build either the modeler gateway with its links or an
 * engine gateway through helpers inherited from HandlerSupport.
 */
package com.evvalio.bpms.bpmn.modeler.io.handler;

import com.evvalio.bpms.bpmn.engine.model.def.InclusiveGatewayModel;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.modeler.io.BPMNIOControlUtil;
import com.evvalio.bpms.bpmn.modeler.io.helper.JsonToBpmnUtil;
import com.evvalio.bpms.bpmn.modeler.model.BaseElement;
import com.evvalio.bpms.bpmn.modeler.model.Definitions;
import com.evvalio.bpms.bpmn.modeler.model.Process;
import com.evvalio.bpms.bpmn.modeler.model.node.gateway.imp.InclusiveGateway;
import com.evvalio.bpms.util.UtilJson;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;

import org.omg.spec.bpmn.x20100524.model.InclusiveGatewayDocument;
import org.omg.spec.bpmn.x20100524.model.TBaseElement;
import org.omg.spec.bpmn.x20100524.model.TDefinitions;
import org.omg.spec.bpmn.x20100524.model.TInclusiveGateway;
import org.omg.spec.bpmn.x20100524.model.TProcess;

/*
 * 包容网关
 */
public class InclusiveGatewayHandler  extends HandlerSupport {

	@Override
	public void xmlToEngineModel(Definitions definitions, Process process, ProcessDefinition defModel,
            TDefinitions xmlModel, TBaseElement xmlData, String operateType) {
	
		// The cast relies on isElementHandler having accepted xmlData; any other element type
		// throws ClassCastException here.
		TInclusiveGateway    tinclusiveGateway = (TInclusiveGateway) xmlData;
		InclusiveGateway inclusiveGateway = new InclusiveGateway();
		inclusiveGateway.setId(tinclusiveGateway.getId());
		inclusiveGateway.setName(tinclusiveGateway.getName());
		process.getGateways().add(inclusiveGateway);
		getInclusiveGatewayModelFromTInclusiveGatewayAndPutProcessDefModel(defModel, inclusiveGateway, tinclusiveGateway, operateType);
		
	}
	
	private void getInclusiveGatewayModelFromTInclusiveGatewayAndPutProcessDefModel(ProcessDefinition defModel, InclusiveGateway inclusiveGateway,
	            TInclusiveGateway tinclusiveGateway, String operateType) {
		// An engine gateway already registered under this id is reused and re-bound to defModel,
		// so importing again updates it instead of adding a second entry.
		InclusiveGatewayModel inclusiveGatewayModel = (InclusiveGatewayModel)defModel.getGateways().get(inclusiveGateway.getId());
		if (inclusiveGatewayModel == null) {
			inclusiveGatewayModel = new InclusiveGatewayModel(inclusiveGateway.getId(), defModel);
		}else{
			inclusiveGatewayModel.setProcessDefinition(defModel);
		}
	    if (tinclusiveGateway != null) {
	      String id = tinclusiveGateway.getId();
	      String name = tinclusiveGateway.getName();
	      inclusiveGatewayModel.setId(id);
	      inclusiveGatewayModel.setName(name);
	      inclusiveGatewayModel.setDefaultSequenceFlow(tinclusiveGateway.getDefault());
	      // The put is keyed by the XML id, replacing any earlier entry with that id.
	      defModel.getGateways().put(id, inclusiveGatewayModel);
	    }
	 }

	@Override
	public void bpmnIOModelToXML(Definitions definitions, TDefinitions xmlModel, Process process, TProcess xmlProcess, BaseElement inputElement,
			File bpmn, String processDefineId) throws Exception {
	    InclusiveGateway inclusiveGateway = (InclusiveGateway)inputElement;
	    
	    // substitute swaps the generic flowElement for the inclusiveGateway element name and type,
	    // so the gateway is written as its own BPMN element.
	    TInclusiveGateway tinclusiveGateway=(TInclusiveGateway) xmlProcess.addNewFlowElement().substitute(InclusiveGatewayDocument.type
	            .getDocumentElementName(), TInclusiveGateway.type);
	    
	    tinclusiveGateway.setId(inclusiveGateway.getId());
	    tinclusiveGateway.setName(inclusiveGateway.getName());
	    
	    // The default flow is written only when the element carries properties; otherwise the XML
	    // gets just id and name.
	    JSONObject propertiesMap = getAWSProperties(inclusiveGateway);
	    if (propertiesMap != null) {
	      setTInclusiveGatewayFromJson(tinclusiveGateway, propertiesMap);
	    }
	}

	  private void setTInclusiveGatewayFromJson(TInclusiveGateway tinclusiveGateway, JSONObject json)
	  {
	    String defaultSequenceFlow = json.getString("defaultSequenceFlow");
	    // A missing or empty value leaves the default attribute unset rather than writing an empty
	    // reference.
	    if ((defaultSequenceFlow != null) && (!"".equals(defaultSequenceFlow)))
	      tinclusiveGateway.setDefault(defaultSequenceFlow);
	  }

	@Override
	public boolean isElementHandler(TBaseElement xmlData) {
		// The comparison is an exact schema type match, so only elements whose type is exactly
		// TInclusiveGateway are handled.
		return xmlData.schemaType().equals(TInclusiveGateway.type);
	}
	
	//以下为可视化建模用
	
	@Override
	public BaseElement jsonToBPMNIOModel(String type, boolean isPool,Process process,
            ProcessDefinition processDefinition, JSONObject initOutDataObjects, JSONArray outDataAssociations) {
		//获取outgoing
		JSONArray outgoing = JsonToBpmnUtil.getOutLinkersJSONOArray(outDataAssociations, initOutDataObjects);
		// Incoming and outgoing links come from the same association list and are later stored on
		// the gateway as lists of strings.
		JSONArray incoming = JsonToBpmnUtil.getInLinkersJSONOArray(outDataAssociations, initOutDataObjects);
		//获取properties
		JSONArray properites = initOutDataObjects.getJSONArray("dataAttributes");
		String id = UtilJson.optString(initOutDataObjects,"id");
		String name =UtilJson.optString(initOutDataObjects,"text");
		
		InclusiveGateway inclusiveGateway = new InclusiveGateway();
		inclusiveGateway.setId(id);
		inclusiveGateway.setName(name);
		String defaultLine = UtilJson.optString(initOutDataObjects,"defaultLine");
		// A null defaultLine is passed as an empty string; otherwise the same key is read again,
		// giving the same value.
		BPMNIOControlUtil.setDefaultSequenceFlowBusinessProperties(properites, defaultLine==null?"":UtilJson.optString(initOutDataObjects,"defaultLine"));
		// The properties are serialized only after the default-flow helper has been given the
		// array, so whatever it sets there is included.
		inclusiveGateway.setProperties(properites.toString());
		
		// Only gateways inside a pool get a parent reference.
		if(isPool)
			inclusiveGateway.setParent(UtilJson.optString(initOutDataObjects,"parent"));
		
		inclusiveGateway.setInComming(incoming.toJavaList(String.class));
		
		inclusiveGateway.setOutGoing(outgoing.toJavaList(String.class));
		
		process.addGateway(inclusiveGateway);
		return inclusiveGateway;
	}

	@Override
	public void jsonToEngineModel(String json, String type, Process process, ProcessDefinition defModel,
			JSONObject initOutDataObjects, JSONArray outDataAssociations) {

		// The merged property map feeds both steps below: toBean fills the common fields, then
		// setGatewayFromJson sets the gateway-specific ones before registration.
		JSONObject propertiesMap =prepareJson(json, type, initOutDataObjects, process, outDataAssociations);
		
		InclusiveGatewayModel inclusiveGatewayModel =(InclusiveGatewayModel) toBean(propertiesMap,InclusiveGatewayModel.class,getClassMap());
		setGatewayFromJson(inclusiveGatewayModel, propertiesMap);
		defModel.addGateway(inclusiveGatewayModel);
		
	}

}
