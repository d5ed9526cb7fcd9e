/*
 * Declares the contract every data window source implements: paged list data as JSON, the total
 * row count, the column list, calendar data, the data-window and export statements, plus
 * first-record and delete operations. Callers obtain an implementation from DataSourceFactory and
 * invoke these methods with the user context and data view.
 */
package com.evvalio.bpms.dw.exec.data;

import com.evvalio.bpms.dw.exec.component.DataView;
import com.evvalio.bpms.server.UserContext;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

public abstract class AbstractDataSource {
	public abstract JSONObject getDSJson(String processGroupId, UserContext me, DataView view, int pageNow, JSONObject condition);

	public abstract int getDStotal(String processGroupId, UserContext me, DataView view, JSONObject condition);

	public abstract List getColumn(UserContext me, DataView view);

	/**
	 * The caller supplies the engine, so bind parameters collected into it while the statement is
	 * built stay readable after the call returns.
	 */
	public abstract String getDataWindowSql(UserContext me, DataView view, int pageNow, JSONObject condition, DataSourceEngine dse);

	public abstract String getFirstRecord(UserContext me, DataView view, int pageNow, JSONObject condition);

	public abstract String deleteRecord(UserContext me, DataView view, int pageNow, String processInstId);
	
	public abstract JSONObject getCalendarJson(String processGroupId, UserContext me, DataView view, JSONObject condition);
	
	public abstract String getExportDataSql(UserContext me, DataView view, JSONObject condition, JSONObject exportRule, DataSourceEngine dse) ;
}
