/*
 * Keeps a process-wide registry of cloud storage profiles and creates their processors.
 * Registration allows at most one storage of the all scope and one per app scope, and it logs and
 * refuses a conflicting one. Removal matches by owning app and cloud id. getCloudFileObject looks
 * up the profile by app and cloud id and builds a fresh processor through that profile's app on
 * every call.
 */
package com.evvalio.bpms.server.fs.dc.cloud;

import com.evvalio.apps.lifecycle.log.AppsLogger;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.plugin.profile.CloudDCPluginProfile;
import com.evvalio.bpms.util.ClassReflect;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSClassLoaderException;
import com.evvalio.exception.AWSException;
import com.evvalio.exception.AWSForbiddenException;
import com.evvalio.exception.AWSIllegalArgumentException;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The cloud storages (CloudDCPluginProfile) the apps declare. A storage of scope "all" (or no
 * scope) takes the files of every app; one whose scope is an app id takes that app's files.
 */
public class CloudDCProfileManager {

	public static final String SCOPE_ALL = "all";

	/**
	 * Copy-on-write, so destoryPlugin can remove entries while looping, and the list getters copy
	 * a stable snapshot.
	 */
	private static final List<CloudDCPluginProfile> _list = new CopyOnWriteArrayList<CloudDCPluginProfile>();

	/**
	 * The storage of the app with this id, else the one of another app with the same id.
	 */
	public static CloudDCPluginProfile getDCProfile(String appId, String cloudId) {
		// The first pass prefers a profile owned by the requesting app; a null appId never matches
		// here.
		for (CloudDCPluginProfile p : _list) {
			if (p.getAppContext() != null && p.getAppContext().getId().equals(appId) && p.getCloudId().equals(cloudId)) {
				return p;
			}
		}
		// The second pass ignores the owner, so any app's storage with this cloud id is returned,
		// the earliest registered first.
		for (CloudDCPluginProfile p : _list) {
			if (p.getCloudId().equals(cloudId)) {
				return p;
			}
		}
		return null;
	}

	public static boolean registerPlugin(AppContext app, CloudDCPluginProfile plugin) {
		if (plugin.getAppContext() == null) {
			plugin.setAppContext(app);
		}
		for (CloudDCPluginProfile obj : _list) {
			// Both are all-scope: for example, a new storage with scope "" or "ALL" is refused
			// when one with "all" is already registered.
			if (isAllScope(plugin) && isAllScope(obj)) {
				AppsLogger.err(app, "注册CloudDC文件处理器[" + plugin.getCloudId() + "]冲突，原因是全局云存储只能有一个，已被[" + obj.getAppContext().getName() + "]声明");
				return false;
			}
			// Only exact, case-sensitive app-scope matches conflict; an app-scope storage never
			// clashes with the all-scope one, so both kinds can coexist.
			if (!isAllScope(plugin) && plugin.getScope().equals(obj.getScope())) {
				AppsLogger.err(app, "注册CloudDC文件处理器[" + plugin.getCloudId() + "]冲突，原因是该云存储只能有一个，已被[" + obj.getAppContext().getName() + "]声明");
				return false;
			}
		}
		_list.add(plugin);
		return true;
	}

	public static boolean destoryPlugin(AppContext app, CloudDCPluginProfile plugin) {
		for (CloudDCPluginProfile obj : _list) {
			if (obj.getAppContext() != null && obj.getAppContext().getId().equals(app.getId()) && obj.getCloudId().equals(plugin.getCloudId())) {
				_list.remove(obj);
			}
		}
		return true;
	}

	private static boolean isAllScope(CloudDCPluginProfile p) {
		// A null or empty scope counts as all, and "all" matches ignoring case.
		return UtilString.isEmpty(p.getScope()) || SCOPE_ALL.equalsIgnoreCase(p.getScope());
	}

	/**
	 * The storage that takes the files of this app only, null if none.
	 */
	public static CloudDCPluginProfile getCloudDCProfileAppScope(String scopeAppId) {
		for (CloudDCPluginProfile p : _list) {
			if (!isAllScope(p) && p.getScope().equals(scopeAppId)) {
				return p;
			}
		}
		return null;
	}

	/**
	 * The storage that takes the files of every app, null if none.
	 */
	public static CloudDCPluginProfile getCloudDCProfileAllScope() {
		for (CloudDCPluginProfile p : _list) {
			if (isAllScope(p)) {
				return p;
			}
		}
		return null;
	}

	/**
	 * A new processor of the storage, loaded through the class loader of the app that declares it.
	 */
	public static AbstractCloudFileProcessor getCloudFileObject(String clazzName, String appId, String cloudId) {
		if (UtilString.isEmpty(clazzName)) {
			throw new AWSIllegalArgumentException("云存储服务", "EMPT");
		}
		CloudDCPluginProfile profile = getDCProfile(appId, cloudId);
		if (profile == null) {
			throw new AWSForbiddenException("云存储服务类[" + clazzName + "]没有注册，操作被拒绝。");
		}
		try {
			// Resolves the class through the declaring app's context and calls its no-argument
			// constructor, so a fresh instance is made on every call.
			Constructor<?> cons = ClassReflect.getConstructor(clazzName, new Class<?>[0], profile.getAppContext());
			return (AbstractCloudFileProcessor) cons.newInstance(new Object[0]);
		} catch (AWSException e) {
			AppsLogger.err(profile.getAppContext(), clazzName + "--" + e.toString());
			throw e;
		} catch (Exception e) {
			AppsLogger.err(profile.getAppContext(), clazzName + "--" + e.toString());
			throw new AWSClassLoaderException(e);
		}
	}

	public static List<CloudDCPluginProfile> getProfileList() {
		return new ArrayList<CloudDCPluginProfile>(_list);
	}

	/**
	 * The storages a user can pick files from (all declared storages, each shows its own page).
	 */
	public static List<CloudDCPluginProfile> getPullProfileList() {
		return new ArrayList<CloudDCPluginProfile>(_list);
	}
}
