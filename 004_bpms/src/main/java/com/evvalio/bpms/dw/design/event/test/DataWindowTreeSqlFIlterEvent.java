/*
 * Tree filter that returns true only for a row whose departmentname is 测试部门. Other names, and a
 * failed column read, give false.
 */
package com.evvalio.bpms.dw.design.event.test;

import com.evvalio.bpms.dw.design.event.DataWindowTreeFilterEventInterface;
import com.evvalio.bpms.server.UserContext;

import java.sql.ResultSet;
import java.sql.SQLException;

public class DataWindowTreeSqlFIlterEvent implements DataWindowTreeFilterEventInterface {

	@Override
	public boolean treeSqlFilter(UserContext me, ResultSet rs) {
		String name = "";
		boolean filter = false;
		try {
			name = rs.getString("departmentname");
			if(name.equals("测试部门")) filter = true;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return filter;
	}

}
