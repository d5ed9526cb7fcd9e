/*
 * Runs notification and i18n commands against the server while guarding two files under
 * apps/install that the saves may change. keepFiles copies the platform manifest and the portal's
 * i18n metadata before any test, and putFilesBack restores them after all tests. The tests create
 * records under a time-based tag and compare them in the replies.
 */
package com.evvalio.bpms.commons.portal.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evvalio.bpms.server.AWSServerTestBase;

/**
 * System notifications (job 21) and i18n metadata (job 26) through the running program: a
 * notification saved from the console is stored with the platform app, shown by the home and edit
 * pages and deleted; an i18n text of a navigation key is saved and read back; without the i18n
 * licence the console gets no language list. The platform manifest and the portal's i18n folder
 * are put back as they were.
 */
public class SystemNotificationAndI18nTest extends AWSServerTestBase {

	/**
	 * apps/install sits beside the bin folder: aws.test.bin, default bin, is made absolute and its
	 * parent is taken, so /x/bin gives /x/apps/install.
	 */
	private static final File APPS = new File(new File(System.getProperty("aws.test.bin", "bin")).getAbsoluteFile().getParentFile(), "apps/install");

	private static final File MANIFEST = new File(APPS, "_bpm.platform/manifest.xml");

	private static final File I18N = new File(APPS, "_bpm.portal/i18n");

	private static final File METADATA = new File(I18N, "metadata.xml");

	private static byte[] manifestBefore;

	/**
	 * Tells cleanup whether the i18n folder existed, and so whether it may remove the folder.
	 */
	private static boolean i18nBefore;

	private static byte[] metadataBefore;

	@BeforeClass
	public static void keepFiles() throws Exception {
		// The assumption comes before the reads, so a skipped class leaves manifestBefore null.
		Assume.assumeTrue("the console classes are not in the build yet", exists("com.evvalio.bpms.commons.portal.notification.SystemNotificationController") && exists("com.evvalio.i18n.I18NController"));
		manifestBefore = Files.readAllBytes(MANIFEST.toPath());
		i18nBefore = I18N.exists();
		metadataBefore = METADATA.isFile() ? Files.readAllBytes(METADATA.toPath()) : null;
	}

	@AfterClass
	public static void putFilesBack() throws Exception {
		// A null manifestBefore means keepFiles stopped before reading, so there is nothing to
		// restore.
		if (manifestBefore == null) {
			return;
		}
		Files.write(MANIFEST.toPath(), manifestBefore);
		// Three cases: if the metadata existed, its bytes go back; if the folder was absent, the
		// new file is deleted first, since File.delete only removes an empty folder, and then the
		// folder; if the folder existed without the file, the new file stays.
		if (metadataBefore != null) {
			Files.write(METADATA.toPath(), metadataBefore);
		} else if (!i18nBefore) {
			METADATA.delete();
			I18N.delete();
		}
	}

	@Test
	public void notificationIsSavedShownAndDeleted() throws Exception {
		String tag = "n" + Long.toString(System.currentTimeMillis(), 36);
		// a notification: saved, listed, opened, deleted
		String datas = "{\"groupName\":\"" + tag + "\",\"sms\":{\"data\":[]},\"mail\":{\"data\":[]},\"wechat\":{\"data\":[]},\"ding\":{\"data\":[]},\"feishu\":{\"data\":[]}}";
		JSONObject saved = JSONObject.parseObject(post("CONSOLE_COMMON_ADDONS_SYSTEMNOTIFICATION_SAVE", "licenseOverdue", "", "datas", datas));
		assertEquals(saved.toJSONString(), "ok", saved.getString("result"));
		String id = saved.getJSONObject("data").getString("id");
		assertNotNull(id);
		JSONObject all = JSONObject.parseObject(post("CONSOLE_COMMON_ADDONS_SYSTEMNOTIFICATION_GETDATA"));
		// data.data holds the list as a JSON string, so it is parsed a second time.
		JSONArray list = JSONArray.parseArray(all.getJSONObject("data").getString("data"));
		JSONObject stored = null;
		// The scan never stops early, so if an id repeats, the last match is kept.
		for (int i = 0; i < list.size(); i++) {
			if (id.equals(list.getJSONObject(i).getString("id"))) {
				stored = list.getJSONObject(i);
			}
		}
		assertNotNull(all.toJSONString(), stored);
		assertEquals(tag, stored.getString("groupName"));
		String home = page("CONSOLE_COMMON_ADDONS_SYSTEMNOTIFICATION_HOME");
		assertTrue(home, home.contains(tag) && !home.contains("<#"));
		String edit = page("CONSOLE_COMMON_ADDONS_SYSTEMNOTIFICATION_EDIT", "id", id);
		assertTrue(edit, edit.contains(id) && edit.contains(tag));
		post("CONSOLE_COMMON_ADDONS_SYSTEMNOTIFICATION_DELETE", "ids", id);
		all = JSONObject.parseObject(post("CONSOLE_COMMON_ADDONS_SYSTEMNOTIFICATION_GETDATA"));
		// The deleted id must not appear anywhere in the raw list string.
		assertTrue(all.toJSONString(), !all.getJSONObject("data").getString("data").contains(id));
	}

	@Test
	public void i18nTextOfAKeyIsSavedAndReadBack() throws Exception {
		String tag = "n" + Long.toString(System.currentTimeMillis(), 36);
		// i18n metadata of a key, and no language list without the i18n licence
		String key = "nav.test." + tag;
		// res maps a language code to its text; only cn is set.
		JSONObject put = JSONObject.parseObject(post("CONSOLE_I18N_METADATA_SAVE", "appId", "_bpm.portal", "metadataType", "nav", "key", key, "res", "{\"cn\":\"" + tag + "\"}"));
		assertEquals(put.toJSONString(), "ok", put.getString("result"));
		JSONObject got = JSONObject.parseObject(post("CONSOLE_I18N_METADATA_QUERY", "appId", "_bpm.portal", "metadataType", "nav", "key", key));
		assertEquals(got.toJSONString(), tag, got.getJSONObject("data").getJSONObject("dataInfos").getJSONObject(key).getString("cn"));
		JSONObject langs = JSONObject.parseObject(post("CONSOLE_I18N_METADATA_GETLANGS"));
		assertEquals(langs.toJSONString(), "ok", langs.getString("result"));
		// Passes either when langList is present or when isI18n is false, the case without the
		// licence where no language list is sent.
		assertTrue(langs.toJSONString(), langs.getJSONObject("data").containsKey("langList") || Boolean.FALSE.equals(langs.getJSONObject("data").getBoolean("isI18n")));
	}
}
