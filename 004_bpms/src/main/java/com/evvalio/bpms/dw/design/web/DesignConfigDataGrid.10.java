package com.evvalio.bpms.dw.design.web;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.pagination.SQLPagination;
import com.evvalio.bpms.dw.design.dataview.IDataViewCategory;
import com.evvalio.bpms.dw.design.model.DWModel;
import com.evvalio.bpms.dw.design.model.awsdw.dataView.DataGridModel;
import com.evvalio.bpms.dw.design.util.DataWindowUtil;
import com.evvalio.bpms.dw.exec.component.AbstractDataGrid;
import com.evvalio.bpms.dw.exec.component.Column;
import com.evvalio.bpms.dw.exec.component.DataView;
import com.evvalio.bpms.dw.exec.component.ShowRule;
import com.evvalio.bpms.dw.exec.data.DataSourceEngine;
import com.evvalio.bpms.form.engine.FormEngine;
import com.evvalio.bpms.form.engine.FormEngineHelper;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.conf.server.AWSServerConf;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.JavascriptEscape;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.bpms.util.UtilNumber;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 数据视图-列表
 *
 */
public class DesignConfigDataGrid extends DesignConfig {

    @Deprecated
    private Map sumByColumn(UserContext me, DataView view, String condition, String countName,String limit,String page, BOItemModel boim) {
    	ProcessDefinition pdf = ProcessDefCache.getInstance().getFirstProcessByGroupId(view.getProcessGroupId());
    	String msgTitle =  ShowRule.makeMsgHead(pdf.getCategoryName(),
    			I18nRes.findValue("_bpm.platform","数据窗口"),
    			getConfigUtil().getAwsDwModel().getTitle().getLabel(),
    			view.getLabel());
        Map<String, String> mp = new HashMap<String, String>();
        String[] columnNames = countName.split(",");
        for (String columnName : columnNames) {
            if (!isViewColumn(view, columnName)) {
                return mp;
            }
        }
        DataSourceEngine dse = new DataSourceEngine();
        JSONObject cond = null;
        if (!UtilString.isEmpty(condition)) {
            cond = JSONObject.parseObject(condition);
        }
        String sqlc = getStatement(me, view, cond, dse);
        String as = "";
        String dbSupply = AWSServerConf.getDatabaseProvider();
        // MySQL, SQL Server and Sybase need an alias on a derived table. Other providers get no
        // alias.
        if(dbSupply.toLowerCase().equals("mysql") || dbSupply.toLowerCase().equals("sqlserver")|| dbSupply.toLowerCase().equals("sybase")){
        	as = "as t";
		}
        // SQL Server rejects ORDER BY inside a derived table without TOP. Everything from the
        // first ORDER BY on is cut, so an ORDER BY in a subquery also cuts the rest of the
        // statement.
        if(dbSupply.toLowerCase().equals("sqlserver") && sqlc.toUpperCase().indexOf("ORDER BY") != -1){
        	if(sqlc.toUpperCase().indexOf("ORDER BY") > -1){
        		sqlc = sqlc.substring(0,sqlc.toUpperCase().indexOf("ORDER BY")).trim();
        	}
		}
        Connection conn = null;
        conn = DBSql.open();
        try {
            for (String columnName : columnNames) {
                String sumF = "select sum(" + columnName + ") as " + columnName;
                String sqlcount = sumF + " from (" + sqlc + ") "+as;
                String sqlpagec = "select "+columnName+" from (" + sqlc + ") "+as;
                String sqlcountPage = SQLPagination.getPaginitionSQL(dbSupply, sqlpagec, Integer.parseInt(page), Integer.parseInt(limit));
                // Only an outer "SELECT *" or "select *" from the paging SQL is swapped for the
                // sum, so the query sums just the rows of the requested page while sqlcount sums
                // every row.
                sqlcountPage = sqlcountPage.replace("SELECT *", sumF).replace("select *",sumF);
                String total="";
                String sum= "";
                sum = DBSql.getString(conn, sqlcountPage, columnName, dse.getSqlParams());
                total = DBSql.getString(conn, sqlcount, columnName, dse.getSqlParams());
                if(total == null || total.equals("")){
                	total = "0";
                }
                if(sum == null || sum.equals("")){
                	sum = "0";
                }
                JSONObject jo = new JSONObject();
                Column col = getConfigUtil().getColumnByField(view.getId(), columnName);
				if (!"".equals(col.getShowRule())) {
					JSONObject sr = JSONObject.parseObject(col.getShowRule());
					jo.put("sum", ShowRule.getColumnDfValue(view.getAppId(), msgTitle, me, sr, sum, "NUMBER"));
					jo.put("total", ShowRule.getColumnDfValue(view.getAppId(), msgTitle, me, sr, total, "NUMBER"));
				}else if(boim != null && boim.getComponentId().equals("AWSUI.Currency")){
					jo.put("sum", getMoneyFormatText(sum, boim, false));
					jo.put("total", getMoneyFormatText(total, boim, false));
				}else{
					jo.put("sum", sum);
					jo.put("total", total);
				}
                mp.put(columnName, jo.toString());
            }
        } catch (Exception e) {
        	// On any error the columns filled so far are returned, and the rest are left out.
        	e.printStackTrace(System.err);
        	return mp;
        } finally {
            DBSql.close(conn);
        }
        return mp;
    }

