/*
 * Checks AWSScheduleEngine.buildTrigger directly, with no server. Each test wraps a rule text in a
 * bare model and inspects either the quartz trigger it yields or the AWSException it throws. The
 * engine's out-of-date and validity checks, and the log object JobsUtil gives a job, are checked
 * the same way. The leading number of a rule picks its kind; the fields after it belong to that
 * kind.
 */
package com.evvalio.bpms.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evvalio.bpms.schedule.model.AWSScheduleModel;
import com.evvalio.exception.AWSException;

import org.junit.Test;
import org.quartz.CronTrigger;
import org.quartz.SimpleTrigger;
import org.quartz.Trigger;

/**
 * The trigger rules of the schedule models (the text of fields joined by ":" that the job pages
 * post) and the log object of a job's runs.
 */
public class ScheduleRulesTest {

	/**
	 * Only the id, name and rule are set, so each test varies nothing else.
	 */
	private static AWSScheduleModel model(String rule) {
		AWSScheduleModel m = new AWSScheduleModel();
		m.setId("t1");
		m.setName("t1");
		m.setTriggerRule(rule);
		return m;
	}

	private static String cron(String rule) {
		// Fails the test unless the rule yields a CronTrigger, which kinds 0 to 5 and 7 do here.
		Trigger t = AWSScheduleEngine.buildTrigger(model(rule));
		assertTrue(rule, t instanceof CronTrigger);
		return ((CronTrigger) t).getCronExpression();
	}

	@Test
	public void calendarRulesBecomeCronExpressions() {
		assertEquals("0 30 2 * * ?", cron("0:02:30"));
		assertEquals("0 15 8 ? * 2,6", cron("1:2,6:08:15"));
		assertEquals("0 0 1 10 * ?", cron("2:10:01:00"));
		// The 2 acts as the month within each quarter, so it expands to months 2,5,8,11, on day 1
		// at 23:05.
		assertEquals("0 5 23 1 2,5,8,11 ?", cron("3:2:1:23:05"));
		assertEquals("0 0 12 31 12 ?", cron("4:12:31:12:00"));
		assertEquals("0 0/5 * * * ?", cron("5:0 0/5 * * * ?"));
	}

	@Test
	public void repeatRule() {
		// Kind 6 reads interval:repeat count. 60 seconds become 60000 ms and -1 maps to
		// REPEAT_INDEFINITELY, while 0 repeats means a single run.
		SimpleTrigger t = (SimpleTrigger) AWSScheduleEngine.buildTrigger(model("6:60:-1"));
		assertEquals(60000L, t.getRepeatInterval());
		assertEquals(SimpleTrigger.REPEAT_INDEFINITELY, t.getRepeatCount());
		SimpleTrigger once = (SimpleTrigger) AWSScheduleEngine.buildTrigger(model("6:0:0"));
		assertEquals(0, once.getRepeatCount());
	}

	@Test
	public void wrongRulesAreRefused() {
		// Each is refused: empty text, unknown kind 9, hour 25, month 4 of a quarter, a bad cron,
		// repeats with a zero interval, and letters where the time goes.
		for (String rule : new String[] { "", "9:1", "0:25:00", "3:4:1:10:00", "5:not a cron", "6:0:3", "0:aa:bb" }) {
			try {
				AWSScheduleEngine.buildTrigger(model(rule));
				fail("rule accepted: " + rule);
			} catch (AWSException e) {
				// refused
			}
		}
	}

	@Test
	public void outOfDayAndValidity() {
		// A cron bound to the year 2001 can never fire again, so the model is out of date; a daily
		// rule and a one-shot interval are not.
		assertTrue(AWSScheduleEngine.isScheduleModelOutDay(model("5:0 0 0 1 1 ? 2001")));
		assertFalse(AWSScheduleEngine.isScheduleModelOutDay(model("0:02:30")));
		assertFalse(AWSScheduleEngine.isScheduleModelOutDay(model("6:10:0")));
		AWSScheduleModel disabled = model("0:02:30");
		disabled.setDisabled(true);
		assertFalse(AWSScheduleEngine.isValideScheduleModel(disabled));
	}

	/**
	 * A trigger class of an app: every 10 minutes, ended a year ago or running on
	 */
	public static class TenMinutes implements ITrigger {
		@Override
		public Trigger getTrigger(AWSScheduleModel scheduleModel) {
			org.quartz.TriggerBuilder<org.quartz.CronTrigger> b = org.quartz.TriggerBuilder.newTrigger().withSchedule(org.quartz.CronScheduleBuilder.cronSchedule("0 0/10 * * * ?"));
			if ("ended".equals(scheduleModel.getUserParam())) {
				// Starts 400 days ago and ends 365 days ago, so the trigger's window is already
				// over.
				b.startAt(new java.util.Date(System.currentTimeMillis() - 400L * 24 * 3600 * 1000)).endAt(new java.util.Date(System.currentTimeMillis() - 365L * 24 * 3600 * 1000));
			}
			return b.build();
		}
	}

	@Test
	public void triggerClassRule() {
		// Kind 7 names an ITrigger class whose getTrigger builds the trigger from the model, so
		// the model's userParam reaches it.
		assertEquals("0 0/10 * * * ?", cron("7:" + TenMinutes.class.getName()));
		AWSScheduleModel ended = model("7:" + TenMinutes.class.getName());
		ended.setUserParam("ended");
		assertTrue(AWSScheduleEngine.isScheduleModelOutDay(ended));
		try {
			AWSScheduleEngine.buildTrigger(model("7:java.lang.String"));
			fail("a class that is no ITrigger was accepted");
		} catch (AWSException e) {
			// refused
		}
	}

	@Test
	public void logObjectOfAJob() {
		// DEFAULT and SQL jobs log under the bare id; any other group becomes a group/id prefix.
		assertEquals("abc", JobsUtil.getJobLogObject("abc", "DEFAULT"));
		assertEquals("abc", JobsUtil.getJobLogObject("abc", "SQL"));
		assertEquals("awsbpmn2job/abc", JobsUtil.getJobLogObject("abc", "awsbpmn2job"));
	}
}
