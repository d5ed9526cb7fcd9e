/*
 * Serves the client portal home page by handing off to the first registered portal theme. It
 * returns a wait page when no theme is registered, and an authority-denied page when the first
 * theme's app is inactive.
 */
package com.evvalio.bpms.commons.portal.skins;

import com.evvalio.bpms.commons.htmlframework.AlertWindow;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.sdk.local.SDK;

public class DefBPMClientPortalSkins extends AbstPortalSkins implements PortalSkinsInterface {

	@Override
	public String getHomePage(UserContext me) {
		if(PortalSkinsManager.getList().isEmpty()){
			return AlertWindow.getWaitMessagePage("抱歉，暂时无法访问", "AWS PaaS尚未安装门户主题类应用");
		}
		if(PortalSkinsManager.getList().size()>0){//使用第一个已注册且已激活的门户风格
			PortalSkinsModel portalSkinsModel = PortalSkinsManager.getList().get(0);
			// Only entry 0 is checked, so an inactive first theme gives the denied page even if
			// later entries belong to active apps.
			if(SDK.getAppAPI().isActive(portalSkinsModel.getAppContext())){
				PortalSkinsInterface skins = PortalSkinsManager.getSkins(portalSkinsModel.getId());
				return skins.getHomePage(me);
			}
		}
		return AlertWindow.getAuthorityMessagePage("抱歉，暂时无法访问", "权限不够，没有您可访问的门户主题");
	}

}
