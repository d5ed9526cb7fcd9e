/*
 * Adds ECharts plug-in components to a chart option from a per-plug-in settings object.
 * buildPlugInsOption hands each key of the base settings to a builder. The dataZoom and visualMap
 * builders match each entry's applyNode text against series keys of the form seriesName@index from
 * dataSetting. Each starts from a copy of the matching array in the shared defaultConfig and
 * writes its result into option. Keys other than the five handled are ignored.
 */
package com.evvalio.bpms.dw.exec.component.chartReport;

import com.evvalio.bpms.dw.exec.component.AbstractChartsReport;
import com.evvalio.bpms.util.UtilString;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ReportPlugin {
	
	/**
	 * Read-only here; supplies base arrays that each builder copies before adding to them.
	 */
	private JSONObject defaultConfig;
	
	public ReportPlugin(JSONObject defaultConfig) {
		this.defaultConfig=defaultConfig;
	}

	public void buildPlugInsOption(JSONObject baseOpt,JSONObject option,JSONArray dataSetting) {
		for(Map.Entry<String,Object> entry:baseOpt.entrySet()) {
			// Every value must be a JSONObject; any other type fails the cast.
			JSONObject params=(JSONObject)entry.getValue();
			switch(entry.getKey()) {
				case "dataZoom":
					buildDataZoom(params,option,dataSetting);
					break;
				case "visualMap":
					buildVisualMap(params,option,dataSetting);
					break;
				case "timeline":
					buildTimeLine(params,option,dataSetting);
					break;
				case "brush":
					buildBrush(params,option,dataSetting);
					break;
				case "graphic":
					buildGraphic(params,option,dataSetting);
					break;
			}
		}
	}
	
	private void buildDataZoom(JSONObject setDataZoom,JSONObject option,JSONArray dataSetting) {
		JSONArray zoomBase=defaultConfig.getJSONArray("dataZoom");
		int count=0;
		for(Map.Entry<String,Object> entry:setDataZoom.entrySet()) {
			JSONObject dataZoomDatas=(JSONObject)entry.getValue();
			JSONObject dataZoom=dataZoomDatas.getJSONObject("dataZoom");

			String applyNode=dataZoomDatas.getString("applyNode");
			if(UtilString.isEmpty(applyNode))continue;
			JSONArray datazoomxIndex=new JSONArray();
			for(int i=0,size=dataSetting.size();i<size;i++) {
				// Matching is by substring: with seriesName Sales at position 0, an applyNode
				// containing Sales@0 selects index 0.
				String nameID=dataSetting.getJSONObject(i).getString("seriesName")+"@"+i;
				if(applyNode.indexOf(nameID)>-1) {
					datazoomxIndex.add(i);
				}
			}
			// Entries that select no series add nothing and leave option untouched.
			if(datazoomxIndex.size()==0)continue;
			JSONArray zoomArray=null;
			if(zoomBase!=null) {
				// The base array is copied through a JSON round trip, so adding to it leaves
				// defaultConfig unchanged.
				zoomArray=JSONArray.parseArray(zoomBase.toJSONString());
			}else {
				zoomArray=new JSONArray();
			}
			// The null check avoids unboxing a missing flag; slider and inside can both be on,
			// giving two zoom components over the same axes.
			if(dataZoom!=null&&dataZoom.getBoolean("slider")!=null&&dataZoom.getBoolean("slider")) {
				JSONObject jo=new JSONObject();
				AbstractChartsReport.hardPutVal(jo, "start", dataZoom.getString("start"));
				AbstractChartsReport.hardPutVal(jo, "end", dataZoom.getString("end"));
				AbstractChartsReport.hardPutVal(jo, "width", dataZoom.getString("width"));
				AbstractChartsReport.hardPutVal(jo, "height", dataZoom.getString("height"));
				AbstractChartsReport.hardPutVal(jo, "left", dataZoom.getString("left"));
				AbstractChartsReport.hardPutVal(jo, "bottom", dataZoom.getString("bottom"));
				AbstractChartsReport.hardPutVal(jo, "right", dataZoom.getString("right"));
				AbstractChartsReport.hardPutVal(jo, "top", dataZoom.getString("top"));
				jo.put("type", "slider");
				jo.put("xAxisIndex", datazoomxIndex);
				zoomArray.add(jo);
			}
			if(dataZoom!=null&&dataZoom.getBoolean("inside")!=null&&dataZoom.getBoolean("inside")) {
				JSONObject jo=new JSONObject();
				jo.put("type", "inside");
				jo.put("xAxisIndex", datazoomxIndex);
				zoomArray.add(jo);
			}
			if(zoomArray.size()>0) {
				// The first non-empty result replaces any dataZoom already in option; later
				// entries append, each bringing its own copy of the base array.
				if(count==0) {
					option.put("dataZoom", zoomArray);
				}else {
					option.getJSONArray("dataZoom").addAll(zoomArray);
				} 
				count++;
			}else if(count==0) {
				option.remove("dataZoom");
			}
		}
	}
	
	private void buildVisualMap(JSONObject visualParams,JSONObject option,JSONArray dataSetting) {
		JSONArray visualMapBase=defaultConfig.getJSONArray("visualMap");
		int count=0;
		for(Map.Entry<String,Object> entry:visualParams.entrySet()) {
			JSONObject plugIn=(JSONObject)entry.getValue();
			
			String applyNode=plugIn.getString("applyNode");
			if(UtilString.isEmpty(applyNode))continue;
			List<Integer> nodeIndexs=new ArrayList<Integer>();
			for(int i=0,size=dataSetting.size();i<size;i++) {
				String nameID=dataSetting.getJSONObject(i).getString("seriesName")+"@"+i;
				if(applyNode.indexOf(nameID)>-1) {
					nodeIndexs.add(i);
				}
			}
			if(nodeIndexs.size()==0)continue;
			
			JSONArray plugInArray=null;
			if(visualMapBase!=null) {
				plugInArray=JSONArray.parseArray(visualMapBase.toJSONString());
			}else {
				plugInArray=new JSONArray();
			}

			// Series positions in option can differ from dataSetting positions, so each series'
			// DWReportNodeIndex maps it back to its node; nodeIndexs [0] and series 2 tagged with
			// node 0 give seriesIndex [2].
			JSONArray seriesIndex=new JSONArray();
			JSONArray series=option.getJSONArray("series");
			for(int j=0,sizej=series.size();j<sizej;j++) {
				// Each series in option must carry DWReportNodeIndex, since a missing value cannot
				// unbox to int.
				int nodeIndx=series.getJSONObject(j).getInteger("DWReportNodeIndex");
				for(Integer m:nodeIndexs) {
					if(nodeIndx==m) {
						seriesIndex.add(j);
					}
				}
				
			}
			// The settings entry itself is modified and placed in the output, so it is shared
			// between visualParams and option.
			plugIn.put("seriesIndex", seriesIndex);
			plugIn.put("calculable", true);
			plugInArray.add(plugIn);

			if(plugInArray.size()>0) {
				if(count==0) {
					option.put("visualMap", plugInArray);
				}else {
					option.getJSONArray("visualMap").addAll(plugInArray);
				} 
				count++;
			}else {
				option.remove("visualMap");
			}
		}
	}
	private void buildGraphic(JSONObject params,JSONObject option,JSONArray dataSetting) {
		
	}
	private void buildBrush(JSONObject params,JSONObject option,JSONArray dataSetting) {
		
	}
	private void buildTimeLine(JSONObject params,JSONObject option,JSONArray dataSetting) {
		
	}
	
}
