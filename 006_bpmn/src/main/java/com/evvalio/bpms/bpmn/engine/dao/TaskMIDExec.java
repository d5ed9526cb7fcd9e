/*
 * Holds the queue of performers still due for a sequential multi-instance activity. Each row names
 * one performer with company, department and role, plus a place in the queue (ORDERINDEX) and a
 * state. Rows are inserted with a generated id, read back per activity or per process instance in
 * turn order, counted, and deleted one at a time by id.
 */
package com.evvalio.bpms.bpmn.engine.dao;

import com.evvalio.bpms.bpmn.engine.model.run.TaskMIDModel;
import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSDataAccessException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 串行多实例任务的待办理人队列：WFC_TASK_MID
 *
 * The performers of a sequential multi-instance task that have not had their turn yet, in
 * ORDERINDEX order; TASKSTATE 0 waiting, 1 the one whose task is open.
 */
public class TaskMIDExec {

	public static final String ENTITY = "WFC_TASK_MID";

	public int insert(TaskMIDModel model) throws AWSDataAccessException {
		// The new id is written back into the model, so the caller can later delete this row by
		// it.
		if (UtilString.isEmpty(model.getId())) {
			model.setId(UUIDGener.getUUID());
		}
		Map<String, Object> p = new LinkedHashMap<String, Object>();
		p.put("ID", model.getId());
		p.put("PROCESSINSTID", model.getProcessInstId());
		p.put("TASKINSTID", model.getTaskInstId());
		p.put("ACTIVITYDEFID", model.getActivityDefId());
		p.put("TARGET", model.getTarget());
		p.put("TARGETCOMPANYID", model.getTargetCompanyId());
		p.put("TARGETDEPTID", model.getTargetDepartmentId());
		p.put("TARGETROLEID", model.getTargetRoleId());
		// ORDERINDEX decides the turn, because the readers sort on it. Performers with equal
		// values come back in whatever order the database gives.
		p.put("ORDERINDEX", model.getOrderIndex());
		p.put("TASKSTATE", model.getState());
		return DBSql.update(DBSql.getInsertStatement(ENTITY, p), p);
	}

	public int delete(String id) {
		return DBSql.update("DELETE FROM " + ENTITY + " WHERE ID=?", new Object[] { id });
	}

	/**
	 * The queue of an activity of a process instance, in turn order.
	 */
	public List<TaskMIDModel> getActiveTaskALL(Connection conn, String processInstId, String activityDefId) {
		// Runs on the caller's connection, so it sees rows that connection has written but not yet
		// committed.
		return DBSql.query(conn, "SELECT * FROM " + ENTITY + " WHERE PROCESSINSTID=? AND ACTIVITYDEFID=? ORDER BY ORDERINDEX", new TaskMIDMapper(), processInstId, activityDefId);
	}

	/**
	 * How many performers of an activity are still in the queue.
	 */
	public int getCountOfTask(String processInstId, String activityDefId) {
		// Returns 0 once the activity's queue is empty.
		return DBSql.getInt("SELECT COUNT(ID) FROM " + ENTITY + " WHERE PROCESSINSTID=? AND ACTIVITYDEFID=?", new Object[] { processInstId, activityDefId });
	}

	public List<TaskMIDModel> getListByProcessInstId(String processInstId) {
		// Sorting on ACTIVITYDEFID first keeps each activity's queue together, in turn order
		// within it.
		return DBSql.query("SELECT * FROM " + ENTITY + " WHERE PROCESSINSTID=? ORDER BY ACTIVITYDEFID, ORDERINDEX", new TaskMIDMapper(), processInstId);
	}

	/**
	 * Same query as the overload above, run on the caller's connection.
	 */
	public List<TaskMIDModel> getListByProcessInstId(Connection conn, String processInstId) {
		return DBSql.query(conn, "SELECT * FROM " + ENTITY + " WHERE PROCESSINSTID=? ORDER BY ACTIVITYDEFID, ORDERINDEX", new TaskMIDMapper(), processInstId);
	}

	private static String str(ResultSet rs, String col) throws SQLException {
		String s = rs.getString(col);
		return s == null ? "" : s;
	}

	private class TaskMIDMapper implements RowMapper<TaskMIDModel> {
		@Override
		public TaskMIDModel mapRow(ResultSet rs, int rowNum) throws SQLException {
			TaskMIDModel m = new TaskMIDModel();
			m.setId(rs.getString("ID"));
			m.setProcessInstId(str(rs, "PROCESSINSTID"));
			m.setTaskInstId(str(rs, "TASKINSTID"));
			m.setActivityDefId(str(rs, "ACTIVITYDEFID"));
			m.setTarget(str(rs, "TARGET"));
			m.setTargetCompanyId(str(rs, "TARGETCOMPANYID"));
			m.setTargetDepartmentId(str(rs, "TARGETDEPTID"));
			m.setTargetRoleId(str(rs, "TARGETROLEID"));
			// NULL in either int column reads as 0, which for TASKSTATE is the waiting state.
			m.setOrderIndex(rs.getInt("ORDERINDEX"));
			m.setState(rs.getInt("TASKSTATE"));
			return m;
		}
	}
}
