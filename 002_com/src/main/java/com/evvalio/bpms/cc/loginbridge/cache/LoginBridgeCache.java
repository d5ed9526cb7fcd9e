/*
 * Static cache of LoginBridgeModel objects keyed by insertion position 0, 1, 2 and so on, because
 * putModel adds each model at key size(). The static block runs reload when the class loads.
 */
package com.evvalio.bpms.cc.loginbridge.cache;

import com.evvalio.bpms.cc.loginbridge.model.LoginBridgeModel;

import java.util.Collections;
import java.util.Map;

public class LoginBridgeCache {
	private static Map _list;

	static {
		_list = null;
		reload();
	}

	public void instanceReload() {
		reload();
	}

	public static void putModel(LoginBridgeModel model) {
		_list.put(Integer.valueOf(_list.size()), model);
	}

	public static void removeModel(String id) {
		reload();
	}

	/**
	 * Scans keys 0 to size-1 and compares _id exactly, returning null when nothing matches.
	 */
	public static LoginBridgeModel getModel(String id) {
		for (int i = 0; i < _list.size(); i++) {
			LoginBridgeModel model = (LoginBridgeModel) _list.get(Integer
					.valueOf(i));
			if (model._id.equals(id)) {
				return model;
			}
		}
		return null;
	}

	public static Map getList() {
		return Collections.unmodifiableMap(_list);
	}

	public static void reload() {
	}
}
