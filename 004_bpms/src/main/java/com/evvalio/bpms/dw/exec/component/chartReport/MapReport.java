/*
 * Map chart report. It shares pie data loading and statement, and uses the map helpers for
 * sub-chart data and Excel export. settingScriptHTML emits one script tag for each distinct map
 * file named by the design nodes, defaulting to the China map. Per series it builds the map
 * coordinate system. After the series are built, buildOtherOption colours every data item of each
 * series from the coordinate data of the node its geoIndex points to.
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

public class MapReport extends AbstractChartsReport {

	public MapReport(UserContext me) {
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
		// The design nodes are read from chartDataSet.dataSetting.
		JSONArray nodes = getArrayByPath( this.getChartSetting(), new String[]{"chartDataSet","dataSetting"});
		
		if(nodes!=null){
			Map<String,Boolean> noRepeatMap = new HashMap<String,Boolean>();
			int size = nodes.size();
			for(int i=0;i<size;i++){
				JSONObject geo = nodes.getJSONObject(i);
				// The map path is looked up in order: the node's own mapJSPath, then
				// coordinateData.mapJSPath, then the bundled China map.
				String mapJsPath = geo.getString("mapJSPath");
				if(mapJsPath==null){
					mapJsPath = getStringByPath(geo, new String[]{"coordinateData","mapJSPath"});
				}
				mapJsPath = mapJsPath==null?"../commons/js/jquery/scripts/ui/echarts/mapJsonJs/china.js":mapJsPath;
				//地图js不能重复引入，只允许引入一次
				if(!noRepeatMap.containsKey(mapJsPath)){
					html.append("<script type=\"text/javascript\" src=\"").append(mapJsPath).append("\"></script>");
					noRepeatMap.put(mapJsPath, true);
				}
			}
		}else {
			//没有任何数据则显示中国地图
			html.append("<script type=\"text/javascript\" src=\"../commons/js/jquery/scripts/ui/echarts/mapJsonJs/china.js\"></script>");
		}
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
		if(setOpt==null){
			return;
		}
		// A null target skips the map coordinate system.
		buildMapCoordinateSystem(setOpt,getOpt,option, nodeIndex, seriesIndex);
	}
	@Override
	protected void buildOtherOption(JSONArray dataSetting,JSONObject optionset){
		int sizet = dataSetting.size();
		String color = "#97d9ff";
		for(int i=0;i<sizet;i++){
			JSONObject node = dataSetting.getJSONObject(i);
			JSONArray series = optionset.getJSONArray("series" );
			int sizej = series.size() ;
			for(int j=0;j<sizej;j++){
				JSONObject serie = series.getJSONObject(j);
				
				if(serie !=null &&serie .getInteger("DWReportNodeIndex")==i){
					//设置颜色信息
					int geoIndex = serie .getInteger("geoIndex");
					// geoIndex indexes into dataSetting, not into the series array. The colour
					// comes from that node's coordinateData.
					JSONObject coor = dataSetting.getJSONObject(geoIndex).getJSONObject("coordinateData");
					if(coor != null){
						color = coor.getString("color")==null?color:coor.getString("color") ;
					}
					JSONArray data =serie .getJSONArray("data");
					if(data !=null){
						int sizem = data.size();
						for(int m=0;m<sizem;m++){
							// Each data item gets the colour at itemStyle.normal.color.
							setStringByPath(data.getJSONObject(m), color, new String[]{"itemStyle","normal","color"});
						}
					}
				}
			}
		}
	}
	@Override
	protected JSONObject buildSubDataAndChart( JSONObject set) {
		return this.buildMapDataAndChart(set);
	}

	@Override
	public JSONArray getChartExcelDatas(){
		return this.getMapExcelDatas();
	}

}
