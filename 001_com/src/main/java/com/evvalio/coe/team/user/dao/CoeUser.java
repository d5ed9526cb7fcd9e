/*
 * Checks through JDBC metadata whether the CoE user table exists, on a connection opened and
 * closed within the call.
 */
package com.evvalio.coe.team.user.dao;

import com.evvalio.bpms.util.DBSql;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * APP_ACT_COE_USER: the users of the CoE app's teams; the table exists once the CoE app is
 * installed.
 */
public class CoeUser {

	private static final String TABLE = "APP_ACT_COE_USER";

	/**
	 * Package-private: instances come from CoeUserDaoFactory.
	 */
	CoeUser() {
	}

	public boolean isExistTable() {
		Connection conn = DBSql.open();
		try (ResultSet rs = conn.getMetaData().getTables(conn.getCatalog(), null, TABLE, null)) {
			return rs.next();
		} catch (SQLException e) {
			// A metadata failure reads as the table being absent.
			return false;
		} finally {
			DBSql.close(conn);
		}
	}
}
