/*
 * Writes quartz run events to the audit log through LogDao, one LogModel per event. The engine's
 * listeners call logExec after each run, logVeto for a vetoed run and logMisfire for a missed
 * fire. All three go through log, which names the entry by getJobLogObject from the trigger's name
 * and group and keeps in ext1 the class that ran, or the job key for a misfire.
 */
package com.evvalio.bpms.schedule;

import com.evvalio.bpms.commons.log.auditing.constant.AuditConst;
import com.evvalio.bpms.commons.log.auditing.dao.LogDao;
import com.evvalio.bpms.commons.log.auditing.model.LogModel;
import com.evvalio.bpms.schedule.util.JobGroupFactory;
import com.alibaba.fastjson.JSONObject;

import java.sql.Timestamp;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Trigger;
import org.quartz.TriggerKey;

/**
 * The run log of the jobs: every run, veto and misfire of a trigger is written to the audit log
 * (channel "APP", catalog "job"), where the schedule pages and the process maintenance read it
 * (AWSScheduleJobLogDao).
 */
public class JobsUtil {

	private JobsUtil() {
	}

	/**
	 * The LOG_OBJECT of the runs of a job. The schedule models (groups of JobGroupFactory) are
	 * logged by their id, so that a log entry leads back to its model; other jobs (process timers,
	 * polling) by group and name.
	 */
	public static String getJobLogObject(String jobId, String jobGroup) {
		// E.g. model m1 in a schedule group logs as "m1", while a timer t1 in a group G that
		// JobGroupFactory does not know logs as "G/t1".
		if (JobGroupFactory.getJobGroup(jobGroup) != null) {
			return jobId;
		}
		return jobGroup + "/" + jobId;
	}

	/**
	 * Writes the end of a run: level info with the times of the run as JSON (firetime, endtime,
	 * runtime, nextfire, result), or level error with the message of the exception that ended it.
	 */
	public static void logExec(JobExecutionContext context, JobExecutionException jobException) {
		// The trigger key is used, not the job key; for schedule models both have the model's id
		// and group.
		Trigger trigger = context.getTrigger();
		if (jobException == null) {
			// Times are epoch milliseconds and runtime the run's length in milliseconds; nextfire
			// is left out when the trigger will not fire again.
			JSONObject info = new JSONObject();
			if (context.getFireTime() != null) {
				info.put("firetime", context.getFireTime().getTime());
			}
			info.put("endtime", System.currentTimeMillis());
			info.put("runtime", context.getJobRunTime());
			if (context.getNextFireTime() != null) {
				info.put("nextfire", context.getNextFireTime().getTime());
			}
			if (context.getResult() != null) {
				info.put("result", String.valueOf(context.getResult()));
			}
			log(trigger.getKey(), AuditConst.OP_JOB_EXEC, info.toString(), LogModel.LEVEL_INFO, getJobClassName(context));
		} else {
			// JobRunner wraps creation failures and quartz wraps other exceptions of a job, so the
			// cause, when there is one, carries the useful message; an exception without a message
			// logs its toString.
			Throwable t = jobException.getCause() != null ? jobException.getCause() : jobException;
			String msg = t.getMessage() == null ? t.toString() : t.getMessage();
			log(trigger.getKey(), AuditConst.OP_JOB_EXEC, msg, LogModel.LEVEL_ERR, getJobClassName(context));
		}
	}

	/**
	 * The class that the run executes: the class of the schedule model the engine's runner
	 * delegates to, else the job class
	 */
	private static String getJobClassName(JobExecutionContext context) {
		String className = context.getMergedJobDataMap().getString(AWSScheduleEngine.DATA_JOB_CLASS);
		// Jobs not started by the engine, such as process timers, have no DATA_JOB_CLASS and log
		// their quartz job class.
		return className == null ? context.getJobDetail().getJobClass().getName() : className;
	}

	/**
	 * Writes a run that a trigger listener vetoed (level warn)
	 */
	public static void logVeto(JobExecutionContext context) {
		log(context.getTrigger().getKey(), AuditConst.OP_JOB_VETO, "vetoed", LogModel.LEVEL_WARN, getJobClassName(context));
	}

	/**
	 * Writes a fire time that the trigger missed, e.g. while the server was down (level warn)
	 */
	public static void logMisfire(Trigger trigger) {
		// The trigger's next fire time as quartz holds it when the listener is called, printed by
		// Timestamp as date and time; without one the text is just "misfire".
		String info = trigger.getNextFireTime() == null ? "misfire" : "misfire, nextfire " + new Timestamp(trigger.getNextFireTime().getTime());
		// A trigger listener gets no run context, so ext1 holds the job key instead of a class
		// name.
		log(trigger.getKey(), AuditConst.OP_JOB_MISFIRE, info, LogModel.LEVEL_WARN, trigger.getJobKey().toString());
	}

	private static void log(TriggerKey key, String op, String info, int level, String ext1) {
		LogModel model = new LogModel();
		model.setLogChannel(AuditConst.CHANNEL_APP);
		model.setLogCatalog(AuditConst.CATALOG_JOB);
		model.setLogObj(getJobLogObject(key.getName(), key.getGroup()));
		model.setOp(op);
		model.setOpInfo(info);
		model.setOpLevel(level);
		model.setOpTime(new Timestamp(System.currentTimeMillis()));
		// Runs have no user or request behind them, so every entry is written as the system user
		// from the local address.
		model.setOpUser("system");
		model.setOpIp("127.0.0.1");
		model.setExt1(ext1);
		new LogDao().insert(model);
	}
}
