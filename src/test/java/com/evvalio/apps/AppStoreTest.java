package com.evvalio.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evvalio.bpms.server.AWSServerTestBase;

import stubs.appstore.AppStoreStub;

/**
 * The app store through the running program (job 4), with the store stand-in at the address of
 * the server's conf/apps-platform.xml: the console signs in to the store, lists and searches its
 * apps, is refused the download of an app that is not paid, and downloads, installs and starts it
 * once the store reports it paid; a solution package installs its paid apps.
 */
public class AppStoreTest extends AWSServerTestBase {

	private static final String PRODUCT = "p-demo-notes";

	private static final String APP = "com.evvalio.apps.demo.notes";

	private static final String SP_PRODUCT = "p-demo-hello";

	private static final String SP_APP = "com.evvalio.apps.demo.hello";

	private static final File BIN = new File(System.getProperty("aws.test.bin", "bin")).getAbsoluteFile();

	@BeforeClass
	public static void startStore() throws Exception {
		Assume.assumeTrue("the app store console is not in the build yet", exists("com.evvalio.bpms.commons.appstore.AppStoreController"));
		String conf = new String(Files.readAllBytes(new File(BIN, "conf/apps-platform.xml").toPath()), StandardCharsets.UTF_8);
		Matcher m = Pattern.compile("url=\"http://127\\.0\\.0\\.1:(\\d+)/appstore\"").matcher(conf);
		Assume.assumeTrue("conf/apps-platform.xml names no local store", m.find());
		AppStoreStub.start(Integer.parseInt(m.group(1)));
	}

	@AfterClass
	public static void stopStore() throws Exception {
		AppStoreStub.setPaid(PRODUCT, false);
		AppStoreStub.setPaid(SP_PRODUCT, false);
		AppStoreStub.stop();
		for (String app : new String[] { APP, SP_APP }) {
			if (sid != null && new File(BIN, "../apps/install/" + app).exists()) {
				post("CONSOLE_ADMIN_AMC_APPLICATION_MANAGEMENT_OPERATE", "appId", app, "opeType", "3");
				post("CONSOLE_ADMIN_AMC_APPLICATION_REMOVEAPP", "appId", app);
			}
			for (String w : new String[] { "install", "uninstall", "upgrade", "restore" }) {
				File[] kept = new File(BIN, "../apps/history/" + w).listFiles((dir, name) -> name.startsWith(app + ".v"));
				for (int i = 0; kept != null && i < kept.length; i++) {
					kept[i].delete();
				}
			}
		}
	}

