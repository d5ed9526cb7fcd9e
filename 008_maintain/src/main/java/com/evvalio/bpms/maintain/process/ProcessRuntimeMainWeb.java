package com.evvalio.bpms.maintain.process;
import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.iox.cache.IoXCache;
import com.evvalio.bpms.commons.iox.model.IoXModel;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.maintain.plugin.PRMActionExtendsInterface;
import com.evvalio.bpms.maintain.plugin.PRMActionExtendsManager;
import com.evvalio.bpms.maintain.plugin.PRMActionExtendsPluginProfile;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.AppAPI;
import com.evvalio.sdk.local.api.TaskQueryAPI;
import com.evvalio.sdk.local.api.util.SADUtil;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the process runtime maintenance console pages. Each page fills a macro map, always
 * including the session flag under "sid", and merges it with a _bpm.platform template.
 */
public class ProcessRuntimeMainWeb extends ActionWeb {

    public final static String REQUEST_TYPE_ROOT = "root";
    public final static String REQUEST_TYPE_APP = "BMApp";
    public final static String REQUEST_TYPE_CATEGORY = "BMCategory";
    public final static String REQUEST_TYPE_PROCESSGROUP = "BMPDGroup";
    public final static String REQUEST_TYPE_PROCESSDEF = "BMPD";
    public final static String REQUEST_TYPE_PROCESS_DEFVERSION = "BMPDV";
    public final static String REQUEST_TYPE_TASK = "BMTask";
    public final static String PRM_MIGRATE_APPID = "com.evvalio.apps.prm.migrate";
    public final static String PRM_REMOVE_APPID = "com.evvalio.apps.prm.remove";
    public final static String PRM_SAD_APPID = "com.evvalio.apps.addons.sad";
    public final static String Super_Man_APPID = "com.evvalio.apps.addons.superman";

    public final static String PROCESS_INST_ID = "processInstId";
    public final static String TASK_INST_ID = "taskInstId";
    public final static String ADDONS_IOX_APPID = "com.evvalio.apps.addons.iox";

    public ProcessRuntimeMainWeb(UserContext me) {
        super(me);
    }

    /**
     * 模版-Portal视窗
     */
    public String getPortal(String openType) {
        Map<String, Object> macroLibraries = new HashMap<String, Object>();
        macroLibraries.put("sid", super.getSIDFlag());
        // A missing or empty property keeps the default true. Any other value goes through
        // Boolean.valueOf, so only "true" (in any case) keeps it on and everything else turns it
        // off.
        String isProcessListShowDWStr = SDK.getAppAPI().getProperty("_bpm.platform", "isProcessListShowDW");
        boolean isProcessListShowDW = true;
        if (!UtilString.isEmpty(isProcessListShowDWStr)) isProcessListShowDW = Boolean.valueOf(isProcessListShowDWStr);
        macroLibraries.put("isProcessListShowDW", isProcessListShowDW);
        macroLibraries.put("openType", openType);
        return HtmlPageTemplate.merge("_bpm.platform", "console.prm.portal.htm", macroLibraries);
    }

    /**
     * 模版-主页面
     */
    public String getMain(String appId) {
        Map<String, Object> macroLibraries = new HashMap<String, Object>();
        macroLibraries.put("sid", super.getSIDFlag());
        // claimCount is always 0 in this map. The real count comes from getClaimInstCount.
        macroLibraries.put("claimCount", 0);
        macroLibraries.put("appId", appId);
        boolean hasActiveBPA = false;
        AppAPI appApi = SDK.getAppAPI();
        AppContext appContext = appApi.getAppContext("com.evvalio.apps.coe.bpa");
        // Only the existence of an app context is checked here, not whether that app is installed
        // and active as for the extension tabs.
        if (appContext != null) hasActiveBPA = true;
        macroLibraries.put("hasActiveBPA", hasActiveBPA);

        getExtensionList(macroLibraries);
        return HtmlPageTemplate.merge("_bpm.platform", "console.prm.main.htm", macroLibraries);

    }

