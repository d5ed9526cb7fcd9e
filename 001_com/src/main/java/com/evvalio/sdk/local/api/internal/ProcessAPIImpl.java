/*
 * Forwards process instance life-cycle calls to the ProcessAPIManager singleton: creating,
 * starting, suspending, resuming, canceling, terminating, deleting, restarting, reactivating and
 * reminding. The ById variants first turn the instance id into an instance and the uid into a
 * UserContext. They then reach the same engine call as the instance variants, so both paths behave
 * alike once the instance is found.
 */
package com.evvalio.sdk.local.api.internal;

import java.util.Map;

import com.evvalio.bpms.bpmn.engine.ProcessAPIManager;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.exception.AWSObjectNotFindException;
import com.evvalio.sdk.local.api.ProcessAPI;
import com.evvalio.sdk.local.api.ProcessExecuteQuery;

/**
 * The process API on the process engine (ProcessAPIManager).
 */
public class ProcessAPIImpl implements ProcessAPI {

	private static ProcessAPIManager engine() {
		return ProcessAPIManager.getInstance();
	}

	private ProcessInstance instance(String processInstId) {
		// Unlike getInstanceById, which passes the engine's result straight on, this throws
		// AWSObjectNotFindException for a missing instance. Every ById method therefore fails with
		// that exception before reaching the engine.
		ProcessInstance processInst = getInstanceById(processInstId);
		if (processInst == null) {
			throw new AWSObjectNotFindException("流程实例不存在。processInstId:" + processInstId);
		}
		return processInst;
	}

	@Override
	public ProcessInstance getInstanceById(String processInstId) {
		return engine().getInstance(processInstId);
	}

	@Override
	public ProcessInstance createProcessInstance(String processDefId, String uid, String title) {
		return engine().createProcessInstance(processDefId, uid, title);
	}

	@Override
	public ProcessInstance createProcessInstance(String processDefId, String uid, String departmentId, String roleId, String title, Map<String, Object> vars) {
		return engine().createProcessInstance(processDefId, uid, departmentId, roleId, title, vars);
	}

	@Override
	public ProcessInstance createBOProcessInstance(String processDefId, String uid, String title) {
		return engine().createBOProcessInstance(processDefId, uid, title);
	}

	@Override
	public ProcessExecuteQuery start(ProcessInstance processInst) {
		// The one-argument form passes a null start event id to the engine.
		return engine().start(processInst, null);
	}

	@Override
	public ProcessExecuteQuery start(ProcessInstance processInst, String startEventId) {
		return engine().start(processInst, startEventId);
	}

	@Override
	public boolean suspend(ProcessInstance processInst) {
		return engine().suspend(processInst);
	}

	@Override
	public boolean resume(ProcessInstance processInst) {
		return engine().resume(processInst);
	}

	@Override
	public void cancel(ProcessInstance processInst, UserContext me) {
		engine().cancel(processInst, me);
	}

	@Override
	public void terminate(ProcessInstance processInst, UserContext me) {
		// The engine's third argument is always null here, and terminateById comes through this
		// method as well.
		engine().terminate(processInst, me, null);
	}

	@Override
	public void terminateById(String processInstId, String uid) {
		terminate(instance(processInstId), UserContext.fromUID(uid));
	}

	@Override
	public boolean delete(ProcessInstance processInst, UserContext me) {
		return engine().delete(processInst, me);
	}

	@Override
	public boolean deleteById(String processInstId, String uid) {
		return delete(instance(processInstId), UserContext.fromUID(uid));
	}

	@Override
	public void restart(ProcessInstance processInst, String reason) {
		// The engine's result is dropped here, while restartById returns the task instance it
		// yields.
		engine().restart(processInst, reason);
	}

	@Override
	public TaskInstance restartById(String processInstId, String reason) {
		return engine().restart(instance(processInstId), reason);
	}

	@Override
	public void reactivate(ProcessInstance processInst, String activityDefId, boolean isClearHistory, String uid, String targetUid, String reason) {
		engine().reactivate(processInst, activityDefId, isClearHistory, uid, targetUid, reason);
	}

	@Override
	public void remindMailById(String uid, String processInstId) {
		// The reminder is sent in the name of uid; an unknown processInstId throws before anything
		// is sent.
		engine().remindMail(UserContext.fromUID(uid), instance(processInstId));
	}
}
