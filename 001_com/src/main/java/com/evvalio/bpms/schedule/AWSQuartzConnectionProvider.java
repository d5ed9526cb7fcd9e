/*
 * Supplies quartz's JDBC job store with connections from the server's DBSql pool, under the data
 * source "aws" that AWSScheduleEngine configures. getConnection raises an SQLException instead of
 * returning null, and initialize borrows and returns one connection so an empty pool shows up at
 * setup.
 */
package com.evvalio.bpms.schedule;

import com.evvalio.bpms.util.DBSql;

import java.sql.Connection;
import java.sql.SQLException;

import org.quartz.utils.ConnectionProvider;

/**
 * Gives the quartz job store (AWSJobStore) the connections of the server's pool. The store
 * commits and closes each connection itself; closing returns it to the pool.
 */
public class AWSQuartzConnectionProvider implements ConnectionProvider {

	@Override
	public Connection getConnection() throws SQLException {
		Connection conn = DBSql.open();
		if (conn == null) {
			throw new SQLException("No connection from the database pool");
		}
		return conn;
	}

	@Override
	public void shutdown() throws SQLException {
		// the pool belongs to the server, which closes it when it stops
	}

	@Override
	public void initialize() throws SQLException {
		Connection conn = getConnection();
		DBSql.close(conn);
	}
}
