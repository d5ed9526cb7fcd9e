/*
 * Rewrites a query for paging on SQL Server 2005 and later. getLimitString puts top(start+limit)
 * and a constant column __tc__ right after the leading select. Text that does not start with
 * select is wrapped in a derived table and paged again. A with clause is split at the index
 * mainSelectIndex finds, so only its main select is paged. Since every row's __tc__ is 0,
 * row_number over it numbers the rows in the order the inner query returns them.
 */
package com.evvalio.bpms.commons.pagination.impl;

import com.evvalio.bpms.commons.pagination.Paginition;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * SQL Server 2005及以上分页：在原语句中加top(start+limit)与常量列__tc__，
 * 外层按row_number()编号后跳过前start行，原语句的order by仍在内层起作用
 */
public class SQLServer2005Pagination implements Paginition {

	/**
	 * The optional distinct is part of the match, so top() lands after distinct, where SQL Server
	 * expects it.
	 */
	private static final Pattern SELECT = Pattern.compile("^\\s*select(\\s+distinct)?\\s", Pattern.CASE_INSENSITIVE);

	private static final Pattern WITH = Pattern.compile("^\\s*with\\s", Pattern.CASE_INSENSITIVE);

	public String getLimitString(String sql, int start, int limit) {
		start = Math.max(start, 0);
		Matcher m = SELECT.matcher(sql);
		if (!m.find()) {
			// A with clause keeps its definitions in front and pages its main select; anything
			// else that is not a plain select is wrapped, which drops nothing but loses the inner order.
			if (WITH.matcher(sql).find()) {
				int idx = mainSelectIndex(sql);
				if (idx > 0) {
					return sql.substring(0, idx) + getLimitString(sql.substring(idx), start, limit);
				}
			}
			return getLimitString("select * from (" + sql + ") t_page_", start, limit);
		}
		String head = sql.substring(0, m.end());
		String rest = sql.substring(m.end());
		StringBuilder inner = new StringBuilder(sql.length() + 40);
		// With start 20 and limit 10, "select a from t order by a" becomes "select top(30) 0
		// __tc__, a from t order by a"; with top in place the inner order by is allowed inside a
		// derived table.
		inner.append(head).append("top(").append(start + limit).append(") 0 __tc__, ").append(rest);
		if (start == 0) {
			StringBuilder sb = new StringBuilder(inner.length() + 40);
			sb.append("select * from ( ").append(inner).append(" ) t_page_");
			return sb.toString();
		}
		StringBuilder sb = new StringBuilder(inner.length() + 160);
		sb.append("select * from ( select row_number() over (order by __tc__) __rn__, t_page_.* from ( ");
		// In that example the filter keeps __rn__ 21 to 30; the outer select * also returns __rn__
		// and __tc__ as extra columns.
		sb.append(inner).append(" ) t_page_ ) t_page2_ where __rn__ > ").append(start).append(" and __rn__ <= ").append(start + limit);
		return sb.toString();
	}

	/**
	 * Returns the index of the first select that begins a word outside parentheses and quotes, or
	 * -1; a doubled quote inside a literal toggles twice and leaves the quoted state unchanged.
	 */
	private static int mainSelectIndex(String sql) {
		int depth = 0;
		boolean quoted = false;
		for (int i = 0; i < sql.length(); i++) {
			char c = sql.charAt(i);
			if (c == '\'') {
				quoted = !quoted;
			} else if (!quoted && c == '(') {
				depth++;
			} else if (!quoted && c == ')') {
				depth--;
			} else if (!quoted && depth == 0 && i > 0 && !Character.isJavaIdentifierPart(sql.charAt(i - 1))
					&& sql.regionMatches(true, i, "select", 0, 6) && SELECT.matcher(sql.substring(i)).find()) {
				return i;
			}
		}
		return -1;
	}
}
