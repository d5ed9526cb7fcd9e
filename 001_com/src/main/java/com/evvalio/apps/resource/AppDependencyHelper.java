/*
 * Answers dependency questions over the installed apps held by AppsResource: who depends on an
 * app, which apps sit below it in the parent tree, and whether it is offline because a parent or
 * required app is missing. The reverse searches walk the installed list depth first and collect
 * into an insertion-ordered set, which also stops repeat visits. The offline checks read the
 * warehouse and version of each referenced app on every call, so results follow the latest
 * register or unregister.
 */
package com.evvalio.apps.resource;

import com.evvalio.bpms.commons.amc.AMCAPIManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Dependencies between installed apps: an app depends on its parent (manifest depend) and on the
 * apps it requires (manifest requires).
 */
public final class AppDependencyHelper {

	private AppDependencyHelper() {
	}

	/**
	 * Counts direct links only: a matching depend app id, or any require entry whatever its
	 * handler.
	 */
	private static boolean dependsDirectlyOn(AppContext app, String appId) {
		if (app.getDepend() != null && appId.equals(app.getDepend().getAppId())) {
			return true;
		}
		for (AppContextRequire r : app.getRequires()) {
			if (appId.equals(r.getAppId())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The installed apps that depend on app, directly or through others, parents before the apps
	 * depending on them; app itself is not in the list.
	 */
	public static List<AppContext> queryDependencies(AppContext app) {
		// The LinkedHashSet keeps discovery order and lets collect skip apps already found.
		Set<AppContext> result = new LinkedHashSet<AppContext>();
		if (app != null) {
			collect(app, AppsResource.getInstalledApps(), result, false);
			// A cycle back to the start app would have added it to the set; removing it keeps that
			// app out of the answer.
			result.remove(app);
		}
		return new ArrayList<AppContext>(result);
	}

	private static void collect(AppContext app, List<AppContext> installed, Set<AppContext> result, boolean dependOnly) {
		for (AppContext a : installed) {
			// Skips the app being expanded and any app already collected; without the second
			// check, a dependency cycle would recurse without end.
			if (a == app || result.contains(a)) {
				continue;
			}
			// With dependOnly, only manifest depend links (the parent tree) are followed;
			// otherwise requires count as well.
			boolean depends = dependOnly ? a.getDepend() != null && app.getId().equals(a.getDepend().getAppId()) : dependsDirectlyOn(a, app.getId());
			if (depends) {
				result.add(a);
				// Depth first: each dependant is added before the apps that depend on it, so if C
				// depends on B and B depends on A, querying A gives B, then C.
				collect(a, installed, result, dependOnly);
			}
		}
	}

	/**
	 * The app and the apps below it in the parent tree (manifest depend), in tree order.
	 */
	public static List<AppContext> queryAppsTree(AppContext app) {
		Set<AppContext> result = new LinkedHashSet<AppContext>();
		if (app != null) {
			result.add(app);
			collect(app, AppsResource.getInstalledApps(), result, true);
		}
		return new ArrayList<AppContext>(result);
	}

	/**
	 * Whether an app cannot run here: its parent is not installed or has a version it does not
	 * accept, or an app it requires with the "error" handler is not installed.
	 */
	public static boolean isOffline(AppContext app) {
		AppContextDepend depend = app.getDepend();
		// An app with no depend, or an empty depend id, has no parent to check.
		if (depend != null && depend.getAppId() != null && depend.getAppId().length() > 0) {
			AppContext parent = AppsResource.getAppContext(depend.getAppId());
			// A parent found only in the uninstall warehouse counts as missing, and the installed
			// version must meet the rule; e.g. versions "2.0" with parent 1.5 makes the app
			// offline.
			if (parent == null || !"install".equals(parent.getWarehouse()) || !depend.isDependVersion(parent.getVersion())) {
				return true;
			}
		}
		for (AppContextRequire r : app.getRequires()) {
			AppContext required = AppsResource.getAppContext(r.getAppId());
			// Requires with the warning handler never make the app offline, even when the required
			// app is gone.
			if ("error".equals(r.getNotActiveHandler()) && (required == null || !"install".equals(required.getWarehouse()))) {
				return true;
			}
		}
		return false;
	}

	public static List<AppContext> queryOfflineApps() {
		List<AppContext> list = new ArrayList<AppContext>();
		for (AppContext app : AppsResource.getInstalledApps()) {
			if (isOffline(app)) {
				list.add(app);
			}
		}
		return list;
	}

	/**
	 * @return 0 not installed, 1 online, 2 offline (see {@link #isOffline})
	 */
	public static int queryAppState(String appId) {
		AppContext app = AppsResource.getAppContext(appId);
		if (app == null || !"install".equals(app.getWarehouse())) {
			return 0;
		}
		// For example, an installed app whose parent sits in the uninstall warehouse gives 2.
		return isOffline(app) ? 2 : 1;
	}

	/**
	 * The apps the user may see in the console, by state: ACTIVE, STOPPED (every other state of
	 * an online app) and OFFLINE.
	 */
	public static Map<String, List<AppContext>> queryAppListState(String uid) {
		Map<String, List<AppContext>> map = new LinkedHashMap<String, List<AppContext>>();
		map.put("ACTIVE", new ArrayList<AppContext>());
		map.put("STOPPED", new ArrayList<AppContext>());
		map.put("OFFLINE", new ArrayList<AppContext>());
		// AMCAPIManager decides what the user can see; each visible app goes into exactly one
		// list, and OFFLINE takes precedence over ACTIVE.
		for (AppContext app : AMCAPIManager.getVisibleInstalledApps(uid)) {
			if (isOffline(app)) {
				map.get("OFFLINE").add(app);
			} else if ("ACTIVE".equals(app.getRuntimeState())) {
				map.get("ACTIVE").add(app);
			} else {
				map.get("STOPPED").add(app);
			}
		}
		return map;
	}
}
