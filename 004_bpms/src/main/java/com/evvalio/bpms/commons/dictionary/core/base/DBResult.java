/*
 * Adapts a JDBC ResultSet to the DataResult cursor that dictionaries read: next advances the
 * result set, and getFiledValue reads columns of the current row by name. Every SQLException is
 * rethrown as AWSDataAccessException. Closing is left to subclasses, which get the connection,
 * statement and result set through the getters.
 */
package com.evvalio.bpms.commons.dictionary.core.base;

import com.evvalio.bpms.commons.dictionary.model.DictFieldModel;
import com.evvalio.exception.AWSDataAccessException;

import java.sql.Clob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * 数据库数据源的查询结果：持有连接、语句和结果集，按行读取字段值。
 * 子类决定如何释放这三个资源（本地库或CC连接）。
 */
public abstract class DBResult extends DataResult {

	private Connection conn;
	private Statement stmt;
	private ResultSet rs;

	public DBResult(Connection conn, Statement stmt, ResultSet rs) {
		this.conn = conn;
		this.stmt = stmt;
		this.rs = rs;
	}

	public Connection getConn() {
		return conn;
	}

	public Statement getStmt() {
		return stmt;
	}

	public ResultSet getRs() {
		return rs;
	}

	@Override
	public boolean next() {
		// A null result set acts as an empty result.
		if (rs == null) {
			return false;
		}
		try {
			return rs.next();
		} catch (SQLException e) {
			throw new AWSDataAccessException(e);
		}
	}

	@Override
	public Object getFiledValue(DictFieldModel fm) throws AWSDataAccessException {
		return getFiledValue(fm.getName());
	}

	/**
	 * 读取当前行的字段值，CLOB读成字符串
	 */
	@Override
	public Object getFiledValue(String field) throws AWSDataAccessException {
		try {
			Object value = rs.getObject(field);
			if (value instanceof Clob) {
				Clob clob = (Clob) value;
				// Reads from position 1 for the full length, returning the whole CLOB as a String.
				return clob.getSubString(1, (int) clob.length());
			}
			return value;
		} catch (SQLException e) {
			throw new AWSDataAccessException(e);
		}
	}

	/**
	 * 返回字段在数据库中的类型名称
	 */
	@Override
	public Object getFiledType(String field) throws AWSDataAccessException {
		try {
			// findColumn turns the name into the 1-based index the metadata call needs; the result
			// is a database-specific type name such as VARCHAR.
			return rs.getMetaData().getColumnTypeName(rs.findColumn(field));
		} catch (SQLException e) {
			throw new AWSDataAccessException(e);
		}
	}

}
