package com.evvalio.bpms.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.EOFException;
import java.io.File;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.evvalio.apps.listener.PluginListener;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.apps.resource.plugin.profile.ASLPPluginProfile;
import com.evvalio.apps.resource.plugin.profile.AWSPluginProfile;
import com.evvalio.apps.resource.plugin.profile.HttpASLP;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.framework.io.Exchange;

import io.netty.handler.codec.serialization.ObjectDecoderInputStream;
import io.netty.handler.codec.serialization.ObjectEncoderOutputStream;

import com.alibaba.fastjson.JSONObject;

/**
 * Job 27 through the program: the security processor chosen in the console's security add-on,
 * and ASLP services called over HTTP (API_CALL_ASLP, no session) with the authentication each
 * service names. The services belong to a small app installed for this test, whose plugin
 * listener and services are the nested classes below. The main port reads Exchange messages
 * alone.
 */
public class SecurityAndASLPJobsTest extends AWSServerTestBase {

	private static final File APPS = new File(new File(System.getProperty("aws.test.bin", "bin")).getAbsoluteFile().getParentFile(), "apps/install");

	private static final String APP = "test.aslp.caller";

	private static final String KEY = "k-7f3a91";

	private static File appDir;

	private static byte[] platformManifest;

	/**
	 * The plugins of the test app: echo (HTTP with the access key), whoami (HTTP with a session)
	 * and internal (no HTTP access).
	 */
	public static class Plugins implements PluginListener {
		@Override
		public List<AWSPluginProfile> register(AppContext context) {
			List<AWSPluginProfile> list = new ArrayList<AWSPluginProfile>();
			list.add(new ASLPPluginProfile("echo", Echo.class.getName(), "echo", new HttpASLP(HttpASLP.AUTH_KEY, KEY)));
			list.add(new ASLPPluginProfile("whoami", Echo.class.getName(), "echo", new HttpASLP(HttpASLP.AUTH_AWS_SID, null)));
			list.add(new ASLPPluginProfile("internal", Echo.class.getName(), "echo", null));
			return list;
		}
	}

	public static class Echo implements ASLP {
		@Override
		@Meta(parameter = "name:'text',required:true,allowEmpty:false,maxLen:8,desc:'text'")
		public ResponseObject call(Map<String, Object> params) {
			return ResponseObject.newOkResponse().put("echo", String.valueOf(params.get("text")).toUpperCase());
		}
	}

