/*
 * Builds the process-wide quartz scheduler and turns schedule models into quartz jobs and
 * triggers. getInstance creates the scheduler once: createScheduler tries the database store and
 * falls back to memory, then getInstance attaches the two log listeners and starts it. schedule,
 * deleteJob, pause, resum and interrupt then act on the job key made of the model id and group.
 * buildTrigger parses the model's trigger rule into a trigger without identity, which schedule
 * names after the model and which isScheduleModelOutDay and isValideScheduleModel use to judge a
 * model. Every run of a model goes through a JobRunner that loads the model's class for its app
 * and delegates to it.
 */
package com.evvalio.bpms.schedule;

import com.evvalio.bpms.schedule.cache.AWSScheduleCache;
import com.evvalio.bpms.schedule.model.AWSScheduleModel;
import com.evvalio.bpms.schedule.util.JobGroup;
import com.evvalio.bpms.schedule.util.JobGroupFactory;
import com.evvalio.bpms.server.conf.server.AWSServerConf;
import com.evvalio.bpms.util.ClassReflect;
import com.evvalio.bpms.util.ConsolePrinter;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSException;

import java.util.Collections;
import java.util.Date;
import java.util.Properties;

import org.quartz.CronScheduleBuilder;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.InterruptableJob;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.quartz.JobListener;
import org.quartz.PersistJobDataAfterExecution;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.Trigger.CompletedExecutionInstruction;
import org.quartz.Trigger.TriggerState;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;
import org.quartz.UnableToInterruptJobException;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.impl.matchers.GroupMatcher;
import org.quartz.listeners.TriggerListenerSupport;
import org.quartz.spi.OperableTrigger;

/**
 * The job schedule of the server: one quartz scheduler (the default scheduler of the process, also
 * used by the process timers) that runs the schedule models of the apps. The job of a model is
 * named by the model id in the model's group; its trigger has the same name and group and is
 * built from the model's trigger rule (see JobGroup). On MySQL/MariaDB the scheduler keeps its
 * jobs and triggers in the QRTZ_ tables (AWSJobStore), so a paused job stays paused across a
 * restart, and servers sharing the database run each fire once (quartz clustering); elsewhere,
 * or when those tables cannot be used, it keeps them in memory.
 * <p>
 * Every run is written to the audit log (JobsUtil).
 */
public class AWSScheduleEngine {

	/** JobDataMap: the id of the schedule model */
	public static final String DATA_MODEL_ID = "aws_schedule_model_id";

	/** JobDataMap: the group of the schedule model */
	public static final String DATA_GROUP_ID = "aws_schedule_group_id";

	/** JobDataMap: the class that runs the model */
	public static final String DATA_JOB_CLASS = "aws_schedule_job_class";

	/** JobDataMap: the app whose class loader loads the class */
	public static final String DATA_APP_ID = "aws_schedule_app_id";

	/**
	 * The database and the in-memory scheduler get the same name; StdSchedulerFactory hands out an
	 * existing, not shut down scheduler of that name, so a later factory call returns that one
	 * rather than building another.
	 */
	private static final String SCHEDULER_NAME = "DefaultQuartzScheduler";

	private static AWSScheduleEngine instance;

	private final Scheduler scheduler;

	private AWSScheduleEngine(Scheduler scheduler) {
		this.scheduler = scheduler;
	}

	/**
	 * The engine; the first call creates and starts the scheduler
	 */
	public static synchronized AWSScheduleEngine getInstance() {
		// The method is synchronized, so concurrent first callers build and start only one
		// scheduler; if creation or start throws, instance stays null and the next call tries
		// again.
		if (instance == null) {
			Scheduler s = createScheduler();
			try {
				// The listeners are added without a matcher, so they see every job and trigger of
				// the scheduler, the process timers included, not only the schedule models.
				s.getListenerManager().addJobListener(new RunLogListener());
				s.getListenerManager().addTriggerListener(new MisfireLogListener());
				// getScheduler may hand back a scheduler of this name that is already running in
				// the process, which is then not started a second time.
				if (!s.isStarted()) {
					s.start();
				}
			} catch (SchedulerException e) {
				throw new AWSException("定时任务调度器启动失败[" + e.getMessage() + "]", e);
			}
			instance = new AWSScheduleEngine(s);
		}
		return instance;
	}

