/*
 * Describes one registered form component: its id, display texts, group, icon and implementation
 * class, plus the reflected constructor FormUIManager uses to create instances. It also holds
 * flags for which design options and environments the component supports.
 * FormUIManager.registerPlugin fills it field by field, and callers read it back through the
 * getters.
 */
package com.evvalio.bpms.ui.base;

import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.form.design.constant.FormRuleControlEnum;

import java.lang.reflect.Constructor;
import java.util.HashSet;
import java.util.Set;

/**
 * 表单组件模型
 * 
 */
public class UIComponentModel {
	
	private String id;
	private String title;
	private String implementsClass;
	private String desc;
	private String groupName;
	/**
	 * Constructor taking a UIContext, resolved at registration; null when no implementation class
	 * is named.
	 */
	private java.lang.reflect.Constructor cons;
	private String icon;
	/**
	 * Every capability flag defaults to true except isSetDisplayRule, so a model built without
	 * setters offers every option except display rules.
	 */
	private boolean isSetting = true;//组件是否有设置属性
	private boolean isSetColumnWidth = true;//设置列
	private boolean isSetExtendCode = true;//设置扩展
	private boolean isSetAltText = true;//设置提示
	private boolean isSupportGrid = true;//是否支持子表
	private boolean isSupportMobile = true;//是否支持移动端
	private boolean isSetDisplayRule = false; //是否支持控制数据和表单胡呢关联的显示隐藏
	/**
	 * Starts empty rather than null. setSupportRuleControl stores the given set itself, so later
	 * changes to that set show here.
	 */
	private Set<FormRuleControlEnum> supportRuleControl = new HashSet<>(); //支持的表单属性
	
	
	
	private AppContext appContext;
	
	
	public Set<FormRuleControlEnum> getSupportRuleControl() {
		return supportRuleControl;
	}
	public void setSupportRuleControl(Set<FormRuleControlEnum> supportRuleControl) {
		this.supportRuleControl = supportRuleControl;
	}
	public boolean isSetDisplayRule() {
		return isSetDisplayRule;
	}
	public void setSetDisplayRule(boolean isSetDisplayRule) {
		this.isSetDisplayRule = isSetDisplayRule;
	}
	public boolean isSupportMobile() {
		return isSupportMobile;
	}
	public void setSupportMobile(boolean isSupportMobile) {
		this.isSupportMobile = isSupportMobile;
	}
	/**
	 * isSetting and getSetting read the same field.
	 */
	public boolean isSetting() {
		return isSetting;
	}
	/**
	 * setSetColumnWidth and setColumnWidth both write the same flag, as do setSetExtendCode and
	 * setExtendCode; FormUIManager uses the shorter forms.
	 */
	public void setSetColumnWidth(boolean isSetColumnWidth) {
		this.isSetColumnWidth = isSetColumnWidth;
	}
	public void setSetExtendCode(boolean isSetExtendCode) {
		this.isSetExtendCode = isSetExtendCode;
	}
	public AppContext getAppContext() {
		return appContext;
	}
	public void setAppContext(AppContext appContext) {
		this.appContext = appContext;
	}
	public boolean isSupportGrid() {
		return isSupportGrid;
	}
	public void setSupportGrid(boolean isSupportGrid) {
		this.isSupportGrid = isSupportGrid;
	}
	public boolean isSetAltText() {
		return isSetAltText;
	}
	public void setSetAltText(boolean setAlt) {
		isSetAltText = setAlt;
	}
	public boolean isSetExtendCode() {
		return isSetExtendCode;
	}
	public void setExtendCode(boolean isSetExtendCode) {
		this.isSetExtendCode = isSetExtendCode;
	}
	public boolean isSetColumnWidth() {
		return isSetColumnWidth;
	}
	public void setColumnWidth(boolean isSetColumnWidth) {
		this.isSetColumnWidth = isSetColumnWidth;
	}
	public String getIcon() {
		return icon;
	}
	public void setIcon(String icon) {
		this.icon = icon;
	}
	public java.lang.reflect.Constructor getCons() {
		return cons;
	}
	public void setCons(java.lang.reflect.Constructor cons) {
		this.cons = cons;
	}
	public void setSetting(boolean setting) {
		this.isSetting = setting;
	}
	public boolean getSetting() {
		return isSetting;
	}
	public String getGroupName() {
		return groupName;
	}
	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}
	/**
	 * getDesc, getImplementsClass and getTitle replace a null field with "" on first read, so they
	 * never return null. FormUIManager relies on this when it compares the class name with "".
	 */
	public String getDesc() {
		if(this.desc == null) this.desc = "";
		return desc;
	}
	public void setDesc(String desc) {
		this.desc = desc;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getImplementsClass() {
		if(this.implementsClass == null) this.implementsClass = "";
		return implementsClass;
	}
	public void setImplementsClass(String implementsClass) {
		this.implementsClass = implementsClass;
	}
	public String getTitle() {
		if(this.title == null) this.title = "";
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	
}
