/*
 * Returns the file service profile of one repository of an app, straight from DCProfileManager,
 * with no checks of its own.
 */
package com.evvalio.sdk.local.api.internal;

import com.evvalio.apps.resource.plugin.profile.DCPluginProfile;
import com.evvalio.bpms.server.fs.dc.DCProfileManager;
import com.evvalio.sdk.local.api.DCAPI;

/**
 * The file service API on the repositories the apps register (DCProfileManager).
 */
public class DCAPIImpl implements DCAPI {

	@Override
	public DCPluginProfile getDCProfile(String appId, String repositoryName) {
		return DCProfileManager.getDCProfile(appId, repositoryName);
	}
}
