/*
 * Serves data window requests from a SQL source. Each query method strips the type prefix from the
 * datagrid's datasource string to get a connection key and the database vendor. It then builds the
 * statement through the datagrid, which returns the data SQL and the count SQL joined by the
 * marker "!sql_count!". The collected bind parameters are stored on the datagrid, and the
 * format-SQL event may rewrite the data SQL. Any connection a method opens is closed in its
 * finally block with the same key.
 */
package com.evvalio.bpms.dw.exec.data;

import com.evvalio.bpms.commons.pagination.SQLPagination;
import com.evvalio.bpms.dw.design.dataview.IDataViewCategory;
import com.evvalio.bpms.dw.design.event.DataWindowEvent;
import com.evvalio.bpms.dw.design.util.DataWindowUtil;
import com.evvalio.bpms.dw.exec.component.AbstractDataGrid;
import com.evvalio.bpms.dw.exec.component.DataView;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.exception.AWSDataAccessException;
import com.evvalio.exception.AWSException;
import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.util.List;

public class SQLDataSource extends AbstractDataSource {
	/**
	 * Application id passed to DataWindowJsonData when list data is built.
	 */
	private String appId;

	public SQLDataSource(String appId) {
		// An empty id becomes the platform id "_bpm.platform"; null is kept as given.
		if ("".equals(appId)) {
			appId = "_bpm.platform";
		}
		this.appId = appId;
	}

	/**
	 * 执行平台列表显示数据查询
	 * @param processGroupId 流程组ID
	 * @param me 用户对象
	 * @param view 数据视图对象
	 * @param pageNow 当前页码
	 * @param condition 高级查询内容
	 * @return 列表数据，查询出错时返回包含error的对象
	 */
	@Override
	public JSONObject getDSJson(String processGroupId, UserContext me, DataView view, int pageNow, JSONObject condition) {
		AbstractDataGrid datagrid = view.getDatagrid();
		String identifier = datagrid.getIdentifier();
		String datasource = datagrid.getDataSource();
		
		String dsType = DataWindowUtil.getDataSourceType(datasource);
		// Drops as many leading characters as dsType plus a colon. For dsType "sql", the string
		// "sql:abc" leaves "abc", which selects both the connection and the vendor.
		String assembledSQL = datasource.substring((dsType+":").length());
		String dbSupply = DataWindowUtil.getSupply(assembledSQL);
		Connection conn = null;
		String implClassName = view.getImplClassName();
		IDataViewCategory vc = null;

		vc = DataWindowUtil.getViewCategoryInstance(implClassName);
		// The view category is resolved before any connection is opened, so an unknown
		// implementation class fails without touching the database.
		if (vc == null) {
			throw new AWSException("系统在构造视图分类时出现问题，可能是未实现的视图分类，或者视图分类的实现类错误！错误视图分类路径："
					+ implClassName, null);
		}
		String sql = "";
		String countSQL = "";
		AbstractDataGrid dg = view.getDatagrid();
		DataSourceEngine dse = new DataSourceEngine();
		// The statement must contain the marker, otherwise reading index 1 fails; the part before
		// it is the data SQL and the part after it is the count SQL.
		String[] sqlAndCount = dg.getStatement(me, view, condition, dse).split("!sql_count!");
		sql = sqlAndCount[0];
		countSQL =  sqlAndCount[1];
		// Parameters gathered by the engine while the statement is built are kept on the datagrid
		// and later bound to the count query.
		view.getDatagrid().setSqlParams(dse.getSqlParams());
		// The event returns the SQL it wants executed; a result that is not equal to the input
		// counts as a rewrite.
		String userFormatSql =DataWindowEvent.executeFormatSQLEvent(me,dg.getEvent(), view, sql);
		
		// The page size must be positive, because the page arithmetic below divides by it.
		int limit = datagrid.getUserProPageSize();
		try {
			conn = DataWindowUtil.getConnection(assembledSQL);

			int from = 0;
			int to = 0;
			int total = 0;
			
			if (!userFormatSql.equals(sql)) {
				// 修改sql发生，执行新sql语句
				if (userFormatSql.indexOf("!sql_count!") > -1) {
					sqlAndCount = userFormatSql.split("!sql_count!");
					sql = sqlAndCount[0];
					countSQL = sqlAndCount[1];
				}else {
					sql = userFormatSql;
					// SQL Server and Sybase do not accept ORDER BY in a derived table, so the text
					// is cut at the first ORDER BY. For example, "SELECT a FROM t ORDER BY a"
					// becomes "SELECT COUNT(*) AS TOTAL FROM (SELECT a FROM t) T".
					if((dbSupply.toLowerCase().equals("sqlserver")||dbSupply.toUpperCase().equals("SYBASE"))
							&&sql.toString().toUpperCase().indexOf("ORDER BY") != -1){
						countSQL = "SELECT COUNT(*) AS TOTAL FROM (" 
								+sql.substring(0, sql.toString().toUpperCase().indexOf("ORDER BY")).trim()+") T";
					}else{
						countSQL = "SELECT COUNT(*) AS TOTAL FROM ("+sql+") T";
					}
				}
			}
			// The count runs with the same parameters as the data query, so both see identical
			// filters.
			total = DBSql.getInt(conn, countSQL, dse.getSqlParams());
			// With total 45 and limit 20: pageCount is 3, and page 3 gives from 41 and to min(60,
			// 45) = 45. With total 0, pageCount is 0, from is 1 and to is 0.
			int pageCount = (total % limit) == 0 ? total / limit : (total / limit) + 1;
			from = (pageNow - 1) * limit + 1;
			to = pageNow * limit > total ? total : pageNow * limit;
			// The engine pages the data SQL itself and returns the rows under "items" and an
			// aggregate under "totalsum".
			JSONObject grid = dse.getGridRecord(view, vc, me, dbSupply, conn, sql, pageNow, limit, total, condition);
			new DataWindowJsonData(me, appId, processGroupId);
			JSONObject p = new JSONObject();
			p.put("from", String.valueOf(from));
			p.put("to", String.valueOf(to));
			p.put("total", String.valueOf(total));
			p.put("totalsum", grid.get("totalsum"));

			p.toString();
			new DataWindowJsonData(me, appId, processGroupId);
			// The rows, page numbers and the from/to/total block are merged into the JSON sent to
			// the grid.
			return dse.buildNewJson(view, grid.getJSONArray("items"), identifier, pageNow, pageCount, p, condition);

		} catch (AWSDataAccessException e) {
			e.printStackTrace(System.err);
			JSONObject error = new JSONObject();
			error.put("error", "数据查询错误，请确定是否正确配置数据源,错误信息：" + e.getCause().getMessage());
			return error;
		} catch (Exception e) {
			e.printStackTrace();
			throw new AWSException(e);
		} finally {
			// Closing in finally releases the connection on success, on an error result and on a
			// rethrow alike.
			DataWindowUtil.dbClose(conn, assembledSQL);
		}
	}


