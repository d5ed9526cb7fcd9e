/*
 * Builds legend JSON from an optional position, text style and item names, leaving out properties
 * that were not set.
 */
package com.evvalio.bpms.commons.echarts.model;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * ECharts的图例(legend)
 */
public class Legend {

	private String x;

	private String y;

	private TextStyle textStyle;

	private final List<String> data = new ArrayList<String>();

	/**
	 * 水平位置，例如left、center、right
	 */
	public void setX(String x) {
		this.x = x;
	}

	/**
	 * 垂直位置，例如top、middle、bottom
	 */
	public void setY(String y) {
		this.y = y;
	}

	public void setTextStyle(TextStyle textStyle) {
		this.textStyle = textStyle;
	}

	/**
	 * 图例项的名称，与系列的name对应，可直接添加
	 */
	public List<String> getData() {
		// Returns the live list, so items added to it appear in later getJson output.
		return this.data;
	}

	/**
	 * 选项对象，未设置的属性不输出
	 */
	public JSONObject getJson() {
		JSONObject jo = new JSONObject(true);
		if (this.x != null) {
			jo.put("x", this.x);
		}
		if (this.y != null) {
			jo.put("y", this.y);
		}
		if (this.textStyle != null) {
			jo.put("textStyle", this.textStyle.getJson());
		}
		// A copy is written, so the returned JSON is not affected by later changes to the legend's
		// list.
		jo.put("data", new ArrayList<String>(this.data));
		return jo;
	}
}
