package com.evvalio.bpms.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.Assume;
import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * The job schedule through the running program: the server started as the README does, signed in
 * to the console as admin; the schedule list shows the platform's system jobs scheduled at the
 * start; a SQL job is created and applied from the console, stored as a model file of its app,
 * run by quartz (its statement reaches the database, its runs reach the log), paused, and
 * removed; a wrong trigger rule and a wrong cron are refused.
 */
public class ScheduleJobsTest {

	private static final String BASE = "http://127.0.0.1:10008/r/";
	private static final String DB = "jdbc:mariadb://127.0.0.1:3306/bpms?useUnicode=true&characterEncoding=UTF-8";

	@Test
	public void scheduleListCreateRunPauseRemove() throws Exception {
		Assume.assumeTrue("the server and schedule classes are not in the build yet", exists("com.evvalio.bpms.server.AWSServer") && exists("com.evvalio.bpms.commons.login.LoginController")
				&& exists("com.evvalio.bpms.server.webcommand.ToolsController") && exists("com.evvalio.bpms.schedule.web.ScheduleDesignWeb"));
		File bin = new File("bin").getAbsoluteFile();
		String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		File log = new File("target/schedule-jobs-test.log");
		log.getParentFile().mkdirs();
		String tag = "t" + Long.toString(System.currentTimeMillis(), 36);
		String planId = null;

		Process server = new ProcessBuilder(java, "-cp", cp, "com.evvalio.bpms.server.AWSServer").directory(bin).redirectErrorStream(true).redirectOutput(log).start();
		try {
			JSONObject login = null;
			long end = System.currentTimeMillis() + 180000;
			while (login == null && System.currentTimeMillis() < end && server.isAlive()) {
				try {
					login = JSONObject.parseObject(post("jd", "cmd=CONSOLE_USER_LOGIN&userid=admin&pwd=1&lang=cn"));
				} catch (java.io.IOException e) {
					Thread.sleep(1000);
				}
			}
			assertNotNull("no answer from the server, see " + log, login);
			assertEquals(login.toJSONString(), "ok", login.getString("result"));
			String sid = "sid=" + enc(login.getJSONObject("data").getString("sid"));

			// the list page and the system jobs scheduled at the start
			String page = post("w", sid + "&cmd=CONSOLE_I_JOB_SCHEDULE_LIST&appId=");
			assertTrue(page, page.contains("CONSOLE_I_JOB_SCHEDULE_JSON"));
			JSONObject list = JSONObject.parseObject(post("jd", sid + "&cmd=CONSOLE_I_JOB_SCHEDULE_JSON&curPage=1&rPP=100&appId=_bpm.platform&jobType=&jobName="));
			assertEquals(list.toJSONString(), "ok", list.getString("result"));
			JSONObject orgJob = find(list.getJSONObject("data").getJSONArray("data"), "sys-org-expired");
			assertNotNull("system job not listed: " + list, orgJob);
			assertEquals("运行", orgJob.getString("status"));

			// a SQL job: created, stored, run by quartz
			String userParam = "{\"ccjdbc\":\"_local\",\"sqlExc\":[{\"sql\":\"INSERT INTO SYS_SCHEDULE_LOG(SCHEDULE_ID,JOB_GROUP) VALUES (1,'" + tag + "')\"}],\"isTransaction\":true}";
			String form = sid + "&cmd=CONSOLE_I_JOB_SCHEDULE_APPLY&planId=&isSystem=0&isDisabled=0&jobGroup=SQL&name=" + enc("Job " + tag) + "&classz=&appId=_bpm.platform&managed=off&userParam=" + enc(userParam)
					+ "&desc=test&triggerRule=" + enc("6:1:1");
			JSONObject applied = JSONObject.parseObject(post("jd", form));
			assertEquals(applied.toJSONString(), "ok", applied.getString("result"));
			planId = applied.getJSONObject("data").getString("planId");
			assertNotNull(applied.toJSONString(), planId);
			assertTrue("model file not stored", new File("apps/install/_bpm.platform/repository/schedule/_" + planId + "/" + planId + ".xml").isFile());
			int runs = 0;
			end = System.currentTimeMillis() + 30000;
			while (runs < 2 && System.currentTimeMillis() < end) {
				Thread.sleep(500);
				runs = count("SELECT COUNT(*) FROM SYS_SCHEDULE_LOG WHERE JOB_GROUP=?", tag);
			}
			assertEquals("the job ran once now and once a second later", 2, runs);
			end = System.currentTimeMillis() + 10000;
			while (count("SELECT COUNT(*) FROM SYS_AUDIT_LOG WHERE LOG_CATALOG='job' AND OP='exec' AND LOG_OBJECT=?", planId) < 2 && System.currentTimeMillis() < end) {
				Thread.sleep(500);
			}
			JSONObject logs = JSONObject.parseObject(post("jd", sid + "&cmd=CONSOLE_I_JOB_SCHEDULE_LOGJSON&schedules=" + enc(planId)));
			assertTrue(logs.toJSONString(), logs.getJSONObject("data").getJSONArray("root").size() >= 2);

			// a repeating schedule: paused and resumed
			form = form.replace("planId=&", "planId=" + enc(planId) + "&").replace(enc("6:1:1"), enc("5:0 0 3 * * ?"));
			applied = JSONObject.parseObject(post("jd", form));
			assertEquals(applied.toJSONString(), "apply", applied.getJSONObject("data").getString("type"));
			JSONObject paused = JSONObject.parseObject(post("jd", sid + "&cmd=CONSOLE_I_JOB_SCHEDULE_PAUSE&tasks=" + enc(planId) + "&isPause=0"));
			assertEquals(paused.toJSONString(), "ok", paused.getString("result"));
			assertEquals("PAUSED", string("SELECT TRIGGER_STATE FROM QRTZ_TRIGGERS WHERE TRIGGER_NAME=?", planId));
			post("jd", sid + "&cmd=CONSOLE_I_JOB_SCHEDULE_PAUSE&tasks=" + enc(planId) + "&isPause=1");
			assertEquals("WAITING", string("SELECT TRIGGER_STATE FROM QRTZ_TRIGGERS WHERE TRIGGER_NAME=?", planId));

			// wrong rules are refused
			String badCron = post("jd", sid + "&cmd=CONSOLE_I_JOB_SCHEDULE_CRON_CHECK&cron=" + enc("0 0 25 * * ?"));
			assertFalse(badCron, "ok".equals(JSONObject.parseObject(badCron).getString("result")));
			String bad = post("jd", form.replace(enc("5:0 0 3 * * ?"), enc("9:1")));
			assertFalse(bad, "ok".equals(JSONObject.parseObject(bad).getString("result")));

			// removed: the model file and the trigger are gone
			JSONObject removed = JSONObject.parseObject(post("jd", sid + "&cmd=CONSOLE_I_JOB_SCHEDULE_REMOVE&tasks=" + enc(planId)));
			assertEquals(removed.toJSONString(), "ok", removed.getString("result"));
			assertFalse(new File("apps/install/_bpm.platform/repository/schedule/_" + planId).exists());
			assertEquals(0, count("SELECT COUNT(*) FROM QRTZ_TRIGGERS WHERE TRIGGER_NAME=?", planId));
			planId = null;
		} finally {
			if (server.isAlive()) {
				server.destroy();
			}
			execute("DELETE FROM SYS_SCHEDULE_LOG WHERE JOB_GROUP=?", tag);
			if (planId != null) {
				deleteTree(new File("apps/install/_bpm.platform/repository/schedule/_" + planId));
			}
		}
	}