	/**
	 * Prepares the statement exactly as the list query does, then hands the count statement, not
	 * the data statement, to the engine along with the calendar plugin settings. Every exception
	 * is rethrown wrapped.
	 */
	@Override
	public JSONObject getCalendarJson(String processGroupId, UserContext me, DataView view, JSONObject condition) {
		AbstractDataGrid datagrid = view.getDatagrid();
		String datasource = datagrid.getDataSource();
		String dsType = DataWindowUtil.getDataSourceType(datasource);
		String assembledSQL = datasource.substring((dsType+":").length());
		String dbSupply = DataWindowUtil.getSupply(assembledSQL);
		Connection conn = null;
		String implClassName = view.getImplClassName();
		IDataViewCategory vc = null;

		vc = DataWindowUtil.getViewCategoryInstance(implClassName);
		if (vc == null) {
			throw new AWSException("系统在构造视图分类时出现问题，可能是未实现的视图分类，或者视图分类的实现类错误！错误视图分类路径："
					+ implClassName, null);
		}
		String sql = "";
		String countSQL = "";
		AbstractDataGrid dg = view.getDatagrid();
		DataSourceEngine dse = new DataSourceEngine();
		String[] sqlAndCount = dg.getStatement(me, view, condition, dse).split("!sql_count!");
		sql = sqlAndCount[0];
		countSQL =  sqlAndCount[1];
		view.getDatagrid().setSqlParams(dse.getSqlParams());
		String userFormatSql =DataWindowEvent.executeFormatSQLEvent(me,dg.getEvent(), view, sql);
		
		try {
			conn = DataWindowUtil.getConnection(assembledSQL);

			if (!userFormatSql.equals(sql)) {
				// 修改sql发生，执行新sql语句
				if (userFormatSql.indexOf("!sql_count!") > -1) {
					sqlAndCount = userFormatSql.split("!sql_count!");
					sql = sqlAndCount[0];
					countSQL = sqlAndCount[1];
				}else {
					sql = userFormatSql;
					if((dbSupply.toLowerCase().equals("sqlserver")||dbSupply.toUpperCase().equals("SYBASE"))
							&&sql.toString().toUpperCase().indexOf("ORDER BY") != -1){
						countSQL = "SELECT COUNT(*) AS TOTAL FROM (" 
								+sql.substring(0, sql.toString().toUpperCase().indexOf("ORDER BY")).trim()+") T";
					}else{
						countSQL = "SELECT COUNT(*) AS TOTAL FROM ("+sql+") T";
					}
				}
			}
			JSONObject modeConfig = DataWindowUtil.getModeConfig(view.getDataParams());
			// The calendar settings come from the view's mode configuration, with the mobile or pc
			// variant chosen by the user's client.
			JSONObject calendar = DataWindowUtil.getDataListPlugin(modeConfig,DataWindowUtil.isMobile(me)?"mobile":"pc" , "calendar");
		
			return dse.getCalendarDatas(countSQL, calendar, condition, conn);

		} catch (AWSDataAccessException e) {
			e.printStackTrace(System.err);
			throw new AWSException(e);
		} catch (Exception e) {
			e.printStackTrace(System.err);
			throw new AWSException(e);
		} finally {
			DataWindowUtil.dbClose(conn, assembledSQL);
		}
	}
	
