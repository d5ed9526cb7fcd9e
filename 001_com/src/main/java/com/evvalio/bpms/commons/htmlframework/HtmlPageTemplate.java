/*
 * Keeps an in-memory cache of each app's HTML page templates, keyed by app id and then by file
 * name, and renders pages from it. getInstancesByApp reads the .htm and .html files in the app's
 * template/page folder, rewrites non-UTF-8 files on disk through TemplateTransfer2UTF8, injects
 * the IE meta tags and script and stylesheet version stamps, and replaces that app's whole map.
 * updateFileCache and removeFileCache change single entries, and fileInfos records each cached
 * file's path with its last-modified time. merge and formStyleMerge fetch text through
 * getTemplateContent, which throws when the app or file is not loaded, so an app must be loaded
 * before its pages are merged.
 */
package com.evvalio.bpms.commons.htmlframework;

import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.commons.mvc.dao.XDaoObject;
import com.evvalio.bpms.server.DispatcherRequest;
import com.evvalio.bpms.server.Quota;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.conf.portal.AWSPortalConf;
import com.evvalio.bpms.server.conf.server.AWSServerConf;
import com.evvalio.bpms.util.Base64;
import com.evvalio.bpms.util.ConsolePrinter;
import com.evvalio.bpms.util.ThreadStackTraceInfo;
import com.evvalio.bpms.util.UtilFile;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSObjectNotFindException;
import com.evvalio.i18n.I18nUtil;
import com.evvalio.sdk.local.SDK;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HtmlPageTemplate {
	// appId-fileName,fileInstance
	private static Map<String, Map<String, String>> templatesByApp = new ConcurrentHashMap<String, Map<String, String>>();
	// 检测最新修改的文件:String path, Long lastModify
	private static Map<String, Long> fileInfos = new ConcurrentHashMap<String, Long>();
	/**
	 * getTemplateContent reads this to decide whether trackCode goes before the last </body>; its
	 * final value is set at the end of the static block.
	 */
	private static boolean isTrack = false;
	private static StringBuilder trackCode = new StringBuilder();
	static {
		if (isTrack) {
			trackCode.append("<!-- default analytics -->").append("\n");
			trackCode.append("<script>").append("\n");
			trackCode.append("window.ga=window.ga||function(){(ga.q=ga.q||[]).push(arguments)};ga.l=+new Date;");
			trackCode.append("ga('create', 'UA-XXXXXXXX-X', 'auto');").append("\n");
			trackCode.append("ga('set', 'location', document.location.host);").append("\n");
			trackCode.append("ga('set', 'hostname', document.domain);").append("\n");
			trackCode.append("ga('set', 'page', document.location.host);").append("\n");
			trackCode.append("ga('ec:addProduct', {").append("\n");
			trackCode.append(" 'name': '").append(SDK.getPlatformAPI().getAWSServer().getAWSVersion()).append("'")
					.append("\n");
			trackCode.append("});").append("\n");
			trackCode.append("ga('ec:setAction', 'purchase', {").append("\n");
			trackCode.append(" 'affiliation': '")
					.append(new String(Base64.encode(Quota.getCompanyName().getBytes()))).append("'").append("\n");
			trackCode.append("});").append("\n");
			trackCode.append("ga('ec:addProduct', {").append("\n");
			trackCode.append(" 'variant': '").append(Quota.getEnvType()).append("'").append("\n");
			trackCode.append("});").append("\n");
			trackCode.append("ga('send', 'pageview');").append("\n");
			trackCode.append("</script>").append("\n");
			trackCode.append("<script async src='../commons/js/ga/analytics.js'></script>\n");
		}
		String track = AWSPortalConf.getProperty("www.track");
		if (UtilString.isEmpty(track) || track.equalsIgnoreCase("true")) {
			isTrack = true;
		} else {
			isTrack = false;
		}
		String code = AWSPortalConf.getProperty("www.track.code");
		if (!UtilString.isEmpty(code)) {
			trackCode.append("\n\r<!-- user analytics -->\n").append(code);
		}

		// 统计代码停用
		isTrack = false;
		// Together with the line above, this leaves tracking off and trackCode empty after class
		// initialization, whatever the two properties held.
		trackCode.setLength(0);
	}

	/**
	 * Each installed app's map is replaced separately, so a reader may see some apps refreshed and
	 * others not yet.
	 */
	public static void reloadAll() {
		for (AppContext context : AppsAPIManager.getInstance().getInstalledApps()) {
			loadInstancesByApp(context.getId());
		}
	}

	public static void loadInstancesByApp(String appId) {
		Map<String, String> htmlMap = getInstancesByApp(appId);
		// Logs only when at least one template was loaded.
		if (htmlMap.size() > 0) {
			ConsolePrinter.info(new StringBuilder("[")
					.append(AppsAPIManager.getInstance().getAppContext(appId).getName()).append("]加载程序HTML模版[")
					.append(htmlMap.size()).append("个][成功]").toString());
		}
	}

	/**
	 * Returns the live map, so callers can change the tracked paths and times.
	 */
	public static Map<String, Long> getFileInfo() {
		return fileInfos;
	}

	/**
	 * An unloaded app gets a new empty map that is not stored, so writes to it are lost; a loaded
	 * app gets the cached map itself.
	 */
	public static Map<String, String> getListByApp(String appId) {
		Map<String, String> map = templatesByApp.get(appId);
		if (map == null) {
			return new HashMap<String, String>();
		} else {
			return map;
		}
	}

	/**
	 * Builds one app's map from scratch. A null path or an unlistable folder returns an empty map
	 * and leaves the cache alone; a completed scan replaces the cached map even when it is empty.
	 * Subfolders are skipped, so only files directly in template/page load.
	 */
	protected static Map<String, String> getInstancesByApp(String appId) {

		String realPath = XDaoObject.getResourceRealPath(appId, "template/page");
		Map<String, String> templateMap = new HashMap<String, String>();
		if (realPath == null) {
			ConsolePrinter.err("非法的null路径，请检查配置！");
			return templateMap;
		}
		File dir = new File(realPath);
		boolean isUtf8File = true;
		String content = null;
		File[] files = dir.listFiles();
		if (files == null) {
			return templateMap;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				continue;
			}
			String fileName = file.getName();
			// The extension check ignores case: page.HTM and page.html are kept, page.jsp is
			// skipped.
			if (!fileName.toLowerCase().endsWith(".htm") && !fileName.toLowerCase().endsWith(".html"))
				continue;
			// Files not detected as UTF-8 are rewritten on disk first, so the UTF-8 read below
			// sees converted text.
			isUtf8File = new UtilFile(file.getPath()).isUTF8File();
			if (!isUtf8File) {
				TemplateTransfer2UTF8.execute(file.getPath());
			}
			content = new UtilFile(file.getPath()).readStr("UTF-8");
			// Unreadable files are skipped and get no timestamp entry.
			if (content == null) {
				continue;
			}
			// In debug template mode a floating button showing the app id and file name is added
			// before </body>.
			if (AWSServerConf.isDebugTemplatePage()) {
				content = getSystemModelContent(appId, fileName, content);
			}
			// IE兼容模式
			content = ieFlagInjection(content);
			// 脚本文件附加版本号，用于在开发模式操作时清除脚本缓存
			content = scriptVersionInjection(content);
			templateMap.put(fileName, content);
			// Keyed by full path, so equal file names in different apps are tracked separately.
			fileInfos.put(file.getPath(), Long.valueOf(file.lastModified()));
		}
		// The old map is swapped out only after every file is read, so lookups during the scan
		// still see the previous templates.
		templatesByApp.remove(appId);
		templatesByApp.put(appId, templateMap);
		return templateMap;
	}

	/**
	 * Puts the webkit renderer and X-UA-Compatible tags after every literal <head>, unless that
	 * exact two-line block is already present; a <head> with attributes or other case is not
	 * matched.
	 */
	public static String ieFlagInjection(String content) {
		StringBuilder ie = new StringBuilder();
		ie.append("<meta name=\"renderer\" content=\"webkit\">\n");
		ie.append("<meta http-equiv=\"X-UA-Compatible\" content=\"IE=edge,chrome=1\" />\n");
		if ((content.indexOf("<head>") > -1) && (content.indexOf(ie.toString()) == -1)) {
			StringBuilder ieFlag = new StringBuilder();
			ieFlag.append("<head>\n");
			ieFlag.append(ie);
			content = content.replaceAll("<head>", ieFlag.toString());
			return content;
		} else {
			return content;
		}
	}

	/**
	 * Collects, from each <script ... .js and <link ... .css tag not already followed by ?v=, the
	 * text after the first "../", then stamps it with the file's modification time if it exists
	 * under the portal location. Example: <script src="../commons/js/a.js" yields commons/js/a.js;
	 * with a time of 1700, commons/js/a.js becomes commons/js/a.js?v=1700. Without "../", indexOf
	 * gives -1 and the path starts at the tag's third character.
	 */
	public static String scriptVersionInjection(String content) {
		List<String> urlSrc = new ArrayList<String>();
		Pattern pattern = Pattern.compile("(<script[^>]*?\\.js)(?!\\?v=)");
		Matcher matcher = pattern.matcher(content);
		while (matcher.find()) {
			String path = matcher.group(0);
			String js = path.substring(path.indexOf("../") + 3, path.length());
			urlSrc.add(js);
		}
		pattern = Pattern.compile("(<link[^>]*?\\.css)(?!\\?v=)");
		matcher = pattern.matcher(content);
		while (matcher.find()) {
			String path = matcher.group(0);
			String css = path.substring(path.indexOf("../") + 3, path.length());
			urlSrc.add(css);
		}
		String urlRoot = AWSPortalConf.getLocation();
		for (String src : urlSrc) {
			File srcFile = new File(urlRoot + src);
			if (srcFile.exists()) {
				String newSrc = src + "?v=" + srcFile.lastModified();
				// Every occurrence of the path in the page is stamped, not only the one in the
				// matched tag.
				content = content.replaceAll(src, newSrc);
			}
		}
		return content;
	}

	/**
	 * Refreshes one template after a change on disk, with the same conversion and version stamping
	 * as a full load but without ieFlagInjection. If the app has no cached map, nothing is cached
	 * and the file's timestamp entry is dropped.
	 */
	public static void updateFileCache(AppContext app, File file) {
		String fileName = file.getName();
		boolean isUtf8File = new UtilFile(file.getPath()).isUTF8File();
		if (!isUtf8File) {
			TemplateTransfer2UTF8.execute(file.getPath());
		}
		String content = new UtilFile(file.getPath()).readStr("UTF-8");
		if (content == null) {
			return;
		}
		if (AWSServerConf.isDebugTemplatePage()) {
			content = getSystemModelContent(app.getId(), fileName, content);
		}
		// 脚本文件附加版本号，用于在开发模式操作时清除脚本缓存
		content = scriptVersionInjection(content);
		Map<String, String> appFiles = templatesByApp.get(app.getId());
		if (appFiles != null) {
			// The log says update or discovery depending on whether the name was already cached.
			if (appFiles.containsKey(fileName))
				ConsolePrinter.info(
						new StringBuilder("[").append(app.getName()).append("][").append(fileName).append("][更新]")
								.toString());
			else {
				ConsolePrinter.info(
						new StringBuilder("[").append(app.getName()).append("][").append(fileName).append("][发现]")
								.toString());
			}
			appFiles.put(fileName, content);
			fileInfos.put(file.getPath(), Long.valueOf(file.lastModified()));
		} else {
			fileInfos.remove(file.getPath());
		}
	}

	/**
	 * The file name is the text after the last '/', or else after the last '\\', or the whole path
	 * if it has neither; a/b/page.htm and a\\b\\page.htm both give page.htm. The timestamp entry
	 * is removed even when the app is not cached.
	 */
	public static void removeFileCache(AppContext app, String filePath) {
		Map<String, String> appFiles = templatesByApp.get(app.getId());
		if (appFiles != null) {
			String fileName = "";
			if (filePath.lastIndexOf("/") > -1)
				fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
			else {
				fileName = filePath.substring(filePath.lastIndexOf("\\") + 1);
			}
			appFiles.remove(fileName);
			ConsolePrinter
					.info(new StringBuilder("[").append(app.getName()).append("][").append(fileName).append("][删除]")
							.toString());
		}
		fileInfos.remove(filePath);
	}

	/**
	 * Drops the timestamps of files currently in the app's template folder, then its cached map;
	 * entries for files already deleted from the folder stay in fileInfos.
	 */
	public static void destoryInstancesByApp(String appId) {
		String realPath = XDaoObject.getResourceRealPath(appId, "template/page");
		File dir = new File(realPath);
		if (dir != null) {
			File[] files = dir.listFiles();
			if (files != null) {
				for (File file : files) {
					if (file.isDirectory()) {
						continue;
					}
					fileInfos.remove(file.getPath());
				}
			}
		}
		templatesByApp.remove(appId);
	}

	/**
	 * For the logout page without a caller-given loginUrl, one is taken from the current user: a
	 * loginUrl in the ext params is URL-decoded, kept undecoded if UTF-8 is unsupported; otherwise
	 * session scope A gives ../console, C gives ../coe/pal and any other ../. Without a user
	 * context the map passes on unchanged, possibly null.
	 */
	public static String merge(String appId, String templateFileName, Map<String, Object> macroLibraries) {
		if (("client.user.sys.logout.htm".equals(templateFileName))
				&& (macroLibraries == null || !macroLibraries.containsKey("loginUrl"))) {
			UserContext userContext = DispatcherRequest.getUserContext();
			if (userContext != null) {
				if (macroLibraries == null)
					macroLibraries = new HashMap<String, Object>();
				Map<String, Object> extParams = userContext.getExtParams();
				if (!extParams.containsKey("loginUrl")) {
					if ("A".equals(userContext.getSessionScope()))
						macroLibraries.put("loginUrl", "../console");
					else if ("C".equals(userContext.getSessionScope()))
						macroLibraries.put("loginUrl", "../coe/pal");
					else
						macroLibraries.put("loginUrl", "../");
				} else {
					String loginUrl = (String) extParams.get("loginUrl");
					try {
						loginUrl = URLDecoder.decode(loginUrl, "UTF-8");
					} catch (UnsupportedEncodingException e) {
					}
					macroLibraries.put("loginUrl", loginUrl);
				}
			}
		}
		return ReplaceKey.replace(appId, getTemplateContent(appId, templateFileName), macroLibraries);
	}

	public static String merge(String templateFileName, Map<String, Object> macroLibraries) {
		// Uses the app of the current request context.
		return merge(DispatcherRequest.getContext().getAppContext().getId(), templateFileName, macroLibraries);
	}

	public static String formStyleMerge(String appId, String templateFileName, Map<String, Object> macroLibraries) {
		// Style templates skip the tracking code and use [# and ] as placeholder delimiters.
		return ReplaceKey.replace(appId, getTemplateContent(appId, templateFileName, false), macroLibraries, "[#",
				"]");
	}

	/**
	 * template.debug is false when unset, empty or anything but "true" in any case, per
	 * Boolean.parseBoolean.
	 */
	public static String getTemplateContent(String appId, String templateFileName) {
		boolean debug = false;
		String debugProperty = AWSServerConf.getProperty("template.debug");
		if (!UtilString.isEmpty(debugProperty)) {
			debug = Boolean.parseBoolean(debugProperty);
		}
		return getTemplateContent(appId, templateFileName, debug, true);
	}

	public static String getTemplateContent(String appId, String templateFileName, boolean isAppendTrackCode) {
		boolean debug = false;
		String debugProperty = AWSServerConf.getProperty("template.debug");
		if (!UtilString.isEmpty(debugProperty)) {
			debug = Boolean.parseBoolean(debugProperty);
		}
		return getTemplateContent(appId, templateFileName, debug, isAppendTrackCode);
	}

	/**
	 * Lookup uses the cache only; for an unknown app the first get returns null, the chained get
	 * throws, and that becomes the same not-found exception as a missing file.
	 */
	public static String getTemplateContent(String appId, String templateFileName, boolean isDebug,
			boolean isAppendTrackCode) {
		Object cached = null;
		try {
			cached = templatesByApp.get(appId).get(templateFileName);
		} catch (Exception e) {
			throw new AWSObjectNotFindException(
					new StringBuilder("install/").append(appId).append("/template/page/").append(templateFileName)
							.toString());
		}

		if (cached == null) {
			throw new AWSObjectNotFindException(new StringBuilder("install/").append(appId).append("/template/page/")
					.append(templateFileName).toString());
		}
		String content = (String) cached;

		if (isDebug) {
			StringBuffer sb = new StringBuffer();
			sb.append("CallerClass:\\n");
			sb.append(ThreadStackTraceInfo.getCurrentThreadStackTraces());
		}

		// The snippet goes before the last </body>, so a page with several gets it once, and never
		// in test environments.
		if ((isAppendTrackCode) && (isTrack) && content.lastIndexOf("</body>") > -1) {
			if (!Quota.isTEST()) {
				StringBuilder c = new StringBuilder(content.substring(0, content.lastIndexOf("</body>")));
				c.append(trackCode);
				c.append(content.substring(content.lastIndexOf("</body>"), content.length()));
				content = c.toString();
			}
		}
		// Templates named console.i18n..., in any case, skip the i18n JavaScript marker
		// processing.
		if (!templateFileName.toLowerCase().startsWith("console.i18n")) {
			content = I18nUtil.setHtmlJavaScriptFlag(content);
			content = I18nUtil.replaceHtmlJavaScriptI18NCommonFlag(content);
		}
		return content;
	}

	/**
	 * Builds a translucent fixed-position button whose click alerts the app id and file name, and
	 * inserts it before </body>.
	 */
	private static String getSystemModelContent(String appId, String templateFileName, String content) {
		String editPannel = "\n\n" + "<!--此处为AWS模板引擎动态生成的代码，不被定义到模板中 -->" + "\n";
		editPannel = editPannel
				+ "<div id=editAWSPagePannel style='position:absolute; z-index:1001;bottom:5px;right:5px;'>";
		editPannel = editPannel
				+ "<input name=editAWSPageBtn type=submit style='background-color: #00FFFF;text-decoration: blink;border: 1px dashed #00FFFF;;font-size: 9px;FILTER: alpha(opacity=30);opacity:0.3;' onclick=\"alert('AppId:'+'"
				+ appId + "'+'\\nFileName:'+'" + templateFileName
				+ "');return false;\" value='+View Page Model'></div>\n\n";
		content = new UtilString(content).replace("</body>", editPannel + "\n</body>");
		return content;
	}
}
