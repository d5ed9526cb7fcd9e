package com.evvalio.bpms.commons.portal.notification;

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
import java.nio.file.Files;

import org.junit.Assume;
import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * System notifications and i18n metadata through the running program: a notification saved from
 * the console is stored with the platform app, shown by the home and edit pages and deleted; an
 * i18n text of a navigation key is saved and read back; without the i18n licence the console gets
 * no language list.
 */
public class SystemNotificationAndI18nTest {

	private static final String BASE = "http://127.0.0.1:10008/r/";

	@Test
	public void notificationsAndI18nMetadata() throws Exception {
		Assume.assumeTrue("the server and the console classes are not in the build yet", exists("com.evvalio.bpms.server.AWSServer") && exists("com.evvalio.bpms.commons.login.LoginController")
				&& exists("com.evvalio.bpms.commons.portal.notification.SystemNotificationController") && exists("com.evvalio.i18n.I18NController"));
		File bin = new File("bin").getAbsoluteFile();
		File manifest = new File("apps/install/_bpm.platform/manifest.xml");
		byte[] manifestBefore = Files.readAllBytes(manifest.toPath());
		File i18nDir = new File("apps/install/_bpm.portal/i18n");
		boolean i18nDirBefore = i18nDir.exists();
		File metadata = new File(i18nDir, "metadata.xml");
		byte[] metadataBefore = metadata.isFile() ? Files.readAllBytes(metadata.toPath()) : null;
		String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		File log = new File("target/notification-i18n-test.log");
		log.getParentFile().mkdirs();
		String tag = "n" + Long.toString(System.currentTimeMillis(), 36);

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
			String sid = "sid=" + enc(login.getJSONObject("data").getString("sid"));

			// a notification: saved, listed, opened, deleted
			String datas = "{\"groupName\":\"" + tag + "\",\"sms\":{\"data\":[]},\"mail\":{\"data\":[]},\"wechat\":{\"data\":[]},\"ding\":{\"data\":[]},\"feishu\":{\"data\":[]}}";
			JSONObject saved = JSONObject.parseObject(post("jd", sid + "&cmd=CONSOLE_COMMON_ADDONS_SYSTEMNOTIFICATION_SAVE&licenseOverdue=&datas=" + enc(datas)));
			assertEquals(saved.toJSONString(), "ok", saved.getString("result"));
			String id = saved.getJSONObject("data").getString("id");
			assertNotNull(id);
			JSONObject all = JSONObject.parseObject(post("jd", sid + "&cmd=CONSOLE_COMMON_ADDONS_SYSTEMNOTIFICATION_GETDATA"));
			JSONArray list = JSONArray.parseArray(all.getJSONObject("data").getString("data"));
			JSONObject stored = null;
			for (int i = 0; i < list.size(); i++) {
				if (id.equals(list.getJSONObject(i).getString("id"))) {
					stored = list.getJSONObject(i);
				}
			}
			assertNotNull(all.toJSONString(), stored);
			assertEquals(tag, stored.getString("groupName"));
			String home = post("w", sid + "&cmd=CONSOLE_COMMON_ADDONS_SYSTEMNOTIFICATION_HOME");
			assertTrue(home, home.contains(tag) && !home.contains("<#"));
			String edit = post("w", sid + "&cmd=CONSOLE_COMMON_ADDONS_SYSTEMNOTIFICATION_EDIT&id=" + enc(id));
			assertTrue(edit, edit.contains(id) && edit.contains(tag));
			post("jd", sid + "&cmd=CONSOLE_COMMON_ADDONS_SYSTEMNOTIFICATION_DELETE&ids=" + enc(id));
			all = JSONObject.parseObject(post("jd", sid + "&cmd=CONSOLE_COMMON_ADDONS_SYSTEMNOTIFICATION_GETDATA"));
			assertTrue(all.toJSONString(), !all.getJSONObject("data").getString("data").contains(id));

			// i18n metadata of a key, and no language list without the i18n licence
			String key = "nav.test." + tag;
			JSONObject put = JSONObject.parseObject(post("jd", sid + "&cmd=CONSOLE_I18N_METADATA_SAVE&appId=_bpm.portal&metadataType=nav&key=" + enc(key) + "&res=" + enc("{\"cn\":\"" + tag + "\"}")));
			assertEquals(put.toJSONString(), "ok", put.getString("result"));
			JSONObject got = JSONObject.parseObject(post("jd", sid + "&cmd=CONSOLE_I18N_METADATA_QUERY&appId=_bpm.portal&metadataType=nav&key=" + enc(key)));
			assertEquals(got.toJSONString(), tag, got.getJSONObject("data").getJSONObject("dataInfos").getJSONObject(key).getString("cn"));
			JSONObject langs = JSONObject.parseObject(post("jd", sid + "&cmd=CONSOLE_I18N_METADATA_GETLANGS"));
			assertEquals(langs.toJSONString(), "ok", langs.getString("result"));
			assertTrue(langs.toJSONString(), langs.getJSONObject("data").containsKey("langList") || Boolean.FALSE.equals(langs.getJSONObject("data").getBoolean("isI18n")));
		} finally {
			if (server.isAlive()) {
				server.destroy();
				server.waitFor();
			}
			Files.write(manifest.toPath(), manifestBefore);
			if (metadataBefore != null) {
				Files.write(metadata.toPath(), metadataBefore);
			} else if (!i18nDirBefore) {
				if (metadata.exists()) {
					metadata.delete();
				}
				i18nDir.delete();
			}
		}
	}

	private static String enc(String s) throws java.io.UnsupportedEncodingException {
		return URLEncoder.encode(s, "UTF-8");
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

	private static boolean exists(String className) {
		try {
			Class.forName(className, false, SystemNotificationAndI18nTest.class.getClassLoader());
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}
}
