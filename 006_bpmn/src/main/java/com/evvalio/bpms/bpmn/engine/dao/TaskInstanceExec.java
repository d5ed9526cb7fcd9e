/*
 * Keeps task instances in two tables with the same columns. Open tasks are written, updated and
 * queried in WFC_TASK, and moveToHistory deletes a row there and writes it, with an end time, into
 * WFH_TASK. One parameter map (toParaMap) serves insert, update and the move, and one row reader
 * (fill) serves both tables, so a column added to one must be added to the other. Open rows are
 * read as TaskInstanceModel and done rows as HistoryTaskInstanceModel. A static map hands a
 * performer's chosen company, department and role from setRouteORGMapping to a single
 * takeRouteORGMapping.
 */
package com.evvalio.bpms.bpmn.engine.dao;

import com.evvalio.bpms.bpmn.engine.model.run.HistoryTaskInstanceModel;
import com.evvalio.bpms.bpmn.engine.model.run.TaskInstanceModel;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.HistoryTaskInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSDataAccessException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 任务实例数据访问
 *
 * Tasks to do stand in WFC_TASK; a task that is done (or taken away) is moved with all its
 * columns to WFH_TASK. TASKSTATE: 1 a task to do, 2 a CC (read) task, 4 a task waiting for its
 * ad-hoc tasks, 11 an ad-hoc task (added performer).
 */
public class TaskInstanceExec {

	/** table of the tasks to do */
	public static final String ENTITY_ACTIVE = "WFC_TASK";

	/** table of the tasks done */
	public static final String ENTITY_HISTORY = "WFH_TASK";

	/** state of an ad-hoc task */
	public static final int STATE_ADHOC = 11;

	/**
	 * The department and role a performer was chosen in, by process instance and user, for the
	 * tasks the engine is about to create for that user (a user may hold several posts).
	 */
	private static final Map<String, String[]> ROUTE_ORG_MAPPING = new ConcurrentHashMap<String, String[]>();

	/**
	 * Records the company, department and role the user was chosen in as a performer in the
	 * process instance; empty values leave the user's own post.
	 */
	public static void setRouteORGMapping(String uid, String processInstId, String companyId, String departmentId, String roleId) {
		// Without both keys nothing is stored, so a later take for that user returns null.
		if (UtilString.isEmpty(uid) || UtilString.isEmpty(processInstId)) {
			return;
		}
		// The key is "<processInstId>/<uid>", e.g. "p1/u7", and a second set for the same pair
		// replaces the first. Nulls are stored as "", so a taken array never holds null. The entry
		// stays until takeRouteORGMapping removes it.
		ROUTE_ORG_MAPPING.put(processInstId + "/" + uid, new String[] { companyId == null ? "" : companyId, departmentId == null ? "" : departmentId, roleId == null ? "" : roleId });
	}

	/**
	 * Company, department and role recorded for the user in the process instance (then
	 * forgotten), or null.
	 */
	public static String[] takeRouteORGMapping(String uid, String processInstId) {
		if (uid == null || processInstId == null) {
			return null;
		}
		// remove returns the value and deletes it in one step, so each recorded post is handed out
		// once. ConcurrentHashMap keeps the static map consistent across threads.
		return ROUTE_ORG_MAPPING.remove(processInstId + "/" + uid);
	}

	/**
	 * Stores a new task to do; an empty id is given a new one.
	 */
	public int insert(TaskInstanceModel model) throws AWSDataAccessException {
		// The id is written back so the same model can later go to update or moveToHistory, which
		// both match on ID.
		if (UtilString.isEmpty(model.getId())) {
			model.setId(UUIDGener.getUUID());
		}
		// BEGINTIME orders the process queries below, so an open task left without one gets the
		// current time.
		if (model.getBeginTime() == null) {
			model.setBeginTime(new Timestamp(System.currentTimeMillis()));
		}
		Map<String, Object> paraMap = toParaMap(model);
		return DBSql.update(DBSql.getInsertStatement(ENTITY_ACTIVE, paraMap), paraMap);
	}

