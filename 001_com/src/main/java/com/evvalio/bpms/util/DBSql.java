/*
 * Static helpers that run SQL over pooled JDBC connections. Methods that take only SQL borrow a
 * connection with open(), call the overload that takes a Connection, and give the connection back
 * with close(conn) in a finally block. Overloads that take a Connection leave the caller's
 * connection open, except the getString(sql, filedName, args) variant, which opens and releases
 * its own. Each execution is bracketed by LocalDatabasePush begin() and sqlEnd() for timing.
 * Statements are built by DBUtils for positional values or by JQueryParser for named ones, and
 * every SQLException becomes an unchecked AWSDataAccessException. A per-thread flag set by
 * stopSLA() and removed by stopClear() turns off the failure logging done in the exception
 * helpers.
 */
package com.evvalio.bpms.util;

import com.evvalio.bpms.commons.database.BatchPreparedStatementSetter;
import com.evvalio.bpms.commons.database.ColumnRowMapRowMapper;
import com.evvalio.bpms.commons.database.DBPoolsManager;
import com.evvalio.bpms.commons.database.DBUtils;
import com.evvalio.bpms.commons.database.JQueryParser;
import com.evvalio.bpms.commons.database.ResultSetExtractor;
import com.evvalio.bpms.commons.database.ResultSetHandler;
import com.evvalio.bpms.commons.database.RowCallbackHandler;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.commons.database.RowMapperResultSetExtractor;
import com.evvalio.bpms.commons.database.SingleRowExtractor;
import com.evvalio.bpms.commons.log.sla.collection.core.SLATimeCollectionContext;
import com.evvalio.bpms.commons.log.sla.collection.core.collector.push.LocalDatabasePush;
import com.evvalio.bpms.commons.pagination.SQLPagination;
import com.evvalio.bpms.server.conf.server.AWSServerConf;
import com.evvalio.exception.AWSDataAccessException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * 平台 SQL 操作命令集，将所有下层的SQL API进行统一的封装
 * 
 */
public final class DBSql {
	/**
	 * 应用于SQLServer加锁的语法，占位字串
	 */
	public static final String SQLSERVER_ROWLOCK = "";

	/**
	 * 应用于SQLServer加锁的语法，占位字串
	 */
	public static final String SQLSERVER_NOLOCK = " WITH(NOLOCK) ";

	/**
	 * 执行非查询的SQL语句，如update,insert,delete等
	 * 
	 * @param sql 非查询的SQL语句
	 * @return 所影响的记录行数
	 */
	public static int update(String sql) throws AWSDataAccessException {
		// Borrows a pooled connection. The finally block returns it to the pool even when the
		// inner update throws, so the exception still propagates without keeping the connection.
		Connection conn = open();
		int r = 0;
		try {
			r = update(conn, sql);
		} finally {
			close(conn);
		}
		return r;
	}

	/**
	 * 执行非查询的SQL语句，如update,insert,delete等
	 * 
	 * @param conn 非事务性连接的Connection对象
	 * @param sql  非查询的SQL语句
	 * @return 所影响的记录行数
	 */
	public static int update(Connection conn, String sql) throws AWSDataAccessException {
		Statement stmt = null;
		// decodeSQL returns its input, so the text that is executed and logged is the caller's
		// string.
		sql = decodeSQL(sql);
		// The null connection is reported to the failure push together with the SQL before the
		// exception is thrown, so the statement that could not run shows up in the failure log. No
		// statement has been created at this point.
		if (conn == null) {
			LocalDatabasePush.getInstance().dbFailing("[没有可用的Connection执行sql]" + sql, null);
			throw new AWSDataAccessException("没有可用的Connection执行sql");
		}
		try {
			SLATimeCollectionContext ctx = null;
			// Timing starts before the statement is created, so the measured interval covers both
			// setup and execution. sqlEnd is reached only on success, so a failing statement gets
			// no end call for its context.
			ctx = LocalDatabasePush.getInstance().begin();

			stmt = createStatement(conn);
			int r = stmt.executeUpdate(sql);

			LocalDatabasePush.getInstance().sqlEnd(ctx, sql);

			return r;
		} catch (SQLException e) {
			// The helper always throws, so the return after the try block is never reached. It
			// exists only because the helper's void signature does not tell Java that it never
			// returns.
			throwTranslateException(sql, e, false);

		} finally {
			// Only the statement is closed here. The connection belongs to the caller and stays
			// open for further work in the same transaction.
			close(stmt, null);
		}
		return 0;
	}

	/**
	 * 执行非查询的SQL语句，如update,insert,delete等
	 * 
	 * @param sql     非查询的SQL语句
	 * @param paraMap 变量
	 * @return 所影响的记录行数
	 */
	public static int update(String sql, Map<String, Object> paraMap) throws AWSDataAccessException {
		// The delegated overload does all the binding and error handling. This wrapper only scopes
		// the pooled connection to one call.
		Connection conn = open();
		int r = 0;
		try {
			r = update(conn, sql, paraMap);
		} finally {
			close(conn);
		}
		return r;
	}

	/**
	 * 执行非查询的SQL语句，如update,insert,delete等
	 * 
	 * @param conn    非事务性连接的Connection对象
	 * @param sql     非查询的SQL语句
	 * @param paraMap 变量
	 * @return 所影响的记录行数
	 */
	public static int update(Connection conn, String sql, Map<String, Object> paraMap) throws AWSDataAccessException {
		PreparedStatement stmt = null;
		sql = decodeSQL(sql);
		if (conn == null) {
			LocalDatabasePush.getInstance().dbFailing("[没有可用的Connection执行sql]" + sql, null);
			throw new AWSDataAccessException("没有可用的Connection执行sql");
		}
		// Starts empty and is filled only in the catch block, so that the error message can carry
		// the statement's own rendering instead of the template.
		String realSql = "";
		try {

			SLATimeCollectionContext ctx = null;
			ctx = LocalDatabasePush.getInstance().begin();

			// JQueryParser reads the named placeholders in sql and binds each one from paraMap on
			// a new PreparedStatement created from conn.
			stmt = createPreparedStatement(conn, sql, paraMap);
			int r = stmt.executeUpdate();

			LocalDatabasePush.getInstance().sqlEnd(ctx, sql);

			return r;
		} catch (SQLException e) {
			// On MySQL the statement's toString is used as the SQL to report. For other providers,
			// or when the statement was never created, the original SQL text comes back.
			realSql = getRealSQL(stmt, sql);
			// Falls back to the template SQL if the rendering is empty, so the exception always
			// names some statement.
			throwTranslateException(UtilString.isEmpty(realSql) ? sql : realSql, e, false, paraMap);
		} finally {
			close(stmt, null);
		}
		return 0;
	}

	/**
	 * 执行非查询的SQL语句，如update,insert,delete等
	 * 
	 * @param sql  非查询的SQL语句
	 * @param args 变量值数值
	 * @return 所影响的记录行数
	 */
	public static int update(String sql, Object[] args) throws AWSDataAccessException {
		// Positional variant. Values in args bind to the question marks in array order.
		Connection conn = open();
		int r = 0;
		try {
			r = update(conn, sql, args);
		} finally {
			close(conn);
		}
		return r;
	}

	/**
	 * 执行非查询的SQL语句，如update,insert,delete等
	 * 
	 * @param conn 非事务性连接的Connection对象
	 * @param sql  非查询的SQL语句
	 * @param args 变量值数值
	 * @return 所影响的记录行数
	 */

	public static int update(Connection conn, String sql, Object[] args) throws AWSDataAccessException {
		PreparedStatement stmt = null;
		sql = decodeSQL(sql);
		if (conn == null) {
			LocalDatabasePush.getInstance().dbFailing("[没有可用的Connection执行sql]" + sql, null);
			throw new AWSDataAccessException("没有可用的Connection执行sql");
		}
		String realSql = "";
		try {

			SLATimeCollectionContext ctx = null;
			ctx = LocalDatabasePush.getInstance().begin();

			// DBUtils creates the PreparedStatement and binds args by position, so args[0] fills
			// the first question mark.
			stmt = createPreparedStatement(conn, sql, args);
			int r = stmt.executeUpdate();

			LocalDatabasePush.getInstance().sqlEnd(ctx, sql);

			return r;
		} catch (SQLException e) {
			realSql = getRealSQL(stmt, sql);
			throwTranslateException(UtilString.isEmpty(realSql) ? sql : realSql, e, false, args);
		} finally {
			close(stmt, null);
		}
		return 0;
	}

	/**
	 * 批量执行SQL
	 * 
	 * @param sqls 批量非查询的SQL语句
	 * @return 所影响的记录行数
	 */
	public static int[] batch(String[] sqls) throws AWSDataAccessException {
		// The connection is released in the finally block whether the batch returns counts or
		// throws.
		Connection conn = open();
		try {
			return batch(conn, sqls);
		} finally {
			close(conn);
		}
	}

