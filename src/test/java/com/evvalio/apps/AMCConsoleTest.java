package com.evvalio.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evvalio.bpms.server.AWSServerTestBase;

/**
 * The application management console through the running program (job 3): its pages open with the
 * installed apps, and an app package put into the upload folder is installed, set up, upgraded,
 * restored, uninstalled, recovered and deleted with the console's commands, each step checked on
 * the app folders; and the rules the console rests on (the platform stays, an upgrade must be
 * newer, an app of the store installs only when the store reports it paid).
 */
public class AMCConsoleTest extends AWSServerTestBase {

	private static final String APP = "com.evvalio.apps.test.amc";

	private static final String STORE_APP = "com.evvalio.apps.test.amcstore";

	/**
	 * apps/ beside the server's working directory
	 */
	private static final File APPS = new File(System.getProperty("aws.test.bin", "bin"), "../apps").getAbsoluteFile();

	@BeforeClass
	public static void consoleInBuild() {
		Assume.assumeTrue("the console is not in the build yet", exists("com.evvalio.bpms.commons.amc.AMCController"));
	}

	@AfterClass
	public static void removeTestApps() throws IOException {
		for (String id : new String[] { APP, STORE_APP }) {
			new File(APPS, "upload/" + id + ".app").delete();
			for (String w : new String[] { "install", "uninstall", "upgrade", "restore" }) {
				File[] kept = new File(APPS, "history/" + w).listFiles((dir, name) -> name.startsWith(id + ".v"));
				for (int i = 0; kept != null && i < kept.length; i++) {
					kept[i].delete();
				}
			}
		}
	}