	/**
	 * Writes every column of a task to do.
	 */
	public int update(TaskInstanceModel model) throws AWSDataAccessException {
		// Every column is written, so fields the caller never set overwrite the row with whatever
		// the model holds, nulls included.
		Map<String, Object> paraMap = toParaMap(model);
		StringBuilder sql = new StringBuilder("UPDATE ").append(ENTITY_ACTIVE).append(" SET ");
		boolean first = true;
		// Builds "UPDATE WFC_TASK SET TASKTITLE=:TASKTITLE,PROCESSDEFID=:PROCESSDEFID,... WHERE
		// ID=:ID". ID is left out of SET and used only in WHERE, and the first flag keeps the
		// comma off the first pair.
		for (String col : paraMap.keySet()) {
			if (col.equals("ID")) {
				continue;
			}
			sql.append(first ? "" : ",").append(col).append("=:").append(col);
			first = false;
		}
		sql.append(" WHERE ID=:ID");
		return DBSql.update(sql.toString(), paraMap);
	}

	/**
	 * Moves a task to do to the done tasks, with its end time and state; 0 when it is not a task
	 * to do.
	 */
	public int moveToHistory(Connection conn, TaskInstanceModel model) throws AWSDataAccessException {
		// The end time is set on the model before the map is built, so the history row carries it.
		if (model.getEndTime() == null) {
			model.setEndTime(new Timestamp(System.currentTimeMillis()));
		}
		Map<String, Object> paraMap = toParaMap(model);
		// The delete comes first, and the insert runs only if a row was removed. A task that is
		// not open, or was already moved, yields 0 and adds no history row, so a repeated move
		// never copies a task twice. Both statements run on the caller's connection and within any
		// transaction it holds.
		int r = DBSql.update(conn, "DELETE FROM " + ENTITY_ACTIVE + " WHERE ID=?", new Object[] { model.getId() });
		if (r > 0) {
			DBSql.update(conn, DBSql.getInsertStatement(ENTITY_HISTORY, paraMap), paraMap);
		}
		return r;
	}

	/**
	 * The task with this id, to do or done, or null.
	 */
	public TaskInstance getInstance(String id) {
		// After moveToHistory an id lives in only one table, so trying the open table first and
		// then the history table finds it either way.
		TaskInstance t = getInstanceOfActive(id);
		if (t == null) {
			t = getInstanceOfHistory(id);
		}
		return t;
	}

	public TaskInstance getInstanceOfActive(String id) {
		// An empty id returns null without querying.
		if (UtilString.isEmpty(id)) {
			return null;
		}
		return DBSql.getObject("SELECT * FROM " + ENTITY_ACTIVE + " WHERE ID=?", new TaskInstanceMapper(false), id);
	}

	public HistoryTaskInstance getInstanceOfHistory(String id) {
		if (UtilString.isEmpty(id)) {
			return null;
		}
		// The cast holds because TaskInstanceMapper(true) builds a HistoryTaskInstanceModel for
		// each row.
		return (HistoryTaskInstance) DBSql.getObject("SELECT * FROM " + ENTITY_HISTORY + " WHERE ID=?", new TaskInstanceMapper(true), id);
	}

	/**
	 * The tasks to do of a process instance, oldest first.
	 */
	public List<TaskInstance> getActiveTasksByProcess(String processInstId) {
		// The rows are copied into a new ArrayList typed as TaskInstance, since the query yields
		// TaskInstanceModel elements.
		return new ArrayList<TaskInstance>(DBSql.query("SELECT * FROM " + ENTITY_ACTIVE + " WHERE PROCESSINSTID=? ORDER BY BEGINTIME", new TaskInstanceMapper(false), processInstId));
	}

	/**
	 * The user tasks to do of a process instance, oldest first.
	 */
	public List<TaskInstance> getActiveUserTasksByProcess(String processInstId) {
		// ACTIVITYTYPE is compared with "userTask", the same value findUserTaskByPrePath tests.
		return new ArrayList<TaskInstance>(DBSql.query("SELECT * FROM " + ENTITY_ACTIVE + " WHERE PROCESSINSTID=? AND ACTIVITYTYPE=? ORDER BY BEGINTIME", new TaskInstanceMapper(false), processInstId, "userTask"));
	}

	/**
	 * Tasks to do selected by the caller's SQL on WFC_TASK with named parameters.
	 */
	public List<TaskInstance> getActiveTasksBySQLPara(String sql, HashMap<String, Object> paraMap) {
		// The caller's SQL must select the columns fill reads and use the parameter names in
		// paraMap. Rows come back as open tasks whatever table the SQL names.
		return new ArrayList<TaskInstance>(DBSql.query(sql, paraMap, new TaskInstanceMapper(false)));
	}

