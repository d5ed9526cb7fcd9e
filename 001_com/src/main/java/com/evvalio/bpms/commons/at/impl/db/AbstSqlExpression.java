/*
 * Runs a query and returns the first column of its rows for the sql formulas. queryFirstColumn
 * picks the connection: with no CC id it opens one on the platform database and closes it itself;
 * otherwise it passes read as a callback on that data source's connection through the CC RDS API.
 * Both paths share read, and any SQLException comes out as an IllegalArgumentException naming the
 * sql.
 */
package com.evvalio.bpms.commons.at.impl.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import com.evvalio.bpms.commons.at.AbstExpression;
import com.evvalio.bpms.commons.at.ExpressionContext;
import com.evvalio.bpms.commons.database.ConnectionCallback;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;

/**
 * The sql formulas: a query of the platform database, or of the data source of a CC JDBC
 * connector when its id is given.
 */
public abstract class AbstSqlExpression extends AbstExpression {

	public AbstSqlExpression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	/**
	 * The first column of the rows of a query, at most maxRows rows (0 for all); null values are
	 * given as empty strings
	 */
	protected List<String> queryFirstColumn(final String sql, String ccId, final int maxRows) {
		// An empty or blank sql fails before any connection is opened.
		if (UtilString.isEmpty(sql.trim())) {
			throw new IllegalArgumentException("缺少sql参数");
		}
		if (UtilString.isEmpty(ccId.trim())) {
			Connection conn = DBSql.open();
			try {
				return read(conn, sql, maxRows);
			} catch (SQLException e) {
				throw new IllegalArgumentException("sql[" + sql + "]执行出错[" + e.getMessage() + "]");
			} finally {
				// The connection opened here is closed on every path, including a failed query.
				DBSql.close(conn);
			}
		}
		try {
			// The connection handed to the callback belongs to the RDS API, so read closes only
			// its statement and result set.
			return SDK.getCCAPI().getRDSAPI(ccId.trim()).execute(new ConnectionCallback<List<String>>() {
				@Override
				public List<String> doInConnection(Connection conn) throws SQLException {
					return read(conn, sql, maxRows);
				}
			});
		} catch (SQLException e) {
			throw new IllegalArgumentException("CC连接[" + ccId + "]执行sql[" + sql + "]出错[" + e.getMessage() + "]");
		}
	}

	private static List<String> read(Connection conn, String sql, int maxRows) throws SQLException {
		List<String> values = new ArrayList<String>();
		Statement stmt = null;
		ResultSet rs = null;
		try {
			stmt = conn.createStatement();
			// setMaxRows lets the driver stop early, and the size check below also ends the loop
			// at the limit. A maxRows of 0 reads every row.
			if (maxRows > 0) {
				stmt.setMaxRows(maxRows);
			}
			rs = stmt.executeQuery(sql);
			while (rs.next()) {
				String v = rs.getString(1);
				values.add(v == null ? "" : v);
				if (maxRows > 0 && values.size() >= maxRows) {
					break;
				}
			}
		} finally {
			DBSql.close(stmt, rs);
		}
		return values;
	}
}
