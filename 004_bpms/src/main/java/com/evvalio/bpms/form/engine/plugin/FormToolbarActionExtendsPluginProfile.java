/*
 * Holds one extension action of the form toolbar as values set once by the constructor and read
 * back through getters; the implementing class name goes to the AWSPluginProfile superclass. There
 * are no setters, so a profile stays as it was built.
 */
package com.evvalio.bpms.form.engine.plugin;

import com.evvalio.apps.resource.plugin.profile.AWSPluginProfile;

/**
 * 表单工具栏“更多”菜单的扩展动作：菜单项的文字、提示、图标、点击时调用的脚本方法和排序，
 * 实现类（FormToolbarActionExtendsInterface）提供动作的脚本。scope为流程引擎类型，-1表示全部。
 * 菜单项由本对象转成JSON得到，因此属性名即菜单项的键。
 */
public class FormToolbarActionExtendsPluginProfile extends AWSPluginProfile {

	private String id;
	private String text;
	private String title;
	private String icon;
	private String method;
	/**
	 * Sort key of the menu item among the actions; the constructor takes any int, with no range
	 * check.
	 */
	private int orderIndex;
	private int scope;
	private String desc;
	private boolean common;

	/**
	 * clazzName is handed to the superclass and not kept in a field here; every other argument is
	 * stored as given, nulls included.
	 */
	public FormToolbarActionExtendsPluginProfile(String id, String text, String title, String icon, String method, int orderIndex, int scope, String clazzName, String desc, boolean common) {
		super(clazzName);
		this.id = id;
		this.text = text;
		this.title = title;
		this.icon = icon;
		this.method = method;
		this.orderIndex = orderIndex;
		this.scope = scope;
		this.desc = desc;
		this.common = common;
	}

	public String getId() {
		return id;
	}

	public String getText() {
		return text;
	}

	public String getTitle() {
		return title;
	}

	public String getIcon() {
		return icon;
	}

	public String getMethod() {
		return method;
	}

	public int getOrderIndex() {
		return orderIndex;
	}

	public int getScope() {
		return scope;
	}

	public String getDesc() {
		return desc;
	}

	public boolean isCommon() {
		return common;
	}
}
