/*
 * Reads the entries of a dictionary key by calling the dictionary app's query service in the
 * caller app's context, after checking that the dictionary app is active.
 */
package com.evvalio.sdk.local.api.internal;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.conf.portal.AWSPortalConf;
import com.evvalio.exception.AWSAPIException;
import com.evvalio.exception.AWSForbiddenException;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.AppAPI;
import com.evvalio.sdk.local.api.DictAPI;

/**
 * The dictionary API on the dictionary app (its ASLP service queryKVData, whose answer holds the
 * entries under data.items).
 */
public class DictAPIImpl implements DictAPI {
	private static final String DICT_APP = "com.evvalio.apps.dict";
	private static final String ASLP_QUERY = "aslp://" + DICT_APP + "/queryKVData";

	@Override
	public JSONArray queryValue(String appId, String dictKey) {
		AppAPI appAPI = SDK.getAppAPI();
		// An inactive or absent dictionary app fails with AWSForbiddenException before any service
		// call is made.
		if (!appAPI.isActive(DICT_APP)) {
			throw new AWSForbiddenException("基础字典应用未安装或未启动");
		}
		Map<String, Object> params = new HashMap<String, Object>();
		// Only active entries in the portal's default language are requested, with an empty
		// filter.
		params.put("isActive", true);
		params.put("dictKey", dictKey);
		params.put("lang", AWSPortalConf.getDefaultLanguage());
		params.put("filter", "");
		ResponseObject ro = appAPI.callASLP(appAPI.getAppContext(appId), ASLP_QUERY, params);
		// A null or error answer becomes an AWSAPIException that carries the service message.
		// Missing data or items give an empty array, never null.
		if (ro == null || ro.isErr()) {
			throw new AWSAPIException("调用" + ASLP_QUERY + "返回" + (ro == null ? "" : ro.getMsg()));
		}
		JSONObject data = ro.getData(JSONObject.class);
		JSONArray items = data == null ? null : data.getJSONArray("items");
		return items == null ? new JSONArray() : items;
	}
}
