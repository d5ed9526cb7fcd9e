/*
 * Writes, de-duplicates and trims function-access rows through DBSql, with every value sent as a ?
 * parameter. insert fills in a missing id and access time on the model itself and writes one row.
 * deleteRepeatRecord removes the rows that match a record on every column except id and time.
 * deleteRecords keeps only the newest KEEP_RECORDS rows of one user in one system. insert checks
 * nothing itself, so one row per resource holds only if callers run deleteRepeatRecord before
 * insert.
 */
package com.evvalio.bpms.commons.functionaccess.dao;

import com.evvalio.bpms.commons.functionaccess.RecordModelObject;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSDataAccessException;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * 功能访问记录DAO，表SYS_FUNCTION_ACCESS。每个用户在每个系统中对同一资源只保留最近的一条访问记录
 */
public class RecordDao {

	/**
	 * 整理记录时每个用户每个系统保留的最近访问记录数
	 */
	public static final int KEEP_RECORDS = 100;

	/**
	 * 写入一条访问记录，没有ID时生成ID，没有访问时间时为当前时间
	 */
	public int insert(RecordModelObject model) throws AWSDataAccessException {
		// Both a null id and an empty one get a new id; the model is changed in place, so the
		// caller can read the id that was stored.
		if (UtilString.isEmpty(model.getId())) {
			model.setId(UUIDGener.getObjectId());
		}
		// The time set here is the value deleteRecords sorts on later.
		if (model.getOpTime() == null) {
			model.setOpTime(new Timestamp(System.currentTimeMillis()));
		}
		StringBuilder sql = new StringBuilder();
		sql.append("INSERT INTO ").append(RecordModelObject.DATABASE_ENTITY).append("(");
		sql.append(RecordModelObject.FIELD_ID).append(",").append(RecordModelObject.FIELD_CATEGORYTYPE).append(",");
		sql.append(RecordModelObject.FIELD_ACCESSUSER).append(",").append(RecordModelObject.FIELD_ACCESSTIME).append(",");
		sql.append(RecordModelObject.FIELD_RESOURCETYPE).append(",").append(RecordModelObject.FIELD_RESOURCEID).append(",");
		sql.append(RecordModelObject.FIELD_EXT1).append(",").append(RecordModelObject.FIELD_EXT2).append(") VALUES(?,?,?,?,?,?,?,?)");
		// The order of the values must match the column list: the system goes to the category
		// column, the UID to the user column, the type to the resource-type column and the two
		// temporary values to EXT1 and EXT2.
		return DBSql.update(sql.toString(), new Object[] { model.getId(), model.getSystem(), model.getUID(), model.getOpTime(), model.getType(), model.getRresourceId(), model.getTmp1(), model.getTmp2() });
	}

	/**
	 * 删除该用户在该系统中对同一资源的旧访问记录
	 */
	public int deleteRepeatRecord(RecordModelObject model) throws AWSDataAccessException {
		StringBuilder sql = new StringBuilder();
		sql.append("DELETE FROM ").append(RecordModelObject.DATABASE_ENTITY).append(" WHERE ");
		sql.append(RecordModelObject.FIELD_ACCESSUSER).append("=? AND ").append(RecordModelObject.FIELD_CATEGORYTYPE).append("=? AND ");
		sql.append(RecordModelObject.FIELD_RESOURCETYPE).append("=? AND ").append(RecordModelObject.FIELD_RESOURCEID).append("=? AND ");
		sql.append(RecordModelObject.FIELD_EXT1).append("=? AND ").append(RecordModelObject.FIELD_EXT2).append("=?");
		// EXT1 and EXT2 take part in the match, so two records that differ only in those columns
		// are both kept.
		return DBSql.update(sql.toString(), new Object[] { model.getUID(), model.getSystem(), model.getType(), model.getRresourceId(), model.getTmp1(), model.getTmp2() });
	}

	/**
	 * 整理该用户在该系统中的访问记录，只保留最近的KEEP_RECORDS条
	 *
	 * @return 删除的记录数
	 */
	public int deleteRecords(RecordModelObject model) throws AWSDataAccessException {
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT ").append(RecordModelObject.FIELD_ID).append(" FROM ").append(RecordModelObject.DATABASE_ENTITY).append(" WHERE ");
		sql.append(RecordModelObject.FIELD_ACCESSUSER).append("=? AND ").append(RecordModelObject.FIELD_CATEGORYTYPE).append("=?");
		sql.append(" ORDER BY ").append(RecordModelObject.FIELD_ACCESSTIME).append(" DESC");
		// Ids come newest first, so index 0 is the most recent access.
		List<String> ids = DBSql.getList(sql.toString(), String.class, model.getUID(), model.getSystem());
		// For example, with 130 rows, ids 100 to 129 are the 30 oldest and are deleted; with 100
		// rows or fewer, nothing is deleted.
		if (ids.size() <= KEEP_RECORDS) {
			return 0;
		}
		// The sublist is copied so the deletes work on a list of their own.
		final List<String> old = new ArrayList<String>(ids.subList(KEEP_RECORDS, ids.size()));
		String delete = "DELETE FROM " + RecordModelObject.DATABASE_ENTITY + " WHERE " + RecordModelObject.FIELD_ID + "=?";
		int r = 0;
		for (String id : old) {
			// One DELETE runs per id, and the result is the sum of the affected-row counts.
			r += DBSql.update(delete, new Object[] { id });
		}
		return r;
	}
}
