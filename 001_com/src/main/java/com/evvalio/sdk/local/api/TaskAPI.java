/*
 * Operations on task instances. Most take either a TaskInstance or its id, together with the
 * acting user. A caller usually finds tasks through query(), checks isClaimTask before calling
 * claimTask, and afterwards works with the task that claimTask or undoTask returns rather than the
 * one it passed in. The participant and simulation methods report what the process would do
 * without running it.
 */
package com.evvalio.sdk.local.api;

import java.util.List;

import com.evvalio.bpms.bpmn.engine.core.delegate.SimulationPath;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.HistoryTaskInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.server.UserContext;

/**
 * Task instances: reading, claiming, canceling, suspending, undoing.
 */
public interface TaskAPI {

	/**
	 * A query on the working task instances.
	 */
	public TaskQueryAPI query();

	/**
	 * The task instance of an id, working or history (a HistoryTaskInstance), null if there is none.
	 */
	public TaskInstance getInstanceById(String taskInstId);

	/**
	 * As getInstanceById.
	 */
	public TaskInstance getTaskInstance(String taskInstId);

	/**
	 * Whether the task waits to be claimed by one of several users.
	 */
	public boolean isClaimTask(TaskInstance taskInst);

	/**
	 * A user claims a claimable task; the other candidates' tasks are removed.
	 *
	 * @return the task of the user
	 */
	public TaskInstance claimTask(String taskInstId, String uid);

	/**
	 * Cancels a working task.
	 */
	public void cancelTask(TaskInstance taskInst, String uid, String reason);

	/**
	 * Cancels all working tasks of an activity of a process instance.
	 */
	public void cancelTaskAll(String processInstId, String activityDefId, String uid, String reason);

	/**
	 * The two deletion forms differ only in how the user is given: a full UserContext or just the
	 * uid. Both report the outcome as a boolean.
	 */
	public boolean deleteTask(TaskInstance taskInst, UserContext me);

	public boolean deleteTask(String taskInstId, String uid);

	/**
	 * suspend and resume are a pair acting on the same TaskInstance; each boolean is the outcome
	 * of its call.
	 */
	public boolean suspend(TaskInstance taskInst);

	public boolean resume(TaskInstance taskInst);

	/**
	 * Takes back a task the user completed, while the next tasks are unread.
	 *
	 * @return the task given back to the user
	 */
	public TaskInstance undoTask(String taskInstId, String uid, String reason);

	/**
	 * The user task that led to a (non-user) task.
	 */
	public HistoryTaskInstance findUserTaskByPrePath(String taskInstId);

	/**
	 * The performers of an activity as the process would work them out, accounts separated by a space.
	 */
	public String getParticipants(String uid, String processInstId, String taskInstId, String activityDefId);

	/**
	 * The paths the process would take from the task, without running it.
	 */
	public List<SimulationPath> simulationNextPath(UserContext me, ProcessInstance processInst, TaskInstance taskInst);
}
