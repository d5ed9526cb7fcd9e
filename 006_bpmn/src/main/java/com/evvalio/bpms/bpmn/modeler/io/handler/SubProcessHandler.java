/*
 * Converts BPMN subProcess elements between the designer JSON, the SubProcess modeler object and
 * BPMN XML. Only id and name cross to and from XML; bpmnIOModelToXML does not write the
 * properties, parent and linker lists set from JSON. jsonToEngineModel has an empty body, and
 * xmlToEngineModel leaves processDefinition untouched, so no engine model is produced for
 * subprocesses.
 */
package com.evvalio.bpms.bpmn.modeler.io.handler;

import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.modeler.io.helper.JsonToBpmnUtil;
import com.evvalio.bpms.bpmn.modeler.model.BaseElement;
import com.evvalio.bpms.bpmn.modeler.model.Definitions;
import com.evvalio.bpms.bpmn.modeler.model.Process;
import com.evvalio.bpms.bpmn.modeler.model.node.SubProcess;
import com.evvalio.bpms.util.UtilJson;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.List;

import org.omg.spec.bpmn.x20100524.model.SubProcessDocument;
import org.omg.spec.bpmn.x20100524.model.TBaseElement;
import org.omg.spec.bpmn.x20100524.model.TDefinitions;
import org.omg.spec.bpmn.x20100524.model.TProcess;
import org.omg.spec.bpmn.x20100524.model.TSubProcess;

public class SubProcessHandler extends HandlerSupport
{

	@Override
	public boolean isElementHandler(TBaseElement baseElement)
	{
		// Exact schema type match: only elements typed TSubProcess are taken, not derived types.
		return baseElement.schemaType().equals(TSubProcess.type);
	}

	/**
	 * Builds a modeler SubProcess with only id and name from the XML and appends it to the
	 * process's subprocess list.
	 */
	@Override
	public void xmlToEngineModel(Definitions definitions, Process modelProcess, ProcessDefinition processDefinition, TDefinitions tDefinitions, TBaseElement flowElement, String operateType)
	{
		TSubProcess tSubProcess = (TSubProcess) flowElement;
		SubProcess subProcess = new SubProcess();
		subProcess.setId(tSubProcess.getId());
		subProcess.setName(tSubProcess.getName());
		modelProcess.getSubProcesses().add(subProcess);
	}

	@Override
	public BaseElement jsonToBPMNIOModel(String nodeType, boolean isPool, Process process, ProcessDefinition processDefinition,JSONObject element, JSONArray elements)
	{
		JSONArray outLinkers = JsonToBpmnUtil.getOutLinkersJSONOArray(elements, element);
		JSONArray inLinkers = JsonToBpmnUtil.getInLinkersJSONOArray(elements, element);
		JSONArray businessProperties = element.getJSONArray("dataAttributes");
		String id = UtilJson.optString(element, "id");
		String name = UtilJson.optString(element, "text");
		SubProcess subProcess = new SubProcess();
		subProcess.setId(id);
		subProcess.setName(name);
		// dataAttributes is kept as its JSON text, and parent is recorded only for elements inside
		// a pool.
		subProcess.setProperties(businessProperties.toString());
		if (isPool)
		{
			subProcess.setParent(UtilJson.optString(element, "parent"));
		}
		subProcess.setInComming(inLinkers.toJavaList(String.class));
		subProcess.setOutGoing(outLinkers.toJavaList(String.class));
		process.getSubProcesses().add(subProcess);
		return subProcess;
	}

	@Override
	public void jsonToEngineModel(String properties, String nodeType,Process bpmnModelProcess, ProcessDefinition processDefinition, JSONObject element, JSONArray elements)
	{

	}

	@Override
	public void bpmnIOModelToXML( Definitions definitions, TDefinitions tDefinitions, Process process, TProcess tProcess, BaseElement baseElement, File bpmn, String processDefId)
			throws Exception
	{
		List<SubProcess> subProcesses = process.getSubProcesses();
		TSubProcess tSubProcess;
		for (SubProcess subProcess : subProcesses)
		{
			// substitute replaces the generic flowElement tag with a concrete subProcess element
			// of type TSubProcess, and only id and name are then set on it.
			tSubProcess = (TSubProcess) tProcess.addNewFlowElement().substitute(SubProcessDocument.type.getDocumentElementName(),
					TSubProcess.type);
			tSubProcess.setId(subProcess.getId());
			tSubProcess.setName(subProcess.getName());
		}
	}

}