	/**
	 * 批量执行SQL
	 * 
	 * @param conn 非事务性连接的Connection对象
	 * @param sql  批量非查询的SQL语句
	 * @return 所影响的记录行数
	 */

	public static int[] batch(Connection conn, String[] sql) throws AWSDataAccessException {
		Statement stmt = null;
		try {
			SLATimeCollectionContext ctx = null;
			ctx = LocalDatabasePush.getInstance().begin();
			// Entries are executed as given. Unlike the single-statement updates, they do not pass
			// through decodeSQL, and there is no null-connection check before this call.
			stmt = conn.createStatement();
			// Sized to the input so the fallback path can fill one count per statement. On the
			// batch path it is replaced by the array the driver returns.
			int[] rowsAffected = new int[sql.length];
			// Passes the statement's own connection to DBUtils to decide whether to queue
			// everything into one executeBatch or to run the statements one by one.
			if (DBUtils.supportsBatchUpdates(stmt.getConnection())) {
				for (String sqlStmt : sql) {
					stmt.addBatch(sqlStmt);
				}
				rowsAffected = stmt.executeBatch();
			} else {
				for (int i = 0; i < sql.length; i++) {
					// execute returns false when the statement produced an update count rather
					// than a result set. For example, with an UPDATE followed by a SELECT, slot 0
					// gets the UPDATE's count and the SELECT is handed to
					// DBUtils.throwInvalidBatchSQL.
					if (!stmt.execute(sql[i])) {
						rowsAffected[i] = stmt.getUpdateCount();
					} else {
						DBUtils.throwInvalidBatchSQL(sql[i]);
					}
				}
			}
			LocalDatabasePush.getInstance().sqlEnd(ctx, sql.toString());
			return rowsAffected;
		} catch (SQLException e) {
			// The array form of the helper joins all statements with commas for the failure log,
			// then throws.
			throwTranslateException(sql, e);
		} finally {
			// Releases only the statement. The connection is the caller's.
			close(null, stmt, null);
		}
		return new int[0];
	}

	/**
	 * 批量更新
	 * 
	 * @param sql        非查询的SQL语句
	 * @param pss        PreparedStatementSetter接口的实现类集合
	 * @return 所影响的记录行数
	 */
	public static int[] batch(String sql, BatchPreparedStatementSetter pss) throws AWSDataAccessException {
		// Wraps the setter-driven batch with a borrowed connection that is returned to the pool
		// afterwards.
		Connection conn = open();
		try {
			return batch(conn, sql, pss);
		} finally {
			close(conn);
		}
	}
	
	/**
	 * 批量更新
	 * 
	 * @param sql        非查询的SQL语句
	 * @param batchValues        批量参数
	 * @return 所影响的记录行数
	 */
	public static int[] batchUpdate(String sql, List<Map<String, ?>> batchValues) throws AWSDataAccessException {
		// Named-parameter batch on a borrowed connection. The parsing and binding happen in the
		// overload that takes a Connection.
		Connection conn = open();
		try {
			return batchUpdate(conn, sql, batchValues);
		} finally {
			close(conn);
		}
	}
	
	/**
	 * 批量更新
	 * 
	 * @param conn        非事务性连接的Connection对象
	 * @param sql        非查询的SQL语句
	 * @param batchValues        批量参数
	 * @return 所影响的记录行数
	 */
	public static int[] batchUpdate(Connection conn, String sql, final List<Map<String, ?>> batchValues) throws AWSDataAccessException {
		// The SQL is parsed once, using the first row's map. An empty batchValues list therefore
		// fails at get(0) with an IndexOutOfBoundsException before any SQL runs.
		JQueryParser jp = new JQueryParser(sql,batchValues.get(0));
		final String sqlx = jp.getPreparedSql();
		// The placeholder names, in the order they occur in the SQL. This list sets the JDBC
		// parameter positions for every row.
		final List<String> ps = jp.getParaNames();
		return batch(conn, sqlx, new BatchPreparedStatementSetter() {
			public void setValues(PreparedStatement pst, int index) throws SQLException {
				// Each row is looked up by the batch index. A key missing from a later row binds
				// null for that placeholder.
				Map<String, ?> rowValues = batchValues.get(index);
				int len = ps.size();
				for (int j = 0; j < len; j++) {
					// j + 1 is the one-based JDBC position and j indexes the name list. With names
					// [A, B] and row {A: 1, B: 2}, value 1 goes to position 1 and value 2 to
					// position 2.
					jp.setValue(pst, j + 1, j, rowValues.get(ps.get(j)),ps);
				}
			}

			public int getBatchSize() {
				// One batch entry per map, so the row count equals batchValues.size().
				return batchValues.size();
			}

		});
	}

	/**
	 * 批量更新
	 * 
	 * @param conn 非事务性连接的Connection对象
	 * @param sql  非查询的SQL语句
	 * @param pss  PreparedStatementSetter接口的实现类集合
	 * @return 所影响的记录行数
	 */

	public static int[] batch(Connection conn, String sql, BatchPreparedStatementSetter pss) throws AWSDataAccessException {
		PreparedStatement stmt = null;
		int[] res = null;
		try {
			try {
				SLATimeCollectionContext ctx = null;
				boolean isSLA = false;
				// The flag is true only when the SQL mentions none of the three SYS_SLA_DIM table
				// names. For statements that do mention them, ctx stays null and neither begin nor
				// sqlEnd is called.
				if (sql.indexOf("SYS_SLA_DIM_M") == -1 && sql.indexOf("SYS_SLA_DIM_H") == -1 && sql.indexOf("SYS_SLA_DIM_D") == -1) {
					isSLA = true;
				}
				if (isSLA)
					ctx = LocalDatabasePush.getInstance().begin();
				stmt = conn.prepareStatement(sql);
				// Read once. The value drives both execution paths and the log label.
				int batchSize = pss.getBatchSize();
				if (DBUtils.supportsBatchUpdates(conn)) {
					// Parameters persist on a JDBC PreparedStatement between rows, so setValues
					// must set every placeholder for each index. Otherwise a slot keeps the
					// previous row's value.
					for (int i = 0; i < batchSize; i++) {
						pss.setValues(stmt, i);
						stmt.addBatch();
					}
					res = stmt.executeBatch();
				} else {
					// Fallback without driver batching: one executeUpdate per row, with the counts
					// collected and then unboxed into an int array of the same length.
					List<Integer> rowsAffected = new ArrayList<Integer>();
					for (int i = 0; i < batchSize; i++) {
						pss.setValues(stmt, i);
						rowsAffected.add(stmt.executeUpdate());
					}
					int[] rowsAffectedArray = new int[rowsAffected.size()];
					for (int i = 0; i < rowsAffectedArray.length; i++) {
						rowsAffectedArray[i] = rowsAffected.get(i);
					}
					res = rowsAffectedArray;
				}
				if (isSLA) {
					// With a batch size of 3, the logged text is "[batch-sql][batchSize=3]"
					// followed by the SQL.
					LocalDatabasePush.getInstance().sqlEnd(ctx, "[batch-sql][batchSize=" + batchSize + "]" + sql);
				}
				return res;
			} catch (SQLException e) {
				// The translated exception wraps only e, so any chained next exception is printed
				// to stderr first to keep it visible.
				if (e.getNextException() != null) {
					System.err.println(e.getNextException());
				}
				// Errors are always reported as non-query failures, with the statement's rendering
				// where getRealSQL provides one.
				throwTranslateException(getRealSQL(stmt, sql), e, false);
			}
		} finally {
			// Closes the prepared statement whether the batch succeeded or threw. The connection
			// stays with the caller.
			close(stmt, null);
		}
		return new int[0];
	}

	/**
	 * 执行查询SQL，返回一个列表
	 * 
	 * @param sql       查询的SQL语句，可带变量
	 * @param rowMapper RowMapper接口的实现类实例
	 * @param args      变量
	 * @return 由RowMapper映射的每条记录组成的列表
	 */
	public static <T> List<T> query(String sql, RowMapper<T> rowMapper, Object... args) throws AWSDataAccessException {
		Connection conn = open();
		try {
			// RowMapperResultSetExtractor adapts the per-row mapper into an extractor, so the
			// general positional query overload does the execution.
			return query(conn, sql, new RowMapperResultSetExtractor<T>(rowMapper), args);
		} finally {
			close(conn);
		}
	}



	/**
	 * 执行查询SQL，返回一个列表
	 * 
	 * @param sql       查询的SQL语句
	 * @param paraMap   命名参数
	 * @param rowMapper RowMapper接口的实现类实例
	 * @return 由RowMapper映射的每条记录组成的列表
	 */
	public static <T> List<T> query(String sql, Map<String, Object> paraMap, RowMapper<T> rowMapper)
			throws AWSDataAccessException {
		Connection conn = open();
		try {
			// Named-parameter list query. The mapper is wrapped by the overload that takes a
			// Connection.
			return query(conn, sql, paraMap, rowMapper);
		} finally {
			close(conn);
		}
	}

