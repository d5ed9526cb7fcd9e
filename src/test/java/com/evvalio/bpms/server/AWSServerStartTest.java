package com.evvalio.bpms.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

/**
 * Starts the server as the README does (its own process, working directory bin/, MariaDB on
 * 127.0.0.1), signs in as admin over HTTP, opens the console's home page, and stops it with
 * ShutdownServer's main.
 */
public class AWSServerStartTest {

	@Test
	public void startSignInAndShutdown() throws Exception {
		AWSServerTestBase.assumeInBuild();
		// a server that job tests of this JVM started is stopped first; they start it again
		AWSServerTestBase.stopServer();
		Process server = AWSServerTestBase.startServer();

		String sid = AWSServerTestBase.login("CLIENT_USER_LOGIN");
		// a command that needs a session answers with the sid, not without it
		JSONObject logout = JSONObject.parseObject(AWSServerTestBase.send("jd", "cmd=CLIENT_USER_LOGOUT&sid=" + URLEncoder.encode(sid, "UTF-8")));
		assertEquals(logout.toJSONString(), "ok", logout.getString("result"));
		JSONObject again = JSONObject.parseObject(AWSServerTestBase.send("jd", "cmd=CLIENT_USER_LOGOUT&sid=" + URLEncoder.encode(sid, "UTF-8")));
		assertFalse(again.toJSONString(), "ok".equals(again.getString("result")));

		String console = AWSServerTestBase.login("CONSOLE_USER_LOGIN");
		if (AWSServerTestBase.exists("com.evvalio.bpms.commons.amc.AMCController")) {
			String page = AWSServerTestBase.send("w", "cmd=CONSOLE_ADMIN_AMC_HOME_PAGE&sid=" + URLEncoder.encode(console, "UTF-8"));
			assertTrue(page, page.contains("<html") && page.contains(console));
		}

		AWSServerTestBase.stopServer();
		assertFalse(server.isAlive());
	}
}
