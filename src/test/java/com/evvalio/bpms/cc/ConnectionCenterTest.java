package com.evvalio.bpms.cc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import javax.jws.WebService;
import javax.wsdl.Binding;
import javax.wsdl.BindingOperation;
import javax.wsdl.Definition;

import org.apache.cxf.Bus;
import org.apache.cxf.BusFactory;
import org.apache.cxf.endpoint.Server;
import org.apache.cxf.helpers.IOUtils;
import org.apache.cxf.io.CachedOutputStream;
import org.apache.cxf.jaxws.JaxWsServerFactoryBean;
import org.apache.cxf.message.ExchangeImpl;
import org.apache.cxf.message.Message;
import org.apache.cxf.message.MessageImpl;
import org.apache.cxf.transport.ConduitInitiatorManager;
import org.apache.cxf.transport.DestinationFactoryManager;
import org.apache.cxf.transport.awssr.LocalConduit;
import org.apache.cxf.transport.awssr.LocalTransportFactory;
import org.junit.Assume;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;
import com.evvalio.bpms.cc.app.jde.JdeHandler;
import com.evvalio.bpms.cc.app.sap.SapHandler;
import com.evvalio.bpms.cc.connector.db.DBHandler;
import com.evvalio.bpms.cc.connector.http.HTTPHandler;
import com.evvalio.bpms.cc.connector.ldap.LDAPHandler;
import com.evvalio.bpms.cc.connector.ldap.LdapURL;
import com.evvalio.bpms.cc.connector.mail.MailHandler;
import com.evvalio.bpms.cc.connector.ws.SoapMessageBuilder;
import com.evvalio.bpms.cc.connector.ws.WsdlUtils;
import com.evvalio.bpms.cc.connector.ws.support.SoapVersion11;
import com.evvalio.bpms.cc.model.CCModel;
import com.evvalio.bpms.cc.util.Pager;
import com.sun.net.httpserver.HttpServer;

import stubs.erpgateway.ErpGatewayStub;

/**
 * The connection center: connection settings, database and HTTP connections against real servers
 * on 127.0.0.1, WSDL reading and sample requests, and the in-process transport of the published
 * web services.
 */
public class ConnectionCenterTest {

	@Test
	public void pagerKeepsPagesInRange() {
		Pager p = new Pager(2, 10, 25);
		assertEquals(3, p.getTotal_page());
		assertEquals(11, p.getStart_size());
		assertEquals(20, p.getEnd_size());
		assertEquals(3, p.getNext_page());
		Pager last = new Pager(9, 10, 25);
		assertEquals(3, last.getCurrent_page());
		assertEquals(25, last.getEnd_size());
		assertTrue(last.isIs_last());
		Pager empty = new Pager(1, 10, 0);
		assertEquals(0, empty.getEnd_size());
	}

	@Test
	public void ldapUrlDefaultsThePortOfItsScheme() {
		LdapURL u = new LdapURL("ldap://127.0.0.1/dc=example,dc=org");
		assertEquals("ldap", u.getScheme());
		assertEquals("127.0.0.1", u.getHost());
		assertEquals(389, u.getPort());
		assertEquals(636, new LdapURL("ldaps://dir.example.org").getPort());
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
		assertEquals("mysql", DBHandler.getSupply(m));
		m.setProperties("{\"url\":\"jdbc:oracle:thin:@h:1521:x\"}");
		assertEquals("oracle", DBHandler.getSupply(m));
		assertEquals("select 1 LIMIT 10 OFFSET 20", Adapter.DB.buildPagingSQL("mysql", "select 1", 20, 10));
		assertTrue(Adapter.DB.buildPagingSQL("access", "select a from t", 20, 10).contains("SELECT TOP 30 *"));
	}

	@Test
	public void databaseConnectionTestReachesMariaDB() throws Exception {
		JSONObject p = new JSONObject();
		p.put("driver", "org.mariadb.jdbc.Driver");
		p.put("url", "jdbc:mariadb://127.0.0.1:3306/mysql");
		p.put("user", "root");
		p.put("password", "");
		assertTrue(DBHandler.getInstance().test(null, p.toString()));
		p.put("url", "jdbc:mariadb://127.0.0.1:1/mysql");
		try {
			DBHandler.getInstance().test(null, p.toString());
			fail("a closed port fails the test");
		} catch (Exception e) {
			// expected
		}
	}

