/*
 * Reads and writes link records in the SYS_URL table, where each link carries a URL, a display
 * name, a group UUID, a status and a page type. A private row mapper turns each result row into a
 * model and is shared by every lookup and by rowMapper. insert assigns the ID and, when missing, a
 * UUID before writing. update and the lookups identify rows by UUID or ID. Links are grouped
 * through GROUPUUID, which getInstanceByGroupUUID and delete(String) use to read or remove a whole
 * group's links.
 */
package com.evvalio.bpms.cc.urlmanager.dao;

import com.evvalio.bpms.cc.urlmanager.model.UrlRepositoryModel;
import com.evvalio.bpms.commons.database.MapResultSetExtractor;
import com.evvalio.bpms.commons.database.ResultSetExtractor;
import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.commons.mvc.dao.DaoObject;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UUIDGener;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class UrlRepository extends DaoObject<UrlRepositoryModel> {

	/**
	 * Reads columns by name. If a read throws, the stack trace is printed and the model is
	 * returned with only the fields read so far.
	 */
	private class UrlRepositoryModelMapper implements RowMapper<UrlRepositoryModel> {
		@Override
		public UrlRepositoryModel mapRow(ResultSet rs, int rowNum) throws SQLException {
			UrlRepositoryModel model = new UrlRepositoryModel();
			try {
				model._id = rs.getString("ID");
				model._createdate = rs.getTimestamp("CREATEDATE");
				model._createuser = rs.getString("CREATEUSER");
				model._updatedate = rs.getTimestamp("UPDATEDATE");
				model._updateuser = rs.getString("UPDATEUSER");
				model._url = rs.getString("URL");
				model._urlname = rs.getString("URLNAME");
				model._groupuuid = rs.getString("GROUPUUID");
				model._status = rs.getInt("STATUS");
				model._pagetype = rs.getInt("PAGETYPE");
				model._uuid = rs.getString("UUID");

				// Null URL, name and group UUID become empty strings, so callers of the lookups
				// can use these fields without null checks.
				if (model._url == null) {
					model._url = "";
				}
				if (model._urlname == null) {
					model._urlname = "";
				}
				if (model._groupuuid == null) {
					model._groupuuid = "";
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
			return model;
		}
	}

	@Override
	public int insert(UrlRepositoryModel obj) {
		UrlRepositoryModel model = obj;
		// getSequenceValue here always returns -1, so the ID written is the string "-1".
		model._id = Integer.toString(getSequenceValue());// 从序列获取
		// A null, empty or whitespace-only UUID gets a generated one. The caller's model is
		// changed in place, so the caller can read the new UUID after the insert.
		if (model._uuid == null || model._uuid.trim().length() == 0) {
			model._uuid = UUIDGener.getUUID();
		}
		Map map = new HashMap();
		map.put("ID", model._id);
		// CREATEDATE and UPDATEDATE are both set to the current time, while the model's own date
		// fields are ignored.
		map.put("CREATEDATE", new Timestamp((new Date()).getTime()));
		map.put("CREATEUSER", model._createuser);
		map.put("UPDATEUSER", model._updateuser);
		map.put("UPDATEDATE", new Timestamp((new Date()).getTime()));
		map.put("PAGETYPE", model._pagetype);
		map.put("GROUPUUID", model._groupuuid);
		map.put("URLNAME", model._urlname);
		map.put("URL", model._url);
		map.put("STATUS", model._status);
		map.put("UUID", model._uuid);

		// The statement is built from the table name and this column map, so the map keys must be
		// real column names.
		final String sql = DBSql.getInsertStatement(this.entityName(), map);

		final int r = DBSql.update(sql, map);

		return r;
	}

	public UrlRepositoryModel getModel(int id) {
		final String sql = "select * from " + this.entityName() + " where " + "ID" + "=?";
		// The ID is passed as a bound parameter rather than joined into the SQL text.
		return DBSql.getObject(sql, new UrlRepositoryModelMapper(), new Object[] { id });
	}

	public UrlRepositoryModel getModel(String uuid) {
		final String sql = "select * from " + this.entityName() + " where " + "UUID" + "=?";
		return DBSql.getObject(sql, new UrlRepositoryModelMapper(), new Object[] { uuid });
	}

	/**
	 * 获取指定目录(groupUUID)下的链接列表且的信息
	 * 
	 * @param groupUUID
	 * @return
	 */
	@SuppressWarnings("rawtypes")
	public Map getInstanceByGroupUUID(String groupUUID) {
		// "0" stands for the top level and is turned into an empty group UUID. For example,
		// getInstanceByGroupUUID("0") runs the query with GROUPUUID=''.
		if ("0".equals(groupUUID)) {
			groupUUID = "";
		}
		final String sql = "select * from " + this.entityName() + " where GROUPUUID=?";
		// Each row goes through the same mapper, and MapResultSetExtractor gathers the mapped rows
		// into the returned Map.
		return (Map) DBSql.query(sql, (ResultSetExtractor) new MapResultSetExtractor(new UrlRepositoryModelMapper()),
				new Object[] { groupUUID });
	}

	public int delete(int id) {
		StringBuilder sql = new StringBuilder();
		sql.append("delete from " + this.entityName() + "  where   id =:id");
		return DBSql.update(sql.toString(), new Object[] { id });
	}

	/**
	 * 删除指定目录(groupUUID)下的所有链接
	 * 
	 * @param groupUUID
	 *            目录UUID
	 * @return
	 */
	public int delete(String groupUUID) {
		StringBuilder sql = new StringBuilder();
		// Removes every link whose GROUPUUID equals the given value, not a single link.
		sql.append("delete from " + this.entityName() + " where   GROUPUUID =:groupUUID");
		return DBSql.update(sql.toString(), new Object[] { groupUUID });
	}

	@Override
	public int update(UrlRepositoryModel obj) {
		UrlRepositoryModel model = obj;
		StringBuilder sql = new StringBuilder();
		sql.append("UPDATE " + this.entityName());
		// Rows are matched by UUID, so the model's UUID must be set. ID, CREATEDATE and CREATEUSER
		// are left unchanged, and UPDATEDATE is set to the current time.
		sql.append(" set " + "URL" + " =:url,");
		sql.append("UPDATEUSER" + "=:updateuser,");
		sql.append("UPDATEDATE" + " =:dateDefaultValue,");
		sql.append("URLNAME" + " =:urlname,");
		sql.append("GROUPUUID" + " =:groupuuid,");
		sql.append("PAGETYPE" + " =:pagetype,");
		sql.append("STATUS" + " =:status where ");
		sql.append("UUID" + " =:uuid");

		Map map = new HashMap();
		map.put("url", model._url);
		map.put("updateuser", model._updateuser);
		map.put("dateDefaultValue", new Timestamp((new Date()).getTime()));
		map.put("urlname", model._urlname);
		map.put("groupuuid", model._groupuuid);
		map.put("pagetype", model._pagetype);
		map.put("status", model._status);
		map.put("uuid", model._uuid);
		return DBSql.update(sql.toString(), map);
	}

	public int getSequenceValue() {
		return -1;
	}

	/**
	 * The table name that every statement in this class is built against.
	 */
	public String entityName() {
		return "SYS_URL";
	}

	/**
	 * Returns a new mapper on each call, the same one the lookups use.
	 */
	public RowMapper<UrlRepositoryModel> rowMapper() {
		return new UrlRepositoryModelMapper();
	}
}
