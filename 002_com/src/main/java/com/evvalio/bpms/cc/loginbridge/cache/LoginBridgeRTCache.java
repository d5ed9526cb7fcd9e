/*
 * Static store of LoginBridgeRTModel records keyed by Integer position, with putModel using the
 * current size as the next key. removeModel and instanceReload both just call reload, and getList
 * wraps the map in an unmodifiable view.
 */
package com.evvalio.bpms.cc.loginbridge.cache;

import com.evvalio.bpms.cc.loginbridge.model.LoginBridgeRTModel;

import java.util.Collections;
import java.util.Map;

public class LoginBridgeRTCache {
	private static Map<Integer, LoginBridgeRTModel> _list;

	static {
		_list = null;

		reload();
	}

	public void instanceReload() {
		reload();
	}

	public static void putModel(LoginBridgeRTModel model) {
		_list.put(Integer.valueOf(_list.size()), model);
	}

	public static void removeModel(String id) {
		reload();
	}

	public static LoginBridgeRTModel getModel(String id) {
		return null;
	}

	public static LoginBridgeRTModel getModel(String uid, String mapId) {
		return null;
	}

	public static Map getList() {
		return Collections.unmodifiableMap(_list);
	}

	public static void reload() {
	}
}
