/*
 * Sends the console's SLA monitor, alarm, runtime log and audit commands to the running server and
 * checks the pages and JSON it answers. Two utilities under them are checked directly: the
 * five-minute, hour and day slot keys of collected data, and the deep size of an object graph. The
 * tests share no fields. Only the alarm test writes rows of its own into SYS_SLA_ALARM, and it
 * removes them by their metric id in a finally block. The class assumption skips every test when
 * the SLA controller class is absent.
 */
package com.evvalio.bpms.commons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evvalio.bpms.commons.log.sla.collection.util.CollectionUtil;
import com.evvalio.bpms.commons.log.sla.sizeof.SizeOf;
import com.evvalio.bpms.server.AWSServerTestBase;

/**
 * The SLA monitor, alarms, runtime logs and audit (job 20) through the running program: the
 * monitor's pages, the live command counts, the alarm events, the runtime log files; and the rules
 * they rest on (the audit log records what the console did, the time slots of the collected data,
 * the deep size of a cache).
 */
public class ConsoleServicesTest extends AWSServerTestBase {

	@BeforeClass
	public static void consoleInBuild() {
		// Assume turns a missing controller into skipped tests rather than failures, so a build
		// without the SLA console still passes.
		Assume.assumeTrue("the SLA console is not in the build yet", exists("com.evvalio.bpms.commons.log.sla.SLAController"));
	}

	@Test
	public void slaMonitorAlarmsAndLogPagesShowTheirData() throws Exception {
		// Every menu page goes through the same home command. A "<#" left in the output counts as
		// template markup that was never processed, and the command's own name must appear in the
		// page.
		String[] menus = { "Realtime", "Infrastructure", "MVCFramework", "LocalDatabase", "nav_warn", "AlarmConf", "Cache", "Trend", "Diagnosis" };
		for (String menu : menus) {
			String page = page("CONSOLE_SLA_HOME", "menu", menu);
			assertFalse(menu + ": " + page, page.contains("<#"));
			assertTrue(menu + ": " + page, page.contains("CONSOLE_SLA_HOME"));
		}

		// the live command counts grow with the commands run
		JSONObject before = ok("CONSOLE_SLA_JSON_MVCRESOURCE", "type", "mvc_one_min", "params", "{}");
		// Baseline total of all slots, taken before the three Realtime page loads below.
		long n0 = sum(before.getJSONArray("data"));
		for (int i = 0; i < 3; i++) {
			page("CONSOLE_SLA_HOME", "menu", "Realtime");
		}
		JSONObject after = ok("CONSOLE_SLA_JSON_MVCRESOURCE", "type", "mvc_one_min", "params", "{}");
		JSONArray slots = after.getJSONArray("data");
		assertEquals(12, slots.size());
		// The one-minute series holds 12 slots. Either the total grew by the three loads, or the
		// slot window moved between the two reads so the totals no longer compare, in which case
		// the newest slot, index 11, must hold those 3 by itself.
		assertTrue(after.toJSONString(), sum(slots) >= n0 + 3 || slots.getLongValue(11) >= 3);

		// the alarm events of the week
		JSONObject alarms = ok("CONSOLE_SLA_JSON_MVCRESOURCE", "type", "alarm_evt_all", "params", "{}");
		// The week's events come back as HTML table rows inside the data string.
		assertTrue(alarms.toJSONString(), alarms.getString("data").contains("<tr>"));

		// the runtime log files
		String rt = page("CONSOLE_LOG_RT", "type", "aws", "file", "", "instId", "");
		assertFalse(rt, rt.contains("<#"));
		assertTrue(rt, rt.contains("CONSOLE_LOG_RT_FILE"));
		String file = page("CONSOLE_LOG_RT_FILE", "file", "aws.log", "sort", "desc", "pageSize", "20");
		assertFalse(file, file.contains("<#"));
	}

