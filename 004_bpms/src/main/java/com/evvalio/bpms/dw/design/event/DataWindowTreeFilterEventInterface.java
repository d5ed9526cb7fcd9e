/*
 * Callback that decides from a tree query's result set whether to filter.
 */
package com.evvalio.bpms.dw.design.event;

import com.evvalio.bpms.server.UserContext;

import java.sql.ResultSet;

public interface DataWindowTreeFilterEventInterface {
	public boolean treeSqlFilter(UserContext me,ResultSet rs);
}
