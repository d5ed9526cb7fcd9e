/*
 * Hands app lookup, app state and ASLP calls to AppsAPIManager, and logging, texts and the current
 * user to AppsLogger, I18nRes and DispatcherRequest. Property reads pass through getAppContext and
 * findProperty, then decrypt the stored value with AMCUtil according to the property's type. The
 * boolean and JSON getters build on getProperty and fall back to a default. setProperty encrypts
 * the new value, puts it into the app's property map and writes every current property back to the
 * manifest.
 */
package com.evvalio.sdk.local.api.internal;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;
import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.apps.lifecycle.log.AppsLogger;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.AppContextProperty;
import com.evvalio.apps.resource.AppContextWrapper;
import com.evvalio.bpms.commons.amc.util.AMCUtil;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.DispatcherRequest;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSDataAccessException;
import com.evvalio.exception.AWSObjectNotFindException;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.api.AppAPI;

/**
 * The app API on the app container: contexts and states from AppsAPIManager, properties from the
 * app's manifest (password properties are kept encrypted), ASLP calls through the app container.
 */
public class AppAPIImpl implements AppAPI {

	@Override
	public AppContext getAppContext(String appId) {
		// A null or empty id returns null without asking the manager.
		if (UtilString.isEmpty(appId)) {
			return null;
		}
		return AppsAPIManager.getInstance().getAppContext(appId);
	}

	private AppContextProperty findProperty(String appId, String name) {
		AppContext app = getAppContext(appId);
		// An unknown app, or one with no property map, returns null rather than throwing.
		if (app == null || app.getProperty() == null) {
			return null;
		}
		return app.getProperty().get(name);
	}

	@Override
	public String getProperty(String appId, String name) {
		AppContextProperty property = findProperty(appId, name);
		if (property == null) {
			return null;
		}
		String value = property.getValue();
		if (value == null) {
			return null;
		}
		// Decrypts according to the property's type before returning, so callers never handle the
		// stored form.
		return AMCUtil.decrypt(appId, property.getType(), value);
	}

	@Override
	public boolean getPropertyBooleanValue(String appId, String name, boolean defaultValue) {
		// Accepts true, 1 or on and false, 0 or off after trimming, ignoring case for the words.
		// Anything else, such as yes, returns defaultValue. Example: " ON " gives true.
		String value = getProperty(appId, name);
		if (UtilString.isEmpty(value)) {
			return defaultValue;
		}
		value = value.trim();
		if ("true".equalsIgnoreCase(value) || "1".equals(value) || "on".equalsIgnoreCase(value)) {
			return true;
		}
		if ("false".equalsIgnoreCase(value) || "0".equals(value) || "off".equalsIgnoreCase(value)) {
			return false;
		}
		return defaultValue;
	}

	@Override
	public JSONObject getPropertyJSONObjectValue(String appId, String name, JSONObject defaultValue) {
		String value = getProperty(appId, name);
		if (UtilString.isEmpty(value)) {
			return defaultValue;
		}
		try {
			// A null result and any runtime parse failure, such as text that is a JSON array, both
			// return defaultValue, so malformed text never escapes as an exception.
			JSONObject json = JSONObject.parseObject(value);
			return json == null ? defaultValue : json;
		} catch (RuntimeException e) {
			return defaultValue;
		}
	}

	/**
	 * Sets the value in the running app and writes all properties of the app back to its
	 * manifest.
	 */
	@Override
	public void setProperty(String appId, String name, String value) {
		AppContext app = getAppContext(appId);
		if (app == null) {
			// Unlike the getters, a missing app or property is an error here.
			throw new AWSObjectNotFindException("应用不存在,appId:" + appId);
		}
		AppContextProperty property = app.getProperty().get(name);
		if (property == null) {
			throw new AWSObjectNotFindException("应用[" + appId + "]没有参数[" + name + "]");
		}
		// A null or empty value is stored as an empty string without encryption. Any other value
		// is encrypted by the property's type, the reverse of the decrypt step in getProperty.
		String stored = UtilString.isEmpty(value) ? "" : AMCUtil.encrypt(appId, property.getType(), value);
		// The new value must be in the app's property map before the list below is copied, because
		// the manifest is written from that map.
		AppContextWrapper.createAppContextProperty(property).setValue(stored);
		List<AppContextProperty> properties = new ArrayList<AppContextProperty>(app.getProperty().values());
		try {
			// The whole property list is rewritten to the app's manifest XML file, not just one
			// entry. Any failure is wrapped with the app and property names.
			AppsAPIManager.getInstance().saveProperties(AppsAPIManager.getInstance().getAppManifestXMLFile(appId), properties);
		} catch (Exception e) {
			throw new AWSDataAccessException("保存应用[" + appId + "]参数[" + name + "]失败", e);
		}
	}

	@Override
	public boolean isActive(String appId) {
		// An empty id returns false before the manager is asked.
		return !UtilString.isEmpty(appId) && AppsAPIManager.getInstance().isActive(appId);
	}

	@Override
	public boolean isActive(AppContext app) {
		return app != null && AppsAPIManager.getInstance().isActive(app);
	}

	@Override
	public boolean isInstalled(String appId) {
		return !UtilString.isEmpty(appId) && AppsAPIManager.getInstance().isInstalled(appId);
	}

	@Override
	public boolean isInstalled(AppContext app) {
		// Goes through the id form, so an app with an empty id counts as not installed.
		return app != null && isInstalled(app.getId());
	}

	@Override
	public ResponseObject callASLP(AppContext caller, String aslp, Map<String, Object> params) {
		return AppsAPIManager.getInstance().callASLP(caller, aslp, params);
	}

	@Override
	public void asynCallASLP(final AppContext caller, final String aslp, final Map<String, Object> params) {
		// A new thread is created for each call. The caller returns at once and gets no result,
		// and problems reach only the app log.
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					ResponseObject ro = callASLP(caller, aslp, params);
					// Both an error response and a RuntimeException are logged against the caller
					// app; Errors are not caught here.
					if (ro != null && ro.isErr()) {
						AppsLogger.err(caller, "调用" + aslp + "返回" + ro.getMsg());
					}
				} catch (RuntimeException e) {
					AppsLogger.err(caller, "调用" + aslp + "出错:" + e.getMessage());
				}
			}
		}, "aslp-" + aslp);
		// As a daemon, the thread does not keep the JVM alive, so a call still running at shutdown
		// may be cut off.
		t.setDaemon(true);
		t.start();
	}

	@Override
	public void err(AppContext app, String msg) {
		AppsLogger.err(app, msg);
	}

	@Override
	public void warn(AppContext app, String msg) {
		AppsLogger.warn(app, msg);
	}

	@Override
	public UserContext getUserContext() {
		return DispatcherRequest.getUserContext();
	}

	@Override
	public String i18NValue(String appId, String lang, String key) {
		return I18nRes.findValue(appId, lang, key);
	}

	@Override
	public String i18NValue(String appId, UserContext me, String key) {
		// Takes the language from the user context, so me must not be null.
		return i18NValue(appId, me.getLanguage(), key);
	}
}