	/**
	 * The done tasks of a process instance, in the order they were done.
	 */
	public List<HistoryTaskInstance> getHistoryTasksByProcess(String processInstId) {
		// Tasks that ended at the same time are ordered by BEGINTIME.
		return toHistory(DBSql.query("SELECT * FROM " + ENTITY_HISTORY + " WHERE PROCESSINSTID=? ORDER BY ENDTIME, BEGINTIME", new TaskInstanceMapper(true), processInstId));
	}

	/**
	 * The done ad-hoc tasks that a user added on an activity of a process instance.
	 */
	public List<HistoryTaskInstance> getHistoryTasksByThePlusSign(String processInstId, String owner, String activityDefId) {
		// OWNER, ACTIVITYDEFID and TASKSTATE 11 must all match, and the rows are ordered by when
		// each task began.
		return toHistory(DBSql.query("SELECT * FROM " + ENTITY_HISTORY + " WHERE PROCESSINSTID=? AND OWNER=? AND ACTIVITYDEFID=? AND TASKSTATE=? ORDER BY BEGINTIME", new TaskInstanceMapper(true), processInstId, owner, activityDefId, STATE_ADHOC));
	}

	/**
	 * How many ad-hoc tasks added on a task are not done yet.
	 */
	public int getCountOfActiveAdHocTaskByParentTask(String parentTaskInstId) {
		// A result of 0 means every ad-hoc task under the parent is done, because done tasks have
		// left WFC_TASK.
		return DBSql.getInt("SELECT COUNT(ID) FROM " + ENTITY_ACTIVE + " WHERE PARENTTASKINSTID=? AND TASKSTATE=?", new Object[] { parentTaskInstId, STATE_ADHOC });
	}

	/**
	 * The nearest user task done before this task: its parent task, or the parent of that, and so
	 * on; null when there is none.
	 */
	public HistoryTaskInstance findUserTaskByPrePath(TaskInstance taskInst) {
		// A null task starts with no parent id, so the method returns null at once.
		String parentId = taskInst == null ? null : taskInst.getParentTaskInstId();
		int guard = 0;
		// The loop walks up parent ids through done tasks. The guard stops it after 1000 steps, so
		// parent ids that form a loop end with null instead of running forever. Example: C's
		// parent B is not a userTask, but B's parent A is, so A is returned on the second step.
		while (!UtilString.isEmpty(parentId) && guard++ < 1000) {
			HistoryTaskInstance parent = getInstanceOfHistory(parentId);
			// A parent that is missing from WFH_TASK, e.g. one still open in WFC_TASK, ends the
			// walk with null.
			if (parent == null) {
				return null;
			}
			if ("userTask".equals(parent.getActivityType())) {
				return parent;
			}
			parentId = parent.getParentTaskInstId();
		}
		return null;
	}

	/**
	 * Sets the control state of a task to do and its task info (the log of state changes).
	 */
	public int setControlState(String taskInstId, String controlState, String taskInfo) {
		// Only WFC_TASK is changed, so a done task keeps its values and the method returns 0.
		return DBSql.update("UPDATE " + ENTITY_ACTIVE + " SET CONTROLSTATE=?, TASKINFO=? WHERE ID=?", new Object[] { controlState, taskInfo, taskInstId });
	}

	/**
	 * Sets the title of a task to do.
	 */
	public int setTitle(Connection conn, String taskInstId, String title) {
		// Runs on the caller's connection and changes open tasks only.
		return DBSql.update(conn, "UPDATE " + ENTITY_ACTIVE + " SET TASKTITLE=? WHERE ID=?", new Object[] { title, taskInstId });
	}

	/**
	 * Sets the security layer of every task of a process instance.
	 */
	public int setSecurityLayerByProcessInstId(String processInstId, int securityLayer) {
		// Both tables are updated so open and done tasks of the instance agree. The result is the
		// sum of the rows changed in each.
		int r = DBSql.update("UPDATE " + ENTITY_ACTIVE + " SET SECURITYLAYER=? WHERE PROCESSINSTID=?", new Object[] { securityLayer, processInstId });
		return r + DBSql.update("UPDATE " + ENTITY_HISTORY + " SET SECURITYLAYER=? WHERE PROCESSINSTID=?", new Object[] { securityLayer, processInstId });
	}

	/**
	 * Puts the tasks of a process instance into the recycle bin or takes them out.
	 */
	public int setTrashByProcessInstId(String processInstId, boolean isTrash) {
		// Stored as 1 or 0, the same form used for ISUNDO and ISASYNC. The result is the summed
		// row count of both tables.
		int r = DBSql.update("UPDATE " + ENTITY_ACTIVE + " SET ISTRASH=? WHERE PROCESSINSTID=?", new Object[] { isTrash ? 1 : 0, processInstId });
		return r + DBSql.update("UPDATE " + ENTITY_HISTORY + " SET ISTRASH=? WHERE PROCESSINSTID=?", new Object[] { isTrash ? 1 : 0, processInstId });
	}

