package com.evvalio.bpms.commons.app;

import com.evvalio.apps.resource.plugin.profile.ASLPPluginProfile;
import com.evvalio.apps.resource.plugin.profile.AWSPluginProfile;
import com.evvalio.apps.resource.plugin.profile.AppExtensionProfile;
import com.evvalio.apps.resource.plugin.profile.HttpASLP;
import com.evvalio.bpms.commons.aslp.UpgradeAppAslp;
import com.evvalio.bpms.form.engine.helper.favorite.FormFavoriteViewWeb;
import com.evvalio.sdk.local.SDK;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommonPluginsInit {

	/**
	 * Appends two extension profiles to the caller's list: a system-message entry for the
	 * notification center and a process category for personal favorites; and the platform's ASLP
	 * service upgradeApp (for signed-in callers over HTTP).
	 */
	public static void init(List<AWSPluginProfile> list) {
		// 注册通知中心->系统消息 
		Map<String, Object>params1=new HashMap<>();
		SDK.getNotificationAPI();
		params1.put("systemName", "系统消息");
		params1.put("icon", "../commons/img/yes_96.png");
		list.add(new AppExtensionProfile("通知中心->系统消息", "aslp://com.evvalio.apps.notification/registerApp", params1));
		Map<String, Object>params2=new HashMap<>();
		params2.put("categoryName", "流程");
		// The favorites app receives the view class by its fully qualified name, not as a class
		// object.
		params2.put("mainClass", FormFavoriteViewWeb.class.getName());
		list.add(new AppExtensionProfile("个人收藏->流程", "aslp://com.evvalio.apps.favorite/registerApp", params2));
		list.add(new ASLPPluginProfile("upgradeApp", UpgradeAppAslp.class.getName(), "按appId列表升级应用", new HttpASLP(HttpASLP.AUTH_AWS_SID, null)));
	}
	
}
