/*
 * Appends MySQL's "limit offset,count"; a negative start becomes 0, so start 20 and limit 10 give
 * "limit 20,10".
 */
package com.evvalio.bpms.commons.pagination.impl;

import com.evvalio.bpms.commons.pagination.Paginition;

/**
 * MySQL/MariaDB分页：limit 起始行,行数
 */
public class MySQLPagination implements Paginition {

	public String getLimitString(String sql, int start, int limit) {
		return new StringBuilder(sql.length() + 24).append(sql).append(" limit ").append(Math.max(start, 0)).append(",").append(limit).toString();
	}
}