	private static Scheduler createScheduler() {
		// Only MySQL/MariaDB gets the database store; a SchedulerException while creating or first
		// querying it falls through to the in-memory store below, so the server still gets a
		// scheduler.
		if (AWSServerConf.isMySQL()) {
			Properties p = baseProperties();
			p.setProperty("org.quartz.jobStore.class", AWSJobStore.class.getName());
			p.setProperty("org.quartz.jobStore.driverDelegateClass", "org.quartz.impl.jdbcjobstore.StdJDBCDelegate");
			// "aws" must match the name inside the connectionProvider property set below; that
			// pair links the job store to AWSQuartzConnectionProvider.
			p.setProperty("org.quartz.jobStore.dataSource", "aws");
			p.setProperty("org.quartz.jobStore.tablePrefix", "QRTZ_");
			// In milliseconds: a trigger more than a minute late counts as misfired and follows
			// its misfire instruction (see cron and case 6 of buildTrigger); a shorter delay just
			// fires late.
			p.setProperty("org.quartz.jobStore.misfireThreshold", "60000");
			// servers that share the database share the jobs: each fire runs on one of them
			p.setProperty("org.quartz.jobStore.isClustered", "true");
			// AUTO lets quartz generate a distinct instance id for each server, which clustering
			// needs to tell the nodes apart.
			p.setProperty("org.quartz.scheduler.instanceId", "AUTO");
			p.setProperty("org.quartz.jobStore.makeThreadsDaemons", "true");
			p.setProperty("org.quartz.dataSource.aws.connectionProvider.class", AWSQuartzConnectionProvider.class.getName());
			Scheduler s = null;
			try {
				s = new StdSchedulerFactory(p).getScheduler();
				// a first query shows at once whether the QRTZ_ tables are there
				s.getJobGroupNames();
				ConsolePrinter.info("定时任务调度器[QRTZ_]");
				return s;
			} catch (SchedulerException e) {
				ConsolePrinter.warn("定时任务不能使用数据库存储，改用内存[" + e.getMessage() + "]");
				if (s != null) {
					try {
						// frees the name for the in-memory scheduler
						s.shutdown();
					} catch (SchedulerException ex) {
						ConsolePrinter.warn("定时任务调度器关闭失败[" + ex.getMessage() + "]");
					}
				}
			}
		}
		// Reached when the database is not MySQL/MariaDB or the database store failed; jobs here
		// are lost at a restart, so at the next start scheduleInstIfNot finds no trigger and
		// schedules the models again.
		Properties p = baseProperties();
		p.setProperty("org.quartz.jobStore.class", "org.quartz.simpl.RAMJobStore");
		try {
			return new StdSchedulerFactory(p).getScheduler();
		} catch (SchedulerException e) {
			throw new AWSException("定时任务调度器创建失败[" + e.getMessage() + "]", e);
		}
	}

	private static Properties baseProperties() {
		Properties p = new Properties();
		p.setProperty("org.quartz.scheduler.instanceName", SCHEDULER_NAME);
		p.setProperty("org.quartz.scheduler.skipUpdateCheck", "true");
		p.setProperty("org.quartz.threadPool.class", "org.quartz.simpl.SimpleThreadPool");
		// Size of the worker pool: at most this many jobs run at once, and further fires wait for
		// a free thread.
		p.setProperty("org.quartz.threadPool.threadCount", String.valueOf(AWSServerConf.getJobsThreadCount()));
		// Worker threads take the context class loader of the thread that creates the scheduler.
		p.setProperty("org.quartz.threadPool.threadsInheritContextClassLoaderOfInitializingThread", "true");
		// the threads of the scheduler do not hold the process when the server stops
		p.setProperty("org.quartz.threadPool.makeThreadsDaemons", "true");
		p.setProperty("org.quartz.scheduler.makeSchedulerThreadDaemon", "true");
		return p;
	}

