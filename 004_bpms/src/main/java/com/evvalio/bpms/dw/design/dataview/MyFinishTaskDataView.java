/*
 * Builds the grid query for task records in WFH_TASK whose TARGET is the current user, limited to
 * the view's process group. Each task is joined to the business-object row of its process
 * instance. getViewSQL joins a row query and a COUNT query with the "!sql_count!" marker.
 * checkIdentifierColumn reuses the row half to test whether the grid identifier is unique.
 * getExtendColumn defines seven display columns, and row values come from the inherited
 * getCommonColumnValue helper.
 */
package com.evvalio.bpms.dw.design.dataview;

import com.evvalio.bpms.commons.portal.navigation.util.NavigationUtil;
import com.evvalio.bpms.dw.design.util.DataWindowUtil;
import com.evvalio.bpms.dw.exec.component.AbstractDataGrid;
import com.evvalio.bpms.dw.exec.component.DataView;
import com.evvalio.bpms.dw.exec.data.grid.GridColumn;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.conf.server.AWSServerConf;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.exception.AWSException;
import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.List;

public class MyFinishTaskDataView extends AbstractDataViewCategory {

	@Override
	public String getViewSQL(DataView view) {

		AbstractDataGrid datagrid = view.getDatagrid();
		String datasource = datagrid.getDataSource();
		// The business-object table name comes from the grid's data source for the current user
		// and is placed directly after LEFT JOIN.
		String boName = DataWindowUtil.getDataSourceValue(view.getMe(),
				datasource);

		StringBuffer statement = new StringBuffer();
		String processGroupId = view.getProcessGroupId();
		String sqlServerNoLock = DataWindowUtil.sqlLock();
		// BO.* follows the fixed task columns and whatever getExtendCol adds. A BO column with the
		// same name as a task column therefore appears twice in the result.
		statement
				.append("SELECT WF.ID AS TASKID,WF.PROCESSINSTID AS PROCESSINSTID,OWNER,TARGET,TASKSTATE,WF.TASKTITLE,WF.ISUNDO,BEGINTIME,ENDTIME,EXPIRETIME,PRIORITY,COSTTTIME,READTIME")
				.append(getExtendCol()).append(",BO.*");

		StringBuffer otherStr = new StringBuffer();
		// The same FROM/WHERE text is reused for the row query and the count query, so both always
		// apply the same filter.
		otherStr.append(" FROM WFH_TASK  WF ").append(sqlServerNoLock)
				.append(" LEFT JOIN ").append(boName).append(" BO ")
				.append(sqlServerNoLock);
		// The join is on the process instance, so several tasks of one instance each carry that
		// instance's same BO row.
		otherStr.append(" ON WF.PROCESSINSTID = BO.BINDID ");

		// Only tasks whose TARGET equals the user's UID are listed, compared as a quoted literal.
		otherStr.append("WHERE TARGET='").append(view.getMe().getUID())
				.append("' AND 1=1 AND ");
		otherStr.append("PROCESSGROUPID='").append(processGroupId).append("' ");

		// Result form: row query, then "!sql_count!", then "SELECT COUNT(WF.ID)" with the same
		// FROM/WHERE text. Callers must split on the marker.
		statement.append(otherStr).append("!sql_count!")
				.append("SELECT COUNT(WF.ID)").append(otherStr);

		return statement.toString();
	}

	@Override
	public boolean checkIdentifierColumn(DataView view) {
		AbstractDataGrid datagrid = view.getDatagrid();
		String identifier = datagrid.getIdentifier();
		// A leading underscore is removed to reach the underlying column, for example "_TASKID"
		// becomes "TASKID".
		if (identifier.startsWith("_"))
			identifier = identifier.substring(1);

		// Only the row query before the marker is wrapped into the two count queries.
		String viewSql = getViewSQL(view).split("!sql_count!")[0];
		String count = "SELECT COUNT(" + identifier + ") AS C FROM (SELECT "
				+ identifier + " FROM (" + viewSql
				+ ") LEVEL1 ) CHECK_COUNT_TABLE";
		String distinct = "SELECT COUNT(" + identifier
				+ ") AS C FROM (SELECT DISTINCT " + identifier + " FROM ("
				+ viewSql + ") LEVEL1 ) CHECK_COUNT_TABLE";

		Connection conn = DBSql.open();
		try {
			int c1 = DBSql.getInt(conn, count);
			int c2 = DBSql.getInt(conn, distinct);
			// Equal totals mean every identifier value is unique. For example, 10 rows with 9
			// distinct values return false.
			if (c1 != c2) {
				return false;
			}
			return true;
		} catch (AWSException ae) {
			throw ae;
		} finally {
			// The connection is released in finally on both success and error.
			DBSql.close(conn);
		}
	}

	@Override
	public String getViewSQLDefaultOrderByStatement(DataView view) {
		// Sybase gets no default ordering. MySQL also sorts by WF.ID, so tasks with the same
		// BEGINTIME come out in a fixed order.
		if (AWSServerConf.isSybase()) {
			return "";
		} else if (AWSServerConf.isMySQL()) {
			return " WF.BEGINTIME DESC,WF.ID";
		} else {
			return " WF.BEGINTIME DESC";
		}
	}

	@Override
	public List getExtendColumn(DataView view) {
		UserContext me = view.getMe();
		// Entries give column name, title key, column type and width. The _PRIORITY title "!" is
		// passed to getLangName unchanged like the others.
		String[][] columns = { { "_PRIORITY", "!", "TEXT", "24" },
				{ "_OWNER", "lang:aws.common.worklist.task.from", "TEXT", "60" },
				{ "_TASKTITLE", "lang:aws.common.worklist.task.title",
						"TEXT", "200" },
				{ "_BEGINTIME", "lang:aws.common.worklist.task.accept_date",
						"DATE", "135" },
				{ "_COSTTTIME", "lang:aws.common.worklist.task.trans_date",
						"TEXT", "40" },
				{ "_TRACK", "lang:aws.common.worklist.process.track", "TEXT",
						"40" },
				{ "_ISUNDO", "lang:aws.common.worklist.process.undo", "TEXT",
						"40" } };
		for (int i = 0; i < columns.length; i++) {
			String[] col = columns[i];
			GridColumn gc = new GridColumn();
			gc.setColumnName(col[0]);
			gc.setColumnTitle(NavigationUtil.getLangName(me.getLanguage(),
					col[1]));
			gc.setColumnType(col[2]);
			gc.setColumnWidth(col[3]);
			gc.setHidden(false);
			gc.setUsedValue(false);
			gc.setHandleType(1);
			// Columns accumulate in the inherited extendList, which is returned as is.
			extendList.add(gc);
		}
		return extendList;
	}

	@Override
	public JSONObject getCommonColumnValue(Connection conn, ResultSet rset,
			DataView view) {
		UserContext me = view.getMe();
		return getCommonColumnValue(me, view, conn, rset);
	}

	@Override
	public JSONObject getExtendColumnValue(Connection conn, ResultSet rset,
			DataView view) {
		// Always null, so only the common column values are supplied per row.
		return null;
	}

}
