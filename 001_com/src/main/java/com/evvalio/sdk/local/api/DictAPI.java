package com.evvalio.sdk.local.api;

import com.alibaba.fastjson.JSONArray;

/**
 * The dictionaries (code tables) of the dictionary app.
 */
public interface DictAPI {

	/**
	 * The entries of a dictionary of an app, empty if there is none.
	 */
	public JSONArray queryValue(String appId, String dictKey);
}
