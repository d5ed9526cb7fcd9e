/*
 * Provides the default display settings shared by the grid form item models, while subclasses add
 * their own sizing and colour fields. Every value is a mutable bean property with a default, so a
 * freshly built instance already carries a complete set of settings.
 */
package com.evvalio.bpms.form.engine.buildform.pc.model.setting;

public class AbstFormItemSettingModel {
	/**
	 * Sizes are strings so they can hold percentages such as "90%" as well as bare numbers.
	 */
	private String dlgWidth    = "90%";
	private String dlgHeight    = "90%";
	/**
	 * Both subclasses override getRenderType with a fixed value, so this field is read only
	 * through instances of this base class itself.
	 */
	private String renderType    = "";
	private String gridStyle    = "thin";
	private String gridOpenMode = "dialog";
	private String gridSideWidth = "80%";
	/**
	 * Kept as the string "false", unlike displayTitle, which is a real boolean.
	 */
	private String gridSideMode    = "false";
	private boolean displayTitle = false;
	private String mobileRenderClass = "";
	private String renderClass = "";
	
	public String getMobileRenderClass() {
		return mobileRenderClass;
	}
	public void setMobileRenderClass(String mobileRenderClass) {
		this.mobileRenderClass = mobileRenderClass;
	}
	public String getRenderClass() {
		return renderClass;
	}
	public void setRenderClass(String renderClass) {
		this.renderClass = renderClass;
	}
	public boolean isDisplayTitle() {
		return displayTitle;
	}
	public void setDisplayTitle(boolean displayTitle) {
		this.displayTitle = displayTitle;
	}
	public String getGridSideMode() {
		return gridSideMode;
	}
	public void setGridSideMode(String gridSideMode) {
		this.gridSideMode = gridSideMode;
	}
	public String getGridSideWidth() {
		return gridSideWidth;
	}
	public void setGridSideWidth(String gridSideWidth) {
		this.gridSideWidth = gridSideWidth;
	}
	public String getGridOpenMode() {
		return gridOpenMode;
	}
	public void setGridOpenMode(String gridOpenMode) {
		this.gridOpenMode = gridOpenMode;
	}
	public String getGridStyle() {
		return gridStyle;
	}
	public void setGridStyle(String gridStyle) {
		this.gridStyle = gridStyle;
	}
	public String getDlgWidth() {
		return dlgWidth;
	}
	public void setDlgWidth(String dlgWidth) {
		this.dlgWidth = dlgWidth;
	}
	public String getDlgHeight() {
		return dlgHeight;
	}
	public void setDlgHeight(String dlgHeight) {
		this.dlgHeight = dlgHeight;
	}
	public String getRenderType() {
		return renderType;
	}
	public void setRenderType(String renderType) {
		this.renderType = renderType;
	}
	
}
