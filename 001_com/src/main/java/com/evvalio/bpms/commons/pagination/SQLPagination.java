/*
 * Turns a plain SQL query into a paged query for a database provider. The shorter overloads fill
 * in what is missing: they take the provider from AWSServerConf or open a connection. All of them
 * end in the five-argument method. That method adjusts the start value and matches the provider
 * name without regard to case. It then builds the paged text itself or delegates to a Paginition
 * implementation or to Adapter.DB. On any exception it returns the original SQL unpaged.
 */
package com.evvalio.bpms.commons.pagination;

import com.evvalio.bpms.cc.Adapter;
import com.evvalio.bpms.commons.database.RowCallbackHandler;
import com.evvalio.bpms.commons.pagination.impl.DB2Pagination;
import com.evvalio.bpms.commons.pagination.impl.MySQLPagination;
import com.evvalio.bpms.commons.pagination.impl.Oracle9iPagination;
import com.evvalio.bpms.commons.pagination.impl.OraclePagination;
import com.evvalio.bpms.commons.pagination.impl.SQLServer2005Pagination;
import com.evvalio.bpms.server.conf.server.AWSServerConf;
import com.evvalio.bpms.util.DBSql;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;

public class SQLPagination {

	/**
	 * 获取对应数据库的的sql分页语句
	 * 
	 * @param sql
	 *            不带分页语句的sql
	 * @param pageno
	 *            分页位置
	 * @param pagesize
	 *            分页大小
	 * @return 带分页语句的sql
	 */
	public static String getPaginitionSQL(String sql, int pageno, int pagesize) {
		String dbSupply = AWSServerConf.getDatabaseProvider();
		return getPaginitionSQL(dbSupply, sql, pageno, pagesize);
	}

	/**
	 * 获取对应数据库的的sql分页语句
	 * 
	 * @param conn
	 * @param sql
	 *            不带分页语句的sql
	 * @param pageno
	 *            分页位置
	 * @param pagesize
	 *            分页大小
	 * @return 带分页语句的sql
	 */
	public static String getPaginitionSQL(Connection conn, String sql, int pageno, int pagesize) {
		String dbSupply = AWSServerConf.getDatabaseProvider();
		// A connection passed in here is used but not closed; the final overload closes only a
		// connection it opened itself.
		return getPaginitionSQL(conn, dbSupply, sql, pageno, pagesize);
	}

	/**
	 * 获取对应数据库的的sql分页语句
	 * 
	 * @param dbSupply
	 * @param sql
	 *            不带分页语句的sql
	 * @param pageno
	 *            分页位置
	 * @param pagesize
	 *            分页大小
	 * @return 带分页语句的sql
	 */
	public static String getPaginitionSQL(String dbSupply, String sql, int pageno, int pagesize) {
		// Passing null makes the final overload open its own connection from DBSql and close it
		// before returning.
		return getPaginitionSQL(null, dbSupply, sql, pageno, pagesize);
	}