	/**
	 * Schedules the model: its job (replacing an older one of the same id) and the trigger of its
	 * rule
	 *
	 * @throws AWSException if the class of the model or its rule is wrong, or the scheduler fails
	 */
	public void schedule(AWSScheduleModel model) {
		// Job and trigger share this name and group, which is how pause, resum, deleteJob and
		// getTriggerState find them from the model alone.
		JobKey key = JobKey.jobKey(model.getId(), model.getGroup());
		String jobClass = getJobClassName(model);
		// The class is checked here so that a missing or wrong class fails when scheduling rather
		// than at every fire; the runner loads it again at each run.
		checkJobClass(jobClass, model.getAppId());
		// Quartz reads the concurrency and persistence annotations from the runner class, not from
		// the app's class, so the model's flags alone decide; stateful wins over concurrent, e.g.
		// a stateful model marked concurrent still runs one at a time.
		Class<? extends Job> runner = model.isStateful() ? StatefulJobRunner.class : model.isConcurrent() ? JobRunner.class : NonConcurrentJobRunner.class;
		// The JobDataMap carries what the runner needs to load the class at each run, and what the
		// delegate and JobsUtil read about the model.
		JobDetail job = JobBuilder.newJob(runner).withIdentity(key).withDescription(model.getName()).usingJobData(DATA_MODEL_ID, model.getId()).usingJobData(DATA_GROUP_ID, model.getGroup()).usingJobData(DATA_JOB_CLASS, jobClass).usingJobData(DATA_APP_ID, model.getAppId()).build();
		// getTriggerBuilder copies the rule's schedule and times; identity and forJob are set
		// here, so any key an ITrigger implementation put on its trigger is replaced.
		Trigger trigger = buildTrigger(model).getTriggerBuilder().withIdentity(TriggerKey.triggerKey(model.getId(), model.getGroup())).forJob(key).build();
		try {
			// replace=true overwrites a stored job and trigger of the same keys, so scheduling a
			// changed model again replaces its old rule.
			scheduler.scheduleJob(job, Collections.singleton(trigger), true);
		} catch (SchedulerException e) {
			throw new AWSException("定时任务[" + model.getName() + "]调度失败[" + e.getMessage() + "]", e);
		}
	}

	/**
	 * Removes the job of the model and its trigger
	 */
	public void deleteJob(AWSScheduleModel model) {
		deleteJob(JobKey.jobKey(model.getId(), model.getGroup()));
	}

	/**
	 * Removes the job of the model of the id, in whichever group it was scheduled
	 */
	public void deleteJob(String id) {
		// The cached model's group is tried first; the loop then covers every supported group, so
		// a job left in a group the model no longer has is removed too.
		AWSScheduleModel model = AWSScheduleCache.getInstance().getModel(id);
		if (model != null) {
			deleteJob(model);
		}
		for (JobGroup group : JobGroupFactory.getSupportGroup()) {
			deleteJob(JobKey.jobKey(id, group.getJobType()));
		}
	}

	private void deleteJob(JobKey key) {
		try {
			// Deleting the job also deletes its triggers.
			if (scheduler.checkExists(key)) {
				scheduler.deleteJob(key);
			}
		} catch (SchedulerException e) {
			throw new AWSException("定时任务[" + key + "]删除失败[" + e.getMessage() + "]", e);
		}
	}

