package com.evvalio.bpms.cc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.HashMap;
import java.util.Map;

import javax.wsdl.Binding;
import javax.wsdl.BindingOperation;
import javax.wsdl.Definition;

import org.junit.Assume;
import org.junit.Test;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SimpleTrigger;
import org.quartz.TriggerKey;
import org.quartz.impl.StdSchedulerFactory;

import com.alibaba.fastjson.JSONObject;
import com.evvalio.bpms.cc.connector.db.DBHandler;
import com.evvalio.bpms.cc.connector.ldap.LdapURL;
import com.evvalio.bpms.cc.connector.mail.MailHandler;
import com.evvalio.bpms.cc.connector.ws.SoapMessageBuilder;
import com.evvalio.bpms.cc.connector.ws.WsdlUtils;
import com.evvalio.bpms.cc.connector.ws.support.SoapVersion11;
import com.evvalio.bpms.cc.model.CCModel;
import com.evvalio.bpms.cc.polling.DBPollingHandler;
import com.evvalio.bpms.cc.util.Pager;


/**
 * The rules of the connection center that its console and services rest on: paging, LDAP
 * addresses, the SQL of each database, placeholders and the policy switch, a mail connection
 * against an SMTP server on 127.0.0.1, and the sample request of a WSDL operation. The other
 * connection types are tested through the running program (CCJobsTest).
 */
public class ConnectionCenterTest {

	@Test
	public void pagerKeepsPagesInRange() {
		// Page 2 of size 10 over 25 rows gives 3 pages (25/10 rounded up), rows 11 to 20, and a
		// next page of 3.
		Pager p = new Pager(2, 10, 25);
		assertEquals(3, p.getTotal_page());
		assertEquals(11, p.getStart_size());
		assertEquals(20, p.getEnd_size());
		assertEquals(3, p.getNext_page());
		// Page 9 is past the end, so it is expected to be pulled back to the last page, 3, whose
		// end row is the row count, 25.
		Pager last = new Pager(9, 10, 25);
		assertEquals(3, last.getCurrent_page());
		assertEquals(25, last.getEnd_size());
		assertTrue(last.isIs_last());
		Pager empty = new Pager(1, 10, 0);
		assertEquals(0, empty.getEnd_size());
	}

	@Test
	public void ldapUrlDefaultsThePortOfItsScheme() {
		// With no port in the address, the scheme's default is expected: 389 for ldap, 636 for
		// ldaps.
		LdapURL u = new LdapURL("ldap://127.0.0.1/dc=example,dc=org");
		assertEquals("ldap", u.getScheme());
		assertEquals("127.0.0.1", u.getHost());
		assertEquals(389, u.getPort());
		assertEquals(636, new LdapURL("ldaps://dir.example.org").getPort());
		// From a space-separated list of URLs, the port is taken from the first entry.
		assertEquals(10389, new LdapURL("ldap://h:10389 ldap://other:389").getPort());
		try {
			new LdapURL("");
			fail("an empty URL is refused");
		} catch (IllegalArgumentException e) {
			// expected
		}
	}

	@Test
	public void supplyAndPagingFollowTheDatabase() {
		CCModel m = new CCModel();
		m.setProperties("{\"url\":\"jdbc:mariadb://127.0.0.1:3306/test\"}");
		// A MariaDB URL counts as mysql for the SQL it gets.
		assertEquals("mysql", DBHandler.getSupply(m));
		m.setProperties("{\"url\":\"jdbc:oracle:thin:@h:1521:x\"}");
		assertEquals("oracle", DBHandler.getSupply(m));
		// After the SQL come the offset and then the page size, so offset 20 and size 10 give
		// LIMIT 10 OFFSET 20.
		assertEquals("select 1 LIMIT 10 OFFSET 20", Adapter.DB.buildPagingSQL("mysql", "select 1", 20, 10));
		// For access the expected TOP 30 is offset plus size, 20 + 10.
		assertTrue(Adapter.DB.buildPagingSQL("access", "select a from t", 20, 10).contains("SELECT TOP 30 *"));
	}

