/*
 * Drives console and client commands through the running server and checks their answers. The
 * tests cover the formula editor's frame pages, formula list, tree click and evaluation; user live
 * search and the user-name and class-name checks; and the batch grant and transfer of
 * administrators on a new BO model. The tree click is tested by running the page's own scripts in
 * Rhino with a fake document and startEditor, so the text the editor receives is compared with the
 * description from the formula list. The model test creates its own table with a time-based name
 * and removes the model and its repository folder in finally.
 */
package com.evvalio.bpms.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * Jobs 23, 24 and 25 through the program: the @formula editor (a formula picked and typed in it
 * evaluates), live search with the user and class checks, and the model administrators' batch
 * grant and transfer, which stay behind the licence.
 */
public class ToolsJobsTest extends AWSServerTestBase {

	@Test
	public void aFormulaPickedInTheEditorEvaluates() throws Exception {
		// the editor opens on the text of the field, in three frames
		String main = page("CONSOLE_M_AT_EDITOR_OPEN", "target_value", "f1", "text_value", "@upper(ab)");
		// The main page only links its three frames, each by its cmd; the right frame must carry
		// the target f1 on.
		assertTrue(main, main.contains("cmd=CONSOLE_M_AT_TOP_OPEN") && main.contains("cmd=CONSOLE_M_AT_LEFT_TREE_OPEN") && main.contains("cmd=CONSOLE_M_AT_RIGHT_EDITOR_OPEN&target=f1"));
		String right = page("CONSOLE_M_AT_RIGHT_EDITOR_OPEN", "target", "f1", "target_value", "@upper(ab)");
		assertTrue(right, right.contains(">@upper(ab)</textarea>") && right.contains("name=\"target\" value=\"f1\""));

		// the formulas by group, as the editor lists them
		JSONArray exps = JSONArray.parseArray(post("CLIENT_M_AT_EDITOR_EXPS"));
		String desc = null;
		int groups = 0;
		// Entries with a pid are formulas inside a group, and entries without one are group
		// headings, which are only counted. The description of the datetime formula is kept for
		// the click check below.
		for (int i = 0; i < exps.size(); i++) {
			JSONObject e = exps.getJSONObject(i);
			if (e.containsKey("pid")) {
				if ("datetime".equals(e.getString("key"))) {
					desc = e.getString("desc");
				}
			} else {
				groups++;
			}
		}
		assertTrue(groups > 10);
		assertNotNull(desc);
		// Requiring a space makes the later equality with picked[1] show that the click passes
		// more than the first word of the description.
		assertTrue(desc, desc.contains(" "));

		// a click on @datetime in the tree hands its syntax and its whole description to the editing area
		Object[] picked = click(page("CONSOLE_M_AT_LEFT_TREE_OPEN"), "datetime[");
		assertEquals("@datetime", picked[0]);
		assertEquals(desc, picked[1]);

		// the search of the formula list, and the whole tree without a filter
		String found = post("CONSOLE_COMMON_AT_JSON", "filter", "dateadd");
		// The filter matches "dateAdd" in any case. The answer is single-quoted JavaScript-style
		// text rather than strict JSON, so it is checked as a string.
		assertTrue(found, found.contains("'text':'@dateAdd(*datepart,*number,*date)'"));
		assertTrue(post("CONSOLE_COMMON_AT_JSON").startsWith("[{'text':'"));

		// the text composed in the editor evaluates
		JSONObject r = ok("CLIENT_BPM_FORM_RULE_EXECUTE_ATSCRIPT", "processInstId", "", "taskInstId", "", "script", "@dateAdd(day,1,2024-02-28)|" + picked[0] + "|@upper(ab)");
		String[] v = r.getJSONObject("data").getString("script").split("\\|");
		assertEquals("2024-02-29", v[0]);
		assertTrue(v[1], v[1].matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		assertEquals("AB", v[2]);

		// without a key @user lists the user's properties, the password left out
		String user = ok("CLIENT_BPM_FORM_RULE_EXECUTE_ATSCRIPT", "processInstId", "", "taskInstId", "", "script", "@user()").getJSONObject("data").getString("script");
		// column reads admin's stored password from ORGUSER, and that text must not appear in the
		// @user() output.
		assertTrue(user, user.startsWith("admin;") && !user.contains(column("SELECT PASSWORD FROM ORGUSER WHERE USERID=?", "admin")));
	}

	@Test
	public void liveSearchFindsUsersAndChecksNamesAndClasses() throws Exception {
		JSONArray all = JSONArray.parseArray(post("CLIENT_LIEVE_SEARCH_ALL_USER", "term", "adm"));
		assertEquals("admin", all.getJSONObject(0).getString("value"));
		assertEquals("管理员", all.getJSONObject(0).getString("label"));
		JSONArray at = JSONArray.parseArray(post("CLIENT_LIEVE_SEARCH_AT_SOMEONE", "term", "管理", "limit", "0"));
		assertEquals("admin", at.getJSONObject(0).getString("uid"));
		assertEquals(0, JSONArray.parseArray(post("CLIENT_LIEVE_SEARCH_ALL_USER", "term", "nobody-here")).size());

		// the suggestions of a user field; the query is text, not a pattern
		JSONArray suggest = JSONArray.parseArray(post("CLIENT_COMMON_LIVESEARCH_DATA_JSON", "query", "adm", "opt", "{\"shortUid\":true}"));
		assertEquals("admin", suggest.getJSONObject(0).getString("valueField"));
		assertEquals("admin<管理员>", suggest.getJSONObject(0).getString("displayField"));
		// An unbalanced parenthesis would break a regular expression. Here it only gives the empty
		// answer "{}": no match and no error.
		assertEquals("{}", post("CLIENT_COMMON_LIVESEARCH_DATA_JSON", "query", "adm("));
		// a user is also found by the pinyin of the name and its initials (管理员: guanliyuan, gly)
		assertTrue(post("CLIENT_COMMON_LIVESEARCH_DATA_JSON", "query", "GuanLi").contains("admin<管理员>"));
		assertTrue(post("CLIENT_COMMON_LIVESEARCH_DATA_JSON", "query", "gly").contains("admin<管理员>"));

		// names typed into a user field
		assertEquals("-1", post("CONSOLE_COMMON_AJAX_CHECK_USER_QUERY", "checkData", "admin admin<管理员>"));
		assertEquals("[nobody]不是合法的用户!", post("CONSOLE_COMMON_AJAX_CHECK_USER_QUERY", "checkData", "admin nobody"));

		// class names typed into a job
		assertEquals("ok", result(post("CONSOLE_COMMON_CLASS_CHECK", "input", "com.evvalio.bpms.schedule.system.DataPurgeJob", "appId", "_bpm.platform", "type", "job")));
		assertEquals("warning", result(post("CONSOLE_COMMON_CLASS_CHECK", "input", "java.lang.String", "appId", "_bpm.platform", "type", "job")));
		JSONObject missing = JSONObject.parseObject(post("CONSOLE_COMMON_CLASS_CHECK", "input", "com.example.NoSuchJob", "appId", "_bpm.platform"));
		assertEquals("warning", missing.getString("result"));
		assertTrue(missing.getString("msg"), missing.getString("msg").contains("不存在"));
	}

	@Test
	public void modelAdministratorsAreGrantedAndTransferred() throws Exception {
		// "LIC" plus the current milliseconds in base 36, upper-cased; for example, 1000 ms would
		// give "LICRS". Each run gets a new table, so leftovers of a failed run do not clash.
		String table = "LIC" + Long.toString(System.currentTimeMillis(), 36).toUpperCase();
		JSONObject bo = ok("CONSOLE_M_BO_DESIGN_CREATE", "appId", "_bpm.platform", "entityName", table, "entityTitle", "Lic", "groupName", "test", "boType", "TABLE", "viewType", "", "viewSQL", "", "target", "_local");
		String boDefId = bo.getJSONObject("data").getString("id");
		// The model's XML file sits in the repository under its id; it is read directly to see the
		// administrator changes.
		File model = new File(new File(System.getProperty("aws.test.bin", "bin")).getAbsoluteFile().getParentFile(), "apps/install/_bpm.platform/repository/bo/_" + boDefId + "/" + boDefId + ".xml");
		try {
			assertEquals("ok", result(post("CONSOLE_M_LICENSE_BATCH", "type", "bo", "modelId", boDefId, "target", "zhangsan", "appId", "_bpm.platform")));
			String xml = new String(java.nio.file.Files.readAllBytes(model.toPath()), "UTF-8");
			assertTrue(xml, xml.contains("zhangsan"));
			// the transfer hands the model on: the new administrator in, the caller out
			assertEquals("ok", result(post("CONSOLE_M_LICENSE_TRANSFER", "type", "bo", "modelId", boDefId, "target", "lisi", "appId", "_bpm.platform")));
			xml = new String(java.nio.file.Files.readAllBytes(model.toPath()), "UTF-8");
			// Both orders are accepted: the check is only that the two users end up stored side by
			// side with a space between them.
			assertTrue(xml, xml.contains("zhangsan lisi") || xml.contains("lisi zhangsan"));
		} finally {
			// After the remove command, whatever files are left in the model's folder are deleted
			// as well, so the repository is cleared even when an assert failed.
			post("CONSOLE_M_BO_DESIGN_REMOVE", "appId", "_bpm.platform", "groupName", "test", "boDefId", boDefId);
			File dir = model.getParentFile();
			File[] files = dir.listFiles();
			// listFiles gives null once the folder is gone, and the loop guard then does nothing.
			for (int i = 0; files != null && i < files.length; i++) {
				files[i].delete();
			}
			dir.delete();
		}
	}

	private static String result(String answer) {
		return JSONObject.parseObject(answer).getString("result");
	}

	/**
	 * Runs the tree page's scripts, then the onclick of the node whose text starts with the label,
	 * and returns the arguments it hands to startEditor.
	 */
	private static Object[] click(String page, String label) {
		// Context.enter binds a Rhino context to this thread; the exit in finally must pair with
		// it.
		Context cx = Context.enter();
		try {
			Scriptable scope = cx.initStandardObjects();
			// The fake document collects document.write output in out, and parent.frames is an
			// empty object, so page scripts that write the tree or touch frames can run without a
			// browser.
			cx.evaluateString(scope, "var document = { out: '', write: function(s) { this.out += s; } }; var parent = { frames: {} };", "page", 1, null);
			// Each script block runs in page order in one shared scope, so later blocks see
			// earlier definitions. DOTALL lets a block span several lines.
			Matcher m = Pattern.compile("<script>(.*?)</script>", Pattern.DOTALL).matcher(page);
			while (m.find()) {
				cx.evaluateString(scope, m.group(1), "page", 1, null);
			}
			String html = String.valueOf(cx.evaluateString(scope, "document.out", "page", 1, null));
			Matcher node = Pattern.compile("<span onclick=\"([^\"]*)\"[^>]*>" + Pattern.quote(label)).matcher(html);
			assertTrue(html, node.find());
			// &amp; is decoded last, so that "&amp;quot;" becomes the literal "&quot;" rather than
			// a quote.
			String js = node.group(1).replace("&quot;", "\"").replace("&#39;", "'").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
			// Defined after the page scripts, so it replaces any page version of startEditor and
			// only records its two arguments.
			cx.evaluateString(scope, "var picked = []; function startEditor(s, d) { picked = [s, d]; }", "test", 1, null);
			cx.evaluateString(scope, js, "onclick", 1, null);
			List<Object> args = new ArrayList<Object>();
			// If startEditor was never called, Context.toString turns the undefined element into
			// "undefined", and the asserts then fail.
			args.add(Context.toString(cx.evaluateString(scope, "picked[0]", "test", 1, null)));
			args.add(Context.toString(cx.evaluateString(scope, "picked[1]", "test", 1, null)));
			return args.toArray();
		} finally {
			Context.exit();
		}
	}
}