	/**
	 * Removes the jobs of the app whose model is gone (its file was deleted while the server was
	 * down, or the app was upgraded without it); the job store keeps them across a restart
	 *
	 * @return the number of jobs removed
	 */
	public int removeOrphans(String appId) {
		int n = 0;
		try {
			for (JobGroup group : JobGroupFactory.getSupportGroup()) {
				// Only the supported schedule groups are scanned, so process timers and other jobs
				// in other groups are never touched.
				for (JobKey key : scheduler.getJobKeys(GroupMatcher.jobGroupEquals(group.getJobType()))) {
					JobDetail job = scheduler.getJobDetail(key);
					// Jobs of other apps are left alone; a job whose detail vanished between
					// listing and reading is skipped.
					if (job == null || !appId.equals(job.getJobDataMap().getString(DATA_APP_ID))) {
						continue;
					}
					AWSScheduleModel model = AWSScheduleCache.getInstance().getModel(key.getName());
					// A job is an orphan when the cache has no model of its id, or the model now
					// lives in another group: job m1 stored under group A while model m1 is in
					// group B is deleted, and scheduleInstIfNot later schedules m1 under B.
					if (model == null || !key.getGroup().equals(model.getGroup())) {
						scheduler.deleteJob(key);
						n++;
					}
				}
			}
		} catch (SchedulerException e) {
			// A failure ends the whole scan; jobs removed before it stay removed and are counted
			// in the result.
			ConsolePrinter.warn("[" + appId + "]定时任务清理失败[" + e.getMessage() + "]");
		}
		return n;
	}

	/**
	 * Pauses the trigger of the model
	 */
	public void pause(AWSScheduleModel model) {
		try {
			// Pausing the job pauses its triggers; with the database store the paused state
			// survives a restart, and scheduleInstIfNot leaves such a model as it is.
			scheduler.pauseJob(JobKey.jobKey(model.getId(), model.getGroup()));
		} catch (SchedulerException e) {
			throw new AWSException("定时任务[" + model.getName() + "]暂停失败[" + e.getMessage() + "]", e);
		}
	}

	/**
	 * Resumes the paused trigger of the model
	 */
	public void resum(AWSScheduleModel model) {
		try {
			// A trigger that missed fire times while paused applies its misfire instruction when
			// resumed.
			scheduler.resumeJob(JobKey.jobKey(model.getId(), model.getGroup()));
		} catch (SchedulerException e) {
			throw new AWSException("定时任务[" + model.getName() + "]恢复失败[" + e.getMessage() + "]", e);
		}
	}

	/**
	 * true if a run of the model is going on now and its class can be interrupted
	 * (org.quartz.InterruptableJob)
	 */
	public boolean interruptable(AWSScheduleModel model) {
		JobKey key = JobKey.jobKey(model.getId(), model.getGroup());
		try {
			// getCurrentlyExecutingJobs lists only the runs on this server's scheduler, not runs
			// on other servers of a cluster.
			for (JobExecutionContext ctx : scheduler.getCurrentlyExecutingJobs()) {
				if (key.equals(ctx.getJobDetail().getKey())) {
					Job job = ctx.getJobInstance();
					// Runs of schedule models are JobRunner instances, which always implement
					// InterruptableJob, so the answer comes from the class they delegate to;
					// before the delegate is created the field is null and the answer is false.
					if (job instanceof JobRunner) {
						return ((JobRunner) job).delegate instanceof InterruptableJob;
					}
					// Jobs not started through JobRunner, such as process timers, answer by their
					// own class.
					return job instanceof InterruptableJob;
				}
			}
		} catch (SchedulerException e) {
			ConsolePrinter.warn("定时任务[" + key + "]状态读取失败[" + e.getMessage() + "]");
		}
		return false;
	}

	/**
	 * Interrupts the runs of the model that are going on
	 *
	 * @return true if a run was found and told to stop
	 */
	public boolean interrupt(AWSScheduleModel model) throws UnableToInterruptJobException {
		// Quartz calls interrupt on each running instance of the job on this server; for a
		// JobRunner whose delegate cannot be interrupted that throws
		// UnableToInterruptJobException, which reaches the caller.
		return scheduler.interrupt(JobKey.jobKey(model.getId(), model.getGroup()));
	}

	/**
	 * The state of the trigger of the job (NONE if it is not scheduled)
	 */
	public TriggerState getTriggerState(String jobId, String group) {
		try {
			return scheduler.getTriggerState(TriggerKey.triggerKey(jobId, group));
		} catch (SchedulerException e) {
			// An unreadable state is reported as ERROR, not NONE, so scheduleInstIfNot skips the
			// model instead of scheduling it over a trigger that may exist.
			return TriggerState.ERROR;
		}
	}