	/**
	 * 执行查询SQL，该方法将根据不同的业务逻辑由RowCallbackHandler处理查询记录
	 * 
	 * @param sql  查询的SQL语句，可带变量
	 * @param rch  RowCallbackHandler接口的实现类实例
	 * @param args 变量
	 */
	public static void query(String sql, RowCallbackHandler rch, Object... args) throws AWSDataAccessException {
		Connection conn = open();
		try {
			// The callback extractor returns null, which is why this overload has no result.
			query(conn, sql, new RowCallbackHandlerResultSetExtractor(rch), args);
		} finally {
			close(conn);
		}
	}

	/**
	 * 执行查询SQL，返回由ResultSetExtractor提取的对象
	 * 
	 * @param sql  查询的SQL语句，可带变量
	 * @param rse  ResultSetExtractor接口的实现类实例
	 * @param args 变量
	 * @return 提取的对象
	 */
	public static <T> T query(String sql, ResultSetExtractor<T> rse, Object... args) throws AWSDataAccessException {
		Connection conn = open();
		try {
			// The shared positional path: it executes the query, hands the open result set to rse,
			// and cleans up.
			return query(conn, sql, rse, args);
		} finally {
			close(conn);
		}
	}

	/**
	 * 执行查询SQL，返回由ResultSetExtractor提取的对象
	 * 
	 * @param sql     查询的SQL语句
	 * @param paraMap 命名参数
	 * @param rse     ResultSetExtractor接口的实现类实例
	 * @return 提取的对象
	 */
	public static <T> T query(String sql, Map<String, Object> paraMap, ResultSetExtractor<T> rse)
			throws AWSDataAccessException {
		Connection conn = open();
		try {
			// Runs on a connection borrowed here, which is returned in the finally block.
			return query(conn, sql, paraMap, rse);
		} finally {
			close(conn);
		}
	}

	/**
	 * 执行查询SQL，返回一个列表
	 * 
	 * @param conn      非事务性连接的Connection对象
	 * @param sql       查询的SQL语句，可带变量
	 * @param rowMapper RowMapper接口的实现类实例
	 * @param args      变量
	 * @return 由RowMapper映射的每条记录组成的列表
	 */
	public static <T> List<T> query(Connection conn, String sql, RowMapper<T> rowMapper, Object... args)
			throws AWSDataAccessException {
		// No connection management here. A null conn is accepted because the delegated overload
		// borrows one in that case.
		return query(conn, sql, new RowMapperResultSetExtractor<T>(rowMapper), args);
	}

	/**
	 * 执行查询SQL，返回一个列表
	 * 
	 * @param conn      非事务性连接的Connection对象
	 * @param sql       查询的SQL语句
	 * @param paraMap   命名参数
	 * @param rowMapper RowMapper接口的实现类实例
	 * @return 由RowMapper映射的每条记录组成的列表
	 */
	public static <T> List<T> query(Connection conn, String sql, Map<String, Object> paraMap, RowMapper<T> rowMapper)
			throws AWSDataAccessException {
		return query(conn, sql, paraMap, new RowMapperResultSetExtractor<T>(rowMapper));
	}

	/**
	 * 执行查询SQL，该方法将根据不同的业务逻辑由RowCallbackHandler处理查询记录
	 * 
	 * @param sql       查询的SQL语句
	 * @param paraMap   命名参数
	 * @param rch       RowCallbackHandler接口的实现类实例
	 */
	public static void query(String sql, Map<String, Object> paraMap, RowCallbackHandler rch)
			throws AWSDataAccessException {
		// Goes through the named-parameter extractor wrapper, which borrows and returns its own
		// connection.
		query(sql, paraMap, new RowCallbackHandlerResultSetExtractor(rch));
	}

	/**
	 * 执行查询SQL，该方法将根据不同的业务逻辑由RowCallbackHandler处理查询记录
	 * 
	 * @param conn 非事务性连接的Connection对象
	 * @param sql  查询的SQL语句，可带变量
	 * @param rch  RowCallbackHandler接口的实现类实例
	 * @param args 变量
	 */
	public static void query(Connection conn, String sql, RowCallbackHandler rch, Object... args)
			throws AWSDataAccessException {
		// The handler sees one row at a time. Cursor movement stays inside the wrapping extractor.
		query(conn, sql, new RowCallbackHandlerResultSetExtractor(rch), args);
	}

	/**
	 * 
	 * 传递进ResultSetHandler以处理查询到的ResultSet结果集，该方法无返回类型，由ResultSetHandler的实现类控制操作方式<br>
	 * 该方法仅适用于特殊的业务逻辑需要
	 * 
	 * @param sql  查询的SQL语句，可带变量
	 * @param rh   ResultSetHandler接口的实现类实例
	 * @param args 参数列表，按sql中?的顺序对应
	 */
	public static void query(String sql, ResultSetHandler rh, Object... args) throws AWSDataAccessException {
		Connection conn = open();
		try {
			query(conn, sql, rh, args);
		} finally {
			close(conn);
		}
	}

	/**
	 * 
	 * 传递进ResultSetHandler以处理查询到的ResultSet结果集，该方法无返回类型，由ResultSetHandler的实现类控制操作方式<br>
	 * 该方法仅适用于特殊的业务逻辑需要
	 * 
	 * @param conn 非事务性连接的Connection对象
	 * @param sql  查询的SQL语句，可带变量
	 * @param rh   ResultSetHandler接口的实现类实例
	 * @param args 参数列表，按sql中?的顺序对应
	 */
	public static void query(Connection conn, String sql, ResultSetHandler rh, Object... args)
			throws AWSDataAccessException {
		// HandlerResultSetExtractor passes the whole result set to rh in one call.
		query(conn, sql, new HandlerResultSetExtractor(rh), args);
	}

	/**
	 * 支持事务性连接的查询操作
	 * 
	 * @param conn 非事务所连接的Connection对象，如果为空则自动打开一个连接进行查询
	 * @param sql  查询的SQL语句
	 * @param rse  ResultSetExtractor接口的实现类实例
	 * @param args 变量
	 * @return 由ResultSetExtractor的实现类返回对象类型
	 */
	public static <T> T query(Connection conn, String sql, ResultSetExtractor<T> rse, Object... args)
			throws AWSDataAccessException {
		// A connection is borrowed only when the caller passed null. openedConn then records
		// ownership, so the finally block releases only a connection this method took.
		Connection openedConn = conn == null ? open() : null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		String realSql = "";
		try {

			SLATimeCollectionContext ctx = null;
			ctx = LocalDatabasePush.getInstance().begin();

			ps = createPreparedStatement(conn == null ? openedConn : conn, sql, args);

			rs = ps.executeQuery();
			// The extractor runs while the result set is open. Whatever it returns must not depend
			// on rs afterwards, because rs is closed in the finally block.
			T t = rse.extractData(rs);

			LocalDatabasePush.getInstance().sqlEnd(ctx, sql);

			return t;
		} catch (SQLException e) {
			realSql = getRealSQL(ps, sql);
			// Marked as a query failure: the stack trace is printed when SLA logging is on, but
			// nothing is sent to the failure push.
			throwQueryException(UtilString.isEmpty(realSql) ? sql : realSql, e, args);
		} finally {
			// openedConn is null when the caller supplied the connection, so close releases only the
			// result set and statement in that case.
			close(openedConn, ps, rs);
		}
		return null;
	}

	/**
	 * 支持事务性连接的查询操作
	 * 
	 * @param conn 非事务所连接的Connection对象，如果为空则自动打开一个连接进行查询
	 * @param sql  查询的SQL语句
	 * @param rse  ResultSetExtractor接口的实现类实例
	 * @param args 变量
	 * @return 由ResultSetExtractor的实现类返回对象类型
	 */
	public static <T> T query(Connection conn, String sql, Map<String, Object> args, ResultSetExtractor<T> rse)
			throws AWSDataAccessException {
		// The ownership rule is the same as in the positional overload. A null conn means a
		// connection is borrowed here and released in the finally block.
		Connection openedConn = conn == null ? open() : null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		String realSql = "";
		try {

			SLATimeCollectionContext ctx = null;
			ctx = LocalDatabasePush.getInstance().begin();

			// Named placeholders in sql are resolved against args by JQueryParser before
			// execution.
			ps = createPreparedStatement(conn == null ? openedConn : conn, sql, args);

			rs = ps.executeQuery();
			T t = rse.extractData(rs);

			LocalDatabasePush.getInstance().sqlEnd(ctx, sql);

			return t;
		} catch (SQLException e) {
			realSql = getRealSQL(ps, sql);
			// The map of arguments is passed on, but the message is built only from the SQL text
			// and e.
			throwQueryException(UtilString.isEmpty(realSql) ? sql : realSql, e, args);
		} finally {
			close(openedConn, ps, rs);
		}
		return null;
	}

