/*
 * Decides a uid's console rights per app from three sources. Master grades from GradeSecurityUtil
 * override everything. Team permission strings map app ids to letters. The app's model
 * administrator list grants manage rights. The is* methods check one app; visible applies them to
 * every installed app to build the lists, and getDevAppMembers goes from an app back to its
 * developers.
 */
package com.evvalio.bpms.commons.amc;

import com.evvalio.apps.AppPlatformConfig;
import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.AppTeam;
import com.evvalio.apps.resource.AppsResource;
import com.evvalio.bpms.commons.security.mgtgrade.util.GradeSecurityUtil;
import com.evvalio.bpms.commons.xmetadata.XCacheModel;
import com.evvalio.bpms.org.model.UserMapModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Who may do what with which app in the application management console. Permissions come from
 * the development teams (A = develop, B = manage, C = read only) and, for managing, from the
 * app's model administrators (manifest modelAdministrator: user ids and role ids). The super and
 * system masters may do everything.
 */
public final class AMCAPIManager {

	/**
	 * The letters are searched for inside a team's permission string, so one string can grant
	 * several rights: "AC" grants develop and read but not manage.
	 */
	private static final String DEVELOP = "A";
	private static final String MANAGE = "B";
	private static final String READ = "C";

	private AMCAPIManager() {
	}

	private static boolean isMaster(String uid) {
		return GradeSecurityUtil.isSuperMaster(uid) || GradeSecurityUtil.isSystemMaster(uid);
	}

	/**
	 * Whether one of the user's teams has the permission letter on the app.
	 */
	private static boolean hasTeamPermission(String appId, String uid, String letter) {
		// An empty app or user id answers false before any team is looked up.
		if (UtilString.isEmpty(appId) || UtilString.isEmpty(uid)) {
			return false;
		}
		for (AppTeam team : AppPlatformConfig.getAppTeamsByMember(uid)) {
			String p = team.getAppsPermissions().get(appId);
			// A team without an entry for the app grants nothing, and any one matching team is
			// enough.
			if (p != null && p.contains(letter)) {
				return true;
			}
		}
		return false;
	}

	private static boolean isModelAdministrator(String appId, String uid) {
		AppContext app = AppsAPIManager.getInstance().getAppContext(appId);
		if (app == null || UtilString.isEmpty(app.getModelAdministrator())) {
			return false;
		}
		List<String> admins = new ArrayList<String>();
		// Ids may be separated by commas, spaces or both: " u1, r2 r3" gives u1, r2 and r3. The
		// empty piece a leading separator leaves is dropped.
		for (String s : app.getModelAdministrator().split("[\\s,]+")) {
			if (s.length() > 0) {
				admins.add(s);
			}
		}
		// User ids and role ids share one list. The uid itself is matched first, then the user's
		// main role, then the roles of the user's other maps.
		if (admins.contains(uid)) {
			return true;
		}
		try {
			UserModel user = SDK.getORGAPI().getUser(uid);
			if (user != null && admins.contains(user.getRoleId())) {
				return true;
			}
			List<UserMapModel> maps = SDK.getORGAPI().getUserMaps(uid);
			if (maps != null) {
				for (UserMapModel m : maps) {
					if (admins.contains(m.getRoleId())) {
						return true;
					}
				}
			}
		} catch (RuntimeException e) {
			// A failing organisation lookup denies the right instead of breaking the caller's
			// check.
			return false;
		}
		return false;
	}

	public static boolean isDevelopApp(String appId, String uid) {
		return hasTeamPermission(appId, uid, DEVELOP);
	}

	public static boolean isManagementApp(String appId, String uid) {
		return hasTeamPermission(appId, uid, MANAGE) || isModelAdministrator(appId, uid);
	}

	public static boolean isReadonlyApp(String appId, String uid) {
		return hasTeamPermission(appId, uid, READ);
	}

