package com.evvalio.bpms.commons.appstore.web;

import com.evvalio.apps.AppPlatformConfig;
import com.evvalio.bpms.commons.appstore.model.APIData;
import com.evvalio.bpms.commons.appstore.util.AppStoreHttpRequestUtil;
import com.evvalio.bpms.commons.appstore.util.AppStoreJsonUtil;
import com.evvalio.bpms.commons.appstore.util.AppStoreURLCreateUtil;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.exception.AppStoreException;

import java.util.HashMap;
import java.util.Map;

/**
 * The console's link to the app store: whether the service is on and reachable, and the sign-in
 * to the store (its session id, storeSid, goes with every further store call).
 */
public class AppStoreLoginWeb extends ActionWeb {

	public AppStoreLoginWeb(UserContext me) {
		super(me);
	}

	private static String error(String msg) {
		APIData data = new APIData();
		data.setResult("error");
		data.setMsg(msg);
		return AppStoreJsonUtil.getJsonString4JavaPOJO(data);
	}

	/**
	 * ok with the store's name when the service is on and the store answers.
	 */
	public String checkService() {
		if (!AppPlatformConfig.isAppStoreService()) {
			return error("应用商店服务未开启");
		}
		try {
			APIData answer = AppStoreJsonUtil.getObject4JsonString(AppStoreHttpRequestUtil.doGet(AppStoreURLCreateUtil.getAppCategorysUrl(""), null), APIData.class);
			APIData data = new APIData();
			data.setResult("ok");
			data.setMsg(answer.getMsg());
			data.getData().put("storeName", AppPlatformConfig.getAppStoreName());
			return AppStoreJsonUtil.getJsonString4JavaPOJO(data);
		} catch (AppStoreException e) {
			return error(e.getMessage());
		}
	}

	/**
	 * Signs in to the store with a store account; the store's answer carries the storeSid.
	 */
	public String userLogin(String uid, String pwd) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("uid", uid);
		params.put("pwd", pwd);
		return login(params);
	}

	/**
	 * Signs in as a guest of this installation (browsing only).
	 */
	public String userLogin() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("guest", getContext() == null ? "" : getContext().getUID());
		return login(params);
	}

	private String login(Map<String, String> params) {
		if (!AppPlatformConfig.isAppStoreService()) {
			return error("应用商店服务未开启");
		}
		try {
			return AppStoreHttpRequestUtil.doPost(AppStoreURLCreateUtil.getLoginUrl(), params);
		} catch (AppStoreException e) {
			return error(e.getMessage());
		}
	}
}