	/**
	 * The trigger of the name and group (a schedule model, a process timer ...), null if there is
	 * none
	 */
	public Trigger getTrigger(String jobId, String jobGroup) {
		try {
			return scheduler.getTrigger(TriggerKey.triggerKey(jobId, jobGroup));
		} catch (SchedulerException e) {
			// A store failure and a missing trigger both give null.
			return null;
		}
	}

	/**
	 * true if the rule of the model will never fire again (e.g. a cron of a past year, a trigger
	 * class whose end time is past). A "repeat" rule starts when it is scheduled, so it is never
	 * out of date; a wrong rule is not out of date either (isValideScheduleModel tells it).
	 */
	public static boolean isScheduleModelOutDay(AWSScheduleModel model) {
		String rule = model.getTriggerRule();
		// Empty rules and "6:" repeat rules are answered at once; an empty rule would otherwise
		// make buildTrigger throw, which this method turns into false anyway.
		if (UtilString.isEmpty(rule) || rule.startsWith("6:")) {
			return false;
		}
		try {
			OperableTrigger t = (OperableTrigger) buildTrigger(model);
			// The built trigger starts now, so computeFirstFireTime gives the first fire from now,
			// or null if the rule has none; e.g. "5:0 0 8 1 1 ? 2000" has no fire left and gives
			// true.
			return t.computeFirstFireTime(null) == null || t.getFireTimeAfter(new Date()) == null;
		} catch (RuntimeException e) {
			// Any failure to build, a wrong rule or an ITrigger class that throws, counts as not
			// out of date.
			return false;
		}
	}

	/**
	 * true if the model can be scheduled: it is not disabled, its class exists and runs as a job,
	 * and its trigger rule is right
	 */
	public static boolean isValideScheduleModel(AWSScheduleModel model) {
		if (model == null || model.isDisabled()) {
			return false;
		}
		try {
			checkJobClass(getJobClassName(model), model.getAppId());
			// Building the trigger checks the rule; for rule type 7 this creates the app's
			// ITrigger class and calls it.
			buildTrigger(model);
			return true;
		} catch (RuntimeException e) {
			return false;
		}
	}

	private static String getJobClassName(AWSScheduleModel model) {
		// The group must be one JobGroupFactory knows; the group decides which class runs the
		// model.
		JobGroup group = JobGroupFactory.getJobGroup(model.getGroup());
		if (group == null) {
			throw new AWSException("定时任务[" + model.getName() + "]的分组不正确[" + model.getGroup() + "]");
		}
		return group.getJobClassName(model);
	}

	private static void checkJobClass(String className, String appId) {
		if (UtilString.isEmpty(className)) {
			throw new AWSException("没有指定定时任务的执行类");
		}
		try {
			Class<?> c = ClassReflect.forName(className, appId);
			// The class must implement org.quartz.Job, else the runner's cast would fail at every
			// fire.
			if (!Job.class.isAssignableFrom(c)) {
				throw new AWSException("类[" + className + "]需要是" + Job.class.getName() + "的子类");
			}
		} catch (ClassNotFoundException e) {
			// Only the class name reaches the message; the ClassNotFoundException is not kept as
			// cause.
			throw new AWSException("类[" + className + "]不存在");
		}
	}

