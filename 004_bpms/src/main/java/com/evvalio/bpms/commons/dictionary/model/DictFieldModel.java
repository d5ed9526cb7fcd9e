/*
 * Holds the settings of one dictionary field as plain properties; nothing is checked or derived,
 * so each getter returns exactly what was last set, or the default.
 */
package com.evvalio.bpms.commons.dictionary.model;

/**
 * 数据字典的一个字段：数据源中的字段名、回填到表单的目标字段、显示标题、宽度、
 * 显示组件及是否隐藏、是否作为过滤条件、是否精确匹配。对应字典文件中的&lt;field&gt;节点。
 */
public class DictFieldModel {

	private String name = "";// 数据源字段名
	private String targetName = "";// 回填的目标字段名
	private String nameType = "";// 字段类型
	private String title = "";// 显示标题
	private String width = "";// 列宽
	/**
	 * Unlike the other text fields, uicomponent and uiref have no initial value and stay null
	 * until set, so callers must check for null.
	 */
	private String uicomponent;// 条件显示组件
	private String uiref;// 组件的参考值
	/**
	 * All three flags start false, so a new field is shown, is not a filter and is not matched
	 * exactly.
	 */
	private boolean hidden = false;// 是否隐藏
	private boolean filter = false;// 是否过滤条件
	private boolean exact = false;// 过滤时是否精确匹配
	private String DWID = "";// 组件引用的数据窗口id

	public DictFieldModel() {
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTargetName() {
		return targetName;
	}

	public void setTargetName(String targetName) {
		this.targetName = targetName;
	}

	public String getNameType() {
		return nameType;
	}

	public void setNameType(String nameType) {
		this.nameType = nameType;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getWidth() {
		return width;
	}

	public void setWidth(String width) {
		this.width = width;
	}

	public String getUicomponent() {
		return uicomponent;
	}

	public void setUicomponent(String uicomponent) {
		this.uicomponent = uicomponent;
	}

	public String getUiref() {
		return uiref;
	}

	public void setUiref(String uiref) {
		this.uiref = uiref;
	}

	public boolean isHidden() {
		return hidden;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public boolean isFilter() {
		return filter;
	}

	public void setFilter(boolean filter) {
		this.filter = filter;
	}

	public boolean isExact() {
		return exact;
	}

	public void setExact(boolean exact) {
		this.exact = exact;
	}

	/**
	 * Bean introspection keeps an all-capitals name as is, so the property behind getDWID and
	 * setDWID is DWID, not dWID.
	 */
	public String getDWID() {
		return DWID;
	}

	public void setDWID(String DWID) {
		this.DWID = DWID;
	}

}
