/*
 * Builds one SQL query on a BO table step by step. Conditions with named parameters, sort fields
 * and an optional connection accumulate in the object, and each read turns them into SQL at call
 * time. list, listPage and count each run on their own copy of the parameters. The detail reads
 * add their own condition before reading one row, and the object keeps that condition afterwards.
 */
package com.evvalio.sdk.local.api.internal;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.bo.design.util.BOUtil;
import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bo.engine.BOEngine;
import com.evvalio.bpms.bo.engine.BORowMapper;
import com.evvalio.bpms.commons.database.ConnectionCallback;
import com.evvalio.bpms.commons.pagination.SQLPagination;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.exception.AWSDataAccessException;
import com.evvalio.sdk.local.api.BOCopyAPI;
import com.evvalio.sdk.local.api.BOQueryAPI;

/**
 * A query on the records of one BO table, run on the BO's data source (the local database or a
 * connection of the connection center); on the connection given to the query or to the BO
 * context when there is one.
 */
public class BOQueryAPIImpl implements BOQueryAPI {
	private final BOEngine engine;
	private String sql;
	private String countSql;
	private Connection conn;
	private final List<String> conditions = new ArrayList<String>();
	private final Map<String, Object> parameters = new HashMap<String, Object>();
	private final List<String> orders = new ArrayList<String>();

	public BOQueryAPIImpl(BOEngine engine) {
		this.engine = engine;
		String entity = engine.getBOContext().getEntityName();
		this.sql = "SELECT * FROM " + entity;
		// The count statement selects only IDs as its inner query; count wraps it later.
		this.countSql = "SELECT ID FROM " + entity;
		this.conn = engine.getBOContext().getConn();
	}

	private BOModel getBoModel() {
		return engine.getBOContext().getBoModel();
	}

	/**
	 * Sets the SQL the records are read with (the conditions are added to it).
	 */
	public BOQueryAPI sql(String sql) {
		this.sql = sql;
		return this;
	}

	@Override
	public BOQueryAPI countSql(String countSql) {
		this.countSql = countSql;
		return this;
	}

	@Override
	public BOQueryAPI addQuery(String clause, Object value) {
		if (value == null) {
			conditions.add(clause);
		} else {
			// Parameters are numbered in the order they are added, so the first is P1 and the
			// second P2.
			String name = "P" + (parameters.size() + 1);
			parameters.put(name, value);
			// A collection or a non-byte array is an IN list and needs parentheses, so
			// addQuery("ID IN", list) adds "ID IN (:P1)"; a byte array stays a single value. A
			// null value adds the clause with no parameter.
			boolean list = value instanceof Collection || (value.getClass().isArray() && !(value instanceof byte[]));
			conditions.add(clause + (list ? " (:" + name + ")" : " :" + name));
		}
		return this;
	}

	@Override
	public BOQueryAPI bindId(String bindId) {
		return addQuery("BINDID =", bindId);
	}

	@Override
	public BOQueryAPI connection(Connection conn) {
		this.conn = conn;
		return this;
	}

	@Override
	public BOQueryAPI orderBy(String field) {
		orders.add(field);
		return this;
	}

	@Override
	public BOQueryAPI orderByCreated() {
		return orderBy("CREATEDATE");
	}

	@Override
	public BOQueryAPI asc() {
		return direction(" ASC");
	}

	@Override
	public BOQueryAPI desc() {
		return direction(" DESC");
	}

	private BOQueryAPI direction(String dir) {
		if (!orders.isEmpty()) {
			int last = orders.size() - 1;
			String f = orders.get(last);
			// A direction already on the last sort field is replaced, so orderBy("A").asc().desc()
			// gives "A DESC"; with no sort field the call does nothing.
			if (f.endsWith(" ASC") || f.endsWith(" DESC")) {
				f = f.substring(0, f.lastIndexOf(' '));
			}
			orders.set(last, f + dir);
		}
		return this;
	}

	private String where() {
		// The 1=1 lets every condition be joined with AND, and with no conditions the SQL is still
		// valid.
		StringBuilder sb = new StringBuilder(" WHERE 1=1");
		for (String c : conditions) {
			sb.append(" AND ").append(c);
		}
		return sb.toString();
	}

	private String selectSql() {
		StringBuilder sb = new StringBuilder(sql).append(where());
		for (int i = 0; i < orders.size(); i++) {
			sb.append(i == 0 ? " ORDER BY " : ",").append(orders.get(i));
		}
		return sb.toString();
	}

	/**
	 * Runs a callback on the query's connection, or on a connection of the BO's data source.
	 */
	private <T> T execute(ConnectionCallback<T> cb) {
		// A set connection is used as is and is not closed here, and SQL errors are wrapped in
		// AWSDataAccessException. Without a connection, BOUtil runs the callback on the BO's data
		// source.
		if (conn != null) {
			try {
				return cb.doInConnection(conn);
			} catch (SQLException e) {
				throw new AWSDataAccessException(e);
			}
		}
		return BOUtil.execute(getBoModel(), cb);
	}

	private BORowMapper rowMapper() {
		return new BORowMapper(getBoModel(), engine.getBOContext().isLoadBigText());
	}

	@Override
	public long count() {
		// The count wraps the count SQL and the conditions in a subquery and leaves the sort
		// fields out.
		final String s = "SELECT COUNT(*) AS C FROM (" + countSql + where() + ") T_COUNT";
		final Map<String, Object> params = new HashMap<String, Object>(parameters);
		return execute(new ConnectionCallback<Long>() {
			@Override
			public Long doInConnection(Connection c) throws SQLException {
				return DBSql.getLong(c, s, "C", params);
			}
		});
	}

	@Override
	public List<BO> list() {
		final String s = selectSql();
		final Map<String, Object> params = new HashMap<String, Object>(parameters);
		return execute(new ConnectionCallback<List<BO>>() {
			@Override
			public List<BO> doInConnection(Connection c) throws SQLException {
				return DBSql.query(c, s, params, rowMapper());
			}
		});
	}

	@Override
	public List<BO> listPage(final int firstRow, final int rowCount) {
		final String s = selectSql();
		final Map<String, Object> params = new HashMap<String, Object>(parameters);
		return execute(new ConnectionCallback<List<BO>>() {
			@Override
			public List<BO> doInConnection(Connection c) throws SQLException {
				// SQLPagination gets the live connection along with the SQL, so it can shape the
				// page query for that database.
				return DBSql.query(c, SQLPagination.getPaginitionSQL(c, s, firstRow, rowCount), params, rowMapper());
			}
		});
	}

	private BO first() {
		// Only the first row is fetched, and the result is null when no row matches.
		List<BO> list = listPage(0, 1);
		return list.isEmpty() ? null : list.get(0);
	}

	@Override
	public BO detailById(String id) {
		// The ID condition stays in this query, so later reads on the same object are also limited
		// to that id.
		addQuery("ID =", id);
		return first();
	}

	@Override
	public BO detailByBindId(String bindId) {
		bindId(bindId);
		return first();
	}

	@Override
	public Object detailByField(String id, String field) {
		BO bo = detailById(id);
		return bo == null ? null : bo.get(field);
	}

	@Override
	public BOCopyAPI copyTo(String boName, String bindId) {
		return new BOCopyAPIImpl(this, getBoModel(), boName, bindId);
	}
}
