/*
 * Plain holder for one template entry: type, platform, name, localized name, sort index, default
 * flag, content and extension text. It has no behavior of its own.
 */
package com.evvalio.bpms.dw.exec.config.global;

/**
 * A view template (global-template), grouped by platform and type. Default templates sort first,
 * then by index; i18NName is the name in the user's language, set before the list is sent.
 */
public class GlobalTemplate {

	// 模板类型
	private String type;
	//平台 pc、mobile
	private String platform;
	//名称
	private String name;
	//国际化名称
	private String i18NName;
	//排序
	private int index = 0;
	//是否默认
	private boolean defalut = false;
	//模板内容
	private String template;
	//扩展
	private String extend;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getPlatform() {
		return platform;
	}

	public void setPlatform(String platform) {
		this.platform = platform;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getI18NName() {
		return i18NName;
	}

	/**
	 * i18NName has no default and stays null until it is set.
	 */
	public void setI18NName(String i18NName) {
		this.i18NName = i18NName;
	}

	/**
	 * index starts at 0 when it is never set.
	 */
	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	/**
	 * The field and both accessors use the spelling defalut, and callers must use the same
	 * spelling.
	 */
	public boolean isDefalut() {
		return defalut;
	}

	public void setDefalut(boolean defalut) {
		this.defalut = defalut;
	}

	public String getTemplate() {
		return template;
	}

	public void setTemplate(String template) {
		this.template = template;
	}

	public String getExtend() {
		return extend;
	}

	public void setExtend(String extend) {
		this.extend = extend;
	}

}