	@Test
	public void httpConnectionTestReachesAServer() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/ok", x -> {
			byte[] b = "ok".getBytes("UTF-8");
			x.sendResponseHeaders(200, b.length);
			OutputStream os = x.getResponseBody();
			os.write(b);
			os.close();
		});
		server.start();
		try {
			JSONObject p = new JSONObject();
			p.put("httpUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/ok");
			assertTrue(HTTPHandler.getInstance().test(null, p.toString()));
		} finally {
			server.stop(0);
		}
	}

	/**
	 * Starts an OpenLDAP server (slapd of the system) on 127.0.0.1 with an empty directory and tests
	 * an LDAP connection against it, with the right and a wrong password.
	 */
	/**
	 * Starts an OpenLDAP server (slapd of the system) on 127.0.0.1 with an empty directory and tests
	 * an LDAP connection against it, with the right and a wrong password.
	 */
	@Test
	public void ldapConnectionTestReachesSlapd() throws Exception {
		Assume.assumeTrue("slapd is installed", Slapd.SLAPD.canExecute());
		try (Slapd slapd = new Slapd()) {
			JSONObject props = new JSONObject();
			props.put("java.naming.provider.url", slapd.url());
			props.put("java.naming.security.principal", Slapd.ADMIN);
			props.put("java.naming.security.credentials", Slapd.PASSWORD);
			assertTrue(LDAPHandler.getInstance().test(null, props.toString()));
			props.put("java.naming.security.credentials", "wrong");
			try {
				LDAPHandler.getInstance().test(null, props.toString());
				fail("a wrong password is refused");
			} catch (javax.naming.AuthenticationException e) {
				// expected
			}
		}
	}

	/**
	 * Starts an SMTP server (the smtpd module of the system's Python) on 127.0.0.1 and opens a mail
	 * session of a mail connection against it; a closed port fails.
	 */
	@Test
	public void mailConnectionOpensAnSmtpSession() throws Exception {
		int port;
		try (java.net.ServerSocket ss = new java.net.ServerSocket(0)) {
			port = ss.getLocalPort();
		}
		Process smtpd;
		try {
			smtpd = new ProcessBuilder("python3", "-W", "ignore", "-m", "smtpd", "-n", "-c", "DebuggingServer", "127.0.0.1:" + port)
					.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		} catch (java.io.IOException e) {
			Assume.assumeNoException("python3 is not installed", e);
			return;
		}
		try {
			boolean up = false;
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
			assertTrue(MailHandler.getInstance().test(null, p.toString()));
		} finally {
			smtpd.destroy();
			smtpd.waitFor();
		}
		JSONObject closed = new JSONObject();
		closed.put("smtpHost", "127.0.0.1");
		closed.put("smtpPort", String.valueOf(port));
		try {
			MailHandler.getInstance().test(null, closed.toString());
			fail("a closed port fails");
		} catch (RuntimeException e) {
			// expected
		}
	}

	@Test
	public void erpConnectionTestsReachTheGateway() throws Exception {
		ErpGatewayStub gw = new ErpGatewayStub(0, "cc", "pw");
		gw.start();
		try {
			JSONObject p = new JSONObject();
			p.put("httpUrl", "http://127.0.0.1:" + gw.getPort() + "/gw");
			p.put("user", "cc");
			p.put("password", "pw");
			p.put("bsfName", "RetrieveSupplyQuanitity");
			p.put("rfcName", "ZSD_RRS_INT_01");
			assertTrue(JdeHandler.getInstance().test(null, p.toString()));
			assertTrue(SapHandler.getInstance().test(null, p.toString()));
			p.put("password", "wrong");
			assertFalse(JdeHandler.getInstance().test(null, p.toString()));
		} finally {
			gw.stop();
		}
	}

	@Test
	public void placeholdersAndPolicySwitch() {
		Map<String, Object> v = new HashMap<String, Object>();
		v.put("a", "<1>");
		assertEquals("x&lt;1&gt;y", CCUtil.replace("x${a}y${b}", v, "${", "}", true));
		assertEquals("x<1>y", CCUtil.replace("x${a}y", v, "${", "}", false));
		CCModel m = new CCModel();
		assertTrue(CCUtil.isPolicyEffect(m));
		m.put("status.effect", false);
		assertFalse(CCUtil.isPolicyEffect(m));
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
		assertTrue(msg, msg.contains("<ns1:a>?</ns1:a>"));
		assertTrue(msg, msg.contains("<ns1:mode>fast</ns1:mode>"));
		assertFalse("optional elements are left out", msg.contains("note"));
	}

	@WebService
	public static class Hello {
		public String hi(String name) {
			return "hi " + name;
		}
	}

	@Test
	public void publishedServiceAnswersThroughTheInProcessTransport() throws Exception {
		LocalTransportFactory f = new LocalTransportFactory();
		Bus bus = BusFactory.getDefaultBus(true);
		bus.getExtension(DestinationFactoryManager.class).registerDestinationFactory(LocalTransportFactory.TRANSPORT_ID, f);
		bus.getExtension(ConduitInitiatorManager.class).registerConduitInitiator(LocalTransportFactory.TRANSPORT_ID, f);
		JaxWsServerFactoryBean sfb = new JaxWsServerFactoryBean();
		sfb.setAddress("awssr://cctest");
		sfb.setServiceClass(Hello.class);
		sfb.setServiceBean(new Hello());
		Server s = sfb.create();
		try {
			MessageImpl in = new MessageImpl();
			ExchangeImpl ex = new ExchangeImpl();
			CachedOutputStream out = new CachedOutputStream();
			ex.put(LocalConduit.PIP_COLLECT, out);
			ex.setInMessage(in);
			String env = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:t=\"http://cc.bpms.evvalio.com/\">"
					+ "<soapenv:Body><t:hi><arg0>cc</arg0></t:hi></soapenv:Body></soapenv:Envelope>";
			in.setContent(InputStream.class, new ByteArrayInputStream(env.getBytes("UTF-8")));
			in.put(Message.CONTENT_TYPE, "text/xml");
			in.setDestination(s.getDestination());
			s.getDestination().getMessageObserver().onMessage(in);
			String answer = IOUtils.toString(out.getInputStream());
			assertTrue(answer, answer.contains("hi cc"));
		} finally {
			s.destroy();
		}
	}
}