	/**
	 * Used by the single-value readers that take plain SQL with no parameters.
	 */
	private static Statement createStatement(Connection conn) throws SQLException {
		return conn.createStatement();
	}

	/**
	 * The parser is built from the same map it later binds, so the placeholder names it finds must
	 * appear as keys in paraMap.
	 */
	private static PreparedStatement createPreparedStatement(Connection conn, String sql, Map<String, Object> paraMap)
			throws SQLException {
		JQueryParser jQueryParser = new JQueryParser(sql,paraMap);
		return jQueryParser.buildStatement(conn, paraMap);
	}

	private static PreparedStatement createPreparedStatement(Connection conn, String sql, Object[] params)
			throws SQLException {
		return DBUtils.createPreparedStatement(conn, sql, params);
	}

	/**
	 * A PreparedStatement already holds its SQL and bindings, so it runs with no argument. A plain
	 * Statement needs the SQL text. Callers that pass a prepared statement supply sql only for the
	 * plain branch.
	 */
	private static ResultSet query(Connection conn, Statement stmt, String sql) throws SQLException {
		sql = decodeSQL(sql);
		if (stmt instanceof PreparedStatement) {
			return ((PreparedStatement) stmt).executeQuery();
		} else {
			return stmt.executeQuery(sql);
		}
	}

	/**
	 * Sends the whole batch to the failure push as one comma-joined string when SLA logging is on
	 * for this thread, then always throws with e as the cause.
	 */
	private static void throwTranslateException(String[] sql, SQLException e, Object... arg) {
		if (isSLA()) {
			LocalDatabasePush.getInstance().dbFailing("batch sql:" + UtilString.join(Arrays.asList(sql), ","), e);
			System.err.println(sql);
		}
		throw new AWSDataAccessException(e);
	}

	/**
	 * Funnels every read failure into the shared helper with the query flag set.
	 */
	private static void throwQueryException(String sql, SQLException e, Object... arg) {
		throwTranslateException(sql, e, true, arg);
	}

	/**
	 * The message is e.toString(), so it includes the exception class. Non-query failures go to
	 * the failure push and stderr, query failures only print a stack trace, and after stopSLA
	 * neither happens. The throw is unconditional.
	 */
	private static void throwTranslateException(String sql, SQLException e, boolean query, Object... arg) {
		if (isSLA()) {
			e.printStackTrace();
			if (!query) {
				LocalDatabasePush.getInstance().dbFailing(sql, e);
				System.err.println(sql);
			}
		}
		throw new AWSDataAccessException(e.toString(), e);
	}

	/**
	 * 获取单个对象
	 * 
	 * @param sql
	 * @param rowMapper
	 * @param args
	 * @return
	 */
	public static <T> T getObject(String sql, RowMapper<T> rowMapper, Object... args) throws AWSDataAccessException {
		Connection conn = open();
		try {
			// Single-row lookup on a borrowed connection that is returned afterwards.
			return getObject(conn, sql, rowMapper, args);
		} finally {
			close(conn);
		}
	}

	/**
	 * 获取单个对象
	 * 
	 * @param conn      非事务性连接的Connection对象
	 * @param sql
	 * @param rowMapper
	 * @param args
	 * @return
	 */
	public static <T> T getObject(Connection conn, String sql, RowMapper<T> rowMapper, Object... args)
			throws AWSDataAccessException {
		// SingleRowExtractor reduces the mapped rows to one object, and its handling of zero rows
		// decides what this method returns then.
		return query(conn, sql, new SingleRowExtractor<T>(rowMapper), args);
	}

	/**
	 * 获取指定类型的列表
	 * 
	 * @param sql          查询语句片断
	 * @param requiredType 指定类型
	 * @param args         变量
	 * @return
	 */

	public static <T> List<T> getList(String sql, final Class<T> requiredType, Object... args)
			throws AWSDataAccessException {
		Connection conn = open();
		try {
			return getList(conn, sql, requiredType, args);
		} finally {
			close(conn);
		}
	}

	/**
	 * 获取指定类型的列表
	 * 
	 * @param conn         非事务性连接的Connection对象
	 * @param sql          查询语句片断
	 * @param requiredType 指定类型
	 * @param args         变量
	 * @return
	 */
	public static <T> List<T> getList(Connection conn, String sql, final Class<T> requiredType, Object... args)
			throws AWSDataAccessException {
		// Reads only column 1 of each row, using DBUtils.getResultSetValue with the requested
		// type. When the value is not already an instance of that type, a String target gets
		// toString(), so a numeric 5 becomes "5". Other targets return what was read.
		RowMapper<T> rowMapper = new RowMapper<T>() {
			public T mapRow(ResultSet rs, int rowNum) throws SQLException {
				Object result = DBUtils.getResultSetValue(rs, 1, requiredType);
				if ((result != null) && (requiredType != null) && (!requiredType.isInstance(result))) {
					if (String.class == requiredType) {
						result = result.toString();
					} else if (Number.class.isAssignableFrom(requiredType)) {
						// 数值类型按读取到的值原样返回
					}
				}
				return (T) result;
			}
		};
		// Runs through the positional list query, so args bind to question marks in order.
		return query(conn, sql, rowMapper, args);
	}

	/**
	 * 根据查询语句返回单个Map对象
	 * 
	 * @param sql
	 * @param args
	 * @return
	 */
	public static RowMap getMap(String sql, Object... args) throws AWSDataAccessException {
		Connection conn = open();
		try {
			return getMap(conn, sql, args);
		} finally {
			close(conn);
		}
	}

	/**
	 * 根据查询语句返回单个Map对象
	 * 
	 * @param conn 非事务性连接的Connection对象
	 * @param sql
	 * @param args
	 * @return
	 */
	public static RowMap getMap(Connection conn, String sql, Object... args) throws AWSDataAccessException {
		// ColumnRowMapRowMapper turns the row into a RowMap, and the single-row extractor keeps
		// only one such map.
		return query(conn, sql, new SingleRowExtractor<RowMap>(new ColumnRowMapRowMapper()), args);
	}

	/**
	 * 返回Map对象的列表
	 * 
	 * @param sql
	 * @param args
	 * @return
	 */
	public static List<RowMap> getMaps(String sql, Map<String, Object> args) throws AWSDataAccessException {
		// Runs through the named extractor overload, which borrows and releases its own
		// connection.
		return query(sql, args, new RowMapperResultSetExtractor<RowMap>(new ColumnRowMapRowMapper()));
	}

	/**
	 * 返回Map对象的列表
	 * 
	 * @param conn 非事务性连接的Connection对象
	 * @param sql
	 * @param args
	 * @return
	 */
	public static List<RowMap> getMaps(Connection conn, String sql, Map<String, Object> args)
			throws AWSDataAccessException {
		// Named parameters on the caller's connection, with one RowMap per row.
		return query(conn, sql, args, new RowMapperResultSetExtractor<RowMap>(new ColumnRowMapRowMapper()));
	}

	/**
	 * 返回Map对象的列表
	 * 
	 * @param sql
	 * @param args
	 * @return
	 */
	public static List<RowMap> getMaps(String sql, Object... args) throws AWSDataAccessException {
		// Positional variant. The Object varargs overload is chosen only when the second argument
		// is not a Map.
		return query(sql, new RowMapperResultSetExtractor<RowMap>(new ColumnRowMapRowMapper()), args);
	}

	/**
	 * 返回Map对象的列表
	 * 
	 * @param conn 非事务性连接的Connection对象
	 * @param sql
	 * @param args
	 * @return
	 */
	public static List<RowMap> getMaps(Connection conn, String sql, Object... args) throws AWSDataAccessException {
		// One RowMap per row, with args bound by position on the caller's connection.
		return query(conn, sql, new RowMapperResultSetExtractor<RowMap>(new ColumnRowMapRowMapper()), args);
	}

	@Deprecated
	public static List<RowMap> getList(String sql, Map<String, Object> args) throws AWSDataAccessException {
		// Same behaviour as getMaps with named parameters.
		return getMaps(sql, args);
	}

	@Deprecated
	public static List<RowMap> getList(Connection conn, String sql, Map<String, Object> args) throws AWSDataAccessException {
		// Same behaviour as the getMaps overload that takes a Connection and named parameters.
		return getMaps(conn, sql, args);
	}

