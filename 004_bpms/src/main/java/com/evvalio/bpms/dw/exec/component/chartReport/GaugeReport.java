/*
 * Gauge chart report. It shares pie data loading, statement, sub-chart building and Excel export,
 * and draws into the fixed DW_Report_Div container. Per series it copies centre, radius, angles,
 * min, max and splitNumber, applies single-valued style entries, and attaches a JavaScript
 * axis-label formatter. Per data item it applies array-valued style entries indexed by node,
 * series and data position.
 */
package com.evvalio.bpms.dw.exec.component.chartReport;

import com.evvalio.bpms.dw.design.util.FuncCustom;
import com.evvalio.bpms.dw.exec.component.AbstractChartsReport;
import com.evvalio.bpms.dw.exec.component.DataView;
import com.evvalio.bpms.dw.exec.data.DataSourceEngine;
import com.evvalio.bpms.server.UserContext;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class GaugeReport extends AbstractChartsReport {

	public GaugeReport(UserContext me) {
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
			JSONObject option, int nodeIndex, int seriesIndex){
		 // Centre is read as an array and radius as a string, each by its own key.
		 String radius = getStringByPath(getOpt, new String[]{"radius"});
		 JSONArray center = getArrayByPath(getOpt, new String[]{"center"});
		 softPutVal(setOpt,"center",center);
		 softPutVal(setOpt,"radius",radius);
		 
		 String startAngle = getStringByPath(getOpt, new String[]{"startAngle"});
		 String endAngle = getStringByPath(getOpt, new String[]{"endAngle"});
		 String min = getStringByPath(getOpt, new String[]{"min"});
		 String max = getStringByPath(getOpt, new String[]{"max"});
		 String splitNumber = getStringByPath(getOpt, new String[]{"splitNumber"});
		 softPutVal(setOpt,"startAngle",startAngle);
		 softPutVal(setOpt,"endAngle",endAngle);
		 softPutVal(setOpt,"min",min);
		 softPutVal(setOpt,"max",max);
		 // splitNumber falls back to 5 whenever parsing fails. For example, "8" gives 8, while "",
		 // "8.5" or a missing value throw inside parseInt and give 5.
		 try{
			 softPutVal(setOpt,"splitNumber",Integer.parseInt(splitNumber));
		 }catch(Exception e){
			 softPutVal(setOpt,"splitNumber",5);
		 }
		 // Series-level style uses the single-value copy; the per-item pass below uses the array
		 // copy.
		 if(getOpt.getJSONObject("style")!=null){
				setOpt.putAll(copyEachParamOnlySingle(getOpt.getJSONObject("style"),nodeIndex,seriesIndex));
		 }
		 
		 // The formatter replaces any axisLabel already on the series. It rounds labels with more
		 // than two decimals to two places. For example, 3.14159 has its "." at index 1 and 5
		 // fraction digits, so it shows "3.14"; 2.5 and 100 are shown unchanged.
		 JSONObject axisLabel = new JSONObject();
		 axisLabel.put("formatter", new FuncCustom("function(v){var l=(v+\"\").indexOf(\".\"),f=(v+\"\").length-l-1;return l>-1&&f>2?v.toFixed(2):v;}"));
		 setOpt.put("axisLabel", axisLabel);
	}
	@Override
	protected void buildingPutDataParam(JSONObject setOpt, JSONObject getOpt,
			JSONObject option, int nodeIndex, int seriesIndex, int dataIndex){
		if(getOpt.getJSONObject("style")!=null){
			// Style values are chosen per data item from the same style object used for the
			// series.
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
