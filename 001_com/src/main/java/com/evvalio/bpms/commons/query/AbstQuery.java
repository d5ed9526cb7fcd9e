/*
 * Collects AND conditions, named parameters and sort fields in three lists as the chained methods
 * are called. They are turned into SQL only when count, list or listPage runs, so conditions added
 * after one run also apply to the next. Subclasses supply the table and the row mapper. self()
 * casts to the subclass type so chained calls keep it.
 */
package com.evvalio.bpms.commons.query;

import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.commons.pagination.SQLPagination;
import com.evvalio.bpms.util.DBSql;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 单表条件查询的基础实现：条件以命名参数拼成SQL，由DBSql执行，RowMapper映射记录。
 * <p>
 * getSql()返回形如"SELECT * FROM 表 WHERE 1=1 AND ... ORDER BY ..."的语句，
 * getSqlParameters()返回其中命名参数的值，两者可以一起交给DBSql执行
 *
 * @param <Q> 查询自身的类型
 * @param <T> 记录类型
 */
public abstract class AbstQuery<Q, T> implements Query<Q, T> {

	private final List<String> conditions = new ArrayList<String>();

	private final Map<String, Object> parameters = new HashMap<String, Object>();

	private final List<String> orders = new ArrayList<String>();

	/**
	 * 查询的表(或视图、子查询)
	 */
	protected abstract String getEntityName();

	/**
	 * 记录的映射
	 */
	protected abstract RowMapper<T> rowMapper();

	@SuppressWarnings("unchecked")
	protected Q self() {
		return (Q) this;
	}

	public Q addQuery(String clause, Object value) {
		if (value == null) {
			this.conditions.add(clause);
		} else {
			// Names run P1, P2 … by the number of parameters so far; conditions without a value
			// add none, so names never repeat. For example, addQuery("TITLE like", "%a%") followed
			// by addQuery("ID in", list) gives "TITLE like :P1" and "ID in (:P2)".
			String name = "P" + (this.parameters.size() + 1);
			this.parameters.put(name, value);
			// Collections and arrays become a parenthesised list for in; a byte[] counts as one
			// value.
			boolean list = value instanceof Collection || (value.getClass().isArray() && !(value instanceof byte[]));
			this.conditions.add(clause + (list ? " (:" + name + ")" : " :" + name));
		}
		return self();
	}

	/**
	 * 追加排序字段，默认升序，之后可用asc()、desc()改变方向
	 */
	protected Q orderBy(String field) {
		this.orders.add(field);
		return self();
	}

	public Q asc() {
		return direction(" ASC");
	}

	public Q desc() {
		return direction(" DESC");
	}

	private Q direction(String dir) {
		if (!this.orders.isEmpty()) {
			int last = this.orders.size() - 1;
			String f = this.orders.get(last);
			// A direction already set is cut off first, so desc() then asc() on field A leaves "A
			// ASC", not "A DESC ASC". With no sort field the call does nothing.
			if (f.endsWith(" ASC") || f.endsWith(" DESC")) {
				f = f.substring(0, f.lastIndexOf(' '));
			}
			this.orders.set(last, f + dir);
		}
		return self();
	}

	private String getWhere() {
		// 1=1 lets each condition be appended with AND, and still gives valid SQL when there are
		// no conditions.
		StringBuilder sb = new StringBuilder(" WHERE 1=1");
		for (String c : this.conditions) {
			sb.append(" AND ").append(c);
		}
		return sb.toString();
	}

	/**
	 * 查询语句(含排序)，参数为命名参数
	 */
	public String getSql() {
		StringBuilder sb = new StringBuilder("SELECT * FROM ").append(getEntityName()).append(getWhere());
		for (int i = 0; i < this.orders.size(); i++) {
			sb.append(i == 0 ? " ORDER BY " : ",").append(this.orders.get(i));
		}
		return sb.toString();
	}

	/**
	 * 查询语句中命名参数的值
	 */
	public Map<String, Object> getSqlParameters() {
		// A copy is returned, so a caller changing it does not change the query.
		return new HashMap<String, Object>(this.parameters);
	}

	public long count() {
		// The count reuses the conditions and parameters but drops the sort.
		String sql = "SELECT COUNT(*) AS C FROM " + getEntityName() + getWhere();
		return DBSql.getLong(sql, "C", getSqlParameters());
	}

	public List<T> list() {
		return DBSql.query(getSql(), getSqlParameters(), rowMapper());
	}

	public List<T> listPage(int firstRow, int rowCount) {
		// Paging wraps the full sorted statement, so page bounds follow the sort order.
		String sql = SQLPagination.getPaginitionSQL(getSql(), firstRow, rowCount);
		return DBSql.query(sql, getSqlParameters(), rowMapper());
	}
}