	/**
	 * Returns the paged data SQL, the marker and a count SQL concatenated into one string, so
	 * callers can split it on "!sql_count!". No connection is opened here; the supplied engine
	 * receives the bind parameters.
	 */
	@Override
	public String getExportDataSql(UserContext me, DataView view, JSONObject condition, JSONObject exportRule,DataSourceEngine dse) {
		String sql = "";
		String countSQL = "";
		AbstractDataGrid dg = view.getDatagrid();
		String datasource = dg.getDataSource();
		String dsType = DataWindowUtil.getDataSourceType(datasource);
		String assembledSQL = datasource.substring((dsType+":").length());
		String dbSupply = DataWindowUtil.getSupply(assembledSQL);
		String[] sqlAndCount =dg.getStatement(me, view, condition, dse).split("!sql_count!");
		sql = sqlAndCount[0];
		// The count part keeps its marker prefix, so the final concatenation can be split again.
		countSQL = "!sql_count!"+sqlAndCount[1];
		view.getDatagrid().setSqlParams(dse.getSqlParams());
		String userFormatSql =DataWindowEvent.executeFormatSQLEvent(me,dg.getEvent(), view, sql);
		
		int pageSize = 0;
		int pageNow = 1;
		// In isCp mode the rule gives both page size and page number. Otherwise only page 1 is
		// exported, sized by maxNum, which must be numeric text or parseInt throws.
		if(DataWindowUtil.jsonNullDef(exportRule,"isCp",false)){
			pageSize = exportRule.getIntValue("pageSize");
			pageNow = exportRule.getIntValue("pageNow");
		}else{
			pageSize = Integer.parseInt(DataWindowUtil.jsonNullDef(exportRule,"maxNum"));
		}
			
		if(!userFormatSql.equals(sql)){
			countSQL = "!sql_count!";
			if (userFormatSql.indexOf("!sql_count!") > -1) {
				sqlAndCount = userFormatSql.split("!sql_count!");
				sql = sqlAndCount[0];
				countSQL = countSQL + sqlAndCount[1];
			}else {
				sql = userFormatSql;
				// A leading underscore is removed from the identifier before it is counted; for
				// example "_ID" becomes COUNT(ID).
				String identifier = view.getDatagrid().getIdentifier().replaceAll("^_", "");
				if((dbSupply.toLowerCase().equals("sqlserver")||dbSupply.toUpperCase().equals("SYBASE"))
						&&sql.toString().toUpperCase().indexOf("ORDER BY") != -1){
					countSQL = countSQL + "SELECT COUNT("+identifier+") AS TOTAL FROM (" 
							+sql.substring(0, sql.toString().toUpperCase().indexOf("ORDER BY")).trim()+") T";
				}else{
					countSQL = countSQL + "SELECT COUNT("+identifier+") AS TOTAL FROM ("+sql+") T";
				}
			}
		}
		// The first row is 1-based: page 3 with page size 100 starts at row 201.
		int start = (pageNow - 1) * pageSize + 1;
		// Paging syntax depends on the vendor, so the vendor name is passed with the statement.
		sql = SQLPagination.getPaginitionSQL(dbSupply,sql,start,pageSize);
		// In isCp mode the count is rebuilt over the already paged SQL and replaces any earlier
		// count. It therefore counts only the rows of the requested page, at most pageSize.
		if(DataWindowUtil.jsonNullDef(exportRule,"isCp",false)){
			String identifier = view.getDatagrid().getIdentifier().replaceAll("^_", "");
			String paginnitionCount = null;
			if((dbSupply.toLowerCase().equals("sqlserver")||dbSupply.toUpperCase().equals("SYBASE"))
					&&sql.toString().toUpperCase().indexOf("ORDER BY") != -1){
				paginnitionCount = "SELECT COUNT("+identifier+") AS TOTAL FROM (" 
						+sql.substring(0, sql.toString().toUpperCase().indexOf("ORDER BY")).trim()+") T";
			}else{
				paginnitionCount = "SELECT COUNT("+identifier+") AS TOTAL FROM ("+sql+") T";
			} 
			countSQL = "!sql_count!"+paginnitionCount;
		}
		return sql+countSQL;
	}

