package com.evvalio.bpms.commons.portal.skins;

import com.evvalio.bpms.server.UserContext;

/**
 * 网站门户风格接口
 */
public interface PortalSkinsInterface {
	
	/**
	 * 获取门户首页
	 * @param me
	 * @return 首页页面
	 */
	public String getHomePage(UserContext me);
}
