package com.evvalio.bpms.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The decoding that the console's saves rest on: pages send JSON texts escaped with JavaScript's
 * escape() (%XX, %uXXXX), which the server reads back with {@link JavascriptEscape#unescape}
 * (the i18n metadata, app settings, security group data).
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
}