	/**
	 * 获得插入一条数据的sql
	 * 
	 * @param tableName
	 * @param paraMap
	 * @return
	 */
	public static String getInsertStatement(String tableName, Map<String, ?> paraMap) {
		// Builds a named-parameter INSERT whose placeholders are the map keys, suited to
		// update(sql, paraMap). Values are never read. Columns follow the map's iteration order,
		// so {ID, NAME} gives INSERT INTO T(ID,NAME) VALUES (:ID,:NAME).
		StringBuffer fields = new StringBuffer();
		StringBuffer vars = new StringBuffer();
		for (Map.Entry<String, ?> entry : paraMap.entrySet()) {
			fields.append(entry.getKey()).append(",");
			vars.append(":").append(entry.getKey()).append(",");
		}

		// Drops the trailing comma. With an empty map nothing was appended, so the check fails and
		// both parentheses stay empty.
		if (fields.toString().endsWith(",")) {
			fields.setLength(fields.length() - 1);
		}
		if (vars.toString().endsWith(",")) {
			vars.setLength(vars.length() - 1);
		}
		StringBuffer sql = new StringBuffer();
		sql.append("INSERT INTO ").append(tableName).append("(").append(fields.toString()).append(")");
		sql.append(" VALUES ").append("(").append(vars.toString()).append(")");
		return sql.toString();
	}

	/**
	 * 获取某条sql某个字段的值
	 * 
	 * @param sql
	 * @param filedName
	 * @return
	 */
	public static double getDouble(String sql, String filedName) throws AWSDataAccessException {
		Connection conn = open();
		double r = 0;
		try {
			// r is overwritten by the delegated call, or the exception propagates and the return
			// is skipped.
			r = getDouble(conn, sql, filedName);
		} finally {
			close(conn);
		}
		return r;
	}

	/**
	 * 获取某条sql某个字段的值
	 * 
	 * @param sql
	 * @param filedName
	 * @param paraMap
	 * @return
	 */
	public static double getDouble(String sql, String filedName, Map<String, Object> paraMap)
			throws AWSDataAccessException {
		Connection conn = open();
		double r = 0;
		try {
			r = getDouble(conn, sql, filedName, paraMap);
		} finally {
			close(conn);
		}
		return r;
	}

	/**
	 * 支持事务性连接、获取某条sql某个字段的值
	 * 
	 * @param conn      非事务所连接的Connection对象
	 * @param sql
	 * @param filedName
	 * @return
	 */
	public static double getDouble(Connection conn, String sql, String filedName) throws AWSDataAccessException {
		Statement stmt = null;
		ResultSet rset = null;
		try {

			SLATimeCollectionContext ctx = null;
			ctx = LocalDatabasePush.getInstance().begin();

			stmt = createStatement(conn);
			// Plain statement executed with the raw SQL text, so this form cannot carry
			// parameters.
			rset = query(conn, stmt, sql);
			// No row returns 0 before sqlEnd is called, so an empty result looks the same as a
			// stored 0.
			if (!rset.next()) {
				return 0;
			}
			// JDBC getDouble turns SQL NULL into 0.0, so null, an empty result and a real zero all
			// come back as 0.
			Double r = rset.getDouble(filedName);

			LocalDatabasePush.getInstance().sqlEnd(ctx, sql);

			return r;
		} catch (SQLException e) {
			throwQueryException(sql, e);
		} finally {
			close(stmt, rset);
		}
		return 0;
	}

	/**
	 * 支持事务性连接、获取某条sql某个字段的值
	 * 
	 * @param conn      非事务所连接的Connection对象
	 * @param sql
	 * @param filedName
	 * @param paraMap
	 * @return
	 */
	public static double getDouble(Connection conn, String sql, String filedName, Map<String, Object> paraMap)
			throws AWSDataAccessException {
		PreparedStatement stmt = null;
		ResultSet rset = null;
		String realSql = "";
		try {

			SLATimeCollectionContext ctx = null;
			ctx = LocalDatabasePush.getInstance().begin();

			// Named placeholders are bound from paraMap before the query runs.
			stmt = createPreparedStatement(conn, sql, paraMap);
			rset = stmt.executeQuery();
			if (!rset.next()) {
				return 0;
			}
			Double r = rset.getDouble(filedName);

			LocalDatabasePush.getInstance().sqlEnd(ctx, sql);
			return r;
		} catch (SQLException e) {
			realSql = getRealSQL(stmt, sql);
			// The rendering of the prepared statement, if any, replaces the template in the error.
			throwQueryException(UtilString.isEmpty(realSql) ? sql : realSql, e, paraMap);
		} finally {

			close(stmt, rset);
		}
		return 0;
	}

	/**
	 * 获取某条sql某个字段的值
	 * 
	 * @param sql
	 * @param filedName
	 * @return
	 */
	public static int getInt(String sql, String filedName) throws AWSDataAccessException {
		Connection conn = open();
		int r = 0;
		try {
			// Reads the column by name. The unnamed getInt forms use column 1 instead.
			r = getInt(conn, sql, filedName);
		} finally {
			close(conn);
		}
		return r;
	}

	/**
	 * 执行查询返回第一个字段的整型值,用于count()语句的查询
	 * 
	 * @param sql
	 * @return 没有记录时返回0
	 */
	public static int getInt(String sql) throws AWSDataAccessException {
		// Reads column 1, so the counted value has to be the first selected column.
		Connection conn = open();
		int r = 0;
		try {
			r = getInt(conn, sql);
		} finally {
			close(conn);
		}
		return r;
	}

	/**
	 * 执行查询返回整型值,用于count()语句的查询
	 * 
	 * @param sql
	 * @param args 变量
	 * @return
	 */

	public static int getInt(String sql, Object[] args) {
		Connection conn = null;
		int r = 0;
		try {
			// Borrowing inside try keeps the finally block on the same path, and close accepts a
			// null connection.
			conn = open();
			r = getInt(conn, sql, args);
		} finally {
			close(conn);
		}
		return r;
	}

	/**
	 * 获取某条sql某个字段的值
	 * 
	 * @param sql
	 * @param filedName
	 * @param paraMap
	 * @return
	 */
	public static int getInt(String sql, String filedName, Map<String, Object> paraMap) throws AWSDataAccessException {
		Connection conn = open();
		int r = 0;
		try {
			r = getInt(conn, sql, filedName, paraMap);
		} finally {
			close(conn);
		}
		return r;
	}

	/**
	 * 支持事务性连接、执行查询返回整型值
	 * 
	 * @param conn 非事务所连接的Connection对象
	 * @param sql
	 * @return
	 */
	public static int getInt(Connection conn, String sql) throws AWSDataAccessException {
		Statement stmt = null;
		ResultSet rset = null;
		try {

			SLATimeCollectionContext ctx = null;
			ctx = LocalDatabasePush.getInstance().begin();

			stmt = createStatement(conn);
			// Runs the plain-statement branch of the private query helper.
			rset = query(conn, stmt, sql);
			if (!rset.next()) {
				return 0;
			}
			// JDBC getInt maps SQL NULL to 0, so COUNT-style and NULL results both read as
			// numbers.
			int r = rset.getInt(1);

			LocalDatabasePush.getInstance().sqlEnd(ctx, sql);

			return r;
		} catch (SQLException e) {
			throwQueryException(sql, e);
		} finally {
			close(stmt, rset);
		}
		return 0;
	}

	/**
	 * 支持事务性连接、获取某条sql某个字段的值
	 * 
	 * @param conn      非事务所连接的Connection对象
	 * @param sql
	 * @param filedName
	 * @return
	 */
	public static int getInt(Connection conn, String sql, String filedName) throws AWSDataAccessException {
		Statement stmt = null;
		ResultSet rset = null;
		try {

			SLATimeCollectionContext ctx = null;
			ctx = LocalDatabasePush.getInstance().begin();

			stmt = createStatement(conn);
			rset = query(conn, stmt, sql);
			if (!rset.next()) {
				return 0;
			}
			// Looks the column up by label, which depends on how the driver reports column labels
			// for the select list.
			int r = rset.getInt(filedName);

			LocalDatabasePush.getInstance().sqlEnd(ctx, sql);

			return r;
		} catch (SQLException e) {
			throwQueryException(sql, e);
		} finally {
			close(stmt, rset);
		}
		return 0;
	}

	/**
	 * 支持事务性连接、获取某条sql某个字段的值
	 * 
	 * @param conn      非事务所连接的Connection对象
	 * @param sql
	 * @param filedName
	 * @param paraMap
	 * @return
	 */
	public static int getInt(Connection conn, String sql, String filedName, Map<String, Object> paraMap)
			throws AWSDataAccessException {
		PreparedStatement stmt = null;
		ResultSet rset = null;
		String realSql = "";
		try {

			SLATimeCollectionContext ctx = null;
			ctx = LocalDatabasePush.getInstance().begin();

			// Prepared from named parameters. The column is then read by name.
			stmt = createPreparedStatement(conn, sql, paraMap);
			rset = stmt.executeQuery();
			if (!rset.next()) {
				return 0;
			}
			int r = rset.getInt(filedName);

			LocalDatabasePush.getInstance().sqlEnd(ctx, sql);

			return r;
		} catch (SQLException e) {
			realSql = getRealSQL(stmt, sql);
			throwQueryException(UtilString.isEmpty(realSql) ? sql : realSql, e, paraMap);
		} finally {

			close(stmt, rset);
		}
		return 0;
	}