	/**
	 * Starts an SMTP server (the smtpd module of the system's Python) on 127.0.0.1 and opens a mail
	 * session of a mail connection against it; a closed port fails.
	 */
	@Test
	public void mailConnectionOpensAnSmtpSession() throws Exception {
		int port;
		// Binding port 0 lets the system pick a free port, which is released at once so the SMTP
		// process can take it.
		try (java.net.ServerSocket ss = new java.net.ServerSocket(0)) {
			port = ss.getLocalPort();
		}
		Process smtpd;
		try {
			// The child's output is discarded so its pipe cannot fill and stall it.
			smtpd = new ProcessBuilder("python3", "-W", "ignore", "-m", "smtpd", "-n", "-c", "DebuggingServer", "127.0.0.1:" + port)
					.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		} catch (java.io.IOException e) {
			// Without python3 the test is skipped, not failed.
			Assume.assumeNoException("python3 is not installed", e);
			return;
		}
		try {
			boolean up = false;
			// Polls up to 50 times at 100 ms, about 5 seconds, and stops early once a connection
			// succeeds or the process has exited.
			for (int i = 0; i < 50 && !up && smtpd.isAlive(); i++) {
				try (java.net.Socket s = new java.net.Socket("127.0.0.1", port)) {
					up = true;
				} catch (Exception e) {
					Thread.sleep(100);
				}
			}
			Assume.assumeTrue("the smtpd module of python3 runs", up);
			JSONObject p = new JSONObject();
			p.put("smtpHost", "127.0.0.1");
			p.put("smtpPort", String.valueOf(port));
			// The first argument is null, so only the property JSON drives the connection.
			assertTrue(MailHandler.getInstance().test(null, p.toString()));
		} finally {
			smtpd.destroy();
			// waitFor makes sure the process has ended, so nothing listens on the port for the
			// check below.
			smtpd.waitFor();
		}
		JSONObject closed = new JSONObject();
		closed.put("smtpHost", "127.0.0.1");
		closed.put("smtpPort", String.valueOf(port));
		try {
			// The same port with nothing listening must make test throw rather than return false.
			MailHandler.getInstance().test(null, closed.toString());
			fail("a closed port fails");
		} catch (RuntimeException e) {
			// expected
		}
	}

	@Test
	public void placeholdersAndPolicySwitch() {
		Map<String, Object> v = new HashMap<String, Object>();
		v.put("a", "<1>");
		// With escaping on, the value's markup becomes entities, and ${b}, missing from the map,
		// leaves nothing in the output.
		assertEquals("x&lt;1&gt;y", CCUtil.replace("x${a}y${b}", v, "${", "}", true));
		assertEquals("x<1>y", CCUtil.replace("x${a}y", v, "${", "}", false));
		CCModel m = new CCModel();
		// A model without status.effect counts as in effect; setting it to false turns it off.
		assertTrue(CCUtil.isPolicyEffect(m));
		m.put("status.effect", false);
		assertFalse(CCUtil.isPolicyEffect(m));
	}

	/**
	 * A database polling connection saved without a period is scheduled at the default of 300
	 * seconds.
	 */
	@Test
	public void dbPollingWithoutAPeriodIsScheduledAtTheDefault() throws Exception {
		CCModel m = new CCModel();
		m.setId("ccpollnoperiod");
		m.setProperties("{\"enable\":\"1\"}");
		// fromInner is private, so it is called by reflection after setAccessible.
		Method fromInner = DBPollingHandler.class.getDeclaredMethod("fromInner", CCModel.class);
		fromInner.setAccessible(true);
		fromInner.invoke(DBPollingHandler.getInstance(), m);
		// The trigger that fromInner scheduled is looked up under the connection id and the group
		// dbPolling.
		Scheduler s = new StdSchedulerFactory().getScheduler();
		try {
			// 300 seconds in milliseconds is 300000.
			assertEquals(300000L, ((SimpleTrigger) s.getTrigger(TriggerKey.triggerKey("ccpollnoperiod", "dbPolling"))).getRepeatInterval());
		} finally {
			// Deleting the job also removes its trigger, so the scheduler keeps nothing from this
			// test.
			s.deleteJob(JobKey.jobKey("ccpollnoperiod", "dbPolling"));
		}
	}

	/**
	 * A database polling connection finds a configured field of its select list whatever the case
	 * it is written in, so the field's value is converted with that column's type.
	 */
	@Test
	public void dbPollingFindsAFieldOfTheSelectListInAnyCase() throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/mysql", "root", "");
				ResultSet rs = c.createStatement().executeQuery("select 1 as ID, 'a' as NAME")) {
			// The select names its columns ID and NAME in upper case, while the field is looked up
			// as lower-case id.
			Method findColumn = DBPollingHandler.DBPollingJob.class.getDeclaredMethod("findColumn", String.class, ResultSetMetaData.class);
			findColumn.setAccessible(true);
			// findColumn is static, hence the null target; the expected result is the 1-based
			// index of ID, which is 1.
			assertEquals(1, findColumn.invoke(null, "id", rs.getMetaData()));
		}
	}

	@Test
	public void sampleRequestOfAWsdlOperation() throws Exception {
		String url = ConnectionCenterTest.class.getResource("calc.wsdl").toString();
		Definition d = WsdlUtils.getDefinition(url);
		Binding b = (Binding) d.getAllBindings().values().iterator().next();
		BindingOperation op = (BindingOperation) b.getBindingOperations().get(0);
		assertEquals("urn:calc#add", WsdlUtils.getSoapAction(op));
		String msg = new SoapMessageBuilder(d, WsdlUtils.loadSchemaTypes(url), SoapVersion11.instance).buildSoapMessageFromInput(op, false,
				false);
		// An element with no value is filled with ?, while mode is expected to carry fast.
		assertTrue(msg, msg.contains("<ns1:a>?</ns1:a>"));
		assertTrue(msg, msg.contains("<ns1:mode>fast</ns1:mode>"));
		assertFalse("optional elements are left out", msg.contains("note"));
	}
}
