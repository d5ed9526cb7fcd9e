/*
 * Holds one globally configured toolbar button: id, label, separator flag, width and height as
 * strings, icon, tip, and three event stages (before, execute, after). Each stage is kept twice,
 * as a call name and as script text, in separate fields. The long constructor fills only the call
 * fields; the script fields stay null until their setters run. Accessors store and return values
 * as given, with no checks.
 */
package com.evvalio.bpms.dw.exec.config.global;

public class GlobalButton {

	//id
	private String id;
	
	//标签
	private String label;
	
	//分隔符
	private boolean isseparator;
	
	//宽
	private String width;
	
	//高
	private String height;
	
	//图标
	private String icon;
	
	//提示
	private String tip;
	
	//事件调用方法
	//执行前事件
	private String beforeeventCall;
	
	//execute 事件执行
	private String eventCall;
	
	//执行成功后事件
	private String aftereventCall;
	
	
	//执行前事件
	private String beforeeventScript;
	
	//execute 事件执行
	private String eventScript;
	
	//执行成功后事件
	private String aftereventScript;
		
	/**
	 * beforeevent, event and afterevent go to the matching *Call fields; no script field is set
	 * here.
	 */
	public GlobalButton(String id,String label,boolean isseparator,String width,String height,String icon,String tip,String beforeevent,String event,String afterevent,String security){
		
		this.id = id;
		
		this.label = label;
		
		this.isseparator = isseparator;
		
		this.width = width;
		
		this.height = height;
		
		this.icon = icon;
		
		this.tip = tip;
		
		this.beforeeventCall = beforeevent;
		
		this.eventCall = event;
		
		this.aftereventCall = afterevent;
	}
	
	/**
	 * Leaves every string null and isseparator false, for filling through the setters.
	 */
	public GlobalButton(){
	}

	
	
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Uses a get prefix rather than is for the boolean.
	 */
	public boolean getIsseparator() {
		return isseparator;
	}

	public void setIsseparator(boolean isseparator) {
		this.isseparator = isseparator;
	}

	

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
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

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getTip() {
		return tip;
	}

	public void setTip(String tip) {
		this.tip = tip;
	}

	public String getBeforeeventCall() {
		return beforeeventCall;
	}

	/**
	 * Parameter names drop the Call suffix but write the call fields, not the script fields.
	 */
	public void setBeforeeventCall(String beforeevent) {
		this.beforeeventCall = beforeevent;
	}

	public String getEventCall() {
		return eventCall;
	}

	public void setEventCall(String event) {
		this.eventCall = event;
	}

	public String getAftereventCall() {
		return aftereventCall;
	}

	public void setAftereventCall(String afterevent) {
		this.aftereventCall = afterevent;
	}

	public String getBeforeeventScript() {
		return beforeeventScript;
	}

	/**
	 * Script text is stored unchanged; no "__eol__" markers are converted here.
	 */
	public void setBeforeeventScript(String beforeeventScript) {
		this.beforeeventScript = beforeeventScript;
	}

	public String getEventScript() {
		return eventScript;
	}

	public void setEventScript(String eventScript) {
		this.eventScript = eventScript;
	}

	public String getAftereventScript() {
		return aftereventScript;
	}

	public void setAftereventScript(String aftereventScript) {
		this.aftereventScript = aftereventScript;
	}
	
}
