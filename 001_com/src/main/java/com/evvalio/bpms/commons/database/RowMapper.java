package com.evvalio.bpms.commons.database;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * 将结果集的当前行映射为一个对象
 *
 * @param <T> 映射后的对象类型
 */
public interface RowMapper<T> {

	/**
	 * 映射当前行，实现类不应移动游标
	 *
	 * @param rs 结果集，游标已指向要映射的行
	 * @param rowNum 行号，从0开始
	 * @return 映射后的对象
	 */
	T mapRow(ResultSet rs, int rowNum) throws SQLException;
}
