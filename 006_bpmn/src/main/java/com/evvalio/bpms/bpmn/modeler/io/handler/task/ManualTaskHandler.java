/*
 * Converts manual-task nodes between three forms: editor JSON, BPMN XML built with XmlBeans, and
 * the engine's ManualTaskModel. jsonToBPMNIOModel turns a shape into a ManualTask.
 * bpmnIOModelToXML writes that task as a manualTask element plus an extendManualTask extension
 * that holds the gateway types and order number. xmlToEngineModel reads both back into the process
 * and into the definition's task map, which is keyed by id. jsonToEngineModel fills the engine
 * model directly from the prepared properties.
 */
package com.evvalio.bpms.bpmn.modeler.io.handler.task;

import cn.com.evvalio.bpmn.ExtendManualTaskDocument;
import cn.com.evvalio.bpmn.TExtendManualTask;
import cn.com.evvalio.bpmn.TGatewayType;

import com.evvalio.bpms.bpmn.engine.model.def.ManualTaskModel;
import com.evvalio.bpms.bpmn.engine.model.def.NotifyPolicyModel;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.modeler.io.handler.HandlerSupport;
import com.evvalio.bpms.bpmn.modeler.io.helper.JsonToBpmnUtil;
import com.evvalio.bpms.bpmn.modeler.model.BaseElement;
import com.evvalio.bpms.bpmn.modeler.model.Definitions;
import com.evvalio.bpms.bpmn.modeler.model.Process;
import com.evvalio.bpms.bpmn.modeler.model.node.task.imp.ManualTask;
import com.evvalio.bpms.util.UtilJson;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;

import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlObject;
import org.omg.spec.bpmn.x20100524.model.ManualTaskDocument;
import org.omg.spec.bpmn.x20100524.model.TBaseElement;
import org.omg.spec.bpmn.x20100524.model.TDefinitions;
import org.omg.spec.bpmn.x20100524.model.TExtensionElements;
import org.omg.spec.bpmn.x20100524.model.TFlowElement;
import org.omg.spec.bpmn.x20100524.model.TManualTask;
import org.omg.spec.bpmn.x20100524.model.TProcess;

/**
 * 手工任务处理器
 */

public class ManualTaskHandler extends HandlerSupport{
	@Override
	public void bpmnIOModelToXML(Definitions definitionsModel, TDefinitions definitions, Process processModel, TProcess process,
			BaseElement element, File file, String defId) throws Exception {
		ManualTask manualTaskModel = (ManualTask) element;
		TFlowElement flowElement = process.addNewFlowElement();
		// substitute turns the generic flow-element slot into a concrete manualTask element.
		TManualTask manualTask = (TManualTask)flowElement.substitute(ManualTaskDocument.type.getDocumentElementName(), TManualTask.type);
		manualTask.setId(manualTaskModel.getId());
		manualTask.setName(manualTaskModel.getName());
		JSONObject json = getAWSProperties(manualTaskModel);
		// Without a properties JSON, only the id and name are written and no extension element is
		// added.
		if(json != null){
			// The model's order number overrides any "no" value already in the properties.
			json.put("no", manualTaskModel.getNo());
			this.setTManualTaskFromJson(manualTask, json);
		}
	}

	public void setTManualTaskFromJson(TManualTask manualTask,JSONObject json) {
		TExtendManualTask extendManualTask = ExtendManualTaskDocument.Factory.newInstance()
				.addNewExtendManualTask();
		extendManualTask.setIncomingGatewayType(TGatewayType.Enum
				.forString(UtilJson.optString(json, "incomingGatewayType")));
		extendManualTask.setBranchGatewayType(TGatewayType.Enum.forString(UtilJson.optString(json, "branchGatewayType")));
		// fastjson's getIntValue gives 0 when "no" is absent.
		extendManualTask.setNo(json.getIntValue("no"));
		// An existing container is reused, so any other extensions already in it are kept.
		TExtensionElements extensionElments = manualTask.getExtensionElements();
		if(extensionElments==null) {
			extensionElments = manualTask.addNewExtensionElements();
		}
		XmlCursor cur = extensionElments.newCursor();
		try {
			// Step inside the container and insert an empty extendManualTask at the front of its
			// content. Then step back onto its start token so getObject returns that element, and
			// copy the prepared content into it with set.
			cur.toNextToken();
		    cur.beginElement("extendManualTask", "http://www.evvalio.com.cn/bpmn");
		    cur.toPrevToken();
		    XmlObject ob = cur.getObject();
		    ob.set(extendManualTask);
		} finally {
		    // The cursor is released even when the insert throws.
		    cur.dispose();
		}
	}

	/**
	 * A missing isForCompensation falls back to false, and a missing no falls back to 0.
	 */
	public void setOfJson(ManualTaskModel manualTaskModel ,JSONObject json){
		manualTaskModel.setId(UtilJson.optString(json, "id"));
		manualTaskModel.setName(UtilJson.optString(json, "name"));
		manualTaskModel.setDefaultSequenceFlow(UtilJson.optString(json, "defaultSequenceFlow"));
		manualTaskModel.setExtendProperty(UtilJson.optString(json, "extendProperty"));
		manualTaskModel.setCustomUniqueId(UtilJson.optString(json, "customUniqueId"));
		manualTaskModel.setIsForCompensation(json.getBooleanValue("isForCompensation"));
		manualTaskModel.setNo(json.getIntValue("no"));
		// The policies are re-serialized and parsed into typed NotifyPolicyModel objects; without
		// the key, the list is left as it was.
		if(json.containsKey("notifyPolicys")){
			manualTaskModel.setNotifyPolicys(JSONArray.parseArray(json.getJSONArray("notifyPolicys").toString(), NotifyPolicyModel.class));
		}
		manualTaskModel.setIncomingGatewayType(UtilJson.optString(json, "incomingGatewayType"));
		manualTaskModel.setBranchGatewayType(UtilJson.optString(json, "branchGatewayType"));
	}

