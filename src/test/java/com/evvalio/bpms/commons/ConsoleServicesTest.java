package com.evvalio.bpms.commons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
		Assume.assumeTrue("the SLA console is not in the build yet", exists("com.evvalio.bpms.commons.log.sla.SLAController"));
	}

	@Test
	public void slaMonitorAlarmsAndLogPagesShowTheirData() throws Exception {
		String[] menus = { "Realtime", "Infrastructure", "MVCFramework", "LocalDatabase", "nav_warn", "AlarmConf", "Cache", "Trend", "Diagnosis" };
		for (String menu : menus) {
			String page = page("CONSOLE_SLA_HOME", "menu", menu);
			assertFalse(menu + ": " + page, page.contains("<#"));
			assertTrue(menu + ": " + page, page.contains("CONSOLE_SLA_HOME"));
		}

		// the live command counts grow with the commands run
		JSONObject before = ok("CONSOLE_SLA_JSON_MVCRESOURCE", "type", "mvc_one_min", "params", "{}");
		long n0 = sum(before.getJSONArray("data"));
		for (int i = 0; i < 3; i++) {
			page("CONSOLE_SLA_HOME", "menu", "Realtime");
		}
		JSONObject after = ok("CONSOLE_SLA_JSON_MVCRESOURCE", "type", "mvc_one_min", "params", "{}");
		JSONArray slots = after.getJSONArray("data");
		assertEquals(12, slots.size());
		assertTrue(after.toJSONString(), sum(slots) >= n0 + 3 || slots.getLongValue(11) >= 3);

		// the alarm events of the week
		JSONObject alarms = ok("CONSOLE_SLA_JSON_MVCRESOURCE", "type", "alarm_evt_all", "params", "{}");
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

		String url = ok("CONSOLE_P_NAV_EXPORT_NAVS").getString("msg");
		assertTrue(url, url.contains("fileName="));
		String file = url.substring(url.indexOf("fileName=") + 9).split("&")[0];
		JSONObject data = ok("CONSOLE_LOG_AUDIT_DATA", "q", "{\"audittype\":0,\"auditobj\":\"" + file + "\"}", "start", "1", "limit", "10").getJSONObject("data");
		assertTrue(data.toJSONString(), data.getIntValue("totalRecords") >= 1);
		assertTrue(data.toJSONString(), data.getJSONArray("data").getJSONObject(0).getString("auditObject").contains(file));

		JSONObject report = ok("CONSOLE_LOG_AUDIT_SHOW_CARTOGRAM_DATA", "q", "{}").getJSONObject("data");
		assertTrue(report.toJSONString(), report.containsKey("cartoggramData") && report.containsKey("cartogramLvData"));
	}

	@Test
	public void collectedDataSlotsAreFiveMinutesHoursAndDays() throws Exception {
		long t = new java.text.SimpleDateFormat("yyyyMMddHHmm").parse("202612142337").getTime();
		assertEquals("202612142335", CollectionUtil.getMinuteDataZone(t));
		assertEquals("2026121423", CollectionUtil.getHourDataZone(t));
		assertEquals("20261214", CollectionUtil.getDayDataZone(t));
	}

	@Test
	public void deepSizeCountsWhatAnObjectReaches() {
		java.util.Map<String, Object> m = new java.util.HashMap<String, Object>();
		long empty = SizeOf.newInstance().deepSizeOf(m);
		m.put("a", new int[1000]);
		assertTrue(SizeOf.newInstance().deepSizeOf(m) >= empty + 4000);
		assertEquals(0, SizeOf.newInstance().deepSizeOf(null));
	}

	private static long sum(JSONArray a) {
		long s = 0;
		for (int i = 0; i < a.size(); i++) {
			s += a.getLongValue(i);
		}
		return s;
	}
}
