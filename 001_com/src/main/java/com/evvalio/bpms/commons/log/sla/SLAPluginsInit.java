/*
 * Hooks the SLA service into the start of the root app: a listener registered under "sla" starts
 * AWSSLAService when the configuration enables it and it is not running yet.
 */
package com.evvalio.bpms.commons.log.sla;

import com.evvalio.apps.lifecycle.AppServiceController;
import com.evvalio.apps.lifecycle.LifecycleListener;
import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.plugin.profile.AWSPluginProfile;
import com.evvalio.bpms.server.conf.sla.AWSSLAConf;

import java.util.List;

/**
 * Starts the SLA service (collection, alarms) with the platform app when conf/aws-sla.xml turns
 * it on and the licence allows it
 */
public class SLAPluginsInit {

	public static void init(List<AWSPluginProfile> list) {
		AppContext platform = AppsAPIManager.getInstance().getRootApp();
		// Without a root app nothing is registered, so the service is not started from here.
		if (platform == null) {
			return;
		}
		AppServiceController.regist(platform, "sla", new LifecycleListener() {
			@Override
			public void start(AppContext app) {
				// The isStart check keeps a repeated app start from starting the service twice.
				if (AWSSLAConf.isService() && !AWSSLAService.isStart()) {
					AWSSLAService.start();
				}
			}
		});
	}
}
