package com.evvalio.sdk.local.api.cc;

import java.sql.SQLException;

import com.evvalio.bpms.commons.database.ConnectionCallback;
import com.evvalio.bpms.commons.database.DBUtils;

/**
 * SQL on a relational data source (database connection) of the connection center.
 */
public interface RDSAPI {

	/**
	 * The kind of database of the data source.
	 */
	public DBUtils.SUPPLY getSupply();

	/**
	 * Runs a callback on a connection of the data source, closed afterwards.
	 */
	public <T> T execute(ConnectionCallback<T> callback) throws SQLException;

	/**
	 * Runs an insert, update, delete or DDL statement and returns the number of rows changed.
	 */
	public int update(String sql, Object... args) throws SQLException;

	/**
	 * The int of the first column of the first row, 0 if there is no row.
	 */
	public int getInt(String sql, Object... args) throws SQLException;

	/**
	 * The text of the first column of the first row, empty if there is no row.
	 */
	public String getString(String sql, Object... args) throws SQLException;
}
