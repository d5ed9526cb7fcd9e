package com.evvalio.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.Assume;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

/**
 * The application management console and the app store link through the program: the server is
 * started as the README does, a console user signs in, and the AMC screens answer over HTTP with
 * the installed apps.
 */
public class AMCConsoleTest {

	private static final String BASE = "http://127.0.0.1:10008/r/";

	@Test
	public void consoleListsTheInstalledApps() throws Exception {
		Assume.assumeTrue("the server and the console are not in the build yet", exists("com.evvalio.bpms.server.AWSServer") && exists("com.evvalio.bpms.commons.amc.AMCController") && exists("com.evvalio.bpms.commons.appstore.AppStoreController"));
		File bin = new File("bin").getAbsoluteFile();
		String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		File log = new File("target/aws-server-amc-test.log");
		log.getParentFile().mkdirs();
		Process server = new ProcessBuilder(java, "-cp", cp, "com.evvalio.bpms.server.AWSServer").directory(bin).redirectErrorStream(true).redirectOutput(log).start();
		try {
			JSONObject login = null;
			long end = System.currentTimeMillis() + 180000;
			while (login == null && System.currentTimeMillis() < end && server.isAlive()) {
				try {
					login = JSONObject.parseObject(post("jd", "cmd=CONSOLE_USER_LOGIN&userid=admin&pwd=1&lang=cn"));
				} catch (java.io.IOException e) {
					Thread.sleep(1000);
				}
			}
			assertNotNull("no answer from the server, see " + log, login);
			assertEquals(login.toJSONString(), "ok", login.getString("result"));
			String sid = URLEncoder.encode(login.getJSONObject("data").getString("sid"), "UTF-8");

			String home = post("w", "cmd=CONSOLE_ADMIN_AMC_HOME_PAGE&sid=" + sid);
			assertTrue(home, home.contains("CONSOLE_ADMIN_AMC_APPLICATION_MANAGEMENT"));

			JSONObject grid = JSONObject.parseObject(post("jd", "cmd=CONSOLE_ADMIN_AMC_APPLICATION_MANAGEMENT_GRIDEDATA&sid=" + sid));
			assertEquals(grid.toJSONString(), "ok", grid.getString("result"));
			assertTrue(grid.toJSONString(), grid.toJSONString().contains("_bpm.platform"));

			// the store stand-in is not running: the console says so instead of failing
			String store = post("jd", "cmd=CONSOLE_APPSTORE_SERVICE&sid=" + sid);
			assertTrue(store, JSONObject.parseObject(store).getString("result").equals("error"));

			// without a session the console does not answer
			String anonymous = post("jd", "cmd=CONSOLE_ADMIN_AMC_APPLICATION_MANAGEMENT_GRIDEDATA");
			assertTrue(anonymous, !anonymous.contains("_bpm.platform"));

			Process stop = new ProcessBuilder(java, "-cp", cp, "com.evvalio.bpms.server.ShutdownServer").directory(bin).redirectErrorStream(true).redirectOutput(new File("target/aws-shutdown-amc-test.log")).start();
			assertTrue(stop.waitFor(60, TimeUnit.SECONDS));
			assertTrue("the server did not stop", server.waitFor(60, TimeUnit.SECONDS));
		} finally {
			if (server.isAlive()) {
				server.destroy();
			}
		}
	}

	private static boolean exists(String className) {
		try {
			Class.forName(className, false, AMCConsoleTest.class.getClassLoader());
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	private static String post(String type, String form) throws java.io.IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(BASE + type).openConnection();
		conn.setConnectTimeout(2000);
		conn.setReadTimeout(60000);
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		try (OutputStream out = conn.getOutputStream()) {
			out.write(form.getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
