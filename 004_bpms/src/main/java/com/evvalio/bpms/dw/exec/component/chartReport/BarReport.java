/*
 * Bar chart report. It reuses the base class's pie data loading and pie statement, and draws into
 * one full-size DW_Report_Div container. For each series it applies 2D coordinate-system settings
 * and an optional per-series item colour. Sub-chart data and Excel export use the bar variants of
 * the base helpers.
 */
package com.evvalio.bpms.dw.exec.component.chartReport;

import com.evvalio.bpms.dw.exec.component.AbstractChartsReport;
import com.evvalio.bpms.dw.exec.component.DataView;
import com.evvalio.bpms.dw.exec.data.DataSourceEngine;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilString;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class BarReport extends AbstractChartsReport {

	public BarReport(UserContext me) {
		super(me);
	}

	@Override
	public String getChartDesignHTML() {
		return null;
	}

	@Override
	public JSONObject getData() {
		// Data loading is shared with the pie report; bar-specific shaping happens in
		// buildSubDataAndChart.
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
		// The container id is fixed, so only one report of this kind can render on a page.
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
		// A null target returns before the coordinate system is built as well.
		if(setOpt==null){
			return;
		}
		build2DCoordinateSystem(getOpt, getOpt, option, nodeIndex, seriesIndex);
		String lineColor = getOpt.getString("lineColor");
		if(!UtilString.isEmpty(lineColor)){
			String lineColorValue = null;
			// A ";" list gives one colour per series and reuses the last colour when series
			// outnumber colours. For example, with "red;blue", series 0 gets red, and series 1 and
			// 3 get blue.
			if(lineColor.indexOf(";")>-1){
				String[] colors = lineColor.split(";");
				
				if(colors.length>seriesIndex){
					lineColorValue = colors[seriesIndex];
				}else{
					lineColorValue = colors[colors.length-1];
				}
				
				 setStringByPath(setOpt, lineColorValue, new String[]{"itemStyle","normal","color"});
			}else{
				setStringByPath(setOpt, lineColor, new String[]{"itemStyle","normal","color"});
			}
		}
	}

	@Override
	protected JSONObject buildSubDataAndChart( JSONObject set) {
		return this.buildBarDataAndChart(set);
	}
	@Override
	public JSONArray getChartExcelDatas(){
		return this.getBarExcelDatas();
	}

}