	/**
	 * Removes every task, to do and done, of a process instance.
	 */
	public int removeTaskByProcessInstance(Connection conn, String processInstId) {
		// Both deletes go through the caller's connection, and the result counts the rows removed
		// from both tables.
		int r = DBSql.update(conn, "DELETE FROM " + ENTITY_ACTIVE + " WHERE PROCESSINSTID=?", new Object[] { processInstId });
		return r + DBSql.update(conn, "DELETE FROM " + ENTITY_HISTORY + " WHERE PROCESSINSTID=?", new Object[] { processInstId });
	}

	/**
	 * Each cast holds only for rows built by TaskInstanceMapper(true); any other row raises
	 * ClassCastException.
	 */
	private List<HistoryTaskInstance> toHistory(List<TaskInstanceModel> rows) {
		List<HistoryTaskInstance> list = new ArrayList<HistoryTaskInstance>();
		for (TaskInstanceModel m : rows) {
			list.add((HistoryTaskInstance) m);
		}
		return list;
	}

	private Map<String, Object> toParaMap(TaskInstanceModel m) {
		// LinkedHashMap fixes the column order. Every key is both a column name and the named
		// parameter that update binds as :KEY.
		Map<String, Object> p = new LinkedHashMap<String, Object>();
		p.put("ID", m.getId());
		p.put("TASKTITLE", m.getTitle());
		p.put("PROCESSDEFID", m.getProcessDefId());
		p.put("PROCESSDEFVERID", m.getProcessDefVerId());
		p.put("PROCESSINSTID", m.getProcessInstId());
		p.put("PROCESSGROUPID", m.getProcessGroupId());
		p.put("ACTIVITYDEFID", m.getActivityDefId());
		p.put("ACTIVITYTYPE", m.getActivityType());
		p.put("PARENTTASKINSTID", m.getParentTaskInstId());
		p.put("DISPATCHID", m.getDispatchId());
		p.put("SCOPEID", m.getScopeId());
		p.put("OWNER", m.getOwner());
		p.put("OWNERDEPTID", m.getOwnerDepartmentId());
		p.put("TARGET", m.getTarget());
		p.put("TARGETCOMPANYID", m.getTargetCompanyId());
		p.put("TARGETDEPTID", m.getTargetDepartmentId());
		p.put("TARGETROLEID", m.getTargetRoleId());
		p.put("DELEGATEUSER", m.getDelegateUser());
		p.put("CLAIMTYPE", m.getClaimType());
		p.put("CLAIMRESOURCEID", m.getClaimResourceId());
		p.put("PRIORITY", m.getPriority());
		p.put("TASKSTATE", m.getState());
		p.put("CONTROLSTATE", m.getControlState());
		p.put("BEGINTIME", m.getBeginTime());
		p.put("ENDTIME", m.getEndTime());
		p.put("READTIME", m.getReadTime());
		p.put("REMINDTIMES", m.getRemindTimes());
		// Booleans are stored as 1 or 0, and fill reads them back as true only for 1.
		p.put("ISUNDO", m.isUndo() ? 1 : 0);
		p.put("ISASYNC", m.isAsync() ? 1 : 0);
		p.put("TASKINFO", m.getTaskInfo());
		p.put("ACTIONPARAMETER", m.getActionParameter());
		p.put("IOBD", m.getIOBD());
		p.put("IOR", m.getIOR());
		p.put("IOS", m.getIOS());
		p.put("IOC", m.getIOC());
		p.put("EXT1", m.getExt1());
		p.put("EXT2", m.getExt2());
		p.put("EXT3", m.getExt3());
		p.put("EXT4", m.getExt4());
		p.put("EXT5", m.getExt5());
		p.put("EXT6", m.getExt6());
		p.put("EXT7", m.getExt7());
		p.put("EXT8", m.getExt8());
		return p;
	}

