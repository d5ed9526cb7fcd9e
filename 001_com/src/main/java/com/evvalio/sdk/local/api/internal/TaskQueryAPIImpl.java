/*
 * Builds a chained query over the active task table. Most filters append a column condition right
 * away, but the performer filters only store state. target, supportClaimTask and
 * supportDelegateTask set fields that prepareCompounds later joins into one OR-ed condition, so
 * these three can be called in any order before the query runs. Rows are mapped by the task DAO's
 * mapper, which receives the history flag that marked supplies for each row. The list and first
 * methods come from AbstRuntimeQuery.
 */
package com.evvalio.sdk.local.api.internal;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.evvalio.bpms.bpmn.engine.dao.ProcessRuntimeDaoFactory;
import com.evvalio.bpms.bpmn.engine.dao.TaskInstanceExec;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.commons.security.delegation.model.DelegationModel;
import com.evvalio.bpms.commons.security.delegation.model.DelegationScopeModel;
import com.evvalio.bpms.org.cache.DepartmentCache;
import com.evvalio.bpms.org.cache.RoleCache;
import com.evvalio.bpms.org.cache.TeamCache;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.RoleModel;
import com.evvalio.bpms.org.model.TeamModel;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.TaskQueryAPI;

/**
 * A query on the working tasks (WFC_TASK).
 * <p>
 * CLAIMTYPE of a task: 0 a task of its performer, 1 waiting to be claimed by a department, 2 by a
 * role, 3 by a team (CLAIMRESOURCEID names it), -1 no performer was found (the administrator's).
 * CONTROLSTATE: active, suspend, error. TASKSTATE: 1 to do, 2 to read, 11 ad-hoc.
 */
public class TaskQueryAPIImpl extends AbstRuntimeQuery<TaskQueryAPI, TaskInstance> implements TaskQueryAPI {
	/**
	 * The uid whose own tasks are wanted; when it is null, this field adds no TARGET condition.
	 */
	private String target;
	/**
	 * The uid whose departments, roles and teams decide which waiting claim tasks are included.
	 */
	private String claimUser;
	/**
	 * Has an effect only together with target.
	 */
	private boolean delegate;

	@Override
	protected String getTable() {
		return TaskInstanceExec.ENTITY_ACTIVE;
	}

	@Override
	protected RowMapper<TaskInstance> rowMapper() {
		// The DAO is created once per mapper and shared by every row it maps.
		final TaskInstanceExec exec = ProcessRuntimeDaoFactory.createTaskInstance();
		return marked(new MarkedRowMapper<TaskInstance>() {
			@Override
			public TaskInstance mapRow(ResultSet rs, int rowNum, boolean history) throws SQLException {
				return exec.new TaskInstanceMapper(history).mapRow(rs, rowNum);
			}
		});
	}

