/*
 * Hooks the scheduling of process timer start events onto the platform app's start. It registers a
 * lifecycle listener under the key "bpmn.timer", and the listener reschedules the timers and logs
 * how many processes got them. init must run after the root app exists, or nothing is registered.
 */
package com.evvalio.bpms.bpmn;

import com.evvalio.apps.lifecycle.AppServiceController;
import com.evvalio.apps.lifecycle.LifecycleListener;
import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.plugin.profile.AWSPluginProfile;
import com.evvalio.bpms.bpmn.engine.core.behavior.jobs.ProcessJobUtil;
import com.evvalio.bpms.util.ConsolePrinter;

import java.util.List;

/**
 * The process engine in the platform app. When the platform app starts, the timer start events of
 * every active process definition are scheduled: the timers live in the in-memory scheduler, which
 * forgets them when the server stops, and a definition only schedules them itself when it is saved.
 */
public class BPMNPluginsInit {

	public static void init(List<AWSPluginProfile> list) {
		final AppContext platform = AppsAPIManager.getInstance().getRootApp();
		// Without a root app, init returns and no listener is registered, so timer start events
		// are not rescheduled on start.
		if (platform == null) {
			return;
		}
		AppServiceController.regist(platform, "bpmn.timer", new LifecycleListener() {
			@Override
			public void start(AppContext app) {
				// the definitions of every installed app are read with the platform, so once is enough
				if (!platform.getId().equals(app.getId())) {
					return;
				}
				// n counts the processes whose start timers were scheduled; it goes only into the
				// log line below.
				int n = ProcessJobUtil.scheduleAllStartTimers();
				ConsolePrinter.info("[" + app.getId() + "]流程定时启动事件[" + n + "个流程]已调度");
			}
		});
	}
}
