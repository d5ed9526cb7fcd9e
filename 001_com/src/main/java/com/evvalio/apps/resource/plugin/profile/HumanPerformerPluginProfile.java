/*
 * Profile of a participant route: a group, a title and a description added to the class name of
 * AWSPluginProfile.
 */
package com.evvalio.apps.resource.plugin.profile;

/**
 * A participant route of user tasks: its group, title, implementing class and description.
 * The class name identifies the route.
 */
public class HumanPerformerPluginProfile extends AWSPluginProfile {

	private HumanPerformerGroup group;
	private String title;
	private String desc;

	public HumanPerformerPluginProfile(HumanPerformerGroup group, String title, String clazzName, String desc) {
		super(clazzName);
		this.group = group;
		this.title = title;
		this.desc = desc;
	}

	/**
	 * The id is the implementing class name, so two profiles built with the same class have the
	 * same id.
	 */
	public String getId() {
		return getClazzName();
	}

	public HumanPerformerGroup getGroup() {
		return group;
	}

	public String getTitle() {
		return title;
	}

	public String getDesc() {
		return desc;
	}
}
