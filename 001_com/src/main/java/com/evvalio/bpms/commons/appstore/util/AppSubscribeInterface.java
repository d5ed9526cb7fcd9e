/*
 * Sends app subscribe and unsubscribe requests to the PaaS side: each public method wraps the
 * appId in a "data" object, pairs it with an action name and passes the serialized JSON through a
 * private helper to CloudNodeInterface.requestPaaS, returning its reply unchanged.
 */
package com.evvalio.bpms.commons.appstore.util;

import com.evvalio.bpms.server.CloudNodeInterface;
import com.alibaba.fastjson.JSONObject;

public class AppSubscribeInterface {

	@SuppressWarnings("unchecked")
	public static JSONObject subscribeApp(String appId) {
		JSONObject data = new JSONObject();
		data.put("appId", appId);
		
		JSONObject param = new JSONObject();
		param.put("action", "app-subscribe");
		param.put("data", data);
		return requestPaaS(param.toString());
	}
	
	@SuppressWarnings("unchecked")
	public static JSONObject unSubscribeApp(String appId) {
		JSONObject data = new JSONObject();
		data.put("appId", appId);
		
		JSONObject param = new JSONObject();
		param.put("action", "app-unsubscribe");
		param.put("data", data);
		return requestPaaS(param.toString());
	}
	
	private static JSONObject requestPaaS(String data) {
		return CloudNodeInterface.requestPaaS(data);
	}
}
