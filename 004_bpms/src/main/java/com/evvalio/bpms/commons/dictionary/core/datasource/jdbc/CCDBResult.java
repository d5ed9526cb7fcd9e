/*
 * Wraps a JDBC connection, statement and result set and releases all three through the connection
 * adapter's close helper when reading is done.
 */
package com.evvalio.bpms.commons.dictionary.core.datasource.jdbc;

import com.evvalio.bpms.cc.Adapter;
import com.evvalio.bpms.commons.dictionary.core.base.DBResult;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

public class CCDBResult extends DBResult {
	public CCDBResult(Connection conn, Statement stmt, ResultSet rs) {
		super(conn,stmt,rs);
	}

	@Override
	public void close() {
		Adapter.DB.close(getConn(),getStmt(),getRs());
	}
}
