/*
 * A single callback that, given the context of the app declaring it, returns the list of plugin
 * profiles that app contributes.
 */
package com.evvalio.apps.listener;

import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.plugin.profile.AWSPluginProfile;

import java.util.List;

/**
 * The class an app names in its manifest (pluginListener) to declare its plugins.
 */
public interface PluginListener {

	List<AWSPluginProfile> register(AppContext context);
}