	/**
	 * The trigger of the rule of the model, without identity
	 *
	 * @throws AWSException if the rule is wrong
	 */
	static Trigger buildTrigger(AWSScheduleModel model) {
		String rule = model.getTriggerRule();
		if (UtilString.isEmpty(rule)) {
			throw new AWSException("定时任务[" + model.getName() + "]没有触发规则");
		}
		// The rule is "type:fields", split on every ":"; a missing field throws
		// ArrayIndexOutOfBoundsException and a non-number NumberFormatException, both wrapped in
		// the AWSException at the end.
		String[] r = rule.split(":");
		try {
			switch (Integer.parseInt(r[0])) {
			case 0:
				// Daily, "0:hour:minute": "0:8:30" gives the cron "0 30 8 * * ?", every day at
				// 8:30.
				return cron("0 " + num(r[2]) + " " + num(r[1]) + " * * ?");
			case 1:
				// Weekly, "1:days:hour:minute" with the days in cron form and spaces removed:
				// "1:MON, FRI:9:0" gives "0 0 9 ? * MON,FRI".
				return cron("0 " + num(r[3]) + " " + num(r[2]) + " ? * " + r[1].replace(" ", ""));
			case 2:
				// Monthly, "2:days:hour:minute": "2:15:10:0" gives "0 0 10 15 * ?", the 15th of
				// each month at 10:00.
				return cron("0 " + num(r[3]) + " " + num(r[2]) + " " + r[1].trim() + " * ?");
			case 3: {
				// Quarterly, "3:month:days:hour:minute" with month the month within the quarter:
				// "3:2:1:9:0" gives months 2,5,8,11 and the cron "0 0 9 1 2,5,8,11 ?"; a month
				// above 3 would push the last month past 12.
				int m = num(r[1]);
				if (m < 1 || m > 3) {
					throw new AWSException("季计划的月份需要是1到3");
				}
				return cron("0 " + num(r[4]) + " " + num(r[3]) + " " + r[2].trim() + " " + m + "," + (m + 3) + "," + (m + 6) + "," + (m + 9) + " ?");
			}
			case 4:
				// Yearly, "4:month:days:hour:minute": "4:6:1:9:0" gives "0 0 9 1 6 ?", June 1st at
				// 9:00.
				return cron("0 " + num(r[4]) + " " + num(r[3]) + " " + r[2].trim() + " " + num(r[1]) + " ?");
			case 5:
				// Everything after the first ":" is the cron expression itself and the split
				// fields are ignored: "5:0 0/5 * * * ?" fires every five minutes.
				return cron(rule.substring(rule.indexOf(':') + 1).trim());
			case 6: {
				// Repeat, "6:seconds:count": "6:60:-1" fires now and every 60 seconds forever;
				// "6:30:5" fires now and 5 more times, 30 seconds apart; a count of 0 fires once
				// and the interval is not checked.
				long interval = Long.parseLong(r[1].trim());
				int count = Integer.parseInt(r[2].trim());
				// A missed fire is skipped and the trigger goes on at its next scheduled time,
				// keeping the remaining count.
				SimpleScheduleBuilder sb = SimpleScheduleBuilder.simpleSchedule().withMisfireHandlingInstructionNextWithRemainingCount();
				if (count != 0) {
					if (interval <= 0) {
						throw new AWSException("重复执行的间隔需要大于0秒");
					}
					sb = sb.withIntervalInSeconds((int) interval);
					sb = count < 0 ? sb.repeatForever() : sb.withRepeatCount(count);
				}
				// startNow is why isScheduleModelOutDay never treats a repeat rule as past.
				return TriggerBuilder.newTrigger().startNow().withSchedule(sb).build();
			}
			case 7: {
				// "7:className" names a class of the app that implements ITrigger and has a
				// constructor without arguments; it is created anew on every build, so also on
				// every validity check.
				String className = rule.substring(rule.indexOf(':') + 1).trim();
				Object o = ClassReflect.forName(className, model.getAppId()).getDeclaredConstructor().newInstance();
				if (!(o instanceof ITrigger)) {
					throw new AWSException("类[" + className + "]需要实现" + ITrigger.class.getName());
				}
				Trigger t = ((ITrigger) o).getTrigger(model);
				if (t == null) {
					throw new AWSException("触发器[" + className + "]没有返回Trigger");
				}
				return t;
			}
			default:
				throw new AWSException("不支持的触发规则类型[" + r[0] + "]");
			}
		} catch (AWSException e) {
			throw e;
		} catch (Exception e) {
			throw new AWSException("触发规则不正确[" + rule + "][" + e.getMessage() + "]", e);
		}
	}

	private static int num(String s) {
		return Integer.parseInt(s.trim());
	}

	private static Trigger cron(String expression) {
		// A missed cron fire runs once as soon as possible, then the trigger follows its schedule;
		// bad cron text makes cronSchedule throw a RuntimeException, which buildTrigger wraps.
		return TriggerBuilder.newTrigger().withSchedule(CronScheduleBuilder.cronSchedule(expression).withMisfireHandlingInstructionFireAndProceed()).build();
	}

