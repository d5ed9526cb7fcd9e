/*
 * Profile of one action extension plugin: it passes the implementing class name to the
 * AWSPluginProfile constructor and keeps the id, name, scope and common flag, which are readable
 * only through getters.
 */
package com.evvalio.bpms.maintain.plugin;

import com.evvalio.apps.resource.plugin.profile.AWSPluginProfile;

/**
 * 实例运行管理动作扩展插件的描述：一个应用注册一个实现PRMActionExtendsInterface的类，
 * 流程实例、任务实例维护页面取它的脚本和操作按钮。scope为作用范围：all（全部）、process（流程实例）
 * 或task（任务实例）。common表示对所有应用生效。
 */
public class PRMActionExtendsPluginProfile extends AWSPluginProfile {

	private String id;
	private String name;
	private String scope;
	private boolean common;

	/**
	 * @param id 插件标识
	 * @param name 插件名称
	 * @param clazzName 实现PRMActionExtendsInterface的类
	 * @param scope 作用范围：all、process或task，为空时为all
	 * @param common 是否对所有应用生效
	 */
	public PRMActionExtendsPluginProfile(String id, String name, String clazzName, String scope, boolean common) {
		super(clazzName);
		this.id = id;
		this.name = name;
		// A null or blank scope becomes "all"; any other value is trimmed but not checked, so "
		// task " is stored as "task".
		this.scope = (scope == null || scope.trim().length() == 0) ? "all" : scope.trim();
		this.common = common;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getScope() {
		return scope;
	}

	public boolean isCommon() {
		return common;
	}
}