	/**
	 * Whether the user may only read the app: read permission, and neither develop nor manage
	 * permission nor master rights.
	 */
	public static boolean isJustReadonlyAppAuth(String appId, String uid) {
		// Masters are excluded first. The develop and manage checks run only when read permission
		// was found.
		return !isMaster(uid) && isReadonlyApp(appId, uid) && !isDevelopApp(appId, uid) && !isManagementApp(appId, uid);
	}

	/**
	 * Whether the user may see the models of the model's app in the designers.
	 */
	public static boolean isXModelAccess(XCacheModel model, String uid) {
		if (model == null) {
			return false;
		}
		String appId = model.getAppId();
		// A null model is denied before its app id is read. After that, any one of the four rights
		// is enough.
		return isMaster(uid) || isDevelopApp(appId, uid) || isManagementApp(appId, uid) || isReadonlyApp(appId, uid);
	}

	/**
	 * Whether the app waits in the uninstall list.
	 */
	public static boolean isUnInstall(String appId) {
		AppContext app = AppsResource.getAppContext(appId);
		return app != null && AppsResource.UNINSTALL.equals(app.getWarehouse());
	}

	private static List<AppContext> visible(String uid, boolean develop, boolean manage, boolean read) {
		List<AppContext> list = new ArrayList<AppContext>();
		// Master status does not depend on the app, so it is computed once per call.
		boolean master = isMaster(uid);
		for (AppContext app : AppsAPIManager.getInstance().getInstalledApps()) {
			String id = app.getId();
			// Each flag enables one kind of right. Checks short-circuit, so a develop match skips
			// the manage and read lookups for that app.
			if (master || (develop && isDevelopApp(id, uid)) || (manage && isManagementApp(id, uid)) || (read && isReadonlyApp(id, uid))) {
				list.add(app);
			}
		}
		return list;
	}

	/**
	 * The installed apps the user may see in the console: all for the masters, otherwise those
	 * the user may develop, manage or read.
	 */
	public static List<AppContext> getVisibleInstalledApps(String uid) {
		return visible(uid, true, true, true);
	}

	public static List<AppContext> getVisibleInstalledDevAndManageAndReadApps(String uid) {
		// Same flags as getVisibleInstalledApps, so both methods return the same list.
		return visible(uid, true, true, true);
	}

	public static List<AppContext> getVisibleInstalledDevAndManagementApps(String uid) {
		return visible(uid, true, true, false);
	}

	public static List<AppContext> getVisibleInstalledManagementApps(String uid) {
		return visible(uid, false, true, false);
	}

	/**
	 * The installed apps the user may manage or read.
	 */
	public static List<AppContext> getVisibleInstalledManagementReadApps(String uid) {
		return visible(uid, false, true, true);
	}

	/**
	 * The installed apps the user may develop.
	 */
	public static List<AppContext> getDevApps(String uid) {
		return visible(uid, true, false, false);
	}

	/**
	 * The installed apps the user may develop or read.
	 */
	public static List<AppContext> getDevReadonlyApps(String uid) {
		return visible(uid, true, false, true);
	}

	/**
	 * The installed apps the user may develop or manage.
	 */
	public static List<AppContext> getManagerApps(String uid) {
		return visible(uid, true, true, false);
	}

	/**
	 * The members of the valid teams that may develop the app, user id to user id.
	 */
	public static Map<String, String> getDevAppMembers(String appId) {
		Map<String, String> members = new LinkedHashMap<String, String>();
		for (AppTeam team : AppPlatformConfig.getTeams()) {
			String p = team.getAppsPermissions().get(appId);
			// Only teams marked valid count here, and their permission string must hold the
			// develop letter.
			if (team.isValid() && p != null && p.contains(DEVELOP)) {
				for (String uid : team.getMembers()) {
					// Keying by uid lists a member of several teams once, and the LinkedHashMap
					// keeps the order of first appearance.
					members.put(uid, uid);
				}
			}
		}
		return members;
	}
}
