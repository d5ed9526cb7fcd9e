/*
 * Holds one user-defined extension button with the same fields as the global button except that
 * there is no after-event script. Only a no-arg constructor exists, so every value comes through
 * setters. The two script setters turn "__eol__" markers back into line breaks, letting multi-line
 * script be stored on a single line.
 */
package com.evvalio.bpms.dw.exec.config.userextend;

public class UserExtendButton {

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
	private String beforeEventCall;
	
	//execute 事件执行
	private String eventCall;
	
	//执行成功后事件
	private String afterEventCall;
	
	//执行前事件
	private String beforeEventScript;
	
	//execute 事件执行
	private String eventScript;
	

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Unset, this returns false, the boolean default.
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

	public String getBeforeEventCall() {
		return beforeEventCall;
	}

	public void setBeforeEventCall(String beforeEventCall) {
		this.beforeEventCall = beforeEventCall;
	}

	public String getEventCall() {
		return eventCall;
	}

	public void setEventCall(String eventCall) {
		this.eventCall = eventCall;
	}

	public String getAfterEventCall() {
		return afterEventCall;
	}

	public void setAfterEventCall(String afterEventCall) {
		this.afterEventCall = afterEventCall;
	}

	public String getBeforeEventScript() {
		return beforeEventScript;
	}

	public void setBeforeEventScript(String beforeEventScript) {
		// Replaces every "__eol__" with a newline, so "a();__eol__b();" is stored as two lines;
		// null input throws NullPointerException.
		this.beforeEventScript = beforeEventScript.replaceAll("__eol__", "\n");
	}

	public String getEventScript() {
		return eventScript;
	}

	public void setEventScript(String eventScript) {
		// Same conversion as the before-event script: "__eol__" becomes a newline and null input
		// throws.
		this.eventScript = eventScript.replaceAll("__eol__", "\n");
	}

}