	/**
	 * 支持事务性连接、获取某条sql某个字段的值
	 * 
	 * @param conn    非事务所连接的Connection对象
	 * @param sql
	 * @param paraMap
	 * @return
	 */
	public static int getInt(Connection conn, String sql, Map<String, Object> paraMap) throws AWSDataAccessException {
		PreparedStatement stmt = null;
		ResultSet rset = null;
		String realSql = "";
		try {

			SLATimeCollectionContext ctx = null;
			ctx = LocalDatabasePush.getInstance().begin();

			// Named parameters, with the value taken from column 1.
			stmt = createPreparedStatement(conn, sql, paraMap);
			rset = stmt.executeQuery();
			if (!rset.next()) {
				return 0;
			}
			int r = rset.getInt(1);

			LocalDatabasePush.getInstance().sqlEnd(ctx, sql);

			return r;
		} catch (SQLException e) {
			realSql = getRealSQL(stmt, sql);
			throwQueryException(UtilString.isEmpty(realSql) ? sql : realSql, e, paraMap);
		} finally {

			close(stmt, rset);
		}
		return 0;
	}

	/**
	 * 支持事务性连接、执行查询返回整型值
	 * 
	 * @param conn 非事务所连接的Connection对象
	 * @param sql
	 * @param args 变量
	 * @return
	 */
	public static int getInt(Connection conn, String sql, Object[] args) throws AWSDataAccessException {
		PreparedStatement stmt = null;
		ResultSet rset = null;
		String realSql = "";
		try {

			SLATimeCollectionContext ctx = null;
			ctx = LocalDatabasePush.getInstance().begin();

			// Positional parameters, with the value taken from column 1.
			stmt = createPreparedStatement(conn, sql, args);
			rset = stmt.executeQuery();
			if (!rset.next()) {
				return 0;
			}
			int r = rset.getInt(1);

			LocalDatabasePush.getInstance().sqlEnd(ctx, sql);

			return r;
		} catch (SQLException e) {
			realSql = getRealSQL(stmt, sql);
			throwQueryException(UtilString.isEmpty(realSql) ? sql : realSql, e, args);
		} finally {
			close(stmt, rset);
		}
		return 0;
	}

	/**
	 * 获取某条sql某个字段的值
	 * 
	 * @param sql
	 * @param filedName
	 * @return
	 */
	public static long getLong(String sql, String filedName) throws AWSDataAccessException {
		Connection conn = open();
		long r = 0;
		try {
			// Borrowed connection released after the delegated read.
			r = getLong(conn, sql, filedName);
		} finally {
			close(conn);
		}
		return r;
	}

	/**
	 * 获取某条sql某个字段的值
	 * 
	 * @param sql
	 * @param filedName
	 * @param paraMap
	 * @return
	 */
	public static long getLong(String sql, String filedName, Map<String, Object> paraMap) throws AWSDataAccessException {
		Connection conn = open();
		long r = 0;
		try {
			r = getLong(conn, sql, filedName, paraMap);
		} finally {
			close(conn);
		}
		return r;
	}

	/**
	 * 支持事务性连接、执行查询返回Long整型值
	 * 
	 * @param conn 非事务所连接的Connection对象
	 * @param sql
	 * @return
	 */
	public static long getLong(Connection conn, String sql) throws AWSDataAccessException {
		Statement stmt = null;
		ResultSet rset = null;
		try {

			SLATimeCollectionContext ctx = null;
			ctx = LocalDatabasePush.getInstance().begin();

			stmt = createStatement(conn);
			// The value comes from column 1, and SQL NULL reads as 0L per JDBC.
			rset = query(conn, stmt, sql);
			if (!rset.next()) {
				return 0L;
			}
			Long r = rset.getLong(1);
			LocalDatabasePush.getInstance().sqlEnd(ctx, sql);
			return r;
		} catch (SQLException e) {
			throwQueryException(sql, e);
		} finally {
			close(stmt, rset);
		}
		return 0L;
	}

	/**
	 * 支持事务性连接、获取某条sql某个字段的值
	 * 
	 * @param conn      非事务所连接的Connection对象
	 * @param sql
	 * @param filedName
	 * @return
	 */
	public static long getLong(Connection conn, String sql, String filedName) throws AWSDataAccessException {
		Statement stmt = null;
		ResultSet rset = null;
		try {

			SLATimeCollectionContext ctx = null;
			ctx = LocalDatabasePush.getInstance().begin();

			stmt = createStatement(conn);
			rset = query(conn, stmt, sql);
			if (!rset.next()) {
				return 0L;
			}
			// Read by column label, with the same zero default when no row comes back.
			Long r = rset.getLong(filedName);
			LocalDatabasePush.getInstance().sqlEnd(ctx, sql);
			return r;
		} catch (SQLException e) {
			throwQueryException(sql, e);
		} finally {
			close(stmt, rset);
		}
		return 0L;
	}

	/**
	 * 支持事务性连接、获取某条sql某个字段的值
	 * 
	 * @param conn      非事务所连接的Connection对象
	 * @param sql
	 * @param filedName
	 * @param paraMap
	 * @return
	 */
	public static long getLong(Connection conn, String sql, String filedName, Map<String, Object> paraMap)
			throws AWSDataAccessException {
		PreparedStatement stmt = null;
		ResultSet rset = null;
		String realSql = "";
		try {

			SLATimeCollectionContext ctx = null;
			ctx = LocalDatabasePush.getInstance().begin();

			// Named parameters bound from paraMap. The column is read by label.
			stmt = createPreparedStatement(conn, sql, paraMap);
			rset = stmt.executeQuery();
			if (!rset.next()) {
				return 0L;
			}
			Long r = rset.getLong(filedName);
			LocalDatabasePush.getInstance().sqlEnd(ctx, sql);
			return r;
		} catch (SQLException e) {
			realSql = getRealSQL(stmt, sql);
			throwQueryException(UtilString.isEmpty(realSql) ? sql : realSql, e, paraMap);
		} finally {

			close(stmt, rset);
		}
		return 0L;
	}

	/**
	 * 执行查询SQL，返回第一个字段的字符型值
	 * 
	 * @param sql
	 * @return
	 */
	public static String getString(String sql) throws AWSDataAccessException {
		Connection conn = open();
		String r = "";
		try {
			// Column 1 of the first row, or an empty string when there are no rows.
			r = getString(conn, sql);
		} finally {
			close(conn);
		}
		return r;
	}

	/**
	 * 执行查询SQL，返回字段的字符型值
	 * 
	 * @param sql
	 * @param filedName
	 * @return
	 */

	public static String getString(String sql, String filedName) throws AWSDataAccessException {
		Connection conn = open();
		String r = "";
		try {
			r = getString(conn, sql, filedName);
		} finally {
			close(conn);
		}

		return r;
	}

	/**
	 * 获取某条sql某个字段的字符型值
	 * 
	 * @param sql
	 * @param filedName
	 * @param paraMap
	 * @return
	 */
	public static String getString(String sql, String filedName, Map<String, Object> paraMap)
			throws AWSDataAccessException {
		Connection conn = open();
		String r = "";
		try {
			r = getString(conn, sql, filedName, paraMap);
		} finally {
			close(conn);
		}
		return r;
	}

	/**
	 * 获取某条sql某个字段的字符型值
	 * 
	 * @param sql
	 * @param args 变量值数组
	 * @return
	 */
	public static String getString(String sql, Object[] args) throws AWSDataAccessException {
		Connection conn = null;
		String r = "";
		try {
			// Borrowed inside try so that the finally block covers a failed open as well.
			conn = open();
			r = getString(conn, sql, args);
		} finally {
			close(conn);
		}
		return r;
	}

	/**
	 * 获取某条sql某个字段的字符型值
	 * 
	 * @param sql
	 * @param filedName
	 * @param args      变量值数组，按sql中?的顺序对应
	 * @return 没有记录时返回空字符串
	 */
	public static String getString(String sql, String filedName, Object[] args) throws AWSDataAccessException {
		// Unlike the other wrappers, this one runs the whole query itself. close(conn, stmt, rs)
		// releases the result set, then the statement, then the borrowed connection.
		Connection conn = open();
		Statement stmt = null;
		ResultSet rs = null;
		String realSql = "";
		try {

			SLATimeCollectionContext ctx = null;
			ctx = LocalDatabasePush.getInstance().begin();

			// The variable has type Statement but holds a PreparedStatement, so the private query
			// helper takes the prepared branch and ignores sql.
			stmt = createPreparedStatement(conn, sql, args);
			rs = query(conn, stmt, sql);
			if (!rs.next()) {
				// No row gives an empty string, while a row whose column is SQL NULL gives null
				// from getString.
				return "";
			}
			String r = rs.getString(filedName);

			LocalDatabasePush.getInstance().sqlEnd(ctx, sql);

			return r;
		} catch (SQLException e) {
			realSql = getRealSQL(stmt, sql);
			throwQueryException(UtilString.isEmpty(realSql) ? sql : realSql, e, args);
		} finally {
			close(conn, stmt, rs);
		}
		return "";
	}

