/*
 * Puts process timers on the default Quartz scheduler and takes them off again. fireTime turns a
 * timer's extension settings into a fire time, and schedule registers the durable job once and
 * replaces any trigger with the same key. onProcessSaveEvent ties these together for timer start
 * events: it first clears the definition's whole trigger group, then schedules one trigger per
 * start event whose time lies ahead. scheduleAllStartTimers repeats that for every active
 * definition.
 */
package com.evvalio.bpms.bpmn.engine.core.behavior.jobs;

import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.model.def.EventDefModel;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.def.StartEventModel;
import com.evvalio.bpms.bpmn.engine.model.def.TimerEventDefModel;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSException;
import com.alibaba.fastjson.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Map;

import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;
import org.quartz.impl.StdSchedulerFactory;

/**
 * 流程定时器的调度
 *
 * Timer events run as triggers of the durable BPMN jobs (group "awsbpmn2job"):
 * IntermediateTimerJob, BoundaryTimerJob and ProcessStartTimerJob. A trigger's group is the
 * process instance it belongs to (the process definition for a start timer), its name the
 * timer's task or event. A timer definition sets its time in its extension: "timeDate" (a date
 * time, @-formulas run first) or "timeDuration" (an ISO-8601 duration such as PT30M, or a number
 * of minutes).
 */
public final class ProcessJobUtil {

	/** the group of the BPMN jobs */
	public static final String JOB_GROUP = "awsbpmn2job";

	private ProcessJobUtil() {
	}

	/**
	 * When a definition is saved: its timer start events are scheduled anew.
	 */
	public static void onProcessSaveEvent(String processDefId) {
		ProcessDefinition pd = ProcessDefCache.getInstance().getModel(processDefId);
		// The group is cleared before the null and closed checks, so removing or closing a
		// definition also drops its start triggers.
		unscheduleGroup(processDefId);
		if (pd == null || pd.isClosed()) {
			return;
		}
		for (StartEventModel start : pd.getStartEvents()) {
			TimerEventDefModel timer = timerOf(start.getEventDefinitions());
			if (timer == null) {
				continue;
			}
			// No formula evaluator is passed, so a timeDate is parsed as written; a duration
			// counts from the moment of the save, and a time already past is not scheduled.
			Date at = fireTime(timer.getExtension(), null);
			if (at != null && at.after(new Date())) {
				JobDataMap data = new JobDataMap();
				data.put("processDefId", processDefId);
				data.put("startEventId", start.getId());
				schedule(ProcessStartTimerJob.class, start.getId(), processDefId, at, data);
			}
		}
	}

	/**
	 * Schedules the timer start events of every active definition, e.g. once at server start
	 * (the in-memory scheduler forgets them on restart); a definition that fails is left out.
	 *
	 * @return the number of definitions looked at
	 */
	public static int scheduleAllStartTimers() {
		// Only definitions scheduled without an exception are counted; a failure is printed to
		// standard error and the loop goes on.
		int n = 0;
		for (ProcessDefinition pd : ProcessDefCache.getInstance().getActiveDefs()) {
			try {
				onProcessSaveEvent(pd.getId());
				n++;
			} catch (RuntimeException e) {
				System.err.println("[bpmn] timer start of " + pd.getId() + " not scheduled: " + e);
			}
		}
		return n;
	}

	/**
	 * The timer definition among the definitions, or null.
	 */
	public static TimerEventDefModel timerOf(Iterable<EventDefModel> defs) {
		for (EventDefModel d : defs) {
			if (d instanceof TimerEventDefModel) {
				return (TimerEventDefModel) d;
			}
		}
		return null;
	}

	/**
	 * When a timer with these settings fires; null when it sets no time. formulaResult turns a
	 * timeDate with @-formulas into its value (null leaves the text).
	 */
	public static Date fireTime(JSONObject extension, java.util.function.Function<String, String> formulaResult) {
		if (extension == null) {
			return null;
		}
		String date = extension.getString("timeDate");
		if (!UtilString.isEmpty(date)) {
			String d = formulaResult == null ? date : formulaResult.apply(date);
			try {
				// Text of at most 10 characters is parsed as yyyy-MM-dd at midnight, and longer
				// text as yyyy-MM-dd HH:mm:ss, in the JVM's default time zone; a new formatter per
				// call avoids sharing a SimpleDateFormat.
				return new SimpleDateFormat(d.trim().length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(d.trim());
			} catch (ParseException e) {
				throw new AWSException("timer date [" + d + "] is no date");
			}
		}
		String duration = extension.getString("timeDuration");
		if (!UtilString.isEmpty(duration)) {
			String s = duration.trim();
			// E.g. "PT30M" gives 1,800,000 ms and "1.5" gives 1.5 × 60,000 = 90,000 ms; text that
			// fits neither form throws the parser's own exception.
			long ms = s.startsWith("P") ? Duration.parse(s).toMillis() : (long) (Double.parseDouble(s) * 60000L);
			return new Date(System.currentTimeMillis() + ms);
		}
		return null;
	}

	/**
	 * Schedules the job to run once at the time with the data; a trigger of the same name and
	 * group is replaced.
	 */
	public static void schedule(Class<? extends org.quartz.Job> jobClass, String name, String group, Date at, Map<String, Object> data) {
		try {
			Scheduler scheduler = StdSchedulerFactory.getDefaultScheduler();
			// One durable job per job class is kept in JOB_GROUP, so it stays registered while no
			// trigger points at it.
			JobKey jobKey = JobKey.jobKey(jobClass.getSimpleName(), JOB_GROUP);
			if (!scheduler.checkExists(jobKey)) {
				JobDetail job = JobBuilder.newJob(jobClass).withIdentity(jobKey).storeDurably().build();
				scheduler.addJob(job, true);
			}
			TriggerKey key = TriggerKey.triggerKey(name, group);
			// Removing the old trigger first lets a reschedule replace the fire time instead of
			// failing on a duplicate key.
			if (scheduler.checkExists(key)) {
				scheduler.unscheduleJob(key);
			}
			// No schedule is set, so the trigger fires once at the given time; the data is copied
			// into the trigger's own map.
			Trigger trigger = TriggerBuilder.newTrigger().withIdentity(key).forJob(jobKey).usingJobData(new JobDataMap(data)).startAt(at).build();
			scheduler.scheduleJob(trigger);
			if (!scheduler.isStarted()) {
				scheduler.start();
			}
		} catch (SchedulerException e) {
			throw new AWSException("timer [" + group + "/" + name + "] not scheduled: " + e.getMessage(), e);
		}
	}

	/**
	 * Removes the trigger of a timer, if it is still scheduled.
	 */
	public static void unschedule(String name, String group) {
		try {
			// A trigger that no longer exists is not an error here.
			StdSchedulerFactory.getDefaultScheduler().unscheduleJob(TriggerKey.triggerKey(name, group));
		} catch (SchedulerException e) {
			throw new AWSException("timer [" + group + "/" + name + "] not removed: " + e.getMessage(), e);
		}
	}

	private static void unscheduleGroup(String group) {
		try {
			Scheduler scheduler = StdSchedulerFactory.getDefaultScheduler();
			// Removes every trigger whose group equals the given one, e.g. all start timers of a
			// definition.
			for (TriggerKey key : scheduler.getTriggerKeys(org.quartz.impl.matchers.GroupMatcher.triggerGroupEquals(group))) {
				scheduler.unscheduleJob(key);
			}
		} catch (SchedulerException e) {
			throw new AWSException("timers of [" + group + "] not removed: " + e.getMessage(), e);
		}
	}
}
