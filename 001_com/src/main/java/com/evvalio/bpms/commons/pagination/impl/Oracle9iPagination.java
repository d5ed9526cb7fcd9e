/*
 * Wraps an Oracle query in rownum filters to fetch limit rows after start, and keeps a trailing
 * for update clause outside the wrapping.
 */
package com.evvalio.bpms.commons.pagination.impl;

import com.evvalio.bpms.commons.pagination.Paginition;

/**
 * Oracle 9i分页：以rownum截取；语句末尾的for update子句移到分页语句之外
 */
public class Oracle9iPagination implements Paginition {

	public String getLimitString(String sql, int start, int limit) {
		sql = sql.trim();
		String forUpdateClause = null;
		// The clause is found by its last occurrence, ignoring case, and is cut off together with
		// the character before it.
		int forUpdateIndex = sql.toLowerCase().lastIndexOf("for update");
		if (forUpdateIndex > -1) {
			forUpdateClause = sql.substring(forUpdateIndex);
			sql = sql.substring(0, forUpdateIndex - 1);
		}
		start = Math.max(start, 0);
		StringBuilder sb = new StringBuilder(sql.length() + 100);
		if (start > 0) {
			sb.append("select * from ( select row_.*, rownum rownum_ from ( ");
		} else {
			sb.append("select * from ( ");
		}
		sb.append(sql);
		if (start > 0) {
			// Example: start 20 and limit 10 keep the inner rows with rownum up to 30, numbered as
			// rownum_, and then those above 20.
			sb.append(" ) row_ where rownum <= ").append(start + limit).append(") where rownum_ > ").append(start);
		} else {
			sb.append(" ) where rownum <= ").append(limit);
		}
		if (forUpdateClause != null) {
			sb.append(" ").append(forUpdateClause);
		}
		return sb.toString();
	}
}
