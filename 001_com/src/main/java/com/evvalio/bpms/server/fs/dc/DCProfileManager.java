/*
 * Keeps a process-wide registry of repository profiles in a copy-on-write list. Registering
 * replaces any profile with the same repository name and app, and lookups scan the list linearly.
 * An app's own profile always wins over a global one, and among several global matches the
 * earliest registered is returned.
 */
package com.evvalio.bpms.server.fs.dc;

import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.plugin.profile.DCPluginProfile;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The file repositories (DC plugin profiles) the apps declare. A repository is found by the app
 * and its name: the app's own repository first, then a global one of any app (the platform's
 * repositories are global).
 */
public final class DCProfileManager {

	/**
	 * Copy-on-write, so the loops below iterate over a snapshot and can remove entries while
	 * iterating without a ConcurrentModificationException.
	 */
	private static final List<DCPluginProfile> profiles = new CopyOnWriteArrayList<DCPluginProfile>();

	private DCProfileManager() {
	}

	public static boolean registerPlugin(AppContext app, DCPluginProfile profile) {
		// A profile without an app is bound to the registering app before the duplicate check, so
		// sameApp compares it by that app's id.
		if (profile.getAppContext() == null) {
			profile.setAppContext(app);
		}
		for (DCPluginProfile p : profiles) {
			if (p.getRepositoryName().equals(profile.getRepositoryName()) && sameApp(p, profile)) {
				profiles.remove(p);
			}
		}
		profiles.add(profile);
		return true;
	}

	public static boolean destoryPlugin(AppContext app, DCPluginProfile profile) {
		for (DCPluginProfile p : profiles) {
			if (p == profile || (p.getRepositoryName().equals(profile.getRepositoryName()) && sameApp(p, profile))) {
				profiles.remove(p);
			}
		}
		return true;
	}

	/**
	 * Compares app ids; two profiles that both lack an app count as the same app.
	 */
	private static boolean sameApp(DCPluginProfile a, DCPluginProfile b) {
		String x = a.getAppContext() == null ? null : a.getAppContext().getId();
		String y = b.getAppContext() == null ? null : b.getAppContext().getId();
		return x == null ? y == null : x.equals(y);
	}

	/**
	 * The repository of this name for the app, null if none.
	 */
	public static DCPluginProfile getDCProfile(String appId, String repositoryName) {
		if (repositoryName == null) {
			return null;
		}
		DCPluginProfile global = null;
		for (DCPluginProfile p : profiles) {
			if (!repositoryName.equals(p.getRepositoryName())) {
				continue;
			}
			// A null appId never matches here, so such a lookup can only end with a global profile
			// or null.
			if (p.getAppContext() != null && p.getAppContext().getId().equals(appId)) {
				return p;
			}
			if (global == null && p.isGlobal()) {
				global = p;
			}
		}
		return global;
	}
}
