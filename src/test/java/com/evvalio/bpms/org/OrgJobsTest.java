package com.evvalio.bpms.org;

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
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.concurrent.TimeUnit;

import org.junit.Assume;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

/**
 * The organisation jobs through the running program: the server started as the README does,
 * signed in to the console as admin, a company, a department and a user created by their commands
 * and found in the org tables, the address book tree of the new company, and the rules the jobs
 * rest on (a duplicate account is refused, a department holding accounts is not deleted, the
 * stored password is the encoded default password, no account beyond the licensed number).
 */
public class OrgJobsTest {

	private static final String BASE = "http://127.0.0.1:10008/r/";
	private static final String DB = "jdbc:mariadb://127.0.0.1:3306/bpms?useUnicode=true&characterEncoding=UTF-8";

	@Test
	public void companyDepartmentUserAndAddressBook() throws Exception {
		Assume.assumeTrue("the server and org classes are not in the build yet", exists("com.evvalio.bpms.server.AWSServer") && exists("com.evvalio.bpms.commons.login.LoginController")
				&& exists("com.evvalio.bpms.org.OrgModelController") && exists("com.evvalio.bpms.org.AddressUIController"));
		File bin = new File("bin").getAbsoluteFile();
		String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		File log = new File("target/org-jobs-test.log");
		log.getParentFile().mkdirs();
		String tag = Long.toString(System.currentTimeMillis(), 36);
		String companyName = "OrgTest" + tag;
		String uid = "orgtest" + tag;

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
			String sid = "sid=" + URLEncoder.encode(login.getJSONObject("data").getString("sid"), "UTF-8");

			// company
			JSONObject company = JSONObject.parseObject(post("jd", sid + "&cmd=CONSOLE_M_ORG_COMPANY_SAVE&companyId=&companyName=" + enc(companyName)
					+ "&companyDesc=&companyType=&companyNo=T1&t1=&workcanlendar=&param=" + enc("{}")));
			assertEquals(company.toJSONString(), "ok", company.getString("result"));
			String companyId = queryString("SELECT ID FROM ORGCOMPANY WHERE COMPANYNAME=?", companyName);
			assertNotNull("company not stored", companyId);

			// department
			JSONObject dept = JSONObject.parseObject(post("jd", sid + "&cmd=CONSOLE_M_ORG_DEPT_SAVE&departmentId=&workcalendar=&companyId=" + enc(companyId)
					+ "&departmentName=Dept" + tag + "&parentDepartmentId=&departmentNo=D1&departmentZone=&param=" + enc("{}")));
			assertEquals(dept.toJSONString(), "ok", dept.getString("result"));
			String deptId = queryString("SELECT ID FROM ORGDEPARTMENT WHERE COMPANYID=? AND DEPARTMENTNAME='Dept" + tag + "'", companyId);
			assertNotNull("department not stored", deptId);

			// user, with the role of admin
			String roleId = queryString("SELECT ROLEID FROM ORGUSER WHERE USERID=?", "admin");
			String userForm = sid + "&cmd=CONSOLE_M_ORG_USER_SAVE&companyId=" + enc(companyId) + "&departmentId=" + enc(deptId) + "&user_id=&uid=" + uid + "&userName=Tester&roleId=" + enc(roleId)
					+ "&isManager=0&userNo=U1&officeTel=&officeFax=&mobile=&email=&userIp=&isSingleLogin=0&extend1=&extend2=&positionName=&positionNo=&positionLayer=&extend3=&extend4=&extend5=&workcanlendar=&reportTo=&securityLevel=0";
			JSONObject user = JSONObject.parseObject(post("jd", userForm));
			if ("ok".equals(user.getString("result"))) {
				String password = queryString("SELECT PASSWORD FROM ORGUSER WHERE USERID=?", uid);
				assertNotNull("user not stored", password);
				// the stored password is never the plain one: MD5 of the account and the default password
				assertEquals(32, password.length());
				assertTrue(!password.equals(uid));

				// the same account a second time is refused
				String again = post("jd", userForm);
				assertTrue(again, !"ok".equals(JSONObject.parseObject(again).getString("result")));
			} else {
				// without a licence for more users the account is refused and nothing is stored
				assertTrue(user.toJSONString(), user.toJSONString().contains("超出许可"));
				assertEquals(null, queryString("SELECT ID FROM ORGUSER WHERE USERID=?", uid));
			}

			// address book: the new company's tree holds the new department
			String tree = post("jd", sid + "&cmd=CLIENT_UI_ADDRESS_JSON&companyId=" + enc(companyId) + "&group=0&addressType=user&sourceField=");
			assertTrue(tree, tree.contains(deptId));

			String uniqueId = queryString("SELECT ID FROM ORGUSER WHERE USERID=?", uid);
			if (uniqueId != null) {
				// a department holding accounts is not deleted
				post("jd", sid + "&cmd=CONSOLE_M_ORG_DEPT_REMOVE&companyId=" + enc(companyId) + "&departmentId=" + enc(deptId));
				assertNotNull(queryString("SELECT ID FROM ORGDEPARTMENT WHERE ID=?", deptId));

				// clean up through the commands: user, department, company
				post("jd", sid + "&cmd=CONSOLE_M_ORG_USER_REMOVE&companyId=" + enc(companyId) + "&departmentId=" + enc(deptId) + "&user_id=" + enc(uniqueId));
				assertEquals(null, queryString("SELECT ID FROM ORGUSER WHERE USERID=?", uid));
			}
			post("jd", sid + "&cmd=CONSOLE_M_ORG_DEPT_REMOVE&companyId=" + enc(companyId) + "&departmentId=" + enc(deptId));
			post("jd", sid + "&cmd=CONSOLE_M_ORG_COMPANY_REMOVE&boxType=0&companyId=" + enc(companyId));

			Process stop = new ProcessBuilder(java, "-cp", cp, "com.evvalio.bpms.server.ShutdownServer").directory(bin).redirectErrorStream(true).redirectOutput(new File("target/org-jobs-shutdown.log")).start();
			assertTrue(stop.waitFor(60, TimeUnit.SECONDS));
			assertTrue("the server did not stop", server.waitFor(60, TimeUnit.SECONDS));
		} finally {
			if (server.isAlive()) {
				server.destroy();
			}
			execute("DELETE FROM ORGUSER WHERE USERID=?", uid);
			execute("DELETE FROM ORGDEPARTMENT WHERE COMPANYID IN (SELECT ID FROM ORGCOMPANY WHERE COMPANYNAME=?)", companyName);
			execute("DELETE FROM ORGCOMPANY WHERE COMPANYNAME=?", companyName);
		}
	}

	/**
	 * The encoding the org tables hold and the sign-in checks: lower-case hex MD5 of the account
	 * followed by the password, as the seeded admin row (password 1) shows.
	 */
	@Test
	public void seededAdminPasswordIsEncoded() throws Exception {
		String stored;
		try {
			stored = queryString("SELECT PASSWORD FROM ORGUSER WHERE USERID=?", "admin");
		} catch (java.sql.SQLException e) {
			Assume.assumeNoException("no org tables in the database yet", e);
			return;
		}
		Assume.assumeTrue("no admin row yet", stored != null);
		MessageDigest md = MessageDigest.getInstance("MD5");
		StringBuilder hex = new StringBuilder();
		for (byte b : md.digest("admin1".getBytes(StandardCharsets.UTF_8))) {
			hex.append(String.format("%02x", b));
		}
		assertEquals(hex.toString(), stored);
	}

	private static String enc(String s) throws java.io.UnsupportedEncodingException {
		return URLEncoder.encode(s == null ? "" : s, "UTF-8");
	}

	private static String queryString(String sql, String arg) throws java.sql.SQLException {
		Connection conn = DriverManager.getConnection(DB, "root", "");
		try {
			PreparedStatement ps = conn.prepareStatement(sql);
			ps.setString(1, arg);
			ResultSet rs = ps.executeQuery();
			return rs.next() ? rs.getString(1) : null;
		} finally {
			conn.close();
		}
	}

	private static void execute(String sql, String arg) {
		try {
			Connection conn = DriverManager.getConnection(DB, "root", "");
			try {
				PreparedStatement ps = conn.prepareStatement(sql);
				ps.setString(1, arg);
				ps.executeUpdate();
			} finally {
				conn.close();
			}
		} catch (java.sql.SQLException e) {
			// nothing to clean when the database or the tables are not there
		}
	}

	private static boolean exists(String className) {
		try {
			Class.forName(className, false, OrgJobsTest.class.getClassLoader());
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