	private static JSONObject find(JSONArray rows, String id) {
		for (int i = 0; rows != null && i < rows.size(); i++) {
			if (id.equals(rows.getJSONObject(i).getString("id"))) {
				return rows.getJSONObject(i);
			}
		}
		return null;
	}

	private static void deleteTree(File f) {
		File[] c = f.listFiles();
		if (c != null) {
			for (File x : c) {
				deleteTree(x);
			}
		}
		f.delete();
	}

	private static String enc(String s) throws java.io.UnsupportedEncodingException {
		return URLEncoder.encode(s, "UTF-8");
	}

	private static int count(String sql, String arg) throws java.sql.SQLException {
		String s = string(sql, arg);
		return s == null ? 0 : Integer.parseInt(s);
	}

	private static String string(String sql, String arg) throws java.sql.SQLException {
		Connection conn = DriverManager.getConnection(DB, "root", "");
		try {
			PreparedStatement ps = conn.prepareStatement(sql);
			ps.setString(1, arg);
			ResultSet rs = ps.executeQuery();
			return rs.next() ? rs.getString(1) : null;
		} finally {
			conn.close();
		}
	}

	private static void execute(String sql, String arg) {
		try {
			Connection conn = DriverManager.getConnection(DB, "root", "");
			try {
				PreparedStatement ps = conn.prepareStatement(sql);
				ps.setString(1, arg);
				ps.executeUpdate();
			} finally {
				conn.close();
			}
		} catch (java.sql.SQLException e) {
			// the rows stay; nothing else depends on them
		}
	}

	private static String post(String type, String form) throws java.io.IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(BASE + type).openConnection();
		conn.setConnectTimeout(2000);
		conn.setReadTimeout(60000);
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		OutputStream out = conn.getOutputStream();
		out.write(form.getBytes(StandardCharsets.UTF_8));
		out.close();
		InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
		byte[] b = in.readAllBytes();
		in.close();
		return new String(b, StandardCharsets.UTF_8);
	}

	private static boolean exists(String className) {
		try {
			Class.forName(className, false, ScheduleJobsTest.class.getClassLoader());
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}
}
