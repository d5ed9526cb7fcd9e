/*
 * Runs a query against the named data source and collects the non-blank values of one column into
 * a map keyed by consecutive indexes from 0. The SQL first goes through the rule API's @-script
 * expansion, and the source name decides which connection UIDBSourceUtil opens and closes.
 */
package com.evvalio.bpms.ui.helper;

import com.evvalio.bpms.commons.database.ResultSetHandler;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.sdk.local.SDK;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class UIDBSearchMetaDataUtil {

	public static HashMap<Integer, String> getSearchMetaDataFiledValueResult(String source, String sql,
			final String filedName, String query, final int recordNum, final UserContext me) {
		final HashMap<Integer, String> values = new HashMap<Integer, String>();
		Connection conn = null;
		// An AtomicInteger serves as a mutable counter that the anonymous handler can update while
		// staying final.
		final AtomicInteger index = new AtomicInteger();
		try {
			sql = SDK.getRuleAPI().executeAtScript(sql);
			conn = UIDBSourceUtil.open(source, me);
			DBSql.query(conn, sql, new ResultSetHandler() {
				public void handle(ResultSet rs) throws SQLException {
					while (rs.next()) {
						String filedValue = "";
						// The name USERNAMEALIAS is not read as a column; instead the row's userid
						// is converted to alias names.
						if ("USERNAMEALIAS".equals(filedName)) {
							filedValue = SDK.getORGAPI().getUserAliasNames(rs.getString("userid"));
						}else{
							filedValue = rs.getString(filedName);
						}
						// Null or blank values are skipped without using an index, so keys stay
						// dense, for example 0, 1, 2.
						if (filedValue == null || filedValue.trim().length() == 0)
							continue;
						values.put(index.get(), filedValue);
						index.incrementAndGet();
					}
				}
			}, new Object[0]);
		} catch (Exception sqle) {
			// Any failure is printed, and whatever rows were already collected are returned. The
			// finally block still closes the connection, which may be null if opening failed.
			sqle.printStackTrace(System.err);
			return values;
		} finally {
			UIDBSourceUtil.close(source, conn);
		}
		return values;
	}
}
