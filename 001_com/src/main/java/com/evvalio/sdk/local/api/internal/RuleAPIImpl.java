/*
 * Every overload first looks for "@", so a script without a formula never reaches the engine. The
 * overloads taking a form, UI or execution context pull out the user, process instance and task
 * and meet in the overload taking instances. That overload builds the ExpressionContext through
 * AtEngineHelper. An ExpressionContext handed in by the caller is used as it is.
 */
package com.evvalio.sdk.local.api.internal;

import java.util.Map;

import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionContext;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.commons.at.AtEngineHelper;
import com.evvalio.bpms.commons.at.AtScriptEngine;
import com.evvalio.bpms.commons.at.ExpressionContext;
import com.evvalio.bpms.form.engine.FormEngineContext;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.ui.base.UIContext;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.RuleAPI;

/**
 * The rule API on the @formula engine of commons.at: each call builds the expression context of
 * the user, process instance and task it is given, and the script engine evaluates the formulas in
 * it. A script without "@" is returned as it is.
 */
public class RuleAPIImpl implements RuleAPI {

	private static boolean hasFormula(String atScript) {
		// A null script counts as formula-free, so it comes back as null without any context being
		// read.
		return atScript != null && atScript.indexOf('@') > -1;
	}

	@Override
	public String executeAtScript(String atScript) {
		// The casts select the instance overload, which then builds the context with no user,
		// process or task given.
		return executeAtScript(atScript, (UserContext) null, (ProcessInstance) null, (TaskInstance) null, null);
	}

	@Override
	public String executeAtScript(String atScript, UserContext me) {
		return executeAtScript(atScript, me, (ProcessInstance) null, (TaskInstance) null, null);
	}

	@Override
	public String executeAtScript(String atScript, ExpressionContext context) {
		if (!hasFormula(atScript)) {
			return atScript;
		}
		return AtScriptEngine.getInstance().execute(atScript, context);
	}

	@Override
	public String executeAtScript(String atScript, FormEngineContext context) {
		if (!hasFormula(atScript)) {
			return atScript;
		}
		// A form outside a process has no execution context; process and task then stay null and
		// only the user is passed on.
		ProcessExecutionContext pec = context.getProcessExecutionContext();
		ProcessInstance processInst = pec == null ? null : pec.getProcessInstance();
		TaskInstance taskInst = pec == null ? null : pec.getTaskInstance();
		return executeAtScript(atScript, context.getUserContext(), processInst, taskInst, null);
	}

	@Override
	public String executeAtScript(String atScript, UIContext context) {
		// Goes through the UI's form engine context, where the "@" check is made.
		return executeAtScript(atScript, context.getFormEngineContext());
	}

	@Override
	public String executeAtScript(String atScript, ProcessExecutionContext context) {
		if (!hasFormula(atScript)) {
			return atScript;
		}
		// The check is repeated here before the context is unpacked, so a script without a formula
		// returns without reading the context.
		return executeAtScript(atScript, context.getUserContext(), context.getProcessInstance(), context.getTaskInstance(), null);
	}

	@Override
	public String executeAtScript(String atScript, UserContext me, ProcessInstance processInst, TaskInstance taskInst, Map<String, Object> macroLibraries) {
		if (!hasFormula(atScript)) {
			return atScript;
		}
		ExpressionContext context = AtEngineHelper.getInstance().processInst2Context(me, processInst, taskInst, macroLibraries);
		return AtScriptEngine.getInstance().execute(atScript, context);
	}

	@Override
	public String executeAtScript(String atScript, UserContext me, String processInstId, String taskInstId, Map<String, Object> macroLibraries) {
		if (!hasFormula(atScript)) {
			return atScript;
		}
		// A null or empty id skips its lookup and leaves that part null, so a script can run with
		// only a user.
		ProcessInstance processInst = UtilString.isEmpty(processInstId) ? null : SDK.getProcessAPI().getInstanceById(processInstId);
		TaskInstance taskInst = UtilString.isEmpty(taskInstId) ? null : SDK.getTaskAPI().getTaskInstance(taskInstId);
		return executeAtScript(atScript, me, processInst, taskInst, macroLibraries);
	}
}
