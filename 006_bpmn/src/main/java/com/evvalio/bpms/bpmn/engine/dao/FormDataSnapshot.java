/*
 * Stores and reads form snapshot rows in the table named by FormSnapshotModel.DATABASE_ENTITY.
 * insert fills a missing id and record time on the caller's model before writing.
 * getSnapshotListOfFormByProcess numbers a form's snapshots by record time, and
 * FormSnapshotModelMapper turns each row into a model, reading null text columns as "".
 */
package com.evvalio.bpms.bpmn.engine.dao;

import com.evvalio.bpms.bpmn.engine.model.run.FormSnapshotModel;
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
 * 表单快照数据访问：WFC_FORMSNAPSHOT（快照文件由DC保存，以快照ID命名）
 */
public class FormDataSnapshot {

	/**
	 * Stores a snapshot row; an empty id is given a new one and an empty record time the time
	 * now.
	 */
	public int insert(FormSnapshotModel model) throws AWSDataAccessException {
		// The generated id is set on the model itself, so the caller learns it after insert.
		if (UtilString.isEmpty(model.getId())) {
			model.setId(UUIDGener.getUUID());
		}
		if (model.getRecordTime() == null) {
			// Filling the time here means rows stored through insert always have a RECORDTIME to
			// sort by.
			model.setRecordTime(new Timestamp(System.currentTimeMillis()));
		}
		Map<String, Object> p = new LinkedHashMap<String, Object>();
		p.put("ID", model.getId());
		p.put("PROCESSDEFID", model.getProcessDefId());
		p.put("PROCESSINSTID", model.getProcessInstId());
		p.put("TASKINSTID", model.getTaskInstId());
		p.put("ACTIVITYDEFID", model.getActivityDefId());
		p.put("FORMID", model.getFormId());
		p.put("AUTHORUID", model.getAuthorUID());
		p.put("RECORDTIME", model.getRecordTime());
		return DBSql.update(DBSql.getInsertStatement(FormSnapshotModel.DATABASE_ENTITY, p), p);
	}

	/**
	 * The snapshot with this id, or null.
	 */
	public FormSnapshotModel getInstance(String id) {
		return DBSql.getObject("SELECT * FROM " + FormSnapshotModel.DATABASE_ENTITY + " WHERE ID=?", new FormSnapshotModelMapper(), id);
	}

	/**
	 * The snapshots of a form in a process instance keyed 0, 1, 2 ... in the order they were
	 * taken.
	 */
	public Map<Integer, FormSnapshotModel> getSnapshotListOfFormByProcess(String formId, String processInstId) {
		// Ordered by RECORDTIME so that the numbering below runs oldest first.
		List<FormSnapshotModel> list = DBSql.query("SELECT * FROM " + FormSnapshotModel.DATABASE_ENTITY + " WHERE FORMID=? AND PROCESSINSTID=? ORDER BY RECORDTIME", new FormSnapshotModelMapper(), formId, processInstId);
		Map<Integer, FormSnapshotModel> map = new LinkedHashMap<Integer, FormSnapshotModel>();
		// Keys are positions: three snapshots give keys 0, 1 and 2, oldest first, and no snapshots
		// give an empty map; LinkedHashMap keeps that order when iterating.
		for (int i = 0; i < list.size(); i++) {
			map.put(i, list.get(i));
		}
		return map;
	}

	/**
	 * Turns SQL NULL into "", so mapped models hold empty strings instead of null.
	 */
	private static String str(ResultSet rs, String col) throws SQLException {
		String s = rs.getString(col);
		return s == null ? "" : s;
	}

	/**
	 * Reads a row of WFC_FORMSNAPSHOT.
	 */
	public class FormSnapshotModelMapper implements RowMapper<FormSnapshotModel> {
		@Override
		public FormSnapshotModel mapRow(ResultSet rs, int rowNum) throws SQLException {
			FormSnapshotModel m = new FormSnapshotModel();
			// ID and RECORDTIME are kept as read; only the text columns go through str.
			m.setId(rs.getString("ID"));
			m.setProcessDefId(str(rs, "PROCESSDEFID"));
			m.setProcessInstId(str(rs, "PROCESSINSTID"));
			m.setTaskInstId(str(rs, "TASKINSTID"));
			m.setActivityDefId(str(rs, "ACTIVITYDEFID"));
			m.setFormId(str(rs, "FORMID"));
			m.setAuthorUID(str(rs, "AUTHORUID"));
			m.setRecordTime(rs.getTimestamp("RECORDTIME"));
			return m;
		}
	}
}