	/**
	 * Passes the whole statement, marker included, to the engine, which pages it for the vendor.
	 * Any exception is printed and yields an empty string.
	 */
	@Override
	public String getDataWindowSql(UserContext me, DataView view, int pageNow, JSONObject condition,
			DataSourceEngine dse) {
		AbstractDataGrid datagrid = view.getDatagrid();
		String datasource = datagrid.getDataSource();
		
		String dsType = DataWindowUtil.getDataSourceType(datasource);
		String assembledSQL = datasource.substring((dsType+":").length());
		
		String dbSupply = DataWindowUtil.getSupply(assembledSQL);
		Connection conn = null;
		
		String implClassName = view.getImplClassName();
		IDataViewCategory vc = null;

		vc = DataWindowUtil.getViewCategoryInstance(implClassName);
		if (vc == null) {
			throw new AWSException("系统在构造视图分类时出现问题，可能是未实现的视图分类，或者视图分类的实现类错误！错误视图分类路径："
					+ implClassName, null);
		}
		StringBuffer sql = new StringBuffer();
		sql.append(datagrid.getStatement(me, view, condition, dse));

		int limit = datagrid.getUserProPageSize();
		try {
			conn = DataWindowUtil.getConnection(assembledSQL);
			return dse.getDataWindowSql(me, dbSupply, conn, sql.toString(), pageNow, limit);

		} catch (Exception e) {
			e.printStackTrace(System.err);
		} finally {
			DataWindowUtil.dbClose(conn, assembledSQL);
		}
		return "";

	}
	