    /**
     * Fills the extension-tab macros for the main page: the tab list as a JSON array, the name of
     * the first tab, and marker values for the migrate and remove apps.
     */
    private void getExtensionList(Map<String, Object> macroLibraries) {
        String extensionIframe = "";
        String firstAppName = "";
        String migrateApp = "";
        String removeApp = "";
        int i = 0;
        JSONArray arr = new JSONArray();
        // An extension is listed only when its app is both installed and active. Each entry gives
        // the page its tab index and home command.
        if (AppsAPIManager.getInstance().isInstalled(PRM_MIGRATE_APPID) && AppsAPIManager.getInstance().isActive(PRM_MIGRATE_APPID)) {
            i++;
            firstAppName = "migrate";
            migrateApp = "migrateApp";
            AppContext app = SDK.getAppAPI().getAppContext(PRM_MIGRATE_APPID);
            JSONObject obj = new JSONObject();
            obj.put("appId", app.getId());
            obj.put("appName", app.getName());
            obj.put("index", "nav-tab-migrate");
            obj.put("homeCmd", "cmd=com.evvalio.apps.prm.migrate.main");
            arr.add(obj);
        }
        if (AppsAPIManager.getInstance().isInstalled(PRM_REMOVE_APPID) && AppsAPIManager.getInstance().isActive(PRM_REMOVE_APPID)) {
            i++;
            // The remove tab becomes the first tab only when migrate was not added before it. The
            // checks run migrate first, so with both apps active firstAppName stays "migrate".
            firstAppName = (firstAppName == "") ? "remove" : firstAppName;
            removeApp = "removeApp";
            AppContext app = SDK.getAppAPI().getAppContext(PRM_REMOVE_APPID);
            JSONObject obj = new JSONObject();
            obj.put("appId", app.getId());
            obj.put("appName", app.getName());
            obj.put("index", "nav-tab-remove");
            obj.put("homeCmd", "cmd=com.evvalio.apps.prm.remove.main");
            arr.add(obj);
        }
        // The shared iframe is emitted only if at least one extension tab was added. With none,
        // extensionIframe stays empty and extensionList is "[]".
        if (i > 0) {
            extensionIframe = "<iframe index='nav-tab-extension_inst' id='extInstFrame' name='extInstFrame' style='width:100%;height:100%;' class='awsui-layout-iframe'></iframe>";
        }

        macroLibraries.put("extensionIframe", extensionIframe);
        macroLibraries.put("extensionList", arr.toString());
        macroLibraries.put("migrateApp", migrateApp);
        macroLibraries.put("removeApp", removeApp);
        macroLibraries.put("firstAppName", firstAppName);
    }

    /**
     * Counts the tasks matched by the claim query for this app, request type and param, with "[]"
     * passed as the fourth argument.
     */
    public long getClaimInstCount(String appId, String requestType, String param) {
        TaskQueryAPI taskQueryAPI = getClaimInstanceQuery(appId, requestType, param, "[]");
        return taskQueryAPI.count();
    }

    public String getHome(String appId) {
        Map<String, Object> macroLibraries = new HashMap<String, Object>();
        macroLibraries.put("sid", super.getSIDFlag());
        macroLibraries.put("appId", appId);
        String isStatShowDWStr = SDK.getAppAPI().getProperty("_bpm.platform", "isStatShowDW");
        boolean isStatShowDW = true;
        if (!UtilString.isEmpty(isStatShowDWStr)) isStatShowDW = Boolean.valueOf(isStatShowDWStr);
        macroLibraries.put("isStatShowDW", isStatShowDW);

        return HtmlPageTemplate.merge("_bpm.platform", "console.prm.home.htm", macroLibraries);
    }

    /**
     * 模版-流程实例列表
     */
    public String getProcessInst() {
        Map<String, Object> macroLibraries = new HashMap<String, Object>();
        macroLibraries.put("sid", super.getSIDFlag());
        getadvanceMap(macroLibraries, 0);
        StringBuilder htmlScript = new StringBuilder();
        List<PRMActionExtendsPluginProfile> list = PRMActionExtendsManager.getList();
        for (PRMActionExtendsPluginProfile prmActionExtendsPluginProfile : list) {
            String scope = prmActionExtendsPluginProfile.getScope();
            // Only plugins scoped "all" or "process" contribute script here. Null script is
            // skipped, and the rest are appended in list order.
            if (!scope.equals("all") && !scope.equals("process")) continue;
            PRMActionExtendsInterface object = PRMActionExtendsManager.getObject(prmActionExtendsPluginProfile.getClazzName(), prmActionExtendsPluginProfile.getId());
            if (object.initHtmlJavaScript() != null)
                htmlScript.append(object.initHtmlJavaScript());
        }
        macroLibraries.put("htmlScript", htmlScript.toString());
        return HtmlPageTemplate.merge("_bpm.platform", "console.prm.process.inst.list.htm", macroLibraries);
    }

    /**
     * 模版-任务实例列表
     */
    public String getTaskInst() {
        Map<String, Object> macroLibraries = new HashMap<String, Object>();
        macroLibraries.put("sid", super.getSIDFlag());
        getadvanceMap(macroLibraries, 1);
        StringBuilder htmlScript = new StringBuilder();
        List<PRMActionExtendsPluginProfile> list = PRMActionExtendsManager.getList();
        for (PRMActionExtendsPluginProfile prmActionExtendsPluginProfile : list) {
            String scope = prmActionExtendsPluginProfile.getScope();
            // Only plugins scoped "all" or "task" contribute script here. Null script is skipped,
            // and the rest are appended in list order.
            if (!scope.equals("all") && !scope.equals("task")) continue;
            PRMActionExtendsInterface object = PRMActionExtendsManager.getObject(prmActionExtendsPluginProfile.getClazzName(), prmActionExtendsPluginProfile.getId());
            if (object.initHtmlJavaScript() != null)
                htmlScript.append(object.initHtmlJavaScript());
        }
        macroLibraries.put("htmlScript", htmlScript.toString());
        return HtmlPageTemplate.merge("_bpm.platform", "console.prm.task.inst.list.htm", macroLibraries);
    }

