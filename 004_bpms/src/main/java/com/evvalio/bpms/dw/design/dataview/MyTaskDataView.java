/*
 * Builds the grid query for open tasks in WFC_TASK within the view's process group. A task is
 * listed when it targets the current user, when a claimable-task condition matches, or when it
 * falls under a valid delegation to the user. These conditions are ORed inside one parenthesised
 * group. As in the other views, getViewSQL joins the row query and a COUNT query with
 * "!sql_count!". checkIdentifierColumn reruns the row half to check that the identifier is unique.
 */
package com.evvalio.bpms.dw.design.dataview;

import com.evvalio.bpms.bpmn.engine.core.helper.TaskClaimHelper;
import com.evvalio.bpms.commons.portal.navigation.util.NavigationUtil;
import com.evvalio.bpms.commons.security.delegation.model.DelegationModel;
import com.evvalio.bpms.commons.security.delegation.model.DelegationScopeModel;
import com.evvalio.bpms.dw.design.util.DataWindowUtil;
import com.evvalio.bpms.dw.exec.component.AbstractDataGrid;
import com.evvalio.bpms.dw.exec.component.DataView;
import com.evvalio.bpms.dw.exec.data.grid.GridColumn;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.conf.server.AWSServerConf;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSException;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyTaskDataView extends AbstractDataViewCategory {

	@Override
	public String getViewSQL(DataView view) {
		AbstractDataGrid datagrid = view.getDatagrid();
		String datasource = datagrid.getDataSource();
		// The business-object table name is resolved from the grid's data source and spliced after
		// LEFT JOIN.
		String boName = DataWindowUtil.getDataSourceValue(view.getMe(),
				datasource);

		StringBuffer statement = new StringBuffer();
		String processGroupID = view.getProcessGroupId();
		String sqlServerNoLock = DataWindowUtil.sqlLock();
		statement
				.append("SELECT WF.ID AS TASKID,WF.PROCESSINSTID AS PROCESSINSTID,OWNER,TARGET,TASKSTATE,TASKTITLE,PRIORITY,BEGINTIME,READTIME")
				.append(getExtendCol()).append(",BO.*");

		StringBuffer otherStr = new StringBuffer();
		otherStr.append(" FROM WFC_TASK WF ").append(sqlServerNoLock)
				.append(" LEFT JOIN ").append(boName).append(" BO ")
				.append(sqlServerNoLock);

		otherStr.append("ON WF.PROCESSINSTID=BO.BINDID ");

		otherStr.append("WHERE  PROCESSGROUPID='").append(processGroupID)
				.append("'  AND 1=1 AND ");

		// 任务实例:TARGET = 参与者
		otherStr.append("(TARGET = '").append(view.getMe().getUID())
				.append("' ");
		// The ISTRASH condition is appended inside the direct-target branch, so it does not
		// restrict the claim or delegation branches.
		if (!SDK.getAppAPI().getPropertyBooleanValue("_bpm.portal",
				"isAutoDeleteNoBoDataProcessInst", true)) { // 不自动删除无BO数据的流程实例
			otherStr.append("AND WF.ISTRASH=0"); // 不包含被放在回收站的流程实例
		}

		// 任务实例:签收抢占任务分支SQL
		String target = view.getMe().getUID();
		Map<String, Object> vars = new HashMap<String, Object>();
		// claimSelectTaskSQL returns a condition with ":name" placeholders and fills vars with
		// their values. An empty result adds no claim branch.
		String sql = TaskClaimHelper.getInstance().claimSelectTaskSQL(target,
				vars);
		if (!UtilString.isEmpty(sql)) {
			// Each ":key" is replaced by a literal. Strings are quoted, so a String value of "g1"
			// becomes 'g1'. Integers go in bare. Any other type becomes an empty string.
			for (Object c : vars.keySet()) {
				String valueStr = "";
				if (vars.get(c) instanceof String) {
					valueStr = "'" + vars.get(c) + "'";
				}
				if (vars.get(c) instanceof Integer) {
					valueStr = vars.get(c) + "";
				}
				sql = sql.replace(":" + (String) c, valueStr);
			}
			otherStr.append(" OR (").append(sql).append(")");
		}
		// 委托工作分支SQL
		StringBuilder delegateSQL = new StringBuilder();
		// Delegations come from the SDK for the current user as delegate.
		List<DelegationModel> delegations = SDK.getDelegationAPI()
				.getListOfValidByDelegateUser(target);
		if (delegations != null && !delegations.isEmpty()) {
			for (DelegationModel delegationModel : delegations) {
				// A delegation whose applicant is the current user is skipped, because the
				// direct-target branch already covers those tasks.
				if (delegationModel.getApplicantUser().equals(target)) {
					continue;
				}
				// Scope "0" adds all of the applicant's tasks whose BEGINTIME lies within the
				// delegation's begin and end time. Both bounds are inclusive.
				if (delegationModel.getScopeType()
						.equals("0")) {
					delegateSQL.append(" OR (TARGET = '")
							.append(delegationModel.getApplicantUser())
							.append("' ");
					delegateSQL.append(" AND BEGINTIME >= ").append(
							DBSql
									.getDBFunctionOfDatetime(UtilDate
											.datetimeFormat(delegationModel
													.getBeginTime())));
					delegateSQL.append(" AND BEGINTIME <= ").append(
							DBSql
									.getDBFunctionOfDatetime(UtilDate
											.datetimeFormat(delegationModel
													.getEndTime())));
					delegateSQL.append(") ");
				} else if (delegationModel.getScopeType().equals(
						"1")) {
					delegateSQL.append(" OR (TARGET='")
							.append(delegationModel.getApplicantUser())
							.append("' ").append(" AND WF.PROCESSDEFID IN(");
					List<DelegationScopeModel> scopeList = delegationModel
							.getScope();
					for (DelegationScopeModel delegationScopeModel : scopeList) {
						delegateSQL.append("'")
								.append(delegationScopeModel.getResourceId())
								.append("',");
					}
					// The comma after the last scope id is removed before the list is closed, so
					// "'a','b'," becomes "'a','b'".
					if (delegateSQL.toString().endsWith(",")) {
						delegateSQL.setLength(delegateSQL.length() - 1);
					}
					delegateSQL.append(")");
					delegateSQL.append(" AND BEGINTIME >= ").append(
							DBSql
									.getDBFunctionOfDatetime(UtilDate
											.datetimeFormat(delegationModel
													.getBeginTime())));
					delegateSQL.append(" AND BEGINTIME <= ").append(
							DBSql
									.getDBFunctionOfDatetime(UtilDate
											.datetimeFormat(delegationModel
													.getEndTime())));
					delegateSQL.append(") ");
				}
			}
		}
		// This closing parenthesis ends the group opened with "(TARGET =", so the delegation
		// branches are ORed with the direct and claim branches.
		otherStr.append(delegateSQL).append(")");

		// The count query reuses the full FROM/WHERE text, including the claim and delegation
		// branches, so totals match the listed rows.
		statement.append(otherStr).append("!sql_count!")
				.append("SELECT count(WF.ID)").append(otherStr);

		return statement.toString();
	}

	@Override
	public boolean checkIdentifierColumn(DataView view) {
		AbstractDataGrid datagrid = view.getDatagrid();
		String identifier = datagrid.getIdentifier();
		// The leading underscore is dropped, so "_TASKID" matches the TASKID column of the query.
		if (identifier.startsWith("_"))
			identifier = identifier.substring(1);

		String viewSql = getViewSQL(view).split("!sql_count!")[0];

		String count = "SELECT COUNT(" + identifier + ") AS C FROM (SELECT "
				+ identifier + " FROM (" + viewSql
				+ ") LEVEL1 ) CHECK_COUNT_TABLE";
		String distinct = "SELECT COUNT(" + identifier
				+ ") AS C FROM (SELECT DISTINCT " + identifier + " FROM ("
				+ viewSql + ") LEVEL1 ) CHECK_COUNT_TABLE";

		Connection conn = DBSql.open();
		try {
			// Both counts run on one connection. Unequal totals, for example 6 rows against 5
			// distinct values, mean the identifier repeats and the method returns false.
			int c1 = DBSql.getInt(conn, count);
			int c2 = DBSql.getInt(conn, distinct);
			if (c1 != c2) {
				return false;
			}
			return true;
		} catch (AWSException ae) {
			throw ae;
		} finally {
			// The connection is closed in finally whatever happens.
			DBSql.close(conn);
		}
	}

	@Override
	public String getViewSQLDefaultOrderByStatement(DataView view) {
		// Sybase gets no ordering. MySQL adds WF.ID after BEGINTIME DESC, so ties come out in a
		// fixed order.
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
		// Each row is name, title key, type and width. _BEGINTIME is 150 wide here, unlike 135 in
		// the finished-task view.
		String[][] columns = {
				{ "_PRIORITY", "!", "TEXT", "24" },
				{ "_OWNER", "lang:aws.common.worklist.task.from", "TEXT", "60" },
				{ "_TASKTITLE", "lang:aws.common.worklist.task.title",
						"TEXT", "200" },
				{ "_BEGINTIME", "lang:aws.common.worklist.task.accept_date",
						"DATE", "150" } };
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
			// Columns are added to the inherited extendList and that list is returned.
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
		// Returns null; only the common column values are filled for each row.
		return null;
	}
}
