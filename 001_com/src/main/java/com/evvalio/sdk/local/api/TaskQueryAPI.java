/*
 * Declares a chainable query on task instances, in the same style as ProcessQueryAPI: each
 * condition returns the query, Query fixes TaskInstance as the record type, and SADSupport adds
 * archive partitions. The conditions fall into groups: process and activity identifiers, the users
 * involved, dates and flags, task state, claim targets and IoX values. supportClaimTask and
 * supportDelegateTask bring further tasks of the target user into the result. detailById returns
 * one task and ends the chain.
 */
package com.evvalio.sdk.local.api;

import java.util.Date;
import java.util.List;

import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.commons.query.Query;

/**
 * A query on the working task instances. Conditions add up (AND).
 */
public interface TaskQueryAPI extends Query<TaskQueryAPI, TaskInstance>, SADSupport<TaskQueryAPI> {

	public TaskQueryAPI ids(List<String> ids);

	/**
	 * Process identifiers here mirror those of ProcessQueryAPI, so the same ids narrow both
	 * queries alike.
	 */
	public TaskQueryAPI processInstId(String processInstId);

	public TaskQueryAPI parentTaskInstId(String parentTaskInstId);

	public TaskQueryAPI processDefId(String processDefId);

	public TaskQueryAPI processDefVerId(String processDefVerId);

	public TaskQueryAPI processGroupId(String processGroupId);

	public TaskQueryAPI processGroupIds(List<String> processGroupIds);

	public TaskQueryAPI activityDefId(String activityDefId);

	public TaskQueryAPI activityType(String activityType);

	/**
	 * Tasks whose performer is the user.
	 */
	public TaskQueryAPI target(String uid);

	/**
	 * Tasks whose owner (the user who sent them) is the user.
	 */
	public TaskQueryAPI owner(String uid);

	public TaskQueryAPI titleLike(String title);

	/**
	 * The task state is an int, while the control state is a String; the two are separate filters.
	 */
	public TaskQueryAPI taskState(int taskState);

	public TaskQueryAPI controlState(String controlState);

	/**
	 * Tasks begun at or before the date.
	 */
	public TaskQueryAPI beginAfter(Date date);

	/**
	 * Tasks begun at or after the date.
	 */
	public TaskQueryAPI beginBefore(Date date);

	public TaskQueryAPI read(boolean read);

	/**
	 * Leaves out (true) the tasks of instances in the recycle bin.
	 */
	public TaskQueryAPI filterTrash(boolean filterTrash);

	public TaskQueryAPI lessThanSecurityLevel(int securityLevel);

	/**
	 * Shortcuts for the common task states; each adds one condition like the others.
	 */
	public TaskQueryAPI activeTask();

	public TaskQueryAPI suspendedTask();

	public TaskQueryAPI erroredTask();

	/**
	 * User tasks only.
	 */
	public TaskQueryAPI userTask();

	/**
	 * User tasks a user works on (not yet claimed tasks and notifications left out).
	 */
	public TaskQueryAPI userTaskOfWorking();

	/**
	 * With the tasks the user may claim (those waiting for a department, role or team of the user).
	 */
	public TaskQueryAPI supportClaimTask(String uid);

	/**
	 * With the tasks of the users who delegated their work to the target.
	 */
	public TaskQueryAPI supportDelegateTask();

	/**
	 * Tasks waiting to be claimed by a department (of the id, or any department if null).
	 */
	public TaskQueryAPI claimToDepartment(String departmentId);

	/**
	 * Same form as claimToDepartment, for a role id or a team id.
	 */
	public TaskQueryAPI claimToRole(String roleId);

	public TaskQueryAPI claimToTeam(String teamId);

	/**
	 * Tasks that no performer could be found for, handed to the administrator.
	 */
	public TaskQueryAPI claimToAdministrator();

	/**
	 * IoX filters with the same shape as in ProcessQueryAPI.
	 */
	public TaskQueryAPI IOBD(String id);

	public TaskQueryAPI IOC(String id);

	public TaskQueryAPI IOR(String id);

	public TaskQueryAPI IOS(String id);

	/**
	 * The only ordering offered by this query.
	 */
	public TaskQueryAPI orderByBeginTime();

	public TaskInstance detailById(String taskInstId);
}
