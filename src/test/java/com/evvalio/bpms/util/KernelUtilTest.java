package com.evvalio.bpms.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.RequestParams;
import com.evvalio.bpms.server.mvc.WebParams;

/**
 * The kernel helpers that almost every command uses: strings, escaping, JSON answers, request
 * parameters, encodings.
 */
public class KernelUtilTest {

	@Test
	public void emptyValues() {
		assertTrue(UtilString.isEmpty(null));
		assertTrue(UtilString.isEmpty("  "));
		assertTrue(UtilString.isEmpty(new JSONArray()));
		assertTrue(UtilString.isEmpty(new HashMap<String, String>()));
		assertTrue(UtilString.isEmpty(new String[0]));
		assertFalse(UtilString.isEmpty("a"));
		assertFalse(UtilString.isEmpty(Integer.valueOf(0)));
		assertTrue(UtilString.isNotEmpty(Arrays.asList("x")));
	}

	@Test
	public void splitMatchAndJoin() {
		List<String> ids = new UtilString(" a b").split(" ");
		assertEquals(Arrays.asList("", "a", "b"), ids);
		assertEquals(Arrays.asList("x", "y"), new UtilString("x|y").split("\\|"));
		assertTrue(new UtilString("").split(",").isEmpty());
		assertEquals("3", new UtilString("_COUNT{3}COUNT_").matchValue("_COUNT{", "}COUNT_"));
		assertEquals("", new UtilString("abc").matchValue("[", "]"));
		assertEquals("a,b", UtilString.join(Arrays.asList("a", "b"), ","));
		assertEquals("a b", UtilString.join(new Object[] { "a", "b" }, " "));
		assertEquals("obj_1", new UtilString("obj-1").replace("-", "_"));
	}

	@Test
	public void formula() {
		assertEquals(7.5, UtilString.analysisStrFormula("(2+3)*1.5"), 1e-9);
		assertEquals(-1.0, UtilString.analysisStrFormula("1-2"), 1e-9);
		assertEquals(2.0, UtilString.analysisStrFormula("8/4"), 1e-9);
	}

	@Test(expected = IllegalArgumentException.class)
	public void badFormula() {
		UtilString.analysisStrFormula("2+x");
	}

	@Test
	public void javascriptEscapeRoundTrip() {
		String s = "a b&中文@*_+-./";
		String e = JavascriptEscape.escape(s);
		assertEquals("a%20b%26%u4E2D%u6587@*_+-./", e);
		assertEquals(s, JavascriptEscape.unescape(e));
		assertEquals("100%", JavascriptEscape.unescape("100%"));
	}

	@Test
	public void htmlEncoding() {
		assertEquals("&lt;a href=&quot;x&quot;&gt;&amp;&#39;", Html.escape("<a href=\"x\">&'"));
		assertEquals("", Html.escape(null));
		assertEquals("a\\x27b\\x3C", Html.encodeForJavaScript("a'b<"));
		assertEquals("{\"a\":\"\\u003c/script\\u003e\"}", Html.encodeForJSON("{\"a\":\"</script>\"}"));
		assertEquals("edit('a\\x27b',1,true,this)", Html.toCallJS("edit", "a'b", 1, true, Html.toJSObj("this")));
		assertEquals("onclick=\"edit(&#39;x&#39;);\"", Html.toHtmlJSEvent("onclick", "edit", new Object[] { "x" }));
		assertEquals("a%20b", Html.encodeURLUtf8("a b"));
	}

