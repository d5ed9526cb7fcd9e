/*
 * Callback that is called once for each row of a result set.
 */
package com.evvalio.bpms.commons.database;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * 逐行处理结果集，每行调用一次，实现类不应移动游标
 */
public interface RowCallbackHandler {

	void processRow(ResultSet rs) throws SQLException;
}
