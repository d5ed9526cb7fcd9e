/*
 * Keeps the process track plugins declared by apps in one static list and turns a plugin id into a
 * new implementation object. Registration refuses a second profile with an id already present, and
 * lookups by id or app id return the first match in registration order. getList and
 * getMainPageObject skip or refuse plugins whose app is not active, and each getMainPageObject
 * call builds a fresh instance through the app's context.
 */
package com.evvalio.bpms.commons.track;

import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.plugin.profile.ProcessTrackPluginProfile;
import com.evvalio.bpms.util.ClassReflect;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSClassLoaderException;
import com.evvalio.exception.AWSException;
import com.evvalio.exception.AWSForbiddenException;
import com.evvalio.exception.AWSIllegalArgumentException;
import com.evvalio.sdk.local.SDK;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 流程跟踪图插件的注册表
 */
public final class ProcessTrackProfileManager {

	/**
	 * Copy-on-write, so lookups iterate a stable snapshot while apps register or remove plugins.
	 */
	private static final List<ProcessTrackPluginProfile> _list = new CopyOnWriteArrayList<ProcessTrackPluginProfile>();

	private ProcessTrackProfileManager() {
	}

	/**
	 * 注册应用声明的跟踪图，ID已被注册时不注册并返回false
	 */
	public static boolean registerPlugin(AppContext app, ProcessTrackPluginProfile profile) {
		for (ProcessTrackPluginProfile p : _list) {
			// A duplicate id is logged to the declaring app, and the earlier profile stays.
			if (p.getId().equals(profile.getId())) {
				SDK.getAppAPI().err(app, "流程跟踪图[" + profile.getTitle() + "]已被注册");
				return false;
			}
		}
		_list.add(profile);
		return true;
	}

	/**
	 * 注销应用声明的跟踪图
	 */
	public static boolean destoryPlugin(AppContext app, ProcessTrackPluginProfile profile) {
		// Removal is by id, and the result is true even when nothing was registered.
		ProcessTrackPluginProfile p = getProfile(profile.getId());
		if (p != null) {
			_list.remove(p);
		}
		return true;
	}

	/**
	 * 按ID取已注册的跟踪图，没有时返回null
	 */
	public static ProcessTrackPluginProfile getProfile(String id) {
		for (ProcessTrackPluginProfile p : _list) {
			// A null id matches nothing, so null is returned.
			if (p.getId().equals(id)) {
				return p;
			}
		}
		return null;
	}

	/**
	 * 按应用ID取该应用注册的第一个跟踪图，没有时返回null
	 */
	public static ProcessTrackPluginProfile getProfileByAppId(String appId) {
		for (ProcessTrackPluginProfile p : _list) {
			if (p.getAppContext().getId().equals(appId)) {
				return p;
			}
		}
		return null;
	}

	/**
	 * 应用处于运行状态的全部跟踪图(新列表)
	 */
	public static List<ProcessTrackPluginProfile> getList() {
		List<ProcessTrackPluginProfile> list = new ArrayList<ProcessTrackPluginProfile>();
		for (ProcessTrackPluginProfile profile : _list) {
			if (SDK.getAppAPI().isActive(profile.getAppContext().getId())) {
				list.add(profile);
			}
		}
		return list;
	}

	/**
	 * 创建跟踪图的实现对象。跟踪图未注册或其应用已停止时拒绝
	 *
	 * @param id 跟踪图ID
	 */
	public static ProcessTrackInterface getMainPageObject(String id) {
		if (UtilString.isEmpty(id)) {
			throw new AWSIllegalArgumentException("流程跟踪图", "EMPT");
		}
		ProcessTrackPluginProfile profile = getProfile(id);
		if (profile == null) {
			throw new AWSForbiddenException("流程跟踪图[" + id + "]没有注册，操作被拒绝。");
		}
		if (!SDK.getAppAPI().isActive(profile.getAppContext().getId())) {
			throw new AWSForbiddenException("应用[" + profile.getAppContext().getName() + "]已停止，流程跟踪图[" + profile.getTitle() + "]暂不可用");
		}
		String clazzName = profile.getClazzName();
		try {
			// Looks up the no-argument constructor in the plugin app's context.
			Constructor<?> cons = ClassReflect.getConstructor(clazzName, new Class[] {}, profile.getAppContext());
			return (ProcessTrackInterface) cons.newInstance();
		} catch (AWSException e) {
			// Platform exceptions are logged to the app and rethrown unchanged.
			SDK.getAppAPI().err(profile.getAppContext(), clazzName + "--" + e.toString());
			throw e;
		} catch (Exception e) {
			// Any other failure, including a class that does not implement ProcessTrackInterface,
			// is logged and wrapped in AWSClassLoaderException.
			SDK.getAppAPI().err(profile.getAppContext(), clazzName + "--" + e.toString());
			throw new AWSClassLoaderException(e);
		}
	}
}