	@Override
	public void xmlToEngineModel(Definitions definitionsModel, Process processModel, ProcessDefinition processDefModel, TDefinitions definitions,
			TBaseElement element, String bpmnPath) {
		// The cast relies on isElementHandler having matched this element first.
		TManualTask tManualTask = (TManualTask) element;
		ManualTask manualTask = new ManualTask();
		manualTask.setId(tManualTask.getId());
		manualTask.setName(tManualTask.getName());
		// The modeler task joins the process before the engine model is built from the same XML
		// element.
		processModel.getTasks().add(manualTask);
		this.getManualTaskModelFromTManualTaskAndPutProcessDefModel(processDefModel, manualTask, tManualTask, bpmnPath);
	}
	
	
	@Override
	public boolean isElementHandler(TBaseElement tbe) {
		return tbe.schemaType().equals(TManualTask.type);
	}
	
	private void getManualTaskModelFromTManualTaskAndPutProcessDefModel(ProcessDefinition processDef,ManualTask manualTask,TManualTask tManualTask, String bpmnPath){
		// An entry already stored under this id is reused and rebound to this definition; it must
		// be a ManualTaskModel or the cast throws.
		ManualTaskModel manualTaskModel = (ManualTaskModel) processDef.getTasks().get(manualTask.getId());
		if(manualTaskModel==null){
			manualTaskModel = new ManualTaskModel(manualTask.getId(),processDef);
		}
		else{
			manualTaskModel.setProcessDefinition(processDef);
		}
        if(tManualTask!=null) {
            String id = tManualTask.getId();
            String name = tManualTask.getName();
            TExtensionElements extensionElements = tManualTask.getExtensionElements();
            if(extensionElements!=null){
                XmlCursor extensionCursor = extensionElements.newCursor();
                // Finds the first extendManualTask at any depth below the extension container.
                String query = "declare namespace any='http://www.evvalio.com.cn/bpmn'; $this//any:extendManualTask";  //通配符
                extensionCursor.selectPath(query);
                extensionCursor.toNextSelection();
                // With no match, the cursor stays on the container, so getObject returns the
                // TExtensionElements itself. The instanceof test then fails and the gateway types
                // and number keep their prior values.
                XmlObject ob = extensionCursor.getObject();
                if (ob instanceof TExtendManualTask) {
                	TExtendManualTask extendManualTask = (TExtendManualTask)ob;
                	manualTaskModel.setIncomingGatewayType(extendManualTask.getIncomingGatewayType().toString());
                	manualTaskModel.setBranchGatewayType(extendManualTask.getBranchGatewayType().toString());
                	manualTaskModel.setNo(extendManualTask.getNo());
                }
            }
            manualTaskModel.setId(id);
            manualTaskModel.setName(name);
            // Id and name always come from the XML, and put replaces any earlier entry with this
            // id.
            processDef.getTasks().put(id, manualTaskModel);
        }
	}

	/**
	 * The id comes from "id", the name from "text" and the order number from "orderIndex" (0 if
	 * absent). The raw "dataAttributes" array is kept as a string.
	 */
	@Override
	public BaseElement jsonToBPMNIOModel(String elementType,boolean isChoreography, Process process,
			ProcessDefinition processDef, JSONObject backJSON, JSONArray shapes) {
		JSONArray outRelationShapes = JsonToBpmnUtil.getOutLinkersJSONOArray(shapes, backJSON);
		JSONArray inRelationShapes = JsonToBpmnUtil.getInLinkersJSONOArray(shapes, backJSON);

		JSONArray dataJSONArr = backJSON.getJSONArray("dataAttributes");
		String id = UtilJson.optString(backJSON,"id"); //唯一图形ID
		String name = UtilJson.optString(backJSON,"text"); //节点名称
		ManualTask task = new ManualTask();
		task.setId(id);
		task.setName(name);
		task.setNo(backJSON.getIntValue("orderIndex"));
		task.setProperties(dataJSONArr.toString());
		// Only choreography diagrams record a parent shape id.
		if(isChoreography){
			task.setParent(UtilJson.optString(backJSON,"parent"));
		}
		task.setInComming(inRelationShapes.toJavaList(String.class));
		task.setOutGoing(outRelationShapes.toJavaList(String.class));
		process.addTask(task);
		
		return task;
	}

	@Override
	public void jsonToEngineModel(String json, String elementType, Process process,
			ProcessDefinition processDef, JSONObject backJSON, JSONArray shapes) {
		// Builds the engine model from prepareJson's properties without going through XML.
		JSONObject properties = prepareJson(json, elementType, backJSON, process, shapes);
		ManualTaskModel manualTaskModel = new ManualTaskModel();
		this.setOfJson(manualTaskModel, properties);
		processDef.addTask(manualTaskModel);
	}
}
