/*
 * Holds a font size and colour for text and writes only the properties that were set.
 */
package com.evvalio.bpms.commons.echarts.model;

import com.alibaba.fastjson.JSONObject;

/**
 * ECharts的文字样式(textStyle)
 */
public class TextStyle {

	private int fontSize;

	private String color;

	public void setFontSize(int fontSize) {
		this.fontSize = fontSize;
	}

	public void setColor(String color) {
		this.color = color;
	}

	/**
	 * 选项对象，未设置的属性不输出
	 */
	public JSONObject getJson() {
		JSONObject jo = new JSONObject(true);
		// A size of 0, which is the default, or a negative size counts as unset and is omitted.
		if (this.fontSize > 0) {
			jo.put("fontSize", this.fontSize);
		}
		if (this.color != null) {
			jo.put("color", this.color);
		}
		return jo;
	}
}
