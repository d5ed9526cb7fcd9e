/*
 * Defines a data view category whose methods all return fixed values: no query, no columns and no
 * row values, an empty default ordering, and an identifier check that always succeeds.
 */
package com.evvalio.bpms.dw.design.dataview;

import com.evvalio.bpms.dw.exec.component.DataView;
import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.List;

public class MyHistroyMessageDataView extends AbstractDataViewCategory {

	private String getViewSQL(DataView view, String column) {
		return null;
	}

	@Override
	public String getViewSQL(DataView view) {
		return null;
	}

	@Override
	public boolean checkIdentifierColumn(DataView view) {
		// Returns true without touching the database, because getViewSQL yields no query to check.
		return true;
	}

	@Override
	public String getViewSQLDefaultOrderByStatement(DataView view) {
		return "";
	}

	@Override
	public List getExtendColumn(DataView view) {
		return null;
	}

	@Override
	public JSONObject getCommonColumnValue(Connection conn, ResultSet rset,
			DataView view) {
		return null;
	}

	@Override
	public JSONObject getExtendColumnValue(Connection conn, ResultSet rset,
			DataView view) {
		return null;
	}
}
