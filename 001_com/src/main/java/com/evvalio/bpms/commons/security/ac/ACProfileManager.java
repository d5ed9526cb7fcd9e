/*
 * A static registry of AC plugin profiles, keyed by resource type and shared by all threads
 * through a concurrent map. registerPlugin puts a profile in, destoryPlugin takes it out, and
 * getProfile reads it.
 */
package com.evvalio.bpms.commons.security.ac;

import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.plugin.profile.ACPluginProfile;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The access control resource types (AC plugin profiles) the apps declare, by resource type
 */
public final class ACProfileManager {

	private static final Map<String, ACPluginProfile> profiles = new ConcurrentHashMap<String, ACPluginProfile>();

	private ACProfileManager() {
	}

	public static boolean registerPlugin(AppContext app, ACPluginProfile profile) {
		// A profile without an app context is bound to the registering app. A second profile under
		// the same resource type replaces the first.
		if (profile.getAppContext() == null) {
			profile.setAppContext(app);
		}
		profiles.put(profile.getResourceType(), profile);
		return true;
	}

	public static boolean destoryPlugin(AppContext app, ACPluginProfile profile) {
		ACPluginProfile p = profiles.get(profile.getResourceType());
		// The entry is removed when it is this very profile, has no app, no app is given, or it
		// belongs to the same app. An app that is given and differs therefore leaves another app's
		// profile in place.
		if (p != null && (p == profile || p.getAppContext() == null || app == null || p.getAppContext().getId().equals(app.getId()))) {
			profiles.remove(profile.getResourceType());
		}
		return true;
	}

	/**
	 * The declaration of the resource type, null if no app declares it
	 */
	public static ACPluginProfile getProfile(String resourceType) {
		// A null type returns null at once, because ConcurrentHashMap rejects null keys.
		return resourceType == null ? null : profiles.get(resourceType);
	}
}
