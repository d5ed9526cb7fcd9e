/*
 * Runs the server's whole life in one test. It takes over the shared server slot of
 * AWSServerTestBase and checks a console page over HTTP. It then writes commands to the server
 * process's standard input and reads the answers back from the output log. Finally it stops the
 * server and checks both the ShutdownServer output and the process. Later job tests find no server
 * and start their own.
 */
package com.evvalio.bpms.server;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Job 1: the server started as the README does (its own process, working directory bin/, MariaDB
 * on 127.0.0.1), signed in to over HTTP, commands typed at its console, and stopped with
 * ShutdownServer's main. The server that the job tests of this JVM share is stopped first; the
 * next job test starts it again.
 */
public class AWSServerStartTest {

	@Test
	public void startSignInConsoleCommandsAndShutdown() throws Exception {
		AWSServerTestBase.assumeInBuild();
		// A server that is already running would be returned as is, with its earlier output, so it
		// is stopped first to get a fresh process and log.
		AWSServerTestBase.stopServer();
		Process server = AWSServerTestBase.startServer();

		String sid = AWSServerTestBase.login("CONSOLE_USER_LOGIN");
		String page = AWSServerTestBase.send("w", "cmd=CONSOLE_ADMIN_AMC_HOME_PAGE&sid=" + URLEncoder.encode(sid, "UTF-8"));
		assertTrue(page, page.contains("<html") && page.contains(sid));

		// a file transfer sends the console through the log, and its lines still show
		AWSServerTestBase.send("df", "sid=" + URLEncoder.encode(sid, "UTF-8"));
		// commands typed at the server's console answer there; an unknown one is named
		OutputStream console = server.getOutputStream();
		// Three commands, one per line, go to the server's standard input; the answer to the last,
		// unknown one is what the poll below waits for.
		console.write("gc\ninfo class com.evvalio.bpms.server.AWSServer\nnosuch\n".getBytes(StandardCharsets.UTF_8));
		console.flush();
		String out = "";
		long end = System.currentTimeMillis() + 20000;
		// Rereads the whole log every 200 ms, for up to 20 s.
		while (!out.contains("Unknown command [nosuch]") && System.currentTimeMillis() < end) {
			Thread.sleep(200);
			out = new String(Files.readAllBytes(AWSServerTestBase.serverLog().toPath()), StandardCharsets.UTF_8);
		}
		assertTrue(out, out.contains("gc ok!") && out.contains("AWSServer.class") && out.contains("Unknown command [nosuch]"));

		// ShutdownServer signals the running server over its main port, and the server ends
		AWSServerTestBase.stopServer();
		String stop = new String(Files.readAllBytes(AWSServerTestBase.shutdownLog().toPath()), StandardCharsets.UTF_8);
		assertTrue(stop, stop.contains("Send Signal Success"));
		assertFalse(server.isAlive());
	}
}
