/*
 * Funnel chart report. It shares pie data loading, the pie statement, pie sub-chart building and
 * pie Excel export, and draws into the fixed DW_Report_Div container. Per series it copies the
 * layout keys, sort order, alignment and gap from the design option onto the series option. Per
 * data item it copies style values chosen by node, series and data index.
 */
package com.evvalio.bpms.dw.exec.component.chartReport;

import com.evvalio.bpms.dw.exec.component.AbstractChartsReport;
import com.evvalio.bpms.dw.exec.component.DataView;
import com.evvalio.bpms.dw.exec.data.DataSourceEngine;
import com.evvalio.bpms.server.UserContext;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class FunnelReport extends AbstractChartsReport {

	public FunnelReport(UserContext me) {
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
		
		// Each layout key is read from the top level of the design option, and the values are
		// written below.
		String width = getStringByPath(getOpt, new String[]{"width"});
		String height = getStringByPath(getOpt, new String[]{"height"});
		String top = getStringByPath(getOpt, new String[]{"top"});
		String left = getStringByPath(getOpt, new String[]{"left"});
		
		String bottom = getStringByPath(getOpt, new String[]{"bottom"});
		String gap = getStringByPath(getOpt, new String[]{"gap"});
		
		String funnelAlign = getStringByPath(getOpt, new String[]{"funnelAlign"});
		
		String sort = getStringByPath(getOpt, new String[]{"sort"});
		
		softPutVal(setOpt,"width",width);
		softPutVal(setOpt,"height",height);
		softPutVal(setOpt,"top",top);
		softPutVal(setOpt,"left",left);
		softPutVal(setOpt,"bottom",bottom);
		softPutVal(setOpt,"sort",sort);
		// gap is always written, unlike the other keys. It must be all digits; otherwise it is 2.
		// For example, "10" gives 10, while "1.5", "-3", "" or null give 2.
		setOpt.put("gap",gap!=null&&gap.matches("^[0-9]+$")?Integer.parseInt(gap):2);
		softPutVal(setOpt,"funnelAlign",funnelAlign);
	}
	@Override
	protected void buildingPutDataParam(JSONObject setOpt, JSONObject getOpt,
			JSONObject option, int nodeIndex, int seriesIndex, int dataIndex){
		// Per-item style is taken from the design's style object, using the node, series and data
		// positions to pick each value.
		if(getOpt.getJSONObject("style")!=null){
			setOpt.putAll(copyEachParamArray(getOpt.getJSONObject("style"),nodeIndex,seriesIndex,dataIndex));
		}
	}

	@Override
	protected JSONObject buildSubDataAndChart( JSONObject set) {
		// Funnel data is assembled the same way as pie data.
		return this.buildPieDataAndChart(set);
	}
	
	@Override
	public JSONArray getChartExcelDatas(){
		return this.getPieExcelDatas();
	}
}
