package com.evvalio.sdk.local.api;

import java.util.Map;

import com.alibaba.fastjson.JSONObject;

/**
 * The i18n resources of the apps.
 */
public interface I18NAPI {

	/**
	 * The values of an i18n key of an app in all languages (language name to value), null when the
	 * app has no such key.
	 */
	public JSONObject findValues(String appId, String key);

	/**
	 * Stores the values of a key in an i18n resource file of an app.
	 *
	 * @param res the values, language name to value
	 */
	public void setRes(String appId, String resFile, String key, Map<String, String> res);

	/**
	 * Removes a key from an i18n resource file of an app.
	 */
	public void removeRes(String appId, String resFile, String key);
}
