/*
 * Holds the card-layout settings of a sub-table and reports the fixed render type "multicolumn"
 * whatever its fields hold. template and css are null-guarded on set, so both always read back as
 * strings. rowSetting is a list of string-to-string maps, and getRowSetting hands out that same
 * live list.
 */
package com.evvalio.bpms.form.engine.buildform.pc.model.setting;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Settings of a sub-table shown as a multi-column card list. template names an HTML template for
 * one record (empty for the built-in layout), rowSetting lists the fields of each row and css is
 * extra style (stored escaped). getRenderType always returns "multicolumn".
 */
public class FormItemSettingMultiColumnModel extends AbstFormItemSettingModel {

	private String template = "";
	private String css = "";
	private List<Map<String, String>> rowSetting = new ArrayList<Map<String, String>>();

	public String getTemplate() {
		return template;
	}

	public void setTemplate(String template) {
		this.template = template == null ? "" : template;
	}

	public String getCss() {
		return css;
	}

	public void setCss(String css) {
		this.css = css == null ? "" : css;
	}

	public List<Map<String, String>> getRowSetting() {
		return rowSetting;
	}

	/**
	 * No null guard here, unlike the string setters, so null replaces the empty list.
	 */
	public void setRowSetting(List<Map<String, String>> rowSetting) {
		this.rowSetting = rowSetting;
	}

	@Override
	public String getRenderType() {
		return "multicolumn";
	}
}
