/*
 * Builds the JSON for one line series, with type fixed to "line" and name left out when unset.
 */
package com.evvalio.bpms.commons.echarts.model;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * ECharts的折线图系列(series，type为line)
 */
public class LineSeries {

	private String name;

	private List<Object> data = new ArrayList<Object>();

	/**
	 * 系列名称，图例按它对应
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * 数据，与类目轴的各项一一对应，空字符串表示该项无数据
	 */
	public void setData(List<Object> data) {
		this.data = data == null ? new ArrayList<Object>() : data;
	}

	/**
	 * 选项对象，可以再加入其它属性
	 */
	public JSONObject getJson() {
		JSONObject jo = new JSONObject(true);
		jo.put("type", "line");
		if (this.name != null) {
			jo.put("name", this.name);
		}
		// The list passed to setData is put here itself, not a copy, so later changes to that list
		// show in this JSON.
		jo.put("data", this.data);
		return jo;
	}
}
