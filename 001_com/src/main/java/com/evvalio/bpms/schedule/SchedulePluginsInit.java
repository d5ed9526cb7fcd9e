/*
 * Registers the schedule model cache in the plugin list and hooks the job schedule into app
 * start-up. The listener is registered on the platform app and runs for every app that starts;
 * without a platform app nothing is hooked. For each app it loads the app's models, removes stored
 * jobs that lost their model, then schedules the models that have no trigger yet, in that order.
 */
package com.evvalio.bpms.schedule;

import com.evvalio.apps.lifecycle.AppServiceController;
import com.evvalio.apps.lifecycle.LifecycleListener;
import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.plugin.profile.AWSPluginProfile;
import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.schedule.cache.AWSScheduleCache;
import com.evvalio.bpms.util.ConsolePrinter;

import java.util.List;

/**
 * The job schedule in the platform app: the cache of the schedule models, and the scheduling of
 * the models of each app when the app starts (the platform first, then every app started at the
 * server start or later from the console).
 */
public class SchedulePluginsInit {

	public static void init(List<AWSPluginProfile> list) {
		list.add(new CachePluginProfile(AWSScheduleCache.class.getName(), "定时任务"));
		AppContext platform = AppsAPIManager.getInstance().getRootApp();
		if (platform != null) {
			AppServiceController.regist(platform, "schedule", new LifecycleListener() {
				@Override
				public void start(AppContext app) {
					AWSScheduleCache cache = AWSScheduleCache.getInstance();
					// an app installed after the cache was built brings its models now
					cache.loadInstancesByApp(app);
					// Must come after the loading: a model not yet in the cache would look gone
					// and its stored job would be deleted.
					AWSScheduleEngine.getInstance().removeOrphans(app.getId());
					int n = cache.scheduleInstIfNot(app.getId());
					if (n > 0) {
						ConsolePrinter.info("[" + app.getId() + "]定时任务[" + n + "个]已调度");
					}
				}
			});
		}
	}
}
