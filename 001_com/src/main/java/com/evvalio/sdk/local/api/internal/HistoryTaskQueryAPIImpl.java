/*
 * Builds filtered queries over history tasks on top of AbstRuntimeQuery. The base class learns
 * which table to read, that it is a history table, and which working table may join a union;
 * rowMapper turns each fetched row into a HistoryTaskInstance. Each filter method adds one
 * condition through addQuery or addCompound and returns the query, so filters chain in any order
 * before the base class runs it. Ordering goes through the base orderBy, the public form only
 * after its column name passes a check.
 */
package com.evvalio.sdk.local.api.internal;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import com.evvalio.bpms.bpmn.engine.dao.ProcessRuntimeDaoFactory;
import com.evvalio.bpms.bpmn.engine.dao.TaskInstanceExec;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.HistoryTaskInstance;
import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.api.HistoryTaskQueryAPI;

/**
 * A query on the history tasks (WFH_TASK); with supportUnion, on the working tasks (WFC_TASK) and
 * the archive partitions too. The column meanings are those of TaskQueryAPIImpl; CONTROLSTATE of a
 * history task is complete or cancel.
 */
public class HistoryTaskQueryAPIImpl extends AbstRuntimeQuery<HistoryTaskQueryAPI, HistoryTaskInstance> implements HistoryTaskQueryAPI {

	@Override
	protected String getTable() {
		return TaskInstanceExec.ENTITY_HISTORY;
	}

	@Override
	protected boolean isHistoryTable() {
		return true;
	}

	@Override
	protected String[] getUnionWorkingTables() {
		return new String[] { TaskInstanceExec.ENTITY_ACTIVE };
	}

	@Override
	protected RowMapper<HistoryTaskInstance> rowMapper() {
		// One TaskInstanceExec is made per rowMapper() call and shared by every row the mapper
		// reads; each row gets a new HistoryTaskInstanceMapper on it, built with that row's
		// history flag.
		final TaskInstanceExec exec = ProcessRuntimeDaoFactory.createTaskInstance();
		return marked(new MarkedRowMapper<HistoryTaskInstance>() {
			@Override
			public HistoryTaskInstance mapRow(ResultSet rs, int rowNum, boolean history) throws SQLException {
				// Every row is read as a history task record; a working task of a union keeps
				// isHistoryTask() false.
				return exec.new HistoryTaskInstanceMapper(history).mapRow(rs, rowNum);
			}
		});
	}

	@Override
	public HistoryTaskQueryAPI ids(List<String> ids) {
		return addQuery("ID IN", ids);
	}

	@Override
	public HistoryTaskQueryAPI processInstId(String processInstId) {
		return addQuery("PROCESSINSTID =", processInstId);
	}

	@Override
	public HistoryTaskQueryAPI parentTaskInstId(String parentTaskInstId) {
		return addQuery("PARENTTASKINSTID =", parentTaskInstId);
	}

	@Override
	public HistoryTaskQueryAPI processDefId(String processDefId) {
		return addQuery("PROCESSDEFID =", processDefId);
	}

	@Override
	public HistoryTaskQueryAPI processDefVerId(String processDefVerId) {
		return addQuery("PROCESSDEFVERID =", processDefVerId);
	}

	@Override
	public HistoryTaskQueryAPI processGroupId(String processGroupId) {
		return addQuery("PROCESSGROUPID =", processGroupId);
	}

	@Override
	public HistoryTaskQueryAPI processGroupIds(List<String> processGroupIds) {
		// A null or empty list becomes the condition 1 <> 1, which no row meets, so the query
		// returns no tasks rather than dropping the group filter.
		if (processGroupIds == null || processGroupIds.isEmpty()) {
			return addQuery("1 <> 1", null);
		}
		return addQuery("PROCESSGROUPID IN", processGroupIds);
	}

	@Override
	public HistoryTaskQueryAPI activityDefId(String activityDefId) {
		// no activity named: no condition (a null value would leave the bare clause)
		return activityDefId == null ? self() : addQuery("ACTIVITYDEFID =", activityDefId);
	}

	@Override
	public HistoryTaskQueryAPI activityType(String activityType) {
		return addQuery("ACTIVITYTYPE =", activityType);
	}

	@Override
	public HistoryTaskQueryAPI target(String uid) {
		return addQuery("TARGET =", uid);
	}

