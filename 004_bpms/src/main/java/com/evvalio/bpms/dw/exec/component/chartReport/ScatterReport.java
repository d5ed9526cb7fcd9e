/*
 * Renders a scatter chart report whose data, SQL statement and Excel export come from the
 * base-class pie and scatter builders. settingScriptHTML emits one script tag per distinct map
 * file named by the data settings. buildingPutVal fills each series option from its settings,
 * choosing a map or two-dimensional coordinate system and a symbol size.
 */
package com.evvalio.bpms.dw.exec.component.chartReport;

import com.evvalio.bpms.dw.exec.component.AbstractChartsReport;
import com.evvalio.bpms.dw.exec.component.DataView;
import com.evvalio.bpms.dw.exec.data.DataSourceEngine;
import com.evvalio.bpms.server.UserContext;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class ScatterReport extends AbstractChartsReport{
	
	public ScatterReport(UserContext me) {
		super(me);
	}

	@Override
	public String getChartDesignHTML() {
		return null;
	}

	@Override
	public JSONObject getData() {
		// Data is fetched through the same base-class path as the pie chart.
		return getPieData();
	}
	
	@Override
	public String settingScriptHTML() {
		StringBuilder html=new StringBuilder();
		JSONArray nodes=getArrayByPath(this.getChartSetting(),"chartDataSet","dataSetting");
		if(nodes!=null) {
			Map<String,Boolean> noRepeatMap=new HashMap<String,Boolean>();
			for(int i=0,size=nodes.size();i<size;i++) {
				JSONObject geo=nodes.getJSONObject(i);
				// The path comes from the node, else from its coordinateData, else the bundled
				// china.js default.
				String mapJsPath=geo.getString("mapJSPath");
				if(mapJsPath==null) {
					mapJsPath=this.getStringByPath(geo, "coordinateData","mapJSPath");
				}
				mapJsPath=mapJsPath==null?"../commons/js/jquery/scripts/ui/echarts/mapJsonJs/china.js":mapJsPath;
				// Deduplicating by path keeps several series over one map from loading its script
				// more than once.
				if(!noRepeatMap.containsKey(mapJsPath)) {
					html.append("<script type=\"text/javascript\" src=\"").append(mapJsPath).append("\"></script>");
					noRepeatMap.put(mapJsPath, true);
				}
			}
		}else {
			// Without data settings the default map script is still included.
			html.append("<script type=\"text/javascript\" src=\"../commons/js/jquery/scripts/ui/echarts/mapJsonJs/china.js\"></script>");
		}
		return html.toString();
	}

	@Override
	public String toExecString() {
		StringBuilder html=new StringBuilder();
		html.append("<div id=\"DW_Report_Div\" style=\"width:100%;height:100%\"></div>");
		return html.toString();
	}
	
	@Override
	public String getStatement(UserContext me, DataView view,JSONObject condition, DataSourceEngine dse) {
		return getPieStatement(me, view,condition, dse);
	}
	
	@Override
	protected void buildingPutVal(JSONObject setOpt,JSONObject getOpt,JSONObject option,int i,int seriesIndex) {
		// With no target option there is nothing to fill.
		if(setOpt==null) {return;}
		String coordinateSystem=getOpt.getString("coordinateSystem");
		// Any coordinateSystem other than map, including a missing one, uses the 2D builder.
		if("map".equals(coordinateSystem)) {
			buildMapCoordinateSystem(setOpt,getOpt,option,i,seriesIndex);
		}else {
			build2DCoordinateSystem(setOpt,getOpt,option,i,seriesIndex);
		}
		
		Object symbolSize=getOpt.get("symbolSize");
		if(symbolSize!=null) {
			// A string or number is copied as is. Arrays and objects are re-parsed, so setOpt gets its own
			// copy rather than sharing getOpt's. Other types are not copied.
			if(symbolSize instanceof String || symbolSize instanceof Number) {
				setOpt.put("symbolSize", symbolSize);
			}else if(symbolSize instanceof JSONArray){
				setOpt.put("symbolSize", JSONArray.parseArray(symbolSize.toString()));
			}else if(symbolSize instanceof JSONObject){
				setOpt.put("symbolSize", JSONObject.parseObject(symbolSize.toString()));
			}
		}else {
			// Default symbol size when the settings give none.
			setOpt.put("symbolSize",16);
		}
	}

	@Override
	protected JSONObject buildSubDataAndChart(JSONObject set) {
		return buildScatterDataAndChart(set);
	}
	
	@Override
	public JSONArray getChartExcelDatas() {
		return getScatterExcelDatas();
	}
}
