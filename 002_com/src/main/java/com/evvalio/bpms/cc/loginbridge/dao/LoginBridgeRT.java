/*
 * Data access for EAI_LOGIN_BRIDGE_RT, which stores a MAP_VALUE for each USERID, LBID and MAP_ID.
 * Rows become LoginBridgeRTModel, insert writes one with a fresh UUID and adds it to
 * LoginBridgeRTCache, and remove deletes by bridge and user.
 */
package com.evvalio.bpms.cc.loginbridge.dao;

import com.evvalio.bpms.cc.loginbridge.cache.LoginBridgeRTCache;
import com.evvalio.bpms.cc.loginbridge.model.LoginBridgeRTModel;
import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.commons.mvc.dao.DaoObject;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UUIDGener;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

public class LoginBridgeRT extends DaoObject<LoginBridgeRTModel> {
	private class LoginBridgeRTModelMapper implements
			RowMapper<LoginBridgeRTModel> {
		public LoginBridgeRTModel mapRow(ResultSet rset, int rowNum)
				throws SQLException {
			LoginBridgeRTModel model = new LoginBridgeRTModel();
			try {
				model._id = rset.getString("ID");

				model._mapId = rset.getString("MAP_ID");

				model._loginBridgeId = rset
						.getString("LBID");

				model._mapValue = rset
						.getString("MAP_VALUE");

				model._uid = rset.getString("USERID");

				// MAP_VALUE and USERID fall back to empty strings when null, and the id columns
				// are kept as read. Any read failure is printed to standard error.
				if (model._mapValue == null) {
					model._mapValue = "";
				}

				if (model._uid == null)
					model._uid = "";
			} catch (Exception e) {
				e.printStackTrace(System.err);
			}
			return model;
		}
	}

	public int insert(LoginBridgeRTModel obj) {
		LoginBridgeRTModel model = obj;
		model._id = UUIDGener.getUUID();

		HashMap map = new HashMap();
		map.put("ID", model._id);

		map.put("MAP_ID", model._mapId);

		map.put("LBID", model._loginBridgeId);

		map.put("MAP_VALUE", model._mapValue);

		map.put("USERID", model._uid);

		String sql = DBSql.getInsertStatement(entityName(), map);
		int r = DBSql.update(sql, map);

		LoginBridgeRTCache.putModel(model);
		return r;
	}

	public int update(LoginBridgeRTModel obj) {
		return -1;
	}

	public int remove(String lbId, String uid) {
		// Deletes every row matching both the bridge id and the user id, and returns the affected
		// count.
		String sql = "delete from "
				+ entityName() + " where " + "LBID"
				+ "=:lbId and " + "USERID" + "=:uid";

		int r = DBSql.update(sql, new Object[] { lbId, uid });

		return r;
	}

	public String entityName() {
		return "EAI_LOGIN_BRIDGE_RT";
	}

	public RowMapper<LoginBridgeRTModel> rowMapper() {
		return new LoginBridgeRTModelMapper();
	}
}