	@Override
	public HistoryTaskQueryAPI owner(String uid) {
		return addQuery("OWNER =", uid);
	}

	@Override
	public HistoryTaskQueryAPI titleLike(String title) {
		// The title is passed as given and no % wildcards are added here, so a caller wanting a
		// part match puts them in itself.
		return addQuery("TASKTITLE LIKE", title);
	}

	@Override
	public HistoryTaskQueryAPI taskState(int taskState) {
		return addQuery("TASKSTATE =", taskState);
	}

	@Override
	public HistoryTaskQueryAPI controlState(String controlState) {
		return addQuery("CONTROLSTATE =", controlState);
	}

	/**
	 * Tasks begun at or before the date (the date lies after their begin).
	 */
	@Override
	public HistoryTaskQueryAPI beginAfter(Date date) {
		// The date becomes a java.sql.Timestamp of the same milliseconds; a null date throws
		// NullPointerException here, before any condition is added.
		return addQuery("BEGINTIME <=", new java.sql.Timestamp(date.getTime()));
	}

	/**
	 * Tasks begun at or after the date (the date lies before their begin).
	 */
	@Override
	public HistoryTaskQueryAPI beginBefore(Date date) {
		return addQuery("BEGINTIME >=", new java.sql.Timestamp(date.getTime()));
	}

	@Override
	public HistoryTaskQueryAPI lessThanSecurityLevel(int securityLevel) {
		// A task with no security layer always passes; otherwise its layer must not exceed the
		// level. With level 3, layers NULL, 1 and 3 match and 4 does not.
		return addCompound("SECURITYLAYER IS NULL OR SECURITYLAYER <= ?", securityLevel);
	}

	@Override
	public HistoryTaskQueryAPI completedTask() {
		return addQuery("CONTROLSTATE =", "complete");
	}

	@Override
	public HistoryTaskQueryAPI userTask() {
		return addQuery("ACTIVITYTYPE =", "userTask");
	}

	@Override
	public HistoryTaskQueryAPI userTaskOfWorking() {
		// Both conditions go on this same query: the userTask filter, then exclusion of tasks
		// whose TASKSTATE is 2.
		return userTask().addQuery("TASKSTATE <>", 2);
	}

	@Override
	public HistoryTaskQueryAPI claimToDepartment(String departmentId) {
		return claimTo(1, departmentId);
	}

	@Override
	public HistoryTaskQueryAPI claimToRole(String roleId) {
		return claimTo(2, roleId);
	}

	@Override
	public HistoryTaskQueryAPI claimToTeam(String teamId) {
		return claimTo(3, teamId);
	}

	/**
	 * The claim kind is fixed by the caller (department 1, role 2, team 3). A null or empty
	 * resource id leaves only the claim type, so tasks claimed to any resource of that kind match.
	 */
	private HistoryTaskQueryAPI claimTo(int claimType, String resourceId) {
		addQuery("CLAIMTYPE =", claimType);
		if (!UtilString.isEmpty(resourceId)) {
			addQuery("CLAIMRESOURCEID =", resourceId);
		}
		return this;
	}

	@Override
	public HistoryTaskQueryAPI IOBD(String id) {
		return addQuery("IOBD =", id);
	}

	@Override
	public HistoryTaskQueryAPI IOC(String id) {
		return addQuery("IOC =", id);
	}

	@Override
	public HistoryTaskQueryAPI IOR(String id) {
		return addQuery("IOR =", id);
	}

	@Override
	public HistoryTaskQueryAPI IOS(String id) {
		return addQuery("IOS =", id);
	}

	/**
	 * Orders by a column of the task table; the name must be a plain column name.
	 */
	@Override
	public HistoryTaskQueryAPI orderBy(String column) {
		// Only a letter or underscore followed by letters, digits or underscores passes: "ENDTIME"
		// is accepted, while "ENDTIME DESC", "1" or null throw IllegalArgumentException before the
		// base orderBy is reached.
		if (column == null || !column.matches("[A-Za-z_][A-Za-z0-9_]*")) {
			throw new IllegalArgumentException("order column: " + column);
		}
		return super.orderBy(column);
	}

	@Override
	public HistoryTaskQueryAPI orderByBeginTime() {
		// The base orderBy is called directly because the column name is fixed and needs no check.
		return super.orderBy("BEGINTIME");
	}

	@Override
	public HistoryTaskQueryAPI orderByEndTime() {
		return super.orderBy("ENDTIME");
	}
}
