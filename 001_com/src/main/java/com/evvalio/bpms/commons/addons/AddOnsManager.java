package com.evvalio.bpms.commons.addons;

import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.plugin.profile.AddOnsPluginProfile;
import com.evvalio.bpms.util.ClassReflect;
import com.evvalio.exception.AWSClassLoaderException;
import com.evvalio.exception.AWSException;
import com.evvalio.exception.AWSForbiddenException;
import com.evvalio.sdk.local.SDK;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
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

	/**
	 * 应用处于运行状态的全部附加功能(新列表)
	 */
	public static List<AddOnsPluginProfile> getList() {
		List<AddOnsPluginProfile> list = new ArrayList<AddOnsPluginProfile>();
		for (AddOnsPluginProfile p : _list) {
			if (p.getAppContext() != null && SDK.getAppAPI().isActive(p.getAppContext().getId())) {
				list.add(p);
			}
		}
		return list;
	}

	/**
	 * 创建附加功能的入口对象。未注册或其应用已停止时拒绝
	 */
	public static AddOnsInterface getAddOnsObject(String id) {
		AddOnsPluginProfile profile = getProfile(id);
		if (profile == null) {
			throw new AWSForbiddenException("附加功能[" + id + "]没有注册，操作被拒绝。");
		}
		if (profile.getAppContext() != null && !SDK.getAppAPI().isActive(profile.getAppContext().getId())) {
			throw new AWSForbiddenException("应用[" + profile.getAppContext().getName() + "]已停止，附加功能暂不可用");
		}
		String clazzName = profile.getClazzName();
		try {
			Constructor<?> cons = ClassReflect.getConstructor(clazzName, new Class[] {}, profile.getAppContext());
			return (AddOnsInterface) cons.newInstance();
		} catch (AWSException e) {
			throw e;
		} catch (Exception e) {
			throw new AWSClassLoaderException(e);
		}
	}
}