	@Test
	public void auditLogListsWhatTheConsoleDid() throws Exception {
		String main = page("CONSOLE_LOG_MAIN");
		assertFalse(main, main.contains("<#"));
		assertTrue(main, main.contains("CONSOLE_LOG_AUDIT"));
		String audit = page("CONSOLE_LOG_AUDIT");
		assertFalse(audit, audit.contains("<#"));
		assertTrue(audit, audit.contains("CONSOLE_LOG_AUDIT_DATA"));

		// Exporting the navigation leaves an audit record whose object names the exported file, so
		// the file name is cut from the returned download URL.
		String url = ok("CONSOLE_P_NAV_EXPORT_NAVS").getString("msg");
		assertTrue(url, url.contains("fileName="));
		// The 9 skips "fileName=" itself and the split stops at the next parameter:
		// "...?fileName=navs.zip&x=1" gives "navs.zip".
		String file = url.substring(url.indexOf("fileName=") + 9).split("&")[0];
		// Audit type 0 filtered by that object must hold at least one record, and the first record
		// must name the file.
		JSONObject data = ok("CONSOLE_LOG_AUDIT_DATA", "q", "{\"audittype\":0,\"auditobj\":\"" + file + "\"}", "start", "1", "limit", "10").getJSONObject("data");
		assertTrue(data.toJSONString(), data.getIntValue("totalRecords") >= 1);
		assertTrue(data.toJSONString(), data.getJSONArray("data").getJSONObject(0).getString("auditObject").contains(file));

		JSONObject report = ok("CONSOLE_LOG_AUDIT_SHOW_CARTOGRAM_DATA", "q", "{}").getJSONObject("data");
		assertTrue(report.toJSONString(), report.containsKey("cartoggramData") && report.containsKey("cartogramLvData"));
	}

	@Test
	public void aStartTimeInAnotherPatternLeavesTheListUnfiltered() throws Exception {
		// "2026/01/01" does not read as yy-MM-dd: the audit log and the sessions list without it
		ok("CONSOLE_LOG_AUDIT_DATA", "q", "{\"audittype\":0,\"startTime\":\"2026/01/01\"}", "start", "1", "limit", "10");
		// Audit type 4 is the session list; getting records back shows the unreadable start time
		// was left out of the filter rather than emptying the list.
		JSONObject sessions = ok("CONSOLE_LOG_AUDIT_DATA", "q", "{\"audittype\":4,\"startTime\":\"2026/01/01\"}", "start", "1", "limit", "10").getJSONObject("data");
		assertTrue(sessions.toJSONString(), sessions.getIntValue("totalRecords") >= 1);
	}

	@Test
	public void collectedDataSlotsAreFiveMinutesHoursAndDays() throws Exception {
		// Minute 37 of hour 23 floors to minute 35, the start of its five-minute slot. The hour
		// key drops the minutes, and the day key drops the hour as well.
		long t = new java.text.SimpleDateFormat("yyyyMMddHHmm").parse("202612142337").getTime();
		assertEquals("202612142335", CollectionUtil.getMinuteDataZone(t));
		assertEquals("2026121423", CollectionUtil.getHourDataZone(t));
		assertEquals("20261214", CollectionUtil.getDayDataZone(t));
	}

	@Test
	public void deepSizeCountsWhatAnObjectReaches() {
		java.util.Map<String, Object> m = new java.util.HashMap<String, Object>();
		// Size of the empty map, so the check below measures only what the added entry reaches.
		long empty = SizeOf.newInstance().deepSizeOf(m);
		m.put("a", new int[1000]);
		// An int[1000] holds 1000 × 4 = 4000 bytes of elements, so the deep size must grow by at
		// least that much.
		assertTrue(SizeOf.newInstance().deepSizeOf(m) >= empty + 4000);
		assertEquals(0, SizeOf.newInstance().deepSizeOf(null));
	}

	/**
	 * Adds up the counts of every slot of a series.
	 */
	private static long sum(JSONArray a) {
		long s = 0;
		for (int i = 0; i < a.size(); i++) {
			s += a.getLongValue(i);
		}
		return s;
	}

