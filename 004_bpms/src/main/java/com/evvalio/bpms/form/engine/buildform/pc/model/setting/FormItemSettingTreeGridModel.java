/*
 * Extends the shared form-item settings with the options of a tree grid: a master column, size,
 * grouping, sort and colour lists. Its render type is fixed to "treegrid" whatever the inherited
 * field holds.
 */
package com.evvalio.bpms.form.engine.buildform.pc.model.setting;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FormItemSettingTreeGridModel extends AbstFormItemSettingModel {
	private String masterColumn = "";
	/**
	 * Defaults to the bare number "800", whereas the editable grid model defaults its width to
	 * "100%".
	 */
	private String width        = "800";
	private String height       = "400";
	private String grouping     = "";
	private String sort         = "";
	
	/**
	 * Setters replace the list reference outright, so a caller's list is shared with this model,
	 * not copied.
	 */
	private List<Map<String, String>> fontColor = new ArrayList<Map<String,String>>();
	private List<Map<String, String>> colColor = new ArrayList<Map<String,String>>();

	public String getMasterColumn() {
		return masterColumn;
	}

	public void setMasterColumn(String masterColumn) {
		this.masterColumn = masterColumn;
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

	/**
	 * setRenderType still writes the inherited field, but this getter never reads it.
	 */
	@Override
	public String getRenderType() {
		return "treegrid";
	}

}
