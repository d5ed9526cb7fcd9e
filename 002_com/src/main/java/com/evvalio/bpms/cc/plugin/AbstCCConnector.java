/*
 * Lets apps plug connector types into the connection center and lets the center reach them by type
 * name. The app loader calls regist and unregist with each CCConnectorPluginProfile, which fills a
 * static map from type to profile. getConnector then builds a fresh instance of the profile's
 * class through the declaring app's class loader on every call. fire is the event path: it gets a
 * connector without a user context and hands the event to call. Subclasses need a public
 * constructor taking a UserContext.
 */
package com.evvalio.bpms.cc.plugin;

import com.evvalio.apps.resource.plugin.profile.CCConnectorPluginProfile;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Constructor;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A connector type that an app adds to the connection center (declared by a
 * CCConnectorPluginProfile of its plugins): its setting page, its connection test, its API object
 * and its answers to the events of the connection center (save, delete, status …).
 */
public abstract class AbstCCConnector {

	/**
	 * The declared connector of each type ("ws" …). A type declared without a class only stores
	 * settings and has no connector.
	 */
	private static Map<String, CCConnectorPluginProfile> connectors = new ConcurrentHashMap<String, CCConnectorPluginProfile>();

	private UserContext me;

	public AbstCCConnector(UserContext me) {
		this.me = me;
	}

	public UserContext getContext() {
		return me;
	}

	/**
	 * The setting page of a connection; properties is null for a new one.
	 */
	public abstract String settingPage(String defId, JSONObject properties, boolean isReadOnly);

	public abstract ResponseObject testConnector(String defId, JSONObject properties);

	/**
	 * The API object of a connection; target[0] is the CC id.
	 */
	public abstract Object getAPI(Object[] target);

	/**
	 * An event of the connection center for this connector type; the answer depends on the event.
	 */
	public abstract Object call(String evt, Object... data);

	/**
	 * Called by the app loader for each CCConnectorPluginProfile an app declares.
	 */
	public static void regist(CCConnectorPluginProfile profile) {
		// A profile missing its class name or its type is skipped; a second profile for the same
		// type replaces the first.
		if (profile.getClazzName() != null && profile.getType() != null) {
			connectors.put(profile.getType(), profile);
		}
	}

	/**
	 * Called by the app loader when the declaring app stops.
	 */
	public static void unregist(CCConnectorPluginProfile profile) {
		if (profile.getType() != null) {
			// The two-argument remove deletes the entry only while it still holds this profile, so
			// a stopping app does not drop a type that another app has registered since.
			connectors.remove(profile.getType(), profile);
		}
	}

	/**
	 * A new connector of the type for a user, made through its app's class loader; null when no app
	 * declares one.
	 */
	public static AbstCCConnector getConnector(String type, UserContext me) {
		CCConnectorPluginProfile profile = connectors.get(type);
		if (profile == null) {
			return null;
		}
		try {
			// Profiles without an app context load from the class loader of this class.
			ClassLoader cl = profile.getAppContext() == null ? AbstCCConnector.class.getClassLoader()
					: profile.getAppContext().getBindClassLoader();
			// The class is loaded and initialised on each call and nothing is cached, so every
			// connector is a new object.
			Class<?> clazz = Class.forName(profile.getClazzName(), true, cl);
			Constructor<?> c = clazz.getConstructor(UserContext.class);
			return (AbstCCConnector) c.newInstance(me);
		} catch (Exception e) {
			// Any reflection failure, including a missing UserContext constructor or a class that
			// is not an AbstCCConnector, surfaces as IllegalStateException.
			throw new IllegalStateException("CC连接器[" + type + " -> " + profile.getClazzName() + "]无法实例化", e);
		}
	}

	/**
	 * Sends an event to the connector of a type; null when no app declares one.
	 */
	public static Object fire(String type, String evt, Object... data) {
		// The connector gets a null UserContext, so call must not rely on getContext.
		AbstCCConnector c = getConnector(type, null);
		return c == null ? null : c.call(evt, data);
	}
}
