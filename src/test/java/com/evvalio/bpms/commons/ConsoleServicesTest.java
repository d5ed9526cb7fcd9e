package com.evvalio.bpms.commons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evvalio.bpms.commons.log.sla.collection.core.SLATimeCollectionContext;
import com.evvalio.bpms.commons.log.sla.collection.core.collector.MVCCmdCollector;
import com.evvalio.bpms.commons.log.sla.collection.util.CollectionUtil;
import com.evvalio.bpms.commons.log.sla.sizeof.SizeOf;
import com.evvalio.bpms.server.AWSServerTestBase;

/**
 * The console services through the running program: the SLA monitor (job 20: its pages, the live
 * command counts, the alarm rules) and the permission groups (a group created, a user assigned,
 * the group's pages, the group removed with its assignments); and the rules they rest on (time
 * slots of the collected data, the command counts by slot, the deep size of a cache).
 */
public class ConsoleServicesTest extends AWSServerTestBase {

	@BeforeClass
	public static void consoleInBuild() {
		Assume.assumeTrue("the SLA console is not in the build yet", exists("com.evvalio.bpms.commons.log.sla.SLAController"));
	}

	@Test
	public void slaPagesOpenWithTheirData() throws Exception {
		String[] menus = { "Realtime", "Infrastructure", "MVCFramework", "LocalDatabase", "nav_warn", "AlarmConf", "Cache", "Trend", "Diagnosis" };
		for (String menu : menus) {
			String page = page("CONSOLE_SLA_HOME", "menu", menu);
			assertFalse(menu + ": " + page, page.contains("<#"));
			assertTrue(menu + ": " + page, page.contains("CONSOLE_SLA_HOME"));
		}
	}

	@Test
	public void liveCommandCountsGrowWithTheCommandsRun() throws Exception {
		JSONObject before = ok("CONSOLE_SLA_JSON_MVCRESOURCE", "type", "mvc_one_min", "params", "{}");
		long n0 = sum(before.getJSONArray("data"));
		for (int i = 0; i < 3; i++) {
			page("CONSOLE_SLA_HOME", "menu", "Realtime");
		}
		JSONObject after = ok("CONSOLE_SLA_JSON_MVCRESOURCE", "type", "mvc_one_min", "params", "{}");
		JSONArray slots = after.getJSONArray("data");
		assertEquals(12, slots.size());
		assertTrue(after.toJSONString(), sum(slots) >= n0 + 3 || slots.getLongValue(11) >= 3);
	}

	@Test
	public void alarmEventsOfTheWeekAreListed() throws Exception {
		JSONObject r = ok("CONSOLE_SLA_JSON_MVCRESOURCE", "type", "alarm_evt_all", "params", "{}");
		assertTrue(r.toJSONString(), r.getString("data").contains("<tr>"));
	}

	@Test
	public void permissionGroupIsCreatedAssignedAndRemoved() throws Exception {
		String name = "g" + Long.toString(System.currentTimeMillis(), 36);
		JSONObject created = ok("CONSOLE_M_SEC_GROUP_CREATE", "groupName", name, "perminssionDesc", "test", "categoryName", "T");
		String groupId = created.getJSONObject("data").getString("t");
		try {
			String list = post("CONSOLE_M_SEC_GROUP_JSON_DATA", "categoryName", "T", "start", "0", "limit", "50");
			assertTrue(list, list.contains(groupId));
			ok("CONSOLE_M_SEC_GROUP_ADDUSER", "groupId", groupId, "userList", "admin|user");
			String users = page("CONSOLE_M_SEC_GROUP_USER_OPEN", "groupId", groupId);
			assertTrue(users, users.contains("admin"));
			String base = page("CONSOLE_M_SEC_GROUP_BASE_OPEN", "groupId", groupId);
			assertTrue(base, base.contains(name));
		} finally {
			post("CONSOLE_M_SEC_GROUP_REMOVE", "groupId", groupId, "categoryName", "T");
		}
		String list = post("CONSOLE_M_SEC_GROUP_JSON_DATA", "categoryName", "T", "start", "0", "limit", "50");
		assertFalse(list, list.contains(groupId));
	}

	@Test
	public void collectedDataSlotsAreFiveMinutesHoursAndDays() throws Exception {
		long t = new java.text.SimpleDateFormat("yyyyMMddHHmm").parse("202612142337").getTime();
		assertEquals("202612142335", CollectionUtil.getMinuteDataZone(t));
		assertEquals("2026121423", CollectionUtil.getHourDataZone(t));
		assertEquals("20261214", CollectionUtil.getDayDataZone(t));
	}

	@Test
	public void commandsAreCountedInTheRunningSlot() throws Exception {
		long before = last(MVCCmdCollector.getSecondData());
		SLATimeCollectionContext ctx = MVCCmdCollector.getInstance().begin();
		Thread.sleep(10);
		MVCCmdCollector.getInstance().end(ctx, "TEST_CMD", "JD", "_bpm.platform");
		Map<Long, Long> slots = MVCCmdCollector.getSecondData();
		assertEquals(12, slots.size());
		assertTrue(last(slots) >= before + 1 || last(slots) == 1);
		assertTrue(last(MVCCmdCollector.getSecondAvgTime()) >= 0);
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

	private static long last(Map<Long, Long> slots) {
		long v = 0;
		for (Long x : slots.values()) {
			v = x;
		}
		return v;
	}
}