	/**
	 * Runs the class that the JobDataMap names, loaded by the class loader of the model's app.
	 * Runs of one model may overlap.
	 */
	public static class JobRunner implements InterruptableJob {

		/**
		 * Quartz creates a new runner for each run, so this holds the delegate of one run; it is
		 * volatile because interrupt and interruptable read it from other threads while execute
		 * sets it.
		 */
		volatile Job delegate;

		@Override
		public void execute(JobExecutionContext context) throws JobExecutionException {
			// The merged map lets values in the trigger's JobDataMap override those of the job.
			String className = context.getMergedJobDataMap().getString(DATA_JOB_CLASS);
			String appId = context.getMergedJobDataMap().getString(DATA_APP_ID);
			try {
				// The class is looked up and a fresh instance made on every run, so nothing is
				// kept in its fields from one run to the next.
				delegate = (Job) ClassReflect.forName(className, appId).getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException | ClassCastException e) {
				// false tells quartz not to refire at once; the failure reaches RunLogListener and
				// is logged as an error.
				throw new JobExecutionException("定时任务的执行类不能创建[" + className + "][" + e + "]", e, false);
			}
			// The delegate gets the same context, so its result, data changes and exception become
			// those of the run.
			delegate.execute(context);
		}

		@Override
		public void interrupt() throws UnableToInterruptJobException {
			// Read once so the check and the call use the same object; before execute has made the
			// delegate it is null, and the interrupt fails with an empty class name.
			Job job = delegate;
			if (job instanceof InterruptableJob) {
				((InterruptableJob) job).interrupt();
			} else {
				throw new UnableToInterruptJobException("类[" + (job == null ? "" : job.getClass().getName()) + "]不支持中断");
			}
		}
	}

	/**
	 * A model that may not run twice at the same time
	 */
	@DisallowConcurrentExecution
	public static class NonConcurrentJobRunner extends JobRunner {
	}

	/**
	 * A stateful model: one run at a time, and the JobDataMap that a run changes is kept for the
	 * next run
	 */
	@DisallowConcurrentExecution
	@PersistJobDataAfterExecution
	public static class StatefulJobRunner extends JobRunner {
	}

	/**
	 * Writes every run of every job of the scheduler to the audit log
	 */
	private static class RunLogListener implements JobListener {

		@Override
		public String getName() {
			return "aws-job-log";
		}

		@Override
		public void jobToBeExecuted(JobExecutionContext context) {
		}

		@Override
		public void jobExecutionVetoed(JobExecutionContext context) {
			try {
				// Log failures are caught and printed so a broken audit log does not turn into an
				// error on the scheduler thread that called the listener.
				JobsUtil.logVeto(context);
			} catch (RuntimeException e) {
				ConsolePrinter.warn("定时任务日志写入失败[" + e.getMessage() + "]");
			}
		}

		@Override
		public void jobWasExecuted(JobExecutionContext context, JobExecutionException jobException) {
			try {
				// Called after every run, with the exception that ended it or null.
				JobsUtil.logExec(context, jobException);
			} catch (RuntimeException e) {
				ConsolePrinter.warn("定时任务日志写入失败[" + e.getMessage() + "]");
			}
		}
	}

	/**
	 * Writes the fire times that the triggers missed to the audit log
	 */
	private static class MisfireLogListener extends TriggerListenerSupport {

		@Override
		public String getName() {
			return "aws-job-misfire-log";
		}

		@Override
		public void triggerMisfired(Trigger trigger) {
			try {
				// Called by the job store for each trigger found late beyond the misfire
				// threshold.
				JobsUtil.logMisfire(trigger);
			} catch (RuntimeException e) {
				ConsolePrinter.warn("定时任务日志写入失败[" + e.getMessage() + "]");
			}
		}

		@Override
		public void triggerComplete(Trigger trigger, JobExecutionContext context, CompletedExecutionInstruction triggerInstructionCode) {
		}
	}
}