	@Test
	public void storeListsAppsAndInstallsOnlyPaidOnes() throws Exception {
		assertEquals("ok", JSONObject.parseObject(post("CONSOLE_APPSTORE_SERVICE")).getString("result"));
		String storeSid = ok("CONSOLE_APPSTORE_LOGIN_AUTO").getJSONObject("data").getString("sid");

		JSONObject all = JSONObject.parseObject(post("CONSOLE_APPSTORE_APPINIT", "storeSid", storeSid, "appstoreAgree", "1", "isSolution", "no", "page", "1", "size", "10"));
		assertTrue(all.toJSONString(), all.getJSONObject("data").getJSONArray("appList").size() >= 2);
		assertTrue(ok("CONSOLE_APPSTORE_CATEGORYS", "storeSid", storeSid).toJSONString().contains("office"));
		JSONArray found = JSONObject.parseObject(post("CONSOLE_APPSTORE_KEYWORDAPP", "storeSid", storeSid, "keyword", "Notes", "isSolution", "no", "where", "", "sort", "", "page", "1", "size", "10", "isCheckUpdate", "false"))
				.getJSONObject("data").getJSONArray("appList");
		assertEquals(found.toJSONString(), 1, found.size());
		assertEquals(PRODUCT, found.getJSONObject(0).getString("productId"));

		// the store answers unpaid: nothing is downloaded
		JSONObject refused = JSONObject.parseObject(post("CONSOLE_APPSTORE_DOWNAPPANDOPERATE", "storeSid", storeSid, "productId", PRODUCT, "optType", "try"));
		assertEquals(refused.toJSONString(), "error", refused.getString("result"));
		assertFalse(new File(BIN, "../apps/install/" + APP).exists());

		// paid, the app is downloaded, installed and started
		AppStoreStub.setPaid(PRODUCT, true);
		JSONObject started = JSONObject.parseObject(post("CONSOLE_APPSTORE_DOWNAPPANDOPERATE", "storeSid", storeSid, "productId", PRODUCT, "optType", "try"));
		assertEquals(started.toJSONString(), "ok", started.getString("result"));
		String status = null;
		JSONObject log = null;
		long end = System.currentTimeMillis() + 60000;
		while (!"instover".equals(status) && (status == null || !status.endsWith("err")) && System.currentTimeMillis() < end) {
			Thread.sleep(500);
			JSONArray logs = JSONArray.parseArray(post("CONSOLE_APPSTORE_SACNAPPDOWNOPERATE"));
			for (int i = 0; i < logs.size(); i++) {
				if (PRODUCT.equals(logs.getJSONObject(i).getString("productId"))) {
					log = logs.getJSONObject(i);
					status = log.getString("status");
				}
			}
		}
		assertEquals(String.valueOf(log), "instover", status);
		assertTrue(new File(BIN, "../apps/install/" + APP + "/manifest.xml").exists());
		String row = ok("CONSOLE_ADMIN_AMC_APPLICATION_MANAGEMENT_ONERECODE", "appId", APP).toJSONString();
		assertTrue(row, row.contains(APP));

		// a solution package installs its paid apps that are not installed yet
		AppStoreStub.setPaid(SP_PRODUCT, true);
		JSONObject sp = ok("CONSOLE_APPSTORE_SOLUTIONPACKAGE", "storeSid", storeSid, "packageName", "", "isSolution", "yes").getJSONObject("data").getJSONArray("data").getJSONObject(0);
		String items = sp.getJSONArray("items").toJSONString();
		JSONArray listed = ok("CONSOLE_APPSTORE_SOLUTIONPACKAGE_GETAPPS", "spId", sp.getString("spId"), "appList", items, "isSolution", "yes").getJSONObject("data").getJSONArray("appList");
		for (int i = 0; i < listed.size(); i++) {
			if (APP.equals(listed.getJSONObject(i).getString("appId"))) {
				assertEquals("newest", listed.getJSONObject(i).getString("state"));
			}
		}
		JSONObject installed = ok("CONSOLE_APPSTORE_SOLUTIONPACKAGE_INSTALL", "storeSid", storeSid, "spId", sp.getString("spId"), "appList", items);
		assertEquals(installed.toJSONString(), "0", installed.getJSONObject("data").getString("errNum"));
		assertTrue(new File(BIN, "../apps/install/" + SP_APP + "/manifest.xml").exists());
	}

	@Test
	public void anUnknownSolutionPackageFreesTheInstallSlot() throws Exception {
		String storeSid = ok("CONSOLE_APPSTORE_LOGIN_AUTO").getJSONObject("data").getString("sid");
		post("CONSOLE_APPSTORE_SOLUTIONPACKAGE_INSTALL", "storeSid", storeSid, "spId", "sp-none", "appList", "[]");
		JSONObject scan = ok("CONSOLE_APPSTORE_SACNSPDOWNOPERATE").getJSONObject("data");
		assertEquals(scan.toJSONString(), "100", scan.getString("spPersent"));
		assertEquals("", scan.getString("spId"));
		// the store's refusal comes back as an error, not as a busy slot
		String refused = post("CONSOLE_APPSTORE_SOLUTIONPACKAGE_INSTALL", "storeSid", storeSid, "spId", "sp-none2", "appList", "[]");
		assertTrue(refused, refused.contains("\"result\":\"error\"") && refused.contains("解决方案包不存在"));
		ok("CONSOLE_APPSTORE_SACNSPDOWNOPERATE");
	}
}
