/*
 * Static holder for LoginBridgeMapModel objects, keyed by the map's size at insertion so keys run
 * 0, 1, 2 in order. Removals and instanceReload both go through reload, and getList returns a
 * read-only view.
 */
package com.evvalio.bpms.cc.loginbridge.cache;

import com.evvalio.bpms.cc.loginbridge.model.LoginBridgeMapModel;

import java.util.Collections;
import java.util.Hashtable;
import java.util.Map;

public class LoginBridgeMapCache {
	private static Map _list;

	static {
		_list = null;

		reload();
	}

	public void instanceReload() {
		reload();
	}

	public static void putModel(LoginBridgeMapModel model) {
		_list.put(Integer.valueOf(_list.size()), model);
	}

	public static void removeModel(int id) {
		reload();
	}

	public static LoginBridgeMapModel getModel(int id) {
		return null;
	}

	public static Hashtable getListOfLoginBridge(String loginBridgeId) {
		Hashtable h = new Hashtable();

		return h;
	}

	public static Map getList() {
		return Collections.unmodifiableMap(_list);
	}

	public static void reload() {
	}
}
