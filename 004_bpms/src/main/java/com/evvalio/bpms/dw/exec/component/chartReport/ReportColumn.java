/*
 * Describes one report column: its configured field, the SQL expression chosen for it and a
 * generated result alias. The main constructor reads the field name and optional per-parameter
 * showRule and expRule entries from a shared config object. It turns expRule into SQL through
 * buildSqlExpression and takes the alias from an asKeyNum counter that it then advances in that
 * same config. Columns built from one config therefore get distinct aliases in creation order.
 */
package com.evvalio.bpms.dw.exec.component.chartReport;

import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.server.conf.server.AWSServerConf;
import com.evvalio.bpms.util.UtilString;
import com.alibaba.fastjson.JSONObject;

public class ReportColumn {
	
	private String fieldName;	
	private String paramName;   //参数名
	private String sqlName;   //SQL表达式
	private String dataType;
	private String length;   //长度
	private String asField;   //截取的结果列名
	/**
	 * Set to true by buildSqlExpression when a custom or date expression applies, even if no
	 * database branch then matches.
	 */
	private boolean formatSql=false;
	
	private JSONObject showRule;
	private JSONObject expRule;
	private boolean group=false;
	private BOItemModel bOItemModel;
	public String getFieldName() {
		return fieldName;
	}
	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}
	public String getParamName() {
		return paramName;
	}
	public void setParamName(String paramName) {
		this.paramName = paramName;
	}
	public String getDataType() {
		return dataType;
	}
	public void setDataType(String dataType) {
		this.dataType = dataType;
	}
	public String getLength() {
		return length;
	}
	public void setLength(String length) {
		this.length = length;
	}
	public String getAsField() {
		return asField;
	}
	public void setAsField(String asField) {
		this.asField = asField;
	}
	public JSONObject getShowRule() {
		return showRule;
	}
	public void setShowRule(JSONObject showRule) {
		this.showRule = showRule;
	}
	public JSONObject getExpRule() {
		return expRule;
	}
	public void setExpRule(JSONObject expRule) {
		this.expRule = expRule;
	}
	
	public boolean isGroup() {
		return group;
	}
	public void setGroup(boolean group) {
		this.group = group;
	}
	
	public boolean isFormatSql() {
		return formatSql;
	}
	public void setFormatSql(boolean formatSql) {
		this.formatSql = formatSql;
	}
	
	public ReportColumn() {
		
	}

	public String getSqlName() {
		return sqlName;
	}
	public void setSqlName(String sqlName) {
		this.sqlName = sqlName;
	}
	
	public BOItemModel getbOItemModel() {
		return bOItemModel;
	}
	public void setbOItemModel(BOItemModel bOItemModel) {
		this.bOItemModel = bOItemModel;
	}
	
	public ReportColumn(JSONObject defaultConfig,String paramName,String column,boolean isGroup) {
		this.paramName=paramName;
		// A non-null column argument takes precedence over the config value stored under
		// paramName.
		this.fieldName=column==null?defaultConfig.getString(this.paramName):column;
		// With no field name the column stays half-built: no rules, sqlName, alias or data type
		// are set, and asKeyNum is not advanced.
		if(fieldName==null) 
			return;
		JSONObject showrules=defaultConfig.getJSONObject("showRule");
		if(showrules!=null) {
			JSONObject showRule=showrules.getJSONObject(paramName);
			if(showRule!=null) {
				this.showRule=showRule;
			}
		}
		JSONObject exprules=defaultConfig.getJSONObject("expRule");
		if(exprules!=null) {
			JSONObject expRule=exprules.getJSONObject(paramName);
			if(expRule!=null) {
				this.expRule=expRule;
			}
		}
		this.sqlName=buildSqlExpression(this.expRule,this.fieldName);
		
		// getIntValue yields 0 when asKeyNum is absent; a stored 3 gives alias DW_R_KEY3 and
		// leaves 4 for the next column built from this config.
		int asKeyNum=defaultConfig.getIntValue("asKeyNum");
		this.asField="DW_R_KEY"+asKeyNum;
		defaultConfig.put("asKeyNum", asKeyNum+1);
		this.dataType="TEXT";
		this.group=isGroup;
	}
	
	public ReportColumn(JSONObject defaultConfig,String paramName,boolean isGroup) {
		this(defaultConfig,paramName,null,isGroup);
	}
	
	/**
	 * Stores the values as given, with no rule lookup, alias counter or data type; paramName
	 * becomes the field name and field the SQL text.
	 */
	public ReportColumn(String paramName,String field,String asField) {
		this.fieldName=paramName;
		this.asField=asField;
		this.sqlName=field;
	}
	
	/**
	 * 生成SQL表达式
	 */
	public String buildSqlExpression(JSONObject rule,String column) {
		// COUNTDISTINCT(AMOUNT) becomes COUNT(DISTINCT AMOUNT) before any rule runs, so rules see
		// the rewritten text.
		if(column.startsWith("COUNTDISTINCT(")) {
			column="COUNT(DISTINCT " +column.replaceAll("^COUNTDISTINCT\\((.*)\\)","$1")+")";
		}
		// A custom expression wins over a date expression; every $[COLUMN] in it is replaced, so
		// SUM($[COLUMN]) with AMOUNT gives SUM(AMOUNT).
		if(rule!=null&&!UtilString.isEmpty(rule.getString("customExpression"))) {
			//自定义sql表达式
			this.formatSql=true;
			return rule.getString("customExpression").replaceAll("\\$\\[COLUMN\\]",column);
		}else if(rule!=null&&!UtilString.isEmpty(rule.getString("dateExpression"))) { 
			//时间表达式
			this.formatSql=true;
			String type=rule.getString("dateExpression");
			// Example: month with column CREATE_DATE gives DATE_FORMAT(CREATE_DATE,'%Y-%m') on
			// MySQL and TO_CHAR(CREATE_DATE,'YYYY-MM') on DB2 or Oracle.
			if(AWSServerConf.isMySQL()) {
				String formatter="";
				switch(type) {
					case "year":
						formatter="%Y";
						break;
					case "month":
						formatter="%Y-%m";
						break;
					case "day":
						formatter="%Y-%m-%d";
						break;
					case "hour":
						formatter="%Y-%m-%d %H";
						break;
					case "second":
						formatter="%Y-%m-%d %T";
						break;
				}
				return "DATE_FORMAT("+column+",'"+formatter+"')";
			}else if(AWSServerConf.isDB2()||AWSServerConf.isOracle()) {
				String formatter="";
				switch(type) {
					case "year":
						formatter="YYYY";
						break;
					case "month":
						formatter="YYYY-MM";
						break;
					case "day":
						formatter="YYYY-MM-dd";
						break;
					case "hour":
						formatter="YYYY-MM-dd HH24";
						break;
					case "second":
						formatter="YYYY-MM-dd HH24:MI:ss";
						break;
				}
				return "TO_CHAR("+column+",'"+formatter+"')";
			}else if(AWSServerConf.isSQLServer()) {
				String formatter="";
				switch(type) {
					case "year":
						formatter="4";
						break;
					case "month":
						formatter="7";
						break;
					case "day":
						formatter="10";
						break;
					case "hour":
						formatter="13";
						break;
					case "second":
						formatter="19";
						break;
				}
				// The CHAR length keeps only that many leading characters of the style 120 text,
				// so month gives CONVERT(CHAR(7),CREATE_DATE, 120).
				return "CONVERT(CHAR("+formatter+"),"+column+", 120)";
			}
		}
		// Reached with no rule, with empty rule keys, or when the database is none of the checked
		// types; the column text is then used unchanged.
		return column;
	}
}
