/*
 * Builds query SQL, form URLs and archive partition lists with the local API classes alone and
 * checks the text they produce. The query builders name their bound values :P1, :P2 and so on in
 * the order the conditions are added, with the target condition under its own :X1.
 * getSqlParameters returns the values under those names without the colon. The form URLs put the
 * arguments into w requests for the form page command.
 */
package com.evvalio.sdk.local;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import org.junit.Test;

import com.evvalio.sdk.local.api.internal.FormAPIImpl;
import com.evvalio.sdk.local.api.internal.ProcessQueryAPIImpl;
import com.evvalio.sdk.local.api.internal.TaskQueryAPIImpl;
import com.evvalio.sdk.local.api.util.SADUtil;

/**
 * The local API: the query SQL with bound values, form addresses and archive partitions (no
 * database needed).
 */
public class SDKTest {

	@Test
	public void queriesBindTheirValues() {
		TaskQueryAPIImpl q = new TaskQueryAPIImpl();
		// target is bound as X1, processInstId as P1, and activeTask as P2 with the value
		// "active"; orderByBeginTime().desc() ends the SQL.
		q.target("admin").processInstId("p1").activeTask().orderByBeginTime().desc();
		String sql = q.getSql();
		assertTrue(sql, sql.contains("(TARGET = :X1)"));
		assertTrue(sql, sql.contains("PROCESSINSTID = :P1"));
		assertTrue(sql, sql.contains("CONTROLSTATE = :P2"));
		assertTrue(sql, sql.endsWith("ORDER BY BEGINTIME DESC"));
		Map<String, Object> params = q.getSqlParameters();
		assertEquals("admin", params.get("X1"));
		assertEquals("p1", params.get("P1"));
		assertEquals("active", params.get("P2"));

		ProcessQueryAPIImpl p = new ProcessQueryAPIImpl();
		// The id list is bound as one parameter, P3, inside IN (...), rather than one name per
		// item.
		p.createdBefore(new Date(0)).createdAfter(new Date(1000)).ids(Arrays.asList("a", "b"));
		sql = p.getSql();
		assertTrue(sql, sql.contains("CREATETIME >= :P1"));
		assertTrue(sql, sql.contains("CREATETIME <= :P2"));
		assertTrue(sql, sql.contains("ID IN (:P3)"));
		assertTrue(sql, sql.startsWith("SELECT * FROM WFC_PROCESS WHERE"));
	}

	@Test
	public void formUrl() {
		// An empty first argument gives the relative "./w" address. The session "s 1" is
		// form-encoded as "s+1".
		String url = new FormAPIImpl().getFormURL("", "s 1", "p1", "t1", 1, "", "", "en");
		assertEquals("./w?sid=s+1&cmd=CLIENT_BPM_FORM_MAIN_PAGE_OPEN&processInstId=p1&taskInstId=t1&openState=1&currentPage=1&lang=en&displayToolbar=true", url);
		String portal = new FormAPIImpl().getDWFormURL("http://h/portal/", "s", "p1", "f1", 2);
		// The base address already ends in "/", and "r/w" is appended to it directly.
		assertTrue(portal, portal.startsWith("http://h/portal/r/w?sid=s&cmd=CLIENT_BPM_FORM_MAIN_PAGE_OPEN&processInstId=p1&taskInstId=&openState=2"));
		assertTrue(portal, portal.contains("&formDefId=f1"));
	}

	@Test
	public void partitions() {
		assertNull(SADUtil.toPartition(""));
		// Items are split on commas and trimmed, and the empty item after the trailing comma is
		// dropped; an empty text gives null.
		assertArrayEquals(new String[] { "p2023", "p2024" }, SADUtil.toPartition("p2023, p2024,"));
	}
}
