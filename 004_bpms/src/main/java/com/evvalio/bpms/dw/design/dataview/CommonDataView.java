/*
 * Default data view category: it builds query text for business-object tables or raw SQL sources
 * and supplies a database-specific default ordering. It checks that the grid's identifier column
 * is unique over that query, and hands per-row fixed columns to the inherited
 * getCommonColumnValue. getViewSQL output feeds checkIdentifierColumn, which keeps only the part
 * before the !sql_count! marker. Extension values come back null, and the extension column list is
 * the inherited one.
 */
package com.evvalio.bpms.dw.design.dataview;

import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.cache.util.ProcessDefUtil;
import com.evvalio.bpms.bpmn.engine.dao.ProcessRuntimeDaoFactory;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.def.UserTaskModel;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.dw.design.util.DataWindowUtil;
import com.evvalio.bpms.dw.exec.component.AbstractDataGrid;
import com.evvalio.bpms.dw.exec.component.DataView;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.conf.server.AWSServerConf;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.exception.AWSException;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.List;

public class CommonDataView extends AbstractDataViewCategory{

	/**
	 * 返回sql陈述句
	 */
	@Override
	public String getViewSQL(DataView view) {
		AbstractDataGrid datagrid = view.getDatagrid();
		String datasource = datagrid.getDataSource();
		String dsType = DataWindowUtil.getDataSourceType(datasource);
		StringBuffer statement = new StringBuffer();
		String sqlServerNoLock = DataWindowUtil.sqlLock();
		if(dsType.equals("bo")) {
			String boName = DataWindowUtil.getDataSourceValue(view.getMe(),datasource);
			// BO sources produce the row query, the !sql_count! marker, then a COUNT(ID) query
			// over the same table; both end in WHERE 1=1, which matches every row.
			statement.append("SELECT * FROM ").append(boName).append(sqlServerNoLock).append(" WHERE 1=1 ");
			statement.append("!sql_count!");
			statement.append("SELECT COUNT(ID) FROM ").append(boName).append(sqlServerNoLock).append(" WHERE 1=1 ");
		}
		if(dsType.equals("sql")) {
			// Strips the type prefix plus colon, so "sql:abc" gives "abc", resolves the raw SQL,
			// then runs @-script substitution for the view's user unless the result is blank.
			String assembledSQL = datasource.substring((dsType + ":").length());
			String sql = DataWindowUtil.getRawSQL(assembledSQL);
			if(!sql.trim().equals("")){
				sql = SDK.getRuleAPI().executeAtScript(sql, view.getMe());
			}
			statement.append(sql);
		}
		return statement.toString();
	}

	/**
	 * 检测用作指定值得字段是否能真的用作主键
	 */
	@Override
	public boolean checkIdentifierColumn( DataView view ){
		// 以_打头的identifier表示无序的行号字段，去掉前缀
		String identifier = view.getDatagrid().getIdentifier();
		if( identifier.startsWith("_") ) identifier = identifier.substring(1);
		// Compares COUNT of the identifier over the view query with COUNT over its DISTINCT
		// values; ids 1, 1, 2 give 3 and 2, so the column is rejected.
		String viewSQL = getViewSQL(view).split("!sql_count!")[0];
		String count = "SELECT COUNT("+identifier+") AS C FROM (SELECT " + identifier + " FROM (" + viewSQL + ") LEVEL1 ) CHECK_COUNT_TABLE";
		String distinct = "SELECT COUNT("+identifier+") AS C FROM (SELECT DISTINCT " + identifier + " FROM (" + viewSQL + ") LEVEL1 ) CHECK_COUNT_TABLE";
		// The connection is closed in finally whether the counts succeed or throw.
		Connection conn = DBSql.open();
		try{
			int countValue = DBSql.getInt(conn,count);
			int distinctValue = DBSql.getInt(conn,distinct);
			if( countValue != distinctValue)return false;
			return true;
		}catch(AWSException ae){
			throw ae;
		}finally{
			DBSql.close(conn);
		}
	}
	
	/**
	 * 返回默认排序语句
	 */
	@Override
	public String getViewSQLDefaultOrderByStatement(DataView view) {
		AbstractDataGrid datagrid = view.getDatagrid();
		String datasource = datagrid.getDataSource();
		String dsType = DataWindowUtil.getDataSourceType(datasource);
		if(dsType.equals("bo")) {
			// Sybase gets no default order, MySQL adds ID after CREATEDATE DESC to break ties, and
			// other databases use CREATEDATE DESC alone; non-BO sources get none.
			if(AWSServerConf.isSybase())return "";
			if(AWSServerConf.isMySQL())return " CREATEDATE DESC, ID";
			else return " CREATEDATE DESC";
		}else{
			return "";
		}
	}
	
	/**
	 * 返回扩展字段
	 */
	@Override
	public List getExtendColumn(DataView view) {
		return this.extendList;
	}
	
	/**
	 * 获取一行的通用性属性数据
	 */
	@Override
	public JSONObject getCommonColumnValue(Connection conn, ResultSet rset,
			DataView view) {
		UserContext me = view.getMe();
		return this.getCommonColumnValue(me, view, conn, rset);
	}
	
	/**
	 * 获取一行的扩展型属性型数据
	 */
	@Override
	public JSONObject getExtendColumnValue(Connection conn, ResultSet rset,
			DataView view) {
		return null;
	}
	
	/**
	 * 获取和设置Form的入口节点
	 */
	private UserTaskModel getDefUserTaskModel(UserContext me,String processInstId){
		// Defaults to the first user task of the instance's definition, then takes the first later
		// task whose schema policy script returns "true", ignoring case; a missing instance,
		// definition or user task list yields null.
		UserTaskModel userTaskDefModel = null;
		ProcessInstance processInst =  ProcessRuntimeDaoFactory.createProcessInstance().getInstance(processInstId);
		if(processInst!=null){
			ProcessDefinition processDef = ProcessDefCache.getInstance().getModel(processInst.getProcessDefId());
			if(processDef!=null){
				List<UserTaskModel> stepList = ProcessDefUtil.getUserTasks(processDef.getId());
				if(stepList.size()>0){
					userTaskDefModel = stepList.get(0);
					for (int i = 1; i < stepList.size(); i++) {
						UserTaskModel model = stepList.get(i);
						if(model!=null){
							String ext = SDK.getRuleAPI().executeAtScript(model.getDwAppSchemaPolicy(), me);
							if(ext.toLowerCase().equals("true")){
								userTaskDefModel = model;
								break;
							}
						}
					}
				}
			}
		}
		return userTaskDefModel;
	}
	
}
