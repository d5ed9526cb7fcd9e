/*
 * Adds the native-only settings to a mobile profile, read from the same value map.
 */
package com.evvalio.emm.mam.apps;

import com.evvalio.apps.resource.AppContext;

import java.util.Map;

/**
 * A native mobile app (an installation package or a store entry).
 */
public class NativeAppProfile extends MobileAppProfile {

	/**
	 * Package-private: only MobileAppsResource.load creates one, for resourceType package or
	 * itunes.
	 */
	NativeAppProfile(AppContext appContext, Map<String, String> values) {
		super(appContext, values);
	}

	public boolean isBackupable() {
		// Only the exact text "true" counts.
		return "true".equals(value("backupable"));
	}

	public boolean isCascadeRemove() {
		return "true".equals(value("cascadeRemove"));
	}

	public String getTrackId() {
		return value("trackId");
	}
}
