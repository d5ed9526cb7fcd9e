/*
 * Drives the life of process instances. createProcessInstance builds an instance that is not yet
 * started, and start runs it and returns a ProcessExecuteQuery; createBOProcessInstance instead
 * starts its instance at once. After that, suspend and resume pause and continue an instance,
 * while cancel, terminate and delete end it. restart, reactivate and remindMailById act on
 * instances that are running or ended. Most actions have an object form and a by-id form that
 * takes the user's account instead of a UserContext.
 */
package com.evvalio.sdk.local.api;

import java.util.Map;

import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.server.UserContext;

/**
 * Process instances: creating, starting, suspending, canceling, terminating, deleting.
 */
public interface ProcessAPI {

	/**
	 * The process instance of an id, null if there is none.
	 */
	public ProcessInstance getInstanceById(String processInstId);

	/**
	 * Creates an instance of a process (not started yet).
	 */
	public ProcessInstance createProcessInstance(String processDefId, String uid, String title);

	/**
	 * Creates an instance of a process for a user acting in a department and role.
	 *
	 * @param vars initial process variables, may be null
	 */
	public ProcessInstance createProcessInstance(String processDefId, String uid, String departmentId, String roleId, String title, Map<String, Object> vars);

	/**
	 * Creates the instance that holds the records of a BO data window (data scheme), started at once.
	 */
	public ProcessInstance createBOProcessInstance(String processDefId, String uid, String title);

	/**
	 * Follows createProcessInstance, since the instance it creates does not run before this call.
	 */
	public ProcessExecuteQuery start(ProcessInstance processInst);

	/**
	 * Starts at the named start event, where the one-argument form names none.
	 */
	public ProcessExecuteQuery start(ProcessInstance processInst, String startEventId);

	public boolean suspend(ProcessInstance processInst);

	public boolean resume(ProcessInstance processInst);

	/**
	 * cancel and terminate take the acting user as a UserContext; terminateById names the instance
	 * and the user by id.
	 */
	public void cancel(ProcessInstance processInst, UserContext me);

	public void terminate(ProcessInstance processInst, UserContext me);

	public void terminateById(String processInstId, String uid);

	/**
	 * delete and deleteById answer with a boolean, where cancel and terminate return nothing.
	 */
	public boolean delete(ProcessInstance processInst, UserContext me);

	public boolean deleteById(String processInstId, String uid);

	/**
	 * Runs an instance again from its start.
	 */
	public void restart(ProcessInstance processInst, String reason);

	/**
	 * Runs an instance again from its start; returns the first task.
	 */
	public TaskInstance restartById(String processInstId, String reason);

	/**
	 * Brings an ended instance back to life at an activity.
	 */
	public void reactivate(ProcessInstance processInst, String activityDefId, boolean isClearHistory, String uid, String targetUid, String reason);

	/**
	 * Sends a reminder mail to the performers of the working tasks of an instance.
	 */
	public void remindMailById(String uid, String processInstId);
}
