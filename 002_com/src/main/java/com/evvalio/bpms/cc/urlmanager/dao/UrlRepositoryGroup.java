/*
 * Reads and writes link groups in the SYS_URL_GROUP table. Groups form a tree through PARENTUUID,
 * and getListBySub returns the direct children of one parent. A private row mapper fills each
 * model and turns a null name, parent UUID or URLMASTER into an empty string. insert assigns the
 * ID and, when missing, a UUID, and passes URLMASTER through the organisation API before writing.
 * update and delete identify rows by UUID.
 */
package com.evvalio.bpms.cc.urlmanager.dao;

import com.evvalio.bpms.cc.urlmanager.model.UrlRepositoryGroupModel;
import com.evvalio.bpms.commons.database.MapResultSetExtractor;
import com.evvalio.bpms.commons.database.ResultSetExtractor;
import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.commons.mvc.dao.DaoObject;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.sdk.local.SDK;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class UrlRepositoryGroup extends DaoObject<UrlRepositoryGroupModel> {

	/**
	 * If a column read throws, the stack trace is printed and the partly filled model is still
	 * returned.
	 */
	private class UrlRepositoryGroupModelMapper implements RowMapper<UrlRepositoryGroupModel> {
		@Override
		public UrlRepositoryGroupModel mapRow(ResultSet rs, int rowNum) throws SQLException {
			UrlRepositoryGroupModel model = new UrlRepositoryGroupModel();
			try {
				model._id = rs.getString("ID");
				model._createdate = rs.getTimestamp("CREATEDATE");
				model._createuser = rs.getString("CREATEUSER");
				model._updatedate = rs.getTimestamp("UPDATEDATE");
				model._updateuser = rs.getString("UPDATEUSER");
				model._groupname = rs.getString("GROUPNAME");
				model._parentUUID = rs.getString("PARENTUUID");
				model._urlmaster = rs.getString("URLMASTER");
				model._uuid = rs.getString("UUID");

				if (model._urlmaster == null) {
					model._urlmaster = "";
				}
				if (model._parentUUID == null) {
					model._parentUUID = "";
				}
				if (model._groupname == null) {
					model._groupname = "";
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
			return model;
		}
	}

	@Override
	public int insert(UrlRepositoryGroupModel obj) {
		UrlRepositoryGroupModel model = obj;
		// getSequenceValue here always returns -1, so the ID written is "-1".
		model._id = Integer.toString(getSequenceValue());// 从序列获取
		// A blank UUID is replaced by a generated one, written back into the caller's model.
		if (model._uuid == null || model._uuid.trim().length() == 0) {
			model._uuid = UUIDGener.getUUID();
		}
		// URLMASTER is replaced by the value getUserId returns for it before saving. update writes
		// URLMASTER exactly as given, without this step.
		model._urlmaster = SDK.getORGAPI().getUserId(model._urlmaster);

		Map map = new HashMap();
		map.put("ID", model._id);
		// Both timestamps are set to the current time, and the model's date fields are not used.
		map.put("CREATEDATE", new Timestamp((new Date()).getTime()));
		map.put("CREATEUSER", model._createuser);
		map.put("UPDATEUSER", model._updateuser);
		map.put("UPDATEDATE", new Timestamp((new Date()).getTime()));
		map.put("GROUPNAME", model._groupname);
		map.put("PARENTUUID", model._parentUUID);
		map.put("URLMASTER", model._urlmaster);
		map.put("UUID", model._uuid);

		String sql = DBSql.getInsertStatement(this.entityName(), map);
		int r = DBSql.update(sql, map);

		return r;

	}

	public UrlRepositoryGroupModel getModel(int id) {
		String sql = "select * from " + this.entityName() + " where " + "ID" + "=?";
		return DBSql.getObject(sql, new UrlRepositoryGroupModelMapper(), new Object[] { id });
	}

	public UrlRepositoryGroupModel getModel(String uuid) {
		String sql = "select * from " + this.entityName() + " where " + "UUID" + "=?";
		return DBSql.getObject(sql, new UrlRepositoryGroupModelMapper(), new Object[] { uuid });
	}

	/**
	 * 获取指定父目录(uuid)下的子目录列表
	 * 
	 * @param uuid
	 *            父目录UUID
	 * @return
	 */
	@SuppressWarnings("rawtypes")
	public Map getListBySub(String uuid) {
		UrlRepositoryGroupModel model = new UrlRepositoryGroupModel();
		// Returns only the direct children, meaning rows whose PARENTUUID equals the given UUID.
		// Deeper levels need one call per level.
		String sql = "select * from " + this.entityName() + " where PARENTUUID=?";
		return (Map) DBSql.query(sql, (ResultSetExtractor) new MapResultSetExtractor(new UrlRepositoryGroupModelMapper()),
				new Object[] { uuid });
	}

	@Override
	public int update(UrlRepositoryGroupModel obj) {

		UrlRepositoryGroupModel model = obj;
		StringBuilder sql = new StringBuilder();
		// Rows are matched by UUID. ID and creation fields are kept, and UPDATEDATE is reset to
		// now.
		sql.append("UPDATE " + this.entityName() + "  set ");
		sql.append("GROUPNAME" + "=:groupname ,");
		sql.append("UPDATEUSER" + "=:updateuser,");
		sql.append("UPDATEDATE" + "=:dateDefaultValue ,");
		sql.append("URLMASTER" + "=:urlmaster ,");
		sql.append("PARENTUUID" + "=:parentUUID where ");
		sql.append("UUID" + "=:uuid");
		Map map = new HashMap();
		map.put("groupname", model._groupname);
		map.put("updateuser", model._updateuser);
		map.put("dateDefaultValue", new Timestamp((new Date()).getTime()));
		map.put("urlmaster", model._urlmaster);
		map.put("parentUUID", model._parentUUID);
		map.put("uuid", model._uuid);
		return DBSql.update(sql.toString(), map);
	}

	public int delete(String uuid) {
		StringBuilder sql = new StringBuilder();
		// Removes only the group row. Links in SYS_URL and child groups are not touched by this
		// statement.
		sql.append("delete from " + this.entityName() + "  where uuid =:uuid");
		return DBSql.update(sql.toString(), new Object[] { uuid });
	}

	public int getSequenceValue() {
		return -1;
	}

	/**
	 * The table name that every statement in this class is built against.
	 */
	public String entityName() {
		return "SYS_URL_GROUP";
	}

	public RowMapper<UrlRepositoryGroupModel> rowMapper() {
		return new UrlRepositoryGroupModelMapper();
	}
}
