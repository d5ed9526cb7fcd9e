/*
 * Runs one server process per test JVM and gives the job tests helpers around it. startServer and
 * stopServer share the static server field under the class lock, and startServer registers a JVM
 * shutdown hook once. signIn stores the console session in sid, which form adds to every post and
 * page so that later commands run as admin; ok also asserts the JSON result. The remaining helpers
 * read the server's database straight over JDBC using the url in conf/server.xml, fetch and read
 * PDFs, and delete folders the tests wrote.
 */
package com.evvalio.bpms.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Assume;
import org.junit.BeforeClass;

import com.alibaba.fastjson.JSONObject;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

/**
 * Base of the job tests. The server is started once per JVM as the README does (its own process,
 * working directory bin/, MariaDB on 127.0.0.1) and stopped when the JVM ends; each test class
 * signs in as admin at the console and sends commands over HTTP with {@link #post}. The tests skip
 * themselves while the server classes are not in the build.
 * <p>
 * System properties: aws.test.bin (the working directory, default bin), aws.test.port (the main
 * server port of its conf/server.xml, default 10008).
 */
public abstract class AWSServerTestBase {

	/**
	 * Relative to the test JVM's working directory. It is also the server's working directory and
	 * where conf/server.xml is read.
	 */
	private static final String BIN = System.getProperty("aws.test.bin", "bin");

	private static final int PORT = Integer.parseInt(System.getProperty("aws.test.port", "10008"));

	/**
	 * Every command goes to /r/ followed by w for pages or jd for JSON.
	 */
	private static final String BASE = "http://127.0.0.1:" + PORT + "/r/";

	/**
	 * Both logs are rewritten on each start or stop, so they hold only the latest run's output.
	 */
	private static final File LOG = new File("target/aws-server-test.log").getAbsoluteFile();

	private static final File SHUTDOWN_LOG = new File("target/aws-shutdown-test.log").getAbsoluteFile();

	/**
	 * The process this JVM started, or null after a stop. The shutdown hook reads it when the JVM
	 * ends, so it stops whichever process is current at that time.
	 */
	private static Process server;

	/**
	 * Keeps the shutdown hook to one, however often the server is restarted.
	 */
	private static boolean hook;

	/**
	 * The admin's console session of the running test class
	 */
	protected static String sid;

	@BeforeClass
	public static void signIn() throws Exception {
		// Checked first, so no server is started when the classes cannot be loaded.
		assumeInBuild();
		startServer();
		sid = login("CONSOLE_USER_LOGIN");
	}

	/**
	 * Skips the calling test while the start is not in the build.
	 */
	public static void assumeInBuild() {
		Assume.assumeTrue("the server classes are not in the build yet", exists("com.evvalio.bpms.server.AWSServer") && exists("com.evvalio.bpms.commons.login.LoginController"));
	}

	/**
	 * Starts the server unless this JVM already runs it, and waits until it answers a sign-in.
	 */
	public static synchronized Process startServer() throws Exception {
		// The process is reused across test classes while it is alive; a dead process falls
		// through and a new one starts.
		if (server != null && server.isAlive()) {
			return server;
		}
		// a server that this JVM did not start (a test run that was killed) would answer in its place
		assertTrue("port " + PORT + " is taken by another process", !listening());
		File log = LOG;
		log.getParentFile().mkdirs();
		// Uses the same java binary and class path as the tests. Standard error is merged into the
		// log file, which is overwritten.
		server = new ProcessBuilder(java(), "-cp", classPath(), "com.evvalio.bpms.server.AWSServer").directory(new File(BIN).getAbsoluteFile()).redirectErrorStream(true).redirectOutput(log).start();
		if (!hook) {
			hook = true;
			Runtime.getRuntime().addShutdownHook(new Thread() {
				@Override
				public void run() {
					Process p = server;
					if (p != null && p.isAlive()) {
						// the server's own shutdown hook stops apps, ports and the pool
						p.destroy();
						try {
							p.waitFor(30, TimeUnit.SECONDS);
						} catch (InterruptedException e) {
							Thread.currentThread().interrupt();
						}
					}
				}
			});
		}
		String answer = null;
		long end = System.currentTimeMillis() + 180000;
		// The server counts as ready when a client sign-in answer contains "sid". Tries once a
		// second for up to 180 s and gives up early if the process exits; a refused connection
		// while it boots counts as no answer.
		while ((answer == null || !answer.contains("\"sid\"")) && System.currentTimeMillis() < end && server.isAlive()) {
			try {
				answer = send("jd", "cmd=CLIENT_USER_LOGIN&userid=admin&pwd=1&lang=cn");
			} catch (IOException e) {
				answer = null;
			}
			if (answer == null || !answer.contains("\"sid\"")) {
				Thread.sleep(1000);
			}
		}
		assertNotNull("no answer from the server, see " + log, answer);
		assertTrue("the server ended, see " + log, server.isAlive());
		return server;
	}

