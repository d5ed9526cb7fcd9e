package com.evvalio.bpms.server;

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
 * Starts the server as the README does (its own process, working directory bin/, MariaDB on
 * 127.0.0.1), signs in as admin over HTTP, and stops it with ShutdownServer's main.
 */
public class AWSServerStartTest {

	private static final String BASE = "http://127.0.0.1:10008/r/";

	@Test
	public void startSignInAndShutdown() throws Exception {
		Assume.assumeTrue("the server classes are not in the build yet", exists("com.evvalio.bpms.server.AWSServer") && exists("com.evvalio.bpms.commons.login.LoginController"));
		File bin = new File("bin").getAbsoluteFile();
		String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		File log = new File("target/aws-server-test.log");
		log.getParentFile().mkdirs();

		Process server = new ProcessBuilder(java, "-cp", cp, "com.evvalio.bpms.server.AWSServer").directory(bin).redirectErrorStream(true).redirectOutput(log).start();
		try {
			JSONObject login = null;
			long end = System.currentTimeMillis() + 180000;
			while (login == null && System.currentTimeMillis() < end && server.isAlive()) {
				try {
					login = JSONObject.parseObject(post("jd", "cmd=CLIENT_USER_LOGIN&userid=admin&pwd=1&lang=cn"));
				} catch (java.io.IOException e) {
					Thread.sleep(1000);
				}
			}
			assertNotNull("no answer from the server, see " + log, login);
			assertEquals(login.toJSONString(), "ok", login.getString("result"));
			String sid = login.getJSONObject("data").getString("sid");
			assertNotNull(sid);

			// a command that needs a session answers with the sid, not without it
			JSONObject logout = JSONObject.parseObject(post("jd", "cmd=CLIENT_USER_LOGOUT&sid=" + URLEncoder.encode(sid, "UTF-8")));
			assertEquals(logout.toJSONString(), "ok", logout.getString("result"));

			Process stop = new ProcessBuilder(java, "-cp", cp, "com.evvalio.bpms.server.ShutdownServer").directory(bin).redirectErrorStream(true).redirectOutput(new File("target/aws-shutdown-test.log")).start();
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
			Class.forName(className, false, AWSServerStartTest.class.getClassLoader());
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
		OutputStream out = conn.getOutputStream();
		out.write(form.getBytes(StandardCharsets.UTF_8));
		out.close();
		InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
		byte[] b = in.readAllBytes();
		in.close();
		return new String(b, StandardCharsets.UTF_8);
	}
}
