/*
 * Turns the current result-set row into a RowMap with one entry per column.
 */
package com.evvalio.bpms.commons.database;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * 把当前行的全部字段映射为一个RowMap，键为字段的标签名(没有别名时为字段名)
 */
public class ColumnRowMapRowMapper implements RowMapper<RowMap> {

	public RowMap mapRow(ResultSet rs, int rowNum) throws SQLException {
		ResultSetMetaData rsmd = rs.getMetaData();
		int columnCount = rsmd.getColumnCount();
		RowMap map = new RowMap(columnCount);
		// JDBC columns are 1-based. Values pass through DBUtils.getResultSetValue, so CLOBs arrive
		// as strings and BLOBs as byte arrays.
		for (int i = 1; i <= columnCount; i++) {
			String key = DBUtils.lookupColumnName(rsmd, i);
			Object obj = DBUtils.getResultSetValue(rs, i);
			map.put(key, obj);
		}
		return map;
	}
}