	/**
	 * The performer condition: the tasks of the target, with the tasks the claim user may claim
	 * and the tasks delegated to the target.
	 */
	@Override
	protected void prepareCompounds() {
		// With neither performer field set, no condition is added at all, so supportDelegateTask
		// on its own changes nothing.
		if (target == null && claimUser == null) {
			return;
		}
		StringBuilder clause = new StringBuilder();
		List<Object> values = new ArrayList<Object>();
		// The parts are joined with OR. For example, target u1 and a claim user in department d1
		// give "TARGET = ? OR (CLAIMTYPE = 1 AND CLAIMRESOURCEID IN ?)" with the values u1 and
		// [d1].
		if (target != null) {
			clause.append("TARGET = ?");
			values.add(target);
		}
		if (claimUser != null) {
			// The claim user's department, role and team ids are read from the organization
			// caches; a group with no ids adds no clause.
			List<String> departments = new ArrayList<String>();
			for (DepartmentModel d : DepartmentCache.getListByUser(claimUser)) {
				departments.add(d.getId());
			}
			List<String> roles = new ArrayList<String>();
			for (RoleModel r : RoleCache.getListByUser(claimUser)) {
				roles.add(r.getId());
			}
			List<String> teams = new ArrayList<String>();
			for (TeamModel t : TeamCache.getListByUser(claimUser)) {
				teams.add(t.getId());
			}
			appendClaim(clause, values, 1, departments);
			appendClaim(clause, values, 2, roles);
			appendClaim(clause, values, 3, teams);
		}
		if (delegate && target != null) {
			// Reads the valid delegations in which the target is the delegate; a null list is
			// treated as none.
			List<DelegationModel> delegations = SDK.getDelegationAPI().getListOfValidByDelegateUser(target);
			if (delegations != null) {
				for (DelegationModel d : delegations) {
					// A delegation whose applicant is the target itself is skipped, because the
					// first TARGET = ? clause already covers that user's tasks.
					if (d.getApplicantUser().equals(target)) {
						continue;
					}
					// Scope type 0 takes every task of the applicant begun inside the delegation
					// window. Type 1 takes only the tasks of the listed process definitions, and
					// any other type adds nothing.
					if ("0".equals(d.getScopeType())) {
						or(clause).append("(TARGET = ? AND BEGINTIME >= ? AND BEGINTIME <= ?)");
						values.add(d.getApplicantUser());
						values.add(d.getBeginTime());
						values.add(d.getEndTime());
					} else if ("1".equals(d.getScopeType())) {
						List<String> defs = new ArrayList<String>();
						for (DelegationScopeModel s : d.getScope()) {
							defs.add(s.getResourceId());
						}
						// A type 1 delegation with an empty scope adds no clause.
						if (!defs.isEmpty()) {
							or(clause).append("(TARGET = ? AND PROCESSDEFID IN ? AND BEGINTIME >= ? AND BEGINTIME <= ?)");
							values.add(d.getApplicantUser());
							values.add(defs);
							values.add(d.getBeginTime());
							values.add(d.getEndTime());
						}
					}
				}
			}
		}
		// When every part came out empty, for example a claim user with no department, role or
		// team and no target, the always-false condition makes the query return no tasks instead
		// of dropping the performer filter.
		if (clause.length() == 0) {
			clause.append("1 <> 1");
		}
		// The whole OR group goes in as one compound, with its values in clause order; a
		// placeholder and its value must therefore always be appended together.
		addCompound(clause.toString(), values.toArray());
	}

	/**
	 * Adds the OR separator only after an earlier part, so the first part has no leading OR.
	 */
	private static StringBuilder or(StringBuilder clause) {
		if (clause.length() > 0) {
			clause.append(" OR ");
		}
		return clause;
	}

	private static void appendClaim(StringBuilder clause, List<Object> values, int claimType, List<String> ids) {
		if (ids.isEmpty()) {
			return;
		}
		// The claim type is written into the SQL as a literal number chosen by this class (1, 2 or
		// 3), while the id list is bound as a value.
		or(clause).append("(CLAIMTYPE = ").append(claimType).append(" AND CLAIMRESOURCEID IN ?)");
		values.add(ids);
	}

	@Override
	public TaskQueryAPI ids(List<String> ids) {
		return addQuery("ID IN", ids);
	}

	@Override
	public TaskQueryAPI processInstId(String processInstId) {
		return addQuery("PROCESSINSTID =", processInstId);
	}

	@Override
	public TaskQueryAPI parentTaskInstId(String parentTaskInstId) {
		return addQuery("PARENTTASKINSTID =", parentTaskInstId);
	}

	@Override
	public TaskQueryAPI processDefId(String processDefId) {
		return addQuery("PROCESSDEFID =", processDefId);
	}

	@Override
	public TaskQueryAPI processDefVerId(String processDefVerId) {
		return addQuery("PROCESSDEFVERID =", processDefVerId);
	}

	@Override
	public TaskQueryAPI processGroupId(String processGroupId) {
		return addQuery("PROCESSGROUPID =", processGroupId);
	}

	@Override
	public TaskQueryAPI processGroupIds(List<String> processGroupIds) {
		// A null or empty list matches no tasks rather than every group.
		if (processGroupIds == null || processGroupIds.isEmpty()) {
			return addQuery("1 <> 1", null);
		}
		return addQuery("PROCESSGROUPID IN", processGroupIds);
	}

	@Override
	public TaskQueryAPI activityDefId(String activityDefId) {
		return addQuery("ACTIVITYDEFID =", activityDefId);
	}

	@Override
	public TaskQueryAPI activityType(String activityType) {
		return addQuery("ACTIVITYTYPE =", activityType);
	}

	@Override
	public TaskQueryAPI target(String uid) {
		this.target = uid;
		return this;
	}

	@Override
	public TaskQueryAPI owner(String uid) {
		return addQuery("OWNER =", uid);
	}

