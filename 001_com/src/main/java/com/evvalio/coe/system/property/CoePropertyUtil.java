/*
 * Reads and writes the CoE key-value settings table through DBSql; every call goes to the
 * database, and nothing is cached.
 */
package com.evvalio.coe.system.property;

import com.evvalio.bpms.commons.database.RowCallbackHandler;
import com.evvalio.bpms.util.DBSql;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The settings of the CoE app (APP_ACT_COE_PROPERTY: PROPERTYKEY, PROPERTYVALUE).
 */
public final class CoePropertyUtil {

	private static final String TABLE = "APP_ACT_COE_PROPERTY";

	private CoePropertyUtil() {
	}

	/**
	 * The settings matching a condition on the table's columns, key to value; an empty value
	 * reads as defaultValue.
	 */
	public static Map<String, String> getPropertysValue2(String condition, String defaultValue) {
		// The LinkedHashMap keeps the keys in the order that ORDER BY PROPERTYKEY gives them.
		Map<String, String> map = new LinkedHashMap<String, String>();
		RowCallbackHandler handler = rs -> {
			String v = rs.getString("PROPERTYVALUE");
			map.put(rs.getString("PROPERTYKEY"), v == null || v.length() == 0 ? defaultValue : v);
		};
		// condition is SQL text placed after WHERE as given, for example "PROPERTYKEY LIKE
		// 'pal.%'".
		DBSql.query("SELECT PROPERTYKEY,PROPERTYVALUE FROM " + TABLE + " WHERE " + condition + " ORDER BY PROPERTYKEY", handler);
		return map;
	}

	/**
	 * Sets a setting, adding it when it does not exist.
	 */
	public static void createProperty(String key, String value) {
		// Updates first and inserts only when no row matched: setting "initEnd" to "true" updates
		// an existing row, or adds a row if the key is new.
		if (DBSql.update("UPDATE " + TABLE + " SET PROPERTYVALUE=? WHERE PROPERTYKEY=?", new Object[] { value, key }) == 0) {
			DBSql.update("INSERT INTO " + TABLE + "(PROPERTYKEY,PROPERTYVALUE) VALUES(?,?)", new Object[] { key, value });
		}
	}

	/**
	 * The value of one setting, or null.
	 */
	public static String getPropertyValue(String key) {
		java.util.List<String> list = DBSql.getList("SELECT PROPERTYVALUE FROM " + TABLE + " WHERE PROPERTYKEY=?", String.class, key);
		// Also null when the row holds a NULL value, so an absent key and a NULL-valued key look
		// the same.
		return list.isEmpty() ? null : list.get(0);
	}
}
