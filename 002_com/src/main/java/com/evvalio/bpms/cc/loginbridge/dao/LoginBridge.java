/*
 * Data access for the EAI_LOGIN_BRIDGE table, where each row holds a title and a form's action,
 * method, name and other text. The row mapper turns result rows into LoginBridgeModel, and insert
 * and update write the model's fields. After each write, insert adds the model to
 * LoginBridgeCache, while update calls its reload.
 */
package com.evvalio.bpms.cc.loginbridge.dao;

import com.evvalio.bpms.cc.loginbridge.cache.LoginBridgeCache;
import com.evvalio.bpms.cc.loginbridge.model.LoginBridgeModel;
import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.commons.mvc.dao.DaoObject;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UUIDGener;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

public class LoginBridge extends DaoObject<LoginBridgeModel> {
	private class LoginBridgeModelMapper implements RowMapper<LoginBridgeModel> {
		public LoginBridgeModel mapRow(ResultSet rset, int rowNum)
				throws SQLException {
			LoginBridgeModel model = new LoginBridgeModel();
			try {
				model._id = rset.getString("ID");

				model._title = rset.getString("TITLE");

				model._formAction = rset
						.getString("FORM_ACTION");

				model._formMethod = rset
						.getString("FORM_METHOD");

				model._formName = rset
						.getString("FORM_NAME");

				model._formOther = rset
						.getString("FORM_OTHER");

				// Null text columns become empty strings, so callers can compare or print fields
				// without null checks.
				if (model._title == null) {
					model._title = "";
				}

				if (model._formAction == null) {
					model._formAction = "";
				}

				if (model._formMethod == null) {
					model._formMethod = "";
				}

				if (model._formName == null) {
					model._formName = "";
				}

				if (model._formOther == null) {
					model._formOther = "";
				}
			} catch (Exception e) {
				e.printStackTrace(System.err);
			}
			return model;
		}
	}

	public int insert(LoginBridgeModel obj) {
		LoginBridgeModel model = obj;
		// Insert always replaces any _id on the model with a fresh UUID, and the caller reads it
		// back from the same object.
		model._id = UUIDGener.getUUID();

		HashMap map = new HashMap();
		map.put("ID", model._id);

		map.put("TITLE", model._title);

		map.put("FORM_ACTION", model._formAction);

		map.put("FORM_METHOD", model._formMethod);

		map.put("FORM_NAME", model._formName);

		map.put("FORM_OTHER", model._formOther);

		// The map's keys are the column names handed to getInsertStatement, and the same map
		// supplies the values.
		String sql = DBSql.getInsertStatement(entityName(), map);
		int r = DBSql.update(sql, map);

		LoginBridgeCache.putModel(model);
		return r;
	}

	public int update(LoginBridgeModel obj) {
		LoginBridgeModel model = obj;
		StringBuilder sql = new StringBuilder();
		// Each named placeholder such as :title is bound from the map entry with that key, so
		// every placeholder needs a matching entry; ID is the only WHERE condition.
		sql.append("UPDATE ").append(entityName()).append(" SET ");

		sql.append("TITLE").append("=:title,");

		sql.append("FORM_ACTION")
				.append("=:formAction,");

		sql.append("FORM_METHOD")
				.append("=:formMethod,");

		sql.append("FORM_NAME").append("=:formName,");

		sql.append("FORM_OTHER").append("=:formOther");

		sql.append(" WHERE ").append("ID")
				.append("=:id");

		HashMap map = new HashMap();
		map.put("title", model._title);

		map.put("formAction", model._formAction);

		map.put("formMethod", model._formMethod);

		map.put("formName", model._formName);

		map.put("formOther", model._formOther);

		map.put("id", model._id);

		int r = DBSql.update(sql.toString(), map);

		model = queryById(model._id);
		LoginBridgeCache.reload();
		return r;
	}

	public String entityName() {
		return "EAI_LOGIN_BRIDGE";
	}

	public RowMapper<LoginBridgeModel> rowMapper() {
		return new LoginBridgeModelMapper();
	}
}
