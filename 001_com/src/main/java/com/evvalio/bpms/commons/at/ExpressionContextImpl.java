/*
 * Holds the values an @formula reads while it is evaluated: the user, the process and task
 * instances, the process definition, and the ids of a business object, form and form item. Callers
 * fill it through the setters before evaluation, and formulas read it through the
 * ExpressionContext getters. Any value not set stays null, so readers such as the app formulas
 * check for null before using it.
 */
package com.evvalio.bpms.commons.at;

import java.util.HashMap;
import java.util.Map;

import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.server.UserContext;

/**
 * The expression context callers fill before they evaluate a text.
 */
public class ExpressionContextImpl implements ExpressionContext {

	private UserContext userContext;
	private ProcessInstance processInstance;
	private TaskInstance taskInstance;
	private ProcessDefinition processDefinition;
	private String boId;
	private String formDefId;
	private String formItemDefId;
	/**
	 * Created with each context and never replaced, so getExtParam never returns null. There is no
	 * setter, so callers add extra parameters by putting entries into the returned map itself.
	 */
	private Map<String, Object> extParam = new HashMap<String, Object>();

	public ExpressionContextImpl() {
	}

	@Override
	public UserContext getUserContext() {
		return userContext;
	}

	public void setUserContext(UserContext userContext) {
		this.userContext = userContext;
	}

	@Override
	public ProcessInstance getProcessInstance() {
		return processInstance;
	}

	public void setProcessInstance(ProcessInstance processInstance) {
		this.processInstance = processInstance;
	}

	@Override
	public TaskInstance getTaskInstance() {
		return taskInstance;
	}

	public void setTaskInstance(TaskInstance taskInstance) {
		this.taskInstance = taskInstance;
	}

	@Override
	public ProcessDefinition getProcessDefinition() {
		return processDefinition;
	}

	public void setProcessDefinition(ProcessDefinition processDefinition) {
		this.processDefinition = processDefinition;
	}

	@Override
	public String getBoId() {
		return boId;
	}

	public void setBoId(String boId) {
		this.boId = boId;
	}

	@Override
	public String getFormDefId() {
		return formDefId;
	}

	public void setFormDefId(String formDefId) {
		this.formDefId = formDefId;
	}

	@Override
	public String getFormItemDefId() {
		return formItemDefId;
	}

	public void setFormItemDefId(String formItemDefId) {
		this.formItemDefId = formItemDefId;
	}

	@Override
	public Map<String, Object> getExtParam() {
		return extParam;
	}
}