	/**
	 * Both mappers share this method, so open and done rows are read the same way. Text columns
	 * pass through str, int columns read as 0 when NULL (per JDBC getInt), and timestamps stay
	 * null.
	 */
	private static void fill(TaskInstanceModel m, ResultSet rs) throws SQLException {
		m.setId(rs.getString("ID"));
		m.setTitle(str(rs, "TASKTITLE"));
		m.setProcessDefId(str(rs, "PROCESSDEFID"));
		m.setProcessDefVerId(str(rs, "PROCESSDEFVERID"));
		m.setProcessInstId(str(rs, "PROCESSINSTID"));
		m.setProcessGroupId(str(rs, "PROCESSGROUPID"));
		m.setActivityDefId(str(rs, "ACTIVITYDEFID"));
		m.setActivityType(str(rs, "ACTIVITYTYPE"));
		m.setParentTaskInstId(str(rs, "PARENTTASKINSTID"));
		m.setDispatchId(str(rs, "DISPATCHID"));
		m.setScopeId(str(rs, "SCOPEID"));
		m.setOwner(str(rs, "OWNER"));
		m.setOwnerDepartmentId(str(rs, "OWNERDEPTID"));
		m.setTarget(str(rs, "TARGET"));
		m.setTargetCompanyId(str(rs, "TARGETCOMPANYID"));
		m.setTargetDepartmentId(str(rs, "TARGETDEPTID"));
		m.setTargetRoleId(str(rs, "TARGETROLEID"));
		m.setDelegateUser(str(rs, "DELEGATEUSER"));
		m.setClaimType(rs.getInt("CLAIMTYPE"));
		m.setClaimResourceId(str(rs, "CLAIMRESOURCEID"));
		m.setPriority(rs.getInt("PRIORITY"));
		m.setState(rs.getInt("TASKSTATE"));
		m.setControlState(str(rs, "CONTROLSTATE"));
		m.setBeginTime(rs.getTimestamp("BEGINTIME"));
		m.setEndTime(rs.getTimestamp("ENDTIME"));
		m.setReadTime(rs.getTimestamp("READTIME"));
		m.setRemindTimes(rs.getInt("REMINDTIMES"));
		m.setUndo(rs.getInt("ISUNDO") == 1);
		m.setAsync(rs.getInt("ISASYNC") == 1);
		m.setTaskInfo(str(rs, "TASKINFO"));
		m.setActionParameter(str(rs, "ACTIONPARAMETER"));
		m.setIOBD(str(rs, "IOBD"));
		m.setIOR(str(rs, "IOR"));
		m.setIOS(str(rs, "IOS"));
		m.setIOC(str(rs, "IOC"));
		m.setExt1(str(rs, "EXT1"));
		m.setExt2(str(rs, "EXT2"));
		m.setExt3(str(rs, "EXT3"));
		m.setExt4(str(rs, "EXT4"));
		m.setExt5(str(rs, "EXT5"));
		m.setExt6(str(rs, "EXT6"));
		m.setExt7(str(rs, "EXT7"));
		m.setExt8(str(rs, "EXT8"));
	}

	private static String str(ResultSet rs, String col) throws SQLException {
		String s = rs.getString(col);
		return s == null ? "" : s;
	}

	/**
	 * Reads a row of WFC_TASK or WFH_TASK as a HistoryTaskInstance, for the queries that list
	 * the tasks to do and done together; isHistoryTask() tells them apart.
	 */
	public class HistoryTaskInstanceMapper implements RowMapper<HistoryTaskInstanceModel> {
		/**
		 * Fixed at construction; each model built by this mapper reports it through
		 * setHistoryTask.
		 */
		private final boolean history;

		public HistoryTaskInstanceMapper(boolean history) {
			this.history = history;
		}

		@Override
		public HistoryTaskInstanceModel mapRow(ResultSet rs, int rowNum) throws SQLException {
			HistoryTaskInstanceModel m = new HistoryTaskInstanceModel();
			fill(m, rs);
			m.setHistoryTask(history);
			return m;
		}
	}

	/**
	 * Reads a row of WFC_TASK or WFH_TASK.
	 */
	public class TaskInstanceMapper implements RowMapper<TaskInstanceModel> {
		private final boolean history;

		public TaskInstanceMapper(boolean history) {
			this.history = history;
		}

		@Override
		public TaskInstanceModel mapRow(ResultSet rs, int rowNum) throws SQLException {
			// Done rows get the HistoryTaskInstanceModel subclass so callers can cast them to
			// HistoryTaskInstance, and open rows get the base model.
			TaskInstanceModel m = history ? new HistoryTaskInstanceModel() : new TaskInstanceModel();
			fill(m, rs);
			// Alongside the model class, the flag records which table the row came from.
			m.setHistoryTask(history);
			return m;
		}
	}
}
