/*
 * Result cursor for dictionaries backed by the local platform database; close hands the
 * connection, statement and result set together to DBSql.close, so callers must close it after
 * reading.
 */
package com.evvalio.bpms.commons.dictionary.core.datasource.local;

import com.evvalio.bpms.commons.dictionary.core.base.DBResult;
import com.evvalio.bpms.util.DBSql;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * 本地BPM数据库数据源的查询结果，关闭时把连接交还DBSql
 */
public class AWSDBResult extends DBResult {

	public AWSDBResult(Connection conn, Statement stmt, ResultSet rs) {
		super(conn, stmt, rs);
	}

	@Override
	public void close() {
		DBSql.close(getConn(), getStmt(), getRs());
	}
}
