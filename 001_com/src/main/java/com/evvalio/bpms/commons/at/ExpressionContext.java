package com.evvalio.bpms.commons.at;

import java.util.Map;

import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.server.UserContext;

/**
 * The context an @formula text is evaluated in: the operator, the process instance and task the
 * text belongs to, the BO and form item it is evaluated for, and extra values of the caller.
 * Every part may be null; a formula that needs a missing part gives an empty value.
 */
public interface ExpressionContext {

	/**
	 * The operator, null when the text is evaluated without one
	 */
	public UserContext getUserContext();

	public ProcessInstance getProcessInstance();

	public TaskInstance getTaskInstance();

	/**
	 * The definition of the process instance
	 */
	public ProcessDefinition getProcessDefinition();

	/**
	 * The BO model id of the field the text belongs to
	 */
	public String getBoId();

	/**
	 * The form model id of the form the text belongs to
	 */
	public String getFormDefId();

	/**
	 * The form item (sub table) model id of the field the text belongs to
	 */
	public String getFormItemDefId();

	/**
	 * Extra values of the caller (e.g. "condition", "config", macro libraries); never null
	 */
	public Map<String, Object> getExtParam();
}
