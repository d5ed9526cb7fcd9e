package com.evvalio.sdk.local.api;

import com.evvalio.apps.resource.plugin.profile.DCPluginProfile;

/**
 * The file service (doc center) repositories of the apps.
 */
public interface DCAPI {

	/**
	 * The repository of an app, null if the app registers none of this name.
	 */
	public DCPluginProfile getDCProfile(String appId, String repositoryName);
}
