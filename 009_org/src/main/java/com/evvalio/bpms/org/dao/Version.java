/*
 * Reads and writes rows of the ORGVERSION table. Most operations come in pairs: a method that
 * opens a connection, calls the overload taking a Connection, and closes it in finally, plus that
 * overload for callers who already hold a connection and stay responsible for closing it. Inserts
 * use the ID already set on the model. VersionMapper builds models from rows, reading REMARKS into
 * the model's description and both dates as timestamps.
 */
package com.evvalio.bpms.org.dao;

import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.org.model.VersionModel;
import com.evvalio.bpms.org.model.impl.VersionModelImpl;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.exception.AWSDataAccessException;
import com.evvalio.exception.AWSException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Version extends OrgDaoObject<VersionModelImpl> {

	@Override
	public int insert(VersionModelImpl obj) throws AWSException {
		// The connection is closed in finally, so it is released even when the insert throws.
		Connection con = DBSql.open();
		int result = 0;
		try {
			result = insert(con, obj);
		} finally {
			DBSql.close(con);
		}
		return result;
	}

	@Override
	public int update(VersionModelImpl model) throws AWSDataAccessException {
		Connection con = DBSql.open();
		int result = 0;
		try {
			result = update(con, model);
		} finally {
			DBSql.close(con);
		}
		return result;
	}

	public int update(Connection conn, VersionModelImpl model) throws AWSDataAccessException {
		StringBuffer SQL = new StringBuffer();
		SQL.append("UPDATE ").append(entityName()).append(" SET REMARKS=?,EXT1=?,EXT2=?,EXT3=?,ORDERINDEX=?,VERSIONSTATE=?,ARCHIVEDATE=?,CREATEDATE=?,VERSIONNO=? WHERE ").append("ID").append("=?");
		VersionModelImpl oldModel = new VersionModelImpl();
		oldModel.setModel(OrgDaoFactory.createVersion().getModel(model.getId()));
		// The values are positional, so their order must match the placeholders above: REMARKS
		// through VERSIONNO, then ID last for the WHERE clause.
		return DBSql.update(conn, SQL.toString(), new Object[] { model.getDesc(), model.getExt1(), model.getExt2(), model.getExt3(), model.getOrderIndex(), model.getVersionState(), model.getArchiveDate(), model.getCreateDate(), model.getVersionNo(), model.getId() });
	}

	public int insert(Connection conn, VersionModelImpl obj) throws AWSException {
		VersionModelImpl model = obj;
		Map<String, Object> paraMap = new HashMap<String, Object>();
		// No ID is generated here, unlike VUser.insert, so the caller must set it before
		// inserting.
		paraMap.put("ID", model.getId());
		paraMap.put("VERSIONNO", model.getVersionNo());
		paraMap.put("CREATEDATE", model.getCreateDate());
		paraMap.put("REMARKS", model.getDesc());
		paraMap.put("VERSIONSTATE", model.getVersionState());
		paraMap.put("ORDERINDEX", model.getOrderIndex());
		paraMap.put("EXT1", model.getExt1());
		paraMap.put("EXT2", model.getExt2());
		paraMap.put("EXT3", model.getExt3());
		paraMap.put("ARCHIVEDATE", model.getArchiveDate());
		String sql = DBSql.getInsertStatement(entityName(), paraMap);
		return DBSql.update(conn, sql, paraMap);
	}

	public VersionModelImpl getModel(String id) {
		return queryById(id);
	}

	public VersionModelImpl getModelByVersionNo(Connection conn, String versionNo) {
		String sql = "SELECT * FROM " + entityName() + " WHERE " + "VERSIONNO" + "=?";
		// Uses the caller's connection and never closes it.
		return DBSql.getObject(conn, sql, rowMapper(), new Object[] { versionNo });
	}

	public VersionModelImpl getModelByVersionNo(String versionNo) {
		Connection con = DBSql.open();
		VersionModelImpl versionModelImpl = null;
		try {
			versionModelImpl = getModelByVersionNo(con, versionNo);
		} finally {
			DBSql.close(con);
		}
		return versionModelImpl;
	}

	public List<VersionModel> getInstance() {
		return getInstance("ORDERINDEX");
	}

	public List<VersionModel> getInstance(String sortname) {
		// The rows are copied one by one because a List of VersionModelImpl cannot be returned as
		// a List of VersionModel in Java generics.
		List<VersionModel> models = new ArrayList<VersionModel>(320);
		// The sort is always descending, so the parameterless getInstance returns the highest
		// ORDERINDEX first.
		List<VersionModelImpl> rows = query().orderBy(sortname).desc().list();
		for (VersionModelImpl model : rows) {
			models.add(model);
		}
		return models;
	}

	public int getMaxIndex(Connection conn) {
		String sql = "SELECT max(ORDERINDEX) as M from ORGVERSION";
		// The maximum is read from the alias M and raised by one, e.g. a maximum of 7 gives 8 for
		// the next version.
		return DBSql.getInt(conn, sql, "M") + 1;
	}

	public int getMaxIndex() {
		Connection con = DBSql.open();
		int result = 0;
		try {
			result = getMaxIndex(con);
		} finally {
			DBSql.close(con);
		}
		return result;
	}

	private class VersionMapper implements RowMapper<VersionModelImpl> {
		@Override
		public com.evvalio.bpms.org.model.impl.VersionModelImpl mapRow(ResultSet rset, int rowNum) throws SQLException {
			VersionModelImpl model = new VersionModelImpl();
			model.setId(rset.getString("ID"));
			// The REMARKS column holds the model's description, matching insert and update, which
			// write getDesc into it.
			model.setDesc(rset.getString("REMARKS"));
			model.setVersionNo(rset.getString("VERSIONNO"));
			model.setVersionState(rset.getInt("VERSIONSTATE"));
			model.setOrderIndex(rset.getInt("ORDERINDEX"));
			model.setExt1(rset.getString("EXT1"));
			model.setExt2(rset.getString("EXT2"));
			model.setExt3(rset.getString("EXT3"));
			model.setArchiveDate(rset.getTimestamp("ARCHIVEDATE"));
			model.setCreateDate(rset.getTimestamp("CREATEDATE"));
			return model;
		}
	}

	public String entityName() {
		return "ORGVERSION";
	}

	public RowMapper<VersionModelImpl> rowMapper() {
		return new VersionMapper();
	}
}
