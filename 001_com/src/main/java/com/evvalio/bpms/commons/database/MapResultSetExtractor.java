/*
 * Maps each row with a RowMapper into a LinkedHashMap keyed by row number, so iteration follows
 * the result set order.
 */
package com.evvalio.bpms.commons.database;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 用RowMapper映射每一行，以行号(从0开始的Integer)为键放入一个保持结果集顺序的Map
 *
 * @param <K> 键类型，行号
 * @param <V> 行对象类型
 */
public class MapResultSetExtractor<K, V> implements ResultSetExtractor<Map<K, V>> {

	private final RowMapper<V> rowMapper;

	public MapResultSetExtractor(RowMapper<V> rowMapper) {
		if (rowMapper == null) {
			throw new IllegalArgumentException("RowMapper is required");
		}
		this.rowMapper = rowMapper;
	}

	@SuppressWarnings("unchecked")
	public Map<K, V> extractData(ResultSet rs) throws SQLException {
		Map<K, V> results = new LinkedHashMap<K, V>();
		int rowNum = 0;
		while (rs.next()) {
			V v = this.rowMapper.mapRow(rs, rowNum);
			// The key is always an Integer row number, whatever K is declared as; three rows give
			// the keys 0, 1 and 2.
			results.put((K) Integer.valueOf(rowNum), v);
			rowNum++;
		}
		return results;
	}
}
