/*
 * Serves data-window views whose data source is a business-object table named with a "bo:" prefix.
 * It builds a row query and a count query joined by the marker "!sql_count!" and lets a format-SQL
 * event rewrite them. It then runs them for paged grids, calendars, totals, exports, column lists
 * and one-record-per-page navigation. The grid, calendar and total methods build their SQL inside
 * a connection callback, which runs on a named external connection or on the BO model's own
 * database. The other methods open a connection from the grid's data source and close it in a
 * finally block.
 */
package com.evvalio.bpms.dw.exec.data;

import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.bo.design.util.BOUtil;
import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.cache.util.ProcessDefUtil;
import com.evvalio.bpms.bpmn.engine.dao.ProcessRuntimeDaoFactory;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.def.UserTaskModel;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.commons.database.ConnectionCallback;
import com.evvalio.bpms.commons.pagination.SQLPagination;
import com.evvalio.bpms.dw.design.dataview.IDataViewCategory;
import com.evvalio.bpms.dw.design.event.DataWindowEvent;
import com.evvalio.bpms.dw.design.util.DataWindowUtil;
import com.evvalio.bpms.dw.exec.component.AbstractDataGrid;
import com.evvalio.bpms.dw.exec.component.DataView;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.conf.server.AWSServerConf;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSException;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BODataSource extends AbstractDataSource {
	private String appId;

	public BODataSource(String appId) {
		this.appId = appId;
	}

	@Override
	public JSONObject getDSJson(String processGroupId, final UserContext me, final DataView view, final int pageNow,
			final JSONObject condition) {

		final AbstractDataGrid datagrid = view.getDatagrid();
		// Stripping the prefix turns e.g. "bo:BO_ORDER" into "BO_ORDER"; the cached model found by
		// that name supplies the database provider and, on the local path, the database the
		// callback runs against.
		BOModel boModel = BOCache.getInstance()
				.getModelByEntityName(datagrid.getDataSource().replace("bo:", ""));
		// Nothing here runs until one of the two branches at the end of the method supplies a
		// connection, so all SQL building and querying happens while that connection is open.
		ConnectionCallback<JSONObject> callback = connection -> {
			String identifier = datagrid.getIdentifier();
			// 获取数据库提供商
			String dbSupply = BOUtil.getSupply(boModel);
			String implClassName = view.getImplClassName();
			IDataViewCategory vc = null;
			// The category class is resolved by name; a null result aborts before any SQL is
			// built, with the class path in the message.
			vc = DataWindowUtil.getViewCategoryInstance(implClassName);
			if (vc == null) {
				throw new AWSException("系统在构造视图分类时出现问题，可能是未实现的视图分类，或者视图分类的实现类错误！错误视图分类路径："
						+ implClassName, null);
			}
			String sql = "";
			String sqlCount = "";
			AbstractDataGrid dg = view.getDatagrid();
			DataSourceEngine dse = new DataSourceEngine();
			// getStatement fills the engine's bind-parameter map as it builds the SQL; reading
			// index 1 requires the marker to be present, otherwise an
			// ArrayIndexOutOfBoundsException is thrown.
			String[] sqlAndCount = datagrid.getStatement(me, view, condition, dse).split("!sql_count!");// 统计，复杂情况需要人为组装统计语句sql，用!sql_count!分开
			sql = sqlAndCount[0];
			sqlCount = sqlAndCount[1];
			dg.setSqlParams(dse.getSqlParams());
			String userFormatSql = DataWindowEvent.executeFormatSQLEvent(me, dg.getEvent(), view, sql);
			dse.getSqlParams().putAll(dg.getSqlParams());
			// 总行数
			int total = 0;
			int limit = datagrid.getUserProPageSize();
			int from = 0;
			int to = 0;
			// Only a string that differs from the built SQL replaces it; a rewrite carrying the
			// marker brings its own count, otherwise a count is derived by wrapping the rewritten
			// query.
			if (!userFormatSql.equals(sql)) {// 如果用户自定sql的话，要先获取自定义后sql
				// 获取用户自定义sql(可能是组装后的sql)
				if (userFormatSql.indexOf("!sql_count!") > -1) {// 用户自定义出res，count
					sqlAndCount = userFormatSql.split("!sql_count!");
					sql = sqlAndCount[0];
					sqlCount = sqlAndCount[1];
				} else {// 用户自定义的res
					sql = userFormatSql;
					// For SQL Server and Sybase, text from the first "ORDER BY" onward is cut
					// before wrapping, e.g. "SELECT A FROM T ORDER BY A" becomes "SELECT COUNT(*)
					// FROM (SELECT A FROM T) t"; the first occurrence is used even if it sits
					// inside a subquery.
					if ((dbSupply.toLowerCase().equals("sqlserver") || dbSupply.toUpperCase().equals("SYBASE"))
							&& (sql.toString().toUpperCase().indexOf("ORDER BY") != -1)) {
						sqlCount = "SELECT COUNT(*) FROM (" + sql.substring(0, sql.toString().toUpperCase().indexOf("ORDER BY")).trim() + ") t";
					} else {
						sqlCount = "SELECT COUNT(*) FROM (" + sql + ") T";
					}
				}
			}
			total = DBSql.getInt(connection, sqlCount, dse.getSqlParams());

			// 未设置pageSize时，防止除数为0的错误，设为1；
			int pageSize = limit == 0 ? 1 : limit;
			// Ceiling division, e.g. total 45 and limit 20 give 45 % 20 = 5, so 2 + 1 = 3 pages;
			// with limit 0 the page size of 1 yields 45 pages.
			int pageCount = total % pageSize == 0 ? total / pageSize : total / pageSize + 1;// 总页数

			// Row bounds are 1-based and use the raw limit: pageNow 3, limit 20, total 45 gives
			// from 41 and to min(60, 45) = 45; with limit 0, from is 1 and to is 0.
			from = (pageNow - 1) * limit + 1;
			to = ((pageNow * limit) > total) ? total : (pageNow * limit);

			// The engine fetches the page rows with the raw limit and returns "items" plus a
			// "totalsum" entry, which is copied into the paging info beside from, to and total.
			JSONObject grid = dse.getGridRecord(view, vc, me, dbSupply, connection, sql, pageNow, limit, total,
					condition);
			JSONObject p = new JSONObject();
			p.put("from", String.valueOf(from));
			p.put("to", String.valueOf(to));
			p.put("total", String.valueOf(total));
			p.put("totalsum", grid.get("totalsum"));
			return dse.buildNewJson(view, grid.getJSONArray("items"), identifier, pageNow, pageCount, p, condition);
		};

		// A non-empty id other than "local" routes the callback through the SDK's RDS API for that
		// named connection, where any failure is printed and rethrown as an AWSException carrying
		// only the message; otherwise BOUtil.execute runs it on the BO model's database.
		String ccId = datagrid.getDataBaseConn();
		if (UtilString.isNotEmpty(ccId) && (!"local".equals(ccId))) {
			try {
				return SDK.getCCAPI().getRDSAPI(ccId).execute(callback);
			} catch (Exception e) {
				e.printStackTrace();
				throw new AWSException(e.getMessage());
			}
		} else {
			return BOUtil.execute(boModel, callback);// 执行返回结果
		}
	}

	@Override
	public JSONObject getCalendarJson(String processGroupId, final UserContext me, DataView view,
			final JSONObject condition) {
		final AbstractDataGrid datagrid = view.getDatagrid();
		BOModel boModel = BOCache.getInstance()
				.getModelByEntityName(datagrid.getDataSource().replace("bo:", ""));
		ConnectionCallback<JSONObject> callback = connection -> {
			// 获取数据库提供商
			String dbSupply = AWSServerConf.getDatabaseProvider();
			String implClassName = view.getImplClassName();
			IDataViewCategory vc = null;
			vc = DataWindowUtil.getViewCategoryInstance(implClassName);
			if (vc == null) {
				throw new AWSException("系统在构造视图分类时出现问题，可能是未实现的视图分类，或者视图分类的实现类错误！错误视图分类路径：" + implClassName,
						null);
			}
			String sql = "";
			String sqlCount = "";
			AbstractDataGrid dg = view.getDatagrid();
			DataSourceEngine dse = new DataSourceEngine();
			String[] sqlAndCount = dg.getStatement(me, view, condition, dse).split("!sql_count!");// 统计，复杂情况需要人为组装统计语句sql，用!sql_count!分开
			sql = sqlAndCount[0];
			sqlCount = sqlAndCount[1];
			dg.setSqlParams(dse.getSqlParams());
			String userFormatSql = DataWindowEvent.executeFormatSQLEvent(me, dg.getEvent(), view, sql);
			dse.getSqlParams().putAll(dg.getSqlParams());
			if (!userFormatSql.equals(sql)) {// 如果用户自定sql的话，要先获取自定义后sql
				// 获取用户自定义sql(可能是组装后的sql)
				if (userFormatSql.indexOf("!sql_count!") > -1) {// 用户自定义出res，count
					sqlAndCount = userFormatSql.split("!sql_count!");
					sql = sqlAndCount[0];
					sqlCount = sqlAndCount[1];
				} else {// 用户自定义的res
					sql = userFormatSql;
					if ((dbSupply.toLowerCase().equals("sqlserver") || dbSupply.toUpperCase().equals("SYBASE"))
							&& (sql.toString().toUpperCase().indexOf("ORDER BY") != -1)) {
						// Same count derivation as the grid query, but the count column is aliased
						// C.
						sqlCount = "SELECT COUNT(*) AS C FROM (" + sql.substring(0, sql.toString().toUpperCase().indexOf("ORDER BY")).trim() + ") t";
					} else {
						sqlCount = "SELECT COUNT(*) AS C FROM (" + sql + ") t";
					}
				}
			}
			// The calendar plugin settings are taken from the view's mode configuration, choosing
			// the "mobile" or "pc" branch by the user's client.
			JSONObject modeConfig = DataWindowUtil.getModeConfig(view.getDataParams());
			JSONObject calendar = DataWindowUtil.getDataListPlugin(modeConfig,
					(DataWindowUtil.isMobile(me)? "mobile" : "pc"), "calendar");
			// Only the count statement is passed to the engine together with the plugin config,
			// condition and connection; the row statement built above is not passed on.
			return dse.getCalendarDatas(sqlCount, calendar, condition, connection);
		};
		String ccId = datagrid.getDataBaseConn();
		if (UtilString.isNotEmpty(ccId) && (!"local".equals(ccId))) {
			try {
				return SDK.getCCAPI().getRDSAPI(ccId).execute(callback);
			} catch (Exception e) {
				e.printStackTrace();
				throw new AWSException(e.getMessage());
			}
		} else {
			return BOUtil.execute(boModel, callback);// 执行返回结果
		}
	}

	@Override
	public int getDStotal(String processGroupId, final UserContext me, final DataView view, final JSONObject condition) {

		final AbstractDataGrid datagrid = view.getDatagrid();
		BOModel boModel = BOCache.getInstance()
				.getModelByEntityName(datagrid.getDataSource().replace("bo:", ""));
		// 回调结果，input conn
		ConnectionCallback<Integer> callback = connection -> {
			// 获取数据库提供商
			String dbSupply = AWSServerConf.getDatabaseProvider();
			String implClassName = view.getImplClassName();
			IDataViewCategory vc = null;
			vc = DataWindowUtil.getViewCategoryInstance(implClassName);
			if (vc == null) {
				throw new AWSException("系统在构造视图分类时出现问题，可能是未实现的视图分类，或者视图分类的实现类错误！错误视图分类路径：" + implClassName,
						null);
			}
			String sql = "";
			String sqlCount = "";
			AbstractDataGrid dg = view.getDatagrid();
			DataSourceEngine dse = new DataSourceEngine();
			String[] sqlAndCount = dg.getStatement(me, view, condition, dse).split("!sql_count!");// 统计，复杂情况需要人为组装统计语句sql，用!sql_count!分开
			sql = sqlAndCount[0];
			sqlCount = sqlAndCount[1];
			dg.setSqlParams(dse.getSqlParams());
			String userFormatSql = DataWindowEvent.executeFormatSQLEvent(me, dg.getEvent(), view, sql);
			dse.getSqlParams().putAll(dg.getSqlParams());
			// 总行数
			int total = 0;
			if (!userFormatSql.equals(sql)) {// 如果用户自定sql的话，要先获取自定义后sql
				// 获取用户自定义sql(可能是组装后的sql)
				if (userFormatSql.indexOf("!sql_count!") > -1) {// 用户自定义出res，count
					sqlAndCount = userFormatSql.split("!sql_count!");
					sql = sqlAndCount[0];
					sqlCount = sqlAndCount[1];
				} else {// 用户自定义的res
					sql = userFormatSql;
					if ((dbSupply.toLowerCase().equals("sqlserver") || dbSupply.toUpperCase().equals("SYBASE"))
							&& (sql.toString().toUpperCase().indexOf("ORDER BY") != -1)) {
						sqlCount = "SELECT COUNT(*) AS C FROM (" + sql.substring(0, sql.toString().toUpperCase().indexOf("ORDER BY")).trim() + ") t";
					} else {
						sqlCount = "SELECT COUNT(*) AS C FROM (" + sql + ") t";
					}
				}
			}
			// The count alone is returned; the row SQL matters only when the event rewrote it
			// without a marker and a count had to be derived from it.
			total = DBSql.getInt(connection, sqlCount, dse.getSqlParams());
			return total;
		};
		String ccId = datagrid.getDataBaseConn();
		if (UtilString.isNotEmpty(ccId) && (!"local".equals(ccId))) {
			try {
				return SDK.getCCAPI().getRDSAPI(ccId).execute(callback);
			} catch (Exception e) {
				e.printStackTrace();
				throw new AWSException(e.getMessage());
			}
		} else {
			return BOUtil.execute(boModel, callback);// 执行返回结果
		}
	}

	@Override
	public String getExportDataSql(UserContext me, DataView view, JSONObject condition, JSONObject exportRule,
			DataSourceEngine dse) {
		String sql = "";
		String sqlCount = "";
		AbstractDataGrid dg = view.getDatagrid();
		// The engine is supplied by the caller, so the bind parameters collected here stay with
		// the caller for running the returned SQL.
		String[] sqlAndCount = dg.getStatement(me, view, condition, dse).split("!sql_count!");
		sql = sqlAndCount[0];
		// The count part keeps its marker prefix so the returned string can be split again into
		// row and count SQL.
		sqlCount = "!sql_count!" + sqlAndCount[1];
		view.getDatagrid().setSqlParams(dse.getSqlParams());
		String userFormatSql = DataWindowEvent.executeFormatSQLEvent(me, dg.getEvent(), view, sql);
		BOModel boModel = BOCache.getInstance()
				.getModelByEntityName(view.getDatagrid().getDataSource().replace("bo:", ""));
		String dbSupply = BOUtil.getSupply(boModel);

		int pageSize = 0;
		int pageNow = 1;

		// With isCp the page comes from the rule; otherwise a single page of up to maxNum rows
		// starting at page 1 is exported, and maxNum must parse as an integer.
		if (DataWindowUtil.jsonNullDef(exportRule, "isCp", false)) {
			// 获取分页参数
			pageSize = exportRule.getIntValue("pageSize");
			pageNow = exportRule.getIntValue("pageNow");
		} else {
			pageSize = Integer.parseInt(DataWindowUtil.jsonNullDef(exportRule, "maxNum"));
		}

		// Any rewrite resets the count to the bare marker before its new count SQL is appended.
		if (!userFormatSql.equals(sql)) {// 如果用户自定sql的话，要先获取自定义后sql
			// 获取用户自定义sql(可能是组装后的sql)
			sqlCount = "!sql_count!";
			if (userFormatSql.indexOf("!sql_count!") > -1) {// 用户自定义出res，count
				sqlAndCount = userFormatSql.split("!sql_count!");
				sql = sqlAndCount[0];
				sqlCount += sqlAndCount[1];
			} else {// 用户自定义的res
				sql = userFormatSql;
				// One leading underscore is removed from the identifier, e.g. "_ID" becomes "ID",
				// and that column is counted.
				String identifier = view.getDatagrid().getIdentifier().replaceAll("^_", "");
				if ((dbSupply.toLowerCase().equals("sqlserver") || dbSupply.toUpperCase().equals("SYBASE"))
						&& (sql.toString().toUpperCase().indexOf("ORDER BY") != -1)) {
					sqlCount += "SELECT COUNT(" + identifier + ") AS TOTAL FROM ("
							+ sql.substring(0, sql.toString().toUpperCase().indexOf("ORDER BY")).trim() + ") T";
				} else {
					sqlCount += "SELECT COUNT(" + identifier + ") AS TOTAL FROM (" + sql + ") T";
				}
			}
		}
		// The 1-based start row, e.g. pageNow 3 and pageSize 50 give 1 + 2 * 50 = 101; without
		// isCp it is always 1.
		int start = 1 + (pageNow - 1) * pageSize;
		sql = SQLPagination.getPaginitionSQL(dbSupply, sql, start, pageSize);
		// In isCp mode the count is rebuilt around the already paginated statement and replaces
		// any earlier count, so it counts the rows of that page query.
		if (DataWindowUtil.jsonNullDef(exportRule, "isCp", false)) {
			String identifier = view.getDatagrid().getIdentifier().replaceAll("^_", "");
			String paginnitionCount = null;
			if ((dbSupply.toLowerCase().equals("sqlserver") || dbSupply.toUpperCase().equals("SYBASE"))
					&& (sql.toString().toUpperCase().indexOf("ORDER BY") != -1)) {
				paginnitionCount = "SELECT COUNT(" + identifier + ") AS TOTAL FROM ("
						+ sql.substring(0, sql.toString().toUpperCase().indexOf("ORDER BY")).trim() + ") T";
			} else {
				paginnitionCount = "SELECT COUNT(" + identifier + ") AS TOTAL FROM (" + sql + ") T";
			}
			sqlCount = "!sql_count!" + paginnitionCount;
		}

		// The result is the paginated row SQL immediately followed by "!sql_count!" and the count
		// SQL.
		return sql + sqlCount;
	}

	@Override
	public List getColumn(UserContext me, DataView view) {
		AbstractDataGrid datagrid = view.getDatagrid();
		String implClassName = view.getImplClassName();
		IDataViewCategory vc = null;
		vc = DataWindowUtil.getViewCategoryInstance(implClassName);
		if (vc == null) {
			throw new AWSException("系统在构造视图分类时出现问题，可能是未实现的视图分类，或者视图分类的实现类错误！错误视图分类路径：" + implClassName, null);
		}
		// Only the row part of the category's own SQL is used; no grid conditions, format event or
		// extend SQL are applied.
		String sql = vc.getViewSQL(view);
		String[] statementArray = sql.split("!sql_count!");// sql,sqlcount，分开
		sql = statementArray[0];

		Connection conn = null;
		try {
			BOCache.getInstance().getModelByEntityName(datagrid.getDataSource().replace("bo:", ""));// 加载
			conn = DataWindowUtil.getConnectionByDWDataSource(datagrid);// 获取连接，加载设置的选中的数据源
			// Extension columns come first and the engine's columns are appended after them; a
			// null list from the category becomes an empty list.
			List list = vc.getExtendColumn(view);
			if (list == null) {
				list = new ArrayList();
			}
			DataSourceEngine dse = new DataSourceEngine();
			// When the engine yields no list, only the extension columns are returned.
			List listBo = dse.getColumn(view, list, me, datagrid.getDataSource(), conn, sql);
			if (listBo == null) {
				return list;
			}
			if (list != null) {
				list.addAll(listBo);
			}
			return list;
		} catch (Exception e) {
			e.printStackTrace(System.err);
		} finally {
			DBSql.close(conn);// 关闭连接
		}
		return null;
	}

	@Override
	public String getDataWindowSql(UserContext me, DataView view, int pageNow, JSONObject condition,
			DataSourceEngine dse) {
		AbstractDataGrid datagrid = view.getDatagrid();
		String dbSupply = AWSServerConf.getDatabaseProvider();
		Connection conn = null;

		String implClassName = view.getImplClassName();
		IDataViewCategory vc = null;
		vc = DataWindowUtil.getViewCategoryInstance(implClassName);
		if (vc == null) {// 实现类不存在时抛出
			throw new AWSException("系统在构造视图分类时出现问题，可能是未实现的视图分类，或者视图分类的实现类错误！错误视图分类路径：" + implClassName, null);
		}
		StringBuffer sql = new StringBuffer();

		// Only the row part of the grid's statement is kept; no format event runs here, so a
		// handler's rewrite does not affect the returned SQL.
		String[] statementArray = datagrid.getStatement(me, view, condition, dse).split("!sql_count!");

		sql.append(statementArray[0]);// sql赋值，下面进行分页修改

		int limit = datagrid.getUserProPageSize();
		// The connection exists only for the engine call and is closed in finally; on any
		// exception an empty string is returned.
		try {
			conn = DataWindowUtil.getConnectionByDWDataSource(view.getDatagrid());
			return dse.getDataWindowSql(me, dbSupply, conn, sql.toString(), pageNow, limit);
		} catch (Exception e) {
			e.printStackTrace(System.err);
		} finally {
			DBSql.close(conn);// 关闭连接
		}
		return "";
	}

	@Override
	public String getFirstRecord(UserContext me, DataView view, int pageNow, JSONObject condition) {
		String processInstId = "";
		Connection conn = null;
		JSONObject json = new JSONObject();
		JSONArray jsonArray = new JSONArray();// 数据
		String dbSupply = AWSServerConf.getDatabaseProvider();
		String implClassName = view.getImplClassName();
		IDataViewCategory vc = null;
		vc = DataWindowUtil.getViewCategoryInstance(implClassName);
		if (vc == null) {
			throw new AWSException("系统在构造视图分类时出现问题，可能是未实现的视图分类，或者视图分类的实现类错误！错误视图分类路径：" + implClassName, null);
		}
		AbstractDataGrid datagrid = view.getDatagrid();
		String identifier = datagrid.getIdentifier();
		String sql = "";
		String sqlCount = "";
		DataSourceEngine dse = new DataSourceEngine();
		// The statement comes from the private helper below rather than the grid's getStatement,
		// so it is always ordered by CREATEDATE descending.
		String[] sqlAndCount = getStatementForSingleRecode(me, view, condition, dse).split("!sql_count!");// 统计，复杂情况需要人为组装统计语句sql，用!sql_count!分开
		sql = sqlAndCount[0];
		sqlCount = sqlAndCount[1];

		view.getDatagrid().setSqlParams(dse.getSqlParams());
		String userFormatSql = DataWindowEvent.executeFormatSQLEvent(me, datagrid.getEvent(), view, sql);

		try {
			conn = DataWindowUtil.getConnectionByDWDataSource(view.getDatagrid());
			// 总行数
			int total = 0;
			int from = 0;
			int to = 0;

			// 获取processInstId
			String newsql = SQLPagination.getPaginitionSQL(sql.toString(), pageNow - 1, 1);
			processInstId = DBSql.getString(conn, newsql, "BINDID", dse.getSqlParams());
			if (!userFormatSql.equals(sql)) {// 如果用户自定sql的话，要先获取自定义后sql
				// 获取用户自定义sql(可能是组装后的sql)
				if (userFormatSql.indexOf("!sql_count!") > -1) {// 用户自定义出res，count
					sqlAndCount = userFormatSql.split("!sql_count!");
					sql = sqlAndCount[0];
					sqlCount = sqlAndCount[1];
				} else {// 用户自定义的res
					sql = userFormatSql;
					if ((dbSupply.toUpperCase().equals("SQLSERVER") || dbSupply.equalsIgnoreCase("sybase"))
							&& (sql.toString().toUpperCase().indexOf("ORDER BY") != -1)) {
						sqlCount = "SELECT COUNT(" + identifier + ") AS C FROM ("
								+ sql.substring(0, sql.toString().toUpperCase().indexOf("ORDER BY")).trim() + ") t";
					} else {
						sqlCount = "SELECT COUNT(" + identifier + ") AS C FROM (" + sql + ") T";
					}
				}
			}

			total = DBSql.getInt(conn, sqlCount, dse.getSqlParams());
			// With one record per page, pageCount equals total, e.g. pageNow 4 with total 10 gives
			// from 4 and to 4, and pageNow 11 gives from 11 and to 10.
			int limit = 1;// 单行展示
			int pageCount = total;
			from = (pageNow - 1) * limit + 1;
			to = ((pageNow * limit) > total) ? total : (pageNow * limit);
			HashMap p = new HashMap();
			p.put("from", String.valueOf(from));
			p.put("to", String.valueOf(to));
			p.put("total", String.valueOf(total));
			p.put("pageNow", pageNow);
			p.put("pageCount", pageCount);
			p.put("processInstId", processInstId);
			// The BINDID read above is looked up as a process instance; when none is found, no
			// task model is resolved and the print button stays off.
			ProcessInstance processInst = ProcessRuntimeDaoFactory.createProcessInstance().getInstance(processInstId);
			UserTaskModel userTaskNowModel = null;
			if (processInst != null) {// 流程未启动时也需要进行显示，只不过按钮权限控制
				String processDefId = processInst.getProcessDefId();
				ProcessDefinition processDef = ProcessDefCache.getInstance().get(processDefId);
				// Engine type 1 takes the user's default user task from the instance; other types
				// look up the user-task model from the default task instance's activity.
				if (processDef.getEngineType() == 1) {
					userTaskNowModel = DataWindowUtil.getDefaultUserTask(processInst, me);
				} else {
					TaskInstance taskInst = DataWindowUtil.getDefaultTaskInstance(processInstId, me);
					userTaskNowModel = ProcessDefUtil.getUserTaskModel(processDefId, taskInst.getActivityDefId());
				}
			}
			// The print button and the task's default form id are set only when the resolved task
			// allows form printing; otherwise "false" and "0" are sent.
			if (userTaskNowModel != null && userTaskNowModel.isPrintForm()) {
				p.put("showPrintBtn", "true");
				p.put("formId", "" + ProcessDefUtil.getUserTaskDefaultFormId(userTaskNowModel.getFormSets()));
			} else {
				p.put("showPrintBtn", "false");
				p.put("formId", "0");
			}
			jsonArray.add(p);
			// The reply always holds exactly one item and names "bindId" as its identifier.
			json.put("identifier", "bindId");
			DataWindowUtil.jsonElement(json, "items", jsonArray);
			return json.toString();
		} catch (Exception e) {
			e.printStackTrace(System.err);
			return "-1";// 异常获取数据
		} finally {
			DBSql.close(conn);// 关闭连接
		}
	}

	@Override
	public String deleteRecord(UserContext me, DataView view, int pageNow, String processInstId) {
		String sql = "";
		AbstractDataGrid datagrid = view.getDatagrid();
		String datasource = datagrid.getDataSource();
		// The "type:" prefix is removed by the length of the detected type, e.g. "bo:BO_ORDER"
		// gives "BO_ORDER"; the table name is concatenated into the SQL while BINDID is bound as a
		// parameter.
		String dsType = DataWindowUtil.getDataSourceType(datasource);
		String boName = datasource.substring((dsType + ":").length());
		sql = "DELETE  FROM " + boName + " WHERE BINDID = ?";
		// The result of the update is returned as a string.
		return DBSql.update(sql, new Object[] { processInstId }) + "";
	}

	/**
	 * 非查找，获取BindId使用
	 * 
	 * @param me
	 * @param view
	 * @param condition
	 * @param dse
	 * @return
	 */
	private String getStatementForSingleRecode(final UserContext me, DataView view, JSONObject condition, DataSourceEngine dse) {
		AbstractDataGrid datagrid = view.getDatagrid();
		String implClassName = view.getImplClassName();
		IDataViewCategory vc = null;
		vc = DataWindowUtil.getViewCategoryInstance(implClassName);
		String statements = vc.getViewSQL(view);
		// The category SQL must contain the marker; both halves are extended below with the same
		// filters so the count matches the rows.
		String[] statementArray = statements.split("!sql_count!");// sql,sqlcount，分开
		String statement = statementArray[0];
		String cSql = statementArray[1];
		StringBuffer sql = new StringBuffer();
		StringBuffer countSql = new StringBuffer();
		countSql.append(cSql);
		sql.append(statement);
		HashMap cols = datagrid.getColumns();
		// The same WHERE fragment built from the grid columns and the condition is appended to
		// both the row and count statements.
		String sqlWhere = dse.getSQLWhereConditionAll(me, cols, condition, view);
		sql.append(sqlWhere);
		countSql.append(sqlWhere);

		String extendsql = datagrid.getExtendSql();
		// Non-blank extend SQL is evaluated as an at-script for the user and ANDed in parentheses
		// to both statements.
		if (!extendsql.trim().equals("")) {
			String es = SDK.getRuleAPI().executeAtScript(extendsql, me); // 扩展SQL
			es = " and (" + es + ") ";
			sql.append(es);
			countSql.append(es);
		}
		// Ordering is added only to the row part, newest records first, before the marker and
		// count are appended.
		sql.append(" ORDER BY CREATEDATE DESC ");
		sql.append("!sql_count!");
		sql.append(countSql);
		return sql.toString();
	}
}
