/*
 * Static registry of add-on profiles kept in a CopyOnWriteArrayList, so lookups iterate a snapshot
 * while other threads change it. registerPlugin refuses ids already present. destoryPlugin and
 * getProfile find entries by id with a linear scan.
 */
package com.evvalio.bpms.commons.addons;

import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.plugin.profile.AddOnsPluginProfile;
import com.evvalio.sdk.local.SDK;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 附加功能插件的注册表，插件ID为声明它的应用ID
 */
public final class AddOnsManager {

	private static final List<AddOnsPluginProfile> _list = new CopyOnWriteArrayList<AddOnsPluginProfile>();

	private AddOnsManager() {
	}

	/**
	 * 注册应用声明的附加功能，ID已被注册时不注册并返回false
	 */
	public static boolean registerPlugin(AppContext app, AddOnsPluginProfile profile) {
		if (getProfile(profile.getId()) != null) {
			SDK.getAppAPI().err(app, "附加功能[" + profile.getId() + "]已被注册");
			return false;
		}
		_list.add(profile);
		return true;
	}

	/**
	 * 注销应用声明的附加功能
	 */
	public static boolean destoryPlugin(AppContext app, AddOnsPluginProfile profile) {
		AddOnsPluginProfile p = getProfile(profile.getId());
		if (p != null) {
			// Removes the registered entry with the same id, even if it is another object than the
			// one passed. The method returns true whether or not an entry was found.
			_list.remove(p);
		}
		return true;
	}

	/**
	 * 按ID取已注册的附加功能，没有时返回null
	 */
	public static AddOnsPluginProfile getProfile(String id) {
		for (AddOnsPluginProfile p : _list) {
			if (p.getId().equals(id)) {
				return p;
			}
		}
		return null;
	}
}