	@Test
	public void responseObjectJson() {
		ResponseObject ro = ResponseObject.newOkResponse("saved").put("id", "1").put("n", 2);
		JSONObject jo = JSONObject.parseObject(ro.toString());
		assertEquals("ok", jo.getString("result"));
		assertEquals("saved", jo.getString("msg"));
		assertEquals("1", jo.getJSONObject("data").getString("id"));
		assertEquals(2, jo.getJSONObject("data").getIntValue("n"));
		assertTrue(ro.isOk());
		assertEquals("1", ro.get("id"));

		ResponseObject err = ResponseObject.newErrResponse().err("no").errorCode("404");
		assertTrue(err.isErr());
		ResponseObject back = ResponseObject.parse(err.toString());
		assertTrue(back.isErr());
		assertEquals("no", back.getMsg());

		ResponseObject list = ResponseObject.newOkResponse();
		list.addObject().put("userId", "u1").put("userName", "U1");
		list.addObject().put("userId", "u2");
		JSONArray data = JSONObject.parseObject(list.toString()).getJSONArray("data");
		assertEquals(2, data.size());
		assertEquals("U1", data.getJSONObject(0).getString("userName"));

		ResponseObject d = ResponseObject.newOkResponse().setData(JSONArray.parseArray("[1,2]"));
		assertEquals("[1,2]", d.toDataString());
		assertEquals(2, d.getData(JSONArray.class).size());
	}

	@Test
	public void requestParams() {
		Map<String, String> m = new HashMap<String, String>();
		m.put("a", "1");
		m.put("b", "true");
		m.put("c", "");
		RequestParams p = new WebParams(m);
		assertEquals("1", p.get("a"));
		assertEquals("x", p.get("c", "x"));
		assertEquals(1, p.getInt("a"));
		assertEquals(5, p.getInt("z", 5));
		assertTrue(p.getBoolean("b"));
		assertTrue(p.getBoolean("c", true));
		assertFalse(p.getBoolean("z"));
	}

	@Test
	public void base64AesMd5() throws Exception {
		byte[] data = "名字.txt".getBytes(StandardCharsets.UTF_8);
		assertArrayEquals(data, Base64.decode(Base64.encode(data)));
		assertArrayEquals(data, Base64.decode(Base64.encodeURL(data)));
		assertTrue(Base64.isArrayByteBase64(Base64.encode(data)));
		assertFalse(Base64.isArrayByteBase64("a*b".getBytes(StandardCharsets.US_ASCII)));
		byte[] enc = AES.encrypt(data, "pwd");
		assertArrayEquals(enc, AES.encrypt(data, "pwd"));
		assertArrayEquals(data, AES.decrypt(enc, "pwd"));
		assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5.toDigestUTF8("abc"));
		assertEquals("900150983cd24fb0d6963f7d28e17f72", new MD5().toDigest("abc", "UTF-8"));
		assertEquals("plain", Passwd.decrypt("plain"));
	}

	@Test
	public void numbers() {
		assertEquals(0.3, UtilNumber.add(0.1, 0.2), 0);
		assertEquals(0.33, UtilNumber.div(1, 3, 2), 0);
		assertEquals(1.56, UtilNumber.fixPoint(1.555, 2), 0);
		assertEquals("1,234.50", UtilNumber.toFixMoney(1234.5, 2));
		assertEquals(1.23, UtilNumber.doFixPoint(1.239, 2, false), 0);
	}

	@Test
	public void selectedKeysAndSpell() {
		assertEquals(" a b", AjaxUtil.formatExtSelectedKeys("[\"a\",\"b\"]"));
		assertEquals("zhangsan", UtilSpell.getSpell("张三"));
		assertEquals("zs", UtilSpell.getShortSpell("张三"));
		assertEquals("Z", ChineseCahrToEnUtil.getFirstLetter("张三"));
		assertEquals("#", ChineseCahrToEnUtil.getFirstLetter("1"));
	}

	@Test
	public void dates() {
		java.util.Date d = UtilDate.parse("2024-02-03 04:05:06");
		assertEquals("2024-02-03 04:05:06", UtilDate.datetimeFormat(d));
		assertEquals("2024-02-03", UtilDate.dateFormat(UtilDate.parse("2024/02/03")));
		assertEquals("04:05", UtilDate.datetimeFormat(UtilDate.parse("2024-02-03 04:05"), "HH:mm"));
		assertEquals(UtilDate.parseTsFromDate("2024-02-03 10:00:00").getTime(), UtilDate.getTimes("2024-02-03", "yyyy-MM-dd"));
		assertEquals("", UtilDate.datetimeFormat(null));
	}
}
