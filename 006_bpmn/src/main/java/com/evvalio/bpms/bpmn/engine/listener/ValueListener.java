/*
 * Base for value listeners; it supplies the description and the app-derived provider and version.
 * Its two static helpers are also used by the other listener bases. Each call looks up the app
 * again through ClassReflect.getAppContext.
 */
package com.evvalio.bpms.bpmn.engine.listener;

import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.util.ClassReflect;

/**
 * 返回值事件监听的基类：提供者与版本取自实现类所在的应用
 */
public abstract class ValueListener implements ValueListenerInterface {

	/**
	 * The class name of the listener.
	 */
	public String getDescription() {
		return getClass().getName();
	}

	public String getProvider() {
		return providerOf(getClass());
	}

	public String getVersion() {
		return versionOf(getClass());
	}

	/**
	 * The name of the app a listener class comes from, "" for a platform class.
	 */
	public static String providerOf(Class<?> c) {
		AppContext app = ClassReflect.getAppContext(c);
		return app == null ? "" : app.getName();
	}

	/**
	 * The version of the app a listener class comes from, "" for a platform class.
	 */
	public static String versionOf(Class<?> c) {
		AppContext app = ClassReflect.getAppContext(c);
		// String.valueOf turns the app version into text, whatever type the version has.
		return app == null ? "" : String.valueOf(app.getVersion());
	}
}
