package com.evvalio.bpms.commons.database;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * 批量执行时为每一批设置PreparedStatement的参数
 */
public interface BatchPreparedStatementSetter {

	/**
	 * 为第i批设置参数
	 *
	 * @param ps 预编译语句
	 * @param i 批次序号，从0开始
	 */
	void setValues(PreparedStatement ps, int i) throws SQLException;

	/**
	 * @return 批次数量
	 */
	int getBatchSize();
}
