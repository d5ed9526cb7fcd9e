/*
 * Gives each table DAO a delete and lookup by key plus a small query builder, all as SQL text
 * built from entityName() and the ID column and run through DBSql. Subclasses supply the table
 * name and a RowMapper, and every read here turns rows into models with it. query() returns a
 * DaoQuery that collects a condition, its parameters and order columns, and runs SQL only when
 * count() or list() is called. Methods that take a Connection run on it when one is given and use
 * DBSql's own connection when it is null.
 */
package com.evvalio.bpms.commons.mvc.dao;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.commons.pagination.SQLPagination;
import com.evvalio.bpms.util.DBSql;

/**
 * Base of the DAOs of one table whose key column is ID: the subclass writes its rows
 * (insert, update) and maps them (rowMapper); this class deletes and queries them.
 *
 * @param <T> the model of a row
 */
public abstract class DaoObject<T> {

	/**
	 * The key column of the table
	 */
	public static final String FIELD_ID = "ID";

	public abstract int insert(T model);

	public abstract int update(T model);

	/**
	 * The table
	 */
	public abstract String entityName();

	/**
	 * Used by every read of this class to turn result rows into models.
	 */
	public abstract RowMapper<T> rowMapper();

	/**
	 * Deletes the row of the id
	 *
	 * @return the number of rows deleted
	 */
	public int delete(Object id) {
		// The id is bound as a parameter; only the table and column names are placed in the text.
		return DBSql.update("DELETE FROM " + entityName() + " WHERE " + FIELD_ID + "=?", new Object[] { id });
	}

	/**
	 * Deletes the row of the id in the transaction of the connection (without one, on its own)
	 *
	 * @return the number of rows deleted
	 */
	public int delete(Connection conn, Object id) {
		String sql = "DELETE FROM " + entityName() + " WHERE " + FIELD_ID + "=?";
		return conn == null ? DBSql.update(sql, new Object[] { id }) : DBSql.update(conn, sql, new Object[] { id });
	}

	/**
	 * The row of the id, null if there is none
	 */
	public T queryById(Object id) {
		List<T> list = DBSql.query("SELECT * FROM " + entityName() + " WHERE " + FIELD_ID + "=?", rowMapper(), id);
		// If several rows share the id, the first one the database returns is taken.
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * The row of the id read through the connection (without one, on its own), null if there is none
	 */
	public T queryById(Connection conn, Object id) {
		String sql = "SELECT * FROM " + entityName() + " WHERE " + FIELD_ID + "=?";
		List<T> list = conn == null ? DBSql.query(sql, rowMapper(), id) : DBSql.query(conn, sql, rowMapper(), id);
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * The first row that the condition selects, null if there is none
	 *
	 * @param where an SQL condition whose values are given as ? parameters
	 */
	public T queryBy(String where, Object... args) {
		// Asks for a page of one row from the start, so only the first match is fetched; without
		// orderBy, which row comes first is up to the database.
		List<T> list = query(where, args).list(0, 1);
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * A query of all rows
	 */
	public IDaoQuery<T> query() {
		// With no condition and no parameters, the SQL has no WHERE clause.
		return new DaoQuery(null, null, new Object[0]);
	}

	/**
	 * A query of the rows that the condition selects
	 *
	 * @param where an SQL condition whose values are given as ? parameters
	 * @param args the values of the parameters
	 */
	public IDaoQuery<T> query(String where, Object... args) {
		// A null args array is replaced by an empty one, so DBSql always gets an array.
		return new DaoQuery(null, where, args == null ? new Object[0] : args);
	}

	/**
	 * A query of the rows that the condition selects, read through the connection
	 */
	public IDaoQuery<T> query(Connection conn, String where, Object... args) {
		return new DaoQuery(conn, where, args == null ? new Object[0] : args);
	}

	/**
	 * An inner class, so it can call entityName() and rowMapper() of its DAO. The order list is
	 * its only mutable state, built up through the chained calls.
	 */
	private class DaoQuery implements IDaoQuery<T> {
		private final Connection conn;
		private final String where;
		private final Object[] args;
		private final List<String> orders = new ArrayList<String>();

		DaoQuery(Connection conn, String where, Object[] args) {
			this.conn = conn;
			this.where = where;
			this.args = args;
		}

		@Override
		public IDaoQuery<T> orderBy(String field) {
			orders.add(field);
			return this;
		}

		@Override
		public IDaoQuery<T> asc() {
			return direction(" ASC");
		}

		@Override
		public IDaoQuery<T> desc() {
			return direction(" DESC");
		}

		/**
		 * Replaces the direction of the last order column. Example: orderBy("NAME").desc() gives
		 * "NAME DESC", and a later asc() turns it into "NAME ASC" rather than "NAME DESC ASC".
		 * Before any orderBy it does nothing.
		 */
		private IDaoQuery<T> direction(String dir) {
			if (!orders.isEmpty()) {
				int last = orders.size() - 1;
				String f = orders.get(last);
				if (f.endsWith(" ASC") || f.endsWith(" DESC")) {
					f = f.substring(0, f.lastIndexOf(' '));
				}
				orders.set(last, f + dir);
			}
			return this;
		}

		private String whereClause() {
			// A null or blank condition adds no WHERE clause, so every row is queried.
			return where == null || where.trim().length() == 0 ? "" : " WHERE " + where;
		}

		private String sql() {
			StringBuilder sb = new StringBuilder("SELECT * FROM ").append(entityName()).append(whereClause());
			// Example: orderBy("A").desc().orderBy("B") appends " ORDER BY A DESC,B".
			for (int i = 0; i < orders.size(); i++) {
				sb.append(i == 0 ? " ORDER BY " : ",").append(orders.get(i));
			}
			return sb.toString();
		}

		@Override
		public long count() {
			// The count ignores the order columns and binds the same parameters as list().
			String sql = "SELECT COUNT(*) FROM " + entityName() + whereClause();
			return conn == null ? DBSql.getInt(sql, args) : DBSql.getInt(conn, sql, args);
		}

		@Override
		public List<T> list() {
			return conn == null ? DBSql.query(sql(), rowMapper(), args) : DBSql.query(conn, sql(), rowMapper(), args);
		}

		@Override
		public List<T> list(int start, int limit) {
			// SQLPagination rewrites the full ordered SQL into a paged statement, so the order
			// columns decide which rows fall into each page.
			String sql = SQLPagination.getPaginitionSQL(sql(), start, limit);
			return conn == null ? DBSql.query(sql, rowMapper(), args) : DBSql.query(conn, sql, rowMapper(), args);
		}
	}
}
