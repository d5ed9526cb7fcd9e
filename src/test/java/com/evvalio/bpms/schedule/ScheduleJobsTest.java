/*
 * Walks one SQL job through the schedule console of the shared test server and checks each step
 * three ways: in the command answers, in the database over JDBC, and in the app's schedule folder.
 * The plan id and a per-run tag carry over between the steps. When a step fails early, the finally
 * block removes the plan, its folder and the tagged rows. A second test opens a platform system
 * job's page.
 */
package com.evvalio.bpms.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evvalio.bpms.server.AWSServerTestBase;

/**
 * The job schedule (job 22) through the running program: the schedule list shows the platform's
 * system jobs scheduled at the start; a SQL job is created and applied from the console, stored as
 * a model file of its app, run by quartz (its statement reaches the database, its runs reach the
 * log), paused, resumed and removed; a wrong cron is refused.
 */
public class ScheduleJobsTest extends AWSServerTestBase {

	/**
	 * This is the schedule model folder of the platform app, beside the working directory. With
	 * aws.test.bin at its default bin under /w, it resolves to
	 * /w/apps/install/_bpm.platform/repository/schedule.
	 */
	private static final File SCHEDULES = new File(new File(System.getProperty("aws.test.bin", "bin")).getAbsoluteFile().getParentFile(), "apps/install/_bpm.platform/repository/schedule");

	@BeforeClass
	public static void scheduleInBuild() {
		// JUnit runs this after the base class has already signed in; when either class cannot be
		// loaded, the whole class is skipped rather than failed.
		Assume.assumeTrue("the schedule classes are not in the build yet", exists("com.evvalio.bpms.server.webcommand.ToolsController") && exists("com.evvalio.bpms.schedule.web.ScheduleDesignWeb"));
	}

