/*
 * Reads the loaded i18n values of an app and edits its i18n XML files with dom4j. setRes and
 * removeRes share one path: check the app, check the file name, parse the file or start an empty
 * document, find the item by key under lang, change it, write the whole file back and reload it
 * into I18nRes.
 */
package com.evvalio.sdk.local.api.internal;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

import com.alibaba.fastjson.JSONObject;
import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.i18n.I18nRes;
import com.evvalio.exception.AWSDataAccessException;
import com.evvalio.exception.AWSObjectNotFindException;
import com.evvalio.sdk.local.api.I18NAPI;

/**
 * The i18n API on the i18n resource files of the apps (apps/install/&lt;appId&gt;/i18n/*.xml,
 * locale-config/lang/item[@key] with one element per language) and their loaded values in I18nRes.
 */
public class I18NAPIImpl implements I18NAPI {

	@Override
	public JSONObject findValues(String appId, String key) {
		Map<?, ?> map = I18nRes.findValues(appId, key);
		if (map == null) {
			// An unknown key gives null, as I18nMetadataUtil and I18NWeb expect
			return null;
		}
		JSONObject values = new JSONObject();
		// Keys of the loaded map are turned into strings with String.valueOf so they can serve as
		// JSON property names.
		for (Map.Entry<?, ?> e : map.entrySet()) {
			values.put(String.valueOf(e.getKey()), e.getValue());
		}
		return values;
	}

	private static AppContext app(String appId) {
		AppContext app = AppsAPIManager.getInstance().getAppContext(appId);
		if (app == null) {
			throw new AWSObjectNotFindException("应用不存在,appId:" + appId);
		}
		return app;
	}

	private static File resFile(String appId, String resFile) {
		// A name holding a slash, a backslash or ".." is refused before the file is built inside
		// the app's i18n resource directory.
		if (resFile.indexOf('/') > -1 || resFile.indexOf('\\') > -1 || resFile.indexOf("..") > -1) {
			throw new AWSObjectNotFindException("非法的i18n资源文件名:" + resFile);
		}
		return new File(AppsAPIManager.getInstance().getResourceRealpath(appId, "i18n"), resFile);
	}

	private static Document read(File file) {
		if (!file.isFile()) {
			// A missing file yields a new document with the locale-config root and an empty lang,
			// so setRes can create the file from nothing.
			Document doc = DocumentHelper.createDocument();
			doc.addElement("locale-config").addElement("lang");
			return doc;
		}
		try {
			SAXReader reader = new SAXReader();
			// External general and parameter entities are switched off, so the parser does not
			// pull entity content from outside the file.
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			return reader.read(file);
		} catch (Exception e) {
			throw new AWSDataAccessException("读取i18n资源文件[" + file.getName() + "]失败", e);
		}
	}

	private static void write(AppContext app, File file, Document doc) {
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			XMLWriter writer = new XMLWriter(out, OutputFormat.createPrettyPrint());
			writer.write(doc);
			writer.flush();
		} catch (Exception e) {
			throw new AWSDataAccessException("保存i18n资源文件[" + file.getName() + "]失败", e);
		}
		// Reloading runs only after the file was written without error; a failed write throws
		// before the loaded values change.
		I18nRes.loadResource(app, file, false, true);
	}

	private static Element lang(Document doc) {
		Element root = doc.getRootElement();
		Element lang = root.element("lang");
		return lang == null ? root.addElement("lang") : lang;
	}

	private static Element findItem(Element lang, String key) {
		Iterator<?> it = lang.elementIterator("item");
		while (it.hasNext()) {
			Element item = (Element) it.next();
			if (key.equals(item.attributeValue("key"))) {
				return item;
			}
		}
		return null;
	}

	/**
	 * Each map key names a language element of the item: an existing element is overwritten, a
	 * missing one is added, and a null value is stored as empty text. Example: key k with {en:
	 * "Save", fr: null} gives item k with en "Save" and an empty fr, other languages untouched.
	 * Only the first item with the key is changed.
	 */
	@Override
	public void setRes(String appId, String resFile, String key, Map<String, String> res) {
		AppContext app = app(appId);
		File file = resFile(appId, resFile);
		Document doc = read(file);
		Element lang = lang(doc);
		Element item = findItem(lang, key);
		if (item == null) {
			item = lang.addElement("item");
			item.addAttribute("key", key);
		}
		for (Map.Entry<String, String> e : res.entrySet()) {
			Element v = item.element(e.getKey());
			if (v == null) {
				v = item.addElement(e.getKey());
			}
			v.setText(e.getValue() == null ? "" : e.getValue());
		}
		write(app, file, doc);
	}

	@Override
	public void removeRes(String appId, String resFile, String key) {
		AppContext app = app(appId);
		File file = resFile(appId, resFile);
		// The app is checked first, so an unknown app throws even with nothing to remove; a
		// missing file or key changes and writes nothing.
		if (!file.isFile()) {
			return;
		}
		Document doc = read(file);
		Element item = findItem(lang(doc), key);
		if (item != null) {
			item.detach();
			write(app, file, doc);
		}
	}
}