	/**
	 * 支持事务性连接、执行查询SQL，返回字段的字符型值
	 * 
	 * @param conn      非事务所连接的Connection对象
	 * @param sql
	 * @param filedName
	 * @return
	 */
	public static String getString(Connection conn, String sql, String filedName) throws AWSDataAccessException {
		Statement stmt = null;
		ResultSet rs = null;
		try {

			SLATimeCollectionContext ctx = null;
			ctx = LocalDatabasePush.getInstance().begin();

			stmt = createStatement(conn);
			// Plain statement with the SQL text as given. The column is read by label from the
			// first row only.
			rs = query(conn, stmt, sql);
			if (!rs.next()) {
				return "";
			}
			String r = rs.getString(filedName);

			LocalDatabasePush.getInstance().sqlEnd(ctx, sql);

			return r;
		} catch (SQLException e) {
			throwQueryException(sql, e);
		} finally {
			close(stmt, rs);
		}
		return "";
	}

	/**
	 * 支持事务性连接、执行查询SQL，返回第一个字段的字符型值
	 * 
	 * @param conn 非事务所连接的Connection对象
	 * @param sql
	 * @return
	 */
	public static String getString(Connection conn, String sql) throws AWSDataAccessException {
		Statement stmt = null;
		ResultSet rs = null;
		try {

			SLATimeCollectionContext ctx = null;
			ctx = LocalDatabasePush.getInstance().begin();

			stmt = createStatement(conn);
			// Only the first row's first column is read. Any further rows are ignored.
			rs = query(conn, stmt, sql);
			if (!rs.next()) {
				return "";
			}
			String r = rs.getString(1);

			LocalDatabasePush.getInstance().sqlEnd(ctx, sql);

			return r;
		} catch (SQLException e) {
			throwQueryException(sql, e);
		} finally {
			close(stmt, rs);
		}
		return "";
	}

	/**
	 * 支持事务性连接、获取某条sql某个字段的字符型值
	 * 
	 * @param conn      非事务所连接的Connection对象
	 * @param sql
	 * @param filedName
	 * @param paraMap
	 * @return
	 */
	public static String getString(Connection conn, String sql, String filedName, Map<String, Object> paraMap)
			throws AWSDataAccessException {
		Statement stmt = null;
		ResultSet rs = null;
		String realSql = "";
		try {

			SLATimeCollectionContext ctx = null;
			ctx = LocalDatabasePush.getInstance().begin();

			// The PreparedStatement is held as a Statement, so the private query helper runs it
			// without re-sending sql.
			stmt = createPreparedStatement(conn, sql, paraMap);
			rs = query(conn, stmt, sql);
			if (!rs.next()) {
				return "";
			}
			String r = rs.getString(filedName);

			LocalDatabasePush.getInstance().sqlEnd(ctx, sql);

			return r;
		} catch (SQLException e) {
			realSql = getRealSQL(stmt, sql);
			throwQueryException(UtilString.isEmpty(realSql) ? sql : realSql, e, paraMap);
		} finally {

			close(stmt, rs);
		}
		return "";
	}

	/**
	 * 支持事务性连接、获取某条sql某个字段的字符型值
	 * 
	 * @param conn 非事务所连接的Connection对象
	 * @param sql
	 * @param args 参数
	 * @return
	 */
	public static String getString(Connection conn, String sql, Object[] args) throws AWSDataAccessException {
		Statement stmt = null;
		ResultSet rs = null;
		String realSql = "";
		try {

			SLATimeCollectionContext ctx = null;
			ctx = LocalDatabasePush.getInstance().begin();

			// Positional binding. The prepared branch of the query helper runs it.
			stmt = createPreparedStatement(conn, sql, args);
			rs = query(conn, stmt, sql);
			if (!rs.next()) {
				return "";
			}
			String r = rs.getString(1);

			LocalDatabasePush.getInstance().sqlEnd(ctx, sql);

			return r;
		} catch (SQLException e) {
			realSql = getRealSQL(stmt, sql);
			throwQueryException(UtilString.isEmpty(realSql) ? sql : realSql, e, args);
		} finally {

			close(stmt, rs);
		}
		return "";
	}

	/**
	 * 获取某条sql某个字段的时间戳值
	 * 
	 * @param sql
	 * @param filedName
	 * @return
	 */
	public static Timestamp getTimestamp(String sql, String filedName) throws AWSDataAccessException {
		Connection conn = open();
		Timestamp r = null;
		try {
			// Returns null when no row exists, unlike the numeric readers, which return 0.
			r = getTimestamp(conn, sql, filedName);
		} finally {
			close(conn);
		}
		return r;
	}

	/**
	 * 获取某条sql某个字段的时间戳值
	 * 
	 * @param sql
	 * @param filedName
	 * @param paraMap
	 * @return
	 */
	public static Timestamp getTimestamp(String sql, String filedName, Map<String, Object> paraMap)
			throws AWSDataAccessException {
		Connection conn = open();
		Timestamp r = null;
		try {
			r = getTimestamp(conn, sql, filedName, paraMap);
		} finally {
			close(conn);
		}
		return r;
	}

	/**
	 * 获取某条sql某个字段的时间戳值
	 * 
	 * @param sql
	 * @param filedName
	 * @return
	 */
	public static Timestamp getTimestamp(Connection conn, String sql, String filedName) throws AWSDataAccessException {
		Statement stmt = null;
		ResultSet rs = null;
		try {

			SLATimeCollectionContext ctx = null;
			ctx = LocalDatabasePush.getInstance().begin();

			stmt = createStatement(conn);
			rs = query(conn, stmt, sql);
			if (!rs.next()) {
				// No row returns null, and a row with SQL NULL also returns null.
				return null;
			}
			Timestamp r = rs.getTimestamp(filedName);

			LocalDatabasePush.getInstance().sqlEnd(ctx, sql);

			return r;
		} catch (SQLException e) {
			throwQueryException(sql, e);
		} finally {
			close(stmt, rs);
		}
		return null;
	}

	/**
	 * 获取某条sql某个字段的时间戳值
	 * 
	 * @param conn      非事务所连接的Connection对象
	 * @param sql
	 * @param filedName
	 * @param paraMap
	 * @return
	 */
	public static Timestamp getTimestamp(Connection conn, String sql, String filedName, Map<String, Object> paraMap)
			throws AWSDataAccessException {
		Statement stmt = null;
		ResultSet rs = null;
		String realSql = "";
		try {

			SLATimeCollectionContext ctx = null;
			ctx = LocalDatabasePush.getInstance().begin();

			// Named binding on a statement handled by the prepared branch of the helper.
			stmt = createPreparedStatement(conn, sql, paraMap);
			rs = query(conn, stmt, sql);
			if (!rs.next()) {
				return null;
			}
			Timestamp r = rs.getTimestamp(filedName);

			LocalDatabasePush.getInstance().sqlEnd(ctx, sql);

			return r;
		} catch (SQLException e) {
			realSql = getRealSQL(stmt, sql);
			throwQueryException(UtilString.isEmpty(realSql) ? sql : realSql, e, paraMap);
		} finally {
			close(stmt, rs);
		}
		return null;
	}

	/**
	 * 返回某种数据库的最新时间函数语法
	 * 
	 * @return
	 */
	public static String getDBDateFunction() {
		// The provider name is compared exactly and case-sensitively. For example, "mysql" yields
		// " now() ", and an unrecognised name yields the two-quote SQL literal ''.
		if (AWSServerConf.getDatabaseProvider().equals("oracle")) {
			return " sysdate ";
		} else if (AWSServerConf.getDatabaseProvider().equals("mysql")) {
			return " now() ";
		} else if (AWSServerConf.getDatabaseProvider().equals("sqlserver")) {
			return " getdate() ";
		} else if (AWSServerConf.getDatabaseProvider().equals("db2")) {
			return " CURRENT TIMESTAMP ";
		} else if (AWSServerConf.getDatabaseProvider().equals("sybase")) {
			return " getdate() ";
		} else {
			return "''";
		}
	}

	/**
	 * 根据不同类型的数据库返回相应的datetime类型的插入语法。
	 * 
	 * @return 日期为空时返回 "null"
	 */
	public static String getDBFunctionOfDatetime(String date) {
		// Null or blank input returns the unquoted keyword null, so the result can be placed
		// directly into an INSERT or UPDATE.
		if (date == null || date.trim().length() == 0) {
			return "null";
		}
		if (AWSServerConf.getDatabaseProvider().equals("oracle")) {
			// Oracle gets to_date with a fixed datetime format. Every other provider gets the text
			// as a quoted literal.
			return "to_date('" + quoteLiteral(date) + "','YYYY-mm-dd hh24:mi:ss')";
		} else if (AWSServerConf.getDatabaseProvider().equals("mysql")) {
			return "'" + quoteLiteral(date) + "'";
		} else if (AWSServerConf.getDatabaseProvider().equals("db2")) {
			return "'" + quoteLiteral(date) + "'";
		} else {
			return "'" + quoteLiteral(date) + "'";
		}
	}

