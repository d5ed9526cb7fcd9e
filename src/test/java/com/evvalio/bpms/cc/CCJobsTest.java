package com.evvalio.bpms.cc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.jws.WebService;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evvalio.bpms.server.AWSServerTestBase;
import com.evvalio.bpms.server.bind.annotation.Controller;
import com.sun.net.httpserver.HttpServer;

import stubs.erpgateway.ErpGatewayStub;

/**
 * The connection center through the running program (jobs 17 and 18): the console page of the
 * connection types, a database connection saved, listed, tested against MariaDB, opened and
 * deleted; a web service published from a class and called with SOAP through the service command;
 * and the rules they rest on (each connection type's test reaches its server and fails on wrong
 * settings, a connection needs its app, a deleted service no longer answers).
 */
public class CCJobsTest extends AWSServerTestBase {

	@BeforeClass
	public static void ccInBuild() {
		Assume.assumeTrue("the connection center is not in the build yet", exists("com.evvalio.bpms.cc.command.CCController"));
	}

	private static String save(String type, String name, String appId, JSONObject profile) throws Exception {
		return post("CONSOLE_I_CC_DESIGN_SAVE", "id", "", "appId", appId, "type", type, "debug", "false", "name", name, "profile",
				profile.toString(), "desc", "", "administrator", "", "group", "", "isManaged", "false");
	}

	@Test
	public void databaseConnectionIsSavedTestedOpenedAndDeleted() throws Exception {
		String page = page("CONSOLE_I_CC_MAIN", "optType", "create", "appId", "_bpm.platform");
		assertTrue(page, page.contains("div_jdbc"));

		String name = "ccdb" + Long.toString(System.currentTimeMillis(), 36);
		JSONObject p = new JSONObject();
		p.put("driver", "org.mariadb.jdbc.Driver");
		p.put("url", "jdbc:mariadb://127.0.0.1:3306/mysql");
		p.put("user", "root");
		p.put("password", "");
		p.put("poolInit", "1");
		p.put("poolMax", "5");
		JSONObject saved = JSONObject.parseObject(save("jdbc", name, "_bpm.platform", p));
		assertEquals(saved.toJSONString(), "ok", saved.getString("result"));
		String id = saved.getJSONObject("data").getString("id");
		try {
			String list = post("CONSOLE_I_CC_SERVICE_GET_DATA", "service", "jdbc", "start", "0", "size", "100", "filter", "");
			assertTrue(list, list.contains(id));
			ok("CONSOLE_I_CC_DESIGN_TESTCONNECT", "id", id, "type", "jdbc", "profile", p.toString());
			String edit = page("CONSOLE_I_CC_DESIGN_OPEN", "id", id, "appId", "_bpm.platform", "type", "jdbc", "operat", "edit");
			assertTrue(edit, edit.contains("jdbc:mariadb://127.0.0.1:3306/mysql") && edit.contains(name));
		} finally {
			ok("CONSOLE_I_CC_DESIGN_DELETE", "idLists", id);
		}
		String after = post("CONSOLE_I_CC_SERVICE_GET_DATA", "service", "jdbc", "start", "0", "size", "100", "filter", "");
		assertFalse(after, after.contains(id));
	}

