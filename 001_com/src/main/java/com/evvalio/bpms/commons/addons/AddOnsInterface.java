package com.evvalio.bpms.commons.addons;

import com.evvalio.bpms.server.UserContext;

/**
 * 控制台附加功能(Add-ons)的入口，由应用以AddOnsPluginProfile声明
 */
public interface AddOnsInterface {

	/**
	 * 附加功能的主页面
	 *
	 * @param context 当前用户
	 * @return 页面HTML
	 */
	String mainPage(UserContext context);
}