	@BeforeClass
	public static void installApp() throws Exception {
		platformManifest = Files.readAllBytes(new File(APPS, "_bpm.platform/manifest.xml").toPath());
		// apps are loaded at the start
		stopServer();
		appDir = new File(APPS, APP);
		appDir.mkdirs();
		Files.write(new File(appDir, "manifest.xml").toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<app>\n\t<name>ASLP test caller</name>\n\t<version>1.0</version>\n\t<buildNo>1</buildNo>\n"
				+ "\t<developer id=\"_bpm\" url=\"\" tablePrefix=\"\">test</developer>\n\t<description>ASLP services of the job test</description>\n\t<reloadable>false</reloadable>\n"
				+ "\t<pluginListener>" + Plugins.class.getName() + "</pluginListener>\n\t<requires>\n\t\t<require appId=\"_bpm.platform\" notActiveHandler=\"warning\"/>\n\t</requires>\n\t<properties>\n\t</properties>\n</app>\n").getBytes(StandardCharsets.UTF_8));
		startServer();
		sid = login("CONSOLE_USER_LOGIN");
	}

	@AfterClass
	public static void removeApp() throws Exception {
		if (appDir != null) {
			new File(appDir, "manifest.xml").delete();
			appDir.delete();
		}
		if (platformManifest != null) {
			// the console stores the processor in the platform's manifest; the file is put back as it was
			Files.write(new File(APPS, "_bpm.platform/manifest.xml").toPath(), platformManifest);
		}
	}

	@Test
	public void aServiceIsCalledOverHttpWithItsAuthentication() throws Exception {
		JSONObject echo = aslp("aslp://" + APP + "/echo", "{\"text\":\"abc\"}", KEY);
		assertEquals(echo.toJSONString(), "ok", echo.getString("result"));
		assertEquals("ABC", echo.getJSONObject("data").getString("echo"));
		// by its name alone, with the caller's session
		JSONObject who = aslp("whoami", "{\"text\":\"x\"}", sid);
		assertEquals(who.toJSONString(), "X", who.getJSONObject("data").getString("echo"));
	}

	@Test
	public void callsWithoutTheRightAuthenticationOrParametersAreRefused() throws Exception {
		assertEquals("访问密钥不正确", aslp("echo", "{\"text\":\"abc\"}", "wrong").getString("msg"));
		assertEquals("缺少鉴权参数", aslp("echo", "{\"text\":\"abc\"}", "").getString("msg"));
		assertEquals("会话无效", aslp("whoami", "{\"text\":\"abc\"}", "no-such-session").getString("msg"));
		assertTrue(aslp("internal", "{\"text\":\"abc\"}", KEY).getString("msg").contains("不允许HTTP调用"));
		assertTrue(aslp("aslp://" + APP + "/none", "{}", KEY).getString("msg").contains("不存在"));
		assertEquals("缺少参数[text]", aslp("echo", "{}", KEY).getString("msg"));
		assertEquals("参数[text]长度不能超过8", aslp("echo", "{\"text\":\"123456789\"}", KEY).getString("msg"));
		assertEquals("参数不是JSON对象", aslp("echo", "[1]", KEY).getString("msg"));
		JSONObject stranger = JSONObject.parseObject(send("jd", "cmd=API_CALL_ASLP&sourceAppId=no.such.app&aslp=echo&params=%7B%7D&authentication=" + KEY));
		assertEquals("App[no.such.app]不存在", stranger.getString("msg"));
	}

	@Test
	public void theConsoleChoosesARegisteredSecurityProcessor() throws Exception {
		File manifest = new File(APPS, "_bpm.platform/manifest.xml");
		JSONObject unknown = JSONObject.parseObject(post("console.common.addons.securityprofile_save", "securityId", "NO-SUCH-PROCESSOR"));
		assertEquals("error", unknown.getString("result"));
		assertTrue(unknown.getString("msg"), unknown.getString("msg").contains("NO-SUCH-PROCESSOR"));
		assertTrue(processor(manifest).equals("AES-SECURITY"));

		// empty selects the default processor; the registered one is chosen again
		ok("console.common.addons.securityprofile_save", "securityId", "");
		assertEquals("", processor(manifest));
		ok("console.common.addons.securityprofile_save", "securityId", "AES-SECURITY");
		assertEquals("AES-SECURITY", processor(manifest));
	}

	@Test
	public void theMainPortReadsAnExchangeAndNoOtherObject() throws Exception {
		Exchange exchange = new Exchange();
		exchange.setCmd("CONSOLE_SHELL_SERVICE_SHUTDOWN");
		exchange.setSecurityKey("wrong");
		assertEquals("error: security code", exchange(exchange));
		assertEquals(null, exchange(new Date()));
	}

	/**
	 * Sends one object to the main port as ShutdownServer does: the answer, null when the server
	 * closes the connection without one.
	 */
	private static Object exchange(Object message) throws Exception {
		try (Socket socket = new Socket("127.0.0.1", Integer.parseInt(System.getProperty("aws.test.port", "10008")))) {
			socket.setSoTimeout(20000);
			ObjectEncoderOutputStream out = new ObjectEncoderOutputStream(socket.getOutputStream());
			out.writeObject(message);
			out.flush();
			try {
				return new ObjectDecoderInputStream(socket.getInputStream()).readObject();
			} catch (EOFException e) {
				return null;
			}
		}
	}

	/**
	 * The value of the platform property SecurityProcessorId as the manifest stores it.
	 */
	private static String processor(File manifest) throws Exception {
		String xml = new String(Files.readAllBytes(manifest.toPath()), StandardCharsets.UTF_8);
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("name=\"SecurityProcessorId\"[^>]*?(/>|>([^<]*)</property>)").matcher(xml);
		assertTrue(m.find());
		return m.group(2) == null ? "" : m.group(2);
	}

	/**
	 * An outside caller's request: no session, the app it calls for, the service and its parameters.
	 */
	private static JSONObject aslp(String aslp, String params, String authentication) throws Exception {
		return JSONObject.parseObject(send("jd", "cmd=API_CALL_ASLP&sourceAppId=" + APP + "&aslp=" + URLEncoder.encode(aslp, "UTF-8") + "&params=" + URLEncoder.encode(params, "UTF-8")
				+ "&authentication=" + URLEncoder.encode(authentication, "UTF-8")));
	}
}
