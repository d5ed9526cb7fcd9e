/*
 * Keeps a per-task print counter as a process variable scoped to the task id. addPrintTimes reads,
 * increments and writes it inside a lock on the single instance, so increments from this JVM don't
 * interleave.
 */
package com.evvalio.bpms.bpmn.engine.core.helper;

import com.evvalio.bpms.bpmn.engine.dao.ProcessRuntimeDaoFactory;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.variable.ProcessVariableInstance;
import com.evvalio.bpms.server.UserContext;

/**
 * 表单打印次数：每个任务的打印次数记在任务的流程变量中
 */
public final class FormPrintHelper {

	private static final FormPrintHelper INSTANCE = new FormPrintHelper();

	private static final String VAR = "$printTimes";

	private FormPrintHelper() {
	}

	public static FormPrintHelper getInstance() {
		return INSTANCE;
	}

	/**
	 * How many times the form of the task was printed.
	 */
	public int getPrintTimes(String processInstId, String taskInstId) {
		ProcessInstance pi = ProcessRuntimeDaoFactory.createProcessInstance().getInstance(processInstId);
		if (pi == null) {
			return 0;
		}
		Object v = ProcessVariableInstance.getInstance().getVariable(pi, VAR, taskInstId);
		// The stored value is read back through its text, and a task never printed counts 0.
		return v == null ? 0 : Integer.parseInt(v.toString());
	}

	/**
	 * Counts one more print of the task's form.
	 */
	public synchronized int addPrintTimes(UserContext me, String processInstId, String taskInstId) {
		ProcessInstance pi = ProcessRuntimeDaoFactory.createProcessInstance().getInstance(processInstId);
		// The read goes through getPrintTimes, which loads the instance again.
		int times = getPrintTimes(processInstId, taskInstId) + 1;
		ProcessVariableInstance.getInstance().setVariable(pi, VAR, times, taskInstId);
		return times;
	}
}