	/**
	 * 获取对应数据库的的sql分页语句
	 * 
	 * @param dbSupply
	 * @param sql
	 *            不带分页语句的sql
	 * @param pageno
	 *            分页位置
	 * @param pagesize
	 *            分页大小
	 * @return 带分页语句的sql
	 */
	public static String getPaginitionSQL(Connection conn, String dbSupply, String sql, int pageno, int pagesize) {
		boolean connFlag = false;
		if (conn == null) {
			connFlag = true;
			conn = DBSql.open();
		}
		try {
			// When a page holds more than one row, a 1-based start row becomes a 0-based offset.
			// With pagesize 10, pageno 1 becomes 0 and 11 becomes 10, because 11 % 10 == 1; pageno
			// 20 stays 20.
			if (pagesize > 1) {
				pageno = pageno == 1 ? 0 : pageno;
				if (pageno % pagesize == 1) {
					pageno--;
				}
			}
			// 针对达梦数据库，进行分页特殊处理
			if (dbSupply.equalsIgnoreCase("dm")) {
				// Produces MySQL-style LIMIT offset,count; for offset 10 and size 10 this gives "
				// LIMIT 10,10".
				return sql + " LIMIT " + pageno + "," + pagesize;
			}
			if (dbSupply.toLowerCase().equals("oracle")) {
				// Reads the major version from the live connection. Version 9 gets the 9i form and
				// every other version gets the default Oracle form.
				DatabaseMetaData databaseMetaData = conn.getMetaData();
				int databaseMajorVersion = databaseMetaData.getDatabaseMajorVersion();
				switch (databaseMajorVersion) {
				case 9:
					return new Oracle9iPagination().getLimitString(sql, pageno, pagesize);
				default:
					return new OraclePagination().getLimitString(sql, pageno, pagesize);
				}
			} else if (dbSupply.equalsIgnoreCase("access")) {
				return Adapter.DB.buildPagingSQL(dbSupply, sql, pageno, pagesize);
			} else if (dbSupply.toLowerCase().equals("sqlserver")) {
				return new SQLServer2005Pagination().getLimitString(sql, pageno, pagesize);
			} else if (dbSupply.toLowerCase().equals("mysql")) {
				return new MySQLPagination().getLimitString(sql, pageno, pagesize);
			} else if (dbSupply.toLowerCase().equals("db2")) {
				return new DB2Pagination().getLimitString(sql, pageno, pagesize);
			} else if (dbSupply.toLowerCase().equals("oscar")) {
				StringBuilder sb = new StringBuilder();
				sb.append("select * from (").append(sql).append(") limit ").append(pagesize).append(" OFFSET ").append(pageno);
				return sb.toString();
			} else if (dbSupply.toLowerCase().equals(AWSServerConf.DB_PROVIDER_POSTGRESQL)) {
				StringBuilder sb = new StringBuilder();
				sb.append("select * from (").append(sql).append(") t limit ").append(pagesize).append(" OFFSET ").append(pageno);
				return sb.toString();
			} else if (dbSupply.toLowerCase().equals("informix")) {
				StringBuilder sb = new StringBuilder();
				// Informix puts skip and first before the column list, as in "SELECT skip 20 first
				// 10 * FROM (<sql>)".
				sb.append("SELECT skip ").append(pageno).append(" first ").append(pagesize).append(" * FROM (").append(sql).append(")");
				return sb.toString();
			} else {
				// In this fallback, negative values become 0, so the id query gets a non-negative
				// TOP count; an offset of 0 runs no id query.
				pageno = pageno < 0 ? 0 : pageno;
				pageno = pageno >= 1 ? pageno : 0;
				String statmentTmp = sql;
				String orderby = "";
				// Only the first upper-cased ORDER BY is split off, and only when it is not at
				// position 0. That clause is moved outside the derived table, so it orders both
				// the id query and the final query.
				if (sql.toUpperCase().indexOf("ORDER BY") > 0) {
					statmentTmp = sql.substring(0, sql.toUpperCase().indexOf("ORDER BY")).trim();
					orderby = sql.substring(sql.toUpperCase().indexOf("ORDER BY"));
				}
				// Fetches the ids of the rows before the page, so the query must expose a column
				// named id that can be read as an int.
				String tsql = "select top " + pageno + " id from (" + statmentTmp + ") t " + orderby;
				final StringBuilder s = new StringBuilder();
				if (pageno > 0) {
					DBSql.query(conn, tsql, new RowCallbackHandler() {
						public void processRow(ResultSet rs) throws SQLException {
							s.append(rs.getInt("id")).append(',');
						}
					});
				}
				// With no ids collected (offset 0 or no rows), the first pagesize rows are taken
				// directly.
				if (s.length() == 0) {
					tsql = "select top " + pagesize + " * from (" + statmentTmp + ")t " + orderby;
				} else {
					tsql = s.toString();
					// The trailing comma is cut off; ids 1,2,3 with size 10 give "select top 10 *
					// from (<sql>)t where t.id not in(1,2,3) <order by>".
					tsql = "select top " + pagesize + " * from (" + statmentTmp + ")t where t.id not in(" + tsql.substring(0, tsql.length() - 1) + ") "
							+ orderby;
				}
				return tsql;
			}
		} catch (Exception e) {
			// Any failure, including a SQL error from the metadata or id query, is printed and
			// falls through to return the unpaged SQL.
			e.printStackTrace();
		} finally {
			if (connFlag) {
				DBSql.close(conn);
			}
		}
		return sql;
	}
}