	@Override
	public TaskQueryAPI titleLike(String title) {
		// The title is used as given, so callers must add their own wildcards.
		return addQuery("TASKTITLE LIKE", title);
	}

	@Override
	public TaskQueryAPI taskState(int taskState) {
		return addQuery("TASKSTATE =", taskState);
	}

	@Override
	public TaskQueryAPI controlState(String controlState) {
		return addQuery("CONTROLSTATE =", controlState);
	}

	/**
	 * Tasks begun at or before the date (the date lies after their begin).
	 */
	@Override
	public TaskQueryAPI beginAfter(Date date) {
		return addQuery("BEGINTIME <=", new java.sql.Timestamp(date.getTime()));
	}

	/**
	 * Tasks begun at or after the date (the date lies before their begin).
	 */
	@Override
	public TaskQueryAPI beginBefore(Date date) {
		return addQuery("BEGINTIME >=", new java.sql.Timestamp(date.getTime()));
	}

	@Override
	public TaskQueryAPI read(boolean read) {
		// The condition text stands alone and binds no value.
		return addQuery(read ? "READTIME IS NOT NULL" : "READTIME IS NULL", null);
	}

	@Override
	public TaskQueryAPI filterTrash(boolean filterTrash) {
		if (filterTrash) {
			// Rows with ISTRASH null count as not in the trash; passing false adds no condition.
			return addQuery("(ISTRASH = 0 OR ISTRASH IS NULL)", null);
		}
		return this;
	}

	@Override
	public TaskQueryAPI lessThanSecurityLevel(int securityLevel) {
		// Tasks with no security layer pass, as well as those whose layer is at or below the given
		// level.
		return addCompound("SECURITYLAYER IS NULL OR SECURITYLAYER <= ?", securityLevel);
	}

	@Override
	public TaskQueryAPI activeTask() {
		return addQuery("CONTROLSTATE =", "active");
	}

	@Override
	public TaskQueryAPI suspendedTask() {
		return addQuery("CONTROLSTATE =", "suspend");
	}

	@Override
	public TaskQueryAPI erroredTask() {
		return addQuery("CONTROLSTATE =", "error");
	}

	@Override
	public TaskQueryAPI userTask() {
		return addQuery("ACTIVITYTYPE =", "userTask");
	}

	@Override
	public TaskQueryAPI userTaskOfWorking() {
		// Working user tasks exclude TASKSTATE 2 (to read) and keep to-do tasks and the other
		// states.
		return userTask().addQuery("TASKSTATE <>", 2);
	}

	@Override
	public TaskQueryAPI supportClaimTask(String uid) {
		this.claimUser = uid;
		return this;
	}

	@Override
	public TaskQueryAPI supportDelegateTask() {
		this.delegate = true;
		return this;
	}

	@Override
	public TaskQueryAPI claimToDepartment(String departmentId) {
		return claimTo(1, departmentId);
	}

	@Override
	public TaskQueryAPI claimToRole(String roleId) {
		return claimTo(2, roleId);
	}

	@Override
	public TaskQueryAPI claimToTeam(String teamId) {
		return claimTo(3, teamId);
	}

	@Override
	public TaskQueryAPI claimToAdministrator() {
		return addQuery("CLAIMTYPE =", -1);
	}

	private TaskQueryAPI claimTo(int claimType, String resourceId) {
		// A null or empty resource id filters on the claim type alone, so claimToRole(null) gives
		// every task waiting to be claimed by any role.
		addQuery("CLAIMTYPE =", claimType);
		if (!UtilString.isEmpty(resourceId)) {
			addQuery("CLAIMRESOURCEID =", resourceId);
		}
		return this;
	}

	@Override
	public TaskQueryAPI IOBD(String id) {
		return addQuery("IOBD =", id);
	}

	@Override
	public TaskQueryAPI IOC(String id) {
		return addQuery("IOC =", id);
	}

	@Override
	public TaskQueryAPI IOR(String id) {
		return addQuery("IOR =", id);
	}

	@Override
	public TaskQueryAPI IOS(String id) {
		return addQuery("IOS =", id);
	}

	@Override
	public TaskQueryAPI orderByBeginTime() {
		return orderBy("BEGINTIME");
	}

	@Override
	public TaskInstance detailById(String taskInstId) {
		// The id condition is added to any conditions already set, so earlier filters still apply
		// to this lookup.
		addQuery("ID =", taskInstId);
		return first();
	}
}