	@Test
	public void scheduleListCreateRunPauseRemove() throws Exception {
		// The tag is unique per run (the current millis in base 36). The job's INSERT writes it
		// into JOB_GROUP, so only this run's rows are counted and deleted.
		String tag = "t" + Long.toString(System.currentTimeMillis(), 36);
		// The plan id stays null until the job exists and is set back to null once removal is
		// verified, so the finally block cleans up only after an early failure.
		String planId = null;
		try {
			// the list page and the system jobs scheduled at the start
			String page = page("CONSOLE_I_JOB_SCHEDULE_LIST", "appId", "");
			assertTrue(page, page.contains("CONSOLE_I_JOB_SCHEDULE_JSON"));
			JSONObject list = ok("CONSOLE_I_JOB_SCHEDULE_JSON", "curPage", "1", "rPP", "100", "appId", "_bpm.platform", "jobType", "", "jobName", "");
			JSONObject orgJob = find(list.getJSONObject("data").getJSONArray("data"), "sys-org-expired");
			assertNotNull("system job not listed: " + list, orgJob);
			assertEquals("运行", orgJob.getString("status"));

			// a SQL job: created, stored, run by quartz once now and once a second later
			String userParam = "{\"ccjdbc\":\"_local\",\"sqlExc\":[{\"sql\":\"INSERT INTO SYS_SCHEDULE_LOG(SCHEDULE_ID,JOB_GROUP) VALUES (1,'" + tag + "')\"}],\"isTransaction\":true}";
			// Names and values in turn, posted as they stand. Index 1 holds planId (empty asks for
			// a new plan) and the last entry holds the trigger rule; both are rewritten for the
			// second apply. Rule 6:1:1 is the repeat kind from ScheduleRulesTest: a 1-second
			// interval with one repeat, so exactly two runs.
			String[] form = { "planId", "", "isSystem", "0", "isDisabled", "0", "jobGroup", "SQL", "name", "Job " + tag, "classz", "", "appId", "_bpm.platform", "managed", "off", "userParam", userParam, "desc", "test",
					"triggerRule", "6:1:1" };
			JSONObject applied = ok("CONSOLE_I_JOB_SCHEDULE_APPLY", form);
			planId = applied.getJSONObject("data").getString("planId");
			assertNotNull(applied.toJSONString(), planId);
			assertTrue("model file not stored", new File(SCHEDULES, "_" + planId + "/" + planId + ".xml").isFile());
			int runs = 0;
			long end = System.currentTimeMillis() + 30000;
			// Polls every 500 ms for up to 30 s and stops as soon as two tagged rows exist; a
			// timeout leaves the lower count for the assertion.
			while (runs < 2 && System.currentTimeMillis() < end) {
				Thread.sleep(500);
				runs = count("SELECT COUNT(*) FROM SYS_SCHEDULE_LOG WHERE JOB_GROUP=?", tag);
			}
			assertEquals("the job ran once now and once a second later", 2, runs);
			end = System.currentTimeMillis() + 10000;
			// Waits up to 10 s more for two exec audit entries. The log object is the bare plan id
			// because JobsUtil.getJobLogObject returns the id unchanged for the SQL group. There
			// is no assertion here; the log list below decides.
			while (count("SELECT COUNT(*) FROM SYS_AUDIT_LOG WHERE LOG_CATALOG='job' AND OP='exec' AND LOG_OBJECT=?", planId) < 2 && System.currentTimeMillis() < end) {
				Thread.sleep(500);
			}
			JSONObject logs = JSONObject.parseObject(post("CONSOLE_I_JOB_SCHEDULE_LOGJSON", "schedules", planId));
			assertTrue(logs.toJSONString(), logs.getJSONObject("data").getJSONArray("root").size() >= 2);

			// a repeating schedule: paused and resumed
			form[1] = planId;
			form[form.length - 1] = "5:0 0 3 * * ?";
			applied = JSONObject.parseObject(post("CONSOLE_I_JOB_SCHEDULE_APPLY", form));
			assertEquals(applied.toJSONString(), "apply", applied.getJSONObject("data").getString("type"));
			// isPause 0 pauses and 1 resumes, as the trigger states read back below show; the
			// quartz trigger carries the plan id as its name.
			ok("CONSOLE_I_JOB_SCHEDULE_PAUSE", "tasks", planId, "isPause", "0");
			assertEquals("PAUSED", column("SELECT TRIGGER_STATE FROM QRTZ_TRIGGERS WHERE TRIGGER_NAME=?", planId));
			post("CONSOLE_I_JOB_SCHEDULE_PAUSE", "tasks", planId, "isPause", "1");
			assertEquals("WAITING", column("SELECT TRIGGER_STATE FROM QRTZ_TRIGGERS WHERE TRIGGER_NAME=?", planId));

			// a wrong cron is refused by the console's check
			String badCron = post("CONSOLE_I_JOB_SCHEDULE_CRON_CHECK", "cron", "0 0 25 * * ?");
			assertFalse(badCron, "ok".equals(JSONObject.parseObject(badCron).getString("result")));

			// removed: the model file and the trigger are gone
			ok("CONSOLE_I_JOB_SCHEDULE_REMOVE", "tasks", planId);
			assertFalse(new File(SCHEDULES, "_" + planId).exists());
			assertEquals(0, count("SELECT COUNT(*) FROM QRTZ_TRIGGERS WHERE TRIGGER_NAME=?", planId));
			planId = null;
		} finally {
			if (planId != null) {
				post("CONSOLE_I_JOB_SCHEDULE_REMOVE", "tasks", planId);
				deleteTree(new File(SCHEDULES, "_" + planId));
			}
			execute("DELETE FROM SYS_SCHEDULE_LOG WHERE JOB_GROUP=?", tag);
		}
	}

	private static JSONObject find(JSONArray rows, String id) {
		// A null list counts as empty; the first row whose id matches is returned.
		for (int i = 0; rows != null && i < rows.size(); i++) {
			if (id.equals(rows.getJSONObject(i).getString("id"))) {
				return rows.getJSONObject(i);
			}
		}
		return null;
	}

	private static int count(String sql, String arg) throws Exception {
		String s = column(sql, arg);
		// No row gives 0; otherwise the column text, such as "2" from COUNT(*), is parsed.
		return s == null ? 0 : Integer.parseInt(s);
	}

	@Test
	public void adminOpensAPlatformJob() throws Exception {
		String page = page("CONSOLE_I_JOB_SCHEDULE_OPEN", "planId", "sys-org-expired", "appId", "_bpm.platform");
		assertTrue(page, page.contains("sys-org-expired") && !page.contains("没有操作权限"));
	}
}
