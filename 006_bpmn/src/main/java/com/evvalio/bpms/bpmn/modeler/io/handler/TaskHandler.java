/*
 * Handles plain BPMN task elements for the designer JSON, the Task modeler object and BPMN XML.
 * XML import gives a Task with id and name; JSON import adds properties, order number, links and
 * parent. XML export does not write tasks itself: for each task, it looks up the handler
 * BPMNIOControl returns for that task's node type and lets it write the element. Building an
 * engine model from JSON is not supported and throws.
 */
package com.evvalio.bpms.bpmn.modeler.io.handler;

import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.modeler.io.BPMNIOControl;
import com.evvalio.bpms.bpmn.modeler.io.BPMNIOHandler;
import com.evvalio.bpms.bpmn.modeler.io.helper.JsonToBpmnUtil;
import com.evvalio.bpms.bpmn.modeler.model.BaseElement;
import com.evvalio.bpms.bpmn.modeler.model.Definitions;
import com.evvalio.bpms.bpmn.modeler.model.Process;
import com.evvalio.bpms.bpmn.modeler.model.node.task.Task;
import com.evvalio.bpms.util.UtilJson;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.List;

import org.omg.spec.bpmn.x20100524.model.TBaseElement;
import org.omg.spec.bpmn.x20100524.model.TDefinitions;
import org.omg.spec.bpmn.x20100524.model.TProcess;
import org.omg.spec.bpmn.x20100524.model.TTask;

public class TaskHandler extends HandlerSupport
{

	@Override
	public boolean isElementHandler(TBaseElement baseElement)
	{
		return baseElement.schemaType().equals(TTask.type);
	}

	/**
	 * Unlike the start-event and subprocess handlers, this one only returns the Task it builds; it
	 * does not add it to the process.
	 */
	@Override
	public BaseElement jsonToBPMNIOModel(String nodeType, boolean isPool,Process process,ProcessDefinition processDefinition,JSONObject element,JSONArray elements)
	{
		JSONArray outLinkers = JsonToBpmnUtil.getOutLinkersJSONOArray(elements, element);
		JSONArray inLinkers = JsonToBpmnUtil.getInLinkersJSONOArray(elements, element);
		JSONArray businessProperties = element.getJSONArray("dataAttributes");
		String id = UtilJson.optString(element, "id");
		String name = UtilJson.optString(element, "text");

		Task task = new Task();
		task.setId(id);
		task.setName(name);
		task.setProperties(businessProperties.toString());
		// orderIndex becomes the task number, 0 when absent.
		task.setNo(element.getIntValue("orderIndex"));
		task.setInComming(inLinkers.toJavaList(String.class));
		task.setOutGoing(outLinkers.toJavaList(String.class));
		if (isPool)
		{
			task.setParent(UtilJson.optString(element, "parent"));
		}
		return task;
	}

	@Override
	public void bpmnIOModelToXML( Definitions definitions, TDefinitions tDefinitions, Process process, TProcess tProcess, BaseElement baseElement, File bpmn, String processDefId)
			throws Exception
	{
		List<Task> tasks = process.getTasks();
		BPMNIOHandler bPMNIOHandler = null;
		for (Task task : tasks)
		{
			// Each task's node type picks the handler, which receives the task as baseElement; the
			// bpmn file and processDefId pass through unchanged.
			bPMNIOHandler = BPMNIOControl.getHandler(BPMNIOControl.getNodeType(task));
			bPMNIOHandler.bpmnIOModelToXML(definitions, tDefinitions, process, tProcess, task, bpmn, processDefId);
		}
	}

	@Override
	public void jsonToEngineModel(String properties, String nodeType,Process bpmnModelProcess, ProcessDefinition processDefinition, JSONObject element, JSONArray elements)
	{
		
		// Any JSON routed here for engine conversion fails with UnsupportedOperationException.
		throw new UnsupportedOperationException();

	}

	/**
	 * Takes exact TTask elements only, copies id and name into a Task, and appends it to the
	 * process's tasks without creating an engine model.
	 */
	@Override
	public void xmlToEngineModel(Definitions definitions, Process process, ProcessDefinition processDefModel, TDefinitions tDefinitions, TBaseElement flowElement, String operateType)
	{
		TTask tTask = (TTask) flowElement;
		Task task = new Task();
		task.setId(tTask.getId());
		task.setName(tTask.getName());
		process.getTasks().add(task);
	}

}
