/*
 * Holds the global data-view configuration as maps keyed by id: layouts, buttons, behaviors, view
 * categories and chart reports. It also keeps a map from a key to a list of templates, and a tab
 * index. Every map field starts null, so the matching setter must run before any by-id lookup, or
 * the lookup throws NullPointerException. XML_NAME and CUSTOM_XML_NAME are two file paths under
 * the config root; this class stores the paths but reads no file itself.
 */
package com.evvalio.bpms.dw.design.model;

import com.evvalio.bpms.commons.mvc.model.PlatformMetaModelBean;
import com.evvalio.bpms.dw.exec.config.global.GlobalBehavior;
import com.evvalio.bpms.dw.exec.config.global.GlobalButton;
import com.evvalio.bpms.dw.exec.config.global.GlobalChartReport;
import com.evvalio.bpms.dw.exec.config.global.GlobalDataViewCategory;
import com.evvalio.bpms.dw.exec.config.global.GlobalLayout;
import com.evvalio.bpms.dw.exec.config.global.GlobalTemplate;
import com.evvalio.bpms.server.conf.ConfigConst;

import java.util.HashMap;
import java.util.List;

public class DWConfigModel extends PlatformMetaModelBean {
	private static final long serialVersionUID = 1L;
	
	public static final String XML_NAME = ConfigConst.DIR_CONFIG_ROOT + "aws-dw.xml";
	public static final String CUSTOM_XML_NAME = ConfigConst.DIR_CONFIG_ROOT + "aws-dw-extend.xml";
	private HashMap<String,GlobalLayout> layouts;		//布局
	private HashMap<String,GlobalButton> buttons;		//自定义按钮
	private HashMap<String,GlobalBehavior> behaviors;	//自定义行为
	private HashMap<String,GlobalDataViewCategory> viewcategory;	//视图分类
	private HashMap<String,GlobalChartReport> chartReport;
	private HashMap<String,List<GlobalTemplate>> templates;			//映射
	/**
	 * Stays -1 until setShowTap is called; nothing here checks its range.
	 */
	private int              showTap = -1;						//加载试点默认显示tap页号
	
	public HashMap getViewcategory() {
		return viewcategory;
	}
	/**
	 * The raw-typed setters accept any HashMap, so only String keys with the matching Global*
	 * values keep the typed lookups below from failing with ClassCastException when an entry is
	 * read.
	 */
	public void setViewcategory(HashMap viewcategory) {
		this.viewcategory = viewcategory;
	}
	public HashMap getBehaviors() {
		return behaviors;
	}
	public void setBehaviors(HashMap behaviors) {
		this.behaviors = behaviors;
	}
	public HashMap getLayouts() {
		return layouts;
	}
	public void setLayouts(HashMap views) {
		this.layouts = views;
	}
	public HashMap getButtons() {
		return buttons;
	}
	public void setButtons(HashMap buttons) {
		this.buttons = buttons;
	}
	public int getShowTap() {
		return showTap;
	}
	public void setShowTap(int showTap) {
		this.showTap = showTap;
	}
	
	/**
	 * Each lookup is a single HashMap get: an unknown id gives null, and a null id is looked up as
	 * the null key.
	 */
	public GlobalBehavior getBehaviorById(String id){
		return behaviors.get(id);
	}
	
	public GlobalButton getButtonById(String id){
		return buttons.get(id);
	}
	
	/**
	 * Reads from layouts, since there is no separate view map, so the ids passed here are layout
	 * ids.
	 */
	public GlobalLayout getViewById(String id){
		return layouts.get(id);
	}
	
	public GlobalDataViewCategory getViewCategoryById(String id){
		return viewcategory.get(id);
	}
	
	public HashMap<String, GlobalChartReport> getChartReport() {
		return chartReport;
	}
	public void setChartReport(HashMap<String, GlobalChartReport> chartReport) {
		this.chartReport = chartReport;
	}
	public HashMap<String, List<GlobalTemplate>> getTemplates() {
		return templates;
	}
	public void setTemplates(HashMap<String, List<GlobalTemplate>> templates) {
		this.templates = templates;
	}
}