	/**
	 * Puts an app package (.app: a zip with manifest.xml on top) into the upload folder, where the
	 * install and upgrade screens find it.
	 */
	private static void upload(String appId, String buildNo, String productId) throws IOException {
		String manifest = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<app>\n\t<name>AMC Test</name>\n\t<version>1.0</version>\n\t<buildNo>" + buildNo + "</buildNo>\n"
				+ "\t<developer id=\"test\" url=\"\" tablePrefix=\"\">Test</developer>\n" + (productId == null ? "" : "\t<productId>" + productId + "</productId>\n")
				+ "\t<depend versions=\"6.0\">_bpm.platform</depend>\n"
				+ "\t<properties><property group=\"basic\" name=\"greeting\" title=\"Greeting\" type=\"input\" isSystem=\"false\">hello</property></properties>\n</app>\n";
		File dir = new File(APPS, "upload");
		dir.mkdirs();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, appId + ".app")))) {
			zip.putNextEntry(new ZipEntry("manifest.xml"));
			zip.write(manifest.getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
		}
	}

	private static String manifest(String appId) throws IOException {
		return new String(Files.readAllBytes(new File(APPS, "install/" + appId + "/manifest.xml").toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void pagesOpenWithTheInstalledApps() throws Exception {
		String home = page("CONSOLE_ADMIN_AMC_HOME_PAGE");
		assertTrue(home, home.contains("CONSOLE_ADMIN_AMC_APPLICATION_MANAGEMENT") && home.contains(sid));
		String param = "{\"navIndex\":1}";
		for (String cmd : new String[] { "CONSOLE_ADMIN_AMC_DASHBOARD_PAGE", "CONSOLE_ADMIN_AMC_APPLICATION_MANAGEMENT", "CONSOLE_ADMIN_AMC_APPLICATION_DEVELOP" }) {
			String page = page(cmd, "param", param);
			assertTrue(cmd + ": " + page, page.contains("<html") && !page.contains("<title>500"));
		}
		JSONObject grid = ok("CONSOLE_ADMIN_AMC_APPLICATION_MANAGEMENT_GRIDEDATA");
		assertTrue(grid.toJSONString(), grid.toJSONString().contains("_bpm.platform"));
		String overview = page("CONSOLE_ADMIN_AMC_APPLICATION_MANAGEMENT_TAB_PAGE", "appId", "_bpm.platform", "tabId", "toolbar-overview");
		assertTrue(overview, overview.contains("_bpm.platform"));
		// the message center lists what the apps logged at the start
		JSONObject messages = ok("CONSOLE_ADMIN_AMC_MESSAGE_CENTER_GRIDDATA", "searchKey", "", "page", "1");
		assertTrue(messages.toJSONString(), messages.getJSONObject("data").getString("grid").contains("<tr"));
		// without a session the console does not answer
		String anonymous = send("jd", "cmd=CONSOLE_ADMIN_AMC_APPLICATION_MANAGEMENT_GRIDEDATA");
		assertFalse(anonymous, anonymous.contains("_bpm.platform"));
	}

	@Test
	public void appInstallsUpgradesRestoresAndUninstalls() throws Exception {
		upload(APP, "1", null);
		assertTrue(post("CONSOLE_ADMIN_AMC_APPLICATION_INSTALL_GRID_DATA", "type", "0").contains(APP));
		JSONObject installed = ok("CONSOLE_ADMIN_AMC_APPLICATION_INSTALL_APP", "appId", APP);
		assertEquals(installed.toJSONString(), "ACTIVE", installed.getJSONObject("data").getString("state"));
		assertTrue(ok("CONSOLE_ADMIN_AMC_APPLICATION_MANAGEMENT_GRIDEDATA").toJSONString().contains(APP));

		// a parameter is stored in the manifest, and an added one removed again
		ok("CONSOLE_ADMIN_AMC_APPLICATION_MANAGEMENT_PARAMS_MODIFY", "appId", APP, "selectParam", "greeting", "paramValue", "hi", "group", "basic", "desc", "");
		assertTrue(manifest(APP), manifest(APP).contains(">hi</property>"));
		ok("CONSOLE_ADMIN_AMC_APPLICATION_ADDPARAM", "appId", APP, "jsonStr", "{\"name\":\"extra\",\"group\":\"basic\",\"title\":\"Extra\",\"type\":\"input\",\"value\":\"x\",\"desc\":\"\",\"system\":false}");
		assertTrue(manifest(APP).contains("name=\"extra\""));
		ok("CONSOLE_ADMIN_AMC_APPLICATION_MANAGEMENT_PARAMS_DEL", "appId", APP, "selectParam", "extra", "group", "");
		assertTrue(manifest(APP), !manifest(APP).contains("name=\"extra\"") && manifest(APP).contains(">hi</property>"));

		// a package that is not newer does not upgrade; a newer build upgrades and keeps the
		// parameter, and the old build is kept for a restore
		upload(APP, "1", null);
		assertTrue(post("CONSOLE_ADMIN_AMC_APPLICATION_UPGRADE_APP", "appId", APP).contains("不高于"));
		upload(APP, "2", null);
		assertTrue(post("CONSOLE_ADMIN_AMC_APPLICATION_UPGRADE_DATA", "type", "2").contains(APP));
		assertTrue(post("CONSOLE_ADMIN_AMC_APPLICATION_UPGRADE_APP", "appId", APP).contains("ok"));
		assertTrue(manifest(APP), manifest(APP).contains("<buildNo>2</buildNo>") && manifest(APP).contains(">hi</property>"));
		JSONArray restores = JSONArray.parseArray(post("CONSOLE_ADMIN_AMC_APPLICATION_MANAGEMENT_RESTORE_LIST", "appId", APP));
		JSONObject old = null;
		for (int i = 0; i < restores.size(); i++) {
			if ("upgrade".equals(restores.getJSONObject(i).getString("warehouse"))) {
				old = restores.getJSONObject(i);
			}
		}
		assertTrue(restores.toJSONString(), old != null);
		ok("CONSOLE_ADMIN_AMC_APPLICATION_MANAGEMENT_RESTORE", "appId", APP, "version", old.getString("version"), "warehouse", "upgrade", "isNewerVersion", "false", "filename", old.getString("filename"));
		assertTrue(manifest(APP), manifest(APP).contains("<buildNo>1</buildNo>") && manifest(APP).contains("<restoreDate>"));

		// stop and start
		ok("CONSOLE_ADMIN_AMC_APPLICATION_MANAGEMENT_OPERATE", "appId", APP, "opeType", "0");
		ok("CONSOLE_ADMIN_AMC_APPLICATION_MANAGEMENT_OPERATE", "appId", APP, "opeType", "1");

		// uninstall moves the app to apps/uninstall, recovery brings it back, removal deletes it
		ok("CONSOLE_ADMIN_AMC_APPLICATION_MANAGEMENT_OPERATE", "appId", APP, "opeType", "3");
		assertTrue(new File(APPS, "uninstall/" + APP).isDirectory() && !new File(APPS, "install/" + APP).exists());
		assertTrue(post("CONSOLE_ADMIN_AMC_APPLICATION_UNINSTALL_DATA", "type", "1").contains(APP));
		ok("CONSOLE_ADMIN_AMC_APPLICATION_RECOVERYAPP", "appId", APP);
		assertTrue(new File(APPS, "install/" + APP + "/manifest.xml").exists());
		ok("CONSOLE_ADMIN_AMC_APPLICATION_MANAGEMENT_OPERATE", "appId", APP, "opeType", "3");
		ok("CONSOLE_ADMIN_AMC_APPLICATION_REMOVEAPP", "appId", APP);
		assertFalse(new File(APPS, "uninstall/" + APP).exists());
		assertFalse(ok("CONSOLE_ADMIN_AMC_APPLICATION_MANAGEMENT_GRIDEDATA").toJSONString().contains(APP));
	}

	@Test
	public void platformStaysAndStoreAppsNeedPayment() throws Exception {
		JSONObject platform = JSONObject.parseObject(post("CONSOLE_ADMIN_AMC_APPLICATION_MANAGEMENT_OPERATE", "appId", "_bpm.platform", "opeType", "3"));
		assertEquals(platform.toJSONString(), "fail", platform.getJSONObject("data").getString("status"));
		assertTrue(new File(APPS, "install/_bpm.platform/manifest.xml").exists());

		// an app of the store installs only when the store reports it paid; the stand-in says unpaid
		upload(STORE_APP, "1", "p-test-amc");
		JSONObject unpaid = JSONObject.parseObject(post("CONSOLE_ADMIN_AMC_APPLICATION_INSTALL_APP", "appId", STORE_APP));
		assertFalse(unpaid.toJSONString(), "ok".equals(unpaid.getString("result")));
		assertFalse(new File(APPS, "install/" + STORE_APP).exists());
		ok("CONSOLE_ADMIN_AMC_APPLICATION_INSTALL_GIVEUP", "appId", STORE_APP);
		assertFalse(new File(APPS, "upload/" + STORE_APP + ".app").exists());
	}
}
