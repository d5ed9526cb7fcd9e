/*
 * Pie chart report. It uses the base pie helpers for data, statement, sub-chart building and Excel
 * export, and draws into the fixed DW_Report_Div container. Per series it copies centre, radius
 * and rose type, then applies single-valued style entries. Per data item it applies array-valued
 * style entries chosen by node, series and data index.
 */
package com.evvalio.bpms.dw.exec.component.chartReport;

import com.evvalio.bpms.dw.exec.component.AbstractChartsReport;
import com.evvalio.bpms.dw.exec.component.DataView;
import com.evvalio.bpms.dw.exec.data.DataSourceEngine;
import com.evvalio.bpms.server.UserContext;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class PieReport extends AbstractChartsReport {

	public PieReport(UserContext me) {
		super(me);
	}

	@Override
	public String getChartDesignHTML() {
		return null;
	}

	@Override
	public JSONObject getData() {
		return getPieData();
	}

	@Override
	public String settingScriptHTML() {
		StringBuilder  html =new StringBuilder ();

		return html.toString();
	}

	@Override
	public String toExecString() {
		StringBuilder  html =new StringBuilder ();
		html.append("<div id=\"DW_Report_Div\" style=\"width:100%;height:100%\"></div>");
		return html.toString();
	}

	@Override
	public String getStatement(UserContext me, DataView view, JSONObject condition, DataSourceEngine dse) {
		return getPieStatement(me, view, condition, dse);
	}

	@Override
	protected void buildingPutVal(JSONObject setOpt, JSONObject getOpt,
			JSONObject option, int nodeIndex, int seriesIndex) {
		 // Radius is read as a string and centre as an array from the top level of the design
		 // option.
		 String radius = getStringByPath(getOpt, new String[]{"radius"});
		 JSONArray center = getArrayByPath(getOpt, new String[]{"center"});
		 softPutVal(setOpt,"center",center);
		 softPutVal(setOpt,"radius",radius);
		 softPutVal(setOpt,"radius",radius);
		 String roseType = getStringByPath(getOpt, new String[]{"roseType"});
		 // The string "false" removes any roseType from the series. Any other value, including
		 // null, is passed to softPutVal.
		 if("false".equals(roseType)){
			 setOpt.remove("roseType");
		 }else {
			 softPutVal(setOpt,"roseType",roseType);
		 }
		 // Series-level style uses the single-value copy; the per-item pass below uses the array
		 // copy.
		 if(getOpt.getJSONObject("style")!=null){
				setOpt.putAll(copyEachParamOnlySingle(getOpt.getJSONObject("style"),nodeIndex,seriesIndex));
		 }
	}
	@Override
	protected void buildingPutDataParam(JSONObject setOpt, JSONObject getOpt,
			JSONObject option, int nodeIndex, int seriesIndex, int dataIndex){
		if(getOpt.getJSONObject("style")!=null){
			// Style values are chosen per slice from the same style object used for the series.
			setOpt.putAll(copyEachParamOnlyArray(getOpt.getJSONObject("style"),nodeIndex,seriesIndex,dataIndex));
		}
	}

	@Override
	protected JSONObject buildSubDataAndChart( JSONObject set) {
		return this.buildPieDataAndChart(set);
	}
	@Override
	public JSONArray getChartExcelDatas(){
		return this.getPieExcelDatas();
	}

}
