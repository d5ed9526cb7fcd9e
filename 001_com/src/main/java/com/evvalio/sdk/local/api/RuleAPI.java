package com.evvalio.sdk.local.api;

import java.util.Map;

import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionContext;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.commons.at.ExpressionContext;
import com.evvalio.bpms.form.engine.FormEngineContext;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.ui.base.UIContext;

/**
 * Evaluation of @formula scripts: the formulas of a text are replaced by their values.
 */
public interface RuleAPI {

	/**
	 * Evaluates a script with no user, process or task.
	 */
	public String executeAtScript(String atScript);

	/**
	 * Evaluates a script for a user.
	 */
	public String executeAtScript(String atScript, UserContext me);

	/**
	 * Evaluates a script in a prepared expression context.
	 */
	public String executeAtScript(String atScript, ExpressionContext context);

	/**
	 * Evaluates a script for the user, process instance and task of a form.
	 */
	public String executeAtScript(String atScript, FormEngineContext context);

	/**
	 * Evaluates a script for the form of a UI component, with its BO.
	 */
	public String executeAtScript(String atScript, UIContext context);

	/**
	 * Evaluates a script for the user, process instance and task of a process execution.
	 */
	public String executeAtScript(String atScript, ProcessExecutionContext context);

	/**
	 * Evaluates a script for a user within a process instance and a task.
	 *
	 * @param macroLibraries extra values the formulas may read, may be null
	 */
	public String executeAtScript(String atScript, UserContext me, ProcessInstance processInst, TaskInstance taskInst, Map<String, Object> macroLibraries);

	/**
	 * As the method above, with the process instance and task named by their ids (empty for none).
	 */
	public String executeAtScript(String atScript, UserContext me, String processInstId, String taskInstId, Map<String, Object> macroLibraries);
}