	@Deprecated
	private String getMoneyFormatText(String columnValue, BOItemModel mdm, boolean isDwDf) {
		// When isDwDf is true the value is returned unformatted.
		String value = columnValue;
		if (!isDwDf) {
			NumberFormat currencyFormat = NumberFormat.getCurrencyInstance();
			String strValue = columnValue;
			if (strValue != null && strValue.trim().length() > 0) {
				double number = 0D;
				try {
					number = Double.parseDouble(columnValue);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				value = currencyFormat.format(number);
				// The formatted text starts with the currency symbol, or with "-" and then the
				// symbol. Both are dropped, so "¥1,234.50" gives "1,234.50" and "-¥5.00" gives
				// "-5.00". A value that does not parse is formatted as 0.
				if (value.indexOf("-") == 0) {
					value = "-" + value.substring(2, value.length());
				} else {
					value = value.substring(1, value.length());
				}
			}
		}
		return value;
	}

	private Object getMoneyFormatVal(String columnValue, BOItemModel mdm, boolean isDwDf) {
		String value = columnValue;
		if (!isDwDf) {
			NumberFormat currencyFormat = NumberFormat.getCurrencyInstance();
			String strValue = columnValue;
			if (strValue != null && strValue.trim().length() > 0) {
				double number = 0D;
				try {
					number = Double.parseDouble(columnValue);
				} catch (Exception e) {
					e.printStackTrace();
				}
				value = currencyFormat.format(number);
				if (value.indexOf("-") == 0) {
					// Same symbol stripping as getMoneyFormatText, so only the number is left in
					// value.
					value = "-" + value.substring(2, value.length());
				} else {
					value = value.substring(1, value.length());
				}
			}
		}
		// For a CASCADE setting the part after the first ">" is written back into mdm. Later reads
		// of the same model see the shortened setting.
		if (mdm.getComponentSetting().toUpperCase().indexOf("CASCADE") > -1) {
			mdm.setComponentSetting(mdm.getComponentSetting().split("\\>")[1]);
		} else {
			mdm.setComponentSetting(mdm.getComponentSetting());
		}
		String moneyType = (mdm.getComponentSetting() == null || mdm.getComponentSetting().trim().length() == 0) ? "￥" : mdm.getComponentSetting();
		if (value.length() > 0 && moneyType != null && moneyType.length() > 0) {
			// The currency setting is read as JSON, and the formatted number is added under
			// "value".
			JSONObject jo = JSONObject.parseObject(moneyType);
			jo.put("value", value);
			return jo;
		} else {
			columnValue = value;
			return columnValue;
		}
	}

	
	private void dataPutShowValue(ResponseObject data,String columnName,Object val){
		String valstr = "";
		if(val instanceof String ){
			valstr = (String) val;
		}
		// A string containing AWS_OBJ_ holds JSON and is sent as an object. Any other value is
		// sent unchanged.
		if(valstr.indexOf("AWS_OBJ_") > -1){
			data.put(columnName+"showValue", JSONObject.parseObject(valstr));
		}else{
			data.put(columnName+"showValue", val);
		}
		
	}
	
    public void getSqlValue(String type,String value,String columnName,Map<String,Object> map){
    	if(type.equals("数值") || type.equals("NUMBER")){
    		if (UtilString.isEmpty(value))
                value = "0";
            // A value with a "." is stored as Double and any other as Long. An empty value becomes
            // 0.
            if (value.indexOf(".") > -1){
            	map.put(columnName, (Double.parseDouble(value)));
            }else{
            	map.put(columnName, (Long.parseLong(value)));
            }
    	}else if(type.equals("文本") || type.equals("TEXT")){
    		map.put(columnName, value);
    	}else if(type.equals("日期") || type.equals("DATE")){
    		// A value of up to 10 characters is read as a date only, and an empty one is stored as
    		// "". A longer value needs both a space and a colon to be read as a timestamp;
    		// otherwise nothing is put into the map.
    		if(value.length() <= 10){
    			if(!value.equals("")){
    				map.put(columnName, UtilDate.parseTsFromDate(value));
    			}else{
    				map.put(columnName, "");
    			}
    		}else if(value.indexOf(" ")> -1 && value.indexOf(":") > -1){
    			map.put(columnName, UtilDate.parseTs(value, "yyyy-MM-dd HH:mm:ss"));
    		}
    	}
    }

    public String getShowRuleValueToName(BOItemModel boItemModel, String columnName, String value, String processGroupId,DataView view) {
    	ProcessDefinition pdf = ProcessDefCache.getInstance().getFirstProcessByGroupId(view.getProcessGroupId());
    	String msgTitle =  ShowRule.makeMsgHead(pdf.getCategoryName(),
    			I18nRes.findValue("_bpm.platform","数据窗口"),
    			getConfigUtil().getAwsDwModel().getTitle().getLabel(),
    			view.getLabel());
        String showrule = "";
        String val = "";
        if (view != null) {
            HashMap columns = view.getDatagrid().getColumns();
            // Columns are read by the integer keys 0 to size-1, so this relies on the map being
            // keyed by column position.
            for (int i = 0; i < columns.size(); i++) {
                Column c = (Column) columns.get(i);
                if (c.getField().equals(columnName)) {
                    showrule = c.getShowRule();
                    break;
                }
            }
            // A non-empty HTML editor value is never shown inline. A fixed label is returned in
            // its place.
            if (!"".equals(value)&& boItemModel!=null && "AWSUI.HTMLEditor".equals(boItemModel.getComponentId())) {
                return I18nRes.findValue("_bpm.platform","详细信息");
            } else if (!showrule.equals("")) {
                ShowRule showRuleModel = new ShowRule(getContext(), appId);
                if (boItemModel == null) {
                    HashMap cs = view.getDatagrid().getColumns();
                    String type = "TEXT";
                    int size = cs.size();
                    for (int i = 0; i < size; i++) {
                        Column c = (Column) cs.get(i);
                        if (columnName.equals(c.getField())) {
                            type = c.getDataType();
                            break;
                        }
                    }
                    value = ShowRule.getColumnDfValue(view.getAppId(), msgTitle, getContext(), JSONObject.parseObject(showrule), value, type);
                } else {
                    value = ShowRule.getColumnDfValue(view.getAppId(), msgTitle, getContext(), JSONObject.parseObject(showrule), value, boItemModel.getColumnType());
                }
                if (boItemModel != null) {
                    val = FormEngineHelper.getInstance().getBoItemDisplayValue(getContext(),processGroupId, boItemModel, value);
                }
                // A form-engine display value that differs from the show-rule result takes
                // priority. Otherwise the show-rule text is returned.
                if (!"".equals(val) && !val.equals(value)) {
                    return val;
                }
                val = showRuleModel.getColumnShowRuleValue(getContext(), JSONObject.parseObject(showrule), columnName, value, null);
                return val;
            } else {
                if (boItemModel != null) {
                    val = FormEngineHelper.getInstance().getBoItemDisplayValue(getContext(), processGroupId, boItemModel, value);
                }
                // With no display value from the form engine, the raw value is shown.
                if("".equals(val)){
                	val = value;
                }
                return val;
            }
        }
        return val;
    }

    /**
     * Page sums come ready-made from extendParam "sum". Only the totals over all rows are queried,
     * in one statement.
     */
    private JSONObject sumDataByColumn(UserContext me, DataView view, String condition, final BOItemModel boim,JSONObject extendParam) {
    	final String countName = extendParam.getString("countName");
    	final JSONObject sumObj = JSONObject.parseObject(extendParam.getString("sum"));
    	ProcessDefinition pdf = ProcessDefCache.getInstance().getFirstProcessByGroupId(view.getProcessGroupId());
    	String msgTitle =  ShowRule.makeMsgHead(pdf.getCategoryName(),
    			I18nRes.findValue("_bpm.platform","数据窗口"),
    			getConfigUtil().getAwsDwModel().getTitle().getLabel(),
    			view.getLabel());
    	JSONObject mp = new JSONObject();
        String[] columnNames = countName.split(",");
        for (String columnName : columnNames) {
            // Column names are joined straight into the SQL. Any name that is not a column of the
            // view stops the work and returns an empty result.
            if (!isViewColumn(view, columnName)) {
                return mp;
            }
        }
        DataSourceEngine dse = new DataSourceEngine();
        JSONObject cond = null;
        if (!UtilString.isEmpty(condition)) {
            cond = JSONObject.parseObject(condition);
        }
        String sqlc = getStatement(me, view, cond, dse);
        String as = "";
        String dbSupply = AWSServerConf.getDatabaseProvider();
        if(dbSupply.toLowerCase().equals("mysql") || dbSupply.toLowerCase().equals("sqlserver")|| dbSupply.toLowerCase().equals("sybase")){
        	as = "as t";
		}
        // Same ORDER BY cut as in sumByColumn: SQL Server will not accept it inside the derived
        // table.
        if(dbSupply.toLowerCase().equals("sqlserver") && sqlc.toUpperCase().indexOf("ORDER BY") != -1){
        	if(sqlc.toUpperCase().indexOf("ORDER BY") > -1){
        		sqlc = sqlc.substring(0,sqlc.toUpperCase().indexOf("ORDER BY")).trim();
        	}
		}
        Connection conn = null;
        conn = DBSql.open();
        try {
            String sumF = "SELECT ";
            for(String columnName : columnNames){
            	sumF += ","+"SUM(" + columnName + ") AS " + columnName;
            }
            String sqlcount = sumF.replace(",", "") + " FROM (" + sqlc + ") "+as;
            List<RowMap> lrm = DBSql.getMaps(conn, sqlcount, dse.getSqlParams());
            // An aggregate without GROUP BY yields exactly one row.
            RowMap rm = lrm.get(0);
            for (String columnName : columnNames) {
            	String total= rm.getString(columnName);
                String sum = sumObj.getString(columnName);
                // A SUM over no rows or only nulls gives null, which is shown as "0".
                total = UtilString.isEmpty(total) ? "0" : total;
                sum = UtilString.isEmpty(sum) ? "0" : sum;
                JSONObject jo = new JSONObject();
                Column col = getConfigUtil().getColumnByField(view.getId(), columnName);
                if(!"".equals(col.getShowRule())){
                	JSONObject sr = JSONObject.parseObject(col.getShowRule());
                	jo.put("sum", ShowRule.getColumnDfValue(view.getAppId(), msgTitle, me, sr, sum, "NUMBER"));
                	jo.put("total", ShowRule.getColumnDfValue(view.getAppId(), msgTitle, me, sr, total, "NUMBER"));
                }else if(boim != null && boim.getComponentId().equals("AWSUI.Currency")){
                	jo.put("sum", getMoneyFormatVal(sum, boim, false));
                	jo.put("total", getMoneyFormatVal(total, boim, false));
                }else{
                	int point = 0;
                	// A length like "18,2" sets point to 2, so sum and total are fixed to two
                	// decimals. A length without a comma leaves them as they are.
                	if(boim != null && boim.getLength().indexOf(",") > -1){
                		point = Integer.parseInt(boim.getLength().substring(boim.getLength().indexOf(",") + 1, boim.getLength().length()));
                	}
                	jo.put("sum",  point > 0 ? UtilNumber.doFixPoint(sum,point,true) : sum);
                	jo.put("total",point > 0 ? UtilNumber.doFixPoint(total,point,true) : total);
                }
                mp.put(columnName, jo);
            }
        } catch (Exception e) {
        	e.printStackTrace(System.err);
        	// On any error the columns filled so far are returned, and the rest are left out.
        	return mp;
        } finally {
            DBSql.close(conn);
        }
        return mp;
	}
    
    private boolean isViewColumn(DataView view, String columnName) {
        HashMap columns = view.getDatagrid().getColumns();
        for (Object o : columns.values()) {
            Column c = (Column) o;
            if (c != null && c.getField() != null && c.getField().equals(columnName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the view's query with its WHERE conditions. It returns "" when no view category class
     * can be loaded.
     */
    private String getStatement(UserContext me, DataView view, JSONObject condition, DataSourceEngine dse) {
        AbstractDataGrid datagrid = view.getDatagrid();
        String implClassName = view.getImplClassName();
        IDataViewCategory vc = null;
        vc = DataWindowUtil.getViewCategoryInstance(implClassName);
        if (vc == null) {
            return "";
        }
        StringBuffer sql = new StringBuffer();
        HashMap cols = datagrid.getColumns();
        String statements = vc.getViewSQL(view);
        String whereStr = dse.getSQLWhereConditionAll(me, cols, condition,view);
        // For a "bo:" data source the conditions are appended to the end of the statement.
        // Otherwise they replace the "???" placeholder inside it.
        boolean isBo =  view.getDatagrid().getDataSource().indexOf("bo:") == 0;
        // 只取计数语句之前的查询部分
        String[] statementArray = statements.split("!sql_count!");
        // With no "!sql_count!" marker, the whole statement is used.
        String statement = statementArray[0];
        if (isBo) {
            sql.append(statement);
            sql.append(whereStr);
        } else {
            sql.append(statement.replaceAll("\\u003F\\u003F\\u003F", whereStr));
        }
        /** 增加扩展条件 **/
        String extendsql = datagrid.getExtendSql();
        // The extend SQL is added as " and (...)". The statement built so far must therefore
        // already end inside a WHERE clause.
        if (!extendsql.trim().equals("")) {
            new FormEngine(me);
            sql.append(" and (").append(SDK.getRuleAPI().executeAtScript(extendsql, me) + ") ");
        }
        return sql.toString();
    }
    
    /** 
     * 打开动态规则设置窗口
     */
    public String openDynamicRule(String dwViewId){
    	Map<String, Object> macroLibraries = new HashMap<String, Object>();
    	getConfigUtil();
    	DWModel dw = getConfigUtil().getAwsDwModel();
   	    DataGridModel dg = dw.getViewById(dwViewId).getDatagrid();
   	    macroLibraries.put("sid", getContext().getSessionId());
   	    // The rule is escaped for embedding in the page script, and saveDynamicRule unescapes it.
   	    // The two must stay paired.
   	    macroLibraries.put("dynamicrule",JavascriptEscape.escape(dg.getDynamicRule()));	
   	    return HtmlPageTemplate.merge("_bpm.platform", "console.m.dw.design.dynamicrule.htm", macroLibraries);
    }

    /** 
     * 保存动态规则
     */
    public String saveDynamicRule(String rule,String dwViewId){
    	ResponseObject ro = ResponseObject.newOkResponse();
    	DWModel dw = getConfigUtil().getAwsDwModel();
   	    DataGridModel dg = dw.getViewById(dwViewId).getDatagrid();
   	    // The rule arrives escaped from the dynamic rule page and is stored unescaped.
   	    dg.setDynamicRule(JavascriptEscape.unescape(rule));
        // The whole data window model is saved, not just this view.
        getConfigUtil().saveOrUpdateModel(dw);
        return ro.toString();
    }

}
