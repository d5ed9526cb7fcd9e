/*
 * Keeps an in-memory cache of each app's i18n XML files and answers lookups from it. loadResource
 * parses a file's locale-config/lang/item elements into appId, key, language and text, and records
 * which keys came from which file path along with the file's modification time. destoryResource
 * undoes one file and destoryInstancesByApp drops a whole app. Lookups load an app lazily on first
 * use when it is active, fall back to the key itself for unknown keys, and fill {n} placeholders.
 * Every method that reads or changes map contents directly is synchronized on the class, except
 * getFileInfo, which hands out the live map.
 */
package com.evvalio.i18n;

import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.apps.lifecycle.log.AppsLogger;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.model.def.ActivityModel;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.commons.mvc.dao.XDaoObject;
import com.evvalio.bpms.commons.session.cache.SessionCache;
import com.evvalio.bpms.server.AWSServer;
import com.evvalio.bpms.server.DispatcherRequest;
import com.evvalio.bpms.server.Quota;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.ConsolePrinter;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * 
 * 基于配置文件的多语言配置
 *
 */
public class I18nRes  {

	/**
	 * Maps appId to item key, then language name, then text; an app gets an entry the first time
	 * getResourceMapByApp sees it.
	 */
	private static Map<String, Map<String, Map<String, String>>> i18nResList = new HashMap<String, Map<String, Map<String, String>>>();
	/**
	 * Maps each file path to its lastModified value at the last load; updateFileCache uses
	 * presence here to tell a changed file from a new one.
	 */
	private static Map<String, Long> _fileInfo = new HashMap<String, Long>();
	/**
	 * Maps each file path to the keys that file contributed, so destoryResource removes only
	 * those.
	 */
	private static Map<String, List<String>> keys = new HashMap<String, List<String>>();

	public static Map<String, Long> getFileInfo() {
		return _fileInfo;
	}

