/*
 * Callback that rewrites a data view's SQL; the returned string replaces the query.
 */
package com.evvalio.bpms.dw.design.event;

import com.evvalio.bpms.dw.exec.component.DataView;
import com.evvalio.bpms.server.UserContext;

public interface DataWindowFormatSQLEventInterface {
	public String formatSQL(UserContext me,DataView view, String sql);
}
