/*
 * Builds the nested data for a tree-map chart from a configured BO form or custom SQL source.
 * buildSubDataAndChart walks each dataSetting entry and copies its column settings into instance
 * fields. For each complete entry it makes a series whose data comes from getData. getData gets
 * SQL from getStatement, which also fills getValueField. buildTreeJsonData then queries one level
 * at a time over a single connection, swapping the "2=2" placeholder for a parent-match condition.
 * getChartExcelDatas flattens each series tree into name, value and path rows.
 */
package com.evvalio.bpms.dw.exec.component.chartReport;

import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.commons.database.JQueryParser;
import com.evvalio.bpms.commons.log.logging.AWSLogger;
import com.evvalio.bpms.dw.design.event.DataWindowEvent;
import com.evvalio.bpms.dw.design.util.DataWindowUtil;
import com.evvalio.bpms.dw.exec.component.AbstractChartsReport;
import com.evvalio.bpms.dw.exec.component.AbstractDataGrid;
import com.evvalio.bpms.dw.exec.component.DataView;
import com.evvalio.bpms.dw.exec.component.ShowRule;
import com.evvalio.bpms.dw.exec.data.DataSourceEngine;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.conf.server.AWSServerConf;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UtilNumber;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSException;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TreeMapReport extends AbstractChartsReport {
	/**
	 * Column holding each node's id; a child row is one whose yColumn value equals its parent's
	 * xColumn value.
	 */
	private String xColumn;
	private String yColumn;
	/**
	 * Condition that replaces "2=2" for the top level, already passed through executeAtScript.
	 */
	private String rootCondition;
	private String otherParam;
	private String showName;
	/**
	 * Either "$[COLUMN]", read straight from the row, or a SQL formula with "$[field]"
	 * placeholders that is run once per row.
	 */
	private String getValue;
	/**
	 * Placeholders found in getValue, filled by getStatement; buildTreeJsonData iterates it, so
	 * getStatement must run first.
	 */
	private List<String> getValueField;
	private ShowRule showRule = new ShowRule(getMe(), getAppId());
	private JSONObject nameShowRule;
	/**
	 * Current dataSetting entry, set by buildSubDataAndChart and read by getStatement for sort
	 * rules and by dataNoIntegrity.
	 */
	private JSONObject datat;
	public TreeMapReport(UserContext me) {
		super(me);

	}

	@Override
	public String getChartDesignHTML() {
		return null;
	}

	@Override
	public JSONObject getData() {
		// Collects the root nodes, each carrying its own children.
		JSONArray datas=new JSONArray();
		JSONObject cond = this.getCondByExtendParams(getExtendParams());
		JSONObject set = getReportSetting();
		JSONObject sourceConfig = set.getJSONObject("sourceConfig");
		JSONObject dataSource = sourceConfig.getJSONObject("dataSource");
		// A "bo" source runs on DBSql.open(); any other source gets a data source assembled from
		// ccId, where "local" selects "awsdf" and anything else "awscc".
		boolean boDataBase = "bo".equals(dataSource.getString("type"));
		DataSourceEngine dse = new DataSourceEngine();
		// The statement still contains "2=2", which each recursion level replaces with its own
		// condition.
		String sql = SDK.getRuleAPI()
				.executeAtScript(this.getStatement(this.me, this.getView(), cond, dse), getMe());
		String tmpSqlDataSource = boDataBase ? null 
				: DataWindowUtil.assemble("local".equals(dataSource.getString("ccId"))? "awsdf" : "awscc", sql, dataSource.getString("ccId"));
		Connection conn = null;
		try {
			if (tmpSqlDataSource != null) {
				 conn = DataWindowUtil.getConnection(tmpSqlDataSource);
			} else {
				 conn = DBSql.open();
			}
			// A null pidName makes each root's path equal its own name.
			buildTreeJsonData(datas,dse ,conn,sql,rootCondition,null);
		} catch (Exception e) {
			try {
				throw e;
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		} finally {
			// Closed only after the whole recursion, since every level shares this connection.
			DBSql.close(conn);
		}
		JSONObject dat=new JSONObject();
		dat.put("items", datas);
		return dat;
	}
	/**
	 * Runs one query per parent: every row becomes a node and is immediately expanded by a
	 * recursive call with "yColumn='id'" as the condition. For a tree with N nodes this issues N+1
	 * queries, plus one more per node when getValue is a formula.
	 */
	private void buildTreeJsonData(JSONArray datas,DataSourceEngine dse,Connection conn,String sql,String pidCondition,String pidName) {
		PreparedStatement stmt = null;
		ResultSet rset = null;
		AbstractDataGrid dg = this.getView().getDatagrid();
		// Every "2=2" in the statement is replaced, so the placeholder must not appear elsewhere
		// in the SQL text.
		String realSql = DataWindowEvent.executeFormatSQLEvent( this.me, dg.getEvent(), this.getView(), sql.replace("2=2", pidCondition));
		try {
			JQueryParser jp = new JQueryParser(realSql);
			// 1004 and 1007 are the JDBC constants TYPE_SCROLL_INSENSITIVE and CONCUR_READ_ONLY.
			stmt = jp.buildStatement(conn, dse.getSqlParams(), 1004, 1007);
			// On MySQL the statement's toString() text is logged in place of the unbound SQL.
			if (AWSServerConf.isMySQL() && stmt != null) {
				realSql = stmt.toString();
			}
			AWSLogger.sql2access(true, realSql);
			rset = stmt.executeQuery();
			while(rset.next()){
				JSONObject jo = new JSONObject();
				String id=rset.getString(xColumn);
				// Example: id "O'Neil" with yColumn PID gives "PID='O''Neil' ".
				pidCondition = yColumn+ "='" + escapeLiteral(id) + "' ";
				JSONArray children = new JSONArray();
				if (!UtilString.isEmpty(showName)) {
					String name = rset.getString(showName);
					name = ShowRule.getColumnDfValue(getAppId(), I18nRes
							.findValue("_bpm.portal","图表"), me, 
							this.nameShowRule, name, "TEXT");
					// The raw value first gets the column default, then the name show rule is
					// applied.
					name = showRule.getColumnShowRuleValue(getMe(), this.nameShowRule, showName, name, null);
					jo.put("name", name);
				}
				// Paths join ancestor names with "/": root "Asia" with child "China" gives
				// "Asia/China".
				String path=pidName == null? jo.getString("name") : pidName + "/" + jo.getString("name");
				buildTreeJsonData(children, dse, conn, sql, pidCondition, path);
				// Leaves get no "children" key at all rather than an empty array.
				if(children.size()>0) {
					jo.put("children", children);
				}
				jo.put("path", path);
				if(!UtilString.isEmpty(otherParam)) {
					// otherParam is a comma-separated list of column names, each copied onto the
					// node under the same key.
					for(String o1 :otherParam.split(",")) {
						jo.put(o1,rset.getString(o1));
					}
				}
				String val=null;
				// Example: "$[AMOUNT]" reads column AMOUNT from the current row.
				if(getValue.matches("^\\$\\[.*\\]$")) {
					val = rset.getString(getValue.replaceAll("^\\$\\[","").replaceAll("\\]$",""));
				}else {
					// Each "$[f]" is replaced by the row's escaped value of f, and the resulting
					// SQL must return a column named "value".
					String valSql=getValue;
					for(String f :getValueField) {
						valSql=valSql.replace(f, escapeLiteral(rset.getString(f.replaceAll("^\\$\\[","").replaceAll("\\]$",""))));
					}
					val=DBSql.getString(conn, valSql, "value",null);
				}
				// Only plain decimals with three or more fraction digits are passed to fixPoint
				// with 2 places, e.g. "3.14159"; "3.1" is left as is.
				if(val != null && val.matches("[0-9]*\\.[0-9]{3,}")) {
					val=UtilNumber.fixPoint(val, 2)+"";
				}
				// Keeps the display string that buildExcelData exports.
				jo.put("valueDWData_Format", val);
				try {
					// A number when parseable; otherwise, including null, the raw string is
					// stored.
					jo.put("value", Double.parseDouble(val));
				}catch (Exception e) {
					jo.put("value", val);
				}
				datas.add(jo);
			}	
		} catch (SQLException e) {
			throw new AWSException(e.getMessage());
		} finally {
			DBSql.close(stmt, rset);
		}
	}
	/**
	 * Makes a value safe to embed inside single quotes by doubling each quote. On MySQL it also
	 * doubles backslashes, since MySQL treats backslash as an escape inside string literals by
	 * default.
	 */
	private static String escapeLiteral(String value) {
		if (value == null) {
			return null;
		}
		String escaped = value.replace("'", "''");
		if (AWSServerConf.isMySQL()) {
			escaped = escaped.replace("\\", "\\\\");
		}
		return escaped;
	}
	@Override
	public String settingScriptHTML() {
		StringBuilder html = new StringBuilder();
		return html.toString();
	}

	@Override
	public String toExecString() {
		StringBuilder html = new StringBuilder();
		// Empty placeholder that fills its container; the chart is drawn into it by id.
		html.append("<div id=\"DW_Report_Div\" style=\"width:100%;height:100%\"></div>");
		return html.toString();
	}

	/**
	 * Returns a getPage message instead of SQL when sourceConfig or dataSource is missing.
	 * Otherwise it builds a query whose WHERE starts with the "2=2" placeholder.
	 */
	@Override
	public String getStatement(UserContext me, DataView view, JSONObject condition, DataSourceEngine dse) {
		JSONObject set = getReportSetting();
		if (set == null) {
			return getPage(
					I18nRes.findValue("_bpm.portal", "数据源不存在"), I18nRes
							.findValue("_bpm.portal", "请确认是否配置数据源"),
					"info");
		}
		JSONObject sourceConfig = set.getJSONObject("sourceConfig");
		if (sourceConfig == null) {
			return getPage( 
					I18nRes.findValue("_bpm.portal", "数据源不存在"), I18nRes
							.findValue("_bpm.portal", "请确认是否配置数据源"),
					"info");
		}
		JSONObject dataSource = sourceConfig.getJSONObject("dataSource");
		if(dataSource==null) {
			return getPage(
					I18nRes.findValue("_bpm.portal", "数据源不存在"), I18nRes
							.findValue("_bpm.portal", "请确认是否配置数据源"),
					"info");
		}
		String sqlType = dataSource.getString("type");
		StringBuilder reportStr = new StringBuilder();
		StringBuilder sortStr = new StringBuilder();
		// Selected columns, in order and without duplicates: xColumn, showName, otherParam
		// entries, then formula fields.
		List<String> selectList = new ArrayList<String>();
		if (!UtilString.isEmpty(xColumn)) {
			selectList.add(xColumn);
		}
		if (!UtilString.isEmpty(showName) && !selectList.contains(showName)) {
			selectList.add(showName);
		}
		if (!UtilString.isEmpty(otherParam)) {
			for(String o :otherParam.split(",")) {
				if(!selectList.contains(o)) {
					selectList.add(o);
				}
			}
		}
		getValueField = getFieldByFormula(getValue);
		for(String o :getValueField) {
			String f = o.replaceAll("^\\$\\[","").replaceAll("\\]$","");
			if (!selectList.contains(f)) {
				selectList.add(f);
			}
		}
		// Fields without a dot are qualified with tableName when given: NAME, BO_X, ASC gives "
		// ORDER BY BO_X.NAME ASC".
		JSONArray sortColumn = getArrayByPath(datat, new String[] { 
				"orderRule", "orderList" });
		if (sortColumn != null) {
			String field;
			int count = 0;
			int size = sortColumn.size();
			for (int i = 0; i < size; i++) {
				JSONObject jo = sortColumn.getJSONObject(i);
				field = jo.getString("field");
				field = field.indexOf(".") > -1 || jo.getString("tableName") == null  ?
						field : jo.getString("tableName") + "." + field;
				if (count == 0) {
					count++;
					sortStr.append(" ORDER BY ").append(field).append(" ").append(jo.getString("sort"));
				} else {
					sortStr.append(",").append(field).append(" ").append(jo.getString("sort"));
				}
			}
		}

		StringBuilder selectStr =  new StringBuilder();
		
		int size=selectList.size();
		for(int i=0;i<size;i++) {
			String o=selectList.get(i);
			if(i==0) {
				selectStr.append(o);
			}else {
				selectStr.append(",").append(o);
			}
		}
		// With no selected columns the BO query selects "*".
		if ("bo".equals(sqlType)) {
			if (selectStr.length() == 0) {
				selectStr.append("*");
			}
			StringBuilder tableStr = new StringBuilder();
			StringBuilder relationStr = new StringBuilder();
			String extendSQL =dataSource.getString("extendSQL");
			String formId = dataSource.getString("formId");
			List<BOModel> boModelList = getDatasourceByFormId(formId);
			String preTableTemp = "";
			int size1 = boModelList.size();
			// Form tables are chained pairwise on BINDID: A, B, C gives "A,B,C" with " AND
			// A.BINDID=B.BINDID  AND B.BINDID=C.BINDID ".
			for (int i = 0; i < size1; i++) {
				BOModel bm = boModelList.get(i);
				if (i == 0) {
					tableStr.append(bm.getName());
				} else {
					tableStr.append(",").append(bm.getName());
					relationStr.append(" AND ").append(preTableTemp).append(".BINDID=").append(bm.getName())
							.append(".BINDID ");
				}
				preTableTemp = bm.getName();
			}
			String sqlWhere = dse.getSQLWhereConditionAll(me, formId, condition, view);
			reportStr.append("SELECT ").append(selectStr).append(" FROM ").append(tableStr);
			reportStr.append(" WHERE 2=2 ").append(relationStr).append(sqlWhere).append(" ")
					.append(UtilString.isEmpty(extendSQL)?"":" AND "+extendSQL).append(sortStr);
		} else if ("sql".equals(sqlType)) {
			// Custom SQL marks where its conditions go with "???", which becomes "2=2" plus the
			// generated conditions.
			String sql = dataSource.getString("sql");
			if (sortStr.length() > 0) {
				sql = changeOrderBy(sql,sortStr.toString().replace("ORDER BY ", ""),"order");
			}
			String sqlWhere = dse.getSQLWhereConditionAll(me,getColumns(), condition, view);
			if (sqlWhere.length() > 0) {
				sql = sql.replaceAll("\\u003F\\u003F\\u003F", "2=2  " + sqlWhere);
			} else {
				sql = sql.toString().replaceAll("\\u003F\\u003F\\u003F", " 2=2 ");
			}
			// Taken after the substitutions, so offsets match reportStr. The text between the
			// first "SELECT " and the first " FROM" is replaced by the computed column list.
			String sqlUp = sql.toUpperCase();
			reportStr.append(sql);
			if (selectStr.length() > 0) {
				reportStr.replace(sqlUp.indexOf("SELECT ") + ("SELECT ").length(), sqlUp.indexOf(" FROM"),
						selectStr.toString());
			}
		}
		return reportStr.toString();
	}

	@Override
	protected void buildingPutVal(JSONObject setOpt, JSONObject getOpt, JSONObject option,
			int i, int s) {
		// Copies the tree-map layout options from the dataSetting entry onto the series.
		hardPutVal(setOpt , "height", getOpt.getString("height"));
		hardPutVal(setOpt , "width", getOpt.getString("width"));
		hardPutVal(setOpt , "left",getOpt.getString("left"));
		hardPutVal(setOpt , "top",getOpt.getString("top"));
		hardPutVal(setOpt , "leafDepth", getOpt.getString("leafDepth"));
		hardPutVal(setOpt , "visibleMin", getOpt.getString("visibleMin"));
	}

	@Override
	protected JSONObject buildSubDataAndChart(JSONObject set) {
		JSONObject chartDataSet = set.getJSONObject("chartDataSet");
		JSONObject optionset=set.getJSONObject("chartOption");
		if (chartDataSet == null) {
			return optionset;
		}
		// Holds only the view label as title and is not read further here.
		HashMap<String, String> mp = new HashMap<>();
		mp.put("title", getView().getLabel());
		JSONObject defaultConfig=getDefaultConfig(set.getString("type"));
		JSONObject series0=getJsonByPath(defaultConfig, new String[] {"series","array0"});
		JSONArray dataSetting = chartDataSet.getJSONArray("dataSetting");
		JSONObject PluginsParams = chartDataSet.getJSONObject("pluginsParams");
		int sizet = dataSetting.size();
		Map<String, Integer> mstype = new HashMap<String, Integer>();
		int Integrity = 0;
		int i;
		// Fields assigned in this loop are read by getData and getStatement, so they must be set
		// before getData is called for this entry.
		for (i = 0; i < sizet; ++i) {
			this.datat = dataSetting.getJSONObject(i);
			String coordinateSystem = this.datat.getString("coordinateSystem");
			String type = this.datat.getString("type");
			// Counts entries per coordinateSystem starting at 0: the first "geo" entry gets 0, the
			// second 1.
			mstype.put(coordinateSystem,mstype.get(coordinateSystem)==null?0:mstype.get(coordinateSystem)+1);
			int typeIndex=mstype.get(coordinateSystem);
			String seriesName = this.datat.getString("seriesName");
			xColumn = this.datat.getString("xAxisColumn");
			yColumn = this.datat.getString("yAxisColumn");
			rootCondition =SDK.getRuleAPI().executeAtScript(this.datat.getString("rootCondition"), this.getMe());
			showName = this.datat.getString("showName");
			getValue = this.datat.getString("getValue");
			otherParam = this.datat.getString("otherParam");
			nameShowRule =getJsonByPath(this.datat, new String[]{"showRule","showName"});
			
			
			if (this.dataNoIntegrity(this.datat)) {
				++Integrity;
			} else {
				String name = "";
				JSONArray series = new JSONArray();
				// A JSON round trip copies the template, so each series starts from an unmodified
				// default.
				JSONObject baseSet = JSONObject.parseObject(series0.toJSONString());
				baseSet.put("type", type);
				baseSet.put("name", seriesName);
				baseSet.put("DWReportNodeIndex", i);
				baseSet.remove("data");
				buildingPutVal(baseSet, this.datat, optionset, typeIndex, 0);
				series.add(baseSet);
				baseSet.put("data", getData().getJSONArray("items"));
				// i equals Integrity only when every earlier entry was incomplete. Example [bad,
				// good, good]: i=1 replaces series, and i=2 appends.
				if (i == Integrity) {
					optionset.put("series", series);
				} else {
					optionset.getJSONArray("series").addAll(series);
				}
			}
		}
		// When no entry is complete, the plain default config for the chart type is returned.
		if (Integrity == sizet) {
			return getDefaultConfig(set.getString("type"));
		} else {
			if(optionset.get("series")==null||optionset.getJSONArray("series").size()==0) {
				optionset.put("noData", true);
			}
			buildPluginsParams(PluginsParams, dataSetting, optionset);
			return optionset;
		}
		
	}



	/**
	 * An entry is incomplete when the x or y column is empty, both are the same, or rootCondition
	 * is empty. This also overwrites xColumn and yColumn from datat.
	 */
	private boolean dataNoIntegrity(JSONObject datat2) {
		xColumn = datat.getString("xAxisColumn");
		yColumn = datat.getString("yAxisColumn");

		if (UtilString.isEmpty(xColumn)) {
			return true;
		}
		if (UtilString.isEmpty(yColumn)) {
			return true;
		}
		if(xColumn.equals(yColumn)) {
			return true;
		}
		if (UtilString.isEmpty(datat.getString("rootCondition"))) {
			return true;
		}
		return false;
	}

	@Override
	public JSONArray getChartExcelDatas() {
		JSONObject set = getChartSetting();
		// Builds the full chart again so each series carries its nested data.
		JSONObject jo = buildDataAndChart(set);
		JSONArray series = jo.getJSONArray("series");
		JSONArray datas = new JSONArray();
		JSONObject chartDataSet = set.getJSONObject("chartDataSet");
		if (chartDataSet == null) {
			return null;
		}
		// Widths for the name, value and path columns.
		JSONArray columnWidths = new JSONArray();
		columnWidths.add(80);
		columnWidths.add(40);
		columnWidths.add(160);
		int size=series.size();
		for(int i=0;i<size;i++) {
			JSONObject data = series.getJSONObject(i);
			String seriesName=data.getString("name");
			JSONArray sheetDatas=new JSONArray();
			JSONArray titles=new JSONArray();
			titles.add(I18nRes.findValue("_bpm.portal","名称"));
			titles.add(I18nRes.findValue("_bpm.portal","值"));
			titles.add(I18nRes.findValue("_bpm.portal","路径"));
			sheetDatas.add(titles);
			// One sheet per series: a title row, then each node in depth-first order.
			buildExcelData(data.getJSONArray("data"),sheetDatas);
			JSONObject seriesBody=new JSONObject();
			seriesBody.put("title", seriesName);
			seriesBody.put("width", columnWidths);
			seriesBody.put("data", sheetDatas);
			datas.add(seriesBody);
		}
		return datas;
	}

	/**
	 * Pre-order: a node's row precedes its descendants. Value is the formatted string, so rounded
	 * values export as shown on the chart.
	 */
	private void buildExcelData(JSONArray baseDatas, JSONArray newDatas) {
		if(baseDatas==null) {
			return;
		}
		int size =baseDatas.size();
		for(int i=0;i<size;i++) {
			JSONObject data = baseDatas.getJSONObject(i);
			String name = data.getString("name");
			String value = data.getString("valueDWData_Format");
			String path=data.getString("path");
			JSONArray ja=new JSONArray();
			ja.add(name);
			ja.add(value);
			ja.add(path);
			newDatas.add(ja);
			buildExcelData(data.getJSONArray("children"),newDatas);
		}
	}
}
