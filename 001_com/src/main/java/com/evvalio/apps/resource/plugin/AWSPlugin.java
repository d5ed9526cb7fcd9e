/*
 * Contract for a registry class; PluginMetas creates such registries and calls them as app
 * profiles are registered and destroyed.
 */
package com.evvalio.apps.resource.plugin;

import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.plugin.profile.AWSPluginProfile;

/**
 * The registry of one kind of plugin profile: takes the profiles of an app when it starts and
 * gives them back when it stops.
 */
public interface AWSPlugin {

	/**
	 * Returning false tells PluginMetas that the profile was refused.
	 */
	boolean registerPlugin(AppContext app, AWSPluginProfile plugin);

	boolean destoryPlugin(AppContext app, AWSPluginProfile plugin);
}