	/**
	 * The test of each connection type reaches its server on 127.0.0.1 (Redis, an HTTP server, slapd
	 * when installed, the ERP gateway stand-in for JDE and SAP), and fails on a closed port or wrong
	 * credentials.
	 */
	@Test
	public void connectionTestsReachTheirServersAndFailOnWrongSettings() throws Exception {
		// redis: the test reads the stored connection
		JSONObject p = new JSONObject();
		p.put("ip", "127.0.0.1");
		p.put("port", "6379");
		String redis = JSONObject.parseObject(save("redis", "ccredis", "_bpm.platform", p)).getJSONObject("data").getString("id");
		p.put("port", "1");
		String closed = JSONObject.parseObject(save("redis", "ccredisclosed", "_bpm.platform", p)).getJSONObject("data").getString("id");
		try {
			ok("CONSOLE_I_CC_DESIGN_TESTCONNECT", "id", redis, "type", "redis", "profile", "");
			refused(closed, "redis", "");
		} finally {
			ok("CONSOLE_I_CC_DESIGN_DELETE", "idLists", redis);
			ok("CONSOLE_I_CC_DESIGN_DELETE", "idLists", closed);
		}

		// http
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/cc", x -> {
			byte[] b = "ok".getBytes(StandardCharsets.UTF_8);
			x.sendResponseHeaders(200, b.length);
			OutputStream os = x.getResponseBody();
			os.write(b);
			os.close();
		});
		http.start();
		try {
			p = new JSONObject();
			p.put("httpUrl", "http://127.0.0.1:" + http.getAddress().getPort() + "/cc");
			p.put("method", "GET");
			ok("CONSOLE_I_CC_DESIGN_TESTCONNECT", "id", "unsaved", "type", "http", "profile", p.toString());
		} finally {
			http.stop(0);
		}
		p.put("httpUrl", "http://127.0.0.1:1/cc");
		refused("unsaved", "http", p.toString());

		// ldap
		if (Slapd.SLAPD.canExecute()) {
			try (Slapd slapd = new Slapd()) {
				p = new JSONObject();
				p.put("java.naming.provider.url", slapd.url());
				p.put("java.naming.security.principal", Slapd.ADMIN);
				p.put("java.naming.security.credentials", Slapd.PASSWORD);
				ok("CONSOLE_I_CC_DESIGN_TESTCONNECT", "id", "unsaved", "type", "ldap", "profile", p.toString());
				p.put("java.naming.security.credentials", "wrong");
				refused("unsaved", "ldap", p.toString());
			}
		}

		// the ERP gateways
		ErpGatewayStub gw = new ErpGatewayStub(0, "cc", "pw");
		gw.start();
		try {
			p = new JSONObject();
			p.put("httpUrl", "http://127.0.0.1:" + gw.getPort() + "/gw");
			p.put("user", "cc");
			p.put("password", "pw");
			p.put("bsfName", "RetrieveSupplyQuanitity");
			p.put("rfcName", "ZSD_RRS_INT_01");
			ok("CONSOLE_I_CC_DESIGN_TESTCONNECT", "id", "unsaved", "type", "jde", "profile", p.toString());
			ok("CONSOLE_I_CC_DESIGN_TESTCONNECT", "id", "unsaved", "type", "sap", "profile", p.toString());
			p.put("password", "wrong");
			refused("unsaved", "jde", p.toString());
			refused("unsaved", "sap", p.toString());
		} finally {
			gw.stop();
		}
	}

	private static void refused(String id, String type, String profile) throws Exception {
		JSONObject r = JSONObject.parseObject(post("CONSOLE_I_CC_DESIGN_TESTCONNECT", "id", id, "type", type, "profile", profile));
		assertFalse(type + ": " + r.toJSONString(), "ok".equals(r.getString("result")));
	}

	@Test
	public void aConnectionNeedsItsApp() throws Exception {
		JSONObject r = JSONObject.parseObject(save("jdbc", "noapp", "", new JSONObject()));
		assertFalse(r.toJSONString(), "ok".equals(r.getString("result")));
	}

	@WebService
	public static class Hello {
		public String hi(String name) {
			return "hi " + name;
		}
	}

	@Controller(apiName = "ccrest")
	@Path("/")
	public static class HelloRest {
		@GET
		@Path("hi")
		@Produces("text/plain")
		public String hi(@QueryParam("name") String name) {
			return "hi " + name;
		}
	}

	@Test
	public void publishedWebServiceAnswersSoapCalls() throws Exception {
		String service = "cchello" + Long.toString(System.currentTimeMillis(), 36);
		JSONObject p = new JSONObject();
		p.put("serviceId", service);
		p.put("serviceImpl", Hello.class.getName());
		p.put("svType", "java");
		JSONObject saved = JSONObject.parseObject(save("wsprovider", service, "_bpm.platform", p));
		assertEquals(saved.toJSONString(), "ok", saved.getString("result"));
		String id = saved.getJSONObject("data").getString("id");
		String envelope = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:t=\"http://cc.bpms.evvalio.com/\">"
				+ "<soapenv:Body><t:hi><arg0>job</arg0></t:hi></soapenv:Body></soapenv:Envelope>";
		String is = Base64.getEncoder().encodeToString(envelope.getBytes(StandardCharsets.UTF_8));
		try {
			String wsdl = post("API_SERVICE_CALL", "service", service, "input", "", "url", "", "headers", "", "wsdl", "1", "ip", "127.0.0.1");
			assertTrue(wsdl, wsdl.contains("HelloService") && wsdl.contains("id=" + service));
			String answer = post("API_SERVICE_CALL", "service", service, "input", is, "url", "", "headers", "", "wsdl", "", "ip", "127.0.0.1");
			assertTrue(answer, answer.contains("hi job"));
		} finally {
			ok("CONSOLE_I_CC_DESIGN_DELETE", "idLists", id);
		}
		String gone = post("API_SERVICE_CALL", "service", service, "input", is, "url", "", "headers", "", "wsdl", "", "ip", "127.0.0.1");
		assertFalse(gone, gone.contains("hi job"));
	}

	private static final String HELLO = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:t=\"http://cc.bpms.evvalio.com/\">"
			+ "<soapenv:Body><t:hi><arg0>job</arg0></t:hi></soapenv:Body></soapenv:Envelope>";

	private static String publish(String service) throws Exception {
		JSONObject p = new JSONObject();
		p.put("serviceId", service);
		p.put("serviceImpl", Hello.class.getName());
		p.put("svType", "java");
		return ok("CONSOLE_I_CC_DESIGN_SAVE", "id", "", "appId", "_bpm.platform", "type", "wsprovider", "debug", "false", "name", service, "profile", p.toString(), "desc", "",
				"administrator", "", "group", "", "isManaged", "false").getJSONObject("data").getString("id");
	}

	/**
	 * A SOAP client's request: GET without a body, else POST of the envelope.
	 */
	private static String soap(String url, String envelope) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		if (envelope != null) {
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
			conn.setRequestProperty("SOAPAction", "\"\"");
			try (OutputStream out = conn.getOutputStream()) {
				out.write(envelope.getBytes(StandardCharsets.UTF_8));
			}
		}
		try (InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * A published service answers a SOAP client at the address that its WSDL names (/api?id= on
	 * the main port), the SOAP app lists the operations of that WSDL, and a delete of a list of
	 * connections removes each.
	 */
	@Test
	public void soapClientReachesTheAdvertisedAddressAndAListDeleteRemovesEach() throws Exception {
		String service = "ccapi" + Long.toString(System.currentTimeMillis(), 36);
		String id = publish(service);
		JSONObject p = new JSONObject();
		p.put("driver", "org.mariadb.jdbc.Driver");
		p.put("url", "jdbc:mariadb://127.0.0.1:3306/mysql");
		p.put("user", "root");
		p.put("password", "");
		String db = JSONObject.parseObject(save("jdbc", service + "db", "_bpm.platform", p)).getJSONObject("data").getString("id");
		String api = "http://127.0.0.1:" + System.getProperty("aws.test.port", "10008") + "/api?id=" + service;
		try {
			String wsdl = soap(api + "&wsdl", null);
			assertTrue(wsdl, wsdl.contains("HelloService") && wsdl.contains("location=\"" + api + "\""));
			String answer = soap(api, HELLO);
			assertTrue(answer, answer.contains("hi job"));

			JSONArray ops = ok("com.evvalio.apps.cc.connector.soap_get_wsdl_operate_info", "wsdlUrl", api + "&wsdl", "serviceName", "{http://cc.bpms.evvalio.com/}HelloService",
					"port", "HelloPort").getJSONObject("data").getJSONArray("array");
			assertEquals(ops.toJSONString(), 1, ops.size());
			assertEquals("hi", ops.getJSONObject(0).getString("label"));
		} finally {
			ok("CONSOLE_I_CC_DESIGN_DELETE", "idLists", id + "," + db);
		}
		assertFalse(soap(api, HELLO).contains("hi job"));
		String list = post("CONSOLE_I_CC_SERVICE_GET_DATA", "service", "jdbc", "start", "0", "size", "100", "filter", "");
		assertFalse(list, list.contains(db));
	}

	/**
	 * The commands that the platform and the SOAP app both map are served by the app's versions:
	 * the overview fills all its values, the switch sets the state it is given (off twice stays
	 * off), the service call reads its input; no command of the app is passed over.
	 */
	@Test
	public void sharedCommandsAreServedByTheSoapAppsVersions() throws Exception {
		String overview = page("CONSOLE_I_CC_OVERVIEW");
		assertFalse(overview, overview.contains("<#"));

		String service = "ccswitch" + Long.toString(System.currentTimeMillis(), 36);
		String id = publish(service);
		String input = Base64.getEncoder().encodeToString(HELLO.getBytes(StandardCharsets.UTF_8));
		try {
			ok("CONSOLE_I_CC_SERVICE_SWITCH", "id", id, "effect", "false");
			ok("CONSOLE_I_CC_SERVICE_SWITCH", "id", id, "effect", "false");
			String off = post("API_SERVICE_CALL", "service", service, "input", input, "url", "", "headers", "", "wsdl", "", "ip", "127.0.0.1");
			assertFalse(off, off.contains("hi job"));
			ok("CONSOLE_I_CC_SERVICE_SWITCH", "id", id, "effect", "true");
			String on = post("API_SERVICE_CALL", "service", service, "input", input, "url", "", "headers", "", "wsdl", "", "ip", "127.0.0.1");
			assertTrue(on, on.contains("hi job"));
		} finally {
			ok("CONSOLE_I_CC_DESIGN_DELETE", "idLists", id);
		}
		String log = new String(Files.readAllBytes(serverLog().toPath()), StandardCharsets.UTF_8);
		assertFalse(log, log.contains("[com.evvalio.apps.cc.connector.soap]中的定义被忽略"));
	}

	/**
	 * An HTTP client's GET, with Basic credentials ("user:password") when given: the status, the
	 * content type and the body.
	 */
	private static String get(String url, String credentials) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		if (credentials != null) {
			conn.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
		}
		InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
		return conn.getResponseCode() + " " + conn.getContentType() + " " + (in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8));
	}

	/**
	 * A REST service of an app (an httpApi connection, registered again when the app restarts) answers
	 * an HTTP client at the address the console advertises: its WADL, and a resource for a caller
	 * with an identity's credentials; deleted, the overview opens without it.
	 */
	@Test
	public void restServiceAnswersAtTheAdvertisedAddressAndItsDeleteDropsIt() throws Exception {
		String service = "ccrest" + Long.toString(System.currentTimeMillis(), 36);
		String ids = saveRestService(service);
		try {
			ok("CONSOLE_ADMIN_AMC_APPLICATION_MANAGEMENT_OPERATE", "appId", "com.evvalio.apps.htmltopdf", "opeType", "2");
			JSONObject rest = listedRestService(service);
			String wadl = get(rest.getString("wadl"), null);
			assertTrue(wadl, wadl.startsWith("200 application/xml ") && wadl.contains("<resource path=\"hi\">"));
			assertEquals("200 text/plain hi job", get(rest.getString("title") + "/hi?name=job", service + ":pw"));
		} finally {
			ok("CONSOLE_I_CC_DESIGN_DELETE", "idLists", ids);
		}
		String overview = page("CONSOLE_I_CC_OVERVIEW");
		assertTrue(overview, overview.contains("id=\"restCount\">") && !overview.contains(service));
	}

	/**
	 * A REST resource asks for credentials also when a parameter's value holds "_wadl".
	 */
	@Test
	public void aRestParameterHoldingTheWadlMarkerStillNeedsCredentials() throws Exception {
		String service = "ccrestwadl" + Long.toString(System.currentTimeMillis(), 36);
		String ids = saveRestService(service);
		try {
			assertTrue(get(listedRestService(service).getString("title") + "/hi?name=my_wadl", null).startsWith("401 "));
		} finally {
			ok("CONSOLE_I_CC_DESIGN_DELETE", "idLists", ids);
		}
	}

	/**
	 * The WSDL check of a web service connection passes a WSDL that parses and fails one that
	 * cannot be read.
	 */
	@Test
	public void wsdlCheckReadsAPlainAddress() throws Exception {
		String wsdl = CCJobsTest.class.getResource("calc.wsdl").toString();
		ok("CONSOLE_I_CC_DESIGN_WS_CHECKWSDL", "wsdl", wsdl);
		String missing = post("CONSOLE_I_CC_DESIGN_WS_CHECKWSDL", "wsdl", wsdl.replace("calc.wsdl", "none.wsdl"));
		assertFalse(missing, "ok".equals(JSONObject.parseObject(missing).getString("result")));
	}

	/**
	 * A REST service answers as soon as it is saved, with no restart of its app.
	 */
	@Test
	public void savedRestServiceAnswersWithoutARestartOfItsApp() throws Exception {
		String service = "ccrestnow" + Long.toString(System.currentTimeMillis(), 36);
		String ids = saveRestService(service);
		try {
			JSONObject rest = listedRestService(service);
			assertEquals("200 text/plain hi job", rest == null ? "not listed" : get(rest.getString("title") + "/hi?name=job", service + ":pw"));
		} finally {
			ok("CONSOLE_I_CC_DESIGN_DELETE", "idLists", ids);
		}
	}

	/**
	 * Saves an identity and an httpApi connection of the HTML-to-PDF app serving HelloRest under the
	 * service's name; answers the ids of the connection and of the identity
	 */
	private static String saveRestService(String service) throws Exception {
		JSONObject p = new JSONObject();
		p.put("ut", service);
		p.put("ut_pwd", "pw");
		String identity = JSONObject.parseObject(save("sysidentity", service, "_bpm.platform", p)).getJSONObject("data").getString("id");
		p = new JSONObject();
		p.put("serviceId", service);
		p.put("serviceImpl", HelloRest.class.getName());
		return JSONObject.parseObject(save("httpApi", service, "com.evvalio.apps.htmltopdf", p)).getJSONObject("data").getString("id") + "," + identity;
	}

	/**
	 * The REST service of that name as the console lists it, or null
	 */
	private static JSONObject listedRestService(String service) throws Exception {
		for (Object o : ok("CONSOLE_I_CC_GET_RESTAPI_DATA").getJSONObject("data").getJSONArray("data")) {
			if (("/" + service).equals(((JSONObject) o).getString("id"))) {
				return (JSONObject) o;
			}
		}
		return null;
	}
}