    /**
     * useType is 0 for the process instance list, 1 for the task list and -1 for the claim list,
     * and is handed on to SADUtil.setTemplate. The four captions are always set. Each option
     * string stays empty when its type is disabled.
     */
    private void getadvanceMap(Map<String, Object> macroLibraries, int useType) {
        // Boolean.parseBoolean gives false for a missing or unrecognised value, so each IoX filter
        // stays off unless its property is "true". This is unlike the display flags in getPortal
        // and getHome, which default to on.
        boolean isIOBD = Boolean.parseBoolean(SDK.getAppAPI().getProperty(ADDONS_IOX_APPID, "isIOBD"));
        boolean isIOR = Boolean.parseBoolean(SDK.getAppAPI().getProperty(ADDONS_IOX_APPID, "isIOR"));
        boolean isIOS = Boolean.parseBoolean(SDK.getAppAPI().getProperty(ADDONS_IOX_APPID, "isIOS"));
        boolean isIOC = Boolean.parseBoolean(SDK.getAppAPI().getProperty(ADDONS_IOX_APPID, "isIOC"));
        macroLibraries.put("isIOBD", isIOBD);
        macroLibraries.put("isIOR", isIOR);
        macroLibraries.put("isIOS", isIOS);
        macroLibraries.put("isIOC", isIOC);

        StringBuffer iobd = new StringBuffer();
        if (isIOBD) {
            // The return value is not used. The call stays ahead of each getListOfType lookup.
            IoXCache.getCache();
            List<IoXModel> iobdList = IoXCache.getListOfType("IOBD");
            for (IoXModel ioXModel : iobdList) {
                // The localized label has ', > and < replaced with entities before it goes into
                // the option text. These characters carry no regex meaning, so replaceAll treats
                // them literally.
                iobd.append("<option value=\"" + ioXModel.getId() + "\">" + I18nRes.findValue(ADDONS_IOX_APPID, super.getContext().getLanguage(), ioXModel.getId())
                        .replaceAll("'", "&apos;").replaceAll(">", "&gt;").replaceAll("<", "&lt;") + "</option>");
            }
        }
        StringBuffer ioc = new StringBuffer();
        if (isIOC) {
            IoXCache.getCache();
            List<IoXModel> iocList = IoXCache.getListOfType("IOC");
            for (IoXModel ioXModel : iocList) {
                ioc.append("<option value=\"" + ioXModel.getId() + "\">" + I18nRes.findValue(ADDONS_IOX_APPID, super.getContext().getLanguage(), ioXModel.getId())
                        .replaceAll("'", "&apos;").replaceAll(">", "&gt;").replaceAll("<", "&lt;") + "</option>");
            }
        }
        StringBuffer ior = new StringBuffer();
        if (isIOR) {
            IoXCache.getCache();
            List<IoXModel> iorList = IoXCache.getListOfType("IOR");
            for (IoXModel ioXModel : iorList) {
                ior.append("<option value=\"" + ioXModel.getId() + "\">" + I18nRes.findValue(ADDONS_IOX_APPID, super.getContext().getLanguage(), ioXModel.getId())
                        .replaceAll("'", "&apos;").replaceAll(">", "&gt;").replaceAll("<", "&lt;") + "</option>");
            }
        }
        StringBuffer ios = new StringBuffer();
        if (isIOS) {
            IoXCache.getCache();
            List<IoXModel> iosdList = IoXCache.getListOfType("IOS");
            for (IoXModel ioXModel : iosdList) {
                ios.append("<option value=\"" + ioXModel.getId() + "\">" + I18nRes.findValue(ADDONS_IOX_APPID, super.getContext().getLanguage(), ioXModel.getId())
                        .replaceAll("'", "&apos;").replaceAll(">", "&gt;").replaceAll("<", "&lt;") + "</option>");
            }
        }
        macroLibraries.put("iobdN", I18nRes.findValue(ADDONS_IOX_APPID, super.getContext().getLanguage(), "IOBD"));
        macroLibraries.put("iocN", I18nRes.findValue(ADDONS_IOX_APPID, super.getContext().getLanguage(), "IOC"));
        macroLibraries.put("iorN", I18nRes.findValue(ADDONS_IOX_APPID, super.getContext().getLanguage(), "IOR"));
        macroLibraries.put("iosN", I18nRes.findValue(ADDONS_IOX_APPID, super.getContext().getLanguage(), "IOS"));
        macroLibraries.put("iobd", iobd.toString());
        macroLibraries.put("ioc", ioc.toString());
        macroLibraries.put("ior", ior.toString());
        macroLibraries.put("ios", ios.toString());
        SADUtil.setTemplate(macroLibraries, useType);
    }

    /**
     * 模版-用户待认领任务
     */

    public String getClaimInst() {
        Map<String, Object> macroLibraries = new HashMap<String, Object>();
        macroLibraries.put("sid", super.getSIDFlag());
        getadvanceMap(macroLibraries, -1);
        return HtmlPageTemplate.merge("_bpm.platform", "console.prm.userclaimtask.inst.list.htm", macroLibraries);
    }

}
