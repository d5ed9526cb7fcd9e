/*
 * Offers task operations to callers and hands most of them to the engine singleton, turning a uid
 * into a UserContext where the engine needs one. Lookups read the task table through the runtime
 * DAO: getInstanceById may return null, while working accepts only a task that is still active and
 * throws otherwise. cancelTaskAll runs a query built by query() and then cancels each task it
 * finds. getParticipants first requires the process instance to exist before it asks the engine.
 */
package com.evvalio.sdk.local.api.internal;

import java.util.List;

import com.evvalio.bpms.bpmn.engine.TaskAPIManager;
import com.evvalio.bpms.bpmn.engine.core.delegate.SimulationPath;
import com.evvalio.bpms.bpmn.engine.dao.ProcessRuntimeDaoFactory;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.HistoryTaskInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.exception.AWSObjectNotFindException;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.TaskAPI;
import com.evvalio.sdk.local.api.TaskQueryAPI;

/**
 * The task API on the process engine (TaskAPIManager) and the task tables.
 */
public class TaskAPIImpl implements TaskAPI {

	/**
	 * The engine is fetched on each call rather than kept in a field.
	 */
	private static TaskAPIManager engine() {
		return TaskAPIManager.getInstance();
	}

	/**
	 * Used where an operation must act on a running task. getInstanceOfActive returns null both
	 * for an unknown id and for a finished task, and both cases end in AWSObjectNotFindException.
	 */
	private TaskInstance working(String taskInstId) {
		TaskInstance taskInst = ProcessRuntimeDaoFactory.createTaskInstance().getInstanceOfActive(taskInstId);
		if (taskInst == null) {
			throw new AWSObjectNotFindException("任务实例不存在或已结束。taskInstId:" + taskInstId);
		}
		return taskInst;
	}

	@Override
	public TaskQueryAPI query() {
		return new TaskQueryAPIImpl();
	}

	@Override
	public TaskInstance getInstanceById(String taskInstId) {
		// Unlike working, this may return a task that is no longer active, and a null result is
		// passed on to the caller.
		return ProcessRuntimeDaoFactory.createTaskInstance().getInstance(taskInstId);
	}

	@Override
	public TaskInstance getTaskInstance(String taskInstId) {
		return getInstanceById(taskInstId);
	}

	@Override
	public boolean isClaimTask(TaskInstance taskInst) {
		return engine().isClaimTask(taskInst);
	}

	@Override
	public TaskInstance claimTask(String taskInstId, String uid) {
		return engine().claimTask(taskInstId, uid);
	}

	@Override
	public void cancelTask(TaskInstance taskInst, String uid, String reason) {
		engine().cancelTask(taskInst, UserContext.fromUID(uid), reason);
	}

	@Override
	public void cancelTaskAll(String processInstId, String activityDefId, String uid, String reason) {
		UserContext me = UserContext.fromUID(uid);
		// Every task of the activity in the process instance is cancelled in turn with the same
		// user and reason; when the query finds none, nothing is done.
		for (TaskInstance taskInst : query().processInstId(processInstId).activityDefId(activityDefId).list()) {
			engine().cancelTask(taskInst, me, reason);
		}
	}

	@Override
	public boolean deleteTask(TaskInstance taskInst, UserContext me) {
		return engine().deleteTask(taskInst, me);
	}

	@Override
	public boolean deleteTask(String taskInstId, String uid) {
		// Requires an active task, so a finished or unknown id throws before the engine is called.
		return deleteTask(working(taskInstId), UserContext.fromUID(uid));
	}

	@Override
	public boolean suspend(TaskInstance taskInst) {
		return engine().suspend(taskInst);
	}

	@Override
	public boolean resume(TaskInstance taskInst) {
		return engine().resume(taskInst);
	}

	@Override
	public TaskInstance undoTask(String taskInstId, String uid, String reason) {
		return engine().undoTask(taskInstId, UserContext.fromUID(uid), reason);
	}

	@Override
	public HistoryTaskInstance findUserTaskByPrePath(String taskInstId) {
		// Looks the task up without the active check; only a task that is not found at all throws.
		TaskInstance taskInst = getTaskInstance(taskInstId);
		if (taskInst == null) {
			throw new AWSObjectNotFindException("任务实例不存在。taskInstId:" + taskInstId);
		}
		return ProcessRuntimeDaoFactory.createTaskInstance().findUserTaskByPrePath(taskInst);
	}

	@Override
	public String getParticipants(String uid, String processInstId, String taskInstId, String activityDefId) {
		ProcessInstance processInst = SDK.getProcessAPI().getInstanceById(processInstId);
		if (processInst == null) {
			throw new AWSObjectNotFindException("流程实例不存在。processInstId:" + processInstId);
		}
		// A null or empty taskInstId passes null as the task. A non-empty id that is not found
		// also passes null, because getTaskInstance does not throw.
		TaskInstance taskInst = taskInstId == null || taskInstId.length() == 0 ? null : getTaskInstance(taskInstId);
		return engine().getParticipants(UserContext.fromUID(uid), processInst, taskInst, activityDefId);
	}

	@Override
	public List<SimulationPath> simulationNextPath(UserContext me, ProcessInstance processInst, TaskInstance taskInst) {
		return engine().simulationNextPath(me, processInst, taskInst);
	}
}
