/*
 * Gives an app's code access to other apps. It looks up an app's AppContext by id, reads and
 * writes app properties, tests whether an app is installed or active, calls ASLP services, writes
 * to an app's log and resolves i18n values. Most methods take either an app id or an AppContext,
 * and getAppContext turns an id into the context the others accept. getUserContext supplies the
 * UserContext that the user-language i18NValue overload needs.
 */
package com.evvalio.sdk.local.api;

import java.util.Map;

import com.alibaba.fastjson.JSONObject;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;

/**
 * Apps: their contexts and states, app properties (settings), ASLP calls between apps, the app's
 * own log and i18n values.
 */
public interface AppAPI {

	/**
	 * The context of an installed app, null if no app has this id.
	 */
	public AppContext getAppContext(String appId);

	/**
	 * The current value of an app property (the setting the administrator saved, or the default
	 * value of the manifest), null if the app or the property is unknown.
	 */
	public String getProperty(String appId, String name);

	/**
	 * Boolean form of the property that getProperty reads, with a fallback value the caller
	 * supplies.
	 */
	public boolean getPropertyBooleanValue(String appId, String name, boolean defaultValue);

	/**
	 * JSON form of the property that getProperty reads, with a JSONObject fallback the caller
	 * supplies.
	 */
	public JSONObject getPropertyJSONObjectValue(String appId, String name, JSONObject defaultValue);

	/**
	 * Stores a new value of an app property.
	 */
	public void setProperty(String appId, String name, String value);

	/**
	 * Each state check has an id overload and an AppContext overload, so a caller that already
	 * holds a context need not look it up again.
	 */
	public boolean isActive(String appId);

	public boolean isActive(AppContext app);

	public boolean isInstalled(String appId);

	public boolean isInstalled(AppContext app);

	/**
	 * Calls an ASLP service of an app on behalf of the caller app.
	 *
	 * @param caller the app that calls
	 * @param aslp the address, aslp://appId/serviceName
	 * @param params the parameters of the service
	 */
	public ResponseObject callASLP(AppContext caller, String aslp, Map<String, Object> params);

	/**
	 * As callASLP, in a thread of its own; the answer is logged only.
	 */
	public void asynCallASLP(AppContext caller, String aslp, Map<String, Object> params);

	/**
	 * Writes an error message to the log of the app.
	 */
	public void err(AppContext app, String msg);

	/**
	 * Writes a warning to the log of the app.
	 */
	public void warn(AppContext app, String msg);

	/**
	 * The user of the request the current thread serves, null outside a request.
	 */
	public UserContext getUserContext();

	/**
	 * The value of an i18n key of an app in a language.
	 */
	public String i18NValue(String appId, String lang, String key);

	/**
	 * The value of an i18n key of an app in the language of a user.
	 */
	public String i18NValue(String appId, UserContext me, String key);
}
