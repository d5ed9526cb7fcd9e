/*
 * Builds mobile profiles from app folders and answers questions about them. load reads
 * mobile/mobile-profile.xml through ProfileXML and picks the profile class by resourceType. The
 * lookups go through AppContext.getMobileAppProfile for installed apps. The static helpers accept
 * a null profile and then answer 0, "" or false.
 */
package com.evvalio.emm.mam.apps;

import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.AppDependencyHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The mobile profiles of the installed apps.
 */
public final class MobileAppsResource {

	private MobileAppsResource() {
	}

	/**
	 * Reads the mobile profile of an app folder, or null when the app has none.
	 */
	public static MobileAppProfile load(AppContext app, File appDir) {
		File file = new File(appDir, "mobile/mobile-profile.xml");
		// When the file is missing, null is returned instead of an error; an invalid file throws
		// from ProfileXML.
		if (!file.exists()) {
			return null;
		}
		Map<String, String> values = ProfileXML.getInstance().getValues(file);
		String type = values.get("resourceType");
		// Only package and itunes give a NativeAppProfile, which isNativeApp tests for; any other
		// or missing resourceType, such as h5url, gives the plain profile.
		if ("package".equals(type) || "itunes".equals(type)) {
			return new NativeAppProfile(app, values);
		}
		return new MobileAppProfile(app, values);
	}

	public static MobileAppProfile getMobileAppProfile(String appId) {
		AppContext app = AppsAPIManager.getInstance().getAppContext(appId);
		// Null both for an unknown app id and for an app with no mobile side.
		return app == null ? null : app.getMobileAppProfile();
	}

	public static boolean isMobileApp(AppContext app) {
		return app != null && app.getMobileAppProfile() != null;
	}

	/**
	 * The mobile apps of an app: its own and those of the installed apps depending on it.
	 */
	public static List<MobileAppProfile> getListByApp(String appId) {
		List<MobileAppProfile> list = new ArrayList<MobileAppProfile>();
		AppContext app = AppsAPIManager.getInstance().getAppContext(appId);
		// An unknown app gives an empty list, never null.
		if (app == null) {
			return list;
		}
		if (app.getMobileAppProfile() != null) {
			list.add(app.getMobileAppProfile());
		}
		// The app's own profile comes first, then the profiles of the apps depending on it, in the
		// order queryDependencies returns them.
		for (AppContext a : AppDependencyHelper.queryDependencies(app)) {
			if (a.getMobileAppProfile() != null) {
				list.add(a.getMobileAppProfile());
			}
		}
		return list;
	}

	/**
	 * 1 iOS, 2 Android, 0 other (H5).
	 */
	public static int getOsType(MobileAppProfile profile) {
		if (profile == null) {
			return 0;
		}
		String os = profile.value("osType");
		// Case-insensitive: "IOS" gives 1, "Android" gives 2, and "" or "h5" gives 0.
		if ("iOS".equalsIgnoreCase(os)) {
			return 1;
		}
		if ("android".equalsIgnoreCase(os)) {
			return 2;
		}
		return 0;
	}

	public static int getDeviceType(MobileAppProfile profile) {
		return profile == null ? 0 : profile.getDeviceType();
	}

	public static boolean isNativeApp(MobileAppProfile profile) {
		// instanceof is false for null, so no separate null check is needed.
		return profile instanceof NativeAppProfile;
	}

	public static boolean isH5App(MobileAppProfile profile) {
		// framework counts as H5 along with h5url.
		return profile != null && ("h5url".equals(profile.getResourceType()) || "framework".equals(profile.getResourceType()));
	}

	public static boolean isWeexApp(MobileAppProfile profile) {
		return profile != null && "weex".equals(profile.getResourceType());
	}

	public static boolean isH5PlusApp(MobileAppProfile profile) {
		return profile != null && "h5plus".equals(profile.getResourceType());
	}

	/**
	 * The id of the mobile app on the devices (package name or bundle id).
	 */
	public static String getRealAppId(MobileAppProfile profile) {
		return profile == null ? "" : profile.value("realAppId");
	}

	public static String getRealVersion(MobileAppProfile profile) {
		return profile == null ? "" : profile.value("realVersion");
	}
}
