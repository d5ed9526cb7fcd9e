/*
 * Wraps a query for paging on Oracle with rownum: the outer layer keeps at most start+limit rows
 * and, when start is above 0, a middle layer numbers them as rownum_ and drops the first start
 * rows.
 */
package com.evvalio.bpms.commons.pagination.impl;

import com.evvalio.bpms.commons.pagination.Paginition;

/**
 * Oracle分页：以rownum截取。从第0行开始时只套一层
 */
public class OraclePagination implements Paginition {

	public String getLimitString(String sql, int start, int limit) {
		sql = sql.trim();
		start = Math.max(start, 0);
		StringBuilder sb = new StringBuilder(sql.length() + 100);
		if (start > 0) {
			sb.append("select * from ( select row_.*, rownum rownum_ from ( ");
		} else {
			sb.append("select * from ( ");
		}
		sb.append(sql);
		if (start > 0) {
			// For start 20 and limit 10, rows with rownum up to 30 are kept, then those with
			// rownum_ above 20, giving rows 21 to 30.
			sb.append(" ) row_ where rownum <= ").append(start + limit).append(") where rownum_ > ").append(start);
		} else {
			sb.append(" ) where rownum <= ").append(limit);
		}
		return sb.toString();
	}
}
