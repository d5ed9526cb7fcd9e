package com.evvalio.bpms.dw.exec.data.util;

import com.evvalio.bpms.bo.design.web.BOViewDataTabWeb;
import com.evvalio.bpms.dw.exec.component.Column;
import com.alibaba.fastjson.JSONObject;

/**
 * @Title: 生成JsonObject 工具类
 *
 */
public class DWJSONutil {

	private boolean isSelect = false;
	private JSONObject row = null;
	
	public JSONObject getRow() {
		return row;
	}
	public void setRow(JSONObject row) {
		// ISSELECT is fixed when the row is set, so call setSelect first; a later setSelect does
		// not update the row. A null row throws NullPointerException.
		row.put("ISSELECT", this.isSelect);
		this.row = row;
	}
	
	public boolean isSelect() {
		return isSelect;
	}
	public void setSelect(boolean isSelect) {
		this.isSelect = isSelect;
	}
	/**
	 * 设置数据
	 * @param columnName
	 * @param columnValue
	 * @param isBoColumn
	 * @param hidden
	 * @param usedValue
	 * @param orderIndex
	 * @param exclude
	 */
	public void buildJSONData(String columnName,Object columnValue,boolean isBoColumn,boolean hidden,boolean usedValue,int orderIndex,boolean exclude){
		// Hidden columns are written only when their stored value is used. row must be set first,
		// or put throws NullPointerException.
		if (hidden&&!usedValue) return;
		//过滤信息 不允许返回到客户端,默认系统字段都不允许返回到客户端
		Object cvalue = getColumnValue(columnName,columnValue,exclude);
		// null means the name was filtered out or the value itself was null; in both cases the key
		// is left out.
		if(cvalue!=null){
			row.put(columnName,columnValue);
		}		
	}
	
	/**
	 * 设置数据
	 * @param columnName
	 * @param columnValue
	 * @param isBoColumn
	 * @param hidden
	 * @param usedValue
	 * @param orderIndex
	 */
	public void buildJSONData(String columnName,Object columnValue,boolean isBoColumn,boolean hidden,boolean usedValue,int orderIndex){
		buildJSONData(columnName, columnValue, isBoColumn, hidden, usedValue, orderIndex, false);
	}
	
	/**
	 * 列对象自动映射
	 * @param columnName
	 * @param columnValue
	 * @param isBoColumn
	 * @param col
	 */
	public void buildJSONData(String columnName,Object columnValue,boolean isBoColumn,Column col){
		buildJSONData(columnName, columnValue, isBoColumn, col, false);
	}
	/**
	 * 列对象自动映射
	 * @param columnName
	 * @param columnValue
	 * @param isBoColumn
	 * @param col
	 * @param exclude
	 */
	public void buildJSONData(String columnName,Object columnValue,boolean isBoColumn,Column col,boolean exclude){
		// When extend params contain runtimeExport, hidden columns are still written.
		boolean useValue = (col.getExtendParams().containsKey("runtimeExport")) ? true : col.getIsUsedValue();
		buildJSONData(columnName, columnValue, isBoColumn, col.getIshidden(), useValue, col.getOrderIndex(), exclude);
	}
	
	/**
	 * 业务方法设置值,不受隐藏字段影响
	 * @param jo
	 * @param columnName
	 * @param columnValue
	 */
	public static void businessSetValue(JSONObject jo,String columnName,Object columnValue){
		// inner skips the name filter and hidden is not checked, so only null values are left out.
		Object cvalue = getColumnValue(columnName,columnValue,true);
		if(cvalue!=null){
			jo.put(columnName,columnValue);
		}
	}

	/**
	 * 获取数值,系统字段返回null
	 * @param columnName
	 * @param columnValue
	 * @param inner
	 * @return 数据值
	 */

	private static Object getColumnValue(String columnName,Object columnValue,boolean inner){
		// Same name list and suffix rule as GridColumn.setColumnValue; if only one is changed, the
		// two filters disagree.
		if(!inner){
			StringBuffer fieldKey = new StringBuffer();
			fieldKey.append("'ACTIONSOFT','BEGINTIME','DPTID','ENDTIME','EXPIRETIME','ID','ORGID',");
			fieldKey.append("'OWNER','PRIORITY','READTIME','ROLEID','STATUS','TARGET','TASKCOST',");
			fieldKey.append("'TITLE','PROCESSDEFID','ACTIVITYDEFID','ENGINETYPE',");
			fieldKey.append("'AWS_DW_FIXED_COLUMN_FILTER',");
			fieldKey.append("'AWS_DW_FIXED_COLUMN_STYLE',");
			fieldKey.append("'AWS_DW_FIXED_COLUMN_TOOLTIP',");
			fieldKey.append("'AWS_DW_FIXED_COLUMN_TITLE',");
			fieldKey.append("'AWS_DW_FIXED_COLUMN_TASKID',");
			fieldKey.append("'AWS_DW_FIXED_COLUMN_BONAME',");
			fieldKey.append("'AWS_DW_SELECTED_ID',");
			if(fieldKey.toString().indexOf("'"+columnName.toUpperCase()+"',")>-1)return null;
			if(columnName.toUpperCase().endsWith("_SHOW_RULE_SUFFIX")){
				return null;
			} else if (BOViewDataTabWeb.isBoColumn(columnName)) {
				return null;
			}
		}
		return columnValue;
	}

	/**
	 * 可能是一个json对象的方法
	 * @param str
	 * @return 可能是Object
	 */
	public static Object getProbablyJSONObject(String str){
			// Needs a leading {, a colon and a trailing }; "." does not match line breaks, so
			// multi-line text stays a string. "{}" stays a string, while {"a":1} is parsed. A null
			// str throws NullPointerException.
			if(str.matches("^\\{.*:.*\\}$")){
				try {
					return JSONObject.parseObject(str);
				} catch (Exception e) {
					// Text that looks like JSON but does not parse is returned unchanged.
					return str;
				}
			}else{
				return str;
			}
	}

}
