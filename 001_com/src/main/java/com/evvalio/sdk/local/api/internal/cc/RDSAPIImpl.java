/*
 * Runs SQL against one connection-center data source, named by the id given to the constructor.
 * execute is the only path: it sets the DBUtils context to that id, opens a connection and hands
 * it to the callback. In its finally block it clears the context and closes the connection, even
 * when opening failed. The query helpers wrap DBSql calls in such callbacks, so each helper call
 * uses a new connection and nothing stays open between calls.
 */
package com.evvalio.sdk.local.api.internal.cc;

import java.sql.Connection;
import java.sql.SQLException;

import com.evvalio.bpms.cc.Adapter;
import com.evvalio.bpms.commons.database.ConnectionCallback;
import com.evvalio.bpms.commons.database.DBUtils;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.sdk.local.api.cc.RDSAPI;

/**
 * SQL on a database connection of the connection center (Adapter.DB); each call opens a
 * connection of the data source and closes it.
 */
public class RDSAPIImpl implements RDSAPI {
	private final String ccId;

	public RDSAPIImpl(String ccId) {
		this.ccId = ccId;
	}

	@Override
	public <T> T execute(ConnectionCallback<T> callback) throws SQLException {
		// Starts as null so the finally block can pass it to close even when open fails; close
		// then receives null.
		Connection conn = null;
		try {
			// The context is set before the connection opens and is always cleared afterwards,
			// including when the callback throws.
			DBUtils.setContextOfCC(ccId);
			conn = Adapter.DB.binding(ccId).open();
			return callback.doInConnection(conn);
		} finally {
			DBUtils.clearContext();
			Adapter.DB.close(conn, null, null);
		}
	}

	@Override
	public DBUtils.SUPPLY getSupply() {
		try {
			return execute(new ConnectionCallback<DBUtils.SUPPLY>() {
				@Override
				public DBUtils.SUPPLY doInConnection(Connection conn) {
					return DBUtils.getSupply(conn);
				}
			});
		} catch (SQLException e) {
			// getSupply declares no SQLException, so a failure is rethrown unchecked.
			throw new com.evvalio.exception.AWSDataAccessException(e);
		}
	}

	@Override
	public int update(final String sql, final Object... args) throws SQLException {
		return execute(new ConnectionCallback<Integer>() {
			@Override
			public Integer doInConnection(Connection conn) {
				// A null varargs array, as in update(sql, (Object[]) null), is replaced by an
				// empty one before DBSql sees it.
				return DBSql.update(conn, sql, args == null ? new Object[0] : args);
			}
		});
	}

	@Override
	public int getInt(final String sql, final Object... args) throws SQLException {
		return execute(new ConnectionCallback<Integer>() {
			@Override
			public Integer doInConnection(Connection conn) {
				return DBSql.getInt(conn, sql, args == null ? new Object[0] : args);
			}
		});
	}

	@Override
	public String getString(final String sql, final Object... args) throws SQLException {
		return execute(new ConnectionCallback<String>() {
			@Override
			public String doInConnection(Connection conn) {
				return DBSql.getString(conn, sql, args == null ? new Object[0] : args);
			}
		});
	}
}
