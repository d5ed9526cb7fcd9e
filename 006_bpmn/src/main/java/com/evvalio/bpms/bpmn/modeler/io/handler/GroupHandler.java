/*
 * Converts group artifacts between the BPMN XML element, the modeler's Process model and the
 * engine's ProcessDefinition model. Reading XML copies only the id into a new modeler group. The
 * JSON paths build either the modeler group with its name and properties or an engine GroupModel
 * keyed by the element id. Writing XML ignores the element it is given and emits one artifact for
 * each group the process holds, so it is meant to run once per process.
 */
package com.evvalio.bpms.bpmn.modeler.io.handler;

import com.evvalio.bpms.bpmn.engine.model.def.GroupModel;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.modeler.model.BaseElement;
import com.evvalio.bpms.bpmn.modeler.model.Definitions;
import com.evvalio.bpms.bpmn.modeler.model.Process;
import com.evvalio.bpms.bpmn.modeler.model.artifact.Group;
import com.evvalio.bpms.util.UtilJson;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.xmlbeans.XmlCursor;
import org.omg.spec.bpmn.x20100524.model.GroupDocument;
import org.omg.spec.bpmn.x20100524.model.TBaseElement;
import org.omg.spec.bpmn.x20100524.model.TDefinitions;
import org.omg.spec.bpmn.x20100524.model.TGroup;
import org.omg.spec.bpmn.x20100524.model.TProcess;

/**
 * 处理 Group
 */
public class GroupHandler extends HandlerSupport {

	@Override
	public void xmlToEngineModel(Definitions definitions, Process process, ProcessDefinition processDefModel,
			TDefinitions tDefinitions, TBaseElement tBaseElement, String operateType) {
		// Any element that is not a TGroup fails this cast with ClassCastException.
		TGroup tTGroup = (TGroup) tBaseElement;
		Group group = new Group();
		group.setId(tTGroup.getId());
		process.addGropu(group);
	}

	
	@Override
	public BaseElement jsonToBPMNIOModel(String nodeType, boolean isPool, Process process,
			ProcessDefinition processDefinition, JSONObject element, JSONArray elements) {
		// fastjson returns null for a missing dataAttributes key, and the toString call below then
		// throws.
		JSONArray businessProperties=element.getJSONArray("dataAttributes");
		String id = UtilJson.optString(element, "id");
		String name = UtilJson.optString(element, "text");
		Group group=new Group();
		group.setId(id);
		group.setName(name);
		group.setProperties(businessProperties.toString());
		process.getGropus().add(group);
		return group;
	}



	@Override
	public void jsonToEngineModel(String properties, String nodeType, Process process,
			ProcessDefinition processDefinition, JSONObject element, JSONArray elements) {
		String id=element.getString("id");
		JSONObject json=prepareJson(properties,nodeType,element,process,elements);
		GroupModel groupModel=(GroupModel)toBean(json, GroupModel.class,getClassMap());
		// The groups map is keyed by element id, so a second group with the same id replaces the
		// first.
		processDefinition.getGroups().put(id, groupModel);
	}



	@Override
	public void bpmnIOModelToXML(Definitions definitions, TDefinitions tDefinitions, Process process,
			TProcess tProcess, BaseElement baseElement,File bpmn,String processDefId) throws Exception {
		List<Group> groups= process.getGropus();
		for(Group group: groups){
			
			// substitute turns the generic artifact into a group element of type TGroup.
			TGroup tGroup = (TGroup) tProcess.addNewArtifact().substitute(GroupDocument.type.getDocumentElementName(), TGroup.type);
			tGroup.setId(group.getId());
			// Every group gets the same fixed category value reference, which has an empty
			// namespace.
			tGroup.setCategoryValueRef(new QName("", "obj_9eff6c8ca2d54137b6c5aebcf436282b"));
			// The cursor is moved forward and back around an empty insertion and is then disposed,
			// which releases the cursor's resources.
			XmlCursor tGroupCursor = tGroup.newCursor();
			tGroupCursor.toNextToken();
			tGroupCursor.insertChars("");
			tGroupCursor.toPrevToken();
			tGroupCursor.dispose();
		}
	}


	@Override
	public boolean isElementHandler(TBaseElement baseElement) {
		// The schema types must be equal exactly, so only elements of type TGroup are claimed.
		return baseElement.schemaType().equals(TGroup.type);
	}

}
