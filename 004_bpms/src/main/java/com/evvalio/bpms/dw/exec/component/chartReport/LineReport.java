/*
 * Line chart report. It shares pie data loading and the pie statement, but uses the bar helpers
 * for sub-chart data and Excel export, drawing into the fixed DW_Report_Div container. Per series
 * it builds the 2D coordinate system, then sets smoothing, an optional area fill and an optional
 * item colour.
 */
package com.evvalio.bpms.dw.exec.component.chartReport;

import com.evvalio.bpms.dw.exec.component.AbstractChartsReport;
import com.evvalio.bpms.dw.exec.component.DataView;
import com.evvalio.bpms.dw.exec.data.DataSourceEngine;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilString;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class LineReport extends AbstractChartsReport {

	public LineReport(UserContext me) {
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
		// A null target skips all series settings, including the coordinate system.
		if(setOpt==null){
			 return;
		}
		build2DCoordinateSystem(getOpt, getOpt, option, nodeIndex, seriesIndex);
		// A missing smooth or isAreaStyle flag counts as false, so smooth is always written.
		Boolean smooth = getOpt.getBoolean("smooth");
		smooth = smooth!=null?smooth:false;
		Boolean isAreaStyle = getOpt.getBoolean("isAreaStyle");
		isAreaStyle = isAreaStyle!=null?isAreaStyle:false;
		hardPutVal(setOpt,"smooth",smooth);
		// On, it sets an empty normal area style so the area fills with defaults. Off, it removes
		// any areaStyle already on the series.
		if(isAreaStyle){
			setOpt.put("areaStyle", JSONObject.parseObject(" {normal: {}}"));
		}else{
			setOpt.remove("areaStyle");
		}
		
		String lineColor = getOpt.getString("lineColor");
		if(!UtilString.isEmpty(lineColor)){
			String lineColorValue = null;
			// With a ";" list each series takes the colour at its index, and extra series take the
			// last one. For example, "a;b" gives series 2 the colour "b".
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
