/*
 * Writes an inline cell edit straight to the data source's table. It resolves the connection and
 * table name, checks that the edited cell name is a real column, and runs a parameterized update
 * keyed by the row's identifier. The connection is closed whether the update succeeds or throws.
 */
package com.evvalio.bpms.dw.design.event.test;

import com.evvalio.bpms.dw.design.event.AbstractDataWindowQuickChangedBeforeEvent;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.exception.AWSException;
import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

/**
 * @descript 视图单元格特殊处理事件
 *
 */
public class DataWindowQuickChangedBeforeEvent extends AbstractDataWindowQuickChangedBeforeEvent {

	@Override
	public String updateBeforeEvent(UserContext me, String cellName, String dataSource, JSONObject changedBeforeCellRow, Map changedAfterCellMap) {
		Connection conn = this.getSqlConn(dataSource);
		String tableName = this.getTableName(dataSource);
		// DV_IDENTIFIER holds the name of the key field, and the row's value under that name is
		// bound as the ID in the update.
		String identifier = changedBeforeCellRow.getString("DV_IDENTIFIER");
		String changedAfterCellValue = (String)changedAfterCellMap.get(cellName);
		String sql = "update "+tableName+" set " + cellName + "=? where ID  =?";
		try {
			if (!isTableColumn(conn, tableName, cellName)) {
				throw new AWSException("字段不存在");
			}
			DBSql.update(conn, sql, new Object[]{changedAfterCellValue,changedBeforeCellRow.getString(identifier)});
		} finally {
			DBSql.close(conn, null, null);
		}
		return "true";
	}

	private boolean isTableColumn(Connection conn, String tableName, String columnName) {
		if (columnName == null) {
			return false;
		}
		// WHERE 1=2 returns no rows but still exposes column metadata. Names compare
		// case-insensitively. The statement and result set close on exit, while conn stays open
		// for the caller.
		try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery("SELECT * FROM " + tableName + " WHERE 1=2")) {
			ResultSetMetaData md = rs.getMetaData();
			for (int i = 1; i <= md.getColumnCount(); i++) {
				if (columnName.equalsIgnoreCase(md.getColumnName(i))) {
					return true;
				}
			}
			return false;
		} catch (SQLException e) {
			throw new AWSException("读取表字段出现错误");
		}
	}
}
