/*
 * Rewrites a DB2 query to return limit rows after skipping start. From row 0 it only appends fetch
 * first. Otherwise it fetches start+limit rows, numbers them in the inner order and keeps those
 * above start.
 */
package com.evvalio.bpms.commons.pagination.impl;

import com.evvalio.bpms.commons.pagination.Paginition;

/**
 * DB2分页：fetch first取前start+limit行，再以rownumber()跳过前start行，保持原语句的排序
 */
public class DB2Pagination implements Paginition {

	public String getLimitString(String sql, int start, int limit) {
		// A negative start counts as 0.
		start = Math.max(start, 0);
		if (start == 0) {
			return sql + " fetch first " + limit + " rows only";
		}
		StringBuilder sb = new StringBuilder(sql.length() + 200);
		sb.append("select * from ( select inner2_.*, rownumber() over(order by order of inner2_) as rownumber_ from ( ");
		// Example: start 20 and limit 10 fetch 30 rows and keep rows 21 to 30.
		sb.append(sql).append(" fetch first ").append(start + limit).append(" rows only ) as inner2_ ) as inner1_ where rownumber_ > ");
		sb.append(start).append(" order by rownumber_");
		return sb.toString();
	}
}
