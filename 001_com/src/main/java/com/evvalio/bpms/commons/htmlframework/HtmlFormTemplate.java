/*
 * Keeps an in-memory cache of each app's HTML form templates from its template/form folder and
 * builds form HTML from them. The _appTemplates map holds processed content per app and file name,
 * and _fileInfo holds each loaded file's last-modified time by full path. A reload fills both
 * maps, the single-file update and remove methods keep them in sync one file at a time, and merge
 * reads cached content through getTemplateContent before replacing [# ] markers.
 */
package com.evvalio.bpms.commons.htmlframework;

import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.apps.lifecycle.log.AppsLogger;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.commons.mvc.dao.XDaoObject;
import com.evvalio.bpms.form.design.cache.FormCache;
import com.evvalio.bpms.form.design.model.FormModel;
import com.evvalio.bpms.form.engine.FormEngineContext;
import com.evvalio.bpms.util.ConsolePrinter;
import com.evvalio.bpms.util.UtilFile;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nUtil;
import com.evvalio.sdk.local.SDK;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HtmlFormTemplate {

    /**
     * App id to a map from template file name (such as "Order.html") to its processed content;
     * concurrent because scanner threads and request threads both reach it.
     */
    private static Map<String, Map<String, String>> _appTemplates = new ConcurrentHashMap<>();

    /**
     * Full file path to the lastModified time seen at load; shared across all apps, so removal
     * goes by path rather than by app.
     */
    private static Map<String, Long> _fileInfo = new ConcurrentHashMap<>();

    public static void reloadAll() {
        for (AppContext context : AppsAPIManager.getInstance().getInstalledApps()) {
            loadInstancesByApp(context.getId());
        }
    }

    public static void loadInstancesByApp(String appId) {
        // 分应用加载内存
        Map<String, String> htmlMap = getInstancesByApp(appId);
        if (htmlMap.size() > 0) {
            ConsolePrinter.info("[" + AppsAPIManager.getInstance().getAppContext(appId).getName() + "]加载表单HTML模版[" + htmlMap.size() + "个][成功]");
        }
    }

    public static Map<String, Long> getFileInfo() {
        return _fileInfo;
    }

    /**
     * An absent app gets a fresh empty map that is not stored, so puts on it are lost.
     */
    public static Map<String, String> getListByApp(String appId) {
        Map<String, String> map = _appTemplates.get(appId);
        if (map == null) {
            map = new HashMap<>();
        }
        return map;
    }

    /**
     * Scans template/form and rebuilds this app's whole cache; a null path returns an empty map
     * and leaves the cache untouched, while an unreadable or missing folder caches an empty map.
     */
    public static Map<String, String> getInstancesByApp(String appId) {
        String realPath = XDaoObject.getResourceRealPath(appId, "template/form");
        Map<String, String> templateMap = new HashMap<>();
        if (realPath == null) {
            System.err.println("非法的null路径，请检查配置！");
            return templateMap;
        }
        File dir = new File(realPath);
        File[] files = dir.listFiles();
        if (files == null) {
            _appTemplates.put(appId, templateMap);
            return templateMap;
        }
        for (File file : files) {
            // Only plain files ending in .htm or .html in any case are read; subfolders are not
            // searched.
            if (!file.isDirectory()) {
                String fileName = file.getName();
                if (fileName.toLowerCase().endsWith(".htm") || fileName.toLowerCase().endsWith(".html")) {
                    boolean isUtf8 = new UtilFile(file.getPath()).isUTF8File();
                    // Conversion runs before the read so that readStr("UTF-8") decodes the text
                    // correctly.
                    if (!isUtf8) {
                        // 转码为UTF-8
                        TemplateTransfer2UTF8.execute(file.getPath());
                    }
                    String content = new UtilFile(file.getPath()).readStr("UTF-8");
                    if (content != null) {
                        content = initContent(content, appId);
                        content = HtmlPageTemplate.ieFlagInjection(content);
                        content = HtmlPageTemplate.scriptVersionInjection(content);
                        templateMap.put(fileName, content);
                        _fileInfo.put(file.getPath(), file.lastModified());
                    }
                }
            }
        }
        // The new map replaces the old one wholesale, so templates whose files are gone drop out
        // of the name map.
        _appTemplates.remove(appId);
        _appTemplates.put(appId, templateMap);
        return templateMap;
    }

    /**
     * Re-reads one changed or new file and stores it only when its content differs from what
     * getTemplateContent returns now.
     */
    public static void updateFileCache(AppContext app, File file) {
        String fileName = file.getName();
        boolean isUtf8 = new UtilFile(file.getPath()).isUTF8File();
        if (!isUtf8) {
            // 转码为UTF-8
            TemplateTransfer2UTF8.execute(file.getPath());
        }
        String content = new UtilFile(file.getPath()).readStr("UTF-8");
        if (content == null) {
            return;
        }
        content = initContent(content, app.getId());
        content = HtmlPageTemplate.scriptVersionInjection(content);
        Map<String, String> appFiles = _appTemplates.get(app.getId());
        // For a file not yet cached this is the not-found page, so the comparison never matches
        // and the file gets added.
        String oldContent = getTemplateContent(app.getId(), fileName);
        if (!oldContent.equals(content)) {
            if (appFiles != null) {
                if (appFiles.containsKey(fileName)) {
                    // 说明是更新
                    ConsolePrinter.info("[" + app.getName() + "][" + fileName + "][更新]");
                } else {
                    // 发现新页面
                    ConsolePrinter.info("[" + app.getName() + "][" + fileName + "][发现]");
                }
                appFiles.put(fileName, content);
                _fileInfo.put(file.getPath(), file.lastModified());
            } else {
                // 可能是删除
                _fileInfo.remove(file.getPath());
            }
        }
    }

    /**
     * The cache key is the text after the last "/" or, failing that, the last "\"; e.g.
     * "a/b/Order.html" gives "Order.html", and a path with neither separator is used whole.
     */
    public static void removeFileCache(AppContext app, String filePath) {
        Map<String, String> appFiles = _appTemplates.get(app.getId());
        if (appFiles != null) {
            String fileName = "";
            // 判断用哪个分割符
            if (filePath.lastIndexOf("/") > -1) {
                fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
            } else {
                fileName = filePath.substring(filePath.lastIndexOf("\\") + 1);
            }

            appFiles.remove(fileName);
            ConsolePrinter.info("[" + app.getName() + "][" + fileName + "][删除]");
        }
        // Runs even when the app has no map, so the stale timestamp never triggers another
        // removal.
        _fileInfo.remove(filePath);

    }

    /**
     * Drops the timestamps of every plain file now in the folder, then the app's whole template
     * map.
     */
    public static void destoryInstancesByApp(String appId) {
        String realPath = XDaoObject.getResourceRealPath(appId, "template/form");
        File dir = new File(realPath);
        if (dir != null) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (!file.isDirectory()) {
                        _fileInfo.remove(file.getPath());
                    }
                }
            }
        }
        _appTemplates.remove(appId);
    }

    /**
     * The pattern "<body.*>" is greedy within one line, so the markers go after the last ">" on
     * the line where the body tag opens.
     */
    public static String merge(String appId, String templateFileName, Map<String, Object> macroLibraries,
            FormEngineContext ctx) {
        String tpl = getTemplateContent(appId, templateFileName);
        // 插入标签
        tpl = tpl.replaceAll("<body.*>", "$0\n[#AWSToolbar]");
        if (ctx != null) {
            // Any existing [#AWSUIImport] is removed first, so after reinsertion just below the
            // body tag it appears only once.
            tpl = tpl.replaceAll("\\[#AWSUIImport\\]", "");
            tpl = tpl.replaceAll("<body.*>", "$0\n[#AWSImportJS]\n[#AWSUIImport]");
            tpl = SDK.getRuleAPI().executeAtScript(tpl, ctx);
        }
        // The final flag is true only when a form engine context is given.
        String formHtml = ReplaceKey.replace(appId, tpl, macroLibraries, "[#", "]", ctx != null);
        // 当构造的Html超过1M时输出告警信息
        long warnSize = 1024 * 1024;
        if (formHtml.length() > warnSize) {
            AppsLogger.warn(SDK.getAppAPI().getAppContext(appId),
                    "表单[" + templateFileName + "]构造的Html超过1M（" + formHtml.length() + "字节），可能影响网络用户体验，建议调整设计");
        }
        return formHtml;
    }

    /**
     * A missing template gives a not-found page instead of null, so callers can always use the
     * result as HTML.
     */
    public static String getTemplateContent(String appId, String templateFileName) {
        Object cached = getListByApp(appId).get(templateFileName);
        if (cached == null){
            return AlertWindow.getNotFoundMessagePage("Not find this html file", appId + "[" + templateFileName + "]");
        }
        String content = (String) cached;
        // Names starting with "console.i18n" in any case skip the i18n flag rewriting and come
        // back exactly as cached.
        if (!templateFileName.toLowerCase().startsWith("console.i18n")) {
            content = I18nUtil.setHtmlJavaScriptFlag(content);
            content = I18nUtil.replaceHtmlJavaScriptI18NCommonFlag(content);
        }
        return content;
    }

    public static List<String> getTemplateFileNames(String appId) {
        Map<String, String> appFiles = _appTemplates.get(appId);
        List<String> fileNameList = new ArrayList<>();
        if (appFiles != null) {
            for (String fileName : appFiles.keySet()) {
                fileNameList.add(fileName);
            }
            return fileNameList;
        }
        return fileNameList;
    }

    /**
     * Lists templates of ACTIVE apps only, each as "fileName|appId"; e.g. "Order.html" with no
     * form model titled "Order" gives "Order.html|_bpm.platform".
     */
    public static List<String> getTemplateFileNames() {
        List<String> fileNameList = new ArrayList<>();
        List<AppContext> apps = AppsAPIManager.getInstance().getInstalledApps();
        for (AppContext appContext : apps) {
            if (appContext.getRuntimeState().equals("ACTIVE")) {
                Map<String, String> appFiles = _appTemplates.get(appContext.getId());
                if (appFiles != null) {
                    for (String fileName : appFiles.keySet()) {
                        // The title is the text before the first ".htm" (any case), e.g. "Order.html"
                        // gives "Order".
                        String title = fileName.substring(0, fileName.toLowerCase().indexOf(".htm"));
                        FormModel model = FormCache.getInstance().getModelByTitle(appContext.getId(), title);
                        String targetAppId = "_bpm.platform";
                        if (model != null) {
                            targetAppId = model.getAppId();
                        }
                        fileNameList.add(fileName + "|" + targetAppId);
                    }
                }
            }
        }
        return fileNameList;
    }

    /**
     * Only the exact text "<title>[#TITLE]</title>" is rewritten; other title forms pass
     * unchanged.
     */
    private static String initContent(String content, String appId) {
        // 替换<title>[#TITLE]</title> 为<title>[#%AWS_FORM_TITLE%]</title>
        if (content.indexOf("<title>[#TITLE]</title>") > -1) {
            // 替换处理
            content = new UtilString(content).replace("<title>[#TITLE]</title>", "<title>[#%AWS_FORM_TITLE%]</title>");
        }
        return content;
    }

}
