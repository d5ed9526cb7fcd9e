/*
 * Holds the size and optional header markup of a plain grid, and reports its render type as the
 * fixed string "common" whatever the fields hold. width and height default to "100%" and "400",
 * and only headerHtml is null-guarded on set.
 */
package com.evvalio.bpms.form.engine.buildform.pc.model.setting;

/**
 * Settings of a sub-table shown as a plain (common) grid. getRenderType always returns "common",
 * which is also what an empty grid setting falls back to; headerHtml is an optional custom header.
 */
public class FormItemSettingCommonGridModel extends AbstFormItemSettingModel {

	private String width = "100%";
	private String height = "400";
	private String headerHtml = "";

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

	public String getHeaderHtml() {
		return headerHtml;
	}

	public void setHeaderHtml(String headerHtml) {
		this.headerHtml = headerHtml == null ? "" : headerHtml;
	}

	@Override
	public String getRenderType() {
		return "common";
	}
}
