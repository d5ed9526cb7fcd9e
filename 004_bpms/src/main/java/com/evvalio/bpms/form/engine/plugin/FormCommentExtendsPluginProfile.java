/*
 * Carries the descriptive values of a form comment extension plugin. All of them are set once in
 * the constructor and only getters follow, so nothing here changes a profile after creation.
 */
package com.evvalio.bpms.form.engine.plugin;

import com.evvalio.apps.resource.plugin.profile.AWSPluginProfile;

/**
 * 表单审批记录（审核意见）扩展插件的描述：一个应用注册一个实现FormCommentExtendsInterface的类，
 * 审批记录页面取它的脚本和扩展HTML。common表示对所有应用的表单都生效。
 */
public class FormCommentExtendsPluginProfile extends AWSPluginProfile {

	private String id;
	private String name;
	private String desc;
	private boolean common;

	/**
	 * @param id 插件标识
	 * @param name 插件名称
	 * @param clazzName 实现FormCommentExtendsInterface的类
	 * @param desc 说明
	 * @param common 是否对所有应用的表单生效
	 */
	public FormCommentExtendsPluginProfile(String id, String name, String clazzName, String desc, boolean common) {
		// The implementing class name goes only to the AWSPluginProfile constructor, and this
		// class keeps no copy of it.
		super(clazzName);
		this.id = id;
		this.name = name;
		this.desc = desc;
		this.common = common;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDesc() {
		return desc;
	}

	public boolean isCommon() {
		return common;
	}
}