	/**
	 * The output of the server this JVM started (its console and log).
	 */
	public static File serverLog() {
		return LOG;
	}

	private static boolean listening() {
		// True when anything accepts a connection on the port within 1 s.
		try (java.net.Socket s = new java.net.Socket()) {
			s.connect(new java.net.InetSocketAddress("127.0.0.1", PORT), 1000);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Stops the server this JVM started with ShutdownServer's main and waits until it has ended;
	 * what ShutdownServer printed is in {@link #shutdownLog()}.
	 */
	public static synchronized void stopServer() throws Exception {
		// Nothing to stop; clearing the field lets startServer begin afresh.
		if (server == null || !server.isAlive()) {
			server = null;
			return;
		}
		Process stop = new ProcessBuilder(java(), "-cp", classPath(), "com.evvalio.bpms.server.ShutdownServer").directory(new File(BIN).getAbsoluteFile()).redirectErrorStream(true).redirectOutput(SHUTDOWN_LOG).start();
		// ShutdownServer must finish within 60 s, then the server itself gets another 60 s to
		// exit.
		assertTrue(stop.waitFor(60, TimeUnit.SECONDS));
		assertTrue("the server did not stop", server.waitFor(60, TimeUnit.SECONDS));
		server = null;
	}

	/**
	 * The output of the last ShutdownServer this JVM ran.
	 */
	public static File shutdownLog() {
		return SHUTDOWN_LOG;
	}

	/**
	 * Signs in as admin with the login command (CONSOLE_USER_LOGIN or CLIENT_USER_LOGIN).
	 *
	 * @return the session id
	 */
	public static String login(String loginCmd) throws IOException {
		JSONObject login = JSONObject.parseObject(send("jd", "cmd=" + loginCmd + "&userid=admin&pwd=1&lang=cn"));
		assertEquals(login.toJSONString(), "ok", login.getString("result"));
		String id = login.getJSONObject("data").getString("sid");
		assertNotNull(id);
		return id;
	}

	/**
	 * Sends a command with the admin's session to /r/jd.
	 *
	 * @param params names and values in turn
	 * @return the body of the answer
	 */
	protected static String post(String cmd, String... params) throws IOException {
		return send("jd", form(cmd, params));
	}

	/**
	 * Sends a command with the admin's session to /r/w (an HTML page).
	 */
	protected static String page(String cmd, String... params) throws IOException {
		return send("w", form(cmd, params));
	}

	/**
	 * The answer of a JSON command, asserted to be "ok".
	 */
	protected static JSONObject ok(String cmd, String... params) throws IOException {
		JSONObject ro = JSONObject.parseObject(post(cmd, params));
		assertEquals(ro.toJSONString(), "ok", ro.getString("result"));
		return ro;
	}

	/**
	 * Posts a url-encoded form to /r/type (w, jd).
	 */
	public static String send(String type, String form) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(BASE + type).openConnection();
		conn.setConnectTimeout(2000);
		conn.setReadTimeout(60000);
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		OutputStream out = conn.getOutputStream();
		out.write(form.getBytes(StandardCharsets.UTF_8));
		out.close();
		// Status 400 and above reads the error stream, so an error page's body reaches the
		// assertions instead of an exception.
		InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
		byte[] b = in.readAllBytes();
		in.close();
		return new String(b, StandardCharsets.UTF_8);
	}

	private static String form(String cmd, String... params) throws IOException {
		StringBuilder sb = new StringBuilder("cmd=").append(URLEncoder.encode(cmd, "UTF-8"));
		if (sid != null) {
			sb.append("&sid=").append(URLEncoder.encode(sid, "UTF-8"));
		}
		// Only pairs are sent: a trailing name without a value is dropped, and a null value is
		// sent empty. For example, (X, a, 1, b, null) gives cmd=X&sid=…&a=1&b=.
		for (int i = 0; i + 1 < params.length; i += 2) {
			sb.append('&').append(URLEncoder.encode(params[i], "UTF-8")).append('=').append(URLEncoder.encode(params[i + 1] == null ? "" : params[i + 1], "UTF-8"));
		}
		return sb.toString();
	}

	/**
	 * Creates a security group in the category that grants the start of the processes, with admin
	 * as its member.
	 *
	 * @return the group's id
	 */
	protected static String grantStart(String groupName, String categoryName, String... processDefIds) throws IOException {
		// The console answers with the new group's id in data.t.
		String groupId = ok("CONSOLE_M_SEC_GROUP_CREATE", "groupName", groupName, "perminssionDesc", "", "categoryName", categoryName).getJSONObject("data").getString("t");
		StringBuilder list = new StringBuilder("[");
		for (String processDefId : processDefIds) {
			// A comma goes before every entry but the first, so ids p1 and p2 give
			// [{"id":"p1","isChecked":true},{"id":"p2","isChecked":true}].
			list.append(list.length() > 1 ? "," : "").append("{\"id\":\"").append(processDefId).append("\",\"isChecked\":true}");
		}
		ok("CONSOLE_M_SEC_GROUP_SECURITYWORKFLOW_SAVE", "groupId", groupId, "securityList", list.append("]").toString());
		ok("CONSOLE_M_SEC_GROUP_ADDUSER", "groupId", groupId, "userList", "admin|user");
		return groupId;
	}

	/**
	 * Removes the security group of {@link #grantStart}, if one was created.
	 */
	protected static void removeGrant(String groupId, String categoryName) throws IOException {
		if (groupId != null) {
			post("CONSOLE_M_SEC_GROUP_REMOVE", "groupId", groupId, "categoryName", categoryName);
		}
	}

	/**
	 * The value of a parameter of a url.
	 */
	protected static String param(String url, String name) {
		// The value runs from name= after ? or & up to the next &, double quote or apostrophe, so
		// this also works on a url inside HTML or JSON text. The test fails when the parameter is
		// absent.
		Matcher m = Pattern.compile("[?&]" + name + "=([^&\"']+)").matcher(url);
		assertTrue(url, m.find());
		return m.group(1);
	}

	/** the database the server's conf/server.xml names */
	protected static String database() throws Exception {
		String conf = new String(Files.readAllBytes(new File(BIN, "conf/server.xml").toPath()), "UTF-8");
		// Takes the first mariadb url attribute and stops at ? or the closing quote, so connection
		// options after ? are dropped.
		Matcher m = Pattern.compile("url=\"(jdbc:mariadb://[^\"?]+)").matcher(conf);
		assertTrue("no database in conf/server.xml", m.find());
		return m.group(1);
	}

	/**
	 * The first column of the first row of a query with one parameter, or null.
	 */
	protected static String column(String sql, String arg) throws Exception {
		// Each call opens its own connection and closes it through try-with-resources.
		try (Connection conn = DriverManager.getConnection(database(), "root", "")) {
			PreparedStatement ps = conn.prepareStatement(sql);
			ps.setString(1, arg);
			ResultSet rs = ps.executeQuery();
			// Only the first row is read; null when the query returns none.
			return rs.next() ? rs.getString(1) : null;
		}
	}

	/**
	 * Runs an update with one parameter.
	 */
	protected static void execute(String sql, String arg) throws Exception {
		try (Connection conn = DriverManager.getConnection(database(), "root", "")) {
			PreparedStatement ps = conn.prepareStatement(sql);
			ps.setString(1, arg);
			ps.executeUpdate();
		}
	}

	/**
	 * The text of the PDF file at a download address ("./df?..."), asserted to carry the font for
	 * Chinese text (STSong-Light of itext's Asian fonts).
	 */
	protected static String pdfText(String address) throws IOException {
		byte[] file;
		// The address starts with ./, which is cut, so ./df?x becomes the base url plus df?x.
		try (InputStream in = new URL(BASE + address.substring(2)).openStream()) {
			file = in.readAllBytes();
		}
		// ISO-8859-1 maps every byte to one char, so the font name can be searched in the raw
		// file.
		assertTrue(new String(file, StandardCharsets.ISO_8859_1).contains("/BaseFont/STSong-Light"));
		PdfReader reader = new PdfReader(file);
		StringBuilder text = new StringBuilder();
		// PdfReader numbers pages from 1.
		for (int i = 1; i <= reader.getNumberOfPages(); i++) {
			text.append(PdfTextExtractor.getTextFromPage(reader, i)).append('\n');
		}
		return text.toString();
	}

	/**
	 * Deletes the files of a folder, then the folder.
	 */
	protected static void delete(File dir) {
		if (dir != null) {
			// Works one level deep, on files directly inside; deleteTree removes nested folders.
			File[] files = dir.listFiles();
			if (files != null) {
				for (File f : files) {
					f.delete();
				}
			}
			dir.delete();
		}
	}

	/**
	 * Deletes a folder with all below it.
	 */
	protected static void deleteTree(File dir) {
		// Children go first, since a folder can be deleted only once it is empty; null is ignored
		// and failed deletes go unreported.
		File[] files = dir == null ? null : dir.listFiles();
		if (files != null) {
			for (File f : files) {
				deleteTree(f);
			}
		}
		if (dir != null) {
			dir.delete();
		}
	}

	public static boolean exists(String className) {
		try {
			// Passing false leaves the class uninitialised, so its static code does not run just
			// for the check.
			Class.forName(className, false, AWSServerTestBase.class.getClassLoader());
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	private static String java() {
		return System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
	}

	private static String classPath() {
		// Under Maven surefire the test class path is in its own property; elsewhere the JVM's
		// class path is used.
		return System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
	}
}
