/*
 * Hooks the connection center into the platform app in two steps. First it adds the cache profile
 * of CCCache to the list the caller gathers plugins in. Then it registers a lifecycle listener
 * named "cc" on the root app, so the connection models of every app that starts later are loaded
 * into that cache. When there is no root app, only the cache profile is added.
 */
package com.evvalio.bpms.cc;

import com.evvalio.apps.lifecycle.AppServiceController;
import com.evvalio.apps.lifecycle.LifecycleListener;
import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.plugin.profile.AWSPluginProfile;
import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.cc.cache.CCCache;

import java.util.List;

/**
 * The plugins of the connection center in the platform app: the cache of the connection models of
 * all apps, loaded at the start, and the loading of the models of each app that starts later (its
 * published services are registered then).
 */
public class CCPluginsInit {

	/**
	 * The list is filled in place, so the caller must pass a modifiable list.
	 */
	public static void init(List<AWSPluginProfile> list) {
		list.add(new CachePluginProfile(CCCache.class.getName(), "CC连接"));
		AppContext platform = AppsAPIManager.getInstance().getRootApp();
		if (platform != null) {
			AppServiceController.regist(platform, "cc", new LifecycleListener() {
				@Override
				public void start(AppContext app) {
					// Runs once for each app that starts, and loads that app's models into the
					// shared cache.
					CCCache.getInstance().loadInstancesByApp(app);
				}
			});
		}
	}
}