	/**
	 * Doubles single quotes so the value stays inside one SQL string literal. On MySQL, where
	 * backslash escapes inside literals, backslashes are doubled as well, so a\'b becomes a\\''b.
	 */
	private static String quoteLiteral(String value) {
		String s = value;
		if (AWSServerConf.isMySQL()) {
			s = s.replace("\\", "\\\\");
		}
		return s.replace("'", "''");
	}

	/**
	 * 根据不同类型的数据库返回相应的date类型的插入语法。
	 * 
	 * @return 日期为空时返回 "null"
	 */
	public static String getDBFunctionOfDate(String date) {
		// Blank input is handled as in the datetime variant: an unquoted null.
		if (date == null || date.trim().length() == 0) {
			return "null";
		}
		if (AWSServerConf.getDatabaseProvider().equals("oracle")) {
			// Oracle keeps the whole text and parses it with a date-only format.
			return "to_date('" + quoteLiteral(date) + "','YYYY-mm-dd')";
		} else if (AWSServerConf.getDatabaseProvider().equals("mysql")) {
			// Keeps only the text before the first space, so "X Y" becomes "X". indexOf > 0 leaves
			// a value that starts with a space unchanged.
			if (date.indexOf(" ") > 0) {
				date = date.substring(0, date.indexOf(" "));
			}
			return "'" + quoteLiteral(date) + "'";
		} else if (AWSServerConf.getDatabaseProvider().equals("db2")) {
			if (date.indexOf(" ") > 0) {
				date = date.substring(0, date.indexOf(" "));
			}
			return "'" + quoteLiteral(date) + "'";
		} else if (AWSServerConf.getDatabaseProvider().equals("sybase")) {
			if (date.indexOf(" ") > 0) {
				date = date.substring(0, date.indexOf(" "));
			}
			return "'" + quoteLiteral(date) + "'";
		} else {
			// Providers not listed above get the input quoted as it is, with no truncation at
			// spaces.
			return "'" + quoteLiteral(date) + "'";
		}
	}

	/**
	 * 判断一个数据库表的某个字段是否存在
	 * 
	 * @param tableName
	 * @param fieldName
	 * @return
	 */
	public static boolean isExists(String tableName, String fieldName) {
		Connection conn = null;
		try {
			conn = open();
			// The borrowed connection is returned even though the inner check swallows its own
			// errors.
			return isExists(conn, tableName, fieldName);
		} finally {
			close(conn);
		}
	}

	/**
	 * 判断一个数据库表的某个字段是否存在
	 * 
	 * @param conn      非事务所连接的Connection对象
	 * @param tableName
	 * @param fieldName
	 * @return
	 */
	public static boolean isExists(Connection conn, String tableName, String fieldName) {
		try {
			String dbType = AWSServerConf.getDatabaseProvider();
			// Builds a one-row paginated select of the field from the upper-cased table name. The
			// field name is used as given.
			String sql = SQLPagination.getPaginitionSQL(dbType, "select " + fieldName + " from " + tableName.toUpperCase(), 1, 1);
			getString(conn, sql);
			return true;
		} catch (Throwable t) {
			return false;
		}
	}

	/**
	 * Used only in error paths. On MySQL a non-null statement is rendered through toString.
	 * Otherwise the original SQL is kept.
	 */
	private static String getRealSQL(Statement stmt, String sql) {
		String realSql = sql;
		if (AWSServerConf.isMySQL() && stmt != null) {
			realSql = stmt.toString();
		}
		return realSql;
	}

	/**
	 * 测试是否可以连接AWS数据库
	 */
	public static boolean checkAWSDB() {
		try {
			// Initialises the pool lazily, so the check also works before the normal startup has
			// set it up.
			if (!DBPoolsManager.getInstance().isInit()) {
				DBPoolsManager.getInstance().init();
			}
			// Runs a one-row select on WFC_TASK through a borrowed connection. Any exception,
			// including a missing table, yields false.
			getString(SQLPagination.getPaginitionSQL("SELECT ID from WFC_TASK", 0, 1));
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * 字符中含有百分号，如果表达模糊搜索的意思，则会出现错误，此方法用来处理
	 */
	public static String convertLike(String str) {
		// Null or empty input is returned unchanged. Backslashes are doubled first, so the escapes
		// added afterwards are not doubled again. For example, 50%_a becomes 50\%\_a, and brackets
		// gain a backslash too.
		if (UtilString.isEmpty(str))
			return str;
		str = str.replace("\\", "\\\\");
		str = str.replace("%", "\\%");
		str = str.replace("_", "\\_");
		str = str.replace("[", "\\[");
		str = str.replace("]", "\\]");
		return str;
	}

	public static Connection open() {
		// Every connection taken here must go back through close, which hands it to
		// freeConnection.
		return DBPoolsManager.getInstance().getConnection();
	}

	public static void close(Connection conn) {
		// Releases only the connection. The statement and result-set slots are null.
		close(conn, null, null);
	}

	public static void close(Statement stmt, ResultSet rset) {
		// Releases the statement and result set and leaves any connection with its owner.
		close(null, stmt, rset);
	}

	/**
	 * Releases in reverse order of acquisition. Each close has its own guard, so a failing
	 * result-set close still lets the statement close. Setting the parameters to null has no
	 * effect on the caller.
	 */
	public static void close(Connection conn, Statement stmt, ResultSet rset) {
		try {
			if (rset != null) {
				rset.close();
				rset = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			LocalDatabasePush.getInstance().dbFailing("close a ResultSet error", e);
		}

		try {
			if (stmt != null) {
				stmt.close();
				stmt = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			LocalDatabasePush.getInstance().dbFailing("close a Statement error", e);
		}
		// freeConnection runs outside any try block, so an exception from the pool propagates to
		// the caller.
		if (conn != null) {
			DBPoolsManager.getInstance().freeConnection(conn);
		}
	}

	/**
	 * 获得下一个类型为long的序列号值
	 * 
	 * @param sequenceName 序列名称
	 * @return
	 */
	public static long nextSequenceNum(String sequenceName) {
		return Sequence.nextValue(sequenceName);
	}

	/**
	 * 获得下一个类型为String的序列号值
	 * 
	 * @return
	 */
	public static String nextSequenceStr() {
		return UUIDGener.getUUID();
	}

	/**
	 * Adapts a per-row callback to the extractor interface. The loop advances the cursor itself,
	 * so a handler must not call next(), and the null result is why the callback query overloads
	 * return void.
	 */
	private static class RowCallbackHandlerResultSetExtractor implements ResultSetExtractor<Object> {

		private final RowCallbackHandler rch;

		public RowCallbackHandlerResultSetExtractor(RowCallbackHandler rch) {
			this.rch = rch;
		}

		public Object extractData(ResultSet rs) throws SQLException {
			while (rs.next()) {
				this.rch.processRow(rs);
			}
			return null;
		}
	}

	private static class HandlerResultSetExtractor implements ResultSetExtractor<Object> {

		private final ResultSetHandler rh;

		public HandlerResultSetExtractor(ResultSetHandler rh) {
			this.rh = rh;
		}

		/**
		 * Hands over the whole, still unread result set. The handler iterates it itself, and the
		 * caller's finally block closes it once handle returns.
		 */
		public Object extractData(ResultSet rs) throws SQLException {
			rh.handle(rs);
			return null;
		}
	}

	/**
	 * <b>SQL解密方法</b>
	 * <p>
	 * 当前直接返回原SQL
	 * 
	 */
	private static String decodeSQL(String sql) {
		// The single-statement update overloads and the private query helper pass SQL through
		// here. The batch methods and the extractor-based query overloads do not.
		return sql;
	}

	/**
	 * Per-thread marker. Absent means SLA logging is on. Any stored value, even false, turns it
	 * off, because isSLA tests only for null.
	 */
	private final static ThreadLocal<Boolean> DoSlaLog = new ThreadLocal<Boolean>();

	/**
	 * 当前线程后续的sql执行将不生成SLA日志
	 * 
	 */
	public static void stopSLA() {
		// Affects only the calling thread and lasts until stopClear. On a reused pool thread it
		// carries over to later work unless removed.
		DoSlaLog.set(true);
	}

	/**
	 * 是否开启记录SLA信息
	 * 
	 * @return
	 */
	public static boolean isSLA() {
		// Only the exception helpers consult this. The begin and sqlEnd timing calls run
		// regardless.
		if (DoSlaLog.get() == null) {
			// 默认会记录SLA
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 清理变量，代表再次打开SLA
	 * 
	 */
	public static void stopClear() {
		// remove() restores the default state rather than storing false, because isSLA would treat
		// a stored false as off.
		DoSlaLog.remove();
	}

}
