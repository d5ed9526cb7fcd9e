/*
 * Static helpers for navigation design. getLangName looks names up in the platform's i18n
 * resources. isSystemNavigation tells the platform's own navigation systems from the others.
 * saveSecurityList grants a navigation to permission groups, using the permission list cache and
 * DAO. The class keeps no state and cannot be instantiated.
 */
package com.evvalio.bpms.commons.portal.navigation.util;

import com.evvalio.bpms.commons.portal.navigation.model.NavigationSystemModel;
import com.evvalio.bpms.commons.security.basic.cache.PermissionListCache;
import com.evvalio.bpms.commons.security.basic.dao.PermissionDaoFactory;
import com.evvalio.bpms.commons.security.basic.model.PermissionListModel;
import com.evvalio.bpms.server.conf.ConfigConst;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nRes;

import java.util.List;

/**
 * Helpers of the navigation design: names in the user's language, the platform's own navigation
 * systems, and the permission groups that grant a navigation
 */
public final class NavigationUtil {
	/**
	 * The resource type of the navigation grants of the permission groups
	 */
	public static final String RESOURCE_TYPE_NAV = "com.evvalio.bpms.security.AWFModelUnit";
	/**
	 * Serves both as the resource scope of the name lookups and as the app id that marks the
	 * platform's own systems.
	 */
	private static final String PLATFORM = "_bpm.platform";
	/**
	 * The ids up to this one belong to the navigation systems the platform ships
	 */
	private static final int LAST_SYSTEM_ID = 20;

	private NavigationUtil() {
	}

	/**
	 * The name in the language: its translation in the platform's resources, the name itself if
	 * there is none
	 */
	public static String getLangName(String lang, String name) {
		if (UtilString.isEmpty(name)) {
			return "";
		}
		// Without a language, the two-argument lookup is used. For example, a name such as
		// 'Orders' with no entry comes back unchanged.
		String v = UtilString.isEmpty(lang) ? I18nRes.findValue(PLATFORM, name) : I18nRes.findValue(PLATFORM, lang, name);
		return UtilString.isEmpty(v) ? name : v;
	}

	/**
	 * true for a navigation system of the platform itself (console systems), which only the
	 * administrator changes
	 */
	public static boolean isSystemNavigation(NavigationSystemModel model) {
		if (model == null) {
			return false;
		}
		// The platform's app id or the maintain-menu id marks a system, whatever its id is.
		if (PLATFORM.equals(model.getAppId()) || ConfigConst.SYS_NAV_MAINTAIN_MENU_ID.equals(model.getId())) {
			return true;
		}
		String id = model.getId();
		// Only ids of one to nine digits are compared, which keeps parseInt within int range. For
		// example, '7' is a system navigation, while '21' and any non-numeric id are not.
		if (id != null && id.matches("\\d{1,9}")) {
			return Integer.parseInt(id) <= LAST_SYSTEM_ID;
		}
		return false;
	}

	/**
	 * Grants the navigation to the permission groups (those that grant it already are skipped)
	 */
	public static void saveSecurityList(List<String> permissionIds, String navId) {
		// A null list throws; an empty list grants nothing.
		for (String permissionId : permissionIds) {
			// Groups that the cache already shows as granting navId are skipped, so calling again
			// for the same groups inserts no second row.
			if (PermissionListCache.getPermissionByPermissionIdAndResourceId(permissionId, navId) != null) {
				continue;
			}
			PermissionListModel model = new PermissionListModel();
			model.setPermissionId(permissionId);
			model.setResourceType(RESOURCE_TYPE_NAV);
			model.setResourceId(navId);
			PermissionDaoFactory.createPermissionList().insert(model);
		}
	}
}
