/*
 * Callback that receives a whole result set and returns nothing.
 */
package com.evvalio.bpms.commons.database;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * 处理整个结果集，无返回值。实现类自行调用next()移动游标
 */
public interface ResultSetHandler {

	void handle(ResultSet rs) throws SQLException;
}