	/**
	 * The alarm detail shows the previous event of its metric and the 90-day series of the stored
	 * events; the ASLP services of the platform (upgradeApp) and of the SOAP app (getAPI) answer
	 * API_CALL_ASLP.
	 */
	@Test
	public void alarmDetailShowsItsHistoryAndTheAslpServicesAnswer() throws Exception {
		// A metric id unique to this run, so the page and the DELETE below touch only the three
		// rows inserted here.
		String metric = "test.metric." + System.currentTimeMillis();
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, -1);
		// Noon of yesterday. Keeping each event at midday, far from midnight, puts the three on
		// distinct calendar dates that the yyyy-MM-dd checks below can name.
		c.set(Calendar.HOUR_OF_DAY, 12);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		long day = 24L * 3600 * 1000;
		// Events 30 days, 2 days and 0 days before that noon, all inside the 90-day series the
		// detail page plots.
		long[] times = { c.getTimeInMillis() - 30 * day, c.getTimeInMillis() - 2 * day, c.getTimeInMillis() };
		try (Connection conn = DriverManager.getConnection(database(), "root", "")) {
			for (int i = 0; i < times.length; i++) {
				PreparedStatement ps = conn.prepareStatement("INSERT INTO SYS_SLA_ALARM(ID,INSTNAME,ALARMNAME,EVENTTIME,ALARMLEVEL,METRICID,TAKEVALUE,TAKEDETAIL,APPID,RESOURCEID,ISREAD) VALUES(?,'test','test',?,1,?,1,'','_bpm.platform','',0)");
				// Row ids are the metric id plus the index, so event 2, the newest, can be opened
				// by id below.
				ps.setString(1, metric + i);
				ps.setTimestamp(2, new Timestamp(times[i]));
				ps.setString(3, metric);
				ps.executeUpdate();
			}
		}
		try {
			// The newest event's detail shows the time of the event before it, times[1], and a
			// series of the three dates with one event each.
			String detail = page("CONSOLE_SLA_ALARM", "id", metric + 2);
			assertTrue(detail, detail.contains("上次时间</span>" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(times[1])));
			SimpleDateFormat d = new SimpleDateFormat("yyyy-MM-dd");
			assertTrue(detail, detail.contains("{\"xAxis\":[\"" + d.format(times[0]) + "\",\"" + d.format(times[1]) + "\",\"" + d.format(times[2]) + "\"],\"seria\":[1,1,1]}"));
		} finally {
			// Removes the three rows by metric id even when an assertion above failed, so later
			// runs never see them.
			try (Connection conn = DriverManager.getConnection(database(), "root", "")) {
				PreparedStatement ps = conn.prepareStatement("DELETE FROM SYS_SLA_ALARM WHERE METRICID=?");
				ps.setString(1, metric);
				ps.executeUpdate();
			}
		}

		JSONObject upgrade = aslp("aslp://_bpm.platform/upgradeApp", "{\"appIds\":\"no.such.app\"}");
		// The answer maps each requested app id to its own message, here the one for an app that
		// was never installed.
		assertEquals(upgrade.toJSONString(), "应用[no.such.app]未安装", upgrade.getJSONObject("data").getString("no.such.app"));
		JSONObject p = new JSONObject();
		p.put("url", "jdbc:mariadb://127.0.0.1:3306/mysql");
		// A JDBC connector named after the metric gives getAPI an existing id. It is deleted in
		// the finally block whatever the call answers.
		String id = ok("CONSOLE_I_CC_DESIGN_SAVE", "id", "", "appId", "_bpm.platform", "type", "jdbc", "debug", "false", "name", metric, "profile", p.toString(), "desc", "",
				"administrator", "", "group", "", "isManaged", "false").getJSONObject("data").getString("id");
		try {
			JSONObject api = aslp("aslp://com.evvalio.apps.cc.connector.soap/getAPI", "{\"id\":\"" + id + "\"}");
			assertEquals(api.toJSONString(), "ok", api.getString("result"));
			assertTrue(api.toJSONString(), api.getJSONObject("data").containsKey("api"));
		} finally {
			ok("CONSOLE_I_CC_DESIGN_DELETE", "idLists", id);
		}
	}

	/**
	 * An outside caller's request with the admin's session.
	 */
	private static JSONObject aslp(String aslp, String params) throws Exception {
		// The ASLP address and params carry ':', '/' and JSON, hence the URL encoding; the admin's
		// sid travels as the authentication parameter.
		return JSONObject.parseObject(send("jd", "cmd=API_CALL_ASLP&sourceAppId=_bpm.platform&aslp=" + URLEncoder.encode(aslp, "UTF-8") + "&params=" + URLEncoder.encode(params, "UTF-8")
				+ "&authentication=" + URLEncoder.encode(sid, "UTF-8")));
	}
}
