/*
 * Drives the console through HTTP commands on a running server, then checks what each command did
 * on disk: folders under apps (install, uninstall, upload, history) and conf/apps-platform.xml.
 * Packages are built by upload, which writes a zip holding only a manifest into apps/upload;
 * commands go through the base class's page, post and ok helpers, and manifest reads the installed
 * manifest back. The tests that install use separate app ids, so their folders and history copies
 * do not collide. removeTestApps clears what may be left after all tests, and the whole class is
 * skipped when the console controller class is not on the classpath.
 */
package com.evvalio.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evvalio.apps.listener.AppListener;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.server.AWSServerTestBase;
import com.evvalio.sdk.local.SDK;

/**
 * The application management console through the running program (job 3): its pages open with the
 * installed apps; an app package put into the upload folder is installed, set up, upgraded,
 * restored, deployed to the navigation, uninstalled, recovered and deleted with the console's
 * commands, each step checked on the app folders; development teams are kept and a new app is
 * created and packed; and the rules the console rests on (the platform stays, an upgrade must be
 * newer, an app of the store installs only when the store reports it paid).
 */
public class AMCConsoleTest extends AWSServerTestBase {

	/**
	 * The ids of the test apps. removeTestApps deletes leftover uploads and history copies by
	 * exactly these ids.
	 */
	private static final String APP = "com.evvalio.apps.test.amc";

	/**
	 * Its package carries a productId, which makes the install depend on the store's payment
	 * answer.
	 */
	private static final String STORE_APP = "com.evvalio.apps.test.amcstore";

	/**
	 * Created by the develop screen rather than uploaded; its packed download lands in the
	 * doccenter folder.
	 */
	private static final String DEV_APP = "com.evvalio.apps.test.amcdev";

	/**
	 * Its manifest names Keep as uninstall listener, so its uninstall can be refused.
	 */
	private static final String KEEP_APP = "com.evvalio.apps.test.amckeep";

	/**
	 * The uninstall listener of KEEP_APP: it refuses while the app's parameter greeting is "keep".
	 */
	public static class Keep implements AppListener {
		/**
		 * Returning false refuses the uninstall. The parameter is read again at each call, so
		 * setting greeting to any other value lets the next uninstall through.
		 */
		@Override
		public boolean before(AppContext context) {
			return !"keep".equals(SDK.getAppAPI().getProperty(context.getId(), "greeting"));
		}

		@Override
		public void after(AppContext context) {
		}
	}

	/**
	 * apps/ beside the server's working directory
	 */
	private static final File APPS = new File(System.getProperty("aws.test.bin", "bin"), "../apps").getAbsoluteFile();

	/**
	 * Runs before any test; a failed assumption here marks every test of the class skipped instead
	 * of failed.
	 */
	@BeforeClass
	public static void consoleInBuild() {
		Assume.assumeTrue("the console is not in the build yet", exists("com.evvalio.bpms.commons.amc.AMCController"));
	}

