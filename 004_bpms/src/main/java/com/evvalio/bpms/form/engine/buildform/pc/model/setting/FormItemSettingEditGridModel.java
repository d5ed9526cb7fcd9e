/*
 * Extends the shared form-item settings with the sizing, sorting, freezing and colour options of
 * an editable grid, and pins its render type to "grid". The colour lists hold maps of string
 * pairs. A main method builds a sample instance and prints it as JSON with fastjson.
 */
package com.evvalio.bpms.form.engine.buildform.pc.model.setting;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FormItemSettingEditGridModel extends AbstFormItemSettingModel {

	/**
	 * Width defaults to a percentage while height defaults to a bare number, and both are kept as
	 * text.
	 */
	private String width    = "100%";
	private String height   = "400";
	private String grouping = "";
	private String addSort = "bottom";
	private String sort     = "";
	private String multiheader     = "";
	
	/**
	 * Its accessors are isWrap() and setWrap(), so under JavaBeans naming the property is exposed
	 * as wrap rather than isWrap.
	 */
	private boolean isWrap          = false;
	private boolean columnResizable = false;
	
	/**
	 * No range check is made, so any int, including a negative one, is stored as given.
	 */
	private int freezeCols            = 0;

	private List<Map<String, String>> fontColor = new ArrayList<Map<String,String>>();
	private List<Map<String, String>> colColor = new ArrayList<Map<String,String>>();
	
	/**
	 * Ignores the inherited renderType field, so setRenderType has no effect on what this getter
	 * or getter-based serialization reports.
	 */
	@Override
	public String getRenderType() {
		return "grid";
	}

	public boolean isWrap() {
		return isWrap;
	}
	public void setWrap(boolean isWrap) {
		this.isWrap = isWrap;
	}
	public boolean isColumnResizable() {
		return columnResizable;
	}
	public void setColumnResizable(boolean columnResizable) {
		this.columnResizable = columnResizable;
	}
	public int getFreezeCols() {
		return freezeCols;
	}
	public void setFreezeCols(int freezeCols) {
		this.freezeCols = freezeCols;
	}
	public String getWidth() {
		return width;
	}
	public void setWidth(String width) {
		this.width = width;
	}
	public String getHeight() {
		return height;
	}
	public void setHeight(String height) {
		this.height = height;
	}
	public String getGrouping() {
		return grouping;
	}
	public void setGrouping(String grouping) {
		this.grouping = grouping;
	}
	public String getSort() {
		return sort;
	}
	public void setSort(String sort) {
		this.sort = sort;
	}
	public List<Map<String, String>> getFontColor() {
		return fontColor;
	}
	public void setFontColor(List<Map<String, String>> fontColor) {
		this.fontColor = fontColor;
	}
	public List<Map<String, String>> getColColor() {
		return colColor;
	}
	public void setColColor(List<Map<String, String>> colColor) {
		this.colColor = colColor;
	}
	public String getAddSort() {
		return addSort;
	}

	public String getMultiheader() {
		return multiheader;
	}

	public void setMultiheader(String multiheader) {
		this.multiheader = multiheader;
	}

	public void setAddSort(String addSort) {
		this.addSort = addSort;
	}
	public static void main(String[] args) {
		FormItemSettingEditGridModel m = new FormItemSettingEditGridModel();
		m.setRenderType("grid");
		List<Map<String, String>> fontColor  = new ArrayList<Map<String,String>>();
		Map<String, String> fontColor1 = new HashMap<String, String>();
		fontColor1.put("F1", "#eeeeee");
		fontColor1.put("F2", "#eeeeee");
		fontColor.add(fontColor1);
		List<Map<String, String>> colColor  = new ArrayList<Map<String,String>>();
		// The same map instance goes into both lists, so changing it later alters both fontColor
		// and colColor.
		colColor.add(fontColor1);
		m.setFontColor(fontColor);
		m.setColColor(colColor);
		// fastjson reads through getters, so the output carries renderType "grid" from the
		// override rather than the value set above.
		String s = JSON.toJSONString(m);
		System.out.println(s);
	}
}
