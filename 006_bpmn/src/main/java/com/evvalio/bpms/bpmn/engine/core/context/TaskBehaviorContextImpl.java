/*
 * Mutable holder of one engine run's state. Setters fill the user, definition, element, instance
 * and task, while parameters and warning messages accumulate in maps. trackBehaviorResult appends
 * a track tagged with whatever element is current, so callers set the element before tracking.
 */
package com.evvalio.bpms.bpmn.engine.core.context;

import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionTrack;
import com.evvalio.bpms.bpmn.engine.core.delegate.TaskBehaviorContext;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessElement;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.sdk.local.SDK;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 任务行为上下文的实现
 */
public class TaskBehaviorContextImpl implements TaskBehaviorContext {

	private UserContext userContext;
	private ProcessDefinition processDef;
	private ProcessElement processElement;
	private ProcessInstance processInstance;
	private TaskInstance taskInstance;
	/**
	 * getParameters hands out this map itself, so changes made through it show in getParameter.
	 */
	private final Map<String, Object> parameters = new HashMap<String, Object>();
	/**
	 * One builder per business object, kept in the order the objects first got a warning.
	 */
	private final Map<String, StringBuilder> alertMessages = new LinkedHashMap<String, StringBuilder>();
	private final List<ProcessExecutionTrack> tracks = new ArrayList<ProcessExecutionTrack>();

	public UserContext getUserContext() {
		return userContext;
	}

	public void setUserContext(UserContext userContext) {
		this.userContext = userContext;
	}

	public ProcessDefinition getProcessDef() {
		return processDef;
	}

	public void setProcessDef(ProcessDefinition processDef) {
		this.processDef = processDef;
	}

	public ProcessElement getProcessElement() {
		return processElement;
	}

	public void setProcessElement(ProcessElement processElement) {
		this.processElement = processElement;
	}

	public ProcessInstance getProcessInstance() {
		return processInstance;
	}

	public void setProcessInstance(ProcessInstance processInstance) {
		this.processInstance = processInstance;
	}

	public TaskInstance getTaskInstance() {
		return taskInstance;
	}

	public void setTaskInstance(TaskInstance taskInstance) {
		this.taskInstance = taskInstance;
	}

	public Object getParameter(String name) {
		return parameters.get(name);
	}

	public boolean getParameterOfBoolean(String name) {
		Object v = parameters.get(name);
		// A Boolean is used as is; anything else is compared as text ignoring case, so "TRUE" is
		// true, "yes" false and a missing parameter false.
		return v instanceof Boolean ? ((Boolean) v).booleanValue() : v != null && "true".equalsIgnoreCase(v.toString());
	}

	public Map<String, Object> getParameters() {
		return parameters;
	}

	public void setParameter(String name, Object value) {
		parameters.put(name, value);
	}

	public void addAlertMessageWarn(String boName, String message) {
		StringBuilder s = alertMessages.get(boName);
		if (s == null) {
			s = new StringBuilder();
			alertMessages.put(boName, s);
		}
		// A newline goes only between messages: "a" then "b" gives "a\nb".
		s.append(s.length() > 0 ? "\n" : "").append(message);
	}

	public String getAlertMessage(String boName) {
		StringBuilder s = alertMessages.get(boName);
		return s == null ? "" : s.toString();
	}

	public String execAtScript(String script) {
		// Null and texts without '@' come back unchanged without calling the rule API.
		if (script == null || script.indexOf('@') < 0) {
			return script;
		}
		return SDK.getRuleAPI().executeAtScript(script, userContext, processInstance, taskInstance, null);
	}

	public List<ProcessExecutionTrack> getProcessExecutionTracks() {
		// The live list, in the order runs were tracked.
		return tracks;
	}

	public void trackBehaviorResult(List<TaskInstance> taskInstances, String description) {
		// Records the element current at call time; the track keeps its own copy of the task list.
		tracks.add(new ProcessExecutionTrack(processElement, description, taskInstances));
	}
}
