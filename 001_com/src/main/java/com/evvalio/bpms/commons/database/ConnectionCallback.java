/*
 * Callback that runs work on a caller-owned JDBC connection and returns a result, passing SQL and
 * data-access errors through.
 */
package com.evvalio.bpms.commons.database;

import com.evvalio.exception.AWSDataAccessException;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * 在调用方提供的连接上执行操作。连接的打开与关闭由调用方负责
 *
 * @param <T> 返回结果类型
 */
public interface ConnectionCallback<T> {

	T doInConnection(Connection conn) throws SQLException, AWSDataAccessException;
}
