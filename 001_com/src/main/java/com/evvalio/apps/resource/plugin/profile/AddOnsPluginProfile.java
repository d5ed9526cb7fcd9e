/*
 * Declares an add-on; its id follows the declaring app.
 */
package com.evvalio.apps.resource.plugin.profile;

/**
 * An add-on: an app that adds a function to the platform console. Its id is the app id.
 */
public class AddOnsPluginProfile extends AWSPluginProfile {

	public AddOnsPluginProfile(String clazzName) {
		super(clazzName);
	}

	public String getId() {
		// Before the app is set, the class name serves as the id.
		return getAppContext() == null ? getClazzName() : getAppContext().getId();
	}
}
