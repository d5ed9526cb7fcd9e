/*
 * Keeps one static, process-wide list of extension profiles that every caller shares.
 * registerPlugin appends a profile, tagged with the registering app's context, unless its id is
 * already listed. bindService() then marks every profile as called and invokes its ASLP with its
 * params, logging a failed response against the owning app. The appId overload re-invokes only
 * profiles whose parent app id matches and leaves the called flag alone. unBindService clears the
 * flag for one app's profiles, and destoryPlugin removes a profile by id.
 */
package com.evvalio.bpms.commons.appextension;

import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.plugin.profile.AppExtensionProfile;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.sdk.local.SDK;

import java.util.List;
import java.util.Vector;

public final class AppExtensionManager {
	private static List<AppExtensionProfile> _list = new Vector<AppExtensionProfile>();

	private AppExtensionManager() {

	}

	public static boolean registerPlugin(AppContext _app, AppExtensionProfile profile) {
		for (AppExtensionProfile p : _list) {
			// The duplicate test compares ids, though the logged message shows the new profile's
			// name.
			if (p.getId().equals(profile.getId())) {
				SDK.getAppAPI().err(_app, "AppExtension名[" + profile.getName() + "]已被注册使用");
				return false;
			}
		}
		profile.setAppContext(_app);
		_list.add(profile);
		return true;
	}

	public static void bindService() {
		for (AppExtensionProfile p : _list) {
			p.setCall(true);
			ResponseObject ro = SDK.getAppAPI().callASLP(p.getAppContext(), p.getAslp(), p.getParams());

			if (!ro.isOk()) {
				SDK.getAppAPI().err(p.getAppContext(), ro.getMsg());
			}
		}
	}

	/**
	 * 卸载指定应用的插件
	 * @param _app
	 */
	public static void unBindService(AppContext _app) {
		for (AppExtensionProfile p : _list) {
			if(p.getAppContext().getId().equals(_app.getId())){
				p.setCall(false);
			}
		}
	}
	
	public static void bindService(String _appId) {
		for (AppExtensionProfile p : _list) {
			if (p.getParentAppId().equals(_appId)) {
				ResponseObject ro = SDK.getAppAPI().callASLP(p.getAppContext(), p.getAslp(), p.getParams());
				if (!ro.isOk()) {
					SDK.getAppAPI().err(p.getAppContext(), ro.getMsg());
				}
			}
		}

	}

	/**
	 * 注销相应的应用的AppExtension
	 * @param _app
	 * @param profile
	 * @return
	 */
	public static boolean destoryPlugin(AppContext _app, AppExtensionProfile profile) {
		AppExtensionProfile p = getProfile(profile.getId());
		if (p != null) {// 移除
			_list.remove(p);
		}
		// Returns true whether or not a profile with that id was listed.
		return true;
	}

	/**
	 * 获取相应的AppExtensionProfile
	 * @param id
	 * @return
	 */
	public static AppExtensionProfile getProfile(String id) {
		for (AppExtensionProfile p : _list) {
			if (p.getId().equals(id)) {
				return p;
			}
		}
		return null;
	}
}
