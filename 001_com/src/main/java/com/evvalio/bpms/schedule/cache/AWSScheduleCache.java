/*
 * Holds the schedule models of all installed apps, read per app through the schedule DAO, and
 * schedules them into AWSScheduleEngine. load fills the cache from every installed app when it is
 * created, loadOfApp supplies one app's models keyed by id, and scheduleInstIfNot turns the app's
 * unscheduled models into quartz jobs.
 */
package com.evvalio.bpms.schedule.cache;

import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.bo.design.cache.XModelCacheAbst;
import com.evvalio.bpms.commons.cache.CacheManager;
import com.evvalio.bpms.schedule.AWSScheduleEngine;
import com.evvalio.bpms.schedule.dao.AWSScheduleDaoFactory;
import com.evvalio.bpms.schedule.model.AWSScheduleModel;
import com.evvalio.bpms.util.ConsolePrinter;

import java.util.Map;

import org.quartz.Trigger.TriggerState;

/**
 * The schedule models of every installed app, by id, read from the repository/schedule folder of
 * each app.
 */
public class AWSScheduleCache extends XModelCacheAbst<AWSScheduleModel> {

	public AWSScheduleCache(CachePluginProfile configuration) {
		super(configuration);
	}

	public static AWSScheduleCache getInstance() {
		// Returns the cache that CacheManager holds under this class name.
		return (AWSScheduleCache) CacheManager.getCache(AWSScheduleCache.class.getName());
	}

	/**
	 * Loads the models of every installed app when the cache is created
	 */
	@Override
	public void load() {
		for (AppContext app : AppsAPIManager.getInstance().getInstalledApps()) {
			try {
				// A failure of one app is printed and the other apps still load.
				loadInstancesByApp(app);
			} catch (RuntimeException e) {
				ConsolePrinter.err("[" + app.getId() + "]定时任务加载失败[" + e + "]");
			}
		}
	}

	@Override
	protected Map<String, AWSScheduleModel> loadOfApp(AppContext app) {
		return AWSScheduleDaoFactory.creatAWSSchedule().getInstanceByApp(app);
	}

	/**
	 * Schedules every model of the app that is not disabled and has no trigger in the scheduler
	 * yet (a model paused or scheduled before keeps its state). A model that cannot be scheduled
	 * (a missing class, a wrong rule) is reported and the others go on.
	 *
	 * @return the number of models scheduled now
	 */
	public int scheduleInstIfNot(String appId) {
		int n = 0;
		AWSScheduleEngine engine = AWSScheduleEngine.getInstance();
		for (AWSScheduleModel model : getListByApp(appId).values()) {
			if (model.isDisabled()) {
				continue;
			}
			// Any state but NONE is skipped: NORMAL, PAUSED and the rest keep what the store
			// holds, and ERROR, given when the state cannot be read, also avoids overwriting a
			// trigger.
			if (engine.getTriggerState(model.getId(), model.getGroup()) != TriggerState.NONE) {
				continue;
			}
			// A model whose rule can never fire again is neither scheduled nor counted.
			if (AWSScheduleEngine.isScheduleModelOutDay(model)) {
				continue;
			}
			try {
				// Only a successful schedule is counted; a failure of one model is printed and the
				// loop goes on.
				engine.schedule(model);
				n++;
			} catch (RuntimeException e) {
				ConsolePrinter.warn("[" + appId + "]定时任务[" + model.getName() + "/" + model.getId() + "]未能调度[" + e.getMessage() + "]");
			}
		}
		return n;
	}
}
