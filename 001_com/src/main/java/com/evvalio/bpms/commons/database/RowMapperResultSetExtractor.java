/*
 * Collects every row of a result set into a list, mapping each one with a RowMapper and passing
 * row numbers from 0.
 */
package com.evvalio.bpms.commons.database;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 用RowMapper映射每一行，按结果集顺序返回列表
 *
 * @param <T> 行对象类型
 */
public class RowMapperResultSetExtractor<T> implements ResultSetExtractor<List<T>> {

	private final RowMapper<T> rowMapper;

	public RowMapperResultSetExtractor(RowMapper<T> rowMapper) {
		if (rowMapper == null) {
			throw new IllegalArgumentException("RowMapper is required");
		}
		this.rowMapper = rowMapper;
	}

	public List<T> extractData(ResultSet rs) throws SQLException {
		List<T> results = new ArrayList<T>();
		int rowNum = 0;
		// An empty result set gives an empty list, never null.
		while (rs.next()) {
			results.add(this.rowMapper.mapRow(rs, rowNum++));
		}
		return results;
	}
}
