/*
 * Keeps a static in-memory registry of human performer plugin profiles keyed by id, and creates
 * performer instances from it. Registering a duplicate id is rejected. Listing and instantiation
 * both skip profiles whose owning app the SDK reports as inactive. Instantiation looks up the
 * profile by the route class name, so a profile is found only when its id equals that class name.
 */
package com.evvalio.bpms.commons.performer;

import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.plugin.profile.HumanPerformerPluginProfile;
import com.evvalio.bpms.bpmn.engine.model.def.UserTaskModel;
import com.evvalio.bpms.bpmn.engine.performer.HumanPerformerInterface;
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

public final class HumanPerformerManager {

	/**
	 * Shared registry kept in registration order; ids are matched with equals.
	 */
	private static List<HumanPerformerPluginProfile> _list = new ArrayList<HumanPerformerPluginProfile>();

	private HumanPerformerManager() {
	}

	/**
	 * On a duplicate id, logs an error against the caller's app and returns false, leaving the
	 * earlier entry registered; otherwise appends and returns true.
	 */
	public static boolean registerPlugin(AppContext app, HumanPerformerPluginProfile profile) {
		for (HumanPerformerPluginProfile p : _list) {
			if (p.getId().equals(profile.getId())) {
				p = profile;
				SDK.getAppAPI().err(app, "路由方案[" + profile.getTitle() + "]已被注册");
				return false;
			}
		}
		_list.add(profile);
		return true;
	}

	/**
	 * Removes the entry whose id matches, and returns true even when nothing was registered.
	 */
	public static boolean destoryPlugin(AppContext app, HumanPerformerPluginProfile profile) {
		HumanPerformerPluginProfile p = getProfile(profile.getId());
		if (p != null) {
			_list.remove(p);
		}
		return true;
	}

	/**
	 * Linear scan; returns null when no id matches, including for a null id.
	 */
	public static HumanPerformerPluginProfile getProfile(String id) {
		for (HumanPerformerPluginProfile p : _list) {
			if (p.getId().equals(id)) {
				return p;
			}
		}
		return null;
	}

	public static List<HumanPerformerPluginProfile> getList() {
		// A new list, so callers cannot change the registry through it.
		List<HumanPerformerPluginProfile> list = new ArrayList<HumanPerformerPluginProfile>();
		for (HumanPerformerPluginProfile profile : _list) {
			if (SDK.getAppAPI().isActive(profile.getAppContext().getId())) {
				list.add(profile);
			}
		}
		return list;
	}

	public static HumanPerformerInterface getHumanPerformerObject(UserTaskModel userTaskModel) {
		String clazzName = userTaskModel.getRouteClazzName();
		return getHumanPerformerObject(clazzName);
	}

	public static HumanPerformerInterface getHumanPerformerObject(String clazzName) {
		// Checks run in order (empty name, unregistered, app stopped), and each throws before any
		// reflection.
		if (UtilString.isEmpty(clazzName)) {
			throw new AWSIllegalArgumentException("路由方案类", "EMPT");
		}
		HumanPerformerPluginProfile profile = getProfile(clazzName);
		if (profile == null) {
			throw new AWSForbiddenException("路由方案类[" + clazzName + "]没有注册，操作被拒绝。");
		}
		if (!SDK.getAppAPI().isActive(profile.getAppContext().getId())) {
			throw new AWSForbiddenException("应用[" + profile.getAppContext().getName() + "]已停止，路由方案[" + profile.getTitle() + "]暂不可用");
		}
		Constructor<?> cons = null;
		try {
			Class<?>[] parameterTypes = new Class[] {};
			cons = ClassReflect.getConstructor(clazzName, parameterTypes, profile.getAppContext());
			profile.getAppContext().getBindClassLoader().loadClass(clazzName);
			return (HumanPerformerInterface) cons.newInstance();
		} catch (AWSException e) {
			SDK.getAppAPI().err(profile.getAppContext(), clazzName + "--" + e.toString());
			throw e;
		} catch (Exception e) {
			SDK.getAppAPI().err(profile.getAppContext(), clazzName + "--" + e.toString());
			throw new AWSClassLoaderException(e);
		}
	}
}
