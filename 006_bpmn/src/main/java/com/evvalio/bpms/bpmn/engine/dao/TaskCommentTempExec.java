/*
 * Keeps at most one draft comment per task. save deletes whatever draft is stored under the task
 * id and then inserts the new one, so these methods never leave two drafts for a task.
 * getInstanceByTask reads the draft back, and removeByTask can also clear it on its own.
 */
package com.evvalio.bpms.bpmn.engine.dao;

import com.evvalio.bpms.bpmn.engine.model.run.TaskCommentTempModel;
import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSDataAccessException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 审批意见草稿数据访问：WFC_COMMENT_TEMP（每个任务一条）
 */
public class TaskCommentTempExec {

	public static final String ENTITY = "WFC_COMMENT_TEMP";

	/**
	 * Stores the draft comment of a task, replacing the draft saved before for that task.
	 */
	public int save(TaskCommentTempModel model) throws AWSDataAccessException {
		// The delete runs before the insert, so the old draft is gone when the new row lands. A
		// null task id matches no rows, because in SQL a comparison with NULL is never true.
		removeByTask(model.getTaskInstId());
		if (UtilString.isEmpty(model.getId())) {
			model.setId(UUIDGener.getUUID());
		}
		Map<String, Object> p = new LinkedHashMap<String, Object>();
		p.put("ID", model.getId());
		p.put("PROCESSINSTID", model.getProcessInstId());
		p.put("TASKINSTID", model.getTaskInstId());
		p.put("ACTIONNAME", model.getActionName());
		p.put("MSG", model.getMsg());
		p.put("FILES", model.getFiles());
		p.put("DIGITALSIGNATURE", model.getDigitalSignature());
		p.put("SIGNKEY", model.getSignKey());
		return DBSql.update(DBSql.getInsertStatement(ENTITY, p), p);
	}

	/**
	 * The draft comment of a task, or null.
	 */
	public TaskCommentTempModel getInstanceByTask(String taskInstId) {
		// There is no ORDER BY because save keeps one row per task, so the first row is the only
		// one.
		List<TaskCommentTempModel> list = DBSql.query("SELECT * FROM " + ENTITY + " WHERE TASKINSTID=?", new TaskCommentTempMapper(), taskInstId);
		return list.isEmpty() ? null : list.get(0);
	}

	public int removeByTask(String taskInstId) {
		return DBSql.update("DELETE FROM " + ENTITY + " WHERE TASKINSTID=?", new Object[] { taskInstId });
	}

	/**
	 * NULL text columns become "", so models read here carry empty strings rather than null.
	 */
	private static String str(ResultSet rs, String col) throws SQLException {
		String s = rs.getString(col);
		return s == null ? "" : s;
	}

	private class TaskCommentTempMapper implements RowMapper<TaskCommentTempModel> {
		@Override
		public TaskCommentTempModel mapRow(ResultSet rs, int rowNum) throws SQLException {
			TaskCommentTempModel m = new TaskCommentTempModel();
			m.setId(rs.getString("ID"));
			m.setProcessInstId(str(rs, "PROCESSINSTID"));
			m.setTaskInstId(str(rs, "TASKINSTID"));
			m.setActionName(str(rs, "ACTIONNAME"));
			m.setMsg(str(rs, "MSG"));
			m.setFiles(str(rs, "FILES"));
			m.setDigitalSignature(str(rs, "DIGITALSIGNATURE"));
			m.setSignKey(str(rs, "SIGNKEY"));
			return m;
		}
	}
}
