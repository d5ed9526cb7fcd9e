/*
 * Radar chart report. It shares pie data loading and the pie statement, uses the radar helpers for
 * sub-chart data and Excel export, and draws into the fixed DW_Report_Div container. Per series it
 * only builds the radar coordinate system.
 */
package com.evvalio.bpms.dw.exec.component.chartReport;

import com.evvalio.bpms.dw.exec.component.AbstractChartsReport;
import com.evvalio.bpms.dw.exec.component.DataView;
import com.evvalio.bpms.dw.exec.data.DataSourceEngine;
import com.evvalio.bpms.server.UserContext;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class RadarReport extends AbstractChartsReport {

	public RadarReport(UserContext me) {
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
		// A null target returns without building the radar coordinate system.
		if(setOpt==null){
			return;
		}
		buildRadarCoordinateSystem(getOpt,getOpt,option, nodeIndex, seriesIndex);
	}

	@Override
	protected JSONObject buildSubDataAndChart( JSONObject set) {
		// Radar series and indicators come from the radar-specific builder, not the pie one.
		return this.buildRadarDataAndChart(set);
	}
	@Override
	public JSONArray getChartExcelDatas(){
		return this.getRadarExcelDatas();
	}

}
