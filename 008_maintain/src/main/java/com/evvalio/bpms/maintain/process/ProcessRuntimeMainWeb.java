/*
 * Drives the runtime maintenance console for process and task instances. Tree requests carry a
 * node type (root, BMApp, BMCategory, BMPDGroup, BMPD, BMPDV, BMTask), and getPRMTreeJsonData
 * writes that type into every node it emits. List requests send the same type back as requestType,
 * together with a JSON array of {name, value} filters. getProcessQuery, getClaimInstanceQuery or
 * getTaskQuery turn both into an SDK query. The list methods render each result as an HTML table
 * row, using shared helpers for the tooltip title and for the operation links. Those links post
 * back to the action methods, most of which call the process or task API and then write an audit
 * entry.
 */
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
import com.evvalio.apps.AppPlatformConfig;
import com.evvalio.apps.resource.AppTeam;
import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.cache.util.ProcessDefUtil;
import com.evvalio.bpms.bpmn.engine.cache.util.ProcessDefVersionUtil;
import com.evvalio.bpms.bpmn.engine.model.def.ActivityModel;
import com.evvalio.bpms.bpmn.engine.model.def.BusinessRuleTaskModel;
import com.evvalio.bpms.bpmn.engine.model.def.CallActivityModel;
import com.evvalio.bpms.bpmn.engine.model.def.EventDefModel;
import com.evvalio.bpms.bpmn.engine.model.def.EventModel;
import com.evvalio.bpms.bpmn.engine.model.def.IntermediateCatchEventModel;
import com.evvalio.bpms.bpmn.engine.model.def.IntermediateThrowEventModel;
import com.evvalio.bpms.bpmn.engine.model.def.ManualTaskModel;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.def.ReceiveTaskModel;
import com.evvalio.bpms.bpmn.engine.model.def.ScriptTaskModel;
import com.evvalio.bpms.bpmn.engine.model.def.SendTaskModel;
import com.evvalio.bpms.bpmn.engine.model.def.ServiceTaskModel;
import com.evvalio.bpms.bpmn.engine.model.def.TimerEventDefModel;
import com.evvalio.bpms.bpmn.engine.model.def.UserTaskModel;
import com.evvalio.bpms.commons.amc.AMCAPIManager;
import com.evvalio.bpms.commons.security.high.HighSecurity;
import com.evvalio.bpms.commons.security.mgtgrade.util.GradeSecurityUtil;
import com.evvalio.bpms.dw.design.cache.DWCache;
import com.evvalio.bpms.dw.exec.config.ConfigUtil;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import org.apache.commons.lang.ArrayUtils;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.query.Query;
import com.evvalio.bpms.maintain.process.util.ProcessRuntimeUtil;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.util.Html;
import com.evvalio.bpms.util.UtilJson;
import com.evvalio.sdk.local.api.HistoryTaskQueryAPI;
import com.evvalio.sdk.local.api.ProcessQueryAPI;
import com.alibaba.fastjson.JSON;
import com.evvalio.bpms.bpmn.engine.core.helper.SubProcessInstanceUtil;
import com.evvalio.bpms.bpmn.engine.model.def.BoundaryEventModel;
import com.evvalio.bpms.bpmn.engine.model.def.StartEventModel;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import com.evvalio.bpms.bpmn.engine.dao.ProcessRuntimeDaoFactory;
import com.evvalio.bpms.bpmn.engine.model.run.TaskCommentModel;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.HistoryTaskInstance;
import com.evvalio.bpms.server.DispatcherRequest;
import com.evvalio.bpms.bpmn.engine.core.behavior.CallActivityBehavior;
import com.evvalio.bpms.bpmn.engine.model.def.EndEventModel;
import com.evvalio.bpms.bpmn.engine.model.def.SequenceFlowModel;
import com.evvalio.bpms.bpmn.modeler.util.CallActivityUtil;
import com.evvalio.bpms.bpmn.engine.ProcessAPIManager;
import com.evvalio.bpms.bpmn.engine.cache.util.UserTaskDefUtil;
import com.evvalio.bpms.server.conf.server.AWSServerConf;
import com.evvalio.bpms.util.UtilDate;
import java.util.Date;
import com.evvalio.bpms.bpmn.engine.TaskAPIManager;
import com.evvalio.bpms.commons.security.logging.model.Level;
import com.evvalio.bpms.bpmn.engine.JobAPIManager;
import com.evvalio.bpms.bpmn.engine.core.BPMEngineFactory;
import com.evvalio.bpms.bpmn.engine.core.BehaviorController;
import com.evvalio.bpms.bpmn.engine.core.behavior.TimerCatchEventBehavior;
import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionTrack;
import com.evvalio.bpms.bpmn.engine.core.delegate.ServiceTaskBehaviorInterface;
import com.evvalio.bpms.bpmn.engine.core.delegate.TaskBehaviorContext;
import com.evvalio.bpms.bpmn.engine.core.helper.EventSubscriptionUtil;
import com.evvalio.bpms.bpmn.engine.model.def.CatchEventModel;
import com.evvalio.bpms.bpmn.engine.model.run.ProcessInstanceModel;
import com.evvalio.bpms.commons.log.auditing.constant.AuditConst;
import com.evvalio.bpms.commons.log.auditing.model.LogModel;
import com.evvalio.bpms.schedule.AWSScheduleEngine;
import com.evvalio.bpms.schedule.web.ScheduleDesignWeb;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import org.quartz.SimpleTrigger;
import org.quartz.Trigger;
import com.evvalio.bpms.bpmn.engine.core.behavior.SequenceFlowBehavior;
import com.evvalio.bpms.bpmn.engine.listener.ValueListenerInterface;
import com.evvalio.bpms.bpmn.engine.model.def.GatewayModel;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessNode;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.exception.AWSEngineException;
import com.evvalio.bpms.bpmn.engine.model.run.TaskMIDModel;
import com.evvalio.bpms.server.SSOUtil;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.exception.AWSIllegalArgumentException;
import com.evvalio.exception.AWSObjectNotFindException;
import com.evvalio.exception.ExceptionUtil;
import java.sql.Connection;
import org.apache.commons.lang3.StringUtils;

/**
 * Builds the process runtime maintenance console pages. Each page fills a macro map, always
 * including the session flag under "sid", and merges it with a _bpm.platform template.
 * It also answers the console's data requests (the process tree, instance and task lists with
 * their titles and tooltips), and runs the maintenance actions on running process and task
 * instances; each change that succeeds writes a "prm" audit entry with the caller's UID and IP.
 */
public class ProcessRuntimeMainWeb extends ActionWeb {

    /**
     * These node types are plain strings shared by both sides: getPRMTreeJsonData writes them as
     * each node's type field, and the list methods receive them back as requestType to choose how
     * to scope a query. The methods below compare requestType against the same text written as
     * literals, so these values and those literals have to stay equal.
     */
    public final static String REQUEST_TYPE_ROOT = "root";
    public final static String REQUEST_TYPE_APP = "BMApp";
    public final static String REQUEST_TYPE_CATEGORY = "BMCategory";
    public final static String REQUEST_TYPE_PROCESSGROUP = "BMPDGroup";
    public final static String REQUEST_TYPE_PROCESSDEF = "BMPD";
    public final static String REQUEST_TYPE_PROCESS_DEFVERSION = "BMPDV";
    public final static String REQUEST_TYPE_TASK = "BMTask";
    /**
     * Extension apps for the migrate and remove tabs; getExtensionList only adds a tab for one of
     * them when it is both installed and active.
     */
    public final static String PRM_MIGRATE_APPID = "com.evvalio.apps.prm.migrate";
    public final static String PRM_REMOVE_APPID = "com.evvalio.apps.prm.remove";
    public final static String PRM_SAD_APPID = "com.evvalio.apps.addons.sad";
    public final static String Super_Man_APPID = "com.evvalio.apps.addons.superman";

    public final static String PROCESS_INST_ID = "processInstId";
    public final static String TASK_INST_ID = "taskInstId";
    /**
     * The IoX add-on whose boolean properties isIOBD, isIOR, isIOS and isIOC turn on the extra
     * filter dropdowns in getadvanceMap, and whose i18n bundle supplies the dropdown labels.
     */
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
        // A missing or empty property leaves the flag true. Any other text goes through
        // Boolean.valueOf, so only "true" in any letter case keeps it on, and a value such as
        // "yes" or "1" turns it off.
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
        // The page always receives 0 here; getClaimInstCount is the method that counts claimable
        // tasks for a node.
        macroLibraries.put("claimCount", 0);
        macroLibraries.put("appId", appId);
        boolean hasActiveBPA = false;
        AppAPI appApi = SDK.getAppAPI();
        // Only the presence of the BPA app context is tested, not whether that app is running.
        AppContext appContext = appApi.getAppContext("com.evvalio.apps.coe.bpa");
        if (appContext != null) hasActiveBPA = true;
        macroLibraries.put("hasActiveBPA", hasActiveBPA);

