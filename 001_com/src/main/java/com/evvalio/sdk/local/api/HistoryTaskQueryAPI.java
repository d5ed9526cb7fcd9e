/*
 * Builds a query on task instances by chaining filters, ordering and the SADSupport options, then
 * reads HistoryTaskInstance results through the Query methods it extends. The filters fall into
 * groups. Some select by id or by process instance, definition, version or group. Others select by
 * activity, or by user, as target, owner or claim to a department, role or team. The rest select
 * by title, state, begin time, security level and kind of task. Every call returns a
 * HistoryTaskQueryAPI, so calls chain.
 */
package com.evvalio.sdk.local.api;

import java.util.Date;
import java.util.List;

import com.evvalio.bpms.bpmn.engine.model.run.delegate.HistoryTaskInstance;
import com.evvalio.bpms.commons.query.Query;

/**
 * A query on the history (completed) task instances. Conditions add up (AND). With supportUnion
 * the working tasks are read too.
 */
public interface HistoryTaskQueryAPI extends Query<HistoryTaskQueryAPI, HistoryTaskInstance>, SADSupport<HistoryTaskQueryAPI> {

	/**
	 * Limits the tasks to those whose id is in the list.
	 */
	public HistoryTaskQueryAPI ids(List<String> ids);

	public HistoryTaskQueryAPI processInstId(String processInstId);

	public HistoryTaskQueryAPI parentTaskInstId(String parentTaskInstId);

	public HistoryTaskQueryAPI processDefId(String processDefId);

	public HistoryTaskQueryAPI processDefVerId(String processDefVerId);

	public HistoryTaskQueryAPI processGroupId(String processGroupId);

	/**
	 * List form of processGroupId, for tasks of any of several groups.
	 */
	public HistoryTaskQueryAPI processGroupIds(List<String> processGroupIds);

	public HistoryTaskQueryAPI activityDefId(String activityDefId);

	public HistoryTaskQueryAPI activityType(String activityType);

	/**
	 * target and owner each take a user account.
	 */
	public HistoryTaskQueryAPI target(String uid);

	public HistoryTaskQueryAPI owner(String uid);

	public HistoryTaskQueryAPI titleLike(String title);

	/**
	 * taskState takes an int code, while controlState takes a string code.
	 */
	public HistoryTaskQueryAPI taskState(int taskState);

	public HistoryTaskQueryAPI controlState(String controlState);

	/**
	 * Tasks begun at or before the date.
	 */
	public HistoryTaskQueryAPI beginAfter(Date date);

	/**
	 * Tasks begun at or after the date.
	 */
	public HistoryTaskQueryAPI beginBefore(Date date);

	/**
	 * Filters on an int security level.
	 */
	public HistoryTaskQueryAPI lessThanSecurityLevel(int securityLevel);

	/**
	 * Tasks that were completed (not canceled).
	 */
	public HistoryTaskQueryAPI completedTask();

	public HistoryTaskQueryAPI userTask();

	public HistoryTaskQueryAPI userTaskOfWorking();

	public HistoryTaskQueryAPI claimToDepartment(String departmentId);

	public HistoryTaskQueryAPI claimToRole(String roleId);

	public HistoryTaskQueryAPI claimToTeam(String teamId);

	/**
	 * IOBD, IOC, IOR and IOS each add one condition on the id they take.
	 */
	public HistoryTaskQueryAPI IOBD(String id);

	public HistoryTaskQueryAPI IOC(String id);

	public HistoryTaskQueryAPI IOR(String id);

	public HistoryTaskQueryAPI IOS(String id);

	/**
	 * Orders by a column of the task table.
	 */
	public HistoryTaskQueryAPI orderBy(String column);

	/**
	 * orderByBeginTime and orderByEndTime are fixed forms of orderBy.
	 */
	public HistoryTaskQueryAPI orderByBeginTime();

	public HistoryTaskQueryAPI orderByEndTime();
}
