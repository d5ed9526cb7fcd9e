/*
 * Plain holder for one behavior's id, name, call template and script template. It is filled
 * through setters, has no logic and all fields start as null. Its fields match UserExtendBehavior
 * one for one.
 */
package com.evvalio.bpms.dw.exec.config.global;

/**
 * A behavior offered by the data window configuration (global-behavior): the call template and
 * the script template that a grid row or button runs.
 */
public class GlobalBehavior {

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
