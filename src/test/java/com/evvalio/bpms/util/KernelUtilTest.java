package com.evvalio.bpms.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.evvalio.apps.resource.AppContext;

/**
 * The decoding that the console's saves rest on: pages send JSON texts escaped with JavaScript's
 * escape() (%XX, %uXXXX), which the server reads back with {@link JavascriptEscape#unescape}
 * (the i18n metadata, app settings, security group data); and the class loading that app
 * services rest on, which falls back to the default loader when no app context is found.
 */
public class KernelUtilTest {

	@Test
	public void javascriptEscapeRoundTrip() {
		String s = "a b&中文@*_+-./";
		String e = JavascriptEscape.escape(s);
		assertEquals("a%20b%26%u4E2D%u6587@*_+-./", e);
		assertEquals(s, JavascriptEscape.unescape(e));
		// a % that starts no escape stays as it is
		assertEquals("100%", JavascriptEscape.unescape("100%"));
	}

	@Test
	public void splitTakesTheSeparatorLiterally() {
		// the data window's behaviour config "id|target", empty when none is set
		assertEquals("id", new UtilString("id|target").split("|").get(0));
		assertEquals(Arrays.asList(""), new UtilString("").split("|"));
		assertEquals(Arrays.asList("a", "b|c"), new UtilString("a,b|c").split("\\,"));
		assertEquals(Arrays.asList("a", "b"), new UtilString("a|b").split("\\|"));
		assertEquals(Arrays.asList("", "x", "y"), new UtilString("^^^x^^^y").split("^^^"));
	}

	@Test
	public void thePagerMarksTheRequestedPage() {
		// the grid passes its page counting from 1; the pager counts from 0
		assertTrue(new PaginationIndex("g", 3, 100, 10, new PaginationModel()).toString().contains("currentPage:2,"));
	}

	@Test
	public void aNullDateSortsFirst() {
		Timestamp t1 = new Timestamp(1000), t2 = new Timestamp(2000);
		List<Row> list = new ArrayList<>(Arrays.asList(new Row(t2), new Row(null), new Row(t1)));
		new UtilListSort<Row>().sortAsc(list, "time");
		assertEquals(Arrays.asList(null, t1, t2), Arrays.asList(list.get(0).getTime(), list.get(1).getTime(), list.get(2).getTime()));
	}

	public static class Row {
		private final Timestamp time;

		public Row(Timestamp time) {
			this.time = time;
		}

		public Timestamp getTime() {
			return time;
		}
	}

	@Test
	public void anInstanceWithoutAnAppContextComesFromTheDefaultLoader() throws Exception {
		// an app id that no installed app has gives no app context
		assertEquals("a", ClassReflect.getInstance("java.lang.StringBuilder", new Class<?>[] { String.class }, new Object[] { "a" }, (AppContext) null).toString());
	}
}
