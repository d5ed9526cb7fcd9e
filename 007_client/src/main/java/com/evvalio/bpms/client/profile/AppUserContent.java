package com.evvalio.bpms.client.profile;

import com.evvalio.bpms.server.UserContext;

import java.util.Map;

/**
 * 用户对某个应用 支持 或 首页配置
 */
public interface AppUserContent {
	/**
	 * 返回值 是否支持某个应用
	 */
	boolean isSupport(UserContext userContext, String appId, Map<String, Boolean> result);

	/**
	 * 返回 appId 对应的首页
	 *
	 * @param params      功能参数
	 */
	String getHome(UserContext userContext, String appId, Map<String, Boolean> params);
}
