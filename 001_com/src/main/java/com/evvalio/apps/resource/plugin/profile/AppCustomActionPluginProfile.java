/*
 * Records a custom action's class and description; PluginMetas gives this kind no registry, so
 * registering it calls nothing.
 */
package com.evvalio.apps.resource.plugin.profile;

/**
 * A custom action an app adds to the platform (called in the app's own context).
 */
public class AppCustomActionPluginProfile extends AWSPluginProfile {

	private String desc;

	public AppCustomActionPluginProfile(String clazzName, String desc) {
		super(clazzName);
		this.desc = desc;
	}

	public String getDesc() {
		return desc;
	}
}
