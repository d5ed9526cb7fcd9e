package com.evvalio.bpms.commons.database;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * 从整个结果集中提取一个对象，实现类自行移动游标
 *
 * @param <T> 提取结果的类型
 */
public interface ResultSetExtractor<T> {

	/**
	 * @param rs 未移动过游标的结果集，调用方负责关闭
	 * @return 提取的对象，可以为null
	 */
	T extractData(ResultSet rs) throws SQLException;
}
