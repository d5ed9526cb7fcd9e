/*
 * Plain holder for a user behavior's id, name, call template and script template, filled through
 * setters and without logic. Its fields match GlobalBehavior one for one, so values can be moved
 * across through matching getter and setter pairs.
 */
package com.evvalio.bpms.dw.exec.config.userextend;

/**
 * A user-defined behavior of one data window, built from its stored model with the templates
 * unescaped.
 */
public class UserExtendBehavior {

	//id
	private String id;
	//名称
	private String name;
	//调用模板
	private String templateCall;
	//脚本模板
	private String templateScript;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTemplateCall() {
		return templateCall;
	}

	public void setTemplateCall(String templateCall) {
		this.templateCall = templateCall;
	}

	public String getTemplateScript() {
		return templateScript;
	}

	public void setTemplateScript(String templateScript) {
		this.templateScript = templateScript;
	}

}