	/** 创建不解析外部实体的XML读取器 */
	static SAXReader createReader() {
		SAXReader reader = new SAXReader();
		try {
			// Turns off external general and parameter entities; if the parser rejects a feature,
			// the error is printed and the reader is returned with whatever settings were applied
			// so far.
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (SAXException e) {
			e.printStackTrace(System.err);
		}
		return reader;
	}

	/** 获取应用的资源缓存配置项的个数 */
	public static synchronized int getResourceCountByApp(String appId) {
		Map<String, Map<String, String>> stringMapMap = i18nResList.get(appId);
		if (stringMapMap != null) {
			return stringMapMap.size();
		}
		return 0;
	}

	/** 获取应用的i18n资源映射 **/
	public static synchronized Map<String, Map<String, String>> getResourceMapByApp(String appId) {
		// The empty map is created on demand, so after any call for an appId the lazy-load test in
		// findValue and findValues sees a non-null entry and stops loading until
		// destoryInstancesByApp removes it.
		if (i18nResList.get(appId) == null) {
			i18nResList.put(appId, new HashMap<String, Map<String, String>>());
		}
		return i18nResList.get(appId);
	}

	/** app实例化的时候加载 app的i18n资源** */
	public static synchronized void loadInstancesByApp(AppContext app) {
		String realPath = XDaoObject.getResourceRealPath(app.getId(), "i18n");
		// 如果无i18n目录，直接返回
		File i18nDir = new File(realPath);
		if (!i18nDir.exists()) {
			return;
		}
		// 加载目录下的I18N文件
		File[] bundles = i18nDir.listFiles();
		// Files load in listFiles order, which the Java API leaves unspecified, and with isCheck
		// true, so for a key defined in two files whichever loads first wins and the other is only
		// warned about.
		for (File file : bundles) {
			if (file.isDirectory())
				continue;
			String filename = file.getName();
			if (filename.toLowerCase().endsWith(".xml")) {
				loadResource(app, file, true, false);
			}
		}
		// 统计i18n资源加载个数
		if (getResourceMapByApp(app.getId()).size() > 0) {
			ConsolePrinter
					.info("[" + app.getName() + "]加载i18n资源项[" + getResourceMapByApp(app.getId()).size() + "个][成功]");
		}
	}

	private static Iterator getFileItems(AppContext app, File file) {
		SAXReader saxreader = createReader();
		Document doc = DocumentFactory.getInstance().createDocument();
		Iterator localeConfigIT = null;
		try {
			doc = saxreader.read(file);
			localeConfigIT = doc.getRootElement().selectNodes("//locale-config/lang/item").iterator();
			if(localeConfigIT == null){
				AppsLogger.err(app, "i18n资源文件[" + file.getName() + "]读取失败", "检查文件格式");
			}
		} catch (Exception e) {
			e.printStackTrace(System.err);
			AppsLogger.err(app, "i18n资源文件[" + file.getName() + "]读取失败", "检查错误日志", e);
		}
		return localeConfigIT;
	}

	/**
	 * 加载I18n资源
	 * 
	 * @param file
	 * @param isCheck
	 *            只有新发现的文件，才进行键重复校验
	 * @param isRemove
	 *            加载前，是否销毁原有资源
	 */
	public static synchronized void loadResource(AppContext app, File file, boolean isCheck, boolean isRemove) {
		Map<String, Map<String, String>> resList = new HashMap<String, Map<String, String>>();
		// This is the same live map that destoryResource edits, so the duplicate check below sees
		// the state after removal.
		Map<String, Map<String, String>> appResListAll = getResourceMapByApp(app.getId());
		// 删除原有资源映射
		if (isRemove) {
			destoryResource(app, file);
		}

		Iterator localeConfigIT = getFileItems(app, file);

		// 更新新的资源
		List<String> keyList = new ArrayList<String>();
		// A null iterator from a parse failure means no items, but the file is still recorded
		// below with an empty key list and its current modification time.
		while (localeConfigIT != null && localeConfigIT.hasNext()) {
			Element e = (Element) localeConfigIT.next();
			String key = e.attributeValue("key");

			// The check looks only at the app cache and not at resList, so a key repeated within
			// one file is not skipped: the later item overwrites the earlier one.
			if (isCheck) {
				// 文件已存在时，key重复，不进行读
				if (appResListAll.containsKey(key)) {
					AppsLogger.warn(app, "i18n资源文件[" + file.getName() + "]项[" + key
							+ "]描述重复！");
					continue;
				}
			}
			// 加入未出现过的“资源项等待集合”
			Map<String, String> langMap = new HashMap<String, String>();
			Iterator langItem = e.elementIterator();
			while (langItem.hasNext()) {
				Element lang = (Element) langItem.next();

				// Without the i18n quota, only the text for the platform default language is kept
				// for each item.
				if (Quota.isI18n()) {
					langMap.put(lang.getName(), lang.getText());
				} else {
					if (lang.getName().equals(SDK.getPlatformAPI().getDefaultLanguage()))
						langMap.put(lang.getName(), lang.getText());
				}
			}
			resList.put(key, langMap);
			// Skipped duplicates never reach keyList, so destroying this file later leaves the
			// other file's entry in place.
			keyList.add(key);
		}
		// 补充文件-键的映射
		keys.put(file.getPath(), keyList);
		// 更新文件变动时间
		_fileInfo.put(file.getPath(), file.lastModified());
		// 保留等待被存入上下文的资源项
		i18nResList.get(app.getId()).putAll(resList);
	}

	/**
	 * 销毁I18n资源
	 *
	 * @param file
	 */
	public static synchronized void destoryResource(AppContext app,File file) {
		Map<String, Map<String, String>> resList = getResourceMapByApp(app.getId());
		if (keys.containsKey(file.getPath())) {
			for (String key : keys.get(file.getPath())) {
				if (resList.containsKey(key)) {
					resList.remove(key);
				}
			}
		}
		// Both records are cleared even for an unknown path, so a later updateFileCache treats the
		// file as new.
		keys.remove(file.getPath());
		_fileInfo.remove(file.getPath());
	}


	/**
	 * 获取用户当前语言域值
	 */
	public static String getUserLanguage() {
	
		UserContext me = DispatcherRequest.getUserContext();
		// Resolution order: the user on the request, then a user rebuilt from the request's
		// session id when that session is cached, then the thread name, then cn.
		if (me == null && DispatcherRequest.getContext() != null) {
			// 上下文中无用户对象时，按会话ID取用户
			String sid = DispatcherRequest.getContext().getSid();
			if (UtilString.isNotEmpty(sid) && SessionCache.getModel(sid) != null) {
				me = UserContext.fromSessionId(sid);
			}
		}
		if (me != null) {
			return me.getLanguage();
		}
		// 如果是多线程处理，就要从线程名上进行参数断定
		String threadName = Thread.currentThread().getName();
		if (threadName.contains("-lang[")) {
			int index = threadName.indexOf("-lang[");
			// Takes the two characters after the marker, so worker-lang[en] gives index 6 and
			// substring(12, 14) = en; fewer than two characters after the marker make substring
			// throw.
			return threadName.substring(index + 6, index + 8);
		} else if (threadName.startsWith("UPFILE")) {
			// A name such as UPFILE--a--b--en splits into exactly four parts and yields the
			// fourth; any other count falls through to cn.
			String[] split = threadName.split("--");
			if (split.length == 4) {
				return split[3];
			}
		}

		return "cn";
	}

	public static String findValue(String appId, String key) {
		try {
			return findValue(appId, getUserLanguage(), key);
		} catch (Exception e) {
			e.printStackTrace(System.err);
			// Any failure, including one from getUserLanguage, returns the key itself.
			return key;
		}
	}

	/**
	 * 
	 * @param appId
	 * @param locale
	 * @param key
	 */
	public static String findValue(String appId, String locale, String key) {
		return findValue(appId, locale, key, new Object[0]);
	}

	/**
	 * 取一个替换字符
	 * 
	 * @param appId
	 * @param locale
	 * @param key
	 * @param replaceValue
	 */
	public static synchronized String findValue(String appId, String locale, String key, Object... replaceValue) {

		String v = "";

		if (i18nResList.get(appId) == null) {
			AppContext appContext = AppsAPIManager.getInstance().getAppContext(appId);
			// Loads only an app that exists and is ACTIVE while the server is ready; otherwise the
			// lookup continues against an empty or partial map.
			if (appContext != null && AWSServer.getInstance().isServiceReady() && appContext.getRuntimeState().equals("ACTIVE")) {
				// 加载I18n资源
				loadInstancesByApp(appContext);
			}
		}
		Map<String,String> bundleMaps = getResourceMapByApp(appId).get(
				key);
		// An unknown key returns the key itself, while a known key that lacks this locale returns
		// null, which skips placeholder filling.
		if (bundleMaps == null) {
			v = key;
		} else {
			v = bundleMaps.get(locale);
		}

		if (v != null && !UtilString.isEmpty(replaceValue)) {
			for (int i = 0; i < replaceValue.length; i++) {
				// Fills {0}, {1} and so on in argument order, so Hi {0}, {1} with A and B gives Hi
				// A, B; placeholders without a matching argument stay as written.
				v = v.replace("{" + i + "}", String.valueOf(replaceValue[i]));
			}
			return v;
		} else {
			return v;
		}

	}

	
	public static synchronized Map findValues(String appId, String key) {

		String v = "";

		if (i18nResList.get(appId) == null) {
			AppContext appContext = AppsAPIManager.getInstance().getAppContext(appId);
			if (appContext != null && AWSServer.getInstance().isServiceReady() && appContext.getRuntimeState().equals("ACTIVE")) {
				// 加载I18n资源
				loadInstancesByApp(appContext);
			}
		}
		return getResourceMapByApp(appId).get(
				key);

	}
	
	/**
	 * 取一个替换字符
	 * 
	 * @param appId
	 * @param locale
	 * @param key
	 * @param repleaseValue
	 *            竖线分隔
	 */
	@Deprecated
	public static String findValue(String appId, String locale, String key, String repleaseValue) {
		// A single String argument binds to this overload rather than the varargs one, because
		// Java prefers the non-varargs match; A|B fills {0} with A and {1} with B.
		if (repleaseValue != null && repleaseValue.length() > 0) {
			List<String> vc = new UtilString(repleaseValue).split("|");
			return findValue(appId, locale, key, vc.toArray());
		}
		return findValue(appId, locale, key);
	}

	
	/**
	 * 根据流程的标题格式化提示信息
	 * 
	 * @param lang
	 * @param title
	 */
	public static String findValueByProcessTitle(String lang, String title) {
		return findValueByProcessTitle(lang, title, "");
	}

	/**
	 * 根据流程的标题格式化提示信息
	 * 
	 * @param lang
	 * @param title
	 * @param processDefId
	 */
	public static String findValueByProcessTitle(String lang, String title, String processDefId) {
		List<String> keys = new ArrayList<String>();
		// 按配置的关键字到i18n找资源字符串做替换
		String processTitleKeys = SDK.getAppAPI().getProperty("_bpm.portal", "processTitleI18NKeys");
		if (UtilString.isNotEmpty(processTitleKeys)) {
			keys = new UtilString(processTitleKeys).split(",");
			for (String key : keys) {
				// Keys come comma-separated from the _bpm.portal property processTitleI18NKeys;
				// each one found in the title is replaced by its _bpm.portal text in lang, an
				// unknown key is replaced by itself, and a null text leaves the title unchanged.
				if (title.contains(key)) {
					String sI18n = findValue("_bpm.portal", lang, key);
					if (sI18n != null) {
						title = title.replace(key, sI18n);
					}
				}
			}
		}
		// 流程环节替换
		if (UtilString.isNotEmpty(processDefId)) {
			ProcessDefinition model = ProcessDefCache.getInstance().getModel(processDefId);
			if (model != null) {
				for (ActivityModel activityModel : model.getTasks().values()) {
					String value = activityModel.getNameI18N();
					// Each activity name in parentheses is swapped for its getNameI18N value.
					title = title.replace("(" + activityModel.getName() + ")", "(" + value + ")");
				}
			}

		}
		// Only the less-than sign is escaped, and only after all substitutions, so text that came
		// from translations is escaped as well.
		title = title.replaceAll("<", "&lt;");
		return title;
	}

	/** 停用应用时销毁其i18n资源 **/
	public static synchronized void destoryInstancesByApp(AppContext app) {
		// Removes only the app's resource map; the per-file key lists and modification times stay,
		// so a later updateFileCache for one of its files takes the update path.
		Map<String, Map<String, String>> appResources = i18nResList.get(app.getId());
		// 清理静态资源
		i18nResList.remove(app.getId());
		if (appResources != null && appResources.size() > 0) {
			ConsolePrinter.info("[" + app.getName() + "]停用i18n资源项[" + appResources.size() + "个][成功]");
		}
	}

	/**
	 * 更新资源文件
	 * 
	 * @param app
	 * @param file
	 */
	public static synchronized void updateFileCache(AppContext app, File file) {
		String fileName = file.getName();
		// A path seen before reloads with isRemove and without the duplicate check, so its keys
		// overwrite equal keys from other files; a new path is checked and its duplicates are
		// skipped.
		if (_fileInfo != null) {
			// 更新文件时
			if (_fileInfo.containsKey(file.getPath())) {
				// 在更新时，输出更新类型和文件名字
				ConsolePrinter.info("[" + app.getName() + "][" + fileName + "][更新]");
				// 当作文件更新，加载资源
				loadResource(app, file, false, true);
			}
			// 发现文件时
			else {
				// 输出发现的文件名字
				ConsolePrinter.info("[" + app.getName() + "][" + fileName + "][发现]");
				// 加载资源
				loadResource(app, file, true, false);
			}
		}
	}

	public static void removeFileCache(AppContext app, File file) {
		if (_fileInfo != null) {
			// 销毁对应资源
			destoryResource(app, file);
			ConsolePrinter.info("[" + app.getName() + "][" + file.getName() + "][删除]");
		}
	}
}