	/**
	 * Runs whatever the tests' outcome, so a test that fails halfway does not leave files that
	 * change the next run.
	 */
	@AfterClass
	public static void removeTestApps() throws IOException {
		// the package the console made for download
		File made = new File(APPS, "../doccenter/" + DEV_APP);
		if (made.exists()) {
			try (java.util.stream.Stream<java.nio.file.Path> s = Files.walk(made.toPath())) {
				// Reverse order visits children before their parent, so each directory is already
				// empty when it is deleted.
				s.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			}
		}
		for (String id : new String[] { APP, STORE_APP, DEV_APP, KEEP_APP }) {
			new File(APPS, "upload/" + id + ".app").delete();
			for (String w : new String[] { "install", "uninstall", "upgrade", "restore" }) {
				// The ".v" after the id keeps the filter for APP from also matching the copies of
				// amcdev, whose id begins with the same text. listFiles gives null when the
				// warehouse folder is absent, which the loop guard allows for.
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
		// The manifest depends on platform 6.0, holds one parameter greeting with value hello, and
		// a system, directory and function menu with ids app id plus .s, .d and .f. buildNo drives
		// the upgrade checks; productId, when given, makes a store app; only KEEP_APP gets the
		// uninstall listener.
		String manifest = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<app>\n\t<name>AMC Test</name>\n\t<version>1.0</version>\n\t<buildNo>" + buildNo + "</buildNo>\n"
				+ "\t<developer id=\"test\" url=\"\" tablePrefix=\"\">Test</developer>\n" + (productId == null ? "" : "\t<productId>" + productId + "</productId>\n")
				+ "\t<depend versions=\"6.0\">_bpm.platform</depend>\n"
				+ (KEEP_APP.equals(appId) ? "\t<uninstallListener>" + Keep.class.getName() + "</uninstallListener>\n" : "")
				+ "\t<properties><property group=\"basic\" name=\"greeting\" title=\"Greeting\" type=\"input\" isSystem=\"false\">hello</property></properties>\n"
				+ "\t<deployment><system id=\"" + appId + ".s\" name=\"AMC Test\" url=\"\" target=\"mainFrame\"><directory id=\"" + appId + ".d\" name=\"AMC Test\" url=\"\" target=\"mainFrame\">"
				+ "<function id=\"" + appId + ".f\" name=\"AMC Test\" url=\"./w?cmd=CONSOLE_ADMIN_AMC_HOME_PAGE\" target=\"mainFrame\"/></directory></system></deployment>\n</app>\n";
		File dir = new File(APPS, "upload");
		dir.mkdirs();
		// The file is named after the app id, and a second upload for the same id overwrites the
		// first.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, appId + ".app")))) {
			zip.putNextEntry(new ZipEntry("manifest.xml"));
			zip.write(manifest.getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
		}
	}

	/**
	 * Reads the installed copy, so it throws once the app has left apps/install.
	 */
	private static String manifest(String appId) throws IOException {
		return new String(Files.readAllBytes(new File(APPS, "install/" + appId + "/manifest.xml").toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void pagesOpenWithTheInstalledApps() throws Exception {
		String home = page("CONSOLE_ADMIN_AMC_HOME_PAGE");
		// The home page must link to the management screen and carry the session id sid of the
		// test user.
		assertTrue(home, home.contains("CONSOLE_ADMIN_AMC_APPLICATION_MANAGEMENT") && home.contains(sid));
		String param = "{\"navIndex\":1}";
		for (String cmd : new String[] { "CONSOLE_ADMIN_AMC_DASHBOARD_PAGE", "CONSOLE_ADMIN_AMC_APPLICATION_MANAGEMENT", "CONSOLE_ADMIN_AMC_APPLICATION_DEVELOP" }) {
			String page = page(cmd, "param", param);
			// A page counts as open when it is HTML and not the server's 500 page.
			assertTrue(cmd + ": " + page, page.contains("<html") && !page.contains("<title>500"));
		}
		// the dashboard opens without a param, on its first tab
		String dashboard0 = page("CONSOLE_ADMIN_AMC_DASHBOARD_PAGE");
		assertTrue(dashboard0, dashboard0.contains("<html") && !dashboard0.contains("<title>500"));
		// The grid of installed apps holds the platform on any server, so its id proves the list
		// was filled.
		JSONObject grid = ok("CONSOLE_ADMIN_AMC_APPLICATION_MANAGEMENT_GRIDEDATA");
		assertTrue(grid.toJSONString(), grid.toJSONString().contains("_bpm.platform"));
		String overview = page("CONSOLE_ADMIN_AMC_APPLICATION_MANAGEMENT_TAB_PAGE", "appId", "_bpm.platform", "tabId", "toolbar-overview");
		assertTrue(overview, overview.contains("_bpm.platform"));
		// the message center lists the errors the apps logged: a formula that fails logs one
		post("CLIENT_BPM_FORM_RULE_EXECUTE_ATSCRIPT", "processInstId", "", "taskInstId", "", "script", "@numDiv(1,0)");
		JSONObject messages = ok("CONSOLE_ADMIN_AMC_MESSAGE_CENTER_GRIDDATA", "searchKey", "", "page", "1");
		assertTrue(messages.toJSONString(), messages.getJSONObject("data").getString("grid").contains("<tr"));
		String dashboard = post("CONSOLE_ADMIN_AMC_DASHBOARD_MESSAGECENTERMORE", "page", "1");
		// The dashboard writes each message with appId and logId attributes; the read command
		// takes them joined as appId-logId.
		Matcher m = Pattern.compile("appId='([^']+)' logId='([^']+)'").matcher(dashboard);
		assertTrue(dashboard, m.find());
		assertEquals("ok", post("CONSOLE_ADMIN_AMC_DASHBOARD_MESSAGECENTER_READ", "logId", m.group(1) + "-" + m.group(2), "isRead", "true"));
	}

	@Test
	public void listedMessagesKeepTheirReadState() throws Exception {
		// a new message shows unread on the dashboard, and the app's list shows what the read command set
		post("CLIENT_BPM_FORM_RULE_EXECUTE_ATSCRIPT", "processInstId", "", "taskInstId", "", "script", "@numDiv(1,0)");
		// The failing formula first makes sure an unread message exists for the checks below.
		String dashboard = post("CONSOLE_ADMIN_AMC_DASHBOARD_MESSAGECENTERMORE", "page", "1");
		assertTrue(dashboard, dashboard.contains("ellipsis unread"));
		// With isRead false only unread entries may appear, so a row with the plain read class
		// would fail the check.
		String html = post("CONSOLE_ADMIN_AMC_APPLICATION_MANAGEMENT_READMESSAGE", "appId", "_bpm.platform", "isRead", "false", "page", "1");
		assertTrue(html, html.contains("ellipsis unread") && !html.contains("ellipsis read"));
	}

	@Test
	public void developerAppLookupFiltersByTheTerm() throws Exception {
		String found = post("CONSOLE_ADMIN_AMC_DEV_APPNAMES", "term", "Portal");
		// Portal must find _bpm.portal and leave out _bpm.platform, although both ids begin with
		// _bpm.
		assertTrue(found, found.contains("\"_bpm.portal\"") && !found.contains("\"_bpm.platform\""));
	}

	@Test
	public void appInstallsUpgradesRestoresAndUninstalls() throws Exception {
		// Build 1 is installed first; later uploads reuse the id to test the upgrade rules.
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
		// An empty group removes only the named parameter, so greeting, set to hi above, must
		// survive.
		ok("CONSOLE_ADMIN_AMC_APPLICATION_MANAGEMENT_PARAMS_DEL", "appId", APP, "selectParam", "extra", "group", "");
		assertTrue(manifest(APP), !manifest(APP).contains("name=\"extra\"") && manifest(APP).contains(">hi</property>"));

		// a package that is not newer does not upgrade; a newer build upgrades and keeps the
		// parameter, and the old build is kept for a restore
		upload(APP, "1", null);
		// Build 1 equals the installed build, so the answer carries the refusal text 不高于 (not
		// higher).
		assertTrue(post("CONSOLE_ADMIN_AMC_APPLICATION_UPGRADE_APP", "appId", APP).contains("不高于"));
		// an id with spaces around it gets the same answer
		upload(APP, "1", null);
		// The padded id checks that the command trims it before comparing builds.
		assertTrue(post("CONSOLE_ADMIN_AMC_APPLICATION_UPGRADE_APP", "appId", " " + APP + " ").contains("不高于"));
		upload(APP, "2", null);
		// Build 2 is newer than the installed 1, so the list of type 2 shows the app as
		// upgradable.
		assertTrue(post("CONSOLE_ADMIN_AMC_APPLICATION_UPGRADE_DATA", "type", "2").contains(APP));
		assertTrue(post("CONSOLE_ADMIN_AMC_APPLICATION_UPGRADE_APP", "appId", APP).contains("ok"));
		// The upgrade keeps the stored value hi instead of taking the package's hello.
		assertTrue(manifest(APP), manifest(APP).contains("<buildNo>2</buildNo>") && manifest(APP).contains(">hi</property>"));
		JSONArray restores = JSONArray.parseArray(post("CONSOLE_ADMIN_AMC_APPLICATION_MANAGEMENT_RESTORE_LIST", "appId", APP));
		JSONObject old = null;
		// The last entry of the upgrade warehouse is picked; entries of other warehouses are
		// skipped.
		for (int i = 0; i < restores.size(); i++) {
			if ("upgrade".equals(restores.getJSONObject(i).getString("warehouse"))) {
				old = restores.getJSONObject(i);
			}
		}
		assertTrue(restores.toJSONString(), old != null);
		// isNewerVersion false and the filename from the list select the copy taken before the
		// upgrade, which brings back build 1.
		ok("CONSOLE_ADMIN_AMC_APPLICATION_MANAGEMENT_RESTORE", "appId", APP, "version", old.getString("version"), "warehouse", "upgrade", "isNewerVersion", "false", "filename", old.getString("filename"));
		assertTrue(manifest(APP), manifest(APP).contains("<buildNo>1</buildNo>") && manifest(APP).contains("<restoreDate>"));

		// the deployment menus of the manifest are deployed to the navigation and removed again;
		// a system that still holds a directory stays
		String deploy = "[{\"id\":\"" + APP + ".s\",\"type\":\"system\",\"pid\":\"\"},{\"id\":\"" + APP + ".d\",\"type\":\"directory\",\"pid\":\"" + APP + ".s\"},{\"id\":\"" + APP
				+ ".f\",\"type\":\"function\",\"pid\":\"" + APP + ".d\"}]";
		// Each menu names its type and parent id (pid), the system with an empty parent, listed
		// parent before child.
		ok("CONSOLE_ADMIN_AMC_APPLICATION_MANAGEMENT_DEPLOY_ALL_MENU", "appId", APP, "deployDatas", deploy);
		String deployed = ok("CONSOLE_ADMIN_AMC_APPLICATION_MANAGEMENT_DEPLOY_GRIDEDATA", "appId", APP).getJSONObject("data").getString("html");
		// Deployed rows offer del; the system's row must no longer offer noDeployBtn, which the
		// check after removal shows for an undeployed menu.
		assertTrue(deployed, deployed.contains("del(\"" + APP + ".f\",\"function\"") && !deployed.contains("noDeployBtn(\"" + APP + "\",\"" + APP + ".s\""));
		JSONObject kept = JSONObject.parseObject(post("CONSOLE_ADMIN_AMC_APPLICATION_MANAGEMENT_DEPLOY_DEL", "navId", APP + ".s", "type", "system"));
		// The system still holds its directory, so removal answers state fail; children are then
		// removed function, directory, system.
		assertEquals(kept.toJSONString(), "fail", kept.getJSONObject("data").getString("state"));
		ok("CONSOLE_ADMIN_AMC_APPLICATION_MANAGEMENT_DEPLOY_DEL", "navId", APP + ".f", "type", "function");
		ok("CONSOLE_ADMIN_AMC_APPLICATION_MANAGEMENT_DEPLOY_DEL", "navId", APP + ".d", "type", "directory");
		ok("CONSOLE_ADMIN_AMC_APPLICATION_MANAGEMENT_DEPLOY_DEL", "navId", APP + ".s", "type", "system");
		deployed = ok("CONSOLE_ADMIN_AMC_APPLICATION_MANAGEMENT_DEPLOY_GRIDEDATA", "appId", APP).getJSONObject("data").getString("html");
		assertTrue(deployed, deployed.contains("noDeployBtn(\"" + APP + "\",\"" + APP + ".s\""));

		// stop and start
		ok("CONSOLE_ADMIN_AMC_APPLICATION_MANAGEMENT_OPERATE", "appId", APP, "opeType", "0");
		ok("CONSOLE_ADMIN_AMC_APPLICATION_MANAGEMENT_OPERATE", "appId", APP, "opeType", "1");

		// uninstall moves the app to apps/uninstall, recovery brings it back, removal deletes it
		ok("CONSOLE_ADMIN_AMC_APPLICATION_MANAGEMENT_OPERATE", "appId", APP, "opeType", "3");
		assertTrue(new File(APPS, "uninstall/" + APP).isDirectory() && !new File(APPS, "install/" + APP).exists());
		assertTrue(post("CONSOLE_ADMIN_AMC_APPLICATION_UNINSTALL_DATA", "type", "1").contains(APP));
		ok("CONSOLE_ADMIN_AMC_APPLICATION_RECOVERYAPP", "appId", APP);
		assertTrue(new File(APPS, "install/" + APP + "/manifest.xml").exists());
		// The app is uninstalled again before removal, and the check that follows looks in
		// apps/uninstall.
		ok("CONSOLE_ADMIN_AMC_APPLICATION_MANAGEMENT_OPERATE", "appId", APP, "opeType", "3");
		ok("CONSOLE_ADMIN_AMC_APPLICATION_REMOVEAPP", "appId", APP);
		assertFalse(new File(APPS, "uninstall/" + APP).exists());
		// After removal neither the uninstall folder nor the installed list holds the app.
		assertFalse(ok("CONSOLE_ADMIN_AMC_APPLICATION_MANAGEMENT_GRIDEDATA").toJSONString().contains(APP));
	}

	@Test
	public void anAppWhoseUninstallIsRefusedRunsOn() throws Exception {
		upload(KEEP_APP, "1", null);
		ok("CONSOLE_ADMIN_AMC_APPLICATION_INSTALL_APP", "appId", KEEP_APP);
		try {
			// greeting keep makes Keep.before return false.
			ok("CONSOLE_ADMIN_AMC_APPLICATION_MANAGEMENT_PARAMS_MODIFY", "appId", KEEP_APP, "selectParam", "greeting", "paramValue", "keep", "group", "basic", "desc", "");
			String refused = post("CONSOLE_ADMIN_AMC_APPLICATION_MANAGEMENT_OPERATE", "appId", KEEP_APP, "opeType", "3");
			// The answer carries 卸载被卸载监听器拒绝, the text for a refusal by the uninstall listener.
			assertTrue(refused, refused.contains("卸载被卸载监听器拒绝"));
			// Filtering the grid on ACTIVE shows the app still runs after the refused uninstall.
			String active = post("CONSOLE_ADMIN_AMC_APPLICATION_MANAGEMENT_GRIDESORTORFILTER", "opetype", "filter", "str", "ACTIVE");
			assertTrue(active, active.contains(KEEP_APP));
		} finally {
			// greeting is reset first, or the listener would refuse this cleanup uninstall too and
			// the app would stay installed for later runs.
			ok("CONSOLE_ADMIN_AMC_APPLICATION_MANAGEMENT_PARAMS_MODIFY", "appId", KEEP_APP, "selectParam", "greeting", "paramValue", "hello", "group", "basic", "desc", "");
			ok("CONSOLE_ADMIN_AMC_APPLICATION_MANAGEMENT_OPERATE", "appId", KEEP_APP, "opeType", "3");
			ok("CONSOLE_ADMIN_AMC_APPLICATION_REMOVEAPP", "appId", KEEP_APP);
		}
	}

	@Test
	public void platformStaysAndStoreAppsNeedPayment() throws Exception {
		JSONObject platform = JSONObject.parseObject(post("CONSOLE_ADMIN_AMC_APPLICATION_MANAGEMENT_OPERATE", "appId", "_bpm.platform", "opeType", "3"));
		// This answer reports under status, while the deploy removal above reports under state.
		assertEquals(platform.toJSONString(), "fail", platform.getJSONObject("data").getString("status"));
		assertTrue(new File(APPS, "install/_bpm.platform/manifest.xml").exists());

		// an app of the store installs only when the store reports it paid; the stand-in says unpaid
		upload(STORE_APP, "1", "p-test-amc");
		// productId p-test-amc makes this a store app; the store reports it unpaid here, so result
		// is not ok and no install folder appears.
		JSONObject unpaid = JSONObject.parseObject(post("CONSOLE_ADMIN_AMC_APPLICATION_INSTALL_APP", "appId", STORE_APP));
		assertFalse(unpaid.toJSONString(), "ok".equals(unpaid.getString("result")));
		assertFalse(new File(APPS, "install/" + STORE_APP).exists());
		// Giving up deletes the uploaded package itself, as the next check shows.
		ok("CONSOLE_ADMIN_AMC_APPLICATION_INSTALL_GIVEUP", "appId", STORE_APP);
		assertFalse(new File(APPS, "upload/" + STORE_APP + ".app").exists());
	}

	@Test
	public void developTeamsAndNewApps() throws Exception {
		// a development team is added, changed and removed in conf/apps-platform.xml
		assertEquals("true", post("CONSOLE_ADMIN_AMC_APPLICATION_DEVELOP_ADD_TEAM", "jsonStr", "{\"teamname\":\"AMC Test Team\",\"teamdesc\":\"\",\"memberRole\":\"\",\"isValid\":true,\"permissions\":\"\"}", "member", "admin"));
		String teams = post("CONSOLE_ADMIN_AMC_APPLICATION_DEVELOP_GRID_DATA");
		// The team id is taken from the grid's showManageTeamDialog call whose third argument is
		// the team name.
		Matcher m = Pattern.compile("showManageTeamDialog\\(\"([^\"]+)\",[a-z]+,\"AMC Test Team\"").matcher(teams);
		assertTrue(teams, m.find());
		String teamId = m.group(1);
		ok("CONSOLE_ADMIN_AMC_APPLICATION_DEVELOP_MODITY_TEAM", "teamId", teamId, "jsonStr", "{\"teamname\":\"AMC Test Team 2\",\"teamdesc\":\"\",\"isValid\":true,\"permissions\":\"\"}", "member", "admin", "memberRole", "");
		assertTrue(post("CONSOLE_ADMIN_AMC_APPLICATION_DEVELOP_GRID_DATA").contains("AMC Test Team 2"));
		ok("CONSOLE_ADMIN_AMC_APPLICATION_DEVELOP_REMOVE_TEAM", "teamId", teamId);
		// Checking for the shorter name also covers the renamed AMC Test Team 2.
		assertFalse(post("CONSOLE_ADMIN_AMC_APPLICATION_DEVELOP_GRID_DATA").contains("AMC Test Team"));
		// the platform's own team stays
		assertFalse("ok".equals(JSONObject.parseObject(post("CONSOLE_ADMIN_AMC_APPLICATION_DEVELOP_REMOVE_TEAM", "teamId", "awsteam")).getString("result")));

		// a new app is created, started and packed into an .app to download
		ok("CONSOLE_ADMIN_AMC_APPLICATION_DEVELOP_CONFIG_NEWAPP_SAVE", "appPropertyJson", "{\"appId\":\"" + DEV_APP + "\",\"appName\":\"AMC Dev\",\"parent_app\":\"_bpm.platform-6.0\",\"versionNo\":\"1.0\"}", "osFolderType", "0", "icon96name", "",
				"icon64name", "", "icon16name", "", "appMaster", "{\"awsteam\":{\"vright\":true,\"right\":true}}", "manageUser", "admin", "manageRole", "");
		try {
			assertTrue(manifest(DEV_APP), manifest(DEV_APP).contains("<name>AMC Dev</name>"));
			// its settings are saved to the manifest, the developer's address with them
			ok("CONSOLE_ADMIN_AMC_APPLICATION_DEVELOP_CONFIG_SAVE_APP", "appId", DEV_APP, "strJson", "{\"appName\":\"AMC Dev\",\"versionNo\":\"1.0\",\"parent_app\":\"_bpm.platform-6.0\",\"developerURL\":\"https://example.com/dev\",\"checkNodes\":[]}");
			assertTrue(manifest(DEV_APP), manifest(DEV_APP).contains("url=\"https://example.com/dev\""));
			// The created app's record must show it online right after creation.
			assertTrue(ok("CONSOLE_ADMIN_AMC_APPLICATION_MANAGEMENT_ONERECODE", "appId", DEV_APP).toJSONString().contains("service-online"));
			String url = ok("CONSOLE_ADMIN_AMC_APPLICATION_DEVELOP_CONFIG_MAKEAPP", "appId", DEV_APP).getJSONObject("data").getString("appURL");
			// Only the query of appURL is kept and fetched through /r/df on the test port.
			byte[] app = download(url.substring(url.indexOf('?') + 1));
			try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(app))) {
				ZipEntry e = zip.getNextEntry();
				// The packed .app must be a zip whose first entry is manifest.xml, like the
				// packages upload writes.
				assertTrue(e != null && "manifest.xml".equals(e.getName()));
			}
			assertTrue(platformConf().contains(DEV_APP));
			ok("CONSOLE_ADMIN_AMC_APPLICATION_MANAGEMENT_OPERATE", "appId", DEV_APP, "opeType", "3");
			ok("CONSOLE_ADMIN_AMC_APPLICATION_REMOVEAPP", "appId", DEV_APP);
			// a deleted app leaves no permission in the teams
			assertFalse(platformConf().contains(DEV_APP));
		} finally {
			// Cleanup runs only if the app is still installed, and uses post, whose answers are
			// not checked, so a failing step here cannot hide the test's own failure.
			if (new File(APPS, "install/" + DEV_APP).exists()) {
				post("CONSOLE_ADMIN_AMC_APPLICATION_MANAGEMENT_OPERATE", "appId", DEV_APP, "opeType", "3");
				post("CONSOLE_ADMIN_AMC_APPLICATION_REMOVEAPP", "appId", DEV_APP);
			}
		}
	}

	/**
	 * Reads the platform's app settings, where development teams and their app permissions are
	 * kept.
	 */
	private static String platformConf() throws IOException {
		return new String(Files.readAllBytes(new File(System.getProperty("aws.test.bin", "bin"), "conf/apps-platform.xml").toPath()), StandardCharsets.UTF_8);
	}

	private static byte[] download(String query) throws IOException {
		// Port 10008 unless aws.test.port is set; any status other than 200 fails the test before
		// the body is read.
		HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + System.getProperty("aws.test.port", "10008") + "/r/df?" + query).openConnection();
		assertEquals(200, conn.getResponseCode());
		try (InputStream in = conn.getInputStream()) {
			return in.readAllBytes();
		}
	}

	@Test
	public void aPackageNeedingANewerPlatformIsListedAndRefused() throws Exception {
		String appId = "com.evvalio.apps.test.amcenv";
		new File(APPS, "upload").mkdirs();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(APPS, "upload/" + appId + ".app")))) {
			zip.putNextEntry(new ZipEntry("manifest.xml"));
			// The depend element asks for env 99.0, which the check below expects the running
			// platform to fail.
			zip.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<app>\n\t<name>Env</name>\n\t<version>1.0</version>\n\t<buildNo>1</buildNo>\n\t<developer id=\"test\" url=\"\" tablePrefix=\"\">Test</developer>\n"
					+ "\t<depend versions=\"6.0\" env=\"99.0\">_bpm.platform</depend>\n</app>\n").getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
		}
		try {
			String grid = post("CONSOLE_ADMIN_AMC_APPLICATION_INSTALL_GRID_DATA", "type", "0");
			// The install grid still lists the package, marked 版本依赖异常 (version dependency error).
			assertTrue(grid, grid.contains(appId) && grid.contains("版本依赖异常"));
			String refused = post("CONSOLE_ADMIN_AMC_APPLICATION_INSTALL_APP", "appId", appId);
			// The refusal names the required version in brackets.
			assertTrue(refused, refused.contains("[99.0]"));
			assertFalse(new File(APPS, "install/" + appId).exists());
		} finally {
			// Giving up also deletes the uploaded package, so the next run starts without it.
			post("CONSOLE_ADMIN_AMC_APPLICATION_INSTALL_GIVEUP", "appId", appId);
		}
	}
}
