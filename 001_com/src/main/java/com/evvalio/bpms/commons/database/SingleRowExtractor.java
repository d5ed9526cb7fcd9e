/*
 * Maps only the first row of a result set with a RowMapper and returns null when there are no
 * rows.
 */
package com.evvalio.bpms.commons.database;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * 只映射结果集的第一行，没有记录时返回null，其余行被忽略
 *
 * @param <T> 行对象类型
 */
public class SingleRowExtractor<T> implements ResultSetExtractor<T> {

	private final RowMapper<T> rowMapper;

	public SingleRowExtractor(RowMapper<T> rowMapper) {
		if (rowMapper == null) {
			throw new IllegalArgumentException("RowMapper is required");
		}
		this.rowMapper = rowMapper;
	}

	public T extractData(ResultSet rs) throws SQLException {
		if (rs.next()) {
			// The row number is always 0, and rows after the first are never read.
			return this.rowMapper.mapRow(rs, 0);
		}
		return null;
	}
}
