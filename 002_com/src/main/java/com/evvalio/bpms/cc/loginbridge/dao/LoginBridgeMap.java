/*
 * Data access for EAI_LOGIN_BRIDGE_MAP, the field entries tied to a login bridge through the LBID
 * column. Each entry has a name, title, description, type, default value and lock flag. Rows map
 * to LoginBridgeMapModel, and insert and update write those fields and then touch
 * LoginBridgeMapCache. removeOfLoginBridge deletes a bridge's entries together with its rows in
 * EAI_LOGIN_BRIDGE_RT.
 */
package com.evvalio.bpms.cc.loginbridge.dao;

import com.evvalio.bpms.cc.loginbridge.cache.LoginBridgeMapCache;
import com.evvalio.bpms.cc.loginbridge.model.LoginBridgeMapModel;
import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.commons.mvc.dao.DaoObject;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UUIDGener;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

public class LoginBridgeMap extends DaoObject<LoginBridgeMapModel> {
	private class LoginBridgeMapModelMapper implements
			RowMapper<LoginBridgeMapModel> {
		public LoginBridgeMapModel mapRow(ResultSet rset, int rowNum)
				throws SQLException {
			LoginBridgeMapModel model = new LoginBridgeMapModel();
			try {
				model._id = rset.getString("ID");

				model._fieldDesc = rset
						.getString("FIELD_DESC");

				model._fieldName = rset
						.getString("FIELD_NAME");

				model._fieldTitle = rset
						.getString("FIELD_TITLE");

				model._fieldType = rset
						.getString("FIELD_TYPE");

				model._defaultValue = rset
						.getString("DEFAULT_VALUE");

				// ISLOCK is read with getBoolean and written back as the string "1" or "0".
				model._isLock = rset
						.getBoolean("ISLOCK");

				model._lbId = rset.getString("LBID");

				// Text columns read as null become empty strings, while _id and _lbId are kept as
				// read.
				if (model._defaultValue == null) {
					model._defaultValue = "";
				}

				if (model._fieldDesc == null) {
					model._fieldDesc = "";
				}

				if (model._fieldName == null) {
					model._fieldName = "";
				}

				if (model._fieldTitle == null) {
					model._fieldTitle = "";
				}

				if (model._fieldType == null)
					model._fieldType = "";
			} catch (Exception e) {
				// A column failure is printed to standard error, and the partly filled model is
				// still returned.
				e.printStackTrace(System.err);
			}
			return model;
		}
	}

	public int insert(LoginBridgeMapModel obj) {
		LoginBridgeMapModel model = obj;
		// A new UUID is always assigned, overwriting any _id the caller set.
		model._id = UUIDGener.getUUID();

		HashMap map = new HashMap();
		map.put("ID", model._id);

		map.put("DEFAULT_VALUE",
				model._defaultValue);

		map.put("FIELD_DESC", model._fieldDesc);

		map.put("FIELD_NAME", model._fieldName);

		map.put("FIELD_TITLE", model._fieldTitle);

		map.put("FIELD_TYPE", model._fieldType);

		map.put("ISLOCK", model._isLock ? "1"
				: "0");

		map.put("LBID", model._lbId);

		String sql = DBSql.getInsertStatement(entityName(), map);
		int r = DBSql.update(sql, map);

		LoginBridgeMapCache.putModel(model);
		return r;
	}

	public int update(LoginBridgeMapModel obj) {
		LoginBridgeMapModel model = obj;
		StringBuilder sql = new StringBuilder();
		sql.append("UPDATE ").append(entityName()).append(" SET ");

		// Each :name placeholder is bound from the map entry with that key. LBID is not in the SET
		// list, so an update never moves an entry to another bridge.
		sql.append("ISLOCK").append("=:isLock,");

		sql.append("FIELD_NAME").append("=:fieldName,");

		sql.append("FIELD_TITLE")
				.append("=:fieldTitle,");

		sql.append("FIELD_DESC")
				.append("=:fieldDesc,");

		sql.append("FIELD_TYPE")
				.append("=:fieldType,");

		sql.append("DEFAULT_VALUE")
				.append("=:defaultValue WHERE ");

		sql.append("ID").append("=:id");

		HashMap map = new HashMap();
		map.put("isLock", model._isLock ? "1"
				: "0");

		map.put("fieldName", model._fieldName);

		map.put("fieldTitle", model._fieldTitle);

		map.put("fieldDesc", model._fieldDesc);

		map.put("fieldType", model._fieldType);

		map.put("defaultValue", model._defaultValue);

		map.put("id", model._id);

		int r = DBSql.update(sql.toString(), map);

		model = queryById(model._id);
		LoginBridgeMapCache.reload();
		return r;
	}

	public int removeOfLoginBridge(String loginBridgeId) {
		// Deletes by LBID from both this table and EAI_LOGIN_BRIDGE_RT. Only this table's row
		// count is returned, and the cache is reloaded after both deletes.
		int r = DBSql.update("delete from "
				+ entityName() + " where lbid=:loginBridgeId", new Object[] {
				loginBridgeId });

		DBSql.update("delete from EAI_LOGIN_BRIDGE_RT where lbid=:loginBridgeId",
				new Object[] {
				loginBridgeId });

		LoginBridgeMapCache.reload();
		return r;
	}

	public String entityName() {
		return "EAI_LOGIN_BRIDGE_MAP";
	}

	public RowMapper<LoginBridgeMapModel> rowMapper() {
		return new LoginBridgeMapModelMapper();
	}
}