	/**
	 * Derives the columns from the view's own SQL rather than the datagrid statement. Extension
	 * columns come first and the queried columns are appended; on any exception the result is
	 * null.
	 */
	@Override
	public List getColumn(UserContext me, DataView view) {
		AbstractDataGrid datagrid = view.getDatagrid();
		String datasource = datagrid.getDataSource();
		
		String dsType = DataWindowUtil.getDataSourceType(datasource);
		String assembledSQL = datasource.substring((dsType+":").length());
		String implClassName = view.getImplClassName();
		IDataViewCategory vc = null;
		
		vc = DataWindowUtil.getViewCategoryInstance(implClassName);
		
		if (vc == null) {
			throw new AWSException("系统在构造视图分类时出现问题，可能是未实现的视图分类，或者视图分类的实现类错误！错误视图分类路径："
					+ implClassName, null);
		}
		// Every "???" placeholder in the view SQL becomes "1=1", so the probe runs with no
		// filtering condition.
		String statement = vc.getViewSQL(view).replaceAll("\\u003F\\u003F\\u003F", "1=1");
		Connection conn = null;
		
		try {
			conn = DataWindowUtil.getConnection(assembledSQL);
			List extendColumnList = vc.getExtendColumn(view);
			DataSourceEngine dse = new DataSourceEngine();
			// The probe is wrapped by the paging helper with start 0 and size 1 before it runs.
			statement = SQLPagination.getPaginitionSQL(statement,0,1);
			List list = dse.getColumn(view,extendColumnList,me, datasource, conn, statement);
			// Without extension columns, the queried list is returned as is, even when it is null.
			if (extendColumnList == null) {
				return list;
			}
			if (list != null) {
				extendColumnList.addAll(list);
			}
			return extendColumnList;
		} catch (Exception e) {
			e.printStackTrace(System.err);
			return null;
		} finally {
			DataWindowUtil.dbClose(conn, assembledSQL);
		}
	}

	/**
	 * Runs only the count part of the list query, with the same rewrite rules and parameters. A
	 * data access failure is printed and yields 0, and any other exception is rethrown wrapped.
	 */
	@Override
	public int getDStotal(String processGroupId, UserContext me, DataView view, JSONObject condition) {
		AbstractDataGrid datagrid = view.getDatagrid();
		String datasource = datagrid.getDataSource();
		String dsType = DataWindowUtil.getDataSourceType(datasource);
		String assembledSQL = datasource.substring((dsType+":").length());
		String dbSupply = DataWindowUtil.getSupply(assembledSQL);
		Connection conn = null;
		String implClassName = view.getImplClassName();
		IDataViewCategory vc = null;

		vc = DataWindowUtil.getViewCategoryInstance(implClassName);

		if (vc == null) {
			throw new AWSException("系统在构造视图分类时出现问题，可能是未实现的视图分类，或者视图分类的实现类错误！错误视图分类路径："
					+ implClassName, null);
		}
		String sql = "";
		String countSQL = "";
		AbstractDataGrid dg = view.getDatagrid();
		DataSourceEngine dse = new DataSourceEngine();
		String[] sqlAndCount = dg.getStatement(me, view, condition, dse).split("!sql_count!");
		sql = sqlAndCount[0];
		countSQL =  sqlAndCount[1];
		view.getDatagrid().setSqlParams(dse.getSqlParams());
		String userFormatSql =DataWindowEvent.executeFormatSQLEvent(me,dg.getEvent(), view, sql);
		
		try {
			conn = DataWindowUtil.getConnection(assembledSQL);

			if (!userFormatSql.equals(sql)) {
				// 修改sql发生，执行新sql语句
				if (userFormatSql.indexOf("!sql_count!") > -1) {
					sqlAndCount = userFormatSql.split("!sql_count!");
					sql = sqlAndCount[0];
					countSQL = sqlAndCount[1];
				}else {
					sql = userFormatSql;
					if((dbSupply.toLowerCase().equals("sqlserver")||dbSupply.toUpperCase().equals("SYBASE"))
							&&sql.toString().toUpperCase().indexOf("ORDER BY") != -1){
						countSQL = "SELECT COUNT(*) AS TOTAL FROM (" 
								+sql.substring(0, sql.toString().toUpperCase().indexOf("ORDER BY")).trim()+") T";
					}else{
						countSQL = "SELECT COUNT(*) AS TOTAL FROM ("+sql+") T";
					}
				}
			}
			return DBSql.getInt(conn, countSQL, dse.getSqlParams());
		} catch (AWSDataAccessException e) {
			e.printStackTrace(System.err);
		} catch (Exception e) {
			throw new AWSException(e);
		} finally {
			DataWindowUtil.dbClose(conn, assembledSQL);
		}
		return 0;
	}

	/**
	 * Returns null for every argument.
	 */
	@Override
	public String getFirstRecord(UserContext me, DataView view, int page, JSONObject condition) {
		return null;
	}

	/**
	 * Returns null for every argument, without touching the database.
	 */
	@Override
	public String deleteRecord(UserContext me, DataView view, int page, String id) {
		return null;
	}

}