        // Adds the extension tab keys the main template reads; every key is set even when no
        // extension is available, so none of them is ever absent from the map.
        getExtensionList(macroLibraries);
        return HtmlPageTemplate.merge("_bpm.platform", "console.prm.main.htm", macroLibraries);

    }

    /**
     * Checks the migrate app first and the remove app second. Each one that is installed and
     * active adds a tab descriptor (id, name, tab index, home command) to extensionList and sets
     * its own marker key; firstAppName names the first tab found. For example, with only the
     * remove app active, extensionList holds one entry, removeApp is "removeApp", migrateApp is
     * empty and firstAppName is "remove".
     */
    private void getExtensionList(Map<String, Object> macroLibraries) {
        String extensionIframe = "";
        String firstAppName = "";
        String migrateApp = "";
        String removeApp = "";
        int i = 0;
        JSONArray arr = new JSONArray();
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
            // Keeps "migrate" when the migrate block already ran; otherwise the remove tab becomes
            // the first one.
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
        // The shared iframe that hosts the extension pages is only emitted when at least one tab
        // exists; with none, extensionIframe stays empty.
        if (i > 0) {
            extensionIframe = "<iframe index='nav-tab-extension_inst' id='extInstFrame' name='extInstFrame' style='width:100%;height:100%;' class='awsui-layout-iframe'></iframe>";
        }

        macroLibraries.put("extensionIframe", extensionIframe);
        macroLibraries.put("extensionList", arr.toString());
        macroLibraries.put("migrateApp", migrateApp);
        macroLibraries.put("removeApp", removeApp);
        macroLibraries.put("firstAppName", firstAppName);
    }

    public long getClaimInstCount(String appId, String requestType, String param) {
        // The condition array "[]" applies no filters, so the count covers every task in the
        // node's scope, under the administrator-claim restriction that getClaimInstanceQuery
        // always adds.
        TaskQueryAPI taskQueryAPI = getClaimInstanceQuery(appId, requestType, param, "[]");
        return taskQueryAPI.count();
    }

    public String getHome(String appId) {
        Map<String, Object> macroLibraries = new HashMap<String, Object>();
        macroLibraries.put("sid", super.getSIDFlag());
        macroLibraries.put("appId", appId);
        String isStatShowDWStr = SDK.getAppAPI().getProperty("_bpm.platform", "isStatShowDW");
        boolean isStatShowDW = true;
        // Same parsing rule as in getPortal: unset or empty means true, and any other text is read
        // by Boolean.valueOf.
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
        // The second argument tells SADUtil.setTemplate which list the page is for: 0 here for
        // process instances, 1 for task instances and -1 for the claim list.
        getadvanceMap(macroLibraries, 0);
        StringBuilder htmlScript = new StringBuilder();
        // Collects client script from action plugins whose scope is exactly "all" or "process".
        // The comparison is case-sensitive here, while getExtendsPluginBtnCommon compares scopes
        // ignoring case. A plugin whose initHtmlJavaScript returns null contributes nothing.
        List<PRMActionExtendsPluginProfile> list = PRMActionExtendsManager.getList();
        for (PRMActionExtendsPluginProfile prmActionExtendsPluginProfile : list) {
            String scope = prmActionExtendsPluginProfile.getScope();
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
            // Same plugin script collection as the process list, but for plugins scoped "all" or
            // "task".
            if (!scope.equals("all") && !scope.equals("task")) continue;
            PRMActionExtendsInterface object = PRMActionExtendsManager.getObject(prmActionExtendsPluginProfile.getClazzName(), prmActionExtendsPluginProfile.getId());
            if (object.initHtmlJavaScript() != null)
                htmlScript.append(object.initHtmlJavaScript());
        }
        macroLibraries.put("htmlScript", htmlScript.toString());
        return HtmlPageTemplate.merge("_bpm.platform", "console.prm.task.inst.list.htm", macroLibraries);
    }

    /**
     * Fills the four IoX filter dropdowns. Each flag is read with Boolean.parseBoolean, so an
     * unset property counts as false and that dropdown's options stay empty. Every IoX model of an
     * enabled type becomes an option whose value is its id and whose text is that id looked up in
     * the add-on's i18n bundle for the user's language. Single quotes and angle brackets in the
     * text are turned into entities before it goes into the markup.
     */
    private void getadvanceMap(Map<String, Object> macroLibraries, int useType) {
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
            IoXCache.getCache();
            List<IoXModel> iobdList = IoXCache.getListOfType("IOBD");
            for (IoXModel ioXModel : iobdList) {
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
        // The dropdown labels are put in the map whether or not the matching flag is on, so the
        // template can always reference them.
        macroLibraries.put("iobdN", I18nRes.findValue(ADDONS_IOX_APPID, super.getContext().getLanguage(), "IOBD"));
        macroLibraries.put("iocN", I18nRes.findValue(ADDONS_IOX_APPID, super.getContext().getLanguage(), "IOC"));
        macroLibraries.put("iorN", I18nRes.findValue(ADDONS_IOX_APPID, super.getContext().getLanguage(), "IOR"));
        macroLibraries.put("iosN", I18nRes.findValue(ADDONS_IOX_APPID, super.getContext().getLanguage(), "IOS"));
        macroLibraries.put("iobd", iobd.toString());
        macroLibraries.put("ioc", ioc.toString());
        macroLibraries.put("ior", ior.toString());
        macroLibraries.put("ios", ios.toString());
        // SADUtil.setTemplate receives the same map and the useType chosen by the caller (0, 1 or
        // -1).
        SADUtil.setTemplate(macroLibraries, useType);
    }

    /**
     * 模版-用户待认领任务
     */

    public String getClaimInst() {
        Map<String, Object> macroLibraries = new HashMap<String, Object>();
        macroLibraries.put("sid", super.getSIDFlag());
        // -1 marks the claim-task list for SADUtil.setTemplate.
        getadvanceMap(macroLibraries, -1);
        return HtmlPageTemplate.merge("_bpm.platform", "console.prm.userclaimtask.inst.list.htm", macroLibraries);
    }

	/**
	 * 获取指定节点的数据数据
	 */
	public String getPRMTreeJsonData(String appId, String requestType, String id, String else_) {
		// Returns a JavaScript array literal, not strict JSON: keys are unquoted and strings
		// single-quoted, so every text value goes through jsText. Each branch appends node objects
		// followed by a comma, and the trailing comma is cut at the end. The meaning of id and
		// else_ depends on requestType: for BMApp else_ carries the app id; for BMCategory id is
		// the category name and else_ the app id; for BMPDGroup id is the group id; and for BMPD
		// id is the process definition id.
		StringBuilder jsonStr = new StringBuilder("[");
		// Both "root" and "BMroot" end with "root" and list the apps; only "BMroot" also emits the
		// synthetic root node, which every app node names as its parent.
		if (requestType.endsWith("root")) { // 应用进程分类树的根节点
			if (requestType.equals("BMroot")) {
				jsonStr.append("{id: 'root',nocheck:true,name: '"+I18nRes.findValue("_bpm.platform", "微应用")+"',open: true,iconFont:{code:'&#xe7b2;',color:'#616161'},iconCls:'tree_root',menu:false,type:'root'},");
			}
			// Starts from the installed apps the user may read in management and sorts them by
			// name, so the tree order is alphabetical.
			List<AppContext> apps = AMCAPIManager.getVisibleInstalledManagementReadApps(super.getContext().getUID());
			AppsAPIManager.getInstance().sortAppByName(apps);
			for (AppContext appContext : apps) {
				String[] categorys = ProcessDefCache.getInstance().getCategorys(appContext.getId(), getContext().getUID());
				String[] dwCategorys = ProcessDefCache.getInstance().getDWCategorys(appContext.getId(), getContext().getUID());
				// An app with neither workflow nor DW categories for this user gets no node.
				if ((categorys == null || categorys.length == 0) && (dwCategorys == null || dwCategorys.length == 0)) {
					continue;
				}
				// The user's teams are fetched again for every app that passes the category check.
				List<AppTeam> appTeams = AppPlatformConfig.getAppTeamsByMember(super.getContext().getUID());
				// 验证应用是否需要隐藏
				boolean hasPermission = false;
				// An app is shown only if one of the user's teams holds a permission string for
				// exactly this app id that contains "B" or "C". The labelled break leaves both
				// loops at the first match. For instance, a team mapping the app id to "AC"
				// qualifies, while "A" alone does not.
				loop: for (AppTeam appTeam : appTeams) {
					Map<String, String> permissions = appTeam.getAppsPermissions();
					for (String perIdentity : permissions.keySet()) {
						String permission = permissions.get(perIdentity);
						if ( appContext.getId().equals(perIdentity) && (permission.indexOf("B") > -1 || permission.indexOf("C") > -1)) {
							hasPermission = true;
							break loop;
						}
					}
				}
				if (hasPermission) {
					jsonStr.append(getBizModelAppsJson(appContext)).append(',');
				}
			}
		} else if (requestType.equals("BMApp")) { // 指定应用下的所有分类
			// 应用下的进程分类
			String[] categorys = ProcessDefCache.getInstance().getCategorys(else_,getContext().getUID());
			String[] dwCategorys = ProcessDefCache.getInstance().getDWCategorys(else_,getContext().getUID());
			// Workflow and DW categories are merged into one array before de-duplication.
			String[] allCategorys = (String[]) ArrayUtils.addAll(categorys,dwCategorys);
			
			//去重
			Set<String> categorySet = new HashSet<String>(Arrays.asList(allCategorys));
			// A category present in both lists would otherwise appear twice. The set keeps one
			// copy but loses order, which the Collator sort restores; Chinese collation orders
			// names by their Chinese reading rather than by char code.
			List<String> categorylist = new ArrayList<String>();
			categorylist.addAll(categorySet);
			//排序
			Collections.sort(categorylist, Collator.getInstance(Locale.CHINA));
			
			for (String categoryName:categorylist) {
				// Uses the appId argument, not else_, for the category and parent ids, so both
				// must name the same app for the node to attach under its app node.
				jsonStr.append(getBizModelCategorysJson(appId, categoryName)).append(',');
			}
		} else if (requestType.equals("BMCategory")) {// 指定进程分类下的所有进程节点所属的进程组
			// 指定进程分类下进程组内的所有进程
			Map<String, String> groups = ProcessDefCache.getInstance().getGroupsOfCategory(else_,id);//else_中保存了应用ID
			Map<String, ProcessDefinition> groupProcessDefs = new HashMap<String, ProcessDefinition>();
			for (String groupId : groups.keySet()) {
				List<ProcessDefinition> processList = ProcessDefCache.getInstance().getListOfProcessGroup(appId, groupId);
				ProcessDefCache.getInstance().sortByCreateTimeDesc(processList);
				for (ProcessDefinition processDef : processList) {
					// The super-master check does not depend on the loop variable; when
					// HighSecurity.isON() is true, HighSecurity.is3PSysAdmin replaces its result.
					boolean isSuperMaster = GradeSecurityUtil.isSuperMaster(super.getContext().getUID());
					if(HighSecurity.isON()){//如果开启了等保三，需要单独再次处理超级用户的概念
						isSuperMaster=HighSecurity.is3PSysAdmin(getContext());
					}
					// A non-super user keeps only the definitions they administer. Both branches
					// store the definition under its group id, so each group ends up with one
					// representative: the last one stored wins, which is the last entry after
					// sortByCreateTimeDesc. For a group whose versions are listed v3, v2, v1, the
					// map holds v1.
					if(!isSuperMaster){
						if (processDef != null && !ProcessDefUtil.isProcessDefAdminitrator(processDef,super.getContext().getUID())) {
							continue;
						}
						groupProcessDefs.put(processDef.getProcessGroupId(),processDef);
					}else{
						groupProcessDefs.put(processDef.getProcessGroupId(),processDef);
					}
				}
			}
			Collection<ProcessDefinition> groupProcessDefColl = groupProcessDefs.values();
			List<ProcessDefinition> groupProcessDefList = new ArrayList<ProcessDefinition>();
			groupProcessDefList.addAll(groupProcessDefColl);
			List<ProcessDefinition> groupProcessDefProcessList = new ArrayList<ProcessDefinition>();
			List<ProcessDefinition> groupProcessDefDwList = new ArrayList<ProcessDefinition>();
			// Orders by engine type; the list is then split into engine type 1 (data flows) and
			// all other types, each part is sorted by name, and the normal processes are placed
			// before the data flows.
			Collections.sort(groupProcessDefList,new Comparator<ProcessDefinition>(){	    
		    	public int compare(ProcessDefinition o1, ProcessDefinition o2) {
		    		return o1.getEngineType()-o2.getEngineType();//升序，流程类型按从小到大排序
		    	}
		    });
			for (ProcessDefinition processDef : groupProcessDefList) {
				if(processDef.getEngineType() == 1){
					groupProcessDefDwList.add(processDef);
				}else{
					groupProcessDefProcessList.add(processDef);
				}
			}
			ProcessDefCache.getInstance().sortByName(groupProcessDefDwList);//对数据流程排序
			ProcessDefCache.getInstance().sortByName(groupProcessDefProcessList);//对普通流程排序
			List<ProcessDefinition> newgroupProcessDefList = new ArrayList<ProcessDefinition>();
			newgroupProcessDefList.addAll(groupProcessDefProcessList);
			newgroupProcessDefList.addAll(groupProcessDefDwList);
			// A ConfigUtil is built for each group from the DWCache model. If construction throws,
			// the stack trace is printed and cu keeps the value from the previous iteration (null
			// on the first one). getPDGroupJSon reads cu only for engine type 1.
			ConfigUtil cu = null;
			for (ProcessDefinition processDef : newgroupProcessDefList) {
				try{
					cu = new ConfigUtil(getContext(),DWCache.getInstance().getModel(processDef.getAppId(),processDef.getProcessGroupId() ));
				}catch(Exception e){
					e.printStackTrace(System.err);
				}
				jsonStr.append(getPDGroupJSon(appId,processDef,id,cu)).append(',');
			}
		} else if (requestType.equals("BMPDGroup")) {
			// Lists the definitions of one group, newest first, as process nodes.
			String groupId = id;
			List<ProcessDefinition> processList = ProcessDefCache.getInstance().getListOfProcessGroup(appId, groupId);
			ProcessDefCache.getInstance().sortByCreateTimeDesc(processList);
			for (ProcessDefinition processDef : processList) {
				boolean isSuperMaster = GradeSecurityUtil.isSuperMaster(super.getContext().getUID());
				if(HighSecurity.isON()){//如果开启了等保三，需要单独再次处理超级用户的概念
					isSuperMaster=HighSecurity.is3PSysAdmin(getContext());
				}
				// Skips definitions the user does not administer, unless they are a super master,
				// and always skips data flows (engine type 1), which therefore never get process
				// nodes here.
				if ((!isSuperMaster && processDef != null && !ProcessDefUtil.isProcessDefAdminitrator(processDef,super.getContext().getUID())) || processDef.getEngineType() == 1) {
					continue;//不显示数据流程
				}
				jsonStr.append(getPDJson(appId,processDef,groupId)).append(',');
			}
		} else if (requestType.equals("BMPD")) {
			// id is a process definition id, and that definition's activities and intermediate
			// events become the child nodes.
			ProcessDefinition processDef = ProcessDefCache.getInstance().getModel(id);
			List<ActivityModel> activityModels = processDef.getTaskList();
			// Sorts the activities by their natural order before emitting them.
			Collections.sort(activityModels);
			for (ActivityModel task : activityModels) {
				StringBuilder json = new StringBuilder();
				json.append('{');
				// Child ids take the form task_<definitionId>_<activityId>, and pid repeats the id
				// getPDJson gives the process node, so the client can attach each activity under
				// it.
				json.append("id:'task_").append(jsText(id)).append("_")
						.append(jsText(task.getId())).append("',");
				json.append("name:'").append(jsText(task.getName())).append("',");
				json.append("pid:'AWS_PROCESS_").append(jsText(id)).append("',");
				// The icon depends on the first matching model type; activities of any type not
				// listed get the default icon.
				if(task instanceof UserTaskModel){
					JSONObject ifj = new JSONObject();
					ifj.put("code", "&#58939;");
					ifj.put("color", "#4d72b8");
					json.append("iconFont:"+ifj+",");
				}else if(task instanceof ServiceTaskModel) {
					JSONObject ifj = new JSONObject();
					ifj.put("code", "&#59004;");
					ifj.put("color", "#006633");
					json.append("iconFont:"+ifj+",");
				}else if(task instanceof BusinessRuleTaskModel){
					JSONObject ifj = new JSONObject();
					ifj.put("code", "&#xe7e4;");
					ifj.put("color", "#006633");
					json.append("iconFont:"+ifj+",");
				}else if(task instanceof CallActivityModel){
					JSONObject ifj = new JSONObject();
					ifj.put("code", "&#xe7ed;");
					ifj.put("color", "#006633");
					json.append("iconFont:"+ifj+",");
				}else if(task instanceof ManualTaskModel){
					JSONObject ifj = new JSONObject();
					ifj.put("code", "&#xe7ec;");
					ifj.put("color", "#006633");
					json.append("iconFont:"+ifj+",");
				}else if(task instanceof ReceiveTaskModel){
					JSONObject ifj = new JSONObject();
					ifj.put("code", "&#xe780;");
					ifj.put("color", "#006633");
					json.append("iconFont:"+ifj+",");
				}else if(task instanceof ScriptTaskModel){
					JSONObject ifj = new JSONObject();
					ifj.put("code", "&#59079;");
					ifj.put("color", "#006633");
					json.append("iconFont:"+ifj+",");
				}else if(task instanceof SendTaskModel){
					JSONObject ifj = new JSONObject();
					ifj.put("code", "&#xe773;");
					ifj.put("color", "#006633");
					json.append("iconFont:"+ifj+",");
				}else{
					JSONObject ifj = new JSONObject();
					ifj.put("code", "&#xe6d5;");
					ifj.put("color", "#006633");
					json.append("iconFont:"+ifj+",");
				}
				json.append("appid:'").append(jsText(appId)).append("',");
				json.append("taskId:'").append(jsText(task.getId())).append("',");
				// Activity nodes carry type BMTask, which the task list later sends back so
				// getTaskQueryAPI and getHistoryTaskQueryAPI filter by activityDefId.
				json.append("type:'BMTask'");
				json.append('}');
				jsonStr.append(json.toString()).append(',');
			}
			// Only intermediate catch and throw events become nodes. An event without definitions
			// gets one node with the default icon. An event with definitions gets one node per
			// definition, all sharing the same id, with the timer icon for timer definitions.
			Collection<EventModel> eventModels = processDef.getEvents().values();
			for(EventModel eventModel: eventModels){
				if (eventModel instanceof IntermediateCatchEventModel || eventModel instanceof IntermediateThrowEventModel) {
					List<EventDefModel> eventDefModels = eventModel.getEventDefinitions();
					if (eventDefModels.size() < 1) {
						StringBuilder json = new StringBuilder();
						json.append('{');
						json.append("id:'task_").append(jsText(id)).append("_").append(jsText(eventModel.getId())).append("',");
						json.append("name:'").append(jsText(eventModel.getName())).append("',");
						json.append("pid:'AWS_PROCESS_").append(jsText(id)).append("',");
						JSONObject ifj = new JSONObject();
						ifj.put("code", "&#xe6d5;");
						ifj.put("color", "#006633");
						json.append("iconFont:"+ifj+",");
						json.append("appid:'").append(jsText(appId)).append("',");
						json.append("taskId:'").append(jsText(eventModel.getId())).append("',");
						json.append("type:'BMTask'");
						json.append('}');
						jsonStr.append(json.toString()).append(',');
					}
					for(EventDefModel eventDefModel: eventDefModels){
						StringBuilder json = new StringBuilder();
						json.append('{');
						json.append("id:'task_").append(jsText(id)).append("_").append(jsText(eventModel.getId())).append("',");
						json.append("name:'").append(jsText(eventModel.getName())).append("',");
						json.append("pid:'AWS_PROCESS_").append(jsText(id)).append("',");
						if(eventDefModel instanceof TimerEventDefModel){
							JSONObject ifj = new JSONObject();
							ifj.put("code", "&#58978;");
							ifj.put("color", "#006633");
							json.append("iconFont:"+ifj+",");
						}else{
							JSONObject ifj = new JSONObject();
							ifj.put("code", "&#xe6d5;");
							ifj.put("color", "#006633");
							json.append("iconFont:"+ifj+",");
						}
						json.append("appid:'").append(jsText(appId)).append("',");
						json.append("taskId:'").append(jsText(eventModel.getId())).append("',");
						json.append("type:'BMTask'");
						json.append('}');
						jsonStr.append(json.toString()).append(',');
					}
				}
			}
		}
		// Every emitted node is followed by a comma, so a non-empty result always ends with one
		// and that last character is cut. With no nodes the builder is still "[" and the method
		// returns "[]".
		if(jsonStr.toString().lastIndexOf(",")>-1){
			jsonStr.setLength(jsonStr.length() - 1);
		}
		jsonStr.append(']');
		return jsonStr.toString();
	}
	
	/**
	 * 获取流程对应的JSON串
	 */
	private String getPDJson(String appId,ProcessDefinition processDef, String groupId) {
		// Builds the node for one process definition. groupId and groupName are written twice:
		// first from the definition, then from the argument and the app's group map. When the
		// client evaluates the literal, the later keys win, so the node reports the requested
		// group. The pid built from groupId matches the id getPDGroupJSon gives the group node.
		Map<String, String> groups = ProcessDefCache.getInstance().getGroups(appId);// 流程分组
		String processGroupName = groups.get(groupId);
		StringBuilder json = new StringBuilder();
		json.append('{');
		json.append("id:'AWS_PROCESS_").append(jsText(processDef.getId())).append("',");
		// The displayed name is the version-styled name, while processName carries the plain
		// versioned name.
		String processNameStyle = ProcessDefVersionUtil.getProcessNameOfVersionStyle(processDef);
		json.append("name:'").append(jsText(processNameStyle)).append("',");
		json.append("processName:'").append(jsText(ProcessDefVersionUtil.getProcessNameOfVersion(processDef))).append("',");
		// Engine type 0 and every other engine type get different icon fonts, the same pair
		// getPDGroupJSon uses.
		if(processDef.getEngineType() == 0){
			JSONObject ifj = new JSONObject();
			ifj.put("code", "&#58981;");
			ifj.put("color", "#73abec");
			json.append("iconFont:"+ifj+",");
		}else{
			JSONObject ifj = new JSONObject();
			ifj.put("code", "&#59804;");
			ifj.put("color", "#5bc376");
			json.append("iconFont:"+ifj+",");
		}
		json.append("category:'").append(jsText(processDef.getCategoryName())).append("',");
		json.append("groupId:'").append(jsText(processDef.getProcessGroupId())).append("',");
		json.append("groupName:'").append(jsText(processDef.getProcessGroupName())).append("',");
		json.append("type:'BMPD',");
		json.append("processDefId:'" + jsText(processDef.getId()) + "',");
		json.append("draggable:false");
		String pid = "AWS_GROUP_" + groupId;
		json.append(",appid:'").append(jsText(appId)).append("',");
		json.append("groupId:'").append(jsText(groupId)).append("',");
		json.append("groupName:'").append(jsText(processGroupName)).append("',");
		json.append("pid:'" + jsText(pid) + "'");
		json.append(",menu:false");
		json.append(",open:false");
		json.append('}');
		return json.toString();
	}
	/**
	 * 获取进程分类对应的JSON串
	 */
	private String getBizModelCategorysJson(String appId,String categoryName) {
		// Category ids pass through safeId, so spaces vanish and dots become underscores. For app
		// a.b and category My Cat, the id ends in a_b_MyCat. getPDGroupJSon builds its parent id
		// the same way, which links group nodes to this node. The parent id replaces the app id's
		// dots exactly as getBizModelAppsJson does.
		StringBuilder jsonStr = new StringBuilder();
		String id = safeId("AWS_CATEGORY_" + appId + "_" + categoryName);
		String pid = "AWS_APP_" + appId.replace('.', '_');
		jsonStr.append('{');
		jsonStr.append("id:'").append(jsText(id)).append("',name:'").append(jsText(categoryName)).append("',");
		jsonStr.append("appid:'").append(jsText(appId)).append("',");
		jsonStr.append("type:'BMCategory',");
		JSONObject ifj = new JSONObject();
		ifj.put("code", "&#xe728;");
		ifj.put("color", "#2bbb8f");
		jsonStr.append("iconFont:"+ifj+",");
		jsonStr.append("leaf:false,");
		jsonStr.append("draggable:false");
		jsonStr.append(",open:false");
		jsonStr.append(",pid:'" + jsText(pid) + "'");
		jsonStr.append(",menu:false");
		jsonStr.append('}');
		return jsonStr.toString();
	}
	
	/**
	 * 获取流程应用对应的JSON串
	 */
	private String getBizModelAppsJson(AppContext appContext) {
		StringBuilder jsonStr = new StringBuilder();
		String text = appContext.getName();
		appContext.getRuntimeState();
		jsonStr.append('{');
		if ("STOPPED".equals(appContext.getRuntimeState())) {
			text = "<span style=\"color:#999\">" + text + "</span>";
			jsonStr.append("title:\"已暂停").append("\",");
		}
		jsonStr.append("id:'"+"AWS_APP_").append(jsText(appContext.getId().replace('.','_'))).append("',name:'").append(jsText(text)).append("',");
		jsonStr.append("appid:'").append(jsText(appContext.getId())).append("',");
		jsonStr.append("type:'BMApp',");
		jsonStr.append("icon:'"+jsText(appContext.getIcon16Url(getContext()))+"',");
		jsonStr.append("leaf:false,");
		jsonStr.append("draggable:false");
		jsonStr.append(",open:false");
		jsonStr.append(",pid:'" + "root" + "'");
		jsonStr.append(",menu:false");
		jsonStr.append(",showTitle:true").append(",title:'"+ jsText(appContext.getId())+"'");
		jsonStr.append('}');
		return jsonStr.toString();
	}
	
	/**
	 * Removes every space and turns dots into underscores, so an app id and a category name can
	 * form one id. Category ids and their children's parent ids must both come from this method
	 * for them to match.
	 */
	private String safeId(String s) {
		return s.replaceAll(" ", "").replace('.', '_');
	}
	
	private String jsText(String s) {
		String v = String.valueOf(s);
		StringBuilder sb = new StringBuilder(v.length() + 16);
		for (int i = 0; i < v.length(); i++) {
			char c = v.charAt(i);
			switch (c) {
			case '\\': sb.append("\\\\"); break;
			case '\'': sb.append("\\'"); break;
			case '"': sb.append("\\\""); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '<': sb.append("\\u003c"); break;
			case '>': sb.append("\\u003e"); break;
			case '\u2028': sb.append("\\u2028"); break;
			case '\u2029': sb.append("\\u2029"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	// 流程分类组的树JSON
	private String getPDGroupJSon(String appId, ProcessDefinition pd, String categoryName, ConfigUtil cu) {
		// Builds a group node from its representative definition. For data flows (engine type 1),
		// the name is the ConfigUtil title label when one exists, else the group name; cu is
		// dereferenced only in that case. The parent id is rebuilt with safeId from appId and
		// categoryName exactly as getBizModelCategorysJson builds the category id, so the node
		// hangs under its category. Only engine type 0 groups get open:false.
		StringBuilder json = new StringBuilder();
		json.append('{');
		json.append("id:'AWS_GROUP_").append(jsText(pd.getProcessGroupId())).append("',");
		if (pd.getEngineType() == 1) {
			if(cu.getTitle() == null){
				json.append("name:'").append(jsText(pd.getProcessGroupName())).append("',");
			} else {
				json.append("name:'").append(jsText(cu.getTitle().getLabel())).append("',");
			}
		} else {
			json.append("name:'").append(jsText(pd.getProcessGroupName())).append("',");
		}
		if (pd.getEngineType() == 0) {
			JSONObject ifj = new JSONObject();
			ifj.put("code", "&#58981;");
			ifj.put("color", "#73abec");
			json.append("iconFont:" + ifj + ",");
		} else {
			JSONObject ifj = new JSONObject();
			ifj.put("code", "&#59804;");
			ifj.put("color", "#5bc376");;
			json.append("iconFont:" + ifj + ",");
		}
		json.append("category:'").append(jsText(pd.getCategoryName())).append("',");
		json.append("groupId:'").append(jsText(pd.getProcessGroupId())).append("',");
		json.append("groupName:'").append(jsText(pd.getProcessGroupName())).append("',");
		if (pd.getEngineType() == 0) {
			json.append("open:false,");
		}

		json.append("type:'BMPDGroup',");
		json.append("draggable:false");

		// 获取对应到分类父层的id
		String pid = safeId("AWS_CATEGORY_" + appId + "_" + categoryName);
		
		json.append(",appid:'").append(jsText(appId)).append("',");
		json.append("pid:'" + jsText(pid) + "'");
		json.append(",menu:false");

		json.append('}');
		return json.toString();
	}
	
	/**
	 * The filter array is parsed twice. getProcessQuery applies every filter except "archives",
	 * and the loop here handles "archives" by switching the query to the partition
	 * SADUtil.toPartition returns. Read-only mode is off for the root view or when the user
	 * develops or manages the app, and on otherwise. The total is counted before paging. The page
	 * is then fetched newest first from start and limit, which must parse as integers.
	 */
	public String getProcessInstanceData(String appId, String requestType, String param1, String condition, String start, String limit) {
		ProcessQueryAPI processQueryAPI = getProcessQuery(appId, requestType, param1, condition, getContext().getUID());
		
		JSONArray conditionJA = JSON.parseArray(condition);
		int size = conditionJA.size();
		for (int i = 0; i < size; i++) {
			JSONObject jo = conditionJA.getJSONObject(i);
			String name = UtilJson.optString(jo, "name");
			if ("archives".equals(name)) {
				String value = UtilJson.optString(jo, "value");
				processQueryAPI.partition(SADUtil.toPartition(value));
			}
		}
		boolean isReadOnlyAppAuth = false;
		if("root".equals(requestType) || AMCAPIManager.isDevelopApp(appId, getContext().getUID()) || AMCAPIManager.isManagementApp(appId, getContext().getUID())) {
			isReadOnlyAppAuth = false;
		} else {
			isReadOnlyAppAuth = true;
		}
		long sumData = processQueryAPI.count();
		List<ProcessInstance> records = ProcessRuntimeUtil.getProcessInstanceRecords(processQueryAPI.orderByCreateTime().desc(), Integer.parseInt(start), Integer.parseInt(limit));

		StringBuilder html = new StringBuilder();
		ProcessInstance processInst = null ;
		for(int i=0,size1=records.size();i<size1;i++) {
        	processInst = records.get(i);
			// Row classes carry the control state and an even/odd stripe based on the row's
			// position on this page.
			html.append("<tr class=\"file_item list_item "+processInst.getControlState()+" "+(i % 2 == 0 ? "even" : "odd")+"\" height=\"28\">");
			html.append("<td class='pchk'><input value='"+processInst.getId()+"' class=\"awsui-checkbox procchk\" type=\"checkbox\" ></td>");
			html.append("<td class=\"title\"><span style=\"display:block;float:left;margin-top:5px;\" title=\"" + getProcessControlStateChinese(processInst.getControlState()) + "\" class=\"icon process_icon_" + processInst.getControlState() + "\"></span>");
			// The total count travels in a hidden input in the first row only, so an empty page
			// carries no count.
			if(i==0){
				html.append("<input type=\"hidden\" id=\"sumData\" value=\""+ sumData +"\"/>");
			}
			// getProcessInstanceTitle also closes the title cell.
			getProcessInstanceTitle(html, processInst);
			
			// 流程管理员 Tooltip 数据
			String taskManagerTooltip = "";
			// For instances not in the end state, the tooltip lists the targets of the instance's
			// current tasks, joined by commas; tasks with targets u1 and u2 give "u1,u2" once the
			// last comma is trimmed.
			if(!processInst.getControlState().equals("end")) {
				List<TaskInstance> list = SDK.getTaskQueryAPI().processInstId(processInst.getId()).list();
				for(TaskInstance taskInstance : list) {
					taskManagerTooltip += taskInstance.getTarget() + ",";
				}
				if(taskManagerTooltip.length() > 0) {
					taskManagerTooltip = taskManagerTooltip.substring(0, taskManagerTooltip.length() - 1);
				}
			}
			ProcessDefinition pd = ProcessDefCache.getInstance().getModel(processInst.getProcessDefId());
			// A definition missing from the cache shows the localized "unknown" label in brackets.
			String name = "[" + I18nRes.findValue("_bpm.platform", "未知") + "]";
			if(pd!=null){
				name = ProcessDefVersionUtil.getProcessNameOfVersion(pd);
			}
			// The process name is escaped with Html.escape, while the title cell uses
			// titleCharOperation.
			html.append("<td class='processname'>"+Html.escape(name)+"</td>");// 所属流程
			html.append("<td class='processmanager'><span title='" + Html.escape(taskManagerTooltip) + "'>" + Html.escape(taskManagerTooltip) + "</span></td>");// 流程管理员
			// Timestamp.toString gives the date, the time and fractional seconds; the first 19
			// characters keep the date and the time to the second.
			html.append("<td class='createTime'>"+processInst.getCreateTime().toString().substring(0,19)+"</td>");// 开始时间
			// isPartition tells the renderer the instance was read from an archive partition,
			// where ended instances get no delete or reactivate links.
			getProcessInstanceOperation(html, processInst, processQueryAPI.isPartition());
			html.append("</tr>");
		}
		ResponseObject ro = ResponseObject.newOkResponse();
		ro.put("html", html.toString());
		ro.put("isReadOnlyAppAuth", isReadOnlyAppAuth);
		return ro.toString();
	}
	
	
	/**
	 * Builds the claim-task list. For the root view (empty or "root" type), the query is further
	 * limited to the process groups the user may see through app permissions. An empty group list
	 * adds the always-false clause "1 <> 1", so nothing is returned.
	 */
	public String getClaimInstanceData(String appId, String requestType, String param, String condition, String start, String limit) {
		/*
		 * 增加代办数据
		 */
		TaskQueryAPI taskQueryAPI = getClaimInstanceQuery(appId, requestType, param, condition);
		if("".equals(requestType) || "root".equals(requestType)){
			List<String> processGroupIdList = ProcessRuntimeUtil.getProcessGroupListByAppPerm(getContext().getUID());
			if(processGroupIdList != null && !(processGroupIdList.isEmpty())) {
				taskQueryAPI = taskQueryAPI.processGroupIds(processGroupIdList);
			} else {
				taskQueryAPI = taskQueryAPI.addQuery("1 <> 1", null);
			}
		}
		boolean isReadOnlyAppAuth = false;
		// Starts from the app-level read-only flag; in the root view it is recomputed per row from
		// the task's own app. When a row's definition is missing, the flag from the previous row
		// stays in force.
		isReadOnlyAppAuth = AMCAPIManager.isJustReadonlyAppAuth(appId, getContext().getUID());
		
		long sumData = taskQueryAPI.count();
		List<TaskInstance> records = ProcessRuntimeUtil.getClaimInstanceRecords(taskQueryAPI, Integer.parseInt(start), Integer.parseInt(limit));
		
		StringBuilder html = new StringBuilder();
		TaskInstance taskInst = null ;
		for(int i=0,size=records.size();i<size;i++) {
        	taskInst = records.get(i);
			html.append("<tr class=\"file_item list_item "+taskInst.getControlState()+" "+(i%2 == 0 ? "even":"odd")+"\" height=\"28\">");

			html.append("<td class=\"title\"><span style=\"display:block;float:left;margin-top:5px;\"  title=\""+ getTaskControlStateChinese(taskInst.getControlState())+"\" class=\"icon task_icon_"+taskInst.getControlState()+"\"></span>");
			if(i==0){
				html.append("<input type=\"hidden\" id=\"sumData\" value=\""+ sumData +"\"/>");
			}
			getClaimTaskInstanceTitle(html,taskInst);
			html.append("</td>");
			html.append("<td class='createTime'>"+taskInst.getBeginTime().toString().substring(0,19)+"</td>");// 生成时间
			html.append("<td class=\"operate\" nowrap>");
			if("root".equals(requestType)) {
				ProcessDefinition pd = ProcessDefCache.getInstance().getModel(taskInst.getProcessDefId());
				if(pd!=null){
					isReadOnlyAppAuth = AMCAPIManager.isJustReadonlyAppAuth(pd.getAppId(), getContext().getUID());
				}
			}
			// Read-only users get an empty operation cell.
			if(!isReadOnlyAppAuth) {
				// Assign opens the claim window for this task; track opens the trace of the owning
				// process instance.
				html.append("<a href=\"#\" title=\""+ I18nRes.findValue("_bpm.platform", "把无人执行的任务分配为私有任务") +"\" class=\"operation\" onclick=\"openClaimWindow('"+ taskInst.getId()+"');return false;\">"+ I18nRes.findValue("_bpm.platform", "分配") +"</a>");
				html.append("<a  href=\"#\" title=\""+ I18nRes.findValue("_bpm.platform", "流程跟踪图") +"\" class=\"operation\" style=\"background-color:#4BAD4F;\" onclick=\"openTrack(frmMain,'"+ taskInst.getProcessInstId() +"','CLIENT_BPM_FORM_TRACK_OPEN','delete');return false;\">"+ I18nRes.findValue("_bpm.platform", "跟踪") +"</a>");
			}
			html.append("</td></tr>");
		}
		ResponseObject ro = ResponseObject.newOkResponse();
		ro.put("html", html.toString());
		return ro.toString();
	}
	
	/**
	 * getTaskQuery returns either a live or a history query depending on the taskState filter, so
	 * scoping and counting are written once for each type. In the root view both are limited to
	 * the process groups the user can manage or read, and an empty list yields no rows through "1
	 * <> 1".
	 */
	public String getTaskInstanceData(String appId, String requestType, String param, String condition, String start, String limit) {
		Query query = getTaskQuery(appId, requestType, param, condition);
		long sumData = 0;
		if(query instanceof TaskQueryAPI) {//活动实例
			TaskQueryAPI taskQueryAPI = (TaskQueryAPI)query;
			if("".equals(requestType) || "root".equals(requestType)){
				List<String> processGroupIdList = ProcessRuntimeUtil.getProcessGroupListByAppManageRead(getContext().getUID());
				if(processGroupIdList != null && !(processGroupIdList.isEmpty())) {
					taskQueryAPI = taskQueryAPI.processGroupIds(processGroupIdList);
				} else {
					taskQueryAPI = taskQueryAPI.addQuery("1 <> 1", null);
				}
			}
			sumData = taskQueryAPI.count();
		} else if(query instanceof HistoryTaskQueryAPI) {//历史活动实例
			HistoryTaskQueryAPI historyTaskQueryAPI = (HistoryTaskQueryAPI)query;
			if("".equals(requestType) || "root".equals(requestType)){
				List<String> processGroupIdList = ProcessRuntimeUtil.getProcessGroupListByAppManageRead(getContext().getUID());
				if(processGroupIdList != null && !(processGroupIdList.isEmpty())) {
					historyTaskQueryAPI = historyTaskQueryAPI.processGroupIds(processGroupIdList);
				} else {
					historyTaskQueryAPI = historyTaskQueryAPI.addQuery("1 <> 1", null);
				}
			}
			sumData = historyTaskQueryAPI.count();
		}
		// The page fetch receives the user and requestType along with the query.
		List<TaskInstance> records = ProcessRuntimeUtil.getTaskInstanceRecords(query, Integer.parseInt(start), Integer.parseInt(limit), getContext().getUID(), requestType);

		StringBuilder html = new StringBuilder();
		TaskInstance taskInst = null ;
		for(int i=0,size=records.size();i<size;i++) {
    	taskInst = records.get(i);
			html.append("<tr class=\"file_item list_item "+taskInst.getControlState()+" "+(i%2 == 0 ? "even":"odd")+"\" height=\"28\">");
			html.append("<td class='tdChk'><input class=\"awsui-checkbox taskchk\" value='"+taskInst.getId()+"' type=\"checkbox\" ></td>");

			html.append("<td class=\"title\" >");
			// A user task with a target, or with claim type -1 or 0, shows the icon for its task
			// state. Other user tasks are still waiting to be claimed and show the pool icon with
			// a claim-type tooltip.
			if(taskInst.getActivityType().equals("userTask")) { // 画出节点类型对应的图标
				// 针对特殊节点（公开，单人无人执行类的），图标需要显示与默认状态不一样的样式，因此需要额外处理
				if((taskInst.getTarget() != null && !taskInst.getTarget().equals("")) || taskInst.getClaimType() == -1 || taskInst.getClaimType() == 0) {
					if((taskInst.getState() == 1 && !taskInst.isHistoryTask()) || (taskInst.getState() == 2 || taskInst.getState() == 11 || taskInst.getState() == 9)) {
						html.append("<span style=\"display:block;float:left;margin-top:5px;\" title=\"" + getTaskStateChinese(taskInst.getState()) + "\"  class=\"stateicon icon_taskstate_" + taskInst.getState() + "\"></span>");
					} else {
						html.append("<span style=\"display:block;float:left;margin-top:5px;\" title=\"" + getTaskStateChinese(taskInst.getState()) + "\"  class=\"stateicon icon_taskstate_" + taskInst.getState() + "\"></span>");
					}
				} else {
					html.append("<span style=\"display:block;float:left;margin-top:5px;\" title=\"" + getTaskClaimChinese(taskInst.getClaimType()) + "\"  class=\"stateicon icon_taskstate_pool\"></span>");
				}
			} else {
				// Non-user activities map to icon classes. Timer catch or throw events map to
				// intermediateEvent; other catch or throw events, end events and EAI tasks map to
				// event; everything else keeps its activity type. A catchEvent with ext1 "timer"
				// therefore uses task_icon_activitytype_intermediateEvent.
				String activityType = taskInst.getActivityType();
				if(activityType.equals("catchEvent") || activityType.equals("throwEvent")) {
					if("timer".equals(taskInst.getExt1())) {
						activityType = "intermediateEvent";
					} else {
						activityType = "event";
					}
				} else if(activityType.equals("endEvent")) {
					activityType = "event";
				} else if(activityType.equals("EAI")) {
					activityType = "event";
				}
				html.append("<span style=\"display:block;float:left;margin-top:5px;\" title=\"" + getActivityTypeChinase(taskInst) + "\"  class=\"stateicon task_icon_activitytype_" + activityType + "\"></span>");
			}
			html.append("<span style=\"display:block;float:left;margin-top:5px;\" title=\""+ getTaskControlStateChinese(taskInst.getControlState())+"\"  class=\"icon task_icon_"+taskInst.getControlState()+"\"></span>");
			if(i==0){
				html.append("<input type=\"hidden\" id=\"sumData\" value=\""+ sumData +"\"/>");
			}
			getTaskInstanceTitle(html,taskInst);
			html.append("</td>");

			String name = "[" + I18nRes.findValue("_bpm.platform", "未知") + "]";
			ProcessDefinition pd = ProcessDefCache.getInstance().getModel(taskInst.getProcessDefId());
			if(pd!=null){
				name = ProcessDefVersionUtil.getProcessNameOfVersion(pd);
			}

			html.append("<td class='processname_2'>"+Html.escape(name)+"</td>");// 所属流程
			String user="";
			//添加代办人
			String ft = SDK.getAppAPI().getProperty("_bpm.portal", "PRM_TARGET_FT");
			int t=-1;
			if(!UtilString.isEmpty(ft)){
				try{
					t=Integer.parseInt(ft);
				}catch(Exception e){}
			}
			if(taskInst.getTarget()!=null){
				user = taskInst.getTarget();
				if(t!=-1){
					UserModel u = UserCache.getModel(taskInst.getTarget());
					if(u!=null){
						if(t==1){
							user = u.getUserName();
						}else if(t==2){
							user = u.getUserNameAlias();
						}
					}
				}
			}
			html.append("<td class='target'>"+Html.escape(user)+"</td>");
			html.append("<td class='createTime'>"+taskInst.getBeginTime().toString().substring(0,19)+"</td>");// 生成时间
			html.append("<td class=\"operate\" nowrap>");
			getTaskInstanceOperation(html, taskInst);
			html.append("</td></tr>");
		}
		
		// The read-only flag follows the same rule as in getProcessInstanceData: off for root or
		// for apps the user develops or manages.
		boolean isReadOnlyAppAuth = false;
		if("root".equals(requestType) || AMCAPIManager.isDevelopApp(appId, getContext().getUID()) || AMCAPIManager.isManagementApp(appId, getContext().getUID())) {
			isReadOnlyAppAuth = false;
		} else {
			isReadOnlyAppAuth = true;
		}
		
		ResponseObject ro = ResponseObject.newOkResponse();
		ro.put("html", html.toString());
		ro.put("isReadOnlyAppAuth", isReadOnlyAppAuth);
		return ro.toString();
	}
	
	/**
	 * Claim types 0 and -1 mark tasks that need no claim or have nobody to run them; 1, 2 and 3
	 * mark tasks waiting to be claimed by a department, role or team. Any other value gives an
	 * empty label.
	 */
	private String getTaskClaimChinese(int claimType) {
		String chineseClaim = "";
		if(claimType == 0) {
			chineseClaim = I18nRes.findValue("_bpm.platform", "常规无需认领");
		} else if(claimType == 1){
			chineseClaim = I18nRes.findValue("_bpm.platform", "待认领给部门");
		} else if(claimType == 2){
			chineseClaim = I18nRes.findValue("_bpm.platform", "待认领给角色");
		} else if(claimType == 3){
			chineseClaim = I18nRes.findValue("_bpm.platform", "待认领给团队");
		} else if(claimType == -1){
			chineseClaim = I18nRes.findValue("_bpm.platform", "无人执行");
		}
		return chineseClaim;
	}

	/**
	 * Labels task states 1, 2, 3, 4, 9 and 11; any other state gives an empty tooltip.
	 */
	private String getTaskStateChinese(int taskState) {
		String chineseState = "";
		
		if (taskState == 1) {
			chineseState = I18nRes.findValue("_bpm.platform", "常规任务");
		} else if (taskState == 2) {
			chineseState = I18nRes.findValue("_bpm.platform", "传阅任务");
		} else if (taskState == 3) {
			chineseState = I18nRes.findValue("_bpm.platform", "待办任务");
		} else if (taskState == 4) {
			chineseState = I18nRes.findValue("_bpm.platform", "等待任务");
		} else if (taskState == 9) {
			chineseState = I18nRes.findValue("_bpm.platform", "通知任务");
		} else if (taskState == 11) {
			chineseState = I18nRes.findValue("_bpm.platform", "加签任务");
		}
		return chineseState;
	}
	
	/**
	 * Labels an activity by its type string. Most labels are fixed Chinese text not looked up in
	 * I18nRes; only the EAI and fallback cases are localized. Catch events are refined by ext1
	 * (timer, message or signal) and by whether the event model is a boundary or start event,
	 * which needs the definition in the cache. Throw events are refined by ext1 alone.
	 */
	private String getActivityTypeChinase(TaskInstance taskInst) {
		
		
		String chineseState = "";
		String activityType = taskInst.getActivityType();
		
		if ("userTask".equals(activityType)) {
			chineseState = "人工任务";
		} else if ("serviceTask".equals(activityType)) {
			chineseState = "服务任务";
		} else if ("manualTask".equals(activityType)) {
			chineseState = "手工任务";
		} else if ("scriptTask".equals(activityType)) {
			chineseState = "脚本任务";
		} else if ("businessRuleTask".equals(activityType)) {
			chineseState = "业务规则任务";
		} else if ("sendTask".equals(activityType)) {
			chineseState = "发送任务";
		} else if ("receiveTask".equals(activityType)) {
			chineseState = "接收任务";
		} else if ("callActivity".equals(activityType)) {
			chineseState = "调用子流程";
		} else if ("catchEvent".equals(activityType)) {
			// Looks up the event model by activity definition id in the cached definition's event
			// map; a model of any other class leaves both flags false and gives the intermediate
			// label.
			EventModel evt = ProcessDefCache.getInstance().getModel(taskInst.getProcessDefId()).getEvents().get(taskInst.getActivityDefId());
			boolean boundaryEvtModel = BoundaryEventModel.class.isInstance(evt);
			boolean startEvtModel = StartEventModel.class.isInstance(evt);
			if ("timer".equals(taskInst.getExt1())) {
				if (boundaryEvtModel) {
					chineseState = "边界时间事件";
				} else if (startEvtModel) {
					chineseState = "时间开始事件";
				} else {
					chineseState = "捕获时间事件";
				}
			} else if ("message".equals(taskInst.getExt1())) {
				if (boundaryEvtModel) {
					chineseState = "边界消息事件";
				} else if (startEvtModel) {
					chineseState = "消息开始事件";
				} else {
					chineseState = "捕获消息事件";
				}
			} else if ("signal".equals(taskInst.getExt1())) {
				if (boundaryEvtModel) {
					chineseState = "边界信号事件";
				} else if (startEvtModel) {
					chineseState = "信号开始事件";
				} else {
					chineseState = "捕获信号事件";
				}
			} else {
				if (boundaryEvtModel) {
					chineseState = "边界事件";
				} else if (startEvtModel) {
					chineseState = "开始事件";
				} else {
					chineseState = "捕获中间事件";
				}
			}

		} else if ("throwEvent".equals(activityType)) {
			if ("compensate".equals(taskInst.getExt1())) {
				chineseState = "抛出补偿事件";
			} else if ("message".equals(taskInst.getExt1())) {
				chineseState = "抛出消息事件";
			} else if ("signal".equals(taskInst.getExt1())) {
				chineseState = "抛出信号事件";
			} else {
				chineseState = "抛出中间事件";
			}
		} else if ("endEvent".equals(activityType)) {
			chineseState = "结束事件";
		} else if ("EAI".equals(activityType)) {
			chineseState = "EAI" + I18nRes.findValue("_bpm.platform", "任务");
		} else {
			chineseState = I18nRes.findValue("_bpm.platform", "其他事件");
		}
		
		return chineseState;
	}
	
	/**
	 * Writes the title cell content. The span's titletip attribute holds the tooltip as HTML: a
	 * bold title and a list of details. Because the tooltip sits inside a double-quoted attribute,
	 * its own markup uses single quotes or unquoted values (class=monospaced). The title goes
	 * through titleCharOperation so that quotes in it cannot end the attribute. The method also
	 * closes the cell.
	 */
	private void getProcessInstanceTitle(StringBuilder html ,ProcessInstance processInst){
		html.append("<div style=\"width:80%; white-space:nowrap;overflow:hidden;text-overflow:ellipsis;float:left;\"><span style='cursor: pointer'  titletip=\" ");
		String title = processInst.getTitle(); 		
		title = titleCharOperation(title);
		html.append("<b style='font-size:18px;padding-bottom:10px;'>"+title+"</b>");
		html.append("<ul style='line-height:25px'>");
		
		
		// subInstType 4 marks an instance whose app and process names come from
		// SubProcessInstanceUtil instead of a local definition.
		if(processInst.getSubInstType() == 4){
			html.append("<li><span>"+I18nRes.findValue("_bpm.platform", "子流程类型")+"</span>"+I18nRes.findValue("_bpm.platform", "远程子流程本地实例")+"</li>");
		}else if(processInst.getSubInstType() == 4){
			html.append("<li><span>"+I18nRes.findValue("_bpm.platform", "子流程类型")+"</span>"+I18nRes.findValue("_bpm.platform", "远程子流程实例")+"</li>");
		}	
		
		if(processInst.getSubInstType() == 4){
			html.append("<li><span>"+I18nRes.findValue("_bpm.platform", "应用名称")+"</span>"+SubProcessInstanceUtil.getLocalProcessAppName(processInst)+"</li>");

			html.append("<li class=monospaced ><span>"+I18nRes.findValue("_bpm.platform", "流程实例")+"ID</span><span class='processInstId'>" +processInst.getId()+"</span></li>");
			html.append("<li><span>"+I18nRes.findValue("_bpm.platform", "流程名称")+"</span>"+SubProcessInstanceUtil.getLocalProcessName(processInst)+"</li>");

		}else{
			// With a cached definition, the app and versioned process names are shown; without
			// one, the app name is left blank and the "model does not exist" label is used.
			ProcessDefinition processDef = ProcessDefCache.getInstance().getModel(processInst.getProcessDefId());
			if (processDef != null) {
				AppContext appContext = SDK.getAppAPI().getAppContext(processDef.getAppId());
				html.append("<li><span>"+I18nRes.findValue("_bpm.platform", "应用名称")+"</span>"+appContext.getName()+"</li>");
				html.append("<li class=monospaced ><span>"+I18nRes.findValue("_bpm.platform", "流程实例")+"ID</span><span class='processInstId'>" +processInst.getId()+"</span></li>");
				html.append("<li><span>"+I18nRes.findValue("_bpm.platform", "流程名称")+"</span>"+ProcessDefVersionUtil.getProcessNameOfVersion(processDef)+"</li>");
			} else {
				html.append("<li><span>"+I18nRes.findValue("_bpm.platform", "应用名称")+"</span></li>");
				html.append("<li class=monospaced ><span>"+I18nRes.findValue("_bpm.platform", "流程实例")+"ID</span><span class='processInstId'>" +processInst.getId()+"</span></li>");
				html.append("<li><span>"+I18nRes.findValue("_bpm.platform", "流程名称")+"</span>"+I18nRes.findValue("_bpm.platform", "流程模型不存在")+"</li>");
			}
		
		}
		// The state label comes from the same mapping used for the row icon's tooltip.
		html.append("<li><span>" + I18nRes.findValue("_bpm.platform", "状态")+ "</span>"+ getProcessControlStateChinese(processInst.getControlState())+"</li>");
		try {
			html.append("<li><span>" + I18nRes.findValue("_bpm.platform", "创建时间")+ "</span>"+ processInst.getCreateTime().toString().substring(0, 19) +"</li>");
		} catch (Exception e) {
			html.append("<li><span>" + I18nRes.findValue("_bpm.platform", "创建时间")+ "</span>"+ processInst.getCreateTime().toString().substring(0, 19)  +"</li>");
		}	
		// The creator shown is the localized "none" label for an empty creator. A closed user
		// gives the UID with a closed-account note, an empty user name gives the UID, a user
		// missing from the cache gives the raw value, and any other user gives the user name.
		String startName = I18nRes.findValue("_bpm.platform", "无"); 
		if (processInst.getCreateUser() != null && !"".equals(processInst.getCreateUser())) {
			UserModel startUser = UserCache.getModel(processInst.getCreateUser());
			if (startUser != null) {
				if (startUser.isClosed()) {
					startName =processInst.getCreateUser() + " " + I18nRes.findValue("_bpm.platform", " 注此账户已注销");
				} else {
					startName = "".equals(startUser.getUserName()) ? startUser.getUID() : startUser.getUserName();
				}
			} else {
				startName = processInst.getCreateUser();
			}
		}
		
		html.append("<li><span>" + I18nRes.findValue("_bpm.platform", "创建者") + "</span>"+ startName +"</li>");
		
		if(processInst.isEnd()){
			html.append("<li><span>"+I18nRes.findValue("_bpm.platform", "结束时间")+"</span>"+processInst.getEndTime().toString().substring(0,19)+"</li>");
		}
		
		// Instances with sub-processes make the visible title a link that opens the sub-process
		// window for this instance.
		if(processInst.isExistSubProcess()){			
			
			html.append("</ul>\"><a href='#' onclick=\"openSubProcessWindow('"+processInst.getId()+"');return false;\">"+title+"</a></span></div>");
		}else{
			html.append("</ul>\">"+title+"</span></div>");
		}	
		html.append("</td>");
	}
	
	/**
	 * Variant of the process title used on the sub-process page. The creation time is shown in
	 * full and the creator as alias names from the org API. When the instance has sub-processes,
	 * the title links to the sub-process page for it, carrying the breadcrumb built so far,
	 * URL-encoded, in subProcessPath so the next page can extend it.
	 */
	private void getSubProcessInstanceTitle(StringBuilder html ,ProcessInstance processInst,String subProcessPath){
		html.append("<div style=\"width:80%; white-space:nowrap;overflow:hidden;text-overflow:ellipsis;float:left;\"><span titletip=\" ");
		ProcessDefinition processDef = ProcessDefCache.getInstance().getModel(processInst.getProcessDefId());
		
		
		String title = processInst.getTitle(); 
		
		title = titleCharOperation(title);

		html.append("<b style='font-size:18px;padding-bottom:10px;'>"+title+"</b>");
		
		html.append("<ul style='line-height:25px'><li><span class=monospaced >"+I18nRes.findValue("_bpm.platform", "流程实例")+"ID</span><span class='processInstId'>" +processInst.getId()+"</span></li>");
		if (processDef != null) {
			html.append("<li><span>"+I18nRes.findValue("_bpm.platform", "流程名称")+"</span>"+ProcessDefVersionUtil.getProcessNameOfVersion(processDef)+"</li>");
		} else {
			html.append("<li><span>"+I18nRes.findValue("_bpm.platform", "流程名称")+"</span>"+I18nRes.findValue("_bpm.platform", "流程模型不存在")+"</li>");
		}
		html.append("<li><span>" + I18nRes.findValue("_bpm.platform", "状态")+ "</span>"+ getProcessControlStateChinese(processInst.getControlState()) +"</li>");
		
		html.append("<li><span>" + I18nRes.findValue("_bpm.platform", "创建时间") + "</span>" + processInst.getCreateTime() +"</li>");

		html.append("<li><span>" + I18nRes.findValue("_bpm.platform", "创建者") + "</span>" + SDK.getORGAPI().getUserAliasNames(processInst.getCreateUser()) + "</li>");

		if(processInst.isExistSubProcess()){			
			try {
				html.append("</ul>\"><a href=\"./w?sid=" + getContext().getSessionId() + "&cmd=CONSOLE_PRM_MAIN_SUBPROCESSINST_DATA_HTML&processInstId="+ processInst.getId() +"&subProcessPath="+URLEncoder.encode(subProcessPath,"UTF-8")+"\" target=\"_self\">"+title+"</a></span></div>");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace(System.err);
			}
		}else{
			html.append("</ul>\">"+title+"</span></div>");
		}
		html.append("</td>");
	}

    /**
     * Same tooltip layout as the task title, but for claim rows, with no end time or handler
     * lines. The visible title is escaped once and the bold heading inside the tooltip twice,
     * because the tooltip text is decoded once more when it is rendered. The other values inside
     * use tipValue for the same reason. The caller closes the cell.
     */
    private void getClaimTaskInstanceTitle(StringBuilder jsonStr,
                                           TaskInstance taskInst) {
        jsonStr.append("<div style=\"width:80%; white-space:nowrap;overflow:hidden;text-overflow:ellipsis;float:left;\"><span style='cursor: pointer' titletip=\" ");
        ProcessDefinition processDef = ProcessDefCache.getInstance()
                .getModel(taskInst.getProcessDefId());

        String title = taskInst.getTitle();

        title = titleCharOperation(title);
        // The value passed here has already been escaped once, so the heading ends up escaped
        // twice, as tipValue would do.
        jsonStr.append("<b style='font-size:18px;padding-bottom:20px;'>"
                + titleCharOperation(title) + "</b>");
        if (processDef != null) {
            AppContext appContext = SDK.getAppAPI().getAppContext(
                    processDef.getAppId());
            jsonStr.append("<ul style='line-height:25px'><li><span>"
                    + I18nRes.findValue("_bpm.platform", "应用名称")
                    + "</span>"
                    + tipValue(appContext.getName())
                    + "</li>");
            jsonStr.append("<li class=monospaced ><span>"
                    + I18nRes.findValue("_bpm.platform", "流程实例")
                    + "ID</span><span class='processInstId'>"
                    + taskInst.getProcessInstId()
                    + "</span></li>");
            jsonStr.append("<li class=monospaced ><span>"
                    + I18nRes.findValue("_bpm.platform", "任务实例")
                    + "ID</span><span class='taskInstId'>"
                    + taskInst.getId()
                    + "</span></li>");
            jsonStr.append("<li><span>"
                    + I18nRes.findValue("_bpm.platform", "流程名称")
                    + "</span>"
                    + tipValue(ProcessDefVersionUtil.getProcessNameOfVersion(processDef))
                    + "</li>");
        } else {
            jsonStr.append("<ul style='line-height:25px'><li><span>"
                    + I18nRes.findValue("_bpm.platform", "应用名称")
                    + "</span></li>");
            jsonStr.append("<li class=monospaced ><span>"
                    + I18nRes.findValue("_bpm.platform", "流程实例")
                    + "ID</span><span class='processInstId'>"
                    + taskInst.getProcessInstId()
                    + "</span></li>");
            jsonStr.append("<li class=monospaced ><span>"
                    + I18nRes.findValue("_bpm.platform", "任务实例")
                    + "ID</span><span class='taskInstId'>"
                    + taskInst.getId()
                    + "</span></li>");
            jsonStr.append("<li><span>"
                    + I18nRes.findValue("_bpm.platform", "流程名称")
                    + "</span>"
                    + I18nRes.findValue("_bpm.platform", "流程模型不存在")
                    + "</li>");

        }

        // Only userTask counts as manual; every other activity type is labelled a system task.
        jsonStr.append("<li><span>"
                + I18nRes.findValue("_bpm.platform", "类型")
                + "</span>"
                + (taskInst
                .getActivityType().equals("userTask") ? I18nRes
                .findValue("_bpm.platform", "人工任务") : I18nRes
                .findValue("_bpm.platform", "系统任务")) + "</li>");
        jsonStr.append("<li><span>"
                + I18nRes.findValue("_bpm.platform", "状态")
                + "</span>"
                + getTaskControlStateChinese(taskInst.getControlState())
                + "</li>");
        jsonStr.append("<li><span>"
                + I18nRes.findValue("_bpm.platform", "节点类型")
                + "</span>"
                + getActivityTypeChinase(taskInst) + "</li>");
        try {
            jsonStr.append("<li><span>"
                    + I18nRes.findValue("_bpm.platform", "创建时间")
                    + "</span>"
                    + taskInst.getBeginTime().toString().substring(0, 19)
                    + "</li>");
        } catch (Exception e) {
            jsonStr.append("<li><span>"
                    + I18nRes.findValue("_bpm.platform", "创建时间")
                    + "</span>"
                    + taskInst.getBeginTime().toString().substring(0, 19)
                    + "</li>");
        }

        String startName = I18nRes.findValue("_bpm.platform", "无");
        if (taskInst.getOwner() != null && !"".equals(taskInst.getOwner())) {
            UserModel startUser = UserCache.getModel(taskInst.getOwner());
            if (startUser != null) {
                if (startUser.isClosed()) {
                    startName = taskInst.getOwner() + " "
                            + I18nRes.findValue("_bpm.platform", "注")
                            + "：" + I18nRes.findValue("_bpm.platform", "此账户已注销");
                } else {
                    startName = "".equals(startUser.getUserName()) ? startUser
                            .getUID() : startUser.getUserName();
                }
            } else {
                startName = taskInst.getOwner();
            }
        }
        jsonStr.append("<li><span>"
                + I18nRes.findValue("_bpm.platform", "发起者")
                + "</span>"
                + tipValue(startName) + "</li>");
        // The visible title is escaped once, while the tooltip copy above was escaped twice.
        jsonStr.append("</ul>\">" + title + "</span></div>");
    }

    /**
     * Maps a task control state to its localized label. Any state not listed gives "", and a null
     * state throws NullPointerException because equals is called on it.
     */
    private String getTaskControlStateChinese(String taskState) {
        if (taskState.equals("active")) {
            return I18nRes.findValue("_bpm.platform", "活动");
        } else if (taskState.equals("suspend")) {
            return I18nRes.findValue("_bpm.platform", "挂起");
        } else if (taskState.equals("error")) {
            return I18nRes.findValue("_bpm.platform", "出错");
        } else if (taskState.equals("complete")) {
            return I18nRes.findValue("_bpm.platform", "完成");
        } else if (taskState.equals("compensate")) {
            return I18nRes.findValue("_bpm.platform", "补偿");
        } else if (taskState.equals("delete")) {
            return I18nRes.findValue("_bpm.platform", "删除");
        } else if (taskState.equals("cancel")) {
            return I18nRes.findValue("_bpm.platform", "取消");
        } else if (taskState.equals("terminate")) {
            return I18nRes.findValue("_bpm.platform", "终止");
        } else {
            return "";
        }
    }

    /**
     * Same mapping for process control states, which include end but not error, complete,
     * compensate or delete.
     */
    private String getProcessControlStateChinese(String state) {
        if (state.equals("active")) {
            return I18nRes.findValue("_bpm.platform", "活动");
        } else if (state.equals("suspend")) {
            return I18nRes.findValue("_bpm.platform", "挂起");
        } else if (state.equals("end")) {
            return I18nRes.findValue("_bpm.platform", "结束");
        } else if (state.equals("cancel")) {
            return I18nRes.findValue("_bpm.platform", "取消");
        } else if (state.equals("terminate")) {
            return I18nRes.findValue("_bpm.platform", "终止");
        }
        return "";
    }

    /**
     * Builds the title cell for task rows. With a cached definition, the tooltip names the app and
     * the versioned process. For an EAI task without a definition it lists only the two ids;
     * otherwise it shows the missing-model placeholders. End time, creator and handler follow, and
     * the handler line may carry a red note about delegation or transfer.
     */
    private void getTaskInstanceTitle(StringBuilder jsonStr,
                                      TaskInstance taskInst) {
        jsonStr.append("<div style=\"width:80%; white-space:nowrap;overflow:hidden;text-overflow:ellipsis;float:left;\"><span style='cursor: pointer'  titletip=\"");
        ProcessDefinition processDef = ProcessDefCache.getInstance().getModel(
                taskInst.getProcessDefId());

        String title = taskInst.getTitle();

        title = titleCharOperation(title);

        jsonStr.append("<b style='font-size:18px;padding-bottom:10px;'>"
                + titleCharOperation(title) + "</b>");
        jsonStr.append("<ul style='line-height:25px'>");
        if (processDef != null) {
            AppContext appContext = SDK.getAppAPI().getAppContext(
                    processDef.getAppId());
            jsonStr.append("<li><span>"
                    + I18nRes.findValue("_bpm.platform", "应用名称")
                    + "</span>"
                    + tipValue(appContext.getName()) + "</li>");
            jsonStr.append("<li class=monospaced ><span>"
                    + I18nRes.findValue("_bpm.platform", "流程实例")
                    + "ID</span><span class='processInstId'>"
                    + taskInst.getProcessInstId()
                    + "</span></li>");
            jsonStr.append("<li class=monospaced ><span >"
                    + I18nRes.findValue("_bpm.platform", "任务实例")
                    + "ID</span><span class='taskInstId'>"
                    + taskInst.getId()
                    + "</span></li>");
            jsonStr.append("<li><span>"
                    + I18nRes.findValue("_bpm.platform", "流程名称")
                    + "</span>"
                    + tipValue(ProcessDefVersionUtil.getProcessNameOfVersion(processDef))
                    + "</li>");
        } else if (taskInst.isEAITask()) {
            jsonStr.append("<li class=monospaced ><span>"
                    + I18nRes.findValue("_bpm.platform", "流程实例")
                    + "ID</span><span class='processInstId'>"
                    + taskInst.getProcessInstId()
                    + "</span></li>");
            jsonStr.append("<li class=monospaced ><span >"
                    + I18nRes.findValue("_bpm.platform", "任务实例")
                    + "ID</span><span class='taskInstId'>"
                    + taskInst.getId()
                    + "</span></li>");
        } else {
            jsonStr.append("<li><span>"
                    + I18nRes.findValue("_bpm.platform", "应用名称")
                    + "</span></li>");
            jsonStr.append("<li class=monospaced ><span>"
                    + I18nRes.findValue("_bpm.platform", "流程实例")
                    + "ID</span><span class='processInstId'>"
                    + taskInst.getProcessInstId()
                    + "</span></li>");
            jsonStr.append("<li class=monospaced ><span >"
                    + I18nRes.findValue("_bpm.platform", "任务实例")
                    + "ID</span><span class='taskInstId'>"
                    + taskInst.getId()
                    + "</span></li>");
            jsonStr.append("<li><span>"
                    + I18nRes.findValue("_bpm.platform", "流程名称")
                    + "</span>"
                    + I18nRes.findValue("_bpm.platform", "流程模型不存在")
                    + "</li>");
        }

        jsonStr.append("<li><span>"
                + I18nRes.findValue("_bpm.platform", "类型")
                + "</span>"
                + (taskInst.getActivityType().equals("userTask") ? I18nRes
                .findValue("_bpm.platform", "人工任务") : I18nRes.findValue(
                "_bpm.platform", "系统任务")) + "</li>");
        jsonStr.append("<li><span>"
                + I18nRes.findValue("_bpm.platform", "状态")
                + "</span>"
                + getTaskControlStateChinese(taskInst.getControlState())
                + "</li>");
        jsonStr.append("<li><span>"
                + I18nRes.findValue("_bpm.platform", "节点类型")
                + "</span>"
                + getActivityTypeChinase(taskInst) + "</li>");
        try {
            jsonStr.append("<li><span>"
                    + I18nRes.findValue("_bpm.platform", "创建时间")
                    + "</span>"
                    + taskInst.getBeginTime().toString().substring(0, 19)
                    + "</li>");
        } catch (Exception e) {
            jsonStr.append("<li><span>"
                    + I18nRes.findValue("_bpm.platform", "创建时间")
                    + "</span>"
                    + taskInst.getBeginTime().toString().substring(0, 19)
                    + "</li>");
        }


        // The end-time line is skipped for tasks still running, whose end time is null.
        try {
            if (taskInst.getEndTime() != null) {
                jsonStr.append("<li><span>"
                        + I18nRes.findValue("_bpm.platform", "结束时间")
                        + "</span>"
                        + taskInst.getEndTime().toString().substring(0, 19)
                        + "</li>");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        String startName = I18nRes.findValue("_bpm.platform", "无");


        if (taskInst.getOwner() != null && !"".equals(taskInst.getOwner())) {
            UserModel startUser = UserCache.getModel(taskInst.getOwner());
            if (startUser != null) {
                if (startUser.isClosed()) {
                    startName = taskInst.getOwner()
                            + " "
                            + I18nRes.findValue("_bpm.platform", " 注此账户已注销");
                } else {
                    startName = "".equals(startUser.getUserName()) ? startUser
                            .getUID() : startUser.getUserName();
                }
            } else {
                startName = taskInst.getOwner();
            }
        }
        // The handler name follows the same rules as the creator name: the none label, a
        // closed-account note, the UID for an empty user name, or the raw value for an unknown
        // user.
        String targetName = I18nRes.findValue("_bpm.platform", "无");
        if (taskInst.getTarget() != null && !"".equals(taskInst.getTarget())) {
            UserModel targetUser = UserCache.getModel(taskInst.getTarget());
            if (targetUser != null) {
                if (targetUser.isClosed()) {
                    targetName = taskInst.getTarget()
                            + " "
                            + I18nRes.findValue("_bpm.platform", " 注此账户已注销");
                } else {
                    targetName = "".equals(targetUser.getUserName()) ? targetUser.getUID() :
                            targetUser.getUserName();
                }
            } else {
                targetName = taskInst.getTarget();
            }
        }
        jsonStr.append("<li><span>"
                + I18nRes.findValue("_bpm.platform", "发起者")
                + "</span>"
                + tipValue(startName) + "</li>");

        // 代理信息提示
        String msg = "";
        String delegateUser = taskInst.getDelegateUser();
        if (!UtilString.isEmpty(delegateUser)) {
            String info = "";
            String user = "";
            // A delegate value with the parallel-receive prefix names the user who took the task
            // first; the id is what follows the prefix, so "##ParallelReceiveTask##u1" gives u1.
            // Any other value names a delegate. For history tasks, the phrase switches to
            // completed, deleted, cancelled or terminated by that user, according to the control
            // state.
            if (delegateUser.startsWith("##ParallelReceiveTask##")) {
                String userId = delegateUser.substring("##ParallelReceiveTask##".length());
                user = tipValue(SDK.getORGAPI().getUserNames(userId) + "<" + userId + ">");
                info = I18nRes.findValue("_bpm.portal", DispatcherRequest.getUserContext().getLanguage(), "该任务由 {0} 抢先接收", user);
            } else {
                String langKey = "该任务由 {0} 代理办理";
                if (taskInst instanceof HistoryTaskInstance && taskInst.getControlState().equals("complete")) {
                    langKey = "该任务由 {0} 完成";
                } else if (taskInst instanceof HistoryTaskInstance && taskInst.getControlState().equals("delete")) {
                    langKey = "该任务由 {0} 删除";
                } else if (taskInst instanceof HistoryTaskInstance && taskInst.getControlState().equals("cancel")) {
                    langKey = "该任务由 {0} 取消";
                } else if (taskInst instanceof HistoryTaskInstance && taskInst.getControlState().equals("terminate")) {
                    langKey = "该任务由 {0} 终止";
                }
                user = tipValue(SDK.getORGAPI().getUserNames(delegateUser) + "<" + delegateUser + ">");
                info = I18nRes.findValue("_bpm.portal", DispatcherRequest.getUserContext().getLanguage(), langKey, user);
            }
            msg = " (<font color='red'>" + info + "</font>)";
        }
        //转办
        TaskCommentModel taskCommentModel = ProcessRuntimeDaoFactory.createTaskComment().getInstanceByTask(taskInst.getId());
        // A transfer comment replaces any delegation note, naming the comment's creator as the
        // source and the current target as the receiver.
        if (taskCommentModel != null && "转办".equals(taskCommentModel.getActionName())) {
            String from = tipValue(SDK.getORGAPI().getUserNames(taskCommentModel.getCreateUser()) + "<" + taskCommentModel.getCreateUser() + ">");
            String to = tipValue(SDK.getORGAPI().getUserNames(taskInst.getTarget()) + "<" + taskInst.getTarget() + ">");
            msg = " (<font color='red'>" + I18nRes.findValue("_bpm.portal", DispatcherRequest.getUserContext().getLanguage(), "该任务由 {0} 转办给 {1} 处理", new Object[]{from, to}) + "</font>)";
        }

        jsonStr.append("<li><span>"
                + I18nRes.findValue("_bpm.platform", "办理者")
                + "</span>"
                + tipValue(targetName) + msg + "</li>");
        jsonStr.append("</ul>\">" + title + "</span></div>");
    }

    /**
     * Escapes a string for HTML text or a double-quoted attribute; null comes back as null. The
     * "&" replacement must run first, otherwise the entities added by later steps would be escaped
     * again, turning "&quot;" into "&amp;quot;". Spaces become &nbsp;, so runs of spaces are not
     * collapsed.
     */
    private String titleCharOperation(String title) {
        if (title != null && title.indexOf("&") != -1) {
            // Worked example: the title a "b" & c becomes a&nbsp;&quot;b&quot;&nbsp;&amp;&nbsp;c.
            // The replacement strings hold no $ or backslash, so replaceAll inserts them
            // literally.
            title = title.replaceAll("&", "&amp;");
        }
        if (title != null && title.indexOf("\"") != -1) {
            title = title.replaceAll("\"", "&quot;");
        }
        if (title != null && title.indexOf(" ") != -1) {
            title = title.replaceAll(" ", "&nbsp;");
        }
        if (title != null && title.indexOf("<") != -1) {
            title = title.replaceAll("<", "&lt;");
        }
        if (title != null && title.indexOf(">") != -1) {
            title = title.replaceAll(">", "&gt;");
        }
        if (title != null && title.indexOf("'") != -1) {
            title = title.replaceAll("'", "&apos;");
        }
        return title;
    }

    /**
     * Escapes twice because the value sits inside the titletip attribute. The browser removes one
     * layer when it parses the attribute, and the tooltip text is then rendered as markup, so the
     * second layer keeps it literal. For example "<" becomes "&lt;", then "&amp;lt;"; that reads
     * back as "&lt;" and displays as "<".
     */
    private String tipValue(String value) {
        return titleCharOperation(titleCharOperation(value));
    }

	/**
	 * Collects action buttons from plugins whose scope is "ALL" or equals type, both compared
	 * ignoring case, and renders each as a link. Buttons sort by orderIndex ascending. A button
	 * without one counts as 0 against one that has it, and two without it compare equal. Because
	 * the sort is stable, ties keep plugin order: indexes 5, none and -1 come out as -1, none, 5.
	 */
	private void getExtendsPluginBtnCommon(ProcessInstance processInst, TaskInstance taskInstance, String type, StringBuilder html) {
		JSONArray extendBtnArr=new JSONArray();
		List<PRMActionExtendsPluginProfile> list=PRMActionExtendsManager.getList();
		for(PRMActionExtendsPluginProfile prmActionExtendsPluginProfile:list){
			String scope=prmActionExtendsPluginProfile.getScope();
			if(scope.toUpperCase().equals("ALL") || scope.toUpperCase().equals(type.toUpperCase())){
				PRMActionExtendsInterface object=PRMActionExtendsManager.getObject(prmActionExtendsPluginProfile.getClazzName(), prmActionExtendsPluginProfile.getId());
				JSONArray arr=object.getActions(processInst, taskInstance);
				extendBtnArr.addAll(arr);
			}
		}
		List<JSONObject> arrlist=new ArrayList<JSONObject>();
		for(int i=0;i<extendBtnArr.size();i++){
			arrlist.add(extendBtnArr.getJSONObject(i));
		}
		Collections.sort(arrlist, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject o1, JSONObject o2) {
				int indx1 = 0;
				int indx2 = 0;
				if (!o1.containsKey("orderIndex") && !o2.containsKey("orderIndex")) {
					return 0;
				}
				if (o1.containsKey("orderIndex")) {
					indx1 = o1.getInteger("orderIndex");
				}
				if (o2.containsKey("orderIndex")) {
					indx2 = o2.getInteger("orderIndex");
				}
				return indx1 - indx2;
			}
		});
		for (JSONObject obj : arrlist) {
			String title = "";
			String target = "";
			if (obj.containsKey("title")) {
				title = obj.getString("title");
			}
			if (obj.containsKey("target")) {
				target = obj.getString("target");
			}
			// A button with a url links to it directly. For target "sidebar" it gets href '#'
			// instead, with the url and the process or task id in attributes, and an empty target
			// then defaults to "blank". A button without a url uses href '#' and its event text as
			// the onclick handler.
			if (obj.containsKey("url")) {
				if("sidebar".equals(target)){
					html.append("<a href='#' sidebar instId='" + (processInst == null ? taskInstance.getId() : processInst.getId()) + "' url='" + obj.getString("url") + "'");
				}else{
					html.append("<a href='" + obj.getString("url") + "'");
				}
				if ("".equals(target)) {
					target = "blank";
				}
			} else {
				html.append("<a href='#'");
			}
			if (!"".equals(target) && !"sidebar".equals(target)) {
				html.append(" target='" + target + "'");
			}
			html.append(" class='operation'");
			if (obj.containsKey("id")) {
				html.append(" id='" + obj.getString("id") + "'");
			}
			// The title is used as an i18n key of the platform bundle.
			html.append(UtilString.isEmpty(title) ? "" : " title='"+ I18nRes.findValue("_bpm.platform", title) +"'");

			html.append(" style='"+(obj.containsKey("style") ? obj.getString("style") : "")+"'");
			if(!obj.containsKey("url")) {
				html.append(obj.containsKey("event") ? " onclick=\"" + (obj.getString("event")) + "\"" : "");
			}
			html.append(">");
			html.append(obj.containsKey("text") ? obj.getString("text") : "").append("</a>");
		}
	}

	/**
	 * Renders the operation cell for a process row. Engine type 0 definitions get the full set,
	 * chosen by control state; data flows and instances whose definition is missing get delete
	 * only. Read-only users get neither. The optional view link comes from the superman add-on
	 * when it is active, and its label and tooltip are the "cn" entries of JSON-valued app
	 * properties.
	 */
	private void getProcessInstanceOperation(StringBuilder html, ProcessInstance processInst, boolean isPatition) {
		ProcessDefinition processDefinition = ProcessDefCache.getInstance().getModel(processInst.getProcessDefId());
		boolean isReadOnlyAppAuth = false;
		if (processDefinition != null) {
			isReadOnlyAppAuth = AMCAPIManager.isJustReadonlyAppAuth(processDefinition.getAppId(), getContext().getUID());
		}
		if (processDefinition != null && processDefinition.getEngineType() == 0) {
			html.append("<td class=\"operate\" nowrap>");
			AppContext superManApp = SDK.getAppAPI().getAppContext("com.evvalio.apps.addons.superman");
			if(SDK.getAppAPI().isActive(superManApp)){
				String viewText = SDK.getAppAPI().getProperty("com.evvalio.apps.addons.superman", "administratorFunctionViewText");
				String viewTooltip = SDK.getAppAPI().getProperty("com.evvalio.apps.addons.superman", "administratorFunctionViewTooltip");
				if(!UtilString.isEmpty(viewText)){
					JSONObject viewTextObj = JSON.parseObject(viewText);
					String viewTextTitleStr = "";
					if(!UtilString.isEmpty(viewTooltip)){
						JSONObject viewTooltipObj = JSON.parseObject(viewTooltip);
						viewTextTitleStr = viewTooltipObj.getString("cn");
					}
					html.append("<a href=\"#\" title=\"" + viewTextTitleStr + "\"  class=\"operation showop\" onclick=\"getTaskInstId('"+processInst.getId()+"');return true;\">"+viewTextObj.getString("cn")+"</a>");
				}
			}
			if (!isReadOnlyAppAuth) {
				// Trace diagram type "-1" means tracking is off, so the track link is rendered
				// disabled.
				if (processDefinition.getTrackDiagramType().equals("-1")){
					html.append("<a href=\"#\" title=\""+ I18nRes.findValue("_bpm.platform", "未开启跟踪功能")+"\" class=\"operation disable\" style=\"background-color:#4BAD4F;\" >"
							+ I18nRes.findValue("_bpm.platform", "跟踪")
							+ "</a>");
				}else {
					html.append("<a href=\"#\" title=\""+ I18nRes.findValue("_bpm.platform", "流程跟踪图")+"\" class=\"operation\" style=\"background-color:#4BAD4F;\" onclick=\"openTrack(frmMain,'"
							+ processInst.getId()
							+ "','CLIENT_BPM_FORM_TRACK_OPEN','delete');return false;\">"
							+ I18nRes.findValue("_bpm.platform", "跟踪")
							+ "</a>");
				}
				// subInstType 4 instances get no state-changing links.
				if (processInst.getSubInstType() != 4) {
					if (processInst.getControlState().equals("active")) {
						// A child instance started by a call activity also gets an
						// instance-control link. For a sequential call activity it passes the loop
						// elements after the current loop counter: with elements [a, b, c, d] and
						// counter 1, the client receives {id:2, v:c} and {id:3, v:d}.
						if (!UtilString.isEmpty(processInst.getParentProcessInstId())) {
							ProcessInstance parentProcessInst = SDK.getProcessQueryAPI().detailById(processInst.getParentProcessInstId());
							TaskInstance taskInst = SDK.getTaskQueryAPI().detailById(processInst.getParentTaskInstId());
							CallActivityModel activityModel = (CallActivityModel) ProcessDefUtil.getActivityModel(taskInst.getProcessDefId(), taskInst.getActivityDefId());
							boolean isSequential = CallActivityBehavior.getSequential(taskInst);
							JSONArray ja = new JSONArray();
							if (activityModel != null) {
								new CallActivityUtil(activityModel);
								if (isSequential) {
									List<String> el = CallActivityUtil.getLoopEl(parentProcessInst, taskInst);
									if (el != null) {
										Integer index = (Integer) CallActivityUtil.getVariable(parentProcessInst, CallActivityUtil.LOOP_COUNTER, taskInst);
										for (int i = index + 1; i < el.size(); i++) {
											JSONObject jo = new JSONObject();
											jo.put("id", i);
											jo.put("v", el.get(i));
											ja.add(jo);
										}
									}
								}
							}
							// The instance-control link is left out when the current request is
							// the process-instance search command.
							if(DispatcherRequest.getContext() != null && !DispatcherRequest.getContext().getExchange().getCmd().equals("CONSOLE_PRM_MAIN_PROCESSINST_SEARCH_HTML")) {
								String x = Html.toCallJS("instControl", new Object[] { parentProcessInst.getId(), taskInst.getId(), isSequential, ja });
								html.append("<a href=\"#\" title=\""+ I18nRes.findValue("_bpm.platform", "新增或删除子流程实例")+"\"   class=\"operation\" onclick=\"" + x + ";return false;\">"
										+ I18nRes.findValue("_bpm.platform", "实例控制")
										+ "</a>");
							}
						}
						html.append("<a href=\"#\" title=\""+ I18nRes.findValue("_bpm.platform", "删除流程实例及相关业务数据")+"\" style=\"background-color:#DF5555;\" class=\"operation\" opType='delete' onclick=\"processInstOperate('"
								+ processInst.getId()
								+ "','delete');return false;\">"
								+ I18nRes.findValue("_bpm.platform", "删除")
								+ "</a>");
						html.append("<a href=\"#\"  title=\""+ I18nRes.findValue("_bpm.platform", "   挂起当前流程使其暂时不参与引擎的执行  ")+"\" class=\"operation\" opType='suspend'  onclick=\"processInstOperate('"
								+ processInst.getId()
								+ "','suspend');return false;\">"
								+ I18nRes.findValue("_bpm.platform", "挂起")
								+ "</a>");
						html.append("<a href=\"#\" title=\""+ I18nRes.findValue("_bpm.platform", "停止并结束子流程")+"\" class=\"operation\" opType='terminate' onclick=\"processInstOperate('"
								+ processInst.getId()
								+ "','terminate');return false;\">"
								+ I18nRes.findValue("_bpm.platform", "终止")
								+ "</a>");
						html.append("<a href=\"#\" title=\""+ I18nRes.findValue("_bpm.platform", "  撤销此流程重新办理  ")+"\" class=\"operation\" onclick=\"openResetWindow('"
								+ processInst.getId()
								+ "');return false;\">"
								+ I18nRes.findValue("_bpm.platform", "重置")
								+ "</a>");
						html.append("<a href=\"#\" title=\""+ I18nRes.findValue("_bpm.platform", "  取消流程其未完成的任务和子流程也被一并取消  ")+"\" class=\"operation\" opType='cancel' onclick=\"processInstOperate('"
								+ processInst.getId()
								+ "','cancel');return false;\">"
								+ I18nRes.findValue("_bpm.platform", "取消")
								+ "</a>");
						// The take link lists every sequence flow of the definition except those
						// leaving a start event or entering an end event; a flow without a name
						// shows its id.
						if (canCompensat(processInst)) {
							ProcessDefinition def = ProcessDefCache.getInstance().getModel(processInst.getProcessDefId());
							JSONArray ja = new JSONArray();
							Map<String, SequenceFlowModel> fs = def.getSequenceFlows();
							for (Map.Entry<String, SequenceFlowModel> entry : fs.entrySet()) {
								SequenceFlowModel sf = entry.getValue();
								if (sf.getSource() instanceof StartEventModel || sf.getTarget() instanceof EndEventModel) {
									continue;
								}
								JSONObject jo = new JSONObject();
								jo.put("id", entry.getValue().getId());
								String text = entry.getValue().getName();
								if (UtilString.isEmpty(text)) {
									text = entry.getValue().getId();
								}
								jo.put("text", text);
								ja.add(jo);
							}
							if (ja.size() > 0) {
								String x = Html.toCallJS("processInstOperate", new Object[] { processInst.getId(), "take", ja });
								html.append("<a href=\"#\" title=\""+ I18nRes.findValue("_bpm.platform", "  包容网关补发子流程或者异常断线重连  ")+"\" class=\"operation\" opType='take' onclick=\"" + x + ";return false;\">"
										+ I18nRes.findValue("_bpm.platform", "补发")
										+ "</a>");
							}
						}
					} else if (processInst.getControlState().equals("cancel")) {
						// Cancelled and terminated instances can be deleted or reactivated; ended
						// ones only when not read from an archive partition.
						html.append("<a href=\"#\" title=\""+ I18nRes.findValue("_bpm.platform", "删除流程实例及相关业务数据")+"\" style=\"background-color:#DF5555;\" class=\"operation\" opType='delete' onclick=\"processInstOperate('"
								+ processInst.getId()
								+ "','delete');return false;\">"
								+ I18nRes.findValue("_bpm.platform", "删除")
								+ "</a>");
						html.append(getReactive(processInst));
					} else if (processInst.getControlState().equals("end")) {
						if (!isPatition) {
							html.append("<a href=\"#\" title=\""+ I18nRes.findValue("_bpm.platform", "删除流程实例及相关业务数据")+"\" style=\"background-color:#DF5555;\" class=\"operation\" opType='delete' onclick=\"processInstOperate('"
									+ processInst.getId()
									+ "','delete');return false;\">"
									+ I18nRes.findValue("_bpm.platform", "删除")
									+ "</a>");
							html.append(getReactive(processInst));
						}
					} else if (processInst.getControlState().equals("suspend")) {
						html.append("<a href=\"#\" title=\""+ I18nRes.findValue("_bpm.platform", "  把流程从暂停挂起状态恢复为正常状态  ")+"\" class=\"operation\" opType='resume' onclick=\"processInstOperate('"
								+ processInst.getId()
								+ "','resume');return false;\">"
								+ I18nRes.findValue("_bpm.platform", "恢复")
								+ "</a>");
					} else if (processInst.getControlState().equals("terminate")) {
						html.append("<a href=\"#\" title=\""+ I18nRes.findValue("_bpm.platform", "删除流程实例及相关业务数据")+"\" style=\"background-color:#DF5555;\" opType='delete' class=\"operation\" onclick=\"processInstOperate('"
								+ processInst.getId()
								+ "','delete');return false;\">"
								+ I18nRes.findValue("_bpm.platform", "删除")
								+ "</a>");
						html.append(getReactive(processInst));
					}
				} 
				getExtendsPluginBtnCommon(processInst, null, "process", html);
			}
			html.append("</td>");
		} else {
			html.append("<td class=\"operate\" nowrap>");
			if (!isReadOnlyAppAuth) {
				html.append("<a href=\"#\" title=\""+ I18nRes.findValue("_bpm.platform", "删除流程实例及相关业务数据")+"\" style=\"background-color:#DF5555;\" opType='delete' class=\"operation\" onclick=\"processInstOperate('"
						+ processInst.getId()
						+ "','delete');return false;\">"
						+ I18nRes.findValue("_bpm.platform", "删除")
						+ "</a>");
			}
			html.append("</td>");

		}
	}
	/**
	 * The take operation is offered only when the platform property instReissue is true (default
	 * false) and the instance's definition is still cached.
	 */
	private boolean canCompensat(ProcessInstance processInst) {
		boolean instReissue = SDK.getAppAPI().getPropertyBooleanValue("_bpm.platform", "instReissue", false);
		if (!instReissue) {
			return false;
		}
		ProcessDefinition pd = ProcessDefCache.getInstance().getModel(processInst.getProcessDefId());
		if (pd != null) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the reactivate link or "". A child instance cannot be reactivated when its parent
	 * task is already history or its parent call activity is sequential. Archived instances and
	 * those with subInstType 2 or 4 cannot be reactivated either.
	 */
	private String getReactive(ProcessInstance processInst) {
		boolean canActive = true;
		if (!UtilString.isEmpty(processInst.getParentTaskInstId()) && !UtilString.isEmpty(processInst.getParentProcessInstId())) { //存在父流程实例
			TaskInstance ti = SDK.getTaskQueryAPI().detailById(processInst.getParentTaskInstId());
			if (ti.isHistoryTask()) {
				canActive = false;
			} else if ("callActivity".equals(ti.getActivityType())) {
				boolean seq = CallActivityBehavior.getSequential(ti);
				if (seq) {
					canActive = false;
				}
			}
		}
		if (SADUtil.isArchive(processInst) || processInst.getSubInstType() == 2 || processInst.getSubInstType() == 4) {
			canActive = false;
		}
		if (canActive) {
			return "<a href=\"#\" title=\""+I18nRes.findValue("_bpm.platform","把已经结束的流程重新打开并且将其流转到指定的节点")+"\" " +
					"class=\"operation\" onclick=\"openReactiveWindow('"
					+ processInst.getId()
					+ "')\">"+I18nRes.findValue("_bpm.platform","复活")+"</a>";
		}
		return "";
	}

	/**
	 * Renders the operation links for a task row. The superman add-on may add view and diagnose
	 * links that open the task form as its target user. They are only clickable when the target
	 * exists in the cache and is not closed, and the diagnose link is hidden from read-only users.
	 * Every other link requires write access. Which links appear depends on activity type, EAI
	 * flag, control state and task state, followed by boundary timer logs and plugin buttons.
	 */
	private void getTaskInstanceOperation(StringBuilder html, TaskInstance taskInst) {
		AppContext superManApp = SDK.getAppAPI().getAppContext("com.evvalio.apps.addons.superman");
		ProcessDefinition processDefinition = ProcessDefCache.getInstance().getModel(taskInst.getProcessDefId());
		boolean isReadOnlyAppAuth=false;//仅具备应用查阅权限
		if(processDefinition!=null) {//应用管理员配置为只读管理权
			isReadOnlyAppAuth=AMCAPIManager.isJustReadonlyAppAuth(processDefinition.getAppId(), getContext().getUID());
		}
		if(SDK.getAppAPI().isActive(superManApp)) {//超级管理员安装激活状态
			String viewText  =SDK.getAppAPI().getProperty("com.evvalio.apps.addons.superman","administratorFunctionViewText");
			String viewTooltip  =SDK.getAppAPI().getProperty("com.evvalio.apps.addons.superman","administratorFunctionViewTooltip");
			String diacrisisText  =SDK.getAppAPI().getProperty("com.evvalio.apps.addons.superman","administratorFunctionDiacrisisText");
			String diacrisisTooltip  =SDK.getAppAPI().getProperty("com.evvalio.apps.addons.superman","administratorFunctionDiacrisisTooltip");
			UserModel userMod = UserCache.getModel(taskInst.getTarget());
			//以登录帐号查看任务办理界面
			if(!UtilString.isEmpty(viewText)&&!UtilString.isEmpty(taskInst.getTarget())) {
				JSONObject viewTextObj = JSON.parseObject(viewText);
				String viewTextTitleStr = "";
				if(!UtilString.isEmpty(viewTooltip)) {
					JSONObject viewTooltipObj=JSON.parseObject(viewTooltip);
					viewTextTitleStr= viewTooltipObj.getString("cn");
				}
				if(userMod!=null && !userMod.isClosed()){
					html.append("<a href=\"#\" title=\"" + viewTextTitleStr + "\"  class=\"operation\" onclick=\"openTaskPage('"
							+ taskInst.getProcessInstId()
							+ "','"+taskInst.getId()+"','2',1,'','view');return true;\">" + viewTextObj.getString("cn") + "</a>");
				}else {
					html.append("<a href=\"#\" title=\"" + viewTextTitleStr + "\" style='background:#a5d4f7;cursor:default;'  class=\"operation\" disabled>" + viewTextObj.getString("cn") + "</a>");
				}

			}
			//以登录帐号处理人的身份处理此任务（异常诊断）
			if(!UtilString.isEmpty(diacrisisText)&&!UtilString.isEmpty(taskInst.getTarget())&&!isReadOnlyAppAuth) {
				JSONObject diacrisisTextObj = JSON.parseObject(diacrisisText);
				String diacrisisTextTitleStr = "";
				if(!UtilString.isEmpty(diacrisisTooltip)) {
					JSONObject diacrisisTooltipObj = JSON.parseObject(diacrisisTooltip);
					diacrisisTextTitleStr= diacrisisTooltipObj.getString("cn");
				}
				// For the diagnose link, a task with an end time is opened with state 2 and a
				// running one with its own task state.
				if(userMod!=null && !userMod.isClosed()){
					html.append("<a href=\"#\"  title=\"" + diacrisisTextTitleStr + "\" class=\"operation\" onclick=\"openTaskPage('"
							+ taskInst.getProcessInstId()
							+ "','"+taskInst.getId()+"','"+ (taskInst.getEndTime()!=null? 2 :taskInst.getState()) +"',1,'','diacrisis');return false;\">" + diacrisisTextObj.getString("cn") + "</a>");
				}else {
					html.append("<a href=\"#\" disabled style='background:#a5d4f7;cursor:default;' title=\"" + diacrisisTextTitleStr + "\" class=\"operation\" >" + diacrisisTextObj.getString("cn") + "</a>");
				}

			}
		}

		if(!isReadOnlyAppAuth) {//非超级应用查阅权限
			html.append("<a href=\"#\" title=\"" + I18nRes.findValue("_bpm.platform","流程跟踪图") + "\" class=\"operation\" style=\"background-color:#4BAD4F;\" onclick=\"openTrack(frmMain,'"
					+ taskInst.getProcessInstId()
					+ "','CLIENT_BPM_FORM_TRACK_OPEN','delete');return false;\">"+I18nRes.findValue("_bpm.platform","跟踪")+"</a>");
			// Throw events get no links beyond tracking, and timer catch events add only a log
			// link.
			if (taskInst.getActivityType().equals("throwEvent")) {

			} else if (taskInst.getActivityType().equals("catchEvent")) {
				if ("timer".equals(taskInst.getExt1())) {
					if (taskInst.getControlState().equals("error")) {
					}
					html.append("<a href=\"#\" title=\""
							+ I18nRes.findValue("_bpm.platform","事件信息")
							+ "\" class=\"operation\" onclick=\"openLog('', '"
							+ taskInst.getId() + "')\" style=\"background:#ef8b27\">"+ I18nRes.findValue("_bpm.platform","日志")
							+ "</a>");
				}
			} else {
				//EAI任务
				if (taskInst.isEAITask()) {
					// An EAI task can be deleted unless its state is 11 or it is already deleted
					// or complete.
					if (taskInst.getState() != 11 && !taskInst.getControlState().equals("delete")
							&& !taskInst.getControlState().equals("complete")) {
						html.append("<a href=\"#\" title=\""+I18nRes.findValue("_bpm.platform","删除该任务")+"\"  style=\"background-color:#DF5555;\" class=\"operation\" opType='delete' onclick=\"taskInstOperate('"
								+ taskInst.getId() + "','delete');return false;\">"+I18nRes.findValue("_bpm.platform","删除")+"</a>");
					}
				} else {
//任务实例的控制包含三类，处于未激活状态(create,delay)、已经终结(complete、cancel、compensate、delete、terminate)是不需要行移任何控制操作,只有active、suspend、error这三类有操作

					boolean isRemoteCallActivity = isRemoteCallActivity(taskInst);
					boolean isProcessSuspend = false;
					// For these control states the parent instance is checked; if it is suspended,
					// a red note replaces all further state links for the task.
					if (taskInst.getControlState().equals("active") || taskInst.getControlState().equals("error")
							|| taskInst.getControlState().equals("suspend")
							|| taskInst.getControlState().equals("cancel") ) {
						// 上述状态判断流程是否被挂起
						ProcessInstance processInst = ProcessAPIManager.getInstance().getInstance(taskInst.getProcessInstId());
						if(processInst!=null && "suspend".equals(processInst.getControlState())) {
							isProcessSuspend = true;
							html.append("<span style='color:red'>"+I18nRes.findValue("_bpm.platform","流程实例已挂起")+"</span>&nbsp;&nbsp;");
						}
					}

					if(!isProcessSuspend) {

						if (taskInst.getControlState().equals("active")) {
							// Active claim tasks only offer assignment. A user task in state 2
							// only offers delete. State 1 also offers transfer and jump, plus
							// instance control when the activity's sequential setting is not -1.
							// Every other user task gets delete, plus suspend and cancel unless
							// its state is 9. Other active activities get delete and cancel,
							// except remote call activities, which get neither.
							if (SDK.getTaskAPI().isClaimTask(taskInst)) {
								html.append("<a href=\"#\" title=\"" + I18nRes.findValue("_bpm.platform","把从属于公共的任务认领为私有任务") + "\" class=\"operation\" onclick=\"openClaimWindow('"
										+ taskInst.getId() + "')\">"+I18nRes.findValue("_bpm.platform","分配")+"</a>");
							} else if (taskInst.getActivityType().equals("userTask")) {
								if(taskInst.getState()==2) {
									html.append("<a href=\"#\" title=\"" + I18nRes.findValue("_bpm.platform","删除未完成的任务") + "\"  style=\"background-color:#DF5555;\" class=\"operation\" onclick=\"taskInstOperate('"
											+ taskInst.getId() + "','delete');return false;\">"+I18nRes.findValue("_bpm.platform","删除")+"</a>");
								}else {
									if(taskInst.getState()==1) {
										html.append("<a href=\"#\" title=\"" + I18nRes.findValue("_bpm.platform","将该任务转移给其他人处理") + "\" class=\"operation\" onclick=\"taskInstOperate('"
												+ taskInst.getId() + "','transfer','"
												+ taskInst.getProcessInstId()
												+ "');return false;\">"+I18nRes.findValue("_bpm.platform","移交")+"</a>");
										html.append("<a href=\"#\" title=\"" + I18nRes.findValue("_bpm.platform","跳转到其它节点继续流转") + "\" class=\"operation\" onclick=\"taskInstOperate('"
												+ taskInst.getId() + "','jump');return false;\">"+I18nRes.findValue("_bpm.platform","跳转")+"</a>");

										UserTaskModel userTaskModel = UserTaskDefUtil.getModel(taskInst.getProcessDefId(),
												taskInst.getActivityDefId());
										if (userTaskModel != null && userTaskModel.getSequential() != -1) {
											html.append("<a href=\"#\" title=\"" + I18nRes.findValue("_bpm.platform","新增或删除任务办理人") + "\"   " +
													"class=\"operation\" onclick=\"taskInstControl('"
													+ taskInst.getId() + "');return false;\">"+I18nRes.findValue("_bpm.platform","实例控制")+"</a>");
										}
									}
									html.append("<a href=\"#\" title=\"" + I18nRes.findValue("_bpm.platform","删除未完成的任务") + "\" style=\"background-color:#DF5555;\" class=\"operation\" opType='delete' onclick=\"taskInstOperate('"
											+ taskInst.getId() + "','delete');return false;\">"+I18nRes.findValue("_bpm.platform","删除")+"</a>");
									if(taskInst.getState()!=9){
										html.append("<a href=\"#\" title=\"" + I18nRes.findValue("_bpm.platform","  挂起当前任务暂停执行  ") + "\" class=\"operation\" opType='suspend' onclick=\"taskInstOperate('"
												+ taskInst.getId() + "','suspend');return false;\">"+I18nRes.findValue("_bpm.platform","挂起")+"</a>");
										html.append("<a href=\"#\" title=\""+I18nRes.findValue("_bpm.platform","取消此任务")+"\" class=\"operation\" opType='cancel' onclick=\"openCancelWindow('"
												+ taskInst.getId()
												+ "');return false;\">"+I18nRes.findValue("_bpm.platform","取消")+"</a>");
									}
								}
							} else {
								if(isRemoteCallActivity) { //外部流程节点
									//过滤远程流程的删除和取消
								}else {
									html.append("<a href=\"#\" title=\"" + I18nRes.findValue("_bpm.platform","删除未完成的任务") + "\"  style=\"background-color:#DF5555;\" opType='delete' class=\"operation\" onclick=\"taskInstOperate('"
											+ taskInst.getId() + "','delete');return false;\">"+I18nRes.findValue("_bpm.platform","删除")+"</a>");
									html.append("<a href=\"#\" title=\""+I18nRes.findValue("_bpm.platform","取消此任务")+"\" class=\"operation\" opType='cancel' onclick=\"openCancelWindow('"
											+ taskInst.getId()
											+ "');return false;\">"+I18nRes.findValue("_bpm.platform","取消")+"</a>");
								}
							}
						} else if (taskInst.getControlState().equals("suspend")) {
							html.append("<a href=\"#\" title=\"" + I18nRes.findValue("_bpm.platform","  恢复暂停挂起的任务  ") + "\" class=\"operation\" opType='resume' onclick=\"taskInstOperate('"
									+ taskInst.getId() + "','resume');return false;\">"+I18nRes.findValue("_bpm.platform","恢复")+"</a>");
						} else if (taskInst.getControlState().equals("error") && !taskInst.isHistoryTask()) {
							// Retry and ignore are offered only for live error tasks of service,
							// call-activity or script type.
							if (taskInst.getActivityType().equals("serviceTask")
									|| taskInst.getActivityType().equals("callActivity")
									|| taskInst.getActivityType().equals("scriptTask")) {
								html.append("<a href=\"#\" title=\"" + I18nRes.findValue("_bpm.platform","重试执行当前任务") + "\" class=\"operation\" onclick=\"taskInstOperate('"
										+ taskInst.getId() + "','retry');return false;\">"+I18nRes.findValue("_bpm.platform","重试")+"</a>");
								html.append("<a href=\"#\" title=\"" + I18nRes.findValue("_bpm.platform","忽略执行当前任务")+","+I18nRes.findValue("_bpm.platform","激活后继路线") + "\" class=\"operation\" onclick=\"taskInstOperate('"
										+ taskInst.getId() + "','ignore');return false;\">"+I18nRes.findValue("_bpm.platform","忽略")+"</a>");
							}
						} else if (taskInst.getControlState().equals("complete") || taskInst.getControlState().equals("cancel")
								|| taskInst.getControlState().equals("compensate")
								|| taskInst.getControlState().equals("delete")
								|| taskInst.getControlState().equals("terminate")) {
						}
					}
				}

				ProcessDefinition pd = ProcessDefCache.getInstance().getModel(taskInst.getProcessDefId());

				// User tasks outside states 9 and 2 get one log link per attached boundary event
				// whose first definition is a timer.
				if (pd != null && taskInst.getActivityType().equals("userTask") && taskInst.getState() != 9
						&& taskInst.getState() != 2) {

					List<BoundaryEventModel> bes = ProcessDefUtil.getAttachedEvents(pd, taskInst.getActivityDefId());
					for (BoundaryEventModel be : bes) {
						if (be.getEventDefinitions() != null && be.getEventDefinitions().size() > 0
								&& (be.getEventDefinitions().get(0) instanceof TimerEventDefModel)) {
							html.append("<a href=\"#\" title=\"" + I18nRes.findValue("_bpm.platform","  查看任务边界事件信息异常日志   ") + "\" class=\"operation\" onclick=\"openLog('', '"
									+ taskInst.getId() + "')\" style=\"background:#ef8b27\">"+I18nRes.findValue("_bpm.platform","边界事件")+"</a>");
						}
					}
				}
			}
			// Plugin buttons come last and only for users with write access.
			getExtendsPluginBtnCommon(null,taskInst,"task",html);
		}

	}

	// 查询流程
	private ProcessQueryAPI getProcessQuery(String appId, String requestType, String param, String condition, String meUId) {
		// Turns the filter array into a process query, then scopes it by requestType. An empty
		// value is skipped, a whitespace-only value is kept unchanged, and anything else is
		// trimmed, so " x " becomes "x". Unknown names, including "archives", are ignored here.
		ProcessQueryAPI processQueryAPI = SDK.getProcessQueryAPI();
		JSONArray conditionJA = JSON.parseArray(condition);
		int size = conditionJA.size();

		for (int i = 0; i < size; i++) {
			JSONObject jo = conditionJA.getJSONObject(i);

			String name = UtilJson.optString(jo, "name");
			String value = "";
			if (UtilJson.optString(jo, "value").length() > 0 && UtilJson.optString(jo, "value").trim().equals("")) {
				value = UtilJson.optString(jo, "value");
			} else if (UtilJson.optString(jo, "value").trim().equals("")) {
				continue;
			} else {
				value = UtilJson.optString(jo, "value").trim();
			}

			// A single id is wrapped in a list because the query accepts a list of ids.
			if (name.equals("processInstId")) {
				List<String> ids = new ArrayList<String>();
				ids.add(value);
				processQueryAPI = processQueryAPI.ids(ids);
			} else if (name.equals("title")) {
				// The title's LIKE wildcards are escaped according to the database type; for db2
				// and unknown providers the text passes through unchanged, and it goes to
				// titleLike without the surrounding % the task queries add.
				String dbSupply = AWSServerConf.getDatabaseProvider();
				if (dbSupply.toLowerCase().equals("oracle")) {
					value = value.replace("%", "/%");
					value = value.replace("_", "/_");
				} else if (dbSupply.toLowerCase().equals("sqlserver")) {
					value = value.replace("[", "[[]");
					value = value.replace("%", "[%]");
					value = value.replace("^", "[^]");
					value = value.replace("_", "[_]");
				} else if (dbSupply.toLowerCase().equals("mysql")) {
					value = value.replace("%", "[\\%]");
					value = value.replace("_", "/_");
				} else if (dbSupply.toLowerCase().equals("db2")) {

				}
				processQueryAPI = processQueryAPI.titleLike(value);
			} else if (name.equals("controlState")) {
				// 流程状态：active、suspend、terminate、cancel、end
				if (value.equals("active")) {
					// Values other than the five states listed add no restriction.
					processQueryAPI = processQueryAPI.activeProcess();
				} else if (value.equals("suspend")) {
					processQueryAPI = processQueryAPI.suspendedProcess();
				} else if (value.equals("terminate")) {
					processQueryAPI = processQueryAPI.terminatedProcess();
				} else if(value.equals("cancel")){//撤销类型的
					processQueryAPI = processQueryAPI.canceledProcess();
				}else if (value.equals("end")) {
					processQueryAPI = processQueryAPI.finished();
				}

			} else if (name.equals("iobd")) {
				// 拥有某个BO定义标识的流程
				processQueryAPI = processQueryAPI.IOBD(value);
			} else if (name.equals("ioc")) {
				// 拥有某个Context XML标识的流程
				processQueryAPI = processQueryAPI.IOC(value);
			} else if (name.equals("ior")) {
				// 拥有某个BO实例唯一标识的流程
				processQueryAPI = processQueryAPI.IOR(value);
			} else if (name.equals("ios")) {
				// 拥有某个Context XML实例唯一标识的流程
				processQueryAPI = processQueryAPI.IOS(value);
			} else if (name.equals("createUser")) {
				// 流程某个创建者
				String uid = SDK.getORGAPI().getUserId(value);
				// The user name typed in the filter is converted to a UID first.
				processQueryAPI = processQueryAPI.createBy(uid);
			} else if (name.equals("dateInterval")) {
				// 指定日期范围内创建的流程
				String interval = value;
				// Only "start&end" with exactly two parts is used. The start day is extended to
				// 00:00:00 and passed to createdBefore; the end day is extended to 23:59:59 and
				// passed to createdAfter. Because split drops trailing empty strings, "start&"
				// yields one part and the whole filter is ignored, while "&end" keeps both parts
				// and applies only the end.
				String[] intervals = interval.split("&");
				if (intervals != null && intervals.length == 2) {
					if (!("").equals(intervals[0])) {
						processQueryAPI = processQueryAPI.createdBefore(new Date(
								UtilDate.getTimes(intervals[0] + " 00:00:00", "yyyy-MM-dd HH:mm:ss")));
					}
					if (!("").equals(intervals[1])) {
						processQueryAPI = processQueryAPI.createdAfter(new Date(
								UtilDate.getTimes(intervals[1] + " 23:59:59", "yyyy-MM-dd HH:mm:ss")));
					}
				}
			} else if (name.equals("businessKey")) {
				// 业务主键
				List<String> businessKeys = new ArrayList<String>();
				businessKeys.add(value);
				processQueryAPI = processQueryAPI.keys(businessKeys);
			}
		}

		// The DW flag picks the source of process groups: the definition cache when true,
		// ProcessRuntimeUtil when false.
		String isProcessListShowDWStr = SDK.getAppAPI().getProperty("_bpm.platform", "isProcessListShowDW");
		boolean isProcessListShowDW = true;
		if(!UtilString.isEmpty(isProcessListShowDWStr)) {
			isProcessListShowDW = Boolean.valueOf(isProcessListShowDWStr);
		}

		if ((!("").equals(requestType) && !("root").equals(requestType))) {
			if ("BMApp".equals(requestType)) {// 根据应用的查询
				String[] processGroupIds;
				if (isProcessListShowDW) {
					processGroupIds = ProcessDefCache.getInstance().getGroupIds(appId);// 根据应用ID获取应用下的流程组
				} else {
					processGroupIds = ProcessRuntimeUtil.getProcessGroupIds(appId);
				}
				// An app or category without groups gets the clause "1 <> 1", which matches no
				// rows, rather than no group restriction.
				if (processGroupIds == null || processGroupIds.length == 0) {
					processQueryAPI = processQueryAPI.addQuery("1 <> 1",null);
				} else {
					processQueryAPI = processQueryAPI.processGroupIds(Arrays.asList(processGroupIds));
				}
			} else if ("BMCategory".equals(requestType)) {// 根据流程分类查询
				Map<String, String> processGroups;
				if (isProcessListShowDW) {
					processGroups = ProcessDefCache.getInstance().getGroupsOfCategory(appId, param);
				} else {
					processGroups = ProcessRuntimeUtil.getGroupsOfCategory(appId, param);
				}
				String[] processGroupIds = processGroups.keySet().toArray(new String[0]);
				if (processGroupIds.length == 0) {
					processQueryAPI = processQueryAPI.addQuery("1 <> 1",null);
				} else {
					processQueryAPI = processQueryAPI.processGroupIds(Arrays.asList(processGroupIds));
				}
			} else if ("BMPDGroup".equals(requestType)) {// 根据流程组的查询
				// Any requestType not listed here, such as BMTask, adds no scope.
				processQueryAPI = processQueryAPI.processGroupId(param);
			} else if ("BMPD".equals(requestType)) {// 根据流程的查询
				processQueryAPI = processQueryAPI.processDefId(param);
			} else if ("BMPDV".equals(requestType)) {// 根据流程的指定版本号查询
				processQueryAPI = processQueryAPI.processDefVerId(param);
			}
		} else {
			// The root view limits results either to the groups the user can manage or read (DW
			// flag on) or to workflow groups by app permission; an empty list again yields no
			// rows.
			List<String> processGroupIdList;
			if (isProcessListShowDW) {
				processGroupIdList = ProcessRuntimeUtil.getProcessGroupListByAppManageRead(getContext().getUID());
			} else {
				processGroupIdList = ProcessRuntimeUtil.getWorkflowProcessGroupListByAppPerm(getContext().getUID());
			}
			
			if (processGroupIdList == null || processGroupIdList.isEmpty()) {
				processQueryAPI = processQueryAPI.addQuery("1 <> 1",null);
			} else {
				processQueryAPI = processQueryAPI.processGroupIds(processGroupIdList);
			}

		}
		return processQueryAPI;
	}

	/**
	 * Builds the query for tasks an administrator may claim. Filter values follow the same
	 * skip-and-trim rule as getProcessQuery. The title is escaped without checking the database
	 * type and wrapped in % on both sides. Scoping covers the same node types plus BMTask. The
	 * query always ends with the administrator-claim restriction, ordered by begin time, newest
	 * first.
	 */
	private TaskQueryAPI getClaimInstanceQuery(String appId, String requestType, String param, String condition) {
		TaskQueryAPI taskQueryAPI = SDK.getTaskQueryAPI();
		JSONArray conditionJA = JSON.parseArray(condition);
		int size = conditionJA.size();

		for (int i = 0; i < size; i++) {
			JSONObject jo = conditionJA.getJSONObject(i);

			String name = UtilJson.optString(jo, "name");
			String value = "";
			if (UtilJson.optString(jo, "value").length() > 0 && UtilJson.optString(jo, "value").trim().equals("")) {
				value = UtilJson.optString(jo, "value");
			} else if (UtilJson.optString(jo, "value").trim().equals("")) {
				continue;
			} else {
				value = UtilJson.optString(jo, "value").trim();
			}

			if (name.equals("processInstId")) {// 通过流程编号查询相关活动实例
				taskQueryAPI = taskQueryAPI.processInstId(value);
			} else if (name.equals("title")) {
				value = value.replace("[", "[[]");
				value = value.replace("%", "/%");
				value = value.replace("^", "[^]");
				value = value.replace("_", "[_]");
				taskQueryAPI = taskQueryAPI.titleLike("%" + value + "%");

			} else if (name.equals("controlState")) {
				// controlState:active、suspend、error
				if (value.equals("active")) {// 流程活动实例为激活状态
					taskQueryAPI = taskQueryAPI.activeTask();
				} else if (value.equals("suspend")) {// 流程活动实例为暂停状态
					taskQueryAPI = taskQueryAPI.suspendedTask();
				} else if (value.equals("error")) {// 流程活动实例为错误状态
					taskQueryAPI = taskQueryAPI.erroredTask();
				}
			} else if (name.equals("iobd")) {// 根据指定的BO定义标识查询
				taskQueryAPI = taskQueryAPI.IOBD(value);
			} else if (name.equals("ioc")) {// 根据指定的Context XML定义标识
				taskQueryAPI = taskQueryAPI.IOC(value);
			} else if (name.equals("ior")) {// 根据指定的BO实例ID查询
				taskQueryAPI = taskQueryAPI.IOR(value);
			} else if (name.equals("ios")) {// 根据指定的Context XML实例ID查询
				taskQueryAPI = taskQueryAPI.IOS(value);
			} else if (name.equals("owner")) {
				// 查询某个所有者的活动实例
				String uid = SDK.getORGAPI().getUserId(value);
				taskQueryAPI = taskQueryAPI.owner(uid);
			} else if (name.equals("dateInterval")) {// 指定日期范围内创建的活动实例
				String interval = value;
				// Unlike the process query, a single part is accepted, so "start&" applies only
				// the start-day bound.
				String[] intervals = interval.split("&");
				if (intervals != null && intervals.length != 0) {
					if (!("").equals(intervals[0])) {
						taskQueryAPI = taskQueryAPI.beginBefore(
								new Date(UtilDate.getTimes(intervals[0] + " 00:00:00", "yyyy-MM-dd HH:mm:ss")));
					}
					// split drops a trailing empty end date
					if (intervals.length > 1 && !("").equals(intervals[1])) {
						taskQueryAPI = taskQueryAPI.beginAfter(
								new Date(UtilDate.getTimes(intervals[1] + " 23:59:59", "yyyy-MM-dd HH:mm:ss")));
					}
				}
			}
		}

		if ((!("").equals(requestType) && !("root").equals(requestType))) {
			if ("BMApp".equals(requestType)) {// 根据应用的查询
				String[] processGroupIds = ProcessDefCache.getInstance().getGroupIds(appId);// 根据应用ID获取应用下的流程组
				if (processGroupIds == null || processGroupIds.length == 0) {
					taskQueryAPI = taskQueryAPI.addQuery("1 <> 1",null);
				} else {
					taskQueryAPI = taskQueryAPI.processGroupIds(Arrays.asList(processGroupIds));
				}
			} else if ("BMCategory".equals(requestType)) {// 根据流程分类查询
				Map<String, String> processGroups = ProcessDefCache.getInstance().getGroupsOfCategory(appId, param);
				String[] processGroupIds = processGroups.keySet().toArray(new String[0]);
				if (processGroupIds == null || processGroupIds.length == 0) {
					taskQueryAPI = taskQueryAPI.addQuery("1 <> 1",null);
				} else {
					taskQueryAPI = taskQueryAPI.processGroupIds(Arrays.asList(processGroupIds));
				}
			} else if ("BMPDGroup".equals(requestType)) {// 根据流程组的查询
				taskQueryAPI = taskQueryAPI.processGroupId(param);
			} else if ("BMPD".equals(requestType)) {// 根据流程的查询
				taskQueryAPI = taskQueryAPI.processDefId(param);
			} else if ("BMPDV".equals(requestType)) {// 根据流程的指定版本号查询
				taskQueryAPI = taskQueryAPI.processDefVerId(param);
			} else if ("BMTask".equals(requestType)) {// 根据活动的查询
				// BMTask scopes to one activity definition; getProcessQuery has no such case.
				taskQueryAPI = taskQueryAPI.activityDefId(param);
			}
		} else {
			List<String> processGroupIdList = ProcessRuntimeUtil.getProcessGroupListByAppPerm(getContext().getUID());
			if (processGroupIdList == null || processGroupIdList.isEmpty()) {
				taskQueryAPI = taskQueryAPI.addQuery("1 <> 1",null);
			} else {
				taskQueryAPI = taskQueryAPI.processGroupIds(processGroupIdList);
			}
		}
		return taskQueryAPI.claimToAdministrator().orderByBeginTime().desc();
	}

	/**
	 * Chooses the query type from the first taskState filter: "1" selects live tasks, and any
	 * other value selects history tasks. With no taskState filter, history tasks are used. The
	 * chosen builder re-reads every filter, including taskState, so the live query is also
	 * restricted to task state 1.
	 */
	private Query getTaskQuery(String appId, String requestType, String param, String condition) {
		JSONArray conditionJA = JSON.parseArray(condition);
		int size = conditionJA.size();
		Query q = null;
		for (int i = 0; i < size; i++) {
			JSONObject jo = conditionJA.getJSONObject(i);

			String name = UtilJson.optString(jo, "name");
			String value = "";
			if (UtilJson.optString(jo, "value").length() > 0 && UtilJson.optString(jo, "value").trim().equals("")) {
				value = UtilJson.optString(jo, "value");
			} else if (UtilJson.optString(jo, "value").trim().equals("")) {
				continue;
			} else {
				value = UtilJson.optString(jo, "value").trim();
			}

			if (name.equals("taskState")) {
				// taskState 为 1 时查询运行中的任务，否则查询历史任务
				if (value != null && value.equals(String.valueOf(1))) {
					q = getTaskQueryAPI(appId, requestType, param, condition);
				} else {
					q = getHistoryTaskQueryAPI(appId, requestType, param, condition);
				}
				return q;
			}
		}

		return getHistoryTaskQueryAPI(appId, requestType, param, condition);
	}

	/**
	 * Builds a live task query from the filters. claimType 1, 2 and 3 restrict to tasks waiting
	 * for a department, role or team, each with a null argument. Owner and target names become
	 * UIDs. Node scoping handles BMApp, BMCategory, BMPDGroup, BMPD and BMTask; BMPDV adds no
	 * scope here.
	 */
	private TaskQueryAPI getTaskQueryAPI(String appId, String requestType, String param, String condition) {
		TaskQueryAPI taskQueryAPI = SDK.getTaskQueryAPI();
		JSONArray conditionJA = JSON.parseArray(condition);
		int size = conditionJA.size();

		for (int i = 0; i < size; i++) {
			JSONObject jo = conditionJA.getJSONObject(i);

			String name = UtilJson.optString(jo, "name");
			String value = "";
			if (UtilJson.optString(jo, "value").length() > 0 && UtilJson.optString(jo, "value").trim().equals("")) {
				value = UtilJson.optString(jo, "value");
			} else if (UtilJson.optString(jo, "value").trim().equals("")) {
				continue;
			} else {
				value = UtilJson.optString(jo, "value").trim();
			}

			if (name.equals("taskInstId")) {
				List<String> taskIdList = new ArrayList<String>();
				taskIdList.add(value);
				taskQueryAPI = taskQueryAPI.ids(taskIdList);
			} else if (name.equals("processInstId")) {// 流程实例ID
				taskQueryAPI = taskQueryAPI.processInstId(value);
			} else if (name.equals("title")) {
				String dbSupply = AWSServerConf.getDatabaseProvider();
				if (dbSupply.toLowerCase().equals("oracle")) {
					value = value.replace("%", "/%");
				} else if (dbSupply.toLowerCase().equals("sqlserver")) {
					value = value.replace("[", "[[]");
					value = value.replace("%", "[%]");
					value = value.replace("^", "[^]");
					value = value.replace("_", "[_]");
				} else if (dbSupply.toLowerCase().equals("mysql")) {
					value = value.replace("%", "[\\%]");
					value = value.replace("_", "\\_");
				} else if (dbSupply.toLowerCase().equals("db2")) {

				}
				taskQueryAPI = taskQueryAPI.titleLike("%" + value + "%");
			} else if (name.equals("controlState")) {
				// controlState:active、suspend、error
				if (value.equals("active")) { // activity
					taskQueryAPI = taskQueryAPI.activeTask();
				} else if (value.equals("suspend")) {// suspended
					taskQueryAPI = taskQueryAPI.suspendedTask();
				} else if (value.equals("error")) {// errored
					taskQueryAPI = taskQueryAPI.erroredTask();
				}
			} else if (name.equals("taskState")) {
				// A non-numeric taskState throws NumberFormatException.
				taskQueryAPI = taskQueryAPI.taskState(Integer.parseInt(value));
			} else if (name.equals("claimType")) {
				// Values other than 1, 2 and 3 add no claim restriction.
				if (value.equals(String.valueOf(1))) {
					taskQueryAPI = taskQueryAPI.claimToDepartment(null);
				} else if (value.equals(String.valueOf(2))) {
					taskQueryAPI = taskQueryAPI.claimToRole(null);
				} else if (value.equals(String.valueOf(3))) {
					taskQueryAPI = taskQueryAPI.claimToTeam(null);
				}
			} else if (name.equals("owner")) {
				String uid = SDK.getORGAPI().getUserId(value);
				taskQueryAPI = taskQueryAPI.owner(uid);
			} else if (name.equals("activityType")) { // 活动类型
				taskQueryAPI = taskQueryAPI.activityType(value);
			} else if (name.equals("target")) {
				String uid = SDK.getORGAPI().getUserId(value);
				taskQueryAPI = taskQueryAPI.target(uid);
			} else if (name.equals("iobd")) {
				taskQueryAPI = taskQueryAPI.IOBD(value);
			} else if (name.equals("ioc")) {
				taskQueryAPI = taskQueryAPI.IOC(value);
			} else if (name.equals("ior")) {
				taskQueryAPI = taskQueryAPI.IOR(value);
			} else if (name.equals("ios")) {
				taskQueryAPI = taskQueryAPI.IOS(value);
			} else if (name.equals("dateInterval")) { // 日期范围
				String interval = value;
				String[] intervals = interval.split("&");
				if (intervals != null && intervals.length != 0) {
					if (!("").equals(intervals[0])) {
						taskQueryAPI = taskQueryAPI.beginBefore(
								new Date(UtilDate.getTimes(intervals[0] + " 00:00:00", "yyyy-MM-dd HH:mm:ss")));
					}
					// split drops a trailing empty end date
					if (intervals.length > 1 && !("").equals(intervals[1])) {
						taskQueryAPI = taskQueryAPI.beginAfter(
								new Date(UtilDate.getTimes(intervals[1] + " 23:59:59", "yyyy-MM-dd HH:mm:ss")));
					}
				}
			}
		}

		if ("BMApp".equals(requestType)) {// 根据应用的查询
			String[] processGroupIds = ProcessDefCache.getInstance().getGroupIds(appId);// 根据应用ID获取应用下的流程组
			if (processGroupIds == null || processGroupIds.length == 0) {
				taskQueryAPI = taskQueryAPI.addQuery("1 <> 1",null);
			} else {
				taskQueryAPI = taskQueryAPI.processGroupIds(Arrays.asList(processGroupIds));
			}
		} else if ("BMCategory".equals(requestType)) {// 根据流程分类查询
			Map<String, String> processGroups = ProcessDefCache.getInstance().getGroupsOfCategory(appId, param);
			String[] processGroupIds = processGroups.keySet().toArray(new String[0]);
			if (processGroupIds == null || processGroupIds.length == 0) {
				taskQueryAPI = taskQueryAPI.addQuery("1 <> 1",null);
			} else {
				taskQueryAPI = taskQueryAPI.processGroupIds(Arrays.asList(processGroupIds));
			}
		} else if ("BMPDGroup".equals(requestType)) {// 根据流程组的查询
			taskQueryAPI = taskQueryAPI.processGroupId(param);
		} else if ("BMPD".equals(requestType)) {// 根据流程的查询
			taskQueryAPI = taskQueryAPI.processDefId(param);
		} else if ("BMTask".equals(requestType)) {// 根据活动的查询
			taskQueryAPI = taskQueryAPI.activityDefId(param);
		}
		return taskQueryAPI;
	}

	/**
	 * History counterpart of getTaskQueryAPI. An "archives" filter switches to the partition from
	 * SADUtil.toPartition, controlState is passed through as text, and BMPDV is scoped as well.
	 */
	private HistoryTaskQueryAPI getHistoryTaskQueryAPI(String appId, String requestType, String param, String condition) {
		HistoryTaskQueryAPI historyTaskQueryAPI = SDK.getHistoryTaskQueryAPI();
		JSONArray conditionJA = JSON.parseArray(condition);
		int size = conditionJA.size();
		for (int i = 0; i < size; i++) {
			JSONObject jo = conditionJA.getJSONObject(i);
			String name = UtilJson.optString(jo, "name");
			String value = "";
			if (UtilJson.optString(jo, "value").length() > 0 && UtilJson.optString(jo, "value").trim().equals("")) {
				value = UtilJson.optString(jo, "value");
			} else if (UtilJson.optString(jo, "value").trim().equals("")) {
				continue;
			} else {
				value = UtilJson.optString(jo, "value").trim();
			}
			// The partition call's return value is not reassigned here, unlike the other builder
			// calls.
			if (name.equals("archives")) {
				historyTaskQueryAPI.partition(SADUtil.toPartition(value));
			} else if (name.equals("taskInstId")) {
				List<String> taskIdList = new ArrayList<String>();
				taskIdList.add(value);
				historyTaskQueryAPI = historyTaskQueryAPI.ids(taskIdList);
			} else if (name.equals("processInstId")) {
				historyTaskQueryAPI = historyTaskQueryAPI.processInstId(value);
			} else if (name.equals("title")) {
				// 按数据库类型转义模糊查询的特殊字符
				String dbSupply = AWSServerConf.getDatabaseProvider();
				if (dbSupply.toLowerCase().equals("oracle")) {
					value = value.replace("%", "/%");
				} else if (dbSupply.toLowerCase().equals("sqlserver")) {
					value = value.replace("[", "[[]");
					value = value.replace("%", "[%]");
					value = value.replace("^", "[^]");
					value = value.replace("_", "[_]");
				} else if (dbSupply.toLowerCase().equals("mysql")) {
					value = value.replace("%", "\\%");
					value = value.replace("_", "\\_");
				} else if (dbSupply.toLowerCase().equals("db2")) {
				}
				historyTaskQueryAPI = historyTaskQueryAPI.titleLike("%" + value + "%");
			} 
			
			else if (name.equals("controlState")) {
				historyTaskQueryAPI = historyTaskQueryAPI.controlState(value);
			} else if (name.equals("taskState")) {
				historyTaskQueryAPI = historyTaskQueryAPI.taskState(Integer.parseInt(value));
			} else if (name.equals("claimType")) {
				if (value.equals(String.valueOf(1))) {
					// 向部门认领
					historyTaskQueryAPI = historyTaskQueryAPI.claimToDepartment(null);
				} else if (value.equals(String.valueOf(2))) {
					// 向角色认领
					historyTaskQueryAPI = historyTaskQueryAPI.claimToRole(null);
				}else if (value.equals(String.valueOf(3))) {
					// 向人力资源组认领
					historyTaskQueryAPI = historyTaskQueryAPI.claimToTeam(null);
				}
			} else if (name.equals("owner")) {
				String uid = SDK.getORGAPI().getUserId(value);
				historyTaskQueryAPI = historyTaskQueryAPI.owner(uid);
			} else if (name.equals("activityType")) {
				historyTaskQueryAPI = historyTaskQueryAPI.activityType(value);
			} else if (name.equals("target")) {
				String uid = SDK.getORGAPI().getUserId(value);
				historyTaskQueryAPI = historyTaskQueryAPI.target(uid);
			} else if (name.equals("iobd")) {
				historyTaskQueryAPI = historyTaskQueryAPI.IOBD(value);
			} else if (name.equals("ioc")) {
				historyTaskQueryAPI = historyTaskQueryAPI.IOC(value);
			}  else if (name.equals("ior")) {
				historyTaskQueryAPI = historyTaskQueryAPI.IOR(value);
			}  else if (name.equals("ios")) {
				historyTaskQueryAPI = historyTaskQueryAPI.IOS(value);
			} 
			else if (name.equals("dateInterval")) {
				// startDate&endDate
				String interval = value;
				String[] intervals = interval.split("&");
				if (intervals == null || intervals.length == 0) {
					continue;
				}
				if (!"".equals(intervals[0])) {
					historyTaskQueryAPI = historyTaskQueryAPI.beginBefore(new Date(UtilDate.getTimes(intervals[0] + " 00:00:00", "yyyy-MM-dd HH:mm:ss")));
				}
				if (intervals.length > 1 && !"".equals(intervals[1])) {
					historyTaskQueryAPI = historyTaskQueryAPI.beginAfter(new Date(UtilDate.getTimes(intervals[1] + " 23:59:59", "yyyy-MM-dd HH:mm:ss")));
				}
			}
		}
		if ("BMApp".equals(requestType)) {
			String[] processGroupIds = ProcessDefCache.getInstance().getGroupIds(appId);
			if (processGroupIds == null || processGroupIds.length == 0) {
				historyTaskQueryAPI = historyTaskQueryAPI.addQuery("1 <> 1", null);
			} else {
				historyTaskQueryAPI = historyTaskQueryAPI.processGroupIds(Arrays.asList(processGroupIds));
			}
		} else if ("BMCategory".equals(requestType)) {
			Map<String, String> processGroups = ProcessDefCache.getInstance().getGroupsOfCategory(appId, param);
			String[] processGroupIds = processGroups.keySet().toArray(new String[0]);
			if (processGroupIds == null || processGroupIds.length == 0) {
				historyTaskQueryAPI = historyTaskQueryAPI.addQuery("1 <> 1", null);
			} else {
				historyTaskQueryAPI = historyTaskQueryAPI.processGroupIds(Arrays.asList(processGroupIds));
			}
		} else if ("BMPDGroup".equals(requestType)) {
			historyTaskQueryAPI = historyTaskQueryAPI.processGroupId(param);
		} else if ("BMPD".equals(requestType)) {
			historyTaskQueryAPI = historyTaskQueryAPI.processDefId(param);
		} 
		else if ("BMTask".equals(requestType)) {
			historyTaskQueryAPI = historyTaskQueryAPI.activityDefId(param);
		} else if ("BMPDV".equals(requestType)) {
			historyTaskQueryAPI = historyTaskQueryAPI.processDefVerId(param);
		}
		// Without a partition, supportUnion is switched on for the query.
		if (!historyTaskQueryAPI.isPartition()) {
			historyTaskQueryAPI.supportUnion();
		}
		return historyTaskQueryAPI;
	}
	
	/**
	 * Deletes each comma-separated id in turn. A failed delete is counted and its id collected;
	 * each success writes a delete audit entry with the title and client IP. The response stays
	 * ok. With one failure it carries only the message; with more, the ids followed by the
	 * message, so ids a and b give "a,b," plus the text.
	 */
	public String deleteProcsssInst(String processInstIds) {
		ResponseObject ro = ResponseObject.newOkResponse();
		List<String> list = Arrays.asList(processInstIds.split(","));
		StringBuilder errorInfo=new StringBuilder();
		int errorSize=0;
		for (String processInstId : list) {
			ProcessInstance processInst=ProcessAPIManager.getInstance().getInstance(processInstId);
			boolean result=SDK.getProcessAPI().delete(processInst, getContext());
			if(! result) {
				errorSize++;
				errorInfo.append(processInstId).append(",");
				continue;
			}
			
			JSONObject auditObjJO = new JSONObject();
			auditObjJO.put("processInstId", processInstId);
			SDK.getLogAPI().auditClient("prm", getContext().getUID(), "delete", auditObjJO.toString(), 
					I18nRes.findValue("_bpm.platform", "删除流程实例")+"："+processInst.getTitle(), DispatcherRequest.getContext().getIp(), Level.INFO);
		}
		if(errorSize>0) {
			if(errorSize>1) {
				errorInfo.append(I18nRes.findValue("_bpm.platform", "有删除前事件不允许该流程实例的删除"));
				ro.put("errorInfo", errorInfo.toString());
			}else {
				ro.put("errorInfo", I18nRes.findValue("_bpm.platform", "有删除前事件不允许该流程实例的删除"));
			}
		}
		return ro.toString();
	}
	
	/**
	 * Before deleting a non-EAI user task, checks that its activity keeps an active task
	 * afterwards. An active task in state 1 needs at least 2 active tasks at that activity; any
	 * other user task needs at least 1. Otherwise the id goes to the warning list and the task is
	 * left alone, so a lone active regular task is never deleted. successSize reports how many
	 * were deleted.
	 */
	public String deleteTaskInst(String taskInstIds) {
		ResponseObject ro = ResponseObject.newOkResponse();
		List<String> list = Arrays.asList(taskInstIds.split(","));
		String errorInfo="";
		int errorSize=0;
		int warnSize=0;
		int successSize=0;
		String warnInfo="";
		for (String taskInstId : list) {
			// Every id must resolve to a task, since the EAI check reads the result directly.
			TaskInstance taskInst=SDK.getTaskAPI().query().detailById(taskInstId);
			if(!taskInst.isEAITask()) {
				String processInstId=taskInst.getProcessInstId();
				long count=ProcessRuntimeUtil.getActiveTaskCountOfProcessInst(processInstId,taskInst.getActivityDefId());
				if(taskInst.getActivityType().equals("userTask")) {
					if(taskInst.getControlState().equals("active")&&taskInst.getState()==1) {
						if(count<2) {
							warnSize++;
							warnInfo=warnInfo + taskInstId + ",";
							continue;
						}
					}else {
						if(count<1) {
							warnSize++;
							warnInfo=warnInfo + taskInstId + ",";
							continue;
						}
					}
				}
			}
			//删除
			boolean result=SDK.getTaskAPI().deleteTask(taskInst, super.getContext());
			// A delete that returns false leaves the task in place and adds its id to the error
			// list.
			if(! result) {	
				errorSize++;
				errorInfo=errorInfo + taskInstId + ",";
				continue;
			}
			successSize++;
			JSONObject auditObjJO = new JSONObject();
			auditObjJO.put("processInstId", taskInst.getProcessInstId());
			auditObjJO.put("taskInstId", taskInstId);
			SDK.getLogAPI().auditClient("prm", getContext().getUID(), "delete", auditObjJO.toString(), 
					I18nRes.findValue("_bpm.platform", "删除任务实例")+"："+taskInst.getTitle(), DispatcherRequest.getContext().getIp(), Level.INFO);
		}
		String log="";
		if(warnSize>0) {
			log=I18nRes.findValue("_bpm.platform", "任务实例")+"："+warnInfo+I18nRes.findValue("_bpm.platform", "请确保删除后当前分支至少有一个活动任务以供流程继续执行");
			log+="。";
		}
		if(errorSize>0) {
			log+=I18nRes.findValue("_bpm.platform", "任务实例")+"："+errorInfo+I18nRes.findValue("_bpm.platform", "删除失败");
		}
		// Warnings and failures are reported together in one err message, and successSize is set
		// either way.
		if(log.length()>0) {
			ro.err(log);
		}
		// 成功删除的任务数
		ro.put("successSize", successSize);
		return ro.toString();
	}
	
	/**
	 * Same guard as deleteTaskInst, for one task; when the guard fails, the method returns a
	 * warning without cancelling. Past the guard, cancelTask receives the caller's UID and the
	 * reason, and an update audit entry follows.
	 */
	public String cancelTaskInst(String taskInstId,String cancelReason) {
		ResponseObject ro = ResponseObject.newOkResponse();
		TaskInstance taskInst=SDK.getTaskAPI().query().detailById(taskInstId);
		String processInstId=taskInst.getProcessInstId();
		long count=ProcessRuntimeUtil.getActiveTaskCountOfProcessInst(processInstId,taskInst.getActivityDefId());
		if(taskInst.getActivityType().equals("userTask")) {
			if(taskInst.getControlState().equals("active")&&taskInst.getState()==1) {
				if(count<2) {
					ro.warn(I18nRes.findValue("_bpm.platform", "请确保取消后当前分支至少有一个活动任务以供流程继续执行"));
					return ro.toString();
				}
			}else {
				if(count<1) {
					ro.warn(I18nRes.findValue("_bpm.platform", "请确保取消后当前分支至少有一个活动任务以供流程继续执行"));
					return ro.toString();
				}
			}
		}
		SDK.getTaskAPI().cancelTask(taskInst,getContext().getUID(),cancelReason);
		JSONObject auditObjJO = new JSONObject();
		auditObjJO.put("processInstId", taskInst.getProcessInstId());
		auditObjJO.put("taskInstId", taskInstId);
		SDK.getLogAPI().auditClient("prm", getContext().getUID(), "update", auditObjJO.toString(), 
				I18nRes.findValue("_bpm.platform", "取消任务实例")+"："+taskInst.getTitle(), DispatcherRequest.getContext().getIp(), Level.INFO);
		return ro.toString();
	}
	
	/**
	 * Suspends each task. Every success sets the same success message and writes an audit entry;
	 * failures are collected into one warning, and successSize reports the count.
	 */
	public String suspendTaskInst(String taskInstIds) {
		ResponseObject ro = ResponseObject.newOkResponse();
		List<String> list = Arrays.asList(taskInstIds.split(","));
		int errorSize=0;
		int successSize=0;
		StringBuilder errorInfo=new StringBuilder();
		for (String taskInstId : list) {
			TaskInstance taskInst=SDK.getTaskAPI().query().detailById(taskInstId);
			boolean result=SDK.getTaskAPI().suspend(taskInst);
			if(! result) {
				errorInfo.append(taskInstId).append(",");
				errorSize++;
				continue;
			}
			successSize++;
			JSONObject auditObjJO = new JSONObject();
			auditObjJO.put("processInstId", taskInst.getProcessInstId());
			auditObjJO.put("taskInstId", taskInstId);
			SDK.getLogAPI().auditClient("prm", getContext().getUID(), "update", auditObjJO.toString(), 
					I18nRes.findValue("_bpm.platform", "挂起任务实例")+"："+taskInst.getTitle(), DispatcherRequest.getContext().getIp(), Level.INFO);
			ro.msg(I18nRes.findValue("_bpm.platform", "挂起成功"));
		}
		if(errorSize>0) {
			String info=I18nRes.findValue("_bpm.platform", "任务实例")+"："+errorInfo.toString()+I18nRes.findValue("_bpm.platform", "挂起失败");
			ro.warn(info);
		}
		// 成功挂起的任务数
		ro.put("successSize", successSize);
		return ro.toString();
	}
	
	/**
	 * Resume counterpart of suspendTaskInst, with the same counting and warning behaviour.
	 */
	public String resumeTaskInst(String taskInstIds) {
		ResponseObject ro = ResponseObject.newOkResponse();
		List<String> list = Arrays.asList(taskInstIds.split(","));
		int errorSize=0;
		int successSize=0;
		StringBuilder errorInfo=new StringBuilder();
		for (String taskInstId : list) {
			TaskInstance taskInst=SDK.getTaskAPI().query().detailById(taskInstId);
			boolean result=SDK.getTaskAPI().resume(taskInst);
			if(! result) {
				errorSize++;
				errorInfo.append(taskInstId).append(",");
				continue;
			}
			successSize++;
			JSONObject auditObjJO = new JSONObject();
			auditObjJO.put("processInstId", taskInst.getProcessInstId());
			auditObjJO.put("taskInstId", taskInstId);
			SDK.getLogAPI().auditClient("prm", getContext().getUID(), "update", auditObjJO.toString(), 
					I18nRes.findValue("_bpm.platform", "恢复任务实例")+"："+taskInst.getTitle(), DispatcherRequest.getContext().getIp(), Level.INFO);
		}
		if(errorSize>0) {
			String info=I18nRes.findValue("_bpm.platform", "任务实例")+"："+errorInfo.toString()+I18nRes.findValue("_bpm.platform", "恢复失败");
			ro.warn(info);
		}
		
		// 成功恢复的任务数
		ro.put("successSize", successSize);
		return ro.toString();
	}
	
	/**
	 * Delegates the task to participant on behalf of me, with the opinion and an empty final
	 * argument; the audit entry uses the current context's UID.
	 */
	public String transferTask(UserContext me, String taskInstId, String participant, String opinion) {
		TaskInstance taskInst = TaskAPIManager.getInstance().getInstance(taskInstId);
		TaskAPIManager.getInstance().delegateTask(taskInst, me, participant, opinion,"");
		JSONObject auditObjJO = new JSONObject();
		auditObjJO.put("processInstId", taskInst.getProcessInstId());
		auditObjJO.put("taskInstId", taskInstId);
		SDK.getLogAPI().auditClient("prm", getContext().getUID(), "update", auditObjJO.toString(), 
				I18nRes.findValue("_bpm.platform", "移交任务实例")+"："+taskInst.getTitle(), DispatcherRequest.getContext().getIp(), Level.INFO);
		return ResponseObject.newOkResponse().toString();
	}

	/**
	 * Returns HTML job details. A timer catch event's job is keyed by the task id in the process
	 * instance's group. A user task's boundary timers are keyed by the boundary event id, in the
	 * group from EventSubscriptionUtil. Other activity types return "".
	 */
	public String getLog(String taskInstId) {
		StringBuilder sb = new StringBuilder();
		TaskInstance taskInst = SDK.getTaskQueryAPI().detailById(taskInstId);
		if (taskInst.getActivityType().equals("catchEvent")) {
			if ("timer".equals(taskInst.getExt1())) {
				ProcessDefinition pd = ProcessDefCache.getInstance().getModel(taskInst.getProcessDefId());
				sb.append(getJobInfo(taskInst.getId(), taskInst.getProcessInstId(), pd, taskInst.getActivityDefId()));
			}

		} else if (taskInst.getActivityType().equals("userTask")) {
			ProcessDefinition pd = ProcessDefCache.getInstance().getModel(taskInst.getProcessDefId());
			List<BoundaryEventModel> bes = ProcessDefUtil.getAttachedEvents(pd, taskInst.getActivityDefId());
			if (bes.size() > 0) {
				for (BoundaryEventModel be : bes) {
					if (be.getEventDefinitions() != null) {
						if (be.getEventDefinitions() != null && be.getEventDefinitions().size() > 0) {
							if (be.getEventDefinitions().get(0) instanceof TimerEventDefModel) {
								sb.append(getJobInfo(be.getId(), EventSubscriptionUtil.getJobGroup(taskInst), pd, be.getId()));
							}
						}
					}
				}
			}
		}
		return sb.toString();
	}

	/**
	 * activityDefId must name an event in the definition's event map. Shows the event heading, the
	 * trigger state and up to the last 10 job log entries, each with its type, time and details.
	 */
	private String getJobInfo(String jobId, String jobGroup, ProcessDefinition pd, String activityDefId) {
		StringBuilder sb = new StringBuilder();
		EventModel evt = pd.getEvents().get(activityDefId);
		sb.append("<div style='font-size:14px;margin:24px 12px 12px 12px;'>" + evt.getName() + "[" + evt.getId() + "]</div>");
		sb.append("<div style='margin:12px;'>" + getTriggerInfo(jobId, jobGroup, pd, activityDefId) + "</div>");
		// Offset 0 and size 10 match the "last 10" heading built just below.
		List<LogModel> h = JobAPIManager.getInstance().getJobLogs(jobId, jobGroup, 0, 10);
		if (h != null && h.size() > 0) {
			sb.append("<div style='margin:12px;'>" + I18nRes.findValue("_bpm.platform", "执行") + "（" + I18nRes.findValue("_bpm.platform", "最近") + "10"
					+ I18nRes.findValue("_bpm.platform", "次") + "）：</div>");
			sb.append("<ul style='margin:12px;'>");
			SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
			for (LogModel logModel : h) {
				sb.append("<li style='font-size:13px;'>");
				sb.append(I18nRes.findValue("_bpm.platform", "记录类型") + "：" + AuditConst.getOpI18N(logModel.getOp()));
				sb.append("，" + I18nRes.findValue("_bpm.platform", "记录时间") + "：" + UtilDate.datetimeFormat(logModel.getOpTime()));
				sb.append("，" + I18nRes.findValue("_bpm.platform", "详细信息") + "：" + ScheduleDesignWeb.getInfo(logModel, df));
				sb.append("</li>");
			}
			sb.append("</ul>");
		}
		return sb.toString();
	}

	/**
	 * Shows the next, previous and final fire times where set, and for simple triggers the fire
	 * count, repeat count and repeat interval. The interval is in milliseconds and integer
	 * division drops the remainder, so 90500 becomes 90 seconds. With no trigger, only the "none"
	 * label follows.
	 */
	public static String getTriggerInfo(String jobId, String jobGroup, ProcessDefinition pd, String evtDefId) {
		Trigger trigger = AWSScheduleEngine.getInstance().getTrigger(jobId, jobGroup);
		StringBuilder sb = new StringBuilder();
		sb.append(I18nRes.findValue("_bpm.platform", "调度") + "：");
		if (trigger != null) {
			if (trigger.getNextFireTime() != null) {
				sb.append("" + I18nRes.findValue("_bpm.platform", "下次调度") + " = " + UtilDate.datetimeFormat(trigger.getNextFireTime()));
			}
			if (trigger.getPreviousFireTime() != null) {
				sb.append("，" + I18nRes.findValue("_bpm.platform", "上次调度") + " = " + UtilDate.datetimeFormat(trigger.getPreviousFireTime()));
			}
			if (trigger.getFinalFireTime() != null) {
				sb.append("，" + I18nRes.findValue("_bpm.platform", "最后调度") + " = " + UtilDate.datetimeFormat(trigger.getFinalFireTime()));
			}
			if (trigger instanceof SimpleTrigger) {
				SimpleTrigger st = (SimpleTrigger) trigger;
				sb.append("，triggered = " + st.getTimesTriggered());
				sb.append("，repeatCount = " + st.getRepeatCount());
				sb.append("，repeatInterval = " + (st.getRepeatInterval() / 1000) + I18nRes.findValue("_bpm.platform", "秒"));
			}
		} else {
			sb.append(I18nRes.findValue("_bpm.platform", "无"));
		}
		return sb.toString();
	}

	/**
	 * The claim user text is resolved through getUserIds before claiming; the returned task
	 * supplies the ids and title for the audit entry.
	 */
	public String claimTaskInst(String taskInstId, String claimUser) {
		TaskInstance taskInst = SDK.getTaskAPI().claimTask(taskInstId, SDK.getORGAPI().getUserIds(claimUser));
		//日志
		JSONObject auditObjJO = new JSONObject();
		auditObjJO.put("processInstId", taskInst.getProcessInstId());
		auditObjJO.put("taskInstId", taskInstId);
		SDK.getLogAPI().auditClient("prm", getContext().getUID(), "update", auditObjJO.toString(), I18nRes.findValue("_bpm.platform", "认领任务实例")+"："+taskInst.getTitle(), DispatcherRequest.getContext().getIp(), Level.INFO);
        return ResponseObject.newOkResponse().toString();
	}

	/**
	 * Re-runs a task by type. A service task gets a fresh context tracked as "[create]" and is
	 * executed again. A timer catch event that is not a boundary event has its job restarted and
	 * its control state set to active, with a note of who retried it and when. A call activity is
	 * executed again. Other types do nothing. The end time passed to checkAutomaticResult comes
	 * from the task as read before the retry.
	 */
	public String retryTaskInst(String taskInstId) {
		ResponseObject ro = ResponseObject.newOkResponse();
		TaskInstance taskInst = SDK.getTaskAPI().query().detailById(taskInstId);
		boolean isRetry = false;
		TaskBehaviorContext taskContext = null;
		if (taskInst.getActivityType().equals("serviceTask")) { // 重新调度自动任务
			ServiceTaskBehaviorInterface serviceTaskBehavior = BPMEngineFactory.getInstance().createServiceTaskBehavior();
			taskContext = BehaviorController.getInstance().initTaskContextFromValue(null, taskInst.getProcessDefId(), taskInst.getActivityDefId(), taskInst.getProcessInstId(), taskInst.getId(), getContext().getUID(), null);
			taskContext.setUserContext(getContext());
			List<TaskInstance> newList = new ArrayList<TaskInstance>();
			newList.add(taskInst);
			// The existing task is recorded as the created result before the service behaviour
			// runs again.
			taskContext.trackBehaviorResult(newList, "[create]");
			serviceTaskBehavior.execute(taskContext);
			isRetry = true;
		} else if (taskInst.getActivityType().equals("catchEvent")) { // 重新调度时间任务
			if ("timer".equals(taskInst.getExt1())) {
				TimerCatchEventBehavior te = BPMEngineFactory.getInstance().createIntermediateTimerCatchEventBehavior();
				taskContext = BehaviorController.getInstance().initTaskContextFromValue(null, taskInst.getProcessDefId(), taskInst.getActivityDefId(), taskInst.getProcessInstId(), taskInst.getId(), getContext().getUID(), null);
				taskContext.setUserContext(getContext());
				CatchEventModel ce = (CatchEventModel) taskContext.getProcessElement();
				// Boundary timer events are left alone, so retrying one changes nothing and writes
				// no audit entry.
				if (!(ce instanceof BoundaryEventModel)) { // 针对边界事件进行简单过滤
					te.startJob(taskContext, taskInst, ce);
					ProcessRuntimeDaoFactory.createTaskInstance().setControlState(taskInst.getId(), "active", taskInst.getTaskInfo() + "->(" + getContext().getUID() + "|" + UtilDate.datetimeFormat(new Date()) + ")" + I18nRes.findValue("_bpm.platform", "重新调度成功"));
					isRetry = true;
				}
			}
		} else if (taskInst.getActivityType().equals("callActivity")) {
			taskContext = BehaviorController.getInstance().initTaskContextFromValue(null, taskInst.getProcessDefId(), taskInst.getActivityDefId(), taskInst.getProcessInstId(), taskInst.getId(), getContext().getUID(), null);
			taskContext.setUserContext(getContext());
			BPMEngineFactory.getInstance().createCallActivityBehavior().execute(taskContext);
			isRetry = true;
		}
		if (isRetry) {
			checkAutomaticResult(taskContext, taskInst.getEndTime());
			//日志
			JSONObject auditObjJO = new JSONObject();
			auditObjJO.put("processInstId", taskInst.getProcessInstId());
			auditObjJO.put("taskInstId", taskInstId);
			SDK.getLogAPI().auditClient("prm", getContext().getUID(), "update", auditObjJO.toString(), I18nRes.findValue("_bpm.platform", "重试执行任务实例")+"："+taskInst.getTitle(), DispatcherRequest.getContext().getIp(), Level.INFO);
		}
		
		return ro.toString();
	}

	/**
	 * Scans the execution tracks from newest to oldest for an event element described as "[end]",
	 * ignoring case. When one is found, endTime is copied onto the instance if it is not null, and
	 * the process is closed; otherwise nothing happens.
	 */
	private void checkAutomaticResult(TaskBehaviorContext tContext, Timestamp endTime) {
		final List<ProcessExecutionTrack> tracks = tContext.getProcessExecutionTracks();
		if (tracks != null) {
			boolean isEndEventThrow = false;
			for (int i = tracks.size() - 1; i > -1; i--) {
				ProcessExecutionTrack track = tracks.get(i);
				if (track.getCurrentElement() instanceof EventModel) {
					if (track.getDescription().equalsIgnoreCase("[end]")) {// 仅用endEvent判断
						isEndEventThrow = true;
						break;
					}
				}
			}
			if (isEndEventThrow) {
				if (endTime != null) {
					((ProcessInstanceModel) tContext.getProcessInstance()).setEndTime(endTime);
				}
				BPMEngineFactory.getInstance().createProcessBehavior().close(tContext);
			}
		}
	}

	/**
	 * Only service and script tasks can be ignored. All tasks of that activity in the instance are
	 * cancelled, then the flow continues along the activity's first outgoing sequence flow. An
	 * activity without outgoing flows makes get(0) throw. Other types return ok without change.
	 */
	public String ignoreTaskInst(String taskInstId) {
		ResponseObject ro = ResponseObject.newOkResponse();
		TaskInstance taskInst = SDK.getTaskAPI().query().detailById(taskInstId);
		if (taskInst.getActivityType().equals("serviceTask") || taskInst.getActivityType().equals("scriptTask")) { // 忽略自动任务
			SDK.getTaskAPI().cancelTaskAll(taskInst.getProcessInstId(), taskInst.getActivityDefId(), super.getContext().getUID(), I18nRes.findValue("_bpm.platform", "在后台运维取消了该任务执行"));
			TaskBehaviorContext taskContext = BehaviorController.getInstance().initTaskContextFromValue(null, taskInst.getProcessDefId(), taskInst.getActivityDefId(), taskInst.getProcessInstId(), taskInst.getId(), getContext().getUID(), null);
			// The first outgoing flow is used even when the activity has several.
			SequenceFlowModel nextSeq = SDK.getRepositoryAPI().getActivityModel(taskInst.getProcessDefId(), taskInst.getActivityDefId()).getOutgoing().get(0);
			BehaviorController.getInstance().performBehavior(taskContext, nextSeq);
			//日志
			JSONObject auditObjJO = new JSONObject();
			auditObjJO.put("processInstId", taskInst.getProcessInstId());
			auditObjJO.put("taskInstId", taskInstId);
			SDK.getLogAPI().auditClient("prm", getContext().getUID(), "update", auditObjJO.toString(), I18nRes.findValue("_bpm.platform", "忽略任务实例")+"："+taskInst.getTitle(), DispatcherRequest.getContext().getIp(), Level.INFO);
		}
		return ro.toString();
	}

	/**
	 * Suspends each instance, auditing successes and collecting failed ids into one warning.
	 */
	public String suspendProcsssInst(String processInstIds) {
		ResponseObject ro = ResponseObject.newOkResponse();
		List<String> list = Arrays.asList(processInstIds.split(","));
		StringBuilder errorInfo = new StringBuilder();
		int errorSize = 0;
		for (String processInstId : list) {
			ProcessInstance processInst = ProcessAPIManager.getInstance().getInstance(processInstId);
			boolean result = SDK.getProcessAPI().suspend(processInst);
			if (!result) {
				errorSize++;
				errorInfo.append(processInstId).append(",");
			} else {
				//日志
				JSONObject auditObjJO = new JSONObject();
				auditObjJO.put("processInstId", processInstId);
				SDK.getLogAPI().auditClient("prm", getContext().getUID(), "update", auditObjJO.toString(), I18nRes.findValue("_bpm.platform", "挂起流程实例")+"："+processInst.getTitle(), DispatcherRequest.getContext().getIp(), Level.INFO);
			}
		}
		if (errorSize > 0) {
			String log = I18nRes.findValue("_bpm.platform", "流程实例") + "：" + errorInfo.toString() + I18nRes.findValue("_bpm.platform", "挂起失败");
			ro.warn(log);
		}
		return ro.toString();
	}

	/**
	 * Resume counterpart of suspendProcsssInst, with the same reporting.
	 */
	public String resumeProcessInst(String processInstIds) {
		ResponseObject ro = ResponseObject.newOkResponse();
		List<String> list = Arrays.asList(processInstIds.split(","));
		StringBuilder errorInfo = new StringBuilder();
		int errorSize = 0;
		for (String processInstId : list) {
			ProcessInstance processInst = ProcessAPIManager.getInstance().getInstance(processInstId);
			boolean result = SDK.getProcessAPI().resume(processInst);
			if (!result) {
				errorSize++;
				errorInfo.append(processInstId).append(",");
			} else {
				//日志
				JSONObject auditObjJO = new JSONObject();
				auditObjJO.put("processInstId", processInstId);
				SDK.getLogAPI().auditClient("prm", getContext().getUID(), "update", auditObjJO.toString(), I18nRes.findValue("_bpm.platform", "恢复流程实例")+"："+processInst.getTitle(), DispatcherRequest.getContext().getIp(), Level.INFO);
			}
		}
		if (errorSize > 0) {
			String log = I18nRes.findValue("_bpm.platform", "流程实例") + "：" + errorInfo.toString() + I18nRes.findValue("_bpm.platform", "恢复失败");
			ro.warn(log);
		}
		return ro.toString();
	}

	/**
	 * Terminates each instance and audits it; no per-instance result is collected.
	 */
	public String terminateProcessInst(String processInstIds) {
		List<String> list = Arrays.asList(processInstIds.split(","));
		for (String processInstId : list) {
			ProcessInstance processInst = SDK.getProcessQueryAPI().detailById(processInstId);
			SDK.getProcessAPI().terminate(processInst, getContext());
			//日志
			JSONObject auditObjJO = new JSONObject();
			auditObjJO.put("processInstId", processInstId);
			SDK.getLogAPI().auditClient("prm", getContext().getUID(), "update", auditObjJO.toString(), I18nRes.findValue("_bpm.platform", "终止流程实例")+"："+processInst.getTitle(), DispatcherRequest.getContext().getIp(), Level.INFO);
		}
		return ResponseObject.newOkResponse().toString();
	}

	/**
	 * 沿指定连线补发<br/>
	 * 参数{@link processInstId} 流程实例ID<br/>
	 * 参数{@link otherDataJOStr} 连线定义ID<br/>
	 * 
	 * @param processInstId
	 * @param otherDataJOStr
	 */
	public ResponseObject takeProcessInst(String processInstId, String otherDataJOStr) {
		// otherDataJOStr is the id of the sequence flow to fire. Activities and intermediate
		// events look up earlier instances in WFH_TASK rows for that activity, and gateways in
		// WFC_TRANSITION rows that entered the gateway. Start or end event sources skip the
		// lookup. The first candidate that has not yet passed along this flow is chosen. Failing
		// that, a candidate is chosen when the flow target has no working user task, live or
		// history, and it is marked as already transitioned.
		ResponseObject ro = ResponseObject.newOkResponse(I18nRes.findValue("_bpm.platform", "补发成功"));
		ProcessInstance processInst =  SDK.getProcessQueryAPI().detailById(processInstId);
		ProcessDefinition pd = ProcessDefCache.getInstance().getModel(processInst.getProcessDefId());
		// get returns null for a flow id not in the definition, which then fails on getSource.
		SequenceFlowModel seq = pd.getSequenceFlows().get(otherDataJOStr);
		ProcessNode pn = seq.getSource();
		List<String> insts = null;
		String taskInstId = null;
		if(pn instanceof ActivityModel){
			insts = DBSql.getList("SELECT ID FROM WFH_TASK WHERE ACTIVITYDEFID=? AND PROCESSINSTID=?", String.class,seq.getSource().getId(),processInstId);
		}else if(pn instanceof EventModel){
			if( !(pn instanceof StartEventModel) && !(pn instanceof EndEventModel)){
				insts = DBSql.getList("SELECT ID FROM WFH_TASK WHERE ACTIVITYDEFID=? AND PROCESSINSTID=?", String.class,seq.getSource().getId(),processInstId);
			}
		}else if(pn instanceof GatewayModel){
			insts = DBSql.getList("SELECT DISTINCT TASKINSTID FROM WFC_TRANSITION WHERE TARGETDEFID=? AND PROCESSINSTID=?",String.class, seq.getSource().getId(),processInstId);
		}else{
			ro.err(I18nRes.findValue("_bpm.platform", "未知的开始节点类型：" + otherDataJOStr));
			return ro;
		}
		// A lookup that ran but found nothing refuses the take.
		if(insts!=null && UtilString.isEmpty(insts)){
			ro.err(I18nRes.findValue("_bpm.platform", "连线开始节点没有历史任务，不允许补发"));
			return ro;
		}
		boolean hasTransition = false;
		if(!UtilString.isEmpty(insts)){
			// Task ids that have already passed along this flow, used to find a source instance
			// that has not.
			List<String> passedTaskInstIds = DBSql.getList("SELECT DISTINCT TASKINSTID FROM WFC_TRANSITION WHERE SEQUENCEFLOWDEFID=? AND PROCESSINSTID=?",String.class, seq.getId(),processInstId);
			for(String inst : insts){
				if( !passedTaskInstIds.contains(inst)){
					taskInstId = inst;
					break;
				}else{
					List targetTasks = SDK.getTaskQueryAPI().activityDefId(seq.getTarget().getId()).processInstId(processInstId).userTaskOfWorking().list();
					if(!UtilString.isEmpty(targetTasks)){
						continue;
					}else{
						targetTasks = SDK.getHistoryTaskQueryAPI().activityDefId(seq.getTarget().getId()).processInstId(processInstId).userTaskOfWorking().list();
						if(UtilString.isEmpty(targetTasks)){
							taskInstId = inst;
							hasTransition = true;
							break;
						}
					}
				}
			}
			if(UtilString.isEmpty(taskInstId)){
				ro.err(I18nRes.findValue("_bpm.platform", "没有满足条件的开始节点"));
				return ro;
			}
		}
		TaskInstance taskInst = null;
		if(!UtilString.isEmpty(taskInstId)){
			taskInst = SDK.getTaskQueryAPI().detailById(taskInstId);
		}
		// Without a candidate (a start or end event source), the context has no task instance.
		TaskBehaviorContext context = BehaviorController.getInstance().initTaskContextFromValue(getContext(), processInst, taskInst, null);
		SequenceFlowBehavior sequenceFlowBehavior = BPMEngineFactory.getInstance().createSequenceFlowBehavior();
		// A new transition token is opened only when the chosen source has not already crossed
		// this flow.
		if(!hasTransition){
			sequenceFlowBehavior.openTransitionToken(context, seq);
		}
		BehaviorController.getInstance().performBehavior(context, seq);
		
		return ro;
	}
	/**
	 * 参数{@link processInstId} 流程实例ID<br/>
	 * 参数{@link otherDataJOStr} json字串，内容如下：<br/>
	 * { "isCancelProcessSetting":"false", "processResetReason":"Testset" }<br/>
	 * 参数解释：<br/>
	 * 1.isCancelProcessSetting，是否不执行重置实例前的设置。如果true;不执行;默认为false <br/>
	 * 2.processResetReason，重置原因 <br/>
	 * 
	 * @param processInstId
	 * @param otherDataJOStr
	 */
	public String restartProcessInst(String processInstId,String otherDataJOStr) {
		// otherDataJOStr holds isCancelProcessSetting and processResetReason, and the reason gets
		// the resetting user's alias names appended. The setting is put into the current request's
		// parameters as text before the restart, and any error doing so is ignored; with the key
		// missing, the text becomes "null". An exception from the restart turns into an error
		// response carrying its message, and no audit entry is written then.
		try {
			JSONObject otherDataJO = JSON.parseObject(otherDataJOStr);
			ProcessInstance processInst = ProcessAPIManager.getInstance().getInstance(processInstId);
			// &nbsp; joins the reason and the bracketed operator label in HTML.
			String restartReason = otherDataJO.getString("processResetReason") + "&nbsp;["+ I18nRes.findValue("_bpm.platform", "重置人")+":"
					+ SDK.getORGAPI().getUserAliasNames(getContext().getUID()) + "]";
			
			//将是否取消流程重置设置写入当前请求参数
			try{
				DispatcherRequest.getContext().getExchange().getParameters().put("isCancelProcessSetting",otherDataJO.getBoolean("isCancelProcessSetting")+"");
			}catch(Exception e){
				//忽略
			}
			SDK.getProcessAPI().restart(processInst, restartReason);
			
			JSONObject auditObjJO = new JSONObject();
			auditObjJO.put("processInstId", processInstId);
			SDK.getLogAPI().auditClient("prm", getContext().getUID(), "update", auditObjJO.toString(), I18nRes.findValue("_bpm.platform", "重置流程实例")+"："+processInst.getTitle(), DispatcherRequest.getContext().getIp(), Level.INFO);
			
		} catch (Exception e) {
			e.printStackTrace();
			return  ResponseObject.newErrResponse(e.getMessage()).toString();
		}
		return ResponseObject.newOkResponse().toString();
	}
	/**
	 * Reactivates the instance at the target activity for targetUser, optionally clearing history,
	 * then writes an update audit entry.
	 */
	public String reactiveProcessInst(String processInstId,String targetActivityId,boolean isClearHistory,String targetUser,String reactivateReason){
		ProcessInstance processInst = ProcessAPIManager.getInstance().getInstance(processInstId);
		SDK.getProcessAPI().reactivate(processInst, targetActivityId, isClearHistory, getContext().getUID(), targetUser, reactivateReason);
		
		JSONObject auditObjJO = new JSONObject();
		auditObjJO.put("processInstId", processInstId);
		SDK.getLogAPI().auditClient("prm", getContext().getUID(), "update", auditObjJO.toString(), I18nRes.findValue("_bpm.platform", "复活流程实例")+"："+processInst.getTitle(), DispatcherRequest.getContext().getIp(), Level.INFO);
		return ResponseObject.newOkResponse().toString();
	}
	
	/**
	 * Extends the breadcrumb and renders the sub-process page. With an empty path, the breadcrumb
	 * starts with a link to this instance. Otherwise a separator and the link are appended, and
	 * the link's subProcessPath parameter holds the path as it was before this step. Going from
	 * path P to instance X gives P » X, whose link carries P URL-encoded. The page then lists the
	 * instance's sub-processes and tasks.
	 */
	public String getSubProcessPage(String processInstId,String subProcessPath){
		ProcessInstance processInst = null;
		try{
			processInst = ProcessAPIManager.getInstance().getInstance(processInstId);
		}catch(AWSEngineException e){
			e.printStackTrace(System.err);
		}
		Map<String,Object> macroLibraries = new HashMap<String,Object>();
		try {
			// With an empty path, the empty string is encoded, so the first link carries an empty
			// subProcessPath.
			if(subProcessPath.equals("")){
				subProcessPath = "<a href='./w?sid="+getContext().getSessionId()+"&cmd=CONSOLE_PRM_MAIN_SUBPROCESSINST_DATA_HTML&processInstId="+processInst.getId()+"&subProcessPath="+
									URLEncoder.encode(subProcessPath,"UTF-8")+"' target='_self'>"+Html.escape(processInst.getTitle())+"</a>";
			}else{
				subProcessPath = subProcessPath + "&nbsp;<span style='color:#0066cc;'>&raquo;</span>&nbsp;<a href=\"" + "./w?sid="+getContext().getSessionId()+"&cmd=CONSOLE_PRM_MAIN_SUBPROCESSINST_DATA_HTML&processInstId="+processInst.getId()+"&subProcessPath="+
												URLEncoder.encode(subProcessPath,"UTF-8")+ "\" target=\"_self\">"+Html.escape(processInst.getTitle())+"</a>";
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace(System.err);
		}
		String processHtml = (String) getSubProcessInstProcess(processInstId,subProcessPath).get("processHtml");
		String taskHtml = (String) getSubProcessInstTask(processInstId).get("taskHtml");
		macroLibraries.put("sid", super.getSIDFlag());
		macroLibraries.put("processHtml", processHtml);
		macroLibraries.put("taskHtml", taskHtml);
		macroLibraries.put("processInstId", processInstId);
		macroLibraries.put("subProcessPath", subProcessPath);
		return HtmlPageTemplate.merge("_bpm.platform", "console.prm.subprocess.htm", macroLibraries);
	}
	
	/**
	 * Sub-process rows reuse the process title and operation renderers; the archive check per
	 * instance decides whether ended instances get delete or reactivate links.
	 */
	public ResponseObject getSubProcessInstProcess(String processInstId,String subProcessPathSpan){
		List<ProcessInstance> processRecords = ProcessRuntimeUtil.getSubProcessInstanceRecords(processInstId);
		StringBuilder processHtml = new StringBuilder();
		ProcessInstance processInst = null;
		int size = processRecords.size();
		for(int i = 0 ; i < size ; i++){
			processInst = processRecords.get(i);
			processHtml.append("<tr class=\"file_item list_item "+processInst.getControlState()+"\" height=\"28\">");
			processHtml.append("<td class=\"title\"><span style=\"display:block;float:left;margin-top:5px;\" title=\"" + getProcessControlStateChinese(processInst.getControlState()) 
					+ "\" class=\"icon process_icon_" +processInst.getControlState()+"\"></span>");
			getSubProcessInstanceTitle(processHtml,processInst,subProcessPathSpan);
			processHtml.append("<td class=\'createTime\'>" + processInst.getCreateTime().toString().substring(0,19) + "</td>");
			getProcessInstanceOperation(processHtml,processInst,SADUtil.isArchive(processInst));
			processHtml.append("</td></tr>");
		}
		ResponseObject ro = ResponseObject.newOkResponse();
		ro.put("processHtml", processHtml.toString());
		return ro;
	}
	
	/**
	 * Task rows of the instance reuse the task title and operation renderers.
	 */
	public ResponseObject getSubProcessInstTask(String processInstId){
		List<TaskInstance> taskRecords = ProcessRuntimeUtil.getSubTaskInstanceRecords(processInstId);
		StringBuilder taskHtml = new StringBuilder();
		TaskInstance taskInst = null;
		int size = taskRecords.size();
		for(int i = 0 ; i < size ; i++){
			taskInst = taskRecords.get(i);
			taskHtml.append("<tr class=\"file_item list_item "+taskInst.getControlState()+"\" height=\"28\">");
			taskHtml.append("<td class=\"title\"><span style=\"display:block;float:left;margin-top:5px;\" title=\"" + getTaskControlStateChinese(taskInst.getControlState()) 
					+ "\" " + "  class=\"icon task_icon_"+taskInst.getControlState()+"\"></span>");
			getTaskInstanceTitle(taskHtml,taskInst);
			taskHtml.append("</td>");
			taskHtml.append("<td class=\'createTime\'>" + taskInst.getBeginTime().toString().substring(0,19) + "</td>");
			taskHtml.append("<td class=\"operate\" nowrap>");
			getTaskInstanceOperation(taskHtml,taskInst);
			taskHtml.append("</td></tr>");
		}
		ResponseObject ro = ResponseObject.newOkResponse();
		ro.put("taskHtml", taskHtml.toString());
		return ro;
	}
	
	/**
	 * Builds the reactivate form. Errors are printed, and the response still succeeds with
	 * whatever markup was built up to that point.
	 */
	public String getProcessReactiveHtml(String processInstId){
		StringBuilder html = new StringBuilder();
		try{
			ProcessInstance processInst = ProcessAPIManager.getInstance().getInstance(processInstId);
			ProcessDefinition processDefinition = ProcessDefCache.getInstance().getModel(processInst.getProcessDefId());
			html.append("<tr height=\"28\"><td class=\"awsui-ux-title\">"+I18nRes.findValue("_bpm.platform", "节点")+"</td><td>");
			html.append("<select id=\"activitySelect\" onchange=\"activitySelectChange()\" class='awsui-select' >");
			List<ActivityModel> activityModels = processDefinition.getTaskList();
			Collections.sort(activityModels);

			for( ActivityModel activityModel : activityModels){
				// Only user, service and call-activity nodes are offered, in natural order and
				// labelled number.name. Only user tasks carry type="userTask"; the others get an
				// empty type.
				if(activityModel instanceof UserTaskModel || activityModel instanceof ServiceTaskModel || activityModel instanceof CallActivityModel){
					String activityType = "";
					if(activityModel instanceof UserTaskModel){
						activityType = "userTask";
					}
					html.append("<option value=\"" + activityModel.getId() + "\"" + "  type=\""+activityType+"\">");
					html.append(activityModel.getNo()).append(".").append(activityModel.getName());
					html.append("</option>");
				}
			}
			html.append("</select>");
			html.append("</td></tr>");
			html.append("<tr height=\"28\"><td class=\"awsui-ux-title\">"+I18nRes.findValue("_bpm.platform", "执行人")+"</td><td>");
			html.append("<span class=\"required\"><input type=\"text\" class='awsui-input' name=\"targetUser\" id=\"targetUser\"  /></span>");
			html.append("</td></tr>");
			html.append("<tr height=\"28\"><td class=\"awsui-ux-title\">"+I18nRes.findValue("_bpm.platform", "清空历史处理过程")+"</td><td>");
			html.append("<input  type=\"checkbox\" class=\"awsui-checkbox small\" id=\"isClearHistory\"/>");
			html.append("</td></tr>");
			html.append("<tr height=\"28\"><td class=\"awsui-ux-title\">"+I18nRes.findValue("_bpm.platform", "复活原因")+"</td><td>");
			html.append("<span class=\"required\"><textarea id=\"reactiveReason\" class=\"awsui-textarea\"  style=\"height:65px\"></textarea></span>");
			html.append("</td></tr>");
		}catch(Exception ex){
			ex.printStackTrace(System.err);
		}
		ResponseObject ro = ResponseObject.newOkResponse();
		ro.put("html", html.toString());
		return ro.toString();
	}
	
	/**
	 * Checks that className names a class implementing ValueListenerInterface. A missing class,
	 * including the empty name, replaces the response with an error, so for an empty name the
	 * final message is the not-found text.
	 */
	public String checkCompensationClazz(String className){
		ResponseObject ro = ResponseObject.newOkResponse().msg("");
		if("".equals(className)){
			ro.msg("");
		}
		Class cls;
		try {
			cls = Class.forName(className);
			if(!ValueListenerInterface.class.isAssignableFrom(cls)){
				ro.msg("<font color = red>" + I18nRes.findValue("_bpm.platform", "请实现") + "：" + ValueListenerInterface.class.getName() + "</font>");
			}else{
				ro.msg(I18nRes.findValue("_bpm.platform", "实现类正确"));
			}
		} catch (ClassNotFoundException e) {
			ro = ResponseObject.newErrResponse();
			ro.msg("<font color = red>" + I18nRes.findValue("_bpm.platform", "类不存在") + "</font>");
			e.printStackTrace(System.err);
		}
		return ro.toString();
	}
	
	/**
	 * 参数说明：
	 * processInstIds：流程实例ID,可以用逗号分隔传多个值
	 * @param processInstIds
	 * @return
	 */
	public String cancelProcessInst(String processInstIds){
		// Cancels each comma-separated instance and writes an update audit entry for it; no
		// per-instance result is collected.
		List<String> list = Arrays.asList(processInstIds.split(","));
		for(String processInstId:list){
			ProcessInstance processInst = ProcessAPIManager.getInstance().getInstance(processInstId);
			SDK.getProcessAPI().cancel(processInst, getContext());
			
			JSONObject auditObjJO = new JSONObject();
			auditObjJO.put("processInstId", processInstId);
			SDK.getLogAPI().auditClient("prm", getContext().getUID(), "update", auditObjJO.toString(), I18nRes.findValue("_bpm.platform", "取消流程实例")+"："+processInst.getTitle(), DispatcherRequest.getContext().getIp(), Level.INFO);
		}
		
		return ResponseObject.newOkResponse().toString();
	}

	/**
	 * 获取任务态分布和实例态分布
	 * @param appId
	 * @param requestType 查询类型
	 * @param param
	 * @return
	 */
	public String statProcessRuntime(String appId,String requestType, String param)
	{
		// Returns both state distributions in one response, under processInst and taskInst.
		JSONObject processInstStat=ProcessRuntimeUtil.statProcessInstByState(appId, requestType, param, this.getContext().getUID());
		ResponseObject ro = ResponseObject.newOkResponse();
		ro.put("processInst", processInstStat);
		JSONObject taskInstStat=ProcessRuntimeUtil.statTaskInstByState(appId, requestType, param, this.getContext().getUID());
		ro.put("taskInst", taskInstStat);
		return ro.toString();
	}
	
	/**
	 * 系统扩展点配置入口
	 * @param me
	 * @return
	 */
	public String PrmExtension(UserContext me)
	{
		// Renders the extension configuration page with the same extension keys as the main page.
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("sid", super.getSIDFlag());
		//加载系统扩展点配置
		getExtensionList(macroLibraries);
		return HtmlPageTemplate.merge("_bpm.platform", "console.prm.extension.htm", macroLibraries);
	}
	
	/**
	 * 扩展点选择载入界面
	 * @param me
	 * @return
	 */
	public String PrmExtensionSel(UserContext me)
	{
		// Returns an empty ok response.
		ResponseObject ro = ResponseObject.newOkResponse();
		return ro.toString();
	}
	
	/**
	 * 获取实例运行管理中的表单打开URL
	 * @param me 上下文
	 * @param processInstId 流程实例ID
	 * @param taskInstId 任务实例ID
	 * @param openState 打开状态
	 * @param currentPage 当前页面
	 * @param formDefId 表单打开的页面ID
	 * @param boId 要打开的业务数据版本ID
	 * @param lang 语种
	 * @param displayToolbar 是否显示表单工具栏
	 * @param opType 执行类型，diacrisis-问题排查
	 * @return
	 */
	public String getFormPageURL(UserContext me, String processInstId, String taskInstId, int openState, int currentPage, String formDefId, String boId, String lang, boolean displayToolbar,String opType)
	{
		// Resolves the instance, task and definition, and requires a super master or a definition
		// administrator. It then registers a client session for the task's target without a
		// password, using the caller's IP and device type "pc". It records an access audit entry
		// naming the instance and task, and returns the form URL for that session with language
		// "cn".
		ResponseObject ro = ResponseObject.newOkResponse();

		if (UtilString.isEmpty(processInstId))
		{
			throw new AWSIllegalArgumentException("processInstId", "EMPT");
		}
		ProcessInstance processInst = ProcessAPIManager.getInstance().getInstance(processInstId);
		if (processInst == null)
		{
			throw new AWSObjectNotFindException(I18nRes.findValue("_bpm.platform", me.getLanguage(), I18nRes.findValue("_bpm.platform", "流程实例不存在") + "。") + "processInstId：" + processInstId);
		}
		TaskInstance taskInst = TaskAPIManager.getInstance().getInstance(taskInstId);
		ProcessDefinition pd = ProcessDefCache.getInstance().getModel(processInst.getProcessDefId());
		String sid = "";
		if (pd == null)
		{
			throw new AWSObjectNotFindException(I18nRes.findValue("_bpm.platform", me.getLanguage(), I18nRes.findValue("_bpm.platform", "流程定义") + " " + I18nRes.findValue("_bpm.platform", "未找到") + "。") + "processDefId：" + processInst.getProcessDefId());
		}
		// This check does not consult HighSecurity.is3PSysAdmin, unlike the tree code.
		if (!GradeSecurityUtil.isSuperMaster(me.getUID()) && !ProcessDefUtil.isProcessDefAdminitrator(pd, me.getUID()))
		{
			throw new AWSObjectNotFindException(I18nRes.findValue("_bpm.platform", me.getLanguage(), I18nRes.findValue("_bpm.platform", "当前账户没有访问权限") + "。") + "processInstId：" + processInstId);
		}
		// The session is registered for the task's target user, not the caller, so the form opens
		// as that user.
		sid = new SSOUtil().registerClientSessionNoPassword(taskInst.getTarget(), "cn", me.getClientIP(), getDeviceType());
		String opStr = I18nRes.findValue("_bpm.platform", "查看");
		if("diacrisis".equals(opType))
		{
			opStr = I18nRes.findValue("_bpm.platform", "问题排查");
		}
		String detial = "[" + I18nRes.findValue("_bpm.platform", "主体")+"]" + I18nRes.findValue("_bpm.platform", "在实例运行管理通过")+opStr+I18nRes.findValue("_bpm.platform", "打开了表单") + ":" + taskInst.getTitle();
		String auditObject=I18nRes.findValue("_bpm.platform", "流程实例")+"："+processInst.getId()+","+I18nRes.findValue("_bpm.platform", "任务实例")+"："+taskInst.getId();
		// The audit subject is the caller's UID, with the instance and task ids as the audited
		// object.
		SDK.getLogAPI().auditClient("prm", me.getUID(),"access",auditObject, detial.toString(), DispatcherRequest.getContext().getIp(), Level.INFO);
		String url=SDK.getFormAPI().getFormURL("", sid, processInstId, taskInstId, openState, formDefId, boId, "cn");
		ro.put("url", url);
		return ro.toString();
	}
	

	private String getDeviceType()
	{
		return "pc";
	}

	/**
	 * 判断并返回运行实例内的一个目标为正常使用的taskInstId
	 * @param me
	 * @param processInstId
	 * @return
	 */
	public String getTaskInstId(UserContext me,String processInstId)
	{
		// Picks a task whose target is a usable account. Live working user tasks are tried first,
		// newest begin time first. If none has a cached, open target, history tasks are tried,
		// newest end time first, skipping empty targets. With no match, or an empty processInstId,
		// taskInstId stays "".
		ResponseObject ro = ResponseObject.newOkResponse();
		String taskInstId="";
		boolean flag=false;
		if(!UtilString.isEmpty(processInstId))
		{
			List<TaskInstance> taskList=SDK.getTaskQueryAPI().processInstId(processInstId).userTaskOfWorking().orderByBeginTime().desc().list();
			if(taskList.size()>0)
			{
				for(int m=0;m<taskList.size();m++)
				{
					TaskInstance taskInst=taskList.get(m);
					UserModel userModel=UserCache.getModel(taskInst.getTarget());
					if( userModel != null &&  !userModel.isClosed())
					{
						taskInstId=taskInst.getId();
						flag=true;
						break;
					}
				}
			}
			if(!flag)
			{
				List<HistoryTaskInstance> hisList=SDK.getHistoryTaskQueryAPI().processInstId(processInstId).userTaskOfWorking().orderByEndTime().desc().list();
				if(hisList.size()>0)
				{
					for(int i=0;i<hisList.size();i++)
					{
						HistoryTaskInstance instance=hisList.get(i);
						if(!UtilString.isEmpty(instance.getTarget()))
						{
							UserModel userMod=UserCache.getModel(instance.getTarget());
							if( userMod != null &&  !userMod.isClosed())
							{
								taskInstId=instance.getId();
								break;
							}
						}
					}
				}
			}
		}
		ro.put("taskInstId", taskInstId);
		return ro.toString();
	}

	/**
	 * 是否为远程调用环节
	 * 
	 * @param taskInst
	 * @return
	 */
	private boolean isRemoteCallActivity(TaskInstance taskInst)
	{
		// Only call activities can be remote; any other type returns false.
		boolean isRemoteCallActivity = false;
		if ("callActivity".equals(taskInst.getActivityType()))
		{
			return isRemoteCallActivity(ProcessDefUtil.getActivityModel(taskInst.getProcessDefId(), taskInst.getActivityDefId()));
		}
		return isRemoteCallActivity;
	}

	/**
	 * 是否为远程调用环节
	 * 
	 * @param m
	 * @return
	 */
	private boolean isRemoteCallActivity(ActivityModel m)
	{
		// A call activity is remote when its CallActivityUtil reports a remote service type.
		if (m instanceof CallActivityModel)
		{
			CallActivityModel callActivityModel = (CallActivityModel) m;
			CallActivityUtil util = new CallActivityUtil(callActivityModel);
			if (util.isServiceTypeRemote())
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * 获取所有处理人
	 * @param taskInstId  任务id
	 * @return
	 */
	public  String getTaskInstTarget(String taskInstId)
	{
		// Lists the handlers of a multi-handler user task. Sequential setting 1 ("async") reads
		// the live working tasks at the activity. Setting 0 ("sync") reads the task MID rows
		// through its own connection, closed in finally. originalTargets lists every target;
		// targets lists only those found by the org API, and for "sync" only rows with state 0.
		// Any other setting returns empty lists and an empty sequential.
		ResponseObject ro = ResponseObject.newOkResponse();
		JSONArray targets=new JSONArray();
		JSONArray originalTargets=new JSONArray();
		String sequential="";
		TaskInstance taskInst = TaskAPIManager.getInstance().getInstance(taskInstId);
		
		UserTaskModel userTaskModel=UserTaskDefUtil.getModel(taskInst.getProcessDefId(), taskInst.getActivityDefId());
		if(userTaskModel.getSequential()==1)//异步
		{
			sequential="async";
			List<TaskInstance> taskInstances = SDK.getTaskQueryAPI().processInstId(taskInst.getProcessInstId())
					.activityDefId(taskInst.getActivityDefId()).userTaskOfWorking().list();
			for (TaskInstance t : taskInstances)
			{
				originalTargets.add(t.getTarget());
				UserModel user = SDK.getORGAPI().getUser(t.getTarget());
				if (user != null)
				{
					JSONObject target = new JSONObject();
					target.put("uid", t.getTarget());
					target.put("userName", user.getUserName());
					target.put("id", t.getId());
					targets.add(target);
				}
			}
		}
		else if(userTaskModel.getSequential()==0)//同步
		{
			sequential="sync";
			Connection conn = null;
			try
			{
				conn = DBSql.open();
				// Reads the MID rows of active tasks at this activity of the instance; a failure
				// is printed, and the lists keep what was added before it.
				List<TaskMIDModel> taskMIDModelList = ProcessRuntimeDaoFactory.createTaskMID().getActiveTaskALL(conn,
						taskInst.getProcessInstId(), taskInst.getActivityDefId());
				for (TaskMIDModel t : taskMIDModelList)
				{
					originalTargets.add(t.getTarget());
					if (t.getState() == 0)
					{
						UserModel user = SDK.getORGAPI().getUser(t.getTarget());
						if (user != null)
						{
							JSONObject target = new JSONObject();
							target.put("uid", t.getTarget());
							target.put("userName", user.getUserName());
							target.put("id", t.getId());
							targets.add(target);
						}
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				DBSql.close(conn);
			}
		}
		ro.put("originalTargets", originalTargets);
		ro.put("targets", targets);
		ro.put("sequential", sequential);
		return ro.toString();
	}
	
	/**
	 * 修改多实例子流程
	 * @param processInstId 流程id
	 * @param taskInstId 任务id
	 * @param operate add/delete
	 * @param targets json
	 * @return
	 */
	public String changeSubInst(String processInstId,String taskInstId,String operate,String targets)
	{
		// targets is JSON. For add, "t" holds the loop text and "lr" its separator; for delete,
		// "t" holds space-separated loop indexes. Adding to a sequential call activity appends the
		// resolved items to the loop element list, while a parallel one creates a new sub-instance
		// per item. Deleting only affects sequential call activities.
		ResponseObject ro = ResponseObject.newOkResponse();
		JSONObject jo=JSONObject.parseObject(targets);
		TaskBehaviorContext ctx=BehaviorController.getInstance().initTaskContextFromValue(processInstId,taskInstId,(UserContext)null, null);
		if("add".equals(operate))
		{
			String loop = jo.getString("t");
			String sep = jo.getString("lr");
			List<String> list = CallActivityUtil.resolveNrOfInstances(ctx, loop, sep);
			boolean isSequential = CallActivityBehavior.getSequential(ctx.getTaskInstance());
			if (isSequential)
			{
				List<String> el = CallActivityUtil.getLoopEl(ctx.getProcessInstance(), ctx.getTaskInstance());
				if (el != null)
				{
					// The new items go to the end of the loop list, after those already there.
					el.addAll(list);
					CallActivityUtil.setLoopEl(ctx.getProcessInstance(), ctx.getTaskInstance(),CallActivityUtil.LOOP_ELEMENT, el);
				}
			}
			else
			{
				CallActivityUtil util = new CallActivityUtil((CallActivityModel) ProcessDefUtil.getActivityModel(ctx.getTaskInstance().getProcessDefId(),ctx.getTaskInstance().getActivityDefId()));
				for (String s : list)
				{
					(new CallActivityBehavior()).createAction(ctx, s, util);
				}
			}
		}
		else if("delete".equals(operate))
		{
			boolean isSequential = CallActivityBehavior.getSequential(ctx.getTaskInstance());
			if (isSequential)
			{
				String loop = jo.getString("t");
				// Indexes are split on whitespace and sorted descending before removal. With
				// elements [a, b, c, d] and "0 2", index 2 goes first, then 0, leaving [b, d].
				String[] ind = loop.trim().split("\\s");
				// remove from the highest index down so earlier removals don't shift later ones
				Arrays.sort(ind, new Comparator<String>() {
					public int compare(String o1, String o2) {
						return (Integer.valueOf(Integer.parseInt(o2)).compareTo(Integer.valueOf(Integer.parseInt(o1))));
					}
				});
				List<String> el = CallActivityUtil.getLoopEl(ctx.getProcessInstance(), ctx.getTaskInstance());
				if (el != null)
				{
					// Integer.parseInt returns an int, so List.remove(int) removes by position
					// rather than by value.
					for (String t:ind) 
						el.remove(Integer.parseInt(t));
					CallActivityUtil.setLoopEl(ctx.getProcessInstance(), ctx.getTaskInstance(),CallActivityUtil.LOOP_ELEMENT, el);
				}
			}
		}
		return ro.toString();
	}
	
	/**
	 * 多实例子流程增加或减少处理人，不带备注信息（客户端调用）
	 */
	public String changeTaskInstTarget(String taskInstId, String operate, String participant) {
		// Delegates to the four-argument form with an empty comment.
		return changeTaskInstTarget(taskInstId, operate, participant, "");
	}

	/**
	 * 多实例子流程增加处理人
	 * @param taskInstId 任务id
	 * @param operate add/delete
	 * @param participant 用户Uid集合
	 * @param commentMsg 备注信息
	 * @return
	 */
	public  String changeTaskInstTarget(String taskInstId,String operate,String participant,String commentMsg)
	{
		// participant is a space-separated list of UIDs, and empty pieces are skipped. If any UID
		// equals the caller, the method returns a warning before changing anything. add creates
		// new task instances with the original task's title, priority and state, commits the
		// comment and returns a fresh commentId. delete removes the listed handlers. Any Throwable
		// becomes a warning with its message.
		ResponseObject ro = ResponseObject.newOkResponse();
		try
		{
			TaskInstance taskInst = TaskAPIManager.getInstance().getInstance(taskInstId);
			ProcessInstance processInstance = ProcessAPIManager.getInstance().getInstance(taskInst.getProcessInstId());

			List<String> userNames = new ArrayList<String>();
			List<String> userids = new ArrayList<String>();
			String[] addUser = participant.split(" ");
			for (String userId : addUser) 
			{
				if(!StringUtils.isEmpty(userId))
				{
					UserModel userModel = UserCache.getModel(userId);
					// A UID missing from the cache leaves userModel null here, which ends in the
					// Throwable handler.
					if (userModel.getUID().equals(this.getContext().getUID())) 
					{
						return ro.warn(I18nRes.findValue("_bpm.platform", "任务不能发送给自己")).toString();
					} 
					else 
					{
						userNames.add(userModel.getUserName());
						userids.add(userId);
					}
				}
			}

			String userName = StringUtils.join(userNames, ",");
			// The prefix names the users being added, even when the operation is delete.
			commentMsg = "增加：" + userName + "</br>" + commentMsg;
			participant=StringUtils.join(userids," ");
			if("add".equals(operate))
			{
				TaskAPIManager
						.getInstance()
						.addUserTaskInstance(processInstance, taskInst, this.getContext(),taskInst.getActivityDefId(), participant, taskInst.getTitle(), taskInst.getPriority(),taskInst.getState(),null);
				TaskAPIManager.getInstance().commitComment(taskInst, this.getContext(), "增加人员", commentMsg, true);
				// commentId is a new random UUID generated here, not a value returned by
				// commitComment.
				ro.put("commentId", UUIDGener.getUUID());
				ro.put("isCommentCreate", true);
			}
			else if("delete".equals(operate))
			{
				TaskAPIManager.getInstance().subUserTaskInstance(processInstance.getId(), processInstance.getProcessDefId(), taskInst.getActivityDefId(), participant);
			}
		}
		catch (Throwable t)
		{
			ro.warn(ExceptionUtil.getMessage(t));
		}
		return ro.toString();
	}

}
