/*
 * Stores and reads the approval comments given on tasks, all in one table. insert fills in a
 * missing id and creation time, then writes every field through one named parameter map. The two
 * readers select by task or by process instance and turn each row into a TaskCommentModel through
 * the same mapper, which reads NULL text columns as empty strings.
 */
package com.evvalio.bpms.bpmn.engine.dao;

import com.evvalio.bpms.bpmn.engine.model.run.TaskCommentModel;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSDataAccessException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 任务审批意见数据访问：WFC_COMMENT
 */
public class TaskCommentExec {

	public static final String ENTITY = "WFC_COMMENT";

	/**
	 * Stores a comment; an empty id is given a new one and an empty date the time now.
	 */
	public int insert(TaskCommentModel model) throws AWSDataAccessException {
		// The generated id is written back into the model, so after insert the caller holds the
		// key the row was stored under.
		if (UtilString.isEmpty(model.getId())) {
			model.setId(UUIDGener.getUUID());
		}
		if (model.getCreateDate() == null) {
			model.setCreateDate(new Timestamp(System.currentTimeMillis()));
		}
		// LinkedHashMap keeps the put order, so the generated insert lists its columns in this
		// fixed order. Each key names both a column and its parameter.
		Map<String, Object> p = new LinkedHashMap<String, Object>();
		p.put("ID", model.getId());
		p.put("PROCESSDEFID", model.getProcessDefId());
		p.put("PROCESSINSTID", model.getProcessInstId());
		p.put("TASKINSTID", model.getTaskInstId());
		p.put("ACTIVITYDEFID", model.getActivityDefId());
		p.put("ACTIVITYNAME", model.getActivityName());
		p.put("ACTIONNAME", model.getActionName());
		p.put("MSG", model.getMsg());
		p.put("CREATEUSER", model.getCreateUser());
		p.put("CREATEDATE", model.getCreateDate());
		p.put("DEPARTMENTNAME", model.getDepartmentName());
		p.put("POSITIONNAME", model.getPositionName());
		p.put("FILES", model.getFiles());
		p.put("DIGITALSIGNATURE", model.getDigitalSignature());
		p.put("SIGNKEY", model.getSignKey());
		return DBSql.update(DBSql.getInsertStatement(ENTITY, p), p);
	}

	/**
	 * The comment given on a task, or null.
	 */
	public TaskCommentModel getInstanceByTask(String taskInstId) {
		// Several comments can share a task id. The descending order on CREATEDATE puts the newest
		// one first, and only that first row is returned.
		List<TaskCommentModel> list = DBSql.query("SELECT * FROM " + ENTITY + " WHERE TASKINSTID=? ORDER BY CREATEDATE DESC", rowMapper(), taskInstId);
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * The comments of a process instance, oldest first; empty for no instance.
	 */
	public List<TaskCommentModel> getListByProcess(ProcessInstance processInst) {
		// A null instance is bound as an empty string instead of being dereferenced.
		return DBSql.query("SELECT * FROM " + ENTITY + " WHERE PROCESSINSTID=? ORDER BY CREATEDATE", rowMapper(), processInst == null ? "" : processInst.getId());
	}

	public RowMapper<TaskCommentModel> rowMapper() {
		return new TaskCommentMapper();
	}

	/**
	 * Turns a SQL NULL into "", so every text column read through it reaches the model as an empty
	 * string, never null.
	 */
	private static String str(ResultSet rs, String col) throws SQLException {
		String s = rs.getString(col);
		return s == null ? "" : s;
	}

	private class TaskCommentMapper implements RowMapper<TaskCommentModel> {
		@Override
		public TaskCommentModel mapRow(ResultSet rs, int rowNum) throws SQLException {
			TaskCommentModel m = new TaskCommentModel();
			// ID is read as is, without the NULL-to-empty step the other text columns get.
			m.setId(rs.getString("ID"));
			m.setProcessDefId(str(rs, "PROCESSDEFID"));
			m.setProcessInstId(str(rs, "PROCESSINSTID"));
			m.setTaskInstId(str(rs, "TASKINSTID"));
			m.setActivityDefId(str(rs, "ACTIVITYDEFID"));
			m.setActivityName(str(rs, "ACTIVITYNAME"));
			m.setActionName(str(rs, "ACTIONNAME"));
			m.setMsg(str(rs, "MSG"));
			m.setCreateUser(str(rs, "CREATEUSER"));
			m.setCreateDate(rs.getTimestamp("CREATEDATE"));
			m.setDepartmentName(str(rs, "DEPARTMENTNAME"));
			m.setPositionName(str(rs, "POSITIONNAME"));
			m.setFiles(str(rs, "FILES"));
			m.setDigitalSignature(str(rs, "DIGITALSIGNATURE"));
			m.setSignKey(str(rs, "SIGNKEY"));
			return m;
		}
	}
}
