/*
 * Serves the application-management console: it builds HTML fragments and JSON payloads for the
 * installed-app list, the per-app detail tabs, deployment-menu tables, plugin and listener trees,
 * ASLP example code and the app parameter editor. Most public methods look up an AppContext
 * through AppsAPIManager, assemble strings or fastjson objects, and then either merge them into an
 * HtmlPageTemplate or return a ResponseObject serialised to a string. State changes go through
 * AppsAPIManager (start, stop, restart, uninstall, save and delete properties, save key values),
 * the navigation DAOs and the permission-list DAO. The relationship chart shares three instance
 * fields (appJson, requireJson, linkJson), which getRelationData resets before the find and link
 * helpers run, so those helpers depend on that call order. Whether a user sees a list row depends
 * on the caller's grade (super or system master) or on per-app develop or management rights.
 */
package com.evvalio.bpms.commons.amc.web;

import com.evvalio.apps.AppPlatformConfig;
import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.commons.amc.AMCAPIManager;
import com.evvalio.bpms.commons.amc.util.AMCUtil;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.security.mgtgrade.util.GradeSecurityUtil;
import com.evvalio.bpms.schedule.cache.AWSScheduleCache;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.emm.mam.dao.RecommendAppDao;
import com.evvalio.exception.AppContainerException;
import com.evvalio.i18n.I18nRes;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import com.evvalio.apps.lifecycle.log.AppLogMsg;
import com.evvalio.apps.resource.AppContextDepend;
import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.commons.devops.DevOpsWeb;
import com.evvalio.bpms.commons.dictionary.util.XmlUtil;
import com.evvalio.bpms.commons.htmlframework.HtmlFormTemplate;
import com.evvalio.bpms.dw.design.cache.DWCache;
import com.evvalio.bpms.form.design.cache.FormCache;
import com.evvalio.bpms.server.apps.AppClassLoader;
import com.evvalio.bpms.server.apps.AppCmd;
import com.evvalio.bpms.server.apps.AppsLoader;
import com.evvalio.bpms.server.bind.annotation.Mapping;
import com.evvalio.emm.mam.apps.MobileAppsResource;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Collection;
import com.evvalio.apps.resource.ManifestXML;
import com.evvalio.apps.resource.deployment.DeploymentDirectory;
import com.evvalio.apps.resource.deployment.DeploymentFunction;
import com.evvalio.apps.resource.deployment.DeploymentSystem;
import com.evvalio.apps.resource.deployment.NavTpl;
import com.evvalio.bpms.commons.amc.util.DeployUtil;
import com.evvalio.bpms.commons.portal.navigation.cache.NavigationDirectoryCache;
import com.evvalio.bpms.commons.portal.navigation.cache.NavigationSystemCache;
import com.evvalio.bpms.commons.portal.navigation.model.NavigationDirectoryModel;
import com.evvalio.bpms.commons.portal.navigation.model.NavigationFunctionModel;
import com.evvalio.bpms.commons.portal.navigation.model.NavigationSystemModel;
import com.evvalio.bpms.commons.portal.navigation.util.NavigationUtil;
import com.evvalio.bpms.util.JavascriptEscape;
import com.evvalio.emm.mam.apps.MobileAppProfile;
import com.evvalio.apps.lifecycle.event.AppEventBus;
import com.evvalio.apps.resource.plugin.meta.PluginMeta;
import com.evvalio.apps.resource.plugin.meta.PluginMetas;
import com.evvalio.apps.resource.plugin.profile.AWSPluginProfile;
import com.evvalio.bpms.server.apps.AppController;
import com.evvalio.bpms.server.apps.AppLoader;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.apps.resource.interop.aslp.ASLPExecuter;
import com.evvalio.apps.resource.plugin.profile.ACPluginProfile;
import com.evvalio.apps.resource.plugin.profile.ASLPPluginProfile;
import com.evvalio.apps.resource.plugin.profile.AddOnsPluginProfile;
import com.evvalio.apps.resource.plugin.profile.AppCustomActionPluginProfile;
import com.evvalio.apps.resource.plugin.profile.AppExtensionProfile;
import com.evvalio.apps.resource.plugin.profile.AtFormulaPluginProfile;
import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.apps.resource.plugin.profile.CloudDCPluginProfile;
import com.evvalio.apps.resource.plugin.profile.DCPluginProfile;
import com.evvalio.apps.resource.plugin.profile.FormThemePluginProfile;
import com.evvalio.apps.resource.plugin.profile.FormUIPluginProfile;
import com.evvalio.apps.resource.plugin.profile.FullSearchPluginProfile;
import com.evvalio.apps.resource.plugin.profile.HttpASLP;
import com.evvalio.apps.resource.plugin.profile.HumanPerformerPluginProfile;
import com.evvalio.apps.resource.plugin.profile.PALExtendsPluginProfile;
import com.evvalio.apps.resource.plugin.profile.PALMethodPluginProfile;
import com.evvalio.apps.resource.plugin.profile.ProcessPublicEventPluginProfile;
import com.evvalio.apps.resource.plugin.profile.SkinsPluginProfile;
import com.evvalio.apps.resource.plugin.profile.WechatPluginProfile;
import com.evvalio.bpms.commons.addons.AddOnsManager;
import com.evvalio.bpms.util.UtilJson;
import java.util.Iterator;
import com.evvalio.apps.resource.AppContextProperty;
import com.evvalio.bpms.cc.CCUtil;
import com.evvalio.bpms.cc.cache.CCCache;
import com.evvalio.bpms.cc.model.CCModel;
import com.evvalio.bpms.commons.amc.util.AppComparator;
import com.evvalio.bpms.util.AES;
import com.evvalio.bpms.util.Base64;
import com.evvalio.bpms.util.Html;
import com.evvalio.bpms.util.MD5;
import com.evvalio.exception.AWSObjectNotFindException;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.LinkedHashMap;
import com.evvalio.apps.resource.AppContextWrapper;
import com.evvalio.apps.resource.AppDependencyHelper;
import com.evvalio.i18n.I18nMetadataUtil;
import java.io.IOException;
import com.evvalio.apps.resource.AppContextPropertyImpl;
import com.evvalio.bpms.commons.portal.navigation.cache.NavigationFunctionCache;
import com.evvalio.bpms.commons.portal.navigation.dao.NavigationDaoFactory;
import com.evvalio.bpms.commons.portal.navigation.model.impl.NavigationDirectoryModelImpl;
import com.evvalio.bpms.commons.security.basic.PermAPIManager;
import com.evvalio.bpms.commons.security.basic.dao.PermissionDaoFactory;
import com.evvalio.bpms.commons.security.basic.model.PermissionListModel;
import com.evvalio.exception.ExceptionUtil;

/**
 * Inherits getContext() from AMCWeb; the UserContext passed to the constructor supplies the
 * session id, UID and language used for permission checks, template macros and localised names
 * throughout.
 */
public class ApplicationManagementWeb extends AMCWeb {

	/**
	 * URL prefix for first-level tree icons; a name and ext are appended, so "appplugin" becomes
	 * ../apps/_bpm.platform/img/amc/appplugin.png. getApplicationManagementTabPage declares a
	 * local rootPath that hides this field inside that method.
	 */
	String rootPath = "../apps/_bpm.platform/img/amc/";
	/**
	 * URL prefix for second-level tree icons and parameter-tree icons; "recycling_16" plus ext
	 * gives ../commons/img/recycling_16.png.
	 */
	String twoLevelRootPath = "../commons/img/";
	String ext = ".png";
	/**
	 * Chart bookkeeping shared by getRelationData and its helpers. appJson maps an appId to the
	 * index its node took in the node array, requireJson marks apps whose requires were already
	 * expanded, and linkJson holds "source-target" index keys of links already emitted. All three
	 * are replaced with fresh objects at the start of each getRelationData call.
	 */
	JSONObject appJson;
	JSONObject requireJson;
	JSONObject linkJson;

	public ApplicationManagementWeb(UserContext me) {
		super(me);
	}

	/**
	 * 获取应用运行状态对应的显示样式
	 * 
	 * @param appId
	 * @return JSONObject 包含 字段 color
	 */
	public static JSONObject getAppStyle(String appId) {
		// Maps the runtime state to a colour. ACTIVE gives #eeeeee. STOPPED, STOPPING,
		// UNINSTALLED, UNINSTALLING and STARTING give red. Any other non-null state, for example
		// FAILED or READY, gives yellow. A null state returns an object with no "color" key at
		// all.
		JSONObject itemStyle = new JSONObject();
		AppContext appContext = AppsAPIManager.getInstance().getAppContext(appId);
		String runTimeStatus = appContext.getRuntimeState();
		if (runTimeStatus != null) {
			if (runTimeStatus.equals("ACTIVE")) {
				itemStyle.put("color", "#eeeeee");
			} else {
				if (runTimeStatus.equals("STOPPED") || runTimeStatus.equals("STOPPING")
						|| runTimeStatus.equals("UNINSTALLED") || runTimeStatus.equals("UNINSTALLING")
						|| runTimeStatus.equals("STARTING")) {
					itemStyle.put("color", "red");
				} else {
					itemStyle.put("color", "yellow");
				}
			}

		}

		return itemStyle;
	}

	/**
	 * 应用管理主页面
	 * 
	 * @return String
	 */
	public String getApplicationManagementPage(String param) {
		// Collects the placeholders for console.admin.amc.appmanagement.htm. The caller's param
		// string is passed through unchanged for the page script.
		Map<String, Object> macroLibraries = new HashMap<>();
		StringBuilder appStoreLink = new StringBuilder();

		// Runs before getAppStoreName() so the store name in the button label is read from an
		// initialised platform config.
		AppPlatformConfig.initConfig();
		// The button label is the localised "浏览", then the app-store name, then the localised
		// "的更多信息"; the onclick calls ApplicationManagement.visitMoreInfo in the page script.
		appStoreLink.append(new StringBuilder(
				" <input type=\"button\" onclick='ApplicationManagement.visitMoreInfo();'  class=\"awsui-btn awsui-btn-blue\" value=\"")
						.append(I18nRes.findValue("_bpm.platform", "浏览")).append(AppPlatformConfig.getAppStoreName())
						.append(I18nRes.findValue("_bpm.platform", "的更多信息")).append("\"/></a>").toString());
		// This button is wrapped in an HTML comment (<!-- ... -->), so it reaches the page source
		// but the browser does not render it.
		appStoreLink
				.append(new StringBuilder(
						" <!--input type=\"button\" onclick='ApplicationManagement.checkNewVersion();' class=\"awsui-btn awsui-btn-green\" value=\"")
								.append(I18nRes.findValue("_bpm.platform", "新版本检查")).append("\"/-->").toString());

		// sid lets the page's follow-up requests carry the current session. filteroption is the
		// status drop-down built by getFilterOption.
		macroLibraries.put("sid", super.getContext().getSessionId());
		macroLibraries.put("appStoreLink", appStoreLink.toString());
		macroLibraries.put("filteroption", getFilterOption());
		macroLibraries.put("param", param);
		return HtmlPageTemplate.merge("_bpm.platform", "console.admin.amc.appmanagement.htm", macroLibraries);
	}

	/**
	 * Emits one option per runtime state that getFileterApp compares against with equals: READY,
	 * ACTIVE, STOPPED, FAILED, OFFLINE. None of these options has the value "0", which
	 * getApplicationManagementListFilterByFiled treats as "no filter".
	 */
	public String getFilterOption() {
		StringBuilder option = new StringBuilder();
		option.append(new StringBuilder("<option value='READY'> ")
				.append(I18nRes.findValue("_bpm.platform", "已就绪")).append("</option>").toString());
		option.append(new StringBuilder("<option value='ACTIVE'>").append(I18nRes.findValue("_bpm.platform", "已启动"))
				.append("</option>").toString());
		option.append(new StringBuilder("<option value='STOPPED'>").append(I18nRes.findValue("_bpm.platform", "已暂停"))
				.append("</option>").toString());
		option.append(new StringBuilder("<option value='FAILED'> ").append(I18nRes.findValue("_bpm.platform", "已出错"))
				.append("</option>").toString());
		option.append(new StringBuilder("<option value='OFFLINE'>").append(I18nRes.findValue("_bpm.platform", "已脱机"))
				.append("</option>").toString());
		return option.toString();

	}

	/**
	 * 获取应用列表数据
	 * 
	 * @return String
	 */
	public String getApplicationManagementGridData() {
		// The empty default lets getSuspendStr still run when the query throws. The response is
		// then flagged as an error but still carries a summary such as "已安装0个".
		List<AppContext> apps = new ArrayList<>();
		ResponseObject ro = ResponseObject.newOkResponse();
		try {
			apps = AMCUtil.queryAllAppsList();

		} catch (AppContainerException e) {
			ro.err();
			ro.msg(e.getMessage());
			// The error is only printed to stderr and returned in the response message; the method
			// continues and still builds the grid data.
			System.err.print(e.getMessage());
		}
		JSONObject gridData = new JSONObject();
		// The row HTML comes from a second, independent query in
		// getApplicationManagementListBySort(""), which catches its own AppContainerException. The
		// rows and the appMes summary can therefore differ if the app set changes between the two
		// queries.
		gridData.put("html", getApplicationManagementList());
		gridData.put("appMes", getSuspendStr(apps));
		ro.setData(gridData);
		return ro.toString();

	}

	/**
	 * 获取部署功能菜单列表数据
	 * 
	 * @param appId
	 * @return String
	 */
	public String getApplicationManagementDeployGridData(String appId) {
		// Combines the deployment tables for the app's manifest with a "deploy all" link. The
		// link's onclick passes the appId, the app name and the 64-pixel icon URL to
		// ApplicationManagement.deployAllMenu.
		ResponseObject ro = ResponseObject.newOkResponse();
		JSONObject gridData = new JSONObject();
		String html = getDeployTableListHtml(appId);
		// Only output that matches this exact empty-table markup is replaced by the "no deployment
		// menu" notice. Any other output, including an empty string, passes through unchanged.
		if (html.equals(
				"<table width='100%' heigth='100%' style=' border-bottom: solid 1px #DBD4D4;' cellspacing='0' cellpadding='0' id='innerTable1'></table>")) {
			html = new StringBuilder("<div style='width:100%; text-align:center;'>").append(
					I18nRes.findValue("_bpm.platform", "当前应用中没有部署功能菜单")).append(" </div>").toString();
		}
		String icon = AppsAPIManager.getInstance().getIcon64URL(appId, getContext());
		String appName = AppsAPIManager.getInstance().getAppContext(appId).getName();
		// The three values sit inside single-quoted JavaScript strings within a double-quoted
		// onclick attribute, so each one goes through toJsAttrString.
		String deployAllHtm = new StringBuilder("<span id='deployAll' onclick=\"ApplicationManagement.deployAllMenu('")
				.append(toJsAttrString(appId)).append("','").append(toJsAttrString(appName)).append("','").append(toJsAttrString(icon))
				.append("');return false;\" style='color:red;font-size:12px;font-weight:400;cursor:pointer'>（")
				.append(I18nRes.findValue("_bpm.platform", "部署全部")).append("）</span>").toString();
		gridData.put("html", html);
		gridData.put("deployAllHtm", deployAllHtm);
		ro.setData(gridData);
		return ro.toString();

	}

	/**
	 * 获取已安装、可访问及已暂停应用数量的提示信息
	 * 
	 * @param apps
	 * @return String
	 */
	private String getSuspendStr(List<AppContext> apps) {
		// Builds the summary line from two counters. sum counts apps the caller may access, either
		// by grade or through per-app develop or management rights. suspendCount counts apps in
		// the STOPPED state. Example: 10 apps installed, an ordinary user with rights to 3 of
		// them, and 2 stopped gives "已安装10个，可访问3个，其中有2个暂停".
		int suspendCount = 0;
		int sum = 0;
		for (AppContext appContext : apps) {
			// The grade checks run again for every app, so their cost grows with the list. For
			// masters this condition is always true, so sum equals apps.size().
			if (GradeSecurityUtil.isSuperMaster(getContext().getUID())
					|| GradeSecurityUtil.isSystemMaster(getContext().getUID())
					|| AMCAPIManager.isDevelopApp(appContext.getId(), getContext().getUID())
					|| AMCAPIManager.isManagementApp(appContext.getId(), getContext().getUID())) {
				sum++;
			}
			if (appContext.getRuntimeState().equals("STOPPED")) {
				suspendCount++;
			}
		}
		// 抬头
		String supendStr = new StringBuilder(
				String.valueOf(I18nRes.findValue("_bpm.platform", "已安装"))).append(apps.size())
						.append(I18nRes.findValue("_bpm.platform", "个")).toString();
		// The "accessible" part is added only for callers who are neither super nor system master
		// and who can reach at least one app. Masters see every app, so that count would only
		// repeat the installed count.
		if (!(GradeSecurityUtil.isSuperMaster(getContext().getUID())
				|| GradeSecurityUtil.isSystemMaster(getContext().getUID())) && sum > 0)
			supendStr = new StringBuilder(String.valueOf(supendStr)).append("，")
					.append(I18nRes.findValue("_bpm.platform", "可访问")).append(sum)
					.append(I18nRes.findValue("_bpm.platform", "个")).toString();
		// The paused part is appended only when at least one app is STOPPED. STOPPING or FAILED
		// apps are not counted here.
		if (suspendCount > 0)
			supendStr = new StringBuilder(String.valueOf(supendStr)).append("，")
					.append(I18nRes.findValue("_bpm.platform", "其中有")).append(suspendCount)
					.append(I18nRes.findValue("_bpm.platform", "个暂停")).toString();
		return supendStr;
	}

	/**
	 * 获取应用的管理操作结果
	 * 
	 * @param appId
	 * @return String
	 */
	public String getAppOperateResult(String appId, String opeType) {
		// opeType selects the action: "0" stops, "1" starts, "2" restarts and "3" uninstalls. Any
		// other code runs nothing, so the error stays empty and the response reports ok. Of the
		// four helpers, only appreUnInstall can return a non-empty error.
		ResponseObject ro = ResponseObject.newOkResponse();
		JSONObject result = new JSONObject();

		String error = "";
		AppsAPIManager instance = AppsAPIManager.getInstance();
		if (opeType.equals("0")) {
			error = appreSuspend(appId, instance);
		} else if (opeType.equals("1")) {
			error = appStart(appId, instance);
		} else if (opeType.equals("2")) {
			error = appReStart(appId, instance);
		} else if (opeType.equals("3")) {
			error = appreUnInstall(appId, instance);
		}

		// An empty error string means success. Otherwise the response is downgraded to a warning,
		// and the error text appears both in data.error and in the message.
		if (UtilString.isEmpty(error)) {
			result.put("status", "ok");
			ro.ok();
		} else {
			result.put("status", "fail");
			ro.warn();
		}
		result.put("error", error);
		ro.msg(error);
		ro.setData(result);
		return ro.toString();
	}

	/**
	 * 刷新单条应用数据
	 * 
	 * @param appId
	 * @return String
	 */
	public String getAppManagerOneRecod(String appId) {
		// Re-renders one app after an operation. The row comes from getSingleAppNoTrHtml, so it
		// has no enclosing <tr> and no grade or rights check (getSingleAppHtml would apply that
		// check).
		ResponseObject ro = ResponseObject.newOkResponse();
		JSONObject result = new JSONObject();
		AppContext app = AppsAPIManager.getInstance().getAppContext(appId);
		// The summary is recomputed over AppsAPIManager.getInstalledApps() rather than
		// AMCUtil.queryAllAppsList(), which getApplicationManagementGridData uses.
		String supendStr = getSuspendStr(AppsAPIManager.getInstance().getInstalledApps());
		String html = getSingleAppNoTrHtml(app);
		result.put("html", html);
		result.put("appMes", supendStr);
		ro.setData(result);
		return ro.toString();

	}

	/**
	 * 启动应用
	 * 
	 * @param appId
	 * @param instance
	 * @return String
	 */
	private String appStart(String appId, AppsAPIManager instance) {
		String error = "";
		AppContext app = instance.getAppContext(appId);
		// The state is read before start() because start changes it. Only an app that was READY
		// before this call gets its schedule instances created.
		String state = app.getRuntimeState();
		instance.start(getContext(), app);
		if ("READY".equals(state)) {
			// scheduleInstIfNot is invoked only for the READY-to-started transition. Starting an
			// app from STOPPED or FAILED skips it.
			AWSScheduleCache.getInstance().scheduleInstIfNot(appId);
		}
		return error;
	}

	/**
	 * 暂停应用
	 * 
	 * @param appId
	 * @param instance
	 * @return String
	 */
	private String appreSuspend(String appId, AppsAPIManager instance) {
		String error = "";
		// Always returns "". Whatever stop() does with an unknown or already-stopped app is
		// reported to the client as success.
		instance.stop(instance.getAppContext(appId));
		return error;
	}

	/**
	 * 重启应用
	 * 
	 * @param appId
	 * @param instance
	 * @return String
	 */
	private String appReStart(String appId, AppsAPIManager instance) {
		String error = "";
		// Like the stop helper, this always returns "", so getAppOperateResult reports ok whatever
		// restart does.
		instance.restart(getContext(), instance.getAppContext(appId));
		return error;
	}

	/**
	 * 卸载应用
	 * 
	 * @param appId
	 * @param instance
	 * @return String
	 */
	private String appreUnInstall(String appId, AppsAPIManager instance) {
		String error = "";
		// uninstall returns messages keyed by appId. The value "ok" means success; any other value
		// becomes the error shown to the user.
		Map<String, String> unstallMesMap = instance.uninstall(instance.getAppContext(appId));
		// An empty map leaves error as "", which is reported as success, but the recommendation
		// entry is not deleted.
		if (unstallMesMap.size() > 0) {
			error = unstallMesMap.get(appId);
			// On success the error is cleared and the app's recommendation record is deleted
			// through RecommendAppDao.
			if (error.equals("ok")) {
				error = "";
				RecommendAppDao recommendAppDao = new RecommendAppDao();
				recommendAppDao.deleteApp(appId);
			}

		}
		return error;

	}

	/**
	 * 获取应用管理平台的分页
	 */
	public String getApplicationManagementTabPage(String appId, String tabId) {
		// Renders one tab of the app detail view, chosen by tabId: toolbar-overview,
		// toolbar-deploy, toolbar-param, toolbar-info, toolbar-deploy2 or toolbar-ref. An unknown
		// tabId or an unknown appId returns "". The class-loader block below runs for every tab,
		// although only the deploy tab uses its results.
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
	    AppContext app = AppsAPIManager.getInstance().getAppContext(appId);
	    AppClassLoader classLoader = null;
	    String appClassLoaderName = "";
	    String appClassStartTime = "";
	    String appIcon;

	    // This local rootPath hides the icon-path field. It points at the installed app's lib
	    // folder, whose jar names are listed for the deploy tab.
	    String rootPath = "../apps/install/" + appId + "/lib/";
	    File applib = new File(rootPath);
	    SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	    StringBuilder dirs = new StringBuilder();
	    if (app != null) {
	    	// Loader details are gathered only when the bound loader is an AppClassLoader with at
	    	// least one URL. Otherwise the name, the jar list and the start time stay empty and
	    	// later show as "无".
	    	if ((app.getBindClassLoader() != null) && (app.getBindClassLoader() instanceof AppClassLoader)) {
	    		classLoader = (AppClassLoader)app.getBindClassLoader();
	    		if (classLoader.getURLs().length > 0) {
	    			appClassLoaderName = classLoader.toString();
	    			File[] list = applib.listFiles();
	    			for (int i = 0; i < list.length; i++) {
	    				File file = list[i];
	    				// indexOf matches ".jar" anywhere in the name, so "x.jar" and "x.jar.bak"
	    				// are both listed. Each entry is the relative path followed by <br>.
	    				if (file.getName().indexOf(".jar") > -1) {
	    					dirs.append(rootPath + file.getName() + "<br>");
	    				}
	    			}
	    			appClassStartTime = sf.format(classLoader.getStartTime());
	    		}
	    	}
	    	// Localised "none" placeholder. It is used for upgrade and restore dates that are
	    	// never set, and for empty class-loader fields on the deploy tab.
	    	String nullStr = I18nRes.findValue("_bpm.platform", "无");
	    	if ("toolbar-overview".equals(tabId)) {
	  	      	SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd");
				SimpleDateFormat sdfDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				// The version shown is version + "." + buildNo; for example, 1.0 with build 12
				// gives "1.0.12". An app with a mobile profile instead shows
				// MobileAppsResource.getRealVersion.
				double versionID = app.getVersion();
				int buildNo = app.getBuildNo();
				String releaseDate = sdfDate.format(app.getReleaseDate());
				String developerName = app.getDeveloperName();
				String overview = app.getDescription();
				String details = app.getDetails();
				String appStatus = AMCUtil.getAppRunTimeStatus(app.getRuntimeState());
				String startDate = "";
				String startTime = "";
				String installDate = "";
				String installTime = "";
				// Upgrade and restore default to "无", while start and install default to "". Each
				// date is formatted only when the AppContext returns a non-null value.
				String upgradeDate = nullStr;
				String upgradeTime = nullStr;
				String restoreDate = nullStr;
				String restoreTime = nullStr;
				if (app.getStartTime() != null) {
					startDate = sdfDate.format(app.getStartTime());
					startTime = sdfDateTime.format(app.getStartTime());
				}
				if (app.getInstallDate() != null) {
					installDate = sdfDate.format(app.getInstallDate());
					installTime = sdfDateTime.format(app.getInstallDate());
				}
				if (app.getUpgradeDate() != null) {
					upgradeDate = sdfDate.format(app.getUpgradeDate());
					upgradeTime = sdfDateTime.format(app.getUpgradeDate());
				}
				if (app.getRestoreDate() != null) {
					restoreDate = sdfDate.format(app.getRestoreDate());
					restoreTime = sdfDateTime.format(app.getRestoreDate());
				}
				appIcon = AppsAPIManager.getInstance().getIcon64URL(appId, getContext());
				String appDepand = getAppDepend(app);
				String reverseDepend = getReverseDepend(appId);
				macroLibraries.put("appId", appId);
				if(app.getMobileAppProfile()!=null) {
					macroLibraries.put("versionID", MobileAppsResource.getRealVersion(app.getMobileAppProfile()));	
				}else {
					macroLibraries.put("versionID", versionID + "." + buildNo);	
				}
				
				macroLibraries.put("releaseDate", releaseDate);
				// developerName is used as an i18n key, so a name with no resource entry is shown
				// as stored.
				macroLibraries.put("developerName", I18nRes.findValue("_bpm.platform", developerName));
				// Newlines become <br>, and stored &lt;/&gt; are turned back into < and >, so the
				// text renders as markup in the template.
				overview = overview.replaceAll("\n", "<br>");
				overview = overview.replaceAll("&lt;", "<");
				overview = overview.replaceAll("&gt;", ">");
				details = details.replaceAll("\n", "<br>");
				details = details.replaceAll("&lt;", "<");
				details = details.replaceAll("&gt;", ">");
				macroLibraries.put("overview", overview);
				macroLibraries.put("details", details);
				macroLibraries.put("appStatus", I18nRes.findValue("_bpm.platform", appStatus));
				macroLibraries.put("startDate", startDate);
				macroLibraries.put("startTime", startTime);
				macroLibraries.put("installDate", installDate);
				macroLibraries.put("installTime", installTime);
				macroLibraries.put("upgradeDate", upgradeDate);
				macroLibraries.put("upgradeTime", upgradeTime);
				macroLibraries.put("restoreDate", restoreDate);
				macroLibraries.put("restoreTime", restoreTime);
				macroLibraries.put("appIcon", appIcon);
				macroLibraries.put("appDepand", appDepand);
				macroLibraries.put("reverseDepend", reverseDepend);
				// checkRepeat's result is handed to the button builder, which decides the
				// available actions. The same pair of calls appears in getSingleAppNoTrHtml for
				// the list row.
				boolean isRepeat = AMCUtil.checkRepeat(app);
				macroLibraries.put("buttonList", AMCUtil.getInputButton(app,false,getContext(),isRepeat));
				// Unread-notification badges. Counts above 99 show "99+", so 150 errors render as
				// "99+". A zero count emits no badge span.
				int errorCount = AMCUtil.getAppNotificationCount(appId, "err", false);
				int warnCount = AMCUtil.getAppNotificationCount(appId, "warn", false);
				StringBuffer mesCountStr = new StringBuffer();
				if (errorCount > 0) {
					String errCountStr = errorCount + "";
					if (errorCount > 99) {
						errCountStr = "99+";
					}
					mesCountStr.append(" <span id='errormes' class='overview error'>" + errCountStr + "</span>");
				}
				if (warnCount > 0) {
					String warnCountStr = warnCount + "";
					if (warnCount > 99) {
						warnCountStr = "99+";
					}
					mesCountStr.append("<span id='warnmes' class='overview warn'>" + warnCountStr + "</span>");
				}
				
				StringBuilder input = new StringBuilder();
				String disAppStore = "";
				// disAppStore is "true" only when the app-store service is enabled and the app has
				// a non-empty product id. It reaches the page as a hidden input with id
				// disAppStore.
				if(AppPlatformConfig.isAppStoreService()&&!app.getProductId().equals("")) {
					disAppStore = "true";
				}else {
					disAppStore = "false";
				}
				input.append("<input type='hidden' id='disAppStore' value='"+disAppStore+"'>");
				macroLibraries.put("disAppStore", input.toString());
				macroLibraries.put("mescount", mesCountStr.toString());
				// The checkbox is pre-checked when the app is not suspended, so the box means "not
				// suspended".
				macroLibraries.put("suspendState", app.isSuspend()?"":"checked='checked'");
				// The DevOps panel is rendered by DevOpsWeb with the same user context and
				// embedded as ready HTML.
				macroLibraries.put("devOpsInfo", new DevOpsWeb(getContext()).getDevOpsWebHtml(appId));
				return HtmlPageTemplate.merge("_bpm.platform", "console.admin.amc.appmanagement.overview.htm", macroLibraries);
	    	} else if ("toolbar-deploy".equals(tabId)) {
	    		// The two checkboxes are always disabled; they only show the reloadable and
	    		// category-visible flags from the manifest.
	    		StringBuilder isHotDeploy = new StringBuilder();
	    		StringBuilder isShow = new StringBuilder();
	    		if (app.isReloadable()) {
	    			isHotDeploy.append("<input type='checkbox' disabled='disbaled' checked='checked' class='awsui-checkbox'/> ");
	    		} else {
	    			isHotDeploy.append("<input type='checkbox' disabled='disbaled'  class='awsui-checkbox'/>");
	    		}
	    		if (app.isCategoryVisible()) {
	    			isShow.append("<input type='checkbox' disabled='disbaled' checked='checked'  class='awsui-checkbox'/>");
	    		} else {
	    			isShow.append("<input type='checkbox' disabled='disbaled'  class='awsui-checkbox'/>");
	    		}
	    		
	    		// Counts each resource type the app owns. A count of 0 is replaced by "" below, so
	    		// the template shows a blank instead of 0.
	    		int i18nSize = I18nRes.getResourceMapByApp(appId).size();
	    		int boSize = BOCache.getInstance().getListByApp(appId).size();
	    		int formSize = FormCache.getInstance().getListByApp(appId).size();
	    		int processSize = ProcessDefCache.getInstance().getListByApp(appId).size();
	    		int dwSize = DWCache.getInstance().getListByApp(appId).size();
	    		int htmlFormSize = HtmlFormTemplate.getListByApp(appId).size();
	    		int htmlPageSize = HtmlPageTemplate.getListByApp(appId).size();
	    		int mobileAppSize = MobileAppsResource.getListByApp(appId).size();
	    		int xmlDictionarySize = 0;
	    		// XML dictionaries are counted from both lists XmlUtil returns, for true and for
	    		// false.
	    		xmlDictionarySize = XmlUtil.getFileName(appId, true).size()+XmlUtil.getFileName(appId, false).size();
	    		int unSafetyCmd = 0;
	    		String unSafeCmdHtml = "";
	    		// Commands without session checking are counted only for an active app. A command
	    		// counts when its Mapping has session() false and its key is not AWSPAASCLOUD_API.
	    		// With 3 such commands the banner reads "(3)" and links to showUNSafeCMD.
	    		if(SDK.getAppAPI().isActive(app)){
					Map<String, AppCmd> cmds = getAppCmds(appId);
					for(String cmd:cmds.keySet()){
						if(!cmds.get(cmd).getMapping().session()&&!cmd.equals("AWSPAASCLOUD_API")){
							unSafetyCmd++;							
						}
					}
					if(unSafetyCmd>0){
						unSafeCmdHtml = "<div style='float: right;height: 20px;line-height: 20px;background-color: rgb(249, 210, 110);"
								+ "padding: 8px;border: 1px solid red;margin-top: -20px;font-size: 13px;'>";
						unSafeCmdHtml+=I18nRes.findValue("_bpm.platform", "该应用含有")+"<a href='javascript:showUNSafeCMD()'  style='font-weight: bold;'>("+unSafetyCmd+")</a>"+I18nRes.findValue("_bpm.platform", "个不验证会话的")+"cmd"+"</div>";
					}					
				}
	    		macroLibraries.put("unSafetyCmd", unSafeCmdHtml);
	    		macroLibraries.put("i18nSize", i18nSize == 0?"":i18nSize);
	    		macroLibraries.put("boSize", boSize == 0?"":boSize);
	    		macroLibraries.put("formSize", formSize == 0?"":formSize);
	    		macroLibraries.put("processSize", processSize == 0?"":processSize);
	    		macroLibraries.put("dwSize", dwSize == 0?"":dwSize);
	    		macroLibraries.put("htmlFormSize", htmlFormSize == 0?"":htmlFormSize);
	    		macroLibraries.put("htmlPageSize", htmlPageSize == 0?"":htmlPageSize);
	    		macroLibraries.put("mobileAppsSize", mobileAppSize == 0?"":mobileAppSize);
	    		macroLibraries.put("xmlDictionarySize", xmlDictionarySize == 0?"":xmlDictionarySize);
	    		macroLibraries.put("isHotDeploy", isHotDeploy);
	    		macroLibraries.put("isShow", isShow);
	    		macroLibraries.put("appClassLoaderName", appClassLoaderName.equals("")?nullStr:appClassLoaderName);
	    		// dirs is never null here; an empty jar list shows "无".
	    		macroLibraries.put("appClassDir", dirs == null || dirs.length() == 0?nullStr:dirs);
	    		macroLibraries.put("appClassStartTime", appClassStartTime.equals("")?nullStr:appClassStartTime);
	    		// Reads back the start-time value just stored, which may be "无", and appends the
	    		// GC-history answer and any unreleased resources. It is then stored again under
	    		// the same key, so these lines must stay after the put above.
	    		String s = (String) macroLibraries.get("appClassStartTime");
	    		s += "<br/><br/>" + I18nRes.findValue("_bpm.platform", "存在回收历史") + "："+(AppsLoader.checkAppGC(app.getId())?I18nRes.findValue("_bpm.platform", "是"):I18nRes.findValue("_bpm.platform", "否"));
	    		Collection<String> info = AppsLoader.getMonitor(app.getId());
	    		// Unreleased resources from AppsLoader.getMonitor are joined with commas and shown
	    		// in red only when the collection is not empty.
	    		if(!UtilString.isEmpty(info)){
	    			s += "<br/><br/><font color='red'>" + I18nRes.findValue("_bpm.platform", "尚未回收资源") + "："+UtilString.join(info, ",")+"</font>";
	    		}
	    		macroLibraries.put("appClassStartTime",s);
	    		return HtmlPageTemplate.merge("_bpm.platform", "console.admin.amc.appmanagement.resource.htm", macroLibraries);
	    	} else if ("toolbar-param".equals(tabId)) {
	    		appIcon = AppsAPIManager.getInstance().getIcon64URL(appId, getContext());
	    		String delParams = "<span class='awsui-btn awsui-btn-danger' id='del_btn' style='display:none;' onclick='ApplicationManagement.delParams(\"" + toJsAttrString(appId) + "\",\"" + toJsAttrString(app.getName()) + "\",\"" + toJsAttrString(appIcon) + "\");return false;'>" + I18nRes.findValue("_bpm.platform", "删除") + "</span>";
	    		macroLibraries.put("delParams", delParams);
				return HtmlPageTemplate.merge("_bpm.platform", "console.admin.amc.appmanagement.param.htm", macroLibraries);
	    	} else if ("toolbar-info".equals(tabId)) {
	    		// The info tab pages notifications 50 at a time. totalPage rounds up, so 120
	    		// messages give 3 pages and 50 give 1. The "more" link appears only when there is
	    		// more than one page.
	    		List<AppLogMsg> notification = app.getNotification();
			    int totalPage = notification.size() % 50 > 0 ? notification.size() / 50 + 1:notification.size() / 50;
			    String more = "";
			    if(totalPage > 1){
			    	more = "<span id='more'><a href='#' style='margin-left: 5px;margin-top:10px;font-size: 14px' onclick='ApplicationManagement.getMoreRecodes();return false;'>" + I18nRes.findValue("_bpm.platform", "查看更多消息记录") + "</a></span>";
			    }
			    // The message HTML itself comes from AMCUtil.getSuspendStr(appId), not from the
			    // notification list counted above.
			    String html = AMCUtil.getSuspendStr(appId);
			    macroLibraries.put("html", html);
			    macroLibraries.put("more", more);
	    		return HtmlPageTemplate.merge("_bpm.platform", "console.admin.amc.appmanagement.info.htm", macroLibraries);
	    	} else if ("toolbar-deploy2".equals(tabId)) {
	    		// Merged with the macro map as it stands, which is still empty at this point
	    		// because only the tab branches fill it.
	    		return HtmlPageTemplate.merge("_bpm.platform", "console.admin.amc.appmanagement.deploy.htm", macroLibraries);
	    	} else if ("toolbar-ref".equals(tabId)) {
	    		// Delegates to getRelationship, which fills the chart node and link arrays into
	    		// the same macro map.
	    		return getRelationship(appId, macroLibraries, app);
	    	}
	    }
	    return "";
	}

	/**
	 * 将文本编码为HTML属性内的JS字符串内容
	 */
	private static String toJsAttrString(String value) {
		// A null input returns the four-letter string "null" from String.valueOf, not null.
		if (value == null) {
			// Escapes text for a JavaScript string inside an HTML attribute. Quotes become a
			// backslash plus an entity, so after the browser decodes the attribute the script sees
			// \' or \". For example, O'Neil becomes O\&#39;Neil.
			return String.valueOf(value);
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (char c : value.toCharArray()) {
			switch (c) {
			case '\\': sb.append("\\\\"); break;
			case '"': sb.append("\\&quot;"); break;
			case '\'': sb.append("\\&#39;"); break;
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("\\u003c"); break;
			case '>': sb.append("\\u003e"); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '\u2028': sb.append("\\u2028"); break;
			case '\u2029': sb.append("\\u2029"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * getRelationData returns the node array and fills relationLinkerData as a side effect, so the
	 * link array is complete only after that call.
	 */
	private String getRelationship(String appId, Map<String, Object> macroLibraries, AppContext app){
		 JSONArray relationLinkerData = new JSONArray();
         JSONArray relationNodeData = getRelationData(appId, relationLinkerData);
         macroLibraries.put("relationNodeData", relationNodeData);
         macroLibraries.put("relationLinkerData", relationLinkerData);
		 return HtmlPageTemplate.merge("_bpm.platform", "console.admin.amc.appmanagement.appref.htm", macroLibraries);
	}

	/**
	 * The commands an app registered; an app whose classes hold no controller has none.
	 */
	private static Map<String, AppCmd> getAppCmds(String appId) {
		AppLoader loader = AppsLoader.getInstance().getAppLoader(appId);
		// An app with no AppLoader yields an immutable empty map, so callers can iterate without a
		// null check but must not add to the result.
		return loader == null ? Collections.<String, AppCmd> emptyMap() : loader.getCmds();
	}

	/**
	 * Lists the same commands the deploy tab counts (session() false and not AWSPAASCLOUD_API),
	 * one table row each with name, reason and evaluation. An empty reason or evaluation gives an
	 * empty cell. Unlike the count, this list does not check whether the app is active.
	 */
	public String getUnSafeCmdList(String appId){
		Map<String, AppCmd> cmds = getAppCmds(appId);
		StringBuilder sb = new StringBuilder();
		for(String cmd:cmds.keySet()) {
			Mapping map = cmds.get(cmd).getMapping();
			if(!map.session()&&!cmd.equals("AWSPAASCLOUD_API")) {			
				sb.append("<tr><td>"+cmd+"</td>"
						+ "<td>"+(UtilString.isEmpty(map.noSessionReason())?"":map.noSessionReason())+"</td>"
						+ "<td>"+(UtilString.isEmpty(map.noSessionEvaluate())?"":map.noSessionEvaluate())+"</td></tr>");
			}
						
		}
		
		Map<String, Object> macroLibraries = new HashMap<String, Object>();	
	    macroLibraries.put("tbody", sb);
	    macroLibraries.put("sid", getSIDFlag());
	    return HtmlPageTemplate.merge("_bpm.platform", "console.admin.amc.appmanagement.unsafe.htm", macroLibraries);	    
	 }	

	/**
	 * Builds the chart. The current app becomes node 0 as "self", then the dependency chain, then
	 * the reverse dependents, and then the requires of every node present at that moment.
	 * getNodeData returns null for an app already placed, and that null is still added, so the
	 * array is compacted at the end.
	 */
	private JSONArray getRelationData(String appId, JSONArray linkChartData) {
        JSONArray relationNodeData = new JSONArray();
        JSONObject json = null;
        //先查找依赖
        this.appJson = new JSONObject();
        this.requireJson = new JSONObject();
        this.linkJson = new JSONObject();
        AppContext currentApp = AppsAPIManager.getInstance().getAppContext(appId);
        relationNodeData.add(getNodeData(relationNodeData, currentApp,"self"));
        findDepend(appId, relationNodeData, linkChartData);
        findChildren(appId, relationNodeData, linkChartData);
        // The size is read once. Require nodes appended inside the loop are not revisited by this
        // loop; findRequire's own recursion expands them instead.
        int size = relationNodeData.size();
        for(int i=0;i<size;i++) {
        	json = relationNodeData.getJSONObject(i);
        	appId = json.getString("appId");
        	findRequire(appId, relationNodeData, linkChartData);
        }
        // Drops the null placeholders left by getNodeData for apps that were already present.
        JSONArray newData = new JSONArray();
        for(int i=0;i<relationNodeData.size();i++) {
        	json = relationNodeData.getJSONObject(i);
        	if(json!=null) {
        		newData.add(json);
        	}
        }
        relationNodeData = newData;
        return relationNodeData;
    }

	/**
	 * 递归查找依赖应用
	 */
	private void findDepend(String appId, JSONArray relationNodeData, JSONArray linkChartData) {
		// Follows the single depend link upward recursively. It stops when an app declares no
		// dependency or when the named dependency is not installed. Each step adds a "depend" node
		// and a link from the app's index to the dependency's index.
		AppContext currentApp = AppsAPIManager.getInstance().getAppContext(appId);
		AppContextDepend appDependContext = currentApp.getDepend();
		if(appDependContext==null) {
			return;
		}
		AppContext dependApp = AppsAPIManager.getInstance().getAppContext(appDependContext.getAppId());
		JSONObject item;
		if(dependApp!=null) {
			item = getNodeData(relationNodeData, dependApp,"depend");
			relationNodeData.add(item);
			getLink(appJson.getIntValue(appId), appJson.getIntValue(dependApp.getId()) , linkChartData,"depend");
			findDepend(dependApp.getId(),relationNodeData,linkChartData);
		}
	}

	/**
	 * 递归查找子应用
	 */
	private void findChildren(String appId, JSONArray relationNodeData, JSONArray linkChartData) {
		// Walks reverse dependents recursively. For each child it adds a "children" node and a
		// link with the child's index first and the parent's index second.
		List<AppContext> list = AMCUtil.getReverseDependApps(appId);
		JSONObject item;
		for(AppContext app:list) {
			item = getNodeData(relationNodeData, app,"children");
			relationNodeData.add(item);
			getLink(appJson.getIntValue(app.getId()), appJson.getIntValue(appId) , linkChartData,"children");
			findChildren(app.getId(), relationNodeData, linkChartData);
		}
	}

	// Recursively adds the apps required by appId as chart nodes and links
	private void findRequire(String appId,JSONArray relationNodeData,JSONArray linkChartData){
		// requireJson makes each app's requires load once per build, even when several nodes lead
		// to the same app. The value "0" is only a marker.
		if(!requireJson.containsKey(appId)){
			requireJson.put(appId, "0");
			List<AppContext> appList = AMCUtil.getAppRequires(appId);
			for(AppContext app : appList ){
				JSONObject item = getNodeData(relationNodeData, app, "require");
				relationNodeData.add(item);
				getLink(appJson.getIntValue(appId ),appJson.getIntValue(app.getId()),linkChartData,"require");
				findRequire(app.getId(),relationNodeData,linkChartData);
			}
		}
	}
	/**
	 * Dedups links by the key "source-target" built from node indices, e.g. "0-2". In the stored
	 * object the target field holds the first argument and the source field holds the second. The
	 * id is the array size before insertion.
	 */
	private void getLink(int source,int target,JSONArray linkChartData,String type) {
		String linkStr = new StringBuilder(
				String.valueOf(source)).append(
						"-").append(String.valueOf(target)).toString();
		if (linkJson.containsKey(linkStr))
			return;
		linkJson.put(linkStr, "0");
		JSONObject item = new JSONObject();
		item.put("id", new StringBuilder(
				String.valueOf(linkChartData.size())).toString());
		item.put("target",
				new StringBuilder(String.valueOf(source))
						.toString());
		item.put("source",
				new StringBuilder(String.valueOf(target))
						.toString());
		JSONObject lineStyle = new JSONObject();
		lineStyle.put("color", "#aeaeae");
		// All links are grey. Depend links are 5 wide, children links 3 wide, and require links
		// dashed with the default width.
		if(type.equals("depend")){
			lineStyle.put("width", 5);
		}else if(type.equals("children")){
			lineStyle.put("width", 3);
		}else if(type.equals("require")){
			lineStyle.put("type", "dashed");
		}
		item.put("lineStyle", lineStyle);
		if(!linkChartData.contains(item)){
			linkChartData.add(item);
		}
	}

	/**
	 * Returns null when the app already has a node. Otherwise it records the app's index as the
	 * current array size, so the caller must append the returned item right away for indices to
	 * match.
	 */
	private JSONObject getNodeData(JSONArray treeChartData,AppContext app,String type){
		String appId = app.getId();
		if(appJson.containsKey(appId))
			return null;
		appJson.put(appId,treeChartData.size());
		JSONObject item = new JSONObject();
		item.put("id", new StringBuilder(String.valueOf(treeChartData.size()))
				.toString());
		String name = app.getName();
		// Mobile apps get a type suffix. A native app with OS type 2 gets "Android应用", any other
		// native app gets "iOS应用", and an H5 app gets "H5应用".
		MobileAppProfile mobile = app.getMobileAppProfile();
		if (mobile != null) {
			String suffix = "(";
			if (MobileAppsResource.isNativeApp(mobile)) {
				int osType = MobileAppsResource.getOsType(mobile);
				if (osType == 2) {
					suffix = new StringBuilder(
							String.valueOf(suffix)).append(
									"Android应用").toString();
				} else {
					suffix = new StringBuilder(
							String.valueOf(suffix)).append(
									"iOS应用").toString();
				}
			} else if (MobileAppsResource.isH5App(mobile)) {
				suffix = new StringBuilder(
						String.valueOf(suffix)).append(
								"H5应用").toString();
			}
			suffix = new StringBuilder(
					String.valueOf(suffix)).append(")")
					.toString();
			// A suffix of length 2 is just "()", meaning no type was found, so nothing is
			// appended.
			if (suffix.length() > 2) {
				name = new StringBuilder(
						String.valueOf(name)).append(suffix)
						.toString();
			}
		}
		// A non-ACTIVE app in the stopped, stopping, uninstall or starting family is labelled
		// "已暂停"; any other non-ACTIVE state is labelled "已停止". ACTIVE or null leaves "()" and is
		// skipped. Example: a stopped H5 app "CRM" becomes "CRM(H5应用)(已暂停)".
		String statusLabel = "(";
		String runTimeStatus = app.getRuntimeState();
		if ((runTimeStatus != null)
				&& (!runTimeStatus.equals("ACTIVE"))) {
			if ((runTimeStatus.equals("STOPPED"))
					|| (runTimeStatus.equals("STOPPING"))
					|| (runTimeStatus.equals("UNINSTALLED"))
					|| (runTimeStatus.equals("UNINSTALLING"))
					|| (runTimeStatus.equals("STARTING"))) {
				statusLabel = new StringBuilder(
						String.valueOf(statusLabel)).append(
								"已暂停").toString();
			} else {
				statusLabel = new StringBuilder(
						String.valueOf(statusLabel)).append(
								"已停止").toString();
			}
		}
		statusLabel = new StringBuilder(
				String.valueOf(statusLabel)).append(")")
				.toString();
		if (statusLabel.length() > 2) {
			name = new StringBuilder(
					String.valueOf(name)).append(statusLabel)
					.toString();
		}
		item.put("name", name);
		item.put("appId", appId);
		item.put("draggable", true);
		// The node size and category label follow the role: 50 for self, 30 for depend, children
		// and require. An unknown type gets size 0 and an empty category.
		int symbolSize = 0;
		String category = "";
		if(type.equals("self")){
			symbolSize = 50;
			category = "当前应用";
		}else if(type.equals("depend")){
			symbolSize = 30;
			category = "依赖应用";
		}else if(type.equals("children")){
			symbolSize = 30;
			category = "被依赖应用";
		}else if(type.equals("require")){
			symbolSize = 30;
			category = "关联应用";
		}
		item.put("type", type);
		item.put("category", category);
		item.put("symbolSize", symbolSize);
		return item;
	}

	/**
	 * Starts with the per-system tables from getDeployHtml, then adds one single-row table for
	 * each named function declared in the manifest. Each function's id is looked up as a system,
	 * then as a directory, then as a function, to find its deployed path and navigation id.
	 */
	private String getDeployTableListHtml(String appId){
		File appConfigFile = new File("../apps/install/"+appId+"/"+"manifest.xml");
		StringBuilder tables = new StringBuilder();
		tables.append(getDeployHtml(appId));
		List<DeploymentFunction> functions =  ManifestXML.getInstance().getDeploymentFunctions(appConfigFile);
		for(DeploymentFunction deploymentFunction : functions){
			// Functions with an empty name are skipped and produce no row.
			if (!deploymentFunction.getName().equals("")) {
				String path = "";
				String id = "";
				// A system match gives path "System". A directory match gives "System/Directory".
				// A function match gives "System/Directory/Function" when both parents exist in
				// the caches.
				NavigationSystemModel sysmodel = NavigationSystemCache.getModel(deploymentFunction.getId());
				if(sysmodel != null){
					path =  NavigationUtil.getLangName(getContext().getLanguage(), sysmodel.getSystemName());
					id = sysmodel.getId();
				}else{
					NavigationDirectoryModel dirModel = NavigationDirectoryCache.getModel(deploymentFunction.getId());
					if(dirModel != null){
						NavigationSystemModel sysModel = NavigationSystemCache.getModel(dirModel.getSystemId());
						path =  new StringBuilder(String.valueOf(NavigationUtil.getLangName(getContext().getLanguage(), sysModel.getSystemName()))).append("/")
								.append(NavigationUtil.getLangName(getContext().getLanguage(), dirModel.getDirectoryName())).toString();
						id = dirModel.getId();
					}else{
						NavigationFunctionModel function = DeployUtil.getFunctionByDeploymentFunction(deploymentFunction);
						if(function != null ){
							NavigationDirectoryModel dirModel_ = NavigationDirectoryCache.getModel(function.getDirectoryId());
							if(dirModel_ != null){
								NavigationSystemModel sysModel_ = NavigationSystemCache.getModel(dirModel_.getSystemId());
								if(sysModel_ != null){
									path =  new StringBuilder(String.valueOf(NavigationUtil.getLangName(getContext().getLanguage(), sysModel_.getSystemName()))).append("/")
											.append(NavigationUtil.getLangName(getContext().getLanguage(),dirModel_.getDirectoryName())).append("/")
											.append(function.getFunctionName()).toString();
								}
							}
							if(function != null){
								id = function.getId();
							}
						}
					}
				}
				// pid "no" marks these rows for getDeployTr's plain deploy link. "onlyThree"
				// renders them without indentation even though rank is 3.
				tables.append(getTable(getDeployTr(deploymentFunction,"no",id,path,3,appId,"onlyThree"),"three"));
			}
		}
		return tables.toString();
	}

	/**
	 * Emits one table per manifest system. Its rows are the system (rank 0), each of its
	 * directories (rank 1) and each directory's functions (rank 2). A row gets a "System/Dir" or
	 * "System/Dir/Func" path only when every part resolved to a navigation model. Otherwise the
	 * path is empty and getDeployTr treats the row as undeployed.
	 */
	public String getDeployHtml(String appId) {
		StringBuilder deploy = new StringBuilder();
		File appConfigFile = new File("../apps/install/" + appId+"/"+"manifest.xml");
		List<DeploymentSystem> systems = ManifestXML.getInstance().getDeploymentSystems(appConfigFile);
		for(DeploymentSystem deploymentSystem : systems ){
			boolean f = false;
			boolean isShowTr = true;
			StringBuilder trs = new StringBuilder();
			// The navigation model found for the manifest system supplies the id and localised
			// name written into the system row.
			NavigationSystemModel systemModel = DeployUtil.getSystemModelByDeploymentSystem(deploymentSystem);
			String sid = "";
			String sname = "";
			List<DeploymentDirectory> directorys = ManifestXML.getInstance().getDeploymentDirectorys(appConfigFile, deploymentSystem.getId());
			for (DeploymentDirectory deploymentDirectory : directorys) {
				List<DeploymentFunction> functions = deploymentDirectory.getDeploymentFunction();
				for (DeploymentFunction deploymentFunction : functions) {
					isShowTr = true;
					break;
				}
			}
			if(systemModel != null){
				sid = systemModel.getId();
				sname = NavigationUtil.getLangName(getContext().getLanguage(), systemModel.getSystemName());
			}
			if(isShowTr)
				trs.append(getDeployTr(deploymentSystem,"",sid,sname,0,appId,""));
			for(DeploymentDirectory deploymentDirectory : directorys ){
				NavigationDirectoryModel navigationDirectoryModel = DeployUtil.getDirectoryModelByDeploymentDirectory(deploymentDirectory);
				String did = "";
				String dname = "";
				if(navigationDirectoryModel != null){
					did = navigationDirectoryModel==null ? deploymentDirectory.getId():navigationDirectoryModel.getId();
					dname = navigationDirectoryModel==null? deploymentDirectory.getName():NavigationUtil.getLangName(getContext().getLanguage(), navigationDirectoryModel.getDirectoryName());
				}
				if(isShowTr){
					String newName = "";
					if(!sname.equals("") && !dname.equals(""))
						newName = new StringBuilder(String.valueOf(NavigationUtil.getLangName(getContext().getLanguage(), sname))).append("/")
								.append(NavigationUtil.getLangName(getContext().getLanguage(), dname)).toString();
					trs.append(getDeployTr(deploymentDirectory,deploymentSystem.getId(),did,newName,1,appId,""));
				}

				// f becomes true as soon as any directory of the system has a function, which
				// gives the table type "all".
				List<DeploymentFunction> functions =  ManifestXML.getInstance().getDeploymentFunctions(appConfigFile, deploymentDirectory.getId());
				for(DeploymentFunction deploymentFunction : functions ){
					f = true;
					NavigationFunctionModel navigationFunctionModel = DeployUtil.getFunctionByDeploymentFunction(deploymentFunction);
					String id = "";
					String name = "";
					if(navigationFunctionModel != null){
						id = navigationFunctionModel.getId();
						name = navigationFunctionModel.getFunctionName();
					}
					if(isShowTr){
						String newName = "";
						if(!sname.equals("") && !dname.equals("") && !name.equals(""))
							newName = new StringBuilder(String.valueOf(NavigationUtil.getLangName(getContext().getLanguage(), sname))).append("/")
									.append(NavigationUtil.getLangName(getContext().getLanguage(), dname)).append("/")
									.append(NavigationUtil.getLangName(getContext().getLanguage(), name)).toString();
						trs.append(getDeployTr(deploymentFunction,deploymentDirectory.getId(),id,newName,2,appId,""));
					}

				}
			}

			// A system whose rows came out empty produces no table at all.
			if (!trs.toString().equals("")) {
				if(f)
					deploy.append(getTable(trs.toString(),"all"));
				else
					deploy.append(getTable(trs.toString(),""));
			}
		}
		return deploy.toString();
	}

	/**
	 * Builds one four-cell row: name (a preview link for functions or any nav whose url is not
	 * "/"), deployed path or "无", deployment status, and action links. pid is the parent manifest
	 * id, navId the deployed navigation id, and rank sets the indent.
	 */
	private String getDeployTr(NavTpl nav, String pid, String navId, String sysNav, int rank, String appId,String ntype) {
        navId = navId==null?"":navId;
		sysNav = sysNav == null ? "" : sysNav;
		String id = nav.getId();
		// The name is unescaped from its JavaScript-escaped form, then HTML-encoded again wherever
		// it is written out.
		String name = JavascriptEscape.unescape(nav.getName());
		nav.getIcon64(appId);
		String url = nav.getUrl();
		String type = "system";
		if (nav instanceof DeploymentDirectory) {
			type = "directory";
		} else if (nav instanceof DeploymentFunction) {
			type = "function";
		}
		String icon = AppsAPIManager
				.getInstance()
				.getIcon64URL(appId, getContext());
		String appName = AppsAPIManager
				.getInstance().getAppContext(appId).getName();
		String security = new StringBuilder(
				"<a style = 'margin-right:6px' href = '' onclick = \"navSystemDeploy('")
				.append(jsAttr(navId))
				.append("');return false;\"><img src = '../apps/_bpm.platform/img/model/security.group.gif' awsui-qtip='")
				.append(I18nRes.findValue(
						"_bpm.platform", "授权"))
				.append("'></a>").toString();
		String deploystr = "";
		// Status and delete links are built only for functions or navs with a real url. For a
		// system or directory whose url is "/", deploystr stays empty and only the permission icon
		// is shown.
		if ((type.equals("function")) || (!url.equals("/"))) {
			String deployedName = "";
			// Function rows judge deployment by the whole path. Other rows use the last segment,
			// so "Sys/Dir" gives "Dir". A path with no "/" leaves deployedName empty and the row counts as
			// undeployed.
			if (rank == 2) {
				deployedName = sysNav;
			} else if (sysNav.lastIndexOf("/") > -1) {
				deployedName = sysNav.substring(sysNav.lastIndexOf("/") + 1, sysNav.length());
			}
			// System rows count as deployed whenever sysNav is non-empty. They do not use the
			// last-segment rule that directories and functions follow.
			if ("system".equals(type)) {
				if (UtilString.isEmpty(sysNav)) {
					deploystr = new StringBuilder(
							"<a href='#' onclick='ApplicationManagement.noDeployBtn(\"")
							.append(jsAttr(appId))
							.append("\",\"")
							.append(jsAttr(id))
							.append("\",\"")
							.append(jsAttr(pid))
							.append("\",\"")
							.append(jsAttr(type))
							.append("\",\"")
							.append(jsAttr(appName))
							.append("\",\"")
							.append(jsAttr(icon))
							.append("\");return false;'><font color=red>")
							.append(I18nRes.findValue(
									"_bpm.platform", "未部署点击部署"))
							.append("</font></a>").toString();
				} else {
					deploystr = new StringBuilder("<font color=green>")
							.append(I18nRes.findValue("_bpm.platform",
									"已部署")).append("</font>").toString();
					security = new StringBuilder(String.valueOf(security))
							.append("&nbsp;<a href='#' onclick='ApplicationManagement.del(\"")
							.append(jsAttr(navId))
							.append("\",\"")
							.append(jsAttr(type))
							.append("\",\"")
							.append(jsAttr(appId))
							.append("\",\"")
							.append(jsAttr(appName))
							.append("\",\"")
							.append(jsAttr(icon))
							.append("\");return false;'>")
							.append(I18nRes.findValue("_bpm.platform",
									"删除")).append("</a>").toString();
				}
			} else if (deployedName.equals("")) {
				sysNav = deployedName;
				// pid "no" comes from getDeployTableListHtml. Those rows get a plain deploy link;
				// other rows also carry a deployData attribute.
				if(("no").equals(pid)){
					deploystr = new StringBuilder(
							"<a href='#' onclick='ApplicationManagement.noDeployBtn(\"")
							.append(jsAttr(appId))
							.append("\",\"")
							.append(jsAttr(id))
							.append("\",\"")
							.append(jsAttr(pid))
							.append("\",\"")
							.append(jsAttr(type))
							.append("\",\"")
							.append(jsAttr(appName))
							.append("\",\"")
							.append(jsAttr(icon))
							.append("\");return false;'><font color=red>")
							.append(I18nRes.findValue(
									"_bpm.platform", "未部署点击部署"))
							.append("</font></a>").toString();
				}else {
					// deployData holds the HTML-encoded JSON {id, pid, type}, matching the keys
					// deployAllNav reads for batch deployment. The deploy_menu class marks these
					// links.
					JSONObject datas = new JSONObject();
					datas.put("id", id);
					datas.put("pid", pid);
					datas.put("type", type);
					deploystr = new StringBuilder(
							"<a href='#' deployData='").append(htmlEncode(datas.toString()))
							.append("' onclick='ApplicationManagement.noDeployBtn(\"")
							.append(jsAttr(appId))
							.append("\",\"")
							.append(jsAttr(id))
							.append("\",\"")
							.append(jsAttr(pid))
							.append("\",\"")
							.append(jsAttr(type))
							.append("\",\"")
							.append(jsAttr(appName))
							.append("\",\"")
							.append(jsAttr(icon))
							.append("\");return false;'><font class='deploy_menu' color=red>")
							.append(I18nRes.findValue(
									"_bpm.platform", "未部署点击部署"))
							.append("</font></a>").toString();
				}
				// Undeployed rows lose the permission icon, because there is no navigation entry
				// to grant rights on.
				security = "";
			} else {
				deploystr = new StringBuilder("<font color=green>")
						.append(I18nRes.findValue("_bpm.platform",
								"已部署")).append("</font>")
						.toString();
				security = new StringBuilder(String.valueOf(security))
						.append("&nbsp;<a href='#' onclick='ApplicationManagement.del(\"")
						.append(jsAttr(navId))
						.append("\",\"")
						.append(jsAttr(type))
						.append("\",\"")
						.append(jsAttr(appId))
						.append("\",\"")
						.append(jsAttr(appName))
						.append("\",\"")
						.append(jsAttr(icon))
						.append("\");return false;'>")
						.append(I18nRes.findValue("_bpm.platform",
								"删除")).append("</a>").toString();
			}
		}

		String str = htmlEncode(name);
		// Function rows (rank 2) always link to a preview, even when their url is "/".
		if ((rank == 2) || (!url.equals("/"))) {
			str = new StringBuilder(
					"<a href='#' onclick='ApplicationManagement.lookUpURL(\"")
					.append(jsAttr(url))
					.append("\");return false;' title='")
					.append(I18nRes.findValue("_bpm.platform",
							"点击预览")).append("'>")
					.append(htmlEncode(name)).append("</a>").toString();
		}
		StringBuilder deploy = new StringBuilder();

		deploy.append(new StringBuilder(" <tr id='")
				.append(htmlEncode(id)).append("' class='even'>").toString());
		deploy.append("<td style='width: 50%;' class='list name'>");
		// Indentation is 40 pixels per rank, so a rank 2 function sits 80px in. "onlyThree" rows
		// are forced to 0.
		if(ntype.equals("onlyThree"))
			rank = 0;
		deploy.append(new StringBuilder(
				"<div style='margin-left:")
				.append(40 * rank)
				.append("px;float:left;'> ").append(str).append("</div>")
				.toString());
		deploy.append("</td>");
		deploy.append(new StringBuilder(
				" <td style='width: 30%;'> ")
				.append(sysNav.equals("") ? I18nRes.findValue(
						"_bpm.platform", "无") : htmlEncode(sysNav))
				.append("</td>").toString());
		deploy.append(new StringBuilder(
				"<td style='width: 10%;' >")
				.append(deploystr).append("</td>").toString());
		deploy.append(new StringBuilder(
				"<td  style='width: 9%;' >")
				.append(security).append("</td>").toString());
		deploy.append(" </tr>");
		return deploy.toString();
	}

	/**
	 * Empty input gives "" rather than an empty table, so callers can skip systems that have no
	 * rows.
	 */
	public String getTable(String html, String type) {
		StringBuilder table = new StringBuilder();
		if (!html.equals("")) {
			table.append("<table width='100%' heigth='100%' style='line-height:28px;border-bottom: solid 1px #DBD4D4;' cellspacing='0' cellpadding='0' id='innerTable1'>");
			table.append(html);
			table.append("</table>");
		}
		return table.toString();
	}

	/**
	 * Encodes the five HTML-significant characters; a null input returns null.
	 */
	private static String htmlEncode(String s) {
		if (s == null)
			return null;
		StringBuilder sb = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Escapes for a JavaScript string literal, then HTML-encodes the result, because the value
	 * ends up inside an onclick attribute. The browser HTML-decodes the attribute before the
	 * script parses it. Example: O'Neil becomes O\'Neil, then O\&#39;Neil. '<' and '>' become \x3c
	 * and \x3e so no tag text survives even after decoding. A null input returns null.
	 */
	private static String jsAttr(String s) {
		if (s == null)
			return null;
		StringBuilder sb = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			switch (c) {
			case '\\': sb.append("\\\\"); break;
			case '"': sb.append("\\\""); break;
			case '\'': sb.append("\\'"); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '<': sb.append("\\x3c"); break;
			case '>': sb.append("\\x3e"); break;
			default: sb.append(c);
			}
		}
		return htmlEncode(sb.toString());
	}
	
	/**
	 * Builds a flat tree array, in which each child points to its group through pid. It holds the
	 * listener group first, then one group per plugin type the app registers, then the request
	 * controllers. If plugin handling throws, the exception is printed and the nodes added so far
	 * are kept.
	 */
	public String getDeoloyListHtml(String appId) {
		ResponseObject ro = ResponseObject.newOkResponse();
		AppContext app = AppsAPIManager.getInstance().getAppContext(appId);
		JSONArray tree = new JSONArray();
		JSONObject root;
		try {
			// A null plugin list skips both the listener group and the plugin groups, but
			// controllers are still added below.
			List<AWSPluginProfile> pluginProfile = AppEventBus.getInstance().handlePluginEvent(app);
			if (pluginProfile != null) {
				getListenerJSON(app, tree);
				List<PluginMeta> list = PluginMetas.getList();
				for (PluginMeta pluginMeta : list) {
					// Profiles match a plugin type only when the runtime class name equals the
					// meta's profile class name exactly, so subclasses fall into no group.
					List<AWSPluginProfile> appPlugins = getPluginList(pluginProfile, pluginMeta.getProfile().getName());
					if (appPlugins.size() > 0) {
						getDeyloy(app, pluginMeta.getName(), appPlugins, tree);
					}
				}
			}
			getControllerJSON(app, tree);
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println(e.getMessage());
		}
		// An app with nothing to show still gets one "无" root, so the tree widget is never handed
		// an empty array.
		if (tree.size() == 0) {
			root = new JSONObject();
			root.put("id", "no");
			root.put("name", I18nRes.findValue("_bpm.platform", "无"));
			root.put("open", true);
			String levelOneIcon = new StringBuilder(String.valueOf(rootPath)).append("appplugin").append(ext).toString();
			root.put("icon", levelOneIcon);
			tree.add(root);
		}
		ro.setData(tree);
		return ro.toString();
	}
	
	/**
	 * The group root is always added, even when the app declares no listeners. Its id is the
	 * localised label, which the child nodes use as pid.
	 */
	private void getListenerJSON(AppContext app,JSONArray tree){
		JSONObject root;
		JSONObject node;
		String jt = I18nRes.findValue("_bpm.platform", "应用监听器");
		String levelOneIcon = new StringBuilder(String.valueOf(rootPath)).append("appplugin").append(ext).toString();
		String twoLevelIcon = new StringBuilder(String.valueOf(twoLevelRootPath)).append("recycling_16").append(ext).toString();
		root = new JSONObject();
		root.put("id", jt);
		root.put("name", jt);
		root.put("open", false);
		root.put("icon", levelOneIcon);
		tree.add(root);
		if(!UtilString.isEmpty(app.getPluginListener())){
			node = new JSONObject();
			// Listener node ids are fixed per kind: plugin 1, start 2, stop 3, upgrade 4,
			// uninstall 5, install 6. title holds the listener's role.
			node.put("id", "1");
			node.put("name", app.getPluginListener());
			node.put("pid", jt);
			node.put("title", "pluginListener");
			node.put("icon", twoLevelIcon);
			tree.add(node);
		}
		if(!UtilString.isEmpty(app.getStartListener())){
			node = new JSONObject();
			node.put("id", "2");
			node.put("name", app.getStartListener());
			node.put("pid", jt);
			node.put("title", "startListener");
			node.put("icon", twoLevelIcon);
			tree.add(node);
		}
		if(!UtilString.isEmpty(app.getStopListener())){
			node = new JSONObject();
			node.put("id", "3");
			node.put("name", app.getStopListener());
			node.put("pid", jt);
			node.put("title", "stopListener");
			node.put("icon", twoLevelIcon);
			tree.add(node);
		}
		if(!UtilString.isEmpty(app.getUpgradeListener())){
			node = new JSONObject();
			node.put("id", "4");
			node.put("name", app.getUpgradeListener());
			node.put("pid", jt);
			node.put("title", "upgradeListener");
			node.put("icon", twoLevelIcon);
			tree.add(node);
		}
		if(!UtilString.isEmpty(app.getInstallListener())){
			node = new JSONObject();
			node.put("id", "6");
			node.put("name", app.getInstallListener());
			node.put("pid", jt);
			node.put("title", "installListener");
			node.put("icon", twoLevelIcon);
			tree.add(node);
		}
		if(!UtilString.isEmpty(app.getUninstallListener())){
			node = new JSONObject();
			node.put("id", "5");
			node.put("name", app.getUninstallListener());
			node.put("pid", jt);
			node.put("title", "uninstallListener");
			node.put("icon", twoLevelIcon);
			tree.add(node);
		}
	}
	
	/**
	 * Lists each controller of the app's loader under a "request controller" root. An app without
	 * a loader shows only the root.
	 */
	private void getControllerJSON(AppContext app,JSONArray tree){
		JSONObject root;
		JSONObject node;
		String jt = I18nRes.findValue("_bpm.platform", "请求控制器");
		String levelOneIcon = new StringBuilder(String.valueOf(rootPath)).append("appplugin").append(ext).toString();
		String twoLevelIcon = new StringBuilder(String.valueOf(twoLevelRootPath)).append("recycling_16").append(ext).toString();
		root = new JSONObject();
		root.put("id", jt);
		root.put("name", jt);
		root.put("open", false);
		root.put("icon", levelOneIcon);
		tree.add(root);
		AppLoader loader = AppsLoader.getInstance().getAppLoader(app.getId());
		Map<String, AppController> controllers = loader == null ? Collections.<String, AppController> emptyMap() : loader.getAppController();
		for(Map.Entry<String, AppController> e: controllers.entrySet()) {
			node = new JSONObject();
			String id = UUIDGener.getUUID();
			node.put("id", id);
			// The node name is the controller key, followed by "_" and the archive name when one
			// is set. The title lists the controller's command names joined with commas.
			node.put("name", new StringBuilder(String.valueOf(e.getKey())).append(e.getValue().getArchiveName() == null ? "" : ("_" + e.getValue().getArchiveName())).toString());
			node.put("pid", jt);
			node.put("title", UtilString.join(e.getValue().getCmds().keySet(), ","));
			node.put("icon", twoLevelIcon);
			tree.add(node);
		} 
	}

	/**
	 * Adds one group root with a random object id, and under it one node per profile. The
	 * profile's concrete type chooses the icon and which fields become name and title. count
	 * numbers only ASLP profiles and restarts at 0 on each call.
	 */
	private void getDeyloy(AppContext app,String groupName, List<AWSPluginProfile> list, JSONArray tree){
		String asName = "";
		
		JSONObject root  = new JSONObject();

		asName = groupName;
		
		String uid = UUIDGener.getObjectId();
		StringBuilder pluginMetaListHtml = new StringBuilder();
		pluginMetaListHtml.append(new StringBuilder("<div id='group' onClick=\"$('#params_").append(uid).append("').toggle();\" style='font-size: 14px;cursor:pointer;' > + ").append(groupName).append("</div>").toString());
		pluginMetaListHtml.append(new StringBuilder("<div id='params_").append(uid).append("' style='display:none'>").toString());
		pluginMetaListHtml.append("<ul>");
		
		String levelOneIcon = new StringBuilder(rootPath).append("appplugin").append(ext).toString();;
		
		root.put("id", uid);
		root.put("name", asName);
		root.put("open", false);
		root.put("icon", levelOneIcon);

		tree.add(root);
		
		int count = 0;
		for(AWSPluginProfile awsPluginProfile :list){
			
			JSONObject node = new JSONObject();
			
			String iconName = awsPluginProfile.getClass().getName();
			iconName = iconName.substring(iconName.lastIndexOf(".") + 1, iconName.length());
			
			if(awsPluginProfile instanceof AtFormulaPluginProfile ){
				String levelTwoIcon = new StringBuilder(twoLevelRootPath).append("variable_16").append(ext).toString();
				AtFormulaPluginProfile profile =(AtFormulaPluginProfile)awsPluginProfile;
				
				String id = profile.getId();
				String newId = profile.getId();
				// Ids are rewritten for use as tree node ids. An id with '.' has every dot
				// replaced by '_', e.g. "x.y" becomes "x_y". An id with ':' but no '.' loses its
				// colons.
				if(id.indexOf(":")>-1){
					newId = id.replace(":", "");
				}
				if(id.indexOf(".")>-1){
					newId = id.replace(".", "_");
				}
			
				node.put("id", newId);
				node.put("name", new StringBuilder(String.valueOf(profile.getSyntax())).append(" - ").append(profile.getTitle()).toString());
				node.put("pid", uid);
				node.put("title", profile.getClazzName());
				node.put("icon", levelTwoIcon);
				
				tree.add(node);
			}else if(awsPluginProfile instanceof DCPluginProfile){
				String levelTwoIcon = new StringBuilder(twoLevelRootPath).append("db1_16").append(ext).toString();
				DCPluginProfile profile  = (DCPluginProfile)awsPluginProfile;
				
				// Data-connection profiles get random ids, so node ids differ between requests.
				// The name is "repository (description)".
				node.put("id", UUIDGener.getObjectId());
				node.put("name", new StringBuilder(String.valueOf(profile.getRepositoryName())).append(" (").append(profile.getDesc()).append(")").toString());
				node.put("pid", uid);
				node.put("title", profile.getClazzName());
				node.put("icon", levelTwoIcon);
				
				tree.add(node);
			}else if(awsPluginProfile instanceof CloudDCPluginProfile){
				String levelTwoIcon = new StringBuilder(twoLevelRootPath).append("db1_16").append(ext).toString();
				CloudDCPluginProfile profile = (CloudDCPluginProfile)awsPluginProfile;
				
				node.put("id", UUIDGener.getObjectId());
				// The name reads "name(cloudId)," plus a scope part: "全部DC" when no scope is set,
				// otherwise "应用:" followed by the scope.
				node.put("name", new StringBuilder(String.valueOf(profile.getName())).append("(").append(profile.getCloudId()).append("),")
						.append(I18nRes.findValue( "_bpm.platform","应用范围")).append(":").append( UtilString.isEmpty(profile.getScope())?(new StringBuilder(String.valueOf(I18nRes.findValue( "_bpm.platform","全部"))).append("DC").toString()):new StringBuilder(String.valueOf(I18nRes.findValue( "_bpm.platform","应用"))).append(":").append(profile.getScope()).toString()).toString());
				node.put("pid", uid);
				node.put("title", profile.getClazzName());
				node.put("icon", levelTwoIcon);
				
				tree.add(node);
			}else if(awsPluginProfile instanceof WechatPluginProfile){
				String levelTwoIcon = new StringBuilder(twoLevelRootPath).append("code_16").append(ext).toString();
				WechatPluginProfile profile = (WechatPluginProfile)awsPluginProfile;
				node.put("id", UUIDGener.getObjectId());
				node.put("name", profile.getClazzName());
				node.put("pid", uid);
				node.put("title", profile.getClazzName());
				node.put("icon", levelTwoIcon);
				
				tree.add(node);
			}else if(awsPluginProfile instanceof FormUIPluginProfile ){
				String levelTwoIcon = new StringBuilder(twoLevelRootPath).append("rename_16").append(ext).toString();
				
				FormUIPluginProfile profile = (FormUIPluginProfile)awsPluginProfile;
				
				String id = profile.getId();
				String newId = profile.getId();
				if(id.indexOf(":")>-1){
					newId = id.replace(":", "");
				}
				if(id.indexOf(".")>-1){
					newId = id.replace(".", "_");
				}
			
				node.put("id", newId);
				node.put("name", profile.getTitle());
				node.put("pid", uid);
				node.put("title", profile.getClazzName());
				node.put("icon", levelTwoIcon);
				
				tree.add(node);
			}else if( awsPluginProfile instanceof SkinsPluginProfile){
				String levelTwoIcon = new StringBuilder(twoLevelRootPath).append("pc_16").append(ext).toString();
				SkinsPluginProfile profile = (SkinsPluginProfile)awsPluginProfile;
				
				// Skin nodes take the app's own id and name rather than profile data, with dots in
				// the id replaced by underscores.
				String id = app.getId();
				
				if(id.indexOf(".")>-1){
					id = id.replace(".", "_");
				}
			
				node.put("id", id);
				node.put("name", app.getName());
				node.put("title", profile.getClazzName());
				node.put("pid", uid);
				node.put("icon", levelTwoIcon);
				tree.add(node);
			}else if(awsPluginProfile instanceof PALMethodPluginProfile ){
				String levelTwoIcon = new StringBuilder(twoLevelRootPath).append("labs_16").append(ext).toString();
				PALMethodPluginProfile profile = (PALMethodPluginProfile)awsPluginProfile;
				
				String id = profile.getMethodId();
				String newId = profile.getMethodId();
				if(id.indexOf(":")>-1){
					newId = id.replace(":", "");
				}
				if(id.indexOf(".")>-1){
					newId = id.replace(".", "_");
				}
				node.put("id", newId);
				node.put("name", id);
				node.put("title", id);
				node.put("pid", uid);
				node.put("icon", levelTwoIcon);
				tree.add(node);
			}else if(awsPluginProfile instanceof PALExtendsPluginProfile ){
				String levelTwoIcon = new StringBuilder(twoLevelRootPath).append("labs_16").append(ext).toString();
				PALExtendsPluginProfile profile =	(PALExtendsPluginProfile)awsPluginProfile;
				
				String id = UUIDGener.getObjectId();
				// The name and title are the profile object's Java class name.
				String name = profile.getClass().getName();
				
				node.put("id", id);
				node.put("name", name);
				node.put("title", name);
				node.put("pid", uid);
				node.put("icon", levelTwoIcon);
				tree.add(node);
			}else if(awsPluginProfile instanceof FullSearchPluginProfile ){
	
				String levelTwoIcon = new StringBuilder(twoLevelRootPath).append("db1_16").append(ext).toString();
				FullSearchPluginProfile profile = (FullSearchPluginProfile)awsPluginProfile;
				
				String id = UUIDGener.getObjectId();
				node.put("id", id);
				node.put("name", profile.getRepositoryName());
				node.put("title", profile.getDesc());
				node.put("pid", uid);
				node.put("icon", levelTwoIcon);
				tree.add(node);
			}else if(awsPluginProfile instanceof ACPluginProfile ){
				String levelTwoIcon = new StringBuilder(twoLevelRootPath).append("security_user_16").append(ext).toString();
				
				ACPluginProfile profile = (ACPluginProfile)awsPluginProfile;
				
				String id = UUIDGener.getObjectId();
			
				node.put("id", id);
				node.put("name", profile.getResourceName());
				node.put("title", profile.getDesc());
				node.put("pid", uid);
				node.put("icon", levelTwoIcon);
				
				tree.add(node);
			}else if(awsPluginProfile instanceof FormThemePluginProfile){
				String levelTwoIcon = new StringBuilder(twoLevelRootPath).append("tv_16").append(ext).toString();
				FormThemePluginProfile profile = (FormThemePluginProfile)awsPluginProfile;
				
				String id = UUIDGener.getObjectId();
			
				node.put("id", id);
				node.put("name", profile.getName());
				node.put("title", profile.getClazzName());
				node.put("pid", uid);
				node.put("icon", levelTwoIcon);
				
				tree.add(node);
			}else if(awsPluginProfile instanceof CachePluginProfile){
				String levelTwoIcon = new StringBuilder(twoLevelRootPath).append("money_16").append(ext).toString();
				CachePluginProfile profile = (CachePluginProfile)awsPluginProfile;
				String id = UUIDGener.getObjectId();
			
				node.put("id", id);
				node.put("name", profile.getClazzName());
				node.put("title", profile.getName());
				node.put("pid", uid);
				node.put("icon", levelTwoIcon);
				
				tree.add(node);
			}else if(awsPluginProfile instanceof ProcessPublicEventPluginProfile){
				String levelTwoIcon = new StringBuilder(twoLevelRootPath).append("recycling_16").append(ext).toString();
				ProcessPublicEventPluginProfile profile = (ProcessPublicEventPluginProfile)awsPluginProfile;
				String id = UUIDGener.getObjectId();
			
				node.put("id", id);
				node.put("name", profile.getClazzName());
				node.put("title", profile.getDesc());
				node.put("pid", uid);
				node.put("icon", levelTwoIcon);
				
				tree.add(node);
			}else if(awsPluginProfile instanceof AppCustomActionPluginProfile){
				String levelTwoIcon = new StringBuilder(twoLevelRootPath).append("recycling_16").append(ext).toString();
				AppCustomActionPluginProfile profile = (AppCustomActionPluginProfile)awsPluginProfile;
				String id = UUIDGener.getObjectId();
			
				node.put("id", id);
				node.put("name", profile.getClazzName());
				node.put("title", profile.getDesc());
				node.put("pid", uid);
				node.put("icon", levelTwoIcon);
				
				tree.add(node);
			}else if( awsPluginProfile instanceof HumanPerformerPluginProfile){
				String levelTwoIcon = new StringBuilder(twoLevelRootPath).append("org1_16").append(ext).toString();
				HumanPerformerPluginProfile profile = (HumanPerformerPluginProfile)awsPluginProfile;
				
				String id = UUIDGener.getObjectId();
				
				node.put("id", id);
				// The name is "(group name)title", taken from the performer's group and title.
				node.put("name", new StringBuilder("(").append(profile.getGroup().getName()).append(")").append(profile.getTitle()).toString());
				node.put("title", profile.getDesc());
				node.put("pid", uid);
				node.put("icon", levelTwoIcon);
				tree.add(node);
			}else if( awsPluginProfile instanceof AppExtensionProfile){
				String levelTwoIcon = new StringBuilder(twoLevelRootPath).append("jar_16").append(ext).toString();
				AppExtensionProfile profile = (AppExtensionProfile)awsPluginProfile;
				
				String id = UUIDGener.getObjectId();
				
				node.put("id", id);
				node.put("name", profile.getName());
				node.put("title", profile.getAslp());
				node.put("pid", uid);
				node.put("icon", levelTwoIcon);
				tree.add(node);
			}else if( awsPluginProfile instanceof AddOnsPluginProfile){
				String levelTwoIcon = new StringBuilder(twoLevelRootPath).append("labs_16").append(ext).toString();
				
				AddOnsPluginProfile profile = (AddOnsPluginProfile)awsPluginProfile;
				// The profile is fetched again from AddOnsManager by id, and the node shows the
				// name and description of the add-on's own AppContext.
				profile = AddOnsManager.getProfile(profile.getId());
				
				String id = UUIDGener.getObjectId();
				
				node.put("id", id);
				node.put("name", profile.getAppContext().getName());
				node.put("title", profile.getAppContext().getDescription());
				node.put("pid", uid);
				node.put("icon", levelTwoIcon);
				tree.add(node);
			}
			else if( awsPluginProfile instanceof ASLPPluginProfile){
				
				String levelTwoIcon = new StringBuilder(twoLevelRootPath).append("near_16").append(ext).toString();
				
				ASLPPluginProfile profile = (ASLPPluginProfile)awsPluginProfile;
				// The app context is set on the profile before getHttpService and getServiceName
				// are read below.
				profile.setAppContext(app);
				
				String id = UUIDGener.getObjectId();
				
				node.put("id", id);
				
				HttpASLP httpAppService = profile.getHttpService();
				
				String supportHttp = "";
				
				StringBuilder toolbarTabSelect = new StringBuilder();
				StringBuilder callSelect = new StringBuilder();
				 
				JSONObject codes = new JSONObject();
				
				JSONArray metaInfoArray = new JSONArray();
				
				// warning icon when the key authentication variable is missing or incomplete
				String keyValid = "";
				if(httpAppService!=null && httpAppService.getAuthenticationType().equals(HttpASLP.AUTH_KEY)){
					// For key authentication the app property named by the authentication
					// parameter must parse to a JSON map with non-empty "key" and "ip" entries. A
					// parse failure is treated like an empty map. Each missing piece chooses its
					// own warning tooltip.
					if(UtilString.isEmpty(httpAppService.getAuthenticationParam())){
						keyValid = new StringBuilder("<img src=../commons/img/performance_warn.gif title='").append(I18nRes.findValue( "_bpm.platform","注册时未指定变量")).append("'>").toString(); 
					}else{
						String sysConfig = SDK.getAppAPI().getProperty( app.getId(), httpAppService.getAuthenticationParam() );
						Map<String, Object> sysConfigSet = null;
						try{
							sysConfigSet = UtilJson.parseJSON2Map(sysConfig);
						}catch(Exception e){
						}
						if(sysConfigSet == null || sysConfigSet.isEmpty()){
							keyValid = new StringBuilder("<img src=../commons/img/performance_warn.gif title='").append(I18nRes.findValue( "_bpm.platform","该应用未创建或正确设置")).append("[").append(httpAppService.getAuthenticationParam()).append("]").append(I18nRes.findValue( "_bpm.platform","变量")).append("'>").toString();
						}else{
							String localKeyValue = (String)sysConfigSet.get("key");
							if(UtilString.isEmpty(localKeyValue)){
								keyValid = new StringBuilder("<img src=../commons/img/performance_warn.gif title='").append(I18nRes.findValue( "_bpm.platform","该应用变量")).append("[").append(httpAppService.getAuthenticationParam())
										   						 .append("]").append(I18nRes.findValue( "_bpm.platform","值不是一个合法json串")).append("(").append(I18nRes.findValue( "_bpm.platform","格式"))
										   						 .append("： {\"key\":\"\",\"ip\":\"\"})").append(I18nRes.findValue( "_bpm.platform","或未指定key值"))
										   						 .append("'>").toString();
							}else{
								String localIpValue = (String)sysConfigSet.get("ip");
								if(UtilString.isEmpty(localIpValue)){
									keyValid = new StringBuilder("<img src=../commons/img/performance_warn.gif title='").append(I18nRes.findValue( "_bpm.platform","该应用变量")).append("[").append(httpAppService.getAuthenticationParam())
											   						 .append("]").append(I18nRes.findValue( "_bpm.platform","值不是一个合法json串")).append("(").append(I18nRes.findValue( "_bpm.platform","格式"))
											   						 .append("： {\"key\":\"\",\"ip\":\"\"})").append(I18nRes.findValue( "_bpm.platform","或未指定ip值"))
											   						 .append("'>").toString();
								}else{
									keyValid = "";
								}
							}
						}
					}
				}
				
				// The dialog markup is generated per profile using count. When there is no HTTP
				// service, the HTTP, iOS and Android tabs are hidden.
				toolbarTabSelect.append(getHtml(count,httpAppService==null));
				
				// For HTTP services, a hidden input records the auth type, and badges show HTTP
				// plus the auth type and any key warning.
				if(httpAppService!=null){
					callSelect.append(new StringBuilder("<input id=\"httpcall_").append(count).append("\" value=\"").append(httpAppService.getAuthenticationType()).append("\" type=\"hidden\">").toString());
					supportHttp = new StringBuilder("&nbsp;<span style='background-color:green;font-size:8px;cursor:default;color:#ffffff'>&nbsp;<b>HTTP</b>&nbsp;</span>&nbsp;<span style='background-color:red;cursor:default;font-size:8px;color:#ffffff'>&nbsp;<b>").append(httpAppService.getAuthenticationType()).append("</b>&nbsp;</span>&nbsp;").append(keyValid).toString();
				}
				try {
					// Parameter descriptions are extended with constraints. With desc "user id",
					// allowEmpty false and maxLen 36 the result is "user id，不允许空值，不允许超过个36字符".
					// Meta lookup failures are printed, and the array stays empty.
					List<Map<String, Object>> metas = ASLPExecuter.createService().getParameterMetas(profile.getServiceName());
					if(!(metas == null || metas.isEmpty())){
						for(Map<String, Object> meta:metas){
							JSONObject metaJson = new JSONObject();
							metaJson.put("name", meta.get("name"));
							metaJson.put("required", meta.get("required"));
							
							String desc = (String)meta.get("desc");
							
							Boolean allowEmpty = (Boolean)meta.get("allowEmpty");
							Integer maxLen = (Integer)meta.get("maxLen");
							Integer minLen = (Integer)meta.get("minLen");
							
							if(desc==null){
								desc = "";
							}
							desc = desc.trim();
							
							if(allowEmpty!=null){
								desc = new StringBuilder(desc).append(allowEmpty==false?(new StringBuilder("，").append(I18nRes.findValue( "_bpm.platform","不允许空值")).toString()):"").toString();
							}
							if(minLen!=null){
								desc = new StringBuilder(desc).append("，").append(I18nRes.findValue( "_bpm.platform","不允许少于个")).append(minLen).append(I18nRes.findValue( "_bpm.platform","字符")).toString();
							}
							if(maxLen!= null){
								desc = new StringBuilder(desc).append("，").append(I18nRes.findValue( "_bpm.platform","不允许超过个")).append(maxLen).append(I18nRes.findValue( "_bpm.platform","字符")).toString();
							}
							metaJson.put("desc",desc);
							metaInfoArray.add(metaJson);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Hidden inputs name the Java, iOS and Android call types for this profile index;
				// they are added whether or not an HTTP service exists.
				callSelect.append(new StringBuilder("<input id=\"java_call_").append(count).append("\" value=\"java_call\" type=\"hidden\">").toString());
				callSelect.append(new StringBuilder("<input id=\"java_asynCall_").append(count).append("\" value=\"java_asynCall\" type=\"hidden\">").toString());
				callSelect.append(new StringBuilder("<input id=\"ios_call_").append(count).append("\" value=\"ios_call\" type=\"hidden\">").toString());
				callSelect.append(new StringBuilder("<input id=\"android_call_").append(count).append("\" value=\"android_call\" type=\"hidden\">").toString());
				
				// Sample code is keyed by call type. Java samples always exist. With an HTTP
				// service, the HTTP sample is stored under the auth-type name, next to the iOS and
				// Android samples.
				codes.put("java_call", getASLPExampleCode(app.getId(), "java_call",(httpAppService==null?"":httpAppService.getAuthenticationType()),profile,metaInfoArray));
				codes.put("java_asynCall", getASLPExampleCode(app.getId(), "java_asynCall",(httpAppService==null?"":httpAppService.getAuthenticationType()),profile,metaInfoArray));
				if(httpAppService!=null){
					codes.put(httpAppService.getAuthenticationType(), getASLPExampleCode(app.getId(), httpAppService.getAuthenticationType(),httpAppService.getAuthenticationType(),profile,metaInfoArray));
					codes.put("ios_call", getASLPExampleCode(app.getId(), "ios_call",httpAppService.getAuthenticationType(),profile,metaInfoArray));
					codes.put("android_call", getASLPExampleCode(app.getId(), "android_call",httpAppService.getAuthenticationType(),profile,metaInfoArray));
				}
				StringBuilder metaLable = new StringBuilder();

				// JSONArray.toString() yields at least "[]", so this block runs for every ASLP
				// profile.
				if(metaInfoArray.toString().length()>0){
					// Defines per-index globals toolbarTabSelect_N, codes_N, calloption_N, meta_N,
					// aslp_N and aslpName_N. The Meta link then passes them to openMetaDialog. The
					// suffix N keeps entries within one group apart.
					metaLable.append(new StringBuilder("<script>var toolbarTabSelect_").append(count).append("='").append(toolbarTabSelect.toString()).append("'; var codes_").append(count).append("=").append(codes.toString()).append(";  var calloption_").append(count).append("='").append(callSelect).append("' ; var meta_").append(count).append("=").append(metaInfoArray.toString()).append("; var aslp_").append(count).append("='").append(profile.getAslp()).append("'; var aslpName_").append(count).append("='").append(profile.getDesc()).append("'; </script>").toString());
					metaLable.append(new StringBuilder("&nbsp;<a href='' onclick=\"openMetaDialog(toolbarTabSelect_").append(count).append(",").append(count).append(",meta_").append(count).append(",aslp_").append(count).append(",aslpName_").append(count).append(",calloption_").append(count).append(",codes_").append(count).append(");return false;\"><span style='background-color:blue;font-size:8px;color:#ffffff'>&nbsp;<b>Meta</b>&nbsp;</span></a>").toString());
				}
                count++;
				
				node.put("name", new StringBuilder(String.valueOf(profile.getAslp())).append(metaLable.toString()).append(supportHttp).toString() );
				node.put("title", profile.getDesc());
				node.put("pid", uid);
				node.put("icon", levelTwoIcon);
				tree.add(node);
			}
		}
	}
    /**
     * 生成tab页
     * @param count 页签序号
     * @param isOnlyJava 为true时隐藏HTTP、iOS、Android页签
     * @return tab页HTML
     */
	private String getHtml(int count, boolean isOnlyJava) {
		// Every element id carries count, and each tab's toolbarid names the content div it opens,
		// e.g. http_tab_2. Hiding only affects the tab headers; the content divs other than the
		// interface tab start hidden anyway.
		StringBuilder toolbarTabSelect = new StringBuilder();
		String display = isOnlyJava ? "display:none;" : "";
		toolbarTabSelect.append("<div id=\"toolbar-tab2_"+count+"\" class=\"toolbar-tab-box\">");
		toolbarTabSelect.append("	<ul class=\"toolbar-tabs\">");
		toolbarTabSelect.append("		<li name=\"toolbartab\" style=\"width: 80px;\" toolbarid=\"interface_tab_"+count+"\" id=\"interfaceTab_"+count+"\" class=\"tab-normal\">");
		toolbarTabSelect.append("			<span>");
		toolbarTabSelect.append("				<img style=\"width: 16px;height: 16px;padding:2px 5px 8px 0px;\" src=\"../apps/_bpm.platform/img/amc/tags.png\"/>");
		toolbarTabSelect.append("			</span>");
		toolbarTabSelect.append("		"+I18nRes.findValue("_bpm.platform", "接口说明"));
		toolbarTabSelect.append("		</li>");
		
		toolbarTabSelect.append("		<li name=\"toolbartab\" style=\"width: 130px;\" toolbarid=\"synchronous_tab_"+count+"\" id=\"synchronousTab_"+count+"\" class=\"tab-normal\">");
		toolbarTabSelect.append("			<span>");
		toolbarTabSelect.append("				<img style=\"width: 16px;height: 16px;padding:2px 5px 8px 0px;\" src=\"../apps/_bpm.platform/img/amc/java1.png\"/>");
		toolbarTabSelect.append("			</span>");
		toolbarTabSelect.append("		"+I18nRes.findValue("_bpm.platform", "本地java同步调用"));
		toolbarTabSelect.append("		</li>");
		
		toolbarTabSelect.append("		<li name=\"toolbartab\" style=\"width: 130px;\" toolbarid=\"nonsynchronous_tab_"+count+"\" id=\"nonsynchronousTab_"+count+"\" class=\"tab-normal\">");
		toolbarTabSelect.append("			<span>");
		toolbarTabSelect.append("				<img style=\"width: 16px;height: 16px;padding:2px 5px 8px 0px;\" src=\"../apps/_bpm.platform/img/amc/java1.png\"/>");
		toolbarTabSelect.append("			</span>");
		toolbarTabSelect.append("		"+I18nRes.findValue("_bpm.platform", "本地java异步调用"));
		toolbarTabSelect.append("		</li>");
		
		toolbarTabSelect.append("		<li name=\"toolbartab\" style=\"width: 85px;" + display + "\" toolbarid=\"http_tab_"+count+"\" id=\"httpTab_"+count+"\" class=\"tab-normal\">");
		toolbarTabSelect.append("			<span>");
		toolbarTabSelect.append("				<img style=\"width: 16px;height: 16px;padding:2px 5px 8px 0px;\" src=\"../apps/_bpm.platform/img/amc/link.png\"/>");
		toolbarTabSelect.append("			</span>");
		toolbarTabSelect.append("		HTTP"+I18nRes.findValue("_bpm.platform", "调用"));
		toolbarTabSelect.append("		</li>");
		
		toolbarTabSelect.append("		<li name=\"toolbartab\" style=\"width: 75px;" + display + "\" toolbarid=\"iosapp_tab_"+count+"\" id=\"iosappTab_"+count+"\" class=\"tab-normal\">");
		toolbarTabSelect.append("			<span>");
		toolbarTabSelect.append("				<img style=\"width: 16px;height: 16px;padding:2px 5px 8px 0px;\" src=\"../commons/img/mobile-ios.png\"/>");
		toolbarTabSelect.append("			</span>");
		toolbarTabSelect.append("		iOS"+I18nRes.findValue("_bpm.platform", "调用"));
		toolbarTabSelect.append("		</li>");
		
		toolbarTabSelect.append("		<li name=\"toolbartab\" style=\"width: 105px;" + display + "\" toolbarid=\"androidapp_tab_"+count+"\" id=\"androidappTab_"+count+"\" class=\"tab-normal\">");
		toolbarTabSelect.append("			<span>");
		toolbarTabSelect.append("				<img style=\"width: 16px;height: 16px;padding:2px 5px 8px 0px;\" src=\"../commons/img/mobile-android.png\"/>");
		toolbarTabSelect.append("			</span>");
		toolbarTabSelect.append("		Android"+I18nRes.findValue("_bpm.platform", "调用"));
		toolbarTabSelect.append("		</li>");
		toolbarTabSelect.append("	</ul>");
		toolbarTabSelect.append("</div>");
		
		
		toolbarTabSelect.append("<div id=\"toolbar-area3_"+count+"\" style=\"float:left;background-color: rgb(255, 255, 255); overflow: auto; border-top: 1px solid rgb(195, 195, 195); height: 440px; background-position: initial initial; background-repeat: initial initial;\">");
		toolbarTabSelect.append("		<div id=\"interface_tab_"+count+"\" class=\"toolbar-items-container\" style=\"overflow: auto; display: block;height: 100%;\">");
        toolbarTabSelect.append(" 	      <table class=\"awsui-ux\" id=\"metaParams_"+count+"\" style=\"line-height: 30px;padding:0px 20px;\">");
		toolbarTabSelect.append("		  </table>");
		toolbarTabSelect.append("		</div>");
		toolbarTabSelect.append("		<div id=\"synchronous_tab_"+count+"\" class=\"toolbar-items-container\" style=\"display: none; overflow: hidden;height: 100%;\">");
		toolbarTabSelect.append(" 	      <table class=\"awsui-ux\" style=\"padding-top: 0px;\" cellpadding=\"0\" cellspacing=\"0\" border=\"0\">");
		toolbarTabSelect.append("           <tr>");
		toolbarTabSelect.append("				<td id=\"aslpTypeTd_"+count+"\"></td>");
		toolbarTabSelect.append("			</tr>");
		toolbarTabSelect.append("			<tr>");
		toolbarTabSelect.append("				<td>");
		toolbarTabSelect.append("					<textarea id=\"code_"+count+"\" name=\"code\" style=\"height:20px;\"></textarea>");
		toolbarTabSelect.append("				 </td>");
		toolbarTabSelect.append("			</tr>");
		toolbarTabSelect.append("		  </table>");
		toolbarTabSelect.append("		</div>");
		toolbarTabSelect.append("		<div id=\"nonsynchronous_tab_"+count+"\" class=\"toolbar-items-container\" style=\"display: none; overflow: hidden;height: 100%;\">");
		toolbarTabSelect.append(" 	      <table class=\"awsui-ux\" style=\"padding-top: 0px;\" cellpadding=\"0\" cellspacing=\"0\" border=\"0\">");
		toolbarTabSelect.append("           <tr>");
		toolbarTabSelect.append("				<td id=\"nonsynchronousaslpTypeTd_"+count+"\"></td>");
		toolbarTabSelect.append("			</tr>");
		toolbarTabSelect.append("			<tr>");
		toolbarTabSelect.append("				<td>");
		toolbarTabSelect.append("					<textarea id=\"nonsynchronouscode_"+count+"\" name=\"code\" style=\"height:20px;\"></textarea>");
		toolbarTabSelect.append("				 </td>");
		toolbarTabSelect.append("			</tr>");
		toolbarTabSelect.append("		  </table>");
		toolbarTabSelect.append("		</div>");
		
		toolbarTabSelect.append("		<div id=\"http_tab_"+count+"\" class=\"toolbar-items-container\" style=\"width: 99%; display: none; overflow: hidden;height: 100%;\">");
		toolbarTabSelect.append(" 	      <table class=\"awsui-ux\" style=\"padding-top: 0px;\" cellpadding=\"0\" cellspacing=\"0\" border=\"0\">");
		toolbarTabSelect.append("           <tr>");
		toolbarTabSelect.append("				<td id=\"httpaslpTypeTd_"+count+"\"></td>");
		toolbarTabSelect.append("			</tr>");
		toolbarTabSelect.append("			<tr>");
		toolbarTabSelect.append("				<td>");
		toolbarTabSelect.append("					<textarea id=\"httpcode_"+count+"\" name=\"code\" style=\"height:20px;\"></textarea>");
		toolbarTabSelect.append("				 </td>");
		toolbarTabSelect.append("			</tr>");
		toolbarTabSelect.append("		  </table>");
		toolbarTabSelect.append("		</div>");
		
		toolbarTabSelect.append("		<div id=\"iosapp_tab_"+count+"\" class=\"toolbar-items-container\" style=\"display: none; overflow: hidden;height: 100%;\">");
		toolbarTabSelect.append(" 	      <table class=\"awsui-ux\" style=\"padding-top: 0px;\" cellpadding=\"0\" cellspacing=\"0\" border=\"0\">");
		toolbarTabSelect.append("           <tr>");
		toolbarTabSelect.append("				<td id=\"iosaslpTypeTd_"+count+"\"></td>");
		toolbarTabSelect.append("			</tr>");
		toolbarTabSelect.append("			<tr>");
		toolbarTabSelect.append("				<td>");
		toolbarTabSelect.append("					<textarea id=\"ioscode_"+count+"\" name=\"code\" style=\"height:20px;\"></textarea>");
		toolbarTabSelect.append("				 </td>");
		toolbarTabSelect.append("			</tr>");
		toolbarTabSelect.append("		  </table>");
		toolbarTabSelect.append("		</div>");
		
		toolbarTabSelect.append("		<div id=\"androidapp_tab_"+count+"\" class=\"toolbar-items-container\" style=\"display: none; overflow: hidden;height: 100%;\">");
		toolbarTabSelect.append(" 	      <table class=\"awsui-ux\" style=\"padding-top: 0px;\" cellpadding=\"0\" cellspacing=\"0\" border=\"0\">");
		toolbarTabSelect.append("           <tr>");
		toolbarTabSelect.append("				<td id=\"androidaslpTypeTd_"+count+"\"></td>");
		toolbarTabSelect.append("			</tr>");
		toolbarTabSelect.append("			<tr>");
		toolbarTabSelect.append("				<td>");
		toolbarTabSelect.append("					<textarea id=\"androidcode_"+count+"\" name=\"code\" style=\"height:20px;\"></textarea>");
		toolbarTabSelect.append("				 </td>");
		toolbarTabSelect.append("			</tr>");
		toolbarTabSelect.append("		  </table>");
		toolbarTabSelect.append("		</div>");
		toolbarTabSelect.append("</div>");
		
		return toolbarTabSelect.toString();
	}
	
	/**
	 * 获取ALSP参数(key作为请求参数名)
	 * @param alsp ALSP地址
	 * @return 参数JSON字符串
	 */
    private String getParams(String alsp){
        // Returns the service's parameter names as JSON keys, each with the value 1. The sample
        // generators use only the keys. Duplicate names collapse into one key, and a lookup
        // failure gives "{}".
        JSONObject params = new JSONObject();
        try {
            List<Map<String,Object>> metas = ASLPExecuter.createService().getParameterMetas(alsp);
            if(metas!=null && !metas.isEmpty()){
                for(Map<String,Object> meta : metas){
                    params.put((String)meta.get("name"), 1);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return params.toString();
    }
    
    /**
     * 获取alsp示例代码
     * @param appId  应用ID
     * @param alspType 类型(HTTP认证方式/java同步/java异步/ios/android)
     * @param auth 认证方式
     * @param aslp ALSP相关信息内容
     * @param metaInfoArray 参数说明
     * @return 示例代码
     */
    private String getASLPExampleCode(String appId,String alspType,String auth,ASLPPluginProfile aslp,JSONArray metaInfoArray){
    	// The three HTTP auth-type constants all go to ASLPhttp. The Java and mobile types go to
    	// their own generators, and any other type yields "".
    	StringBuilder aslpCode = new StringBuilder();
    	if(alspType.equals(HttpASLP.AUTH_AWS_SID)||alspType.equals(HttpASLP.AUTH_KEY)||alspType.equals(HttpASLP.AUTH_RSA)){
    		aslpCode.append(ASLPhttp(appId,alspType,aslp,metaInfoArray));
    	}else if(alspType.equals("java_call")){
    		aslpCode.append(ASLPJava(appId, aslp,metaInfoArray));
    	}else if(alspType.equals("java_asynCall")){
    		aslpCode.append(ASLPJavaAsyn(appId,aslp,metaInfoArray));
    	}else if(alspType.equals("ios_call")){
    		aslpCode.append(ASLPIOS(appId,auth,aslp,metaInfoArray));
    	}else if(alspType.equals("android_call")){
    		aslpCode.append(ASLPAndroid(appId,auth,aslp,metaInfoArray));
    	}
    	return aslpCode.toString();
    }
    /**
     * http调用alsp
     * @param appId 应用ID
     * @param alspType 认证方式
     * @param aslpProfile ALSP相关信息内容
     * @param metaInfoArray 参数说明
     * @return 示例代码
     */
    public String ASLPhttp(String appId,String alspType,ASLPPluginProfile aslpProfile,JSONArray  metaInfoArray){
    	// The HTTP sample writes one params.put per parameter, preceded by its description
    	// comment. The URL uses the service name and a localhost server placeholder. The auth
    	// value is inserted into the sample unquoted.
    	String aslp = aslpProfile.getServiceName();
        StringBuffer code = new StringBuffer();
        String params = getParams(aslp);
        code.append("public boolean execute(){\n");
        code.append("  String serverUrl = \"http://localhost:8088/portal\";\n");
        code.append("  String sourceAppId = \""+I18nRes.findValue("_bpm.platform", "调用方应用")+"ID\";\n");
        code.append("  String auth="+alspType+";\n");
        code.append("  JSONObject params = new JSONObject();\n");
        code.append("  try {\n");
        // The params lines follow the key order of the parsed JSONObject, which need not match the
        // order of the meta list.
        JSONObject json =  JSONObject.parseObject(params);
        for(Iterator<String> keys = json.keySet().iterator();keys.hasNext();){
        	String key = keys.next();
        	String metaDesc = getParamDesc(metaInfoArray,key);
        	code.append("//"+metaDesc+" \n");
        	code.append("    params.put(\""+key+"\", "+key+");\n");
        }
        code.append("  } catch (JSONException e) {\n");
        code.append("    e.printStackTrace();\n");
        code.append("  }\n");
        code.append("  String requestUrl = serverUrl+\"/r/jd?cmd=API_CALL_ASLP&sourceAppId=\"+sourceAppId+\"&aslp=aslp://"+appId+"/"+ aslpProfile.getServiceName() + "&params=\"+params.toString()+\"&authentication=\"+auth;"+"\n");
        code.append("  URL url = new URL(requestUrl);\n");
        code.append("}\n");
        return code.toString();
    }
    /**
     * Android调用alsp
     * @param appId 应用ID
     * @param auth 认证方式
     * @param aslpProfile ALSP相关信息内容
     * @param metaInfoArray 参数说明
     * @return 示例代码
     */
    public String ASLPAndroid(String appId,String auth,ASLPPluginProfile  aslpProfile,JSONArray  metaInfoArray){
    	// The Android sample uses the profile's ASLP address, the package name as source app id
    	// and a callback stub with success, start, failure and error handlers.
    	String aslp = aslpProfile.getAslp();
    	String params = getParams(aslpProfile.getServiceName());
    	StringBuffer code = new StringBuffer();
    	 code.append("public boolean execute(){\n");
         code.append("  String serverUrl = \"\"; \n");
         code.append("  String sourceAppId = context.getPackageName();\n");
         code.append("  String aslp =\""+aslp+"\";\n");
         code.append("  String auth = "+auth+";\n");
         code.append("  JSONObject params = new JSONObject();\n");
         code.append("  try {\n");
         JSONObject json =  JSONObject.parseObject(params);
         for(Iterator<String> keys = json.keySet().iterator();keys.hasNext();){
         	String key = keys.next();
         	String metaDesc = getParamDesc(metaInfoArray,key);
         	code.append("//"+metaDesc+" \n");
         	code.append("    params.put(\""+key+"\", "+key+");\n");
         }
         code.append("  } catch (JSONException e) {\n");
         code.append("    e.printStackTrace();\n");
         code.append("  }\n");
         code.append("  AslpUtil.requestAslp(serverUrl,sourceAppId, aslp,params.toString(), auth,new AslpCallBack() {\n");
         code.append("@Override\n");
         code.append(" public void onSuccess(String arg0) {\n");
         code.append("  //"+I18nRes.findValue("_bpm.platform", "请求成功")+"\n");
         code.append(" }\n");
         code.append("  @Override\n");
         code.append("  public void onStart() {\n");
         code.append("     //"+I18nRes.findValue("_bpm.platform", "开始请求")+"\n");
         code.append("   }\n");
         code.append("  @Override\n");
         code.append("  public void onFailer(int code, String arg0) {\n");
         code.append("    //"+I18nRes.findValue("_bpm.platform", "请求失败")+"\n");
         code.append(" }\n");
         code.append(" @Override\n");
         code.append(" public void onError(AslpError arg0) {\n");
         code.append("     //"+I18nRes.findValue("_bpm.platform", "请求出错")+"\n");
         code.append("   }\n");
         code.append("  });\n");
         code.append("}");
         return code.toString();
    }

	/**
	 * The iOS sample fills an NSMutableDictionary with one entry per parameter, converts it to
	 * JSON and calls the ASLP request with server, app id, address and auth. The auth value is
	 * inserted unquoted.
	 */
	@SuppressWarnings("unchecked")
	public String ASLPIOS(String appId, String auth, ASLPPluginProfile aslpProfile, JSONArray metaInfoArray) {

		String aslp = aslpProfile.getAslp();
		String params = getParams(aslpProfile.getServiceName());

		StringBuffer code = new StringBuffer();
		// 输出程序入口
		code.append("-（void）execute{\n");
		// 定义参数Dic
		code.append("NSMutableDictionary *paramDic = [[NSMutableDictionary alloc] init]; \n");
		JSONObject json = JSONObject.parseObject(params);
		for (Iterator<String> iter = json.keySet().iterator(); iter.hasNext();) {
			String key = iter.next();
			String metaDesc = getParamDesc(metaInfoArray, key);
			code.append("//" + metaDesc + " \n");
			code.append("[paramDic setObject:" + key + "forKey:@\"" + key + "\"];\n");
		}
		// server 地址
		code.append("NSString *server = [self defaultServer]; \n");
		// 调用方应用ID
		code.append("NSString *sourceAppId = APPID;\n");
		// 被调用方App
		code.append("NSString *aslp = @\"" + aslp + "\";\n");
		// 认证方式
		code.append("NSString *auth =" + auth + ";\n");
		// 转化为json字符串
		code.append("NSString *jsonParams = [NSString jsonStringWithDictionary:paramDic];\n");
		code.append("NSLog(@\"jsonParams = %@\",jsonParams);\n");
		// 发起ASLP调用
		code.append("[ASLP aslpRequestWithServer:server SourceAppId:sourceAppId aslpName:aslp JsonParams:jsonParams Authentication:auth NetWorkDelegate:delegate tag:0];\n");
		code.append("}\n");
		return code.toString();
	}

	/**
	 * 基于HTTP，使用固定认证值调用ASLP的示例代码
	 * @param appId
	 * @param aslpProfile
	 * @param metaInfoArray
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public String httpKey(String appId, ASLPPluginProfile aslpProfile, JSONArray metaInfoArray) {

		// Builds a Java sample that calls the ASLP endpoint over HTTP with a fixed authentication
		// literal, as shown in the generated text. getDesc() is called, but its value is not used
		// in the output.
		String aslp = aslpProfile.getAslp();
		aslpProfile.getDesc();
		String params = getParams(aslpProfile.getServiceName());

		StringBuffer code = new StringBuffer();
		// 输出程序入口
		code.append("public boolean execute(Map<String, Object> params) {\n");

		// 定义参数列表
		code.append("params = new HashMap<String, Object>();\n");
		// The literal in the comment and in the next line is part of the generated sample text
		// only.
		code.append(" //" + I18nRes.findValue("_bpm.platform", "成功运行需在该增加参数其值设置为") + "2014\n");
		code.append(" String authentication = \"2014\";\n");

		// 根据URL获取httpData
		code.append("//" + I18nRes.findValue("_bpm.platform", "根据URL获取httpData") + " \n");
		code.append(" Map<String, Object> httpData = UtilJson.getMapByUrl(\n \"http://localhost:8088/portal/r/jd?cmd=API_CALL_ASLP&sourceAppId=" + I18nRes.findValue("_bpm.platform", "应用") + "ID \n&aslp="
				+ aslp + "?params=" + params + " \n&authentication=\"+authentication);\n");

		code.append("}");
		return code.toString();
	}

	/**
	 * 基于HTTP，使用当前会话SessionId认证调用ASLP的示例代码
	 * @param appId
	 * @param aslpProfile
	 * @param metaInfoArray
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public String httpSessionId(String appId, ASLPPluginProfile aslpProfile, JSONArray metaInfoArray) {

		// Same shape as httpKey, but the sample's authentication value is the current user's
		// session id from appAPI.getUserContext().
		String aslp = aslpProfile.getAslp();
		aslpProfile.getDesc();
		String params = getParams(aslpProfile.getServiceName());

		StringBuffer code = new StringBuffer();
		// 输出程序入口
		code.append("public boolean execute(Map<String, Object> params) {\n");

		// 定义参数列表
		code.append("//" + I18nRes.findValue("_bpm.platform", "定义参数列表") + " \n");
		code.append("Map params = new HashMap<String, Object>();\n");

		code.append("//" + I18nRes.findValue("_bpm.platform", "当前用户访问会话") + " \n");
		code.append("String authentication = appAPI.getUserContext().getSessionId();\n");

		// 根据URL获取httpData
		code.append("//" + I18nRes.findValue("_bpm.platform", "根据URL获取httpData") + " \n");
		code.append("Map<String, Object> httpData = UtilJson.getMapByUrl(\"http://IP:8088/portal/r/jd?cmd=API_CALL_ASLP&sourceAppId=" + I18nRes.findValue("_bpm.platform", "应用") + "ID \n &aslp=" + aslp + "?params="
				+ params + " \n &authentication=\"+authentication);\n");

		code.append("}");
		return code.toString();
	}

	/**
	 * 基于HTTP，使用RSA认证调用ASLP的示例代码
	 * @param appId
	 * @param aslpProfile
	 * @param metaInfoArray
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public String httpRsa(String appId, ASLPPluginProfile aslpProfile, JSONArray metaInfoArray) {

		// The RSA sample does not list concrete parameters. The URL shows the localised "参数列表"
		// label, and the generated code encrypts the source app path with an "RSA-KEY" placeholder
		// before Base64 URL encoding.
		String aslp = aslpProfile.getServiceName();
		aslpProfile.getDesc();
		getParams(aslp);

		StringBuffer code = new StringBuffer();
		// 输出程序入口
		code.append("public boolean execute(Map<String, Object> params) {\n");

		code.append(" //" + I18nRes.findValue("_bpm.platform", "调用") + "AppId \n");
		code.append("String invokeAppId = \"" + I18nRes.findValue("_bpm.platform", "应用") + "ID\";\n");

		code.append("// " + I18nRes.findValue("_bpm.platform", "参数定义列表") + "  \n");
		code.append(" Map params = new HashMap<String, Object>();\n");

		// 获取App对象
		code.append(" //" + I18nRes.findValue("_bpm.platform", "获取App对象") + " \n");
		code.append("AppContext sourceApp = SDK.getAppAPI().getAppContext(invokeAppId);\n");
		code.append("String authentication = new String(Base64.encodeURL(RSA.encrypt(\n sourceApp.getPath() + \"" + I18nRes.findValue("_bpm.platform", "应用") + "ID\", \"RSA-KEY\".getBytes())));\n");
		// 发送HTTP请求
		code.append("Map<String, Object> httpData = UtilJson.getMapByUrl(  \n \"http://IP:8088/portal/r/jd?cmd=API_CALL_ASLP&sourceAppId=" + I18nRes.findValue("_bpm.platform", "应用")
				+ "ID \n & aslp=aslp?params="
				+ I18nRes.findValue("_bpm.platform", "参数列表") + " \n &authentication=\"+authentication);\n");

		code.append("}");
		return code.toString();
	}

	@SuppressWarnings("unchecked")
	public String ASLPJava(String appId, ASLPPluginProfile aslpProfile, JSONArray metaInfoArray) {

		// The synchronous Java sample declares the caller id and address, puts each parameter with
		// its description, and calls appAPI.callASLP.
		String aslp = aslpProfile.getAslp();
		String desc = aslpProfile.getDesc();
		String params = getParams(aslpProfile.getServiceName());

		StringBuffer code = new StringBuffer();
		// 输出程序入口
		code.append("public boolean execute() {\n");
		code.append("// " + I18nRes.findValue("_bpm.platform", "调用") + "App \n");
		code.append("  String sourceAppId = \"" + I18nRes.findValue("_bpm.platform", "调用方应用") + "ID\";\n");
		code.append("// aslp" + I18nRes.findValue("_bpm.platform", "服务地址") + " \n");
		code.append("String aslp = \"" + aslp + "\";\n");

		code.append("// " + I18nRes.findValue("_bpm.platform", "参数定义列表") + "  \n");
		code.append("Map params = new HashMap<String, Object>();\n");
		JSONObject json = JSONObject.parseObject(params);
		for (Iterator<String> iter = json.keySet().iterator(); iter.hasNext();) {
			String key = iter.next();
			String metaDesc = getParamDesc(metaInfoArray, key);
			code.append("//" + metaDesc + " \n");
			code.append("params.put(\"" + key + "\", " + key + ");\n");
		}
		code.append("AppAPI appAPI =  SDK.getAppAPI(); \n");
		code.append("//" + desc + " \n");
		code.append("ResponseObject ro = appAPI.callASLP(appAPI.getAppContext(sourceAppId), aslp, params);\n");
		code.append("}");
		return code.toString();
	}

	/**
	 * Finds the first meta entry whose name equals key and returns "desc,必填" or "desc,非必填"
	 * depending on its required flag. No match gives "".
	 */
	public String getParamDesc(JSONArray metaInfoArray, String key) {
		String desc = "";
		boolean required = false;
		for (int i = 0; i < metaInfoArray.size(); i++) {
			JSONObject json = metaInfoArray.getJSONObject(i);
			if (json.get("name").equals(key)) {
				required = json.getBoolean("required");
				if (required) {
					desc = json.getString("desc") + "," + I18nRes.findValue("_bpm.platform", "必填");
				} else {
					desc = json.getString("desc") + "," + I18nRes.findValue("_bpm.platform", "非必填");
				}
				break;
			}
		}
		return desc;
	}

	/**
	 * java 异步调用ASLP的示例代码
	 * @param appId
	 * @param aslpProfile
	 * @param metaInfoArray
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public String ASLPJavaAsyn(String appId, ASLPPluginProfile aslpProfile, JSONArray metaInfoArray) {

		// Same as ASLPJava except the last call is appAPI.asynCallASLP, which returns no
		// ResponseObject.
		String aslp = aslpProfile.getAslp();
		String desc = aslpProfile.getDesc();
		String params = getParams(aslpProfile.getServiceName());

		StringBuffer code = new StringBuffer();
		// 输出程序入口
		code.append("public boolean execute() {\n");
		code.append("// " + I18nRes.findValue("_bpm.platform", "模拟调用方") + "\n");
		code.append("  String sourceAppId = \"" + I18nRes.findValue("_bpm.platform", "调用方应用") + "ID\";\n");
		code.append("// " + I18nRes.findValue("_bpm.platform", "服务地址") + "\n");
		code.append("String aslp = \"" + aslp + "\";\n");

		// 定义参数
		code.append("// " + I18nRes.findValue("_bpm.platform", "参数定义列表") + "  \n");
		code.append("Map params = new HashMap<String, Object>();\n");
		JSONObject json = JSONObject.parseObject(params);
		for (Iterator<String> iter = json.keySet().iterator(); iter.hasNext();) {
			String key = iter.next();
			String metaDesc = getParamDesc(metaInfoArray, key);
			code.append("//" + metaDesc + " \n");
			code.append("params.put(\"" + key + "\", " + key + ");\n");
		}
		//发起ASLP调用
		code.append("AppAPI appAPI =  SDK.getAppAPI(); \n");
		code.append("//" + desc + " \n");
		code.append("appAPI.asynCallASLP(appAPI.getAppContext(sourceAppId), aslp, params);\n");

		code.append("}");
		return code.toString();
	}

	/**
	 * Matches on the exact runtime class name, so it returns only profiles of precisely that
	 * class.
	 */
	private List<AWSPluginProfile> getPluginList(List<AWSPluginProfile> pluginProfile, String profileClazz) {
		List<AWSPluginProfile> list = new ArrayList<AWSPluginProfile>();
		for (AWSPluginProfile awsPluginProfile : pluginProfile) {
			if (profileClazz.equals(awsPluginProfile.getClass().getName())) {
				list.add(awsPluginProfile);
			}
		}
		return list;
	}

	/**
	 * Returns the nodes of one parameter group, excluding system properties. Node ids are random,
	 * so the id of the node whose display name equals nodeName is returned both in data.id and in
	 * the message, letting the caller reselect it. The empty string means no match.
	 */
	public String getPartParamesJSON(String appId, String pName, String pId, String nodeName) {
		ResponseObject ro = ResponseObject.newOkResponse();
		String nodeIcon = twoLevelRootPath + "geometry_16" + ext;
		AppContext app = AppsAPIManager.getInstance().getAppContext(appId);
		Map<String, AppContextProperty> propertys = app.getProperty();
		List<AppContextProperty> appContextPropertyList = new ArrayList<AppContextProperty>();
		JSONArray tree = new JSONArray();
		String id = "";
		for (AppContextProperty appContextProperty : propertys.values()) {
			if (appContextProperty.getGroup().equals(pName)) {
				appContextPropertyList.add(appContextProperty);
			}
		}

		for (AppContextProperty appContextProperty : appContextPropertyList) {
			if (appContextProperty.isSystem()) {
				continue;
			}
			String uuid = UUIDGener.getObjectId();
			JSONObject jsonPro = new JSONObject();
			JSONObject node = new JSONObject();

			jsonPro.put("action", appContextProperty.getAction());
			jsonPro.put("group", appContextProperty.getGroup());
			jsonPro.put("name", appContextProperty.getName());
			jsonPro.put("title", appContextProperty.getTitle());
			jsonPro.put("type", appContextProperty.getType());
			jsonPro.put("value", appContextProperty.getValue());
			jsonPro.put("issystem", appContextProperty.isSystem());
			jsonPro.put("htmlValue", getHtmlEditor(appContextProperty, appId));
			jsonPro.put("htmlDesc", getHtmlDesc(appContextProperty, appId));

			String nodeId = "node_" + uuid;
			node.put("id", nodeId);
			String name = appContextProperty.getTitle() + (appContextProperty.isSystem() ? "(" + I18nRes.findValue("_bpm.platform", "系统参数") + ")" : "");
			node.put("name", name);
			node.put("pid", pId);
			node.put("pName", pName);
			node.put("pro", jsonPro);
			node.put("isHasSystem", appContextProperty.isSystem());
			node.put("group", pName);
			node.put("icon", nodeIcon);
			tree.add(node);
			if (name.equals(nodeName)) {
				id = nodeId;
			}
		}
		JSONObject idJson = new JSONObject();
		idJson.put("id", id);
		JSONObject data = new JSONObject();
		data.put("id", id);
		data.put("data", tree);

		// toDataString is used here, while the other tree builders serialise with toString.
		ro.setData(data);
		ro.msg(id);
		return ro.toDataString();
	}
	

	/**
	 * Builds the full parameter tree. The root comes first, then one group per distinct group name
	 * in first-seen order (the LinkedHashMap keeps that order), then the visible non-system
	 * properties under each group. An unknown appId throws AWSObjectNotFindException.
	 */
	public String getParamesJSON(String appId) {
		ResponseObject ro = ResponseObject.newOkResponse();
		String nodeIcon=twoLevelRootPath+"geometry_16"+ext;
		String groupIcon=twoLevelRootPath+"folder_16"+ext;
		String rootIcon=twoLevelRootPath+"settings_16"+ext;
		AppContext app = AppsAPIManager.getInstance().getAppContext(appId);
		if (app == null) {
			throw new AWSObjectNotFindException(I18nRes.findValue(
					"_bpm.platform", "应用不存在") + "，AppId:" + appId);
		}
		Map<String, String> groups = new LinkedHashMap<String, String>();
		Map<String, AppContextProperty> propertys = app.getProperty();
		List<AppContextProperty> appContextPropertyList =  new ArrayList<AppContextProperty>();
		for (Iterator<AppContextProperty> it = propertys.values().iterator(); it
				.hasNext();) {
			AppContextProperty appProperty = it.next();
			String groupName = appProperty.getGroup();
			groups.put(groupName, groupName);
			appContextPropertyList.add(appProperty);
		}
		Iterator<String> itGroups = groups.values().iterator();
		JSONArray tree =new JSONArray();
		JSONObject root = new JSONObject();
		root.put("id","root");
		root.put("name",I18nRes.findValue(
				"_bpm.platform", "参数列表"));
		root.put("open", true);
		root.put("icon", rootIcon);
		tree.add(root);
		int i= 0;
		int n = 0;
		// i increases for every group, including skipped hidden ones, so group ids can have gaps,
		// e.g. group_1 and group_3. n counts property nodes across all groups, which keeps node
		// ids unique.
		while (itGroups.hasNext()) {
			i++;
			String groupName = itGroups.next();
			boolean isHasSystem = false;
			// A group is skipped when every one of its properties is hidden.
			boolean isHidden = getGroupIsHidden(groupName,appContextPropertyList);
			if(!isHidden){
				for(AppContextProperty appContextProperty:appContextPropertyList){
					if(appContextProperty.getGroup().equals(groupName)&&!appContextProperty.getAction().equals("hidden")){
					 	// The group's isHasSystem flag is set when any visible property of the
					 	// group is a system property, even though those properties get no node
					 	// below.
					 	if(appContextProperty.isSystem()){
							  isHasSystem = true;
						}
					}
				}
				JSONObject group = new JSONObject();
				String groupId ="group_"+i;
				UUIDGener.getObjectId();
				group.put("id",groupId);
				group.put("name",I18nRes.findValue(
					"_bpm.platform", groupName));
				// Only the first group, with i equal to 1, starts expanded. If that group is
				// hidden, no group starts open.
				if(i<=1){
					group.put("open", true);
				}else{
					group.put("open", false);
				}
				group.put("pid", "root");
				group.put("isHasSystem", isHasSystem);
				group.put("icon", groupIcon);
				group.put("isGroup", true);
				tree.add(group);
				int count = 0;
				for(AppContextProperty appContextProperty:appContextPropertyList){
					if(appContextProperty.getGroup().equals(groupName)&&!appContextProperty.getAction().equals("hidden")){
					  	if(!appContextProperty.isSystem()){ 
							  
							  count++;
							  n++;
							  JSONObject jsonPro = new JSONObject();
							  JSONObject node = new JSONObject();
							  jsonPro.put("action", appContextProperty.getAction());
							  jsonPro.put("group", appContextProperty.getGroup());
							  jsonPro.put("name", I18nRes.findValue(
									"_bpm.platform", appContextProperty.getName()));
							  jsonPro.put("title",appContextProperty.getTitle());
							  jsonPro.put("type", appContextProperty.getType());
							  jsonPro.put("value", appContextProperty.getValue());
							  jsonPro.put("issystem", appContextProperty.isSystem());
							  jsonPro.put("htmlValue", getHtmlEditor(appContextProperty,appId));
							  jsonPro.put("htmlDesc", getHtmlDesc(appContextProperty,appId));
							  //树节点
							  String nodeId1 ="node_"+n;
							  node.put("id",nodeId1);
							  node.put("name",I18nRes.findValue(
										"_bpm.platform", appContextProperty.getTitle())+(appContextProperty.isSystem()?"("+I18nRes.findValue(
												"_bpm.platform", "系统参数")+")":""));
							  node.put("pid",groupId);
							  node.put("pName",I18nRes.findValue(
										"_bpm.platform", groupName));
							  node.put("pro", jsonPro);
							  node.put("isHasSystem", appContextProperty.isSystem());
							  node.put("group", I18nRes.findValue(
										"_bpm.platform", groupName));
							  node.put("isGroup", false);
							  node.put("icon", nodeIcon);
							  tree.add(node);
						}
					}
				}
			}
		}
		ro.setData(tree);
		return ro.toString();

	}

	/**
	 * Renders the editor by property type: input and address as text inputs, textarea, select from
	 * JDBC connections, combox from the ref list, and password. cc.mail and unknown types get an
	 * empty wrapper div. A "disabled" action makes inputs read-only and selects disabled.
	 */
	private String getHtmlEditor(AppContextProperty appContextProperty,
			String appId) {
		StringBuilder htmlEditor = new StringBuilder();
		String disabled = "";
		String readOnly = "";
		if (appContextProperty != null) {
			if (appContextProperty.getAction().equals("disabled")) {
				disabled = "disabled";
				readOnly = "readOnly";
			}
			htmlEditor.append("<div class='prameUIDiv'>");
			if (appContextProperty.getType().equals("input")) {
				htmlEditor.append("<input  " + readOnly
						+ " id='htmlEditor' class='paramUIInput'  value='"
						+ Html.encodeForHTML(appContextProperty.getValue()) + "'  class=\"txt\"  "
						+ " />");
				htmlEditor.append("<a href=\"#\" onclick=\"popDialog('"
						+ readOnly
						+ "')\" class='paramUIZoom'><img  src=\"../commons/img/popup.png\"  awsui-qtip=\""
						+ I18nRes.findValue("_bpm.platform", "点击放大输入窗口")
						+ "\"  /></a>");
			} else if (appContextProperty.getType().equals("textarea")) {
				htmlEditor
						.append("<textarea " + readOnly + " class='paramUITextarea' id=\"htmlEditor\"  >"
								+ Html.encodeForHTML(appContextProperty
										.getValue()) + "</textarea>");
				htmlEditor
						.append("<a href=\"#\" onclick=\"popDialog('"
								+ readOnly + "')\" class='paramUIZoom'>"
								+ "<img  src=\"../commons/img/popup.png\" awsui-qtip=\""
								+ I18nRes.findValue("_bpm.platform", "点击放大输入窗口")
								+ "\" /></a>");
			} else if (appContextProperty.getType().equals("cc.mail")) {
				htmlEditor.append("");
			} else if (appContextProperty.getType().equals("select")) {
				htmlEditor.append(getCCDataBase(appContextProperty.getValue(),
						disabled));
			} else if (appContextProperty.getType().equals("combox")) {
				htmlEditor.append(getCombox(appContextProperty.getValue(),
						appContextProperty.getRef(), disabled));
			} else if (appContextProperty.getType().equals("password")) {
				// Stored passwords are Base64 text of AES output keyed by the MD5 digest of appId,
				// as written by modifyParam. If decryption fails, the stack trace is printed and
				// the stored text is shown instead.
				String value = appContextProperty.getValue();
				try {
					value = new String(AES.decrypt(Base64.decode(value
							.getBytes(Charset.forName("UTF-8"))), new MD5()
							.toDigest(appId)));

				} catch (Exception e) {
					e.printStackTrace();
				}

				htmlEditor
						.append("<input  "
								+ readOnly
								+ " type=\"password\"  id='htmlEditor' class='paramUIInput' value='"
								+ Html.encodeForHTML(value) + "'   class=\"txt\"  " + " />");
			} else if (appContextProperty.getType().equals("address")) {
				htmlEditor
						.append("<input  "
								+ readOnly+ " id='htmlEditor' class='paramUIInput'  value='"
								+ Html.encodeForHTML(appContextProperty.getValue()) + "'  class=\"txt\"  "
								+ " />");
				// The address type adds a script that turns #htmlEditor into an address picker
				// when the document is ready.
				htmlEditor
						.append("<script>"
								+ "$(document).ready(function(){ $('#htmlEditor').address(); });"
								+ "</script>");

			}
			htmlEditor.append("</div>");
		}
		return htmlEditor.toString();
	}

	/**
	 * Lists the JDBC-type connection models with a leading "please select" option and marks the
	 * one whose id equals databaseName. The edit link calls editCCJDBC.
	 */
	private String getCCDataBase(String databaseName, String disabled) {
		String sel = "";
		StringBuilder sBuilder = new StringBuilder("<select " + disabled
				+ " class='paramUISelect' id='htmlEditor' >");
		sBuilder.append("<option value=''>"
				+ I18nRes.findValue("_bpm.platform", "请选择") + "...</option>");
		Map<Integer, CCModel> ccModels = CCCache.getInstance().getListByType(
				"jdbc");
		// The models are read by Integer keys 0 to size-1, so keys outside that range are not
		// listed.
		for (int i = 0; i < ccModels.size(); i++) {
			CCModel ccModel = ccModels.get(i);
			if (databaseName.equals(ccModel.getId())) {
				sel = "selected";
			}
			sBuilder.append("<option " + sel + " value='" + ccModel.getId()
					+ "' >" + CCUtil.getName(ccModel) + "</option>");
			sel = "";
		}
		sBuilder.append("</select>");
		sBuilder.append("<a style=\"margin-left: 10px;\" href=\"\" onclick=\"editCCJDBC();return false;\">");
		sBuilder.append("<img src=\"../apps/_bpm.platform/img/model/comments.gif\" awsui-qtip=\""
				+ I18nRes.findValue("_bpm.platform", "编辑") + "\"></a>");
		return sBuilder.toString();

	}	

	/**
	 * Parses refVal as "label:value" entries separated by "|"; "\:" stands for a literal colon.
	 * Example: "A\:1:x|B" gives label "A:1" with value "x", then "B" with value "B". An empty or
	 * null refVal yields an empty select.
	 */
	private String getCombox(String value, String refVal, String disabled) {
		StringBuilder sBuilder = new StringBuilder("<select " + disabled
				+ " class='paramUISelect' id='htmlEditor' >");
		String[] refValArr = (refVal == null || refVal.length() <= 0) ? null
				: refVal.split("\\|");
		String sel = "";
		String optionLabel ="";
		String optionValue ="";
		String option = "";
		if (refValArr != null) {
			for (int i = 0; i < refValArr.length; i++) {
				option = refValArr[i];
				// "\:" is first swapped for "%" so that the first remaining colon splits label
				// from value. The "%" is then turned back into ":" in both halves.
				if(option.replace("\\:","%").indexOf(":")>-1){   
					  option = refValArr[i].replace("\\:","%");
					  optionLabel = option.substring(0, option.indexOf(":")).replace("%",":");
					  optionValue = option.substring(option.indexOf(":")+1).replace("%",":");
				}else{    
					  optionLabel = option;
					  optionValue = option;
				}
				if (value.equals(optionValue)) {
					sel = "selected";
				}
				sBuilder.append("<option value='" + optionValue + "' " + sel + ">"
						+ optionLabel + "</option>");
				sel = "";
			}
		}
		sBuilder.append("</select>");
		return sBuilder.toString();
	}

	/**
	 * Turns the stored <br> back into newlines, since modifyParam and addParam replace newlines
	 * with <br> before saving. A "disabled" action disables the textarea; descDisabled is always
	 * "".
	 */
	private String getHtmlDesc(AppContextProperty appContextProperty,
			String appId) {
		StringBuilder htmlEditor = new StringBuilder();
		String disabled = "";
		String descDisabled = "";
		if (appContextProperty != null) {
			if (appContextProperty.getAction().equals("disabled")) {
				disabled = "disabled";
			}
			htmlEditor
					.append("<textarea "+ disabled + " class='paramInfoDesc' "
							+ descDisabled
							+ "  id=\"htmlEditorDesc\">"
							+ (appContextProperty.getDesc() == null ? ""
									: appContextProperty.getDesc().replaceAll(
											"<br>", "\n")) + "</textarea>");
		}
		return htmlEditor.toString();
	}

	/**
	 * Returns true when none of the group's properties is visible. A group with no properties at
	 * all also counts as hidden.
	 */
	private boolean getGroupIsHidden(String groupName,List<AppContextProperty> appContextPropertyList){
	      boolean isHidden = true;
	      int groupNamePropertyCount = 0;
	      int count=0;
	      for(AppContextProperty appContextProperty:appContextPropertyList){
	    	  if(appContextProperty.getGroup().equals(groupName)){
	    		  groupNamePropertyCount++;
	    		  if(appContextProperty.getAction().equals("hidden")){
	    			  count++;
	    		  }
	    	  }
	      }
	      if((groupNamePropertyCount-count)>0){
	    	  isHidden = false; 
	      }
	      return isHidden;
	}
	
	
	
	/**
	 * 应用详情-消息记录页面，读取消息列表
	 * @param appId
	 * @param page
	 * @param isPage
	 * @param mesLevel
	 * @return JSON
	 */
	public String getAppManagerMessageByPage(String appId, int page,
			boolean isPage, String mesLevel) {
		// Lists notifications newest first, 50 per page with pages starting at 1; page 2 of 120
		// messages shows items 50 to 99. With isPage false every message is shown. Rendering marks
		// each shown message as read through getLiDiv. An unknown app gives empty HTML and
		// totalPage 0.
		ResponseObject ro = ResponseObject.newOkResponse();
		int maxPage = 50;
		AppContext app = AppsAPIManager.getInstance().getAppContext(appId);
		StringBuilder html = new StringBuilder();
		int totalPage = 0;
		if (app != null) {
			List<AppLogMsg> messageList = AMCUtil.getMessageListByApp(appId,
					mesLevel);
			Collections
					.sort(messageList, new AppComparator.MessageDateComparatorDESC());
			int total = messageList.size();
			int start = 0;
			int end = total;
			if (isPage) {
				start = (page - 1) * maxPage;
				end = page * maxPage;
				end = end > total ? total : end;
			}
			for (int i = start; i < end; i++) {
				AppLogMsg appLogBean = messageList.get(i);
				html.append("<tr>");
				html.append(getLiDiv(appLogBean));
				html.append("</tr>");
			}
			// Rounds up: 120 messages give 3 pages, 100 give 2 and 0 give 0.
			totalPage = messageList.size() % maxPage > 0 ? messageList.size()
					/ maxPage + 1 : messageList.size() / maxPage;
		}
		JSONObject json = new JSONObject();
		json.put("html", html.toString());
		json.put("totalPage", totalPage);
		ro.setData(json);
		return ro.toString();
	}

	/**
	 * The level picks the icon class: err gives error1, warn gives warn1, anything else info1. The
	 * read flag picks "read" or "unread".
	 */
	private String getLiDiv(AppLogMsg appLogBean) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		StringBuilder html = new StringBuilder();
		String css1 = "info1";
		String css2 = "unread";
		String level = appLogBean.getLevel();
		boolean isRead = appLogBean.isRead();
		if (level.equals("err")) {
			css1 = "error1";
		} else if (level.equals("warn")) {
			css1 = "warn1";
		}
		if (isRead) {
			css2 = "read";
		}
		// The message is marked read only after its style is chosen, so it is shown as unread once
		// and as read on later renders.
		isRead = true;
		appLogBean.setRead(isRead);
		html.append("<td align='center' style='width:5%;'><div  class='icon " + css1
				+ "'></div></td>");
		html.append("<td style='width:80%;'><div  class='ellipsis " + css2
				+ "' style='margin:5px;line-height:25px;' title='"
				+ I18nRes.findValue("_bpm.platform", appLogBean.getMsg()) + "' >"
				+ I18nRes.findValue("_bpm.platform", appLogBean.getMsg())
				+ "</div></td>");
		html.append("<td style='white-space: nowrap;' >"
				+ dateFormat.format(appLogBean.getTime()) + "</td>");
		// Newlines and tabs are replaced across the whole row HTML, message and tooltip included.
		return html.toString().replaceAll("\n", "<br>").replaceAll("\t", "&nbsp;&nbsp;");
	}

	/**
     * 应用依赖列表
	 * @param appId
	 * @return HTML table rows
     */
	private String getReverseDepend(String appId) {
		// One row per app that depends on this one. A non-ACTIVE dependent gets the "error" bar
		// class. With none, a single "无" row is returned.
		StringBuilder reverseDepend = new StringBuilder();
		List<AppContext> reverseDepandList = AMCUtil.getReverseDependApps(appId);
		if (reverseDepandList.size() > 0) {
			for (AppContext tApp : reverseDepandList) {
				String css = "normal";
				if (!tApp.getRuntimeState().equals("ACTIVE"))
					css = "error";
				reverseDepend.append("<tr>");
				reverseDepend
						.append("<td width='5px'><div class='bar " + css
								+ "' style='margin-top:0px;'></div></td><td class='list'>"
								+ tApp.getName() + "</td>");
				reverseDepend.append("</tr>");
			}
		} else {
			reverseDepend.append("<tr>");
			reverseDepend.append("<td width='5px'>"
					+ "</td><td class='list'>"
					+ I18nRes.findValue("_bpm.platform", "无") + "</td>");
			reverseDepend.append("</tr>");
		}
		return reverseDepend.toString();
	}

	/**
	 * Shows the declared dependency as "name(version)" with an error bar when it is not ACTIVE. No
	 * dependency, or a dependency that is not installed, gives a "无" row.
	 */
	private String getAppDepend(AppContext app) {
		StringBuilder appDepand = new StringBuilder();
		AppContext dependApp=null;
		AppContextDepend appDependContext = app.getDepend();
		if (appDependContext != null) {
			dependApp=AppsAPIManager.getInstance().getAppContext(appDependContext.getAppId());
			String css = "normal";
			if (dependApp != null) {
				if (!dependApp.getRuntimeState().equals("ACTIVE"))
					css = "error";
				if(dependApp!=null){
					appDepand.append("<tr>");
					appDepand
							.append("<td width='5px'><div class='bar " + css
									+ "' style='margin-top:0px;'></div></td><td class='list'>"
									+ dependApp.getName()+"("+ dependApp.getVersion()+")" + "</td>");
					appDepand.append("</tr>");	
				}
			} else {
				appDepand.append("<tr>");
				appDepand.append("<td width='5px'>"
						+ "</td><td class='list'>"
						+ I18nRes
								.findValue("_bpm.platform", "无") + "</td>");
				appDepand.append("</tr>");
			}
		} else {
			appDepand.append("<tr>");
			appDepand.append("<td width='5px'>"
					+ "</td><td class='list'>"
					+ I18nRes.findValue("_bpm.platform", "无")
					+ "</td>");
			appDepand.append("</tr>");
		}
		return appDepand.toString();
	}

	public String getApplicationManagementList() {
    // An empty sort key takes the default branch and keeps the query's own order.
    return getApplicationManagementListBySort("");
  }
  
  /**
   * Routes "filter" to the status filter and "sort" to the sorted list; any other operation
   * returns "".
   */
  public String getAppSortOrFilter(String opeType,String value){
	  if(opeType.equals("filter")){
		  return getApplicationManagementListFilterByFiled(value); 
	  }else if(opeType.equals("sort")){
	      return getApplicationManagementListBySort(value);
	  }else{
		  return "";
	  }
  }

	/**
	 * Sort "1" orders all apps by date, ascending. Sort "2" groups them as ACTIVE, STOPPED,
	 * FAILED, READY, OFFLINE, each group date-ascending, and leaves out apps in any other state.
	 * Other keys keep the query order. A query failure is printed and gives "".
	 */
	public String getApplicationManagementListBySort(String sortStr) {
		StringBuilder html = new StringBuilder();
		List<AppContext> appContexts = null;
		try {
			appContexts = AMCUtil.queryAllAppsList();
			if (sortStr.equals("1")) {//按添加时间排序
				Collections.sort(appContexts, new AppComparator.AppDateComparatorASC());
			} else if (sortStr.equals("2")) {//运行状态分组检索
				List<AppContext> startApps = new ArrayList<>();//已启动应用
				List<AppContext> stopApps = new ArrayList<>();//已停用应用
				List<AppContext> failedApps = new ArrayList<>();//出错应用
				List<AppContext> readyApps = new ArrayList<>();//就绪应用
				List<AppContext> offlineApps = new ArrayList<>();//离线应用
				for (AppContext appContext : appContexts) {
					if (appContext.getRuntimeState().equals("ACTIVE")) {
						startApps.add(appContext);
					} else if (appContext.getRuntimeState().equals("STOPPED")) {
						stopApps.add(appContext);
					} else if (appContext.getRuntimeState().equals("FAILED")) {
						failedApps.add(appContext);
					} else if (appContext.getRuntimeState().equals("READY")) {
						readyApps.add(appContext);
					} else if (appContext.getRuntimeState().equals("OFFLINE")) {
						offlineApps.add(appContext);
					}
				}
				Collections.sort(startApps, new AppComparator.AppDateComparatorASC()); 
				for (AppContext appContext : startApps) {
					html.append(getSingleAppHtml(appContext));
				}
				Collections.sort(stopApps, new AppComparator.AppDateComparatorASC());
				for (AppContext appContext : stopApps) {
					html.append(getSingleAppHtml(appContext));
				}
				Collections.sort(failedApps, new AppComparator.AppDateComparatorASC());
				for (AppContext appContext : failedApps) {
					html.append(getSingleAppHtml(appContext));
				}
				Collections.sort(readyApps, new AppComparator.AppDateComparatorASC());
				for (AppContext appContext : readyApps) {
					html.append(getSingleAppHtml(appContext));
				}
				Collections.sort(offlineApps, new AppComparator.AppDateComparatorASC());
				for (AppContext appContext : offlineApps) {
					html.append(getSingleAppHtml(appContext));
				}
				return html.toString();
			}
			for (AppContext appContext : appContexts) {
				html.append(getSingleAppHtml(appContext));
			}
		} catch (AppContainerException e) {
			e.printStackTrace();
		}
		return html.toString();
	}

	/**
	 * 按状态过滤应用列表
	 */
	public String getApplicationManagementListFilterByFiled(String filter) {

		// Filter "0" shows all apps; any other value is a runtime state passed to getFileterApp.
		// Rows still go through getSingleAppHtml's access check.
		StringBuilder html = new StringBuilder();
		List<AppContext> appContexts = AMCUtil.queryAllAppsList();
		List<AppContext> filterApps = appContexts;
		if (!filter.equals("0")) {
			filterApps = getFileterApp(appContexts, filter);
		}
		for (AppContext appContext : filterApps) {
			html.append(getSingleAppHtml(appContext));
		}
		return html.toString();
	}

	/**
	 * Keeps apps whose state equals type. For OFFLINE it also appends apps from
	 * AppDependencyHelper.queryOfflineApps that are not already in the list (by equals), so apps
	 * reported offline by dependency checks also appear.
	 */
	private List<AppContext> getFileterApp(List<AppContext> appContexts, String type) {
		List<AppContext> filterApps = new ArrayList<>();
		List<AppContext> startApps = new ArrayList<>();
		for (AppContext appContext : appContexts) {
			if (appContext.getRuntimeState().equals(type)) {
				startApps.add(appContext);
			}
		}
		List<AppContext> offlineList = new ArrayList<>();
		if (type.equals("OFFLINE")) {
			offlineList = AppDependencyHelper.queryOfflineApps();
		}
		filterApps.addAll(startApps);
		for (AppContext appContext : offlineList) {
			if (!startApps.contains(appContext))
				filterApps.add(appContext);
		}
		return filterApps;
	}

	/**
	 * 生成列表项的HTML代码
	 */
	public String getApplicationManagementTree() {
		// Uses AppsAPIManager.getInstalledApps() instead of AMCUtil.queryAllAppsList(), and
		// filters rows by access in getSingleAppHtml.
		StringBuilder html = new StringBuilder();
		List<AppContext> appContexts = AppsAPIManager.getInstance().getInstalledApps();
		for (AppContext appContext : appContexts) {
			html.append(getSingleAppHtml(appContext));
		}
		return html.toString();
	}

	/**
	 * Emits a row only for masters or for users with develop or management rights on the app. The
	 * row id is the raw appId, which getAppManagerOneRecod's caller can use to find the row again.
	 */
	public String getSingleAppHtml(AppContext appContext) {
		StringBuilder html = new StringBuilder();
		if (GradeSecurityUtil.isSuperMaster(getContext().getUID())
				|| GradeSecurityUtil.isSystemMaster(getContext().getUID())
				|| AMCAPIManager.isDevelopApp(appContext.getId(), getContext().getUID())
				|| AMCAPIManager.isManagementApp(appContext.getId(), getContext().getUID())) {
			html.append("<tr id='" + appContext.getId() + "'>");
			html.append(getSingleAppNoTrHtml(appContext));
			html.append("</tr>");
		}
		return html.toString();
	}

	/**
	 * Builds the list cells for one app: name, notification state, running time, status, and the
	 * operation buttons.
	 */
	public String getSingleAppNoTrHtml(AppContext appContext) {
		boolean isShow = false;
		StringBuilder html = new StringBuilder();
		String runTimeStatus = appContext.getRuntimeState();
		boolean isDepend = true;
		AppContextDepend appDependContext = appContext.getDepend();
		AppContext dependApp = null;
		// isDepend becomes false only when the declared dependency is installed and its version
		// fails isDependVersion. A dependency that is not installed counts as satisfied.
		if (appDependContext != null) {
			AppsAPIManager app = AppsAPIManager.getInstance();
			dependApp = app.getAppContext(appDependContext.getAppId());
			if (dependApp != null) {
				isDepend = appDependContext.isDependVersion(dependApp.getVersion());
			}
		}
		// STOPPED and FAILED status labels are shown in bold red; other states get the plain
		// localised label.
		if (runTimeStatus.equals("STOPPED") || runTimeStatus.equals("FAILED")) {
			runTimeStatus = "<font color='red'><b>" + I18nRes.findValue("_bpm.platform", AMCUtil.getAppRunTimeStatus(runTimeStatus)) + "</b></font>";
		} else {
			runTimeStatus = I18nRes.findValue("_bpm.platform", AMCUtil.getAppRunTimeStatus(runTimeStatus));
		}
		String img = AMCUtil.getListAppIcon(appContext.getId());

		// isShow uses OR here (store service enabled or a product id present), unlike the AND rule
		// for disAppStore on the overview tab.
		if (AppPlatformConfig.isAppStoreService() || !appContext.getProductId().equals("")) {
			isShow = true;
		}

		html.append("<td  class='list name'>" + img);
		html.append("<input type='hidden' value='" + appContext.getId() + "' name='appId'>");
		html.append("<div style='float:left;height: 41px;line-height: 41px;' >");
		// The name link carries index = appId with dots turned into hyphens, so "com.x.y" gives
		// "com-x-y". It also carries name="nouse" for non-ACTIVE apps and the localised name
		// shortened by getAppNewName to 22 characters.
		if (isDepend) {
			String noUse = "use";
			if (!appContext.getRuntimeState().equals("ACTIVE")) {
				noUse = "nouse";
			}
			String appNameI18N = I18nMetadataUtil.findValue(appContext.getId(),
					"APP_NAME_", appContext.getId(), getContext().getLanguage(),
					appContext.getName());
			html.append("<a class='app_name' name='" + noUse + "' href='#' style='text-decoration: none;' index='"
					+ appContext.getId().replaceAll("\\.", "-") + "' " + "title='" + appNameI18N + "(" + appContext.getId()
					+ ")' onclick='ApplicationManagement.showDetail(\"" + appContext.getId() + "\",\"" + toJsAttrString(appNameI18N) + "\",true," + isShow + ");return false;'>"
					+ AMCUtil.getAppNewName(appNameI18N, 22) + "</a>");
		} else {
			// On a version mismatch the name is plain text. Its tooltip names the dependency, its
			// installed version and the version range this app declares, and asks for an upgrade.
			String usetipString = I18nRes.findValue("_bpm.platform", "当前应用依赖的父应用") + "[" + I18nMetadataUtil.findValue(dependApp.getId(), "APP_NAME_", dependApp.getId(), getContext().getLanguage(), dependApp.getName()) + "]" + I18nRes.findValue("_bpm.platform", "已经升级至") + "[" + dependApp.getVersion() + "]"
					+ I18nRes.findValue("_bpm.platform", "而当前应用依赖") + "[" + I18nMetadataUtil.findValue(dependApp.getId(), "APP_NAME_", dependApp.getId(), getContext().getLanguage(), dependApp.getName()) + "]" + I18nRes.findValue("_bpm.platform", "的") + "["
					+ appDependContext.getVersions() + "]" + "," + I18nRes.findValue("_bpm.platform", "请升级当前应用以继续操作");

			html.append("<span name='nouse' index='" + appContext.getId().replaceAll("\\.", "-") + "' " + "title='"
					+ usetipString + "'>" + I18nRes.findValue("_bpm.platform", AMCUtil.getAppNewName(appContext.getName())) + "</span>");
		}
		html.append("</div>");
		html.append("</td>");

		html.append("<td  class='list state'>");
		if (isDepend) {
			html.append(AMCUtil.getAppNotificationCountHtml(appContext, "apppManager", isDepend));
		} else {
			String usetipString = I18nRes.findValue("_bpm.platform", "当前应用依赖的父应用") + "[" + I18nMetadataUtil.findValue(dependApp.getId(), "APP_NAME_", dependApp.getId(), getContext().getLanguage(), dependApp.getName()) + "]" + I18nRes.findValue("_bpm.platform", "已经升级至") + "["
					+ dependApp.getVersion() + "]" + I18nRes.findValue("_bpm.platform", "而当前应用依赖") + "[" + I18nMetadataUtil.findValue(dependApp.getId(), "APP_NAME_", dependApp.getId(), getContext().getLanguage(), dependApp.getName())
					+ "]" + I18nRes.findValue("_bpm.platform", "的") + "[" + appDependContext.getVersions() + "]" + "," + I18nRes.findValue("_bpm.platform", "请升级当前应用以继续操作");

			html.append("<span title='" + usetipString + "'>" + I18nRes.findValue("_bpm.platform", "依赖应用版本存在问题") + "</span>");
		}
		html.append("</td>");
		html.append("<td  class='list runtime'>");
		if (appContext.getStartTime() == null) {
			html.append("");
		} else {

			html.append(I18nRes.findValue("_bpm.platform", "已运行") + AMCUtil.getAppRunTime(appContext.getStartTime()));
		}

		html.append("</td>");
		html.append("<td  class='list runstate running'>");
		html.append(runTimeStatus);
		html.append("</td>");

		boolean isRepeat = AMCUtil.checkRepeat(appContext);
		if (isDepend) {
			html.append(AMCUtil.getOptButtonStatusByAppRumtimeStatus(appContext, true, getContext(), isRepeat));
		} else {
			// A version mismatch leaves only restore, which _bpm.platform does not get, and
			// uninstall.
			html.append("<td>");
			if (!appContext.getId().equals("_bpm.platform")) {
				html.append("<input type='button' class='button blue small' onclick='ApplicationManagement.openAppRestoreDialog(\""
						+ appContext.getId() + "\");'  " + "value='" + I18nRes.findValue("_bpm.platform", "还原") + "'/>");
			}
			html.append(AMCUtil.getUninstallButton(appContext, true, getContext(), isRepeat));
			html.append("</td>");
		}
		return html.toString();
	}

	/**
	 * 设置应用消息已读
	 */
	public String modifyLogToRead(String appId, boolean isRead, int page) {
		// Marks the messages on the given page (50 per page, newest first) with the isRead flag
		// and returns bare table HTML that starts with a header row.
		ResponseObject ro = ResponseObject.newOkResponse();
		AppContext app = AppsAPIManager.getInstance().getAppContext(appId);
		List<AppLogMsg> logs = app.getNotification();
		StringBuilder html = new StringBuilder();
		html.append(
				"<tr> <th width='5%'style='text-align: center;'>" + I18nRes.findValue("_bpm.platform", "类型") + "</th><th width='80%'>" + I18nRes.findValue("_bpm.platform", "消息内容") + "</th><th  width='15%'>"
						+ I18nRes.findValue("_bpm.platform", "记录时间") + "</th></tr>");
		Collections.sort(logs, new AppComparator.MessageDateComparatorDESC());
		int total = logs.size();
		int start = 0;
		int end = total;
		int totalPage = 0;
		start = (page - 1) * 50;
		end = page * 50;
		end = end > total ? total : end;
		for (int i = start; i < end; i++) {
			AppLogMsg appLogBean = logs.get(i);
			html.append("<tr>");
			// setRead(isRead) runs before getLiDiv, so the row's read or unread style shows the
			// value just requested.
			appLogBean.setRead(isRead);
			html.append(getLiDiv(appLogBean));
			html.append("</tr>");
		}
		totalPage = (logs.size() % 50 > 0) ? (logs.size() / 50 + 1) : logs.size() / 50;
		JSONObject json = new JSONObject();
		json.put("html", html.toString());
		json.put("totalPage", totalPage);
		ro.setData(json);
		return html.toString();
	}

	/**
	 * 修改已安装应用的配置参数值
	 * 
	 * @param appId
	 *            应用ID
	 * @param param
	 *            参数名称
	 * @param value
	 *            参数值
	 * @param group
	 *            参数组
	 */
	public String modifyParam(String appId, String param, String value, String group, String desc) {
		// Updates one property, matched by both group and name, then writes every property of the
		// app back to its manifest. Newlines in the description are stored as <br>, which
		// getHtmlDesc turns back into newlines. An unknown app returns an ok response with empty
		// data.
		desc = desc.replaceAll("\n", "<br>");
		ResponseObject ro = ResponseObject.newOkResponse();
		JSONObject info = new JSONObject();
		File appConfigFile = new File("../apps/install/" + appId + "/" + "manifest.xml");
		AppsAPIManager appsAPI = AppsAPIManager.getInstance();
		AppContext app = appsAPI.getAppContext(appId);
		if (app != null) {
			AppContextWrapper appWarp = null;
			Map<String, AppContextProperty> propertys = app.getProperty();
			Iterator it = propertys.values().iterator();
			while (it.hasNext()) {
				AppContextProperty property = (AppContextProperty) it.next();
				if (property.getGroup().equals(group) && property.getName().equals(param)) {
					AppContextWrapper appPropertyWra = AppContextWrapper.createAppContextProperty(property);
					// Non-empty passwords are stored encrypted with AES keyed by the MD5 digest of
					// appId, then Base64-encoded, which is the reverse of getHtmlEditor's
					// decryption. An empty password is stored as given. An encryption failure is
					// printed, and the plain value is saved.
					if (property.getType().equals("password")) {
						if (!UtilString.isEmpty(value)) {
							try {
								value = new String(Base64.encode(AES.encrypt(value.getBytes(Charset.forName("UTF-8")),
										new MD5().toDigest(appId))), Charset.forName("UTF-8"));
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}

					appPropertyWra.setValue(value);
					appPropertyWra.setPropertyDesc(desc);

				}
			}

			// All current properties, including the one just changed through the wrapper, are
			// collected for saveProperties, which writes the whole set.
			List<AppContextProperty> properties = new ArrayList<>();
			Iterator nit = app.getProperty().values().iterator();
			while (nit.hasNext()) {
				AppContextProperty property = (AppContextProperty) nit.next();
				properties.add(property);
			}
			try {
				AppsAPIManager.getInstance().saveProperties(appConfigFile, properties);
				info.put("status", "ok");
				ro.ok();
			} catch (Exception e) {
				info.put("status", "error");
				ro.err();
				ro.msg(e.getMessage());
				e.printStackTrace();
			}
			// Records the manifest's modification time on the app context after the save attempt.
			appWarp = AppContextWrapper.createWrapper(app);
			appWarp.setLastModified(appConfigFile.lastModified());
		}
		ro.setData(info);
		return ro.toString();
	}

	/**
	 * Deletes a property group or one named property from the manifest, then from the in-memory
	 * map. A non-empty group removes every property of that group; otherwise a non-empty name
	 * removes that single entry. An appId whose manifest resolves outside the install folder fails
	 * with "Invalid appId".
	 */
	public String removeParam(String appId, String group, String name) {
		File appConfigFile = new File("../apps/install/" + appId + "/" + "manifest.xml");
		ResponseObject ro = ResponseObject.newOkResponse();
		JSONObject info = new JSONObject();
		try {
			if (!isInInstallFolder(appConfigFile)) {
				throw new IllegalArgumentException("Invalid appId: " + appId);
			}
			AppsAPIManager.getInstance().delProperties(appConfigFile, group, name);
			AppsAPIManager appsM = AppsAPIManager.getInstance();
			AppContext app = appsM.getAppContext(appId);
			if (app != null) {
				AppContextWrapper wapp = AppContextWrapper.createWrapper(app);
				Map<String, AppContextProperty> properties = app.getProperty();
				if (!group.equals("")) {
					Iterator it = properties.values().iterator();
					while (it.hasNext()) {
						AppContextProperty property = (AppContextProperty) it.next();
						if (property != null) {
							if (property.getGroup().equals(group)) {
								properties.remove(property.getName());
							}
						}
					}
				} else {
					if (!name.equals("")) {
						properties.remove(name);
					}
				}
				wapp.setProperty(properties);
			}
			info.put("status", "ok");
			ro.ok();
		} catch (Exception e) {
			info.put("status", "error");
			ro.msg(e.getMessage());
			ro.err();
			e.printStackTrace();
		}
		ro.setData(info);
		return ro.toString();
	}

	/**
	 * Resolves both paths canonically and accepts only paths strictly inside ../apps/install/.
	 * appId "a" passes, while "../x" resolves to ../apps/x/manifest.xml and fails.
	 */
	private static boolean isInInstallFolder(File file) throws IOException {
		File base = new File("../apps/install/").getCanonicalFile();
		File target = file.getCanonicalFile();
		return target.toPath().startsWith(base.toPath()) && !target.equals(base);
	}

	/**
	 * Prepares the add or edit dialog. When paramName names an existing property, its fields are
	 * prefilled and the name becomes a fixed label plus hidden input; otherwise the name is an
	 * empty required text box.
	 */
	public String addParamPage(String appId, String paramName, String paramGroup) {
		Map<String, Object> macroLibraries = new HashMap<>();
		macroLibraries.put("sid", super.getContext().getSessionId());
		String name = "";
		String title = "";
		String group = "";
		String actionoption = "";
		String typeoption = "";
		String desc = "";
		String value = "";
		String referenceVal = "";
		boolean isSysem = false;
		String nameInput = "<span class='required'><input type=\"text\" class=\"awsui-textbox\" id=\"name\" value=\"\" name=\"name\"></span>";
		AppContext app = AppsAPIManager.getInstance().getAppContext(appId);
		AppContextProperty pro = app.getPropertyObj(paramName);
		if (pro != null) {
			if (pro.getName().length() > 0) {
				name = pro.getName();
				title = pro.getTitle();
				group = pro.getGroup();
				actionoption = pro.getAction();
				typeoption = pro.getType();
				desc = pro.getDesc() == null ? "" : pro.getDesc();
				value = pro.getValue();
				isSysem = pro.isSystem();
				referenceVal = pro.getRef();
				nameInput = "<label >" + name + "</label><input type=\"hidden\" class=\"awsui-textbox\" id=\"name\" value=\"" + name + "\" name=\"name\">";
			}
		}
		macroLibraries.put("name", name);
		macroLibraries.put("nameInput", nameInput);
		macroLibraries.put("title", title);
		macroLibraries.put("group", group);
		macroLibraries.put("actionoption", getActionOptionHtml(actionoption));
		macroLibraries.put("typeoption", getTypeOptionHtml(typeoption));
		macroLibraries.put("desc", desc);
		macroLibraries.put("value", value);
		macroLibraries.put("isSystem", isSysem);
		macroLibraries.put("referenceVal", referenceVal);
		return HtmlPageTemplate.merge("_bpm.platform", "console.admin.amc.appdevelop.addparam.htm", macroLibraries);
	}

    /**
     * Resolve the manifest file of an installed application, or null if the
     * resolved file lies outside the install directory.
     */
    private File getInstallManifestFile(String appId) {
        File baseDir = new File("../apps/install/");
        File file = new File(new StringBuilder("../apps/install/").append(appId).append("/").append("manifest.xml").toString());
        try {
            // The base path gets a trailing separator before the prefix test, so a sibling folder
            // such as "installer" does not count as inside "install". Failing to resolve either
            // path also yields null.
            String basePath = baseDir.getCanonicalPath() + File.separator;
            if (!file.getCanonicalPath().startsWith(basePath)) {
                return null;
            }
        } catch (IOException e) {
            return null;
        }
        return file;
    }

    /**
     * Build the HTML options for the property type select box,
     * marking the given option as selected.
     */
    private String getTypeOptionHtml(String typeoption) {
        // Option value "0" is the "please select" entry. An option is marked selected only when
        // typeoption equals its value exactly, so an unknown type leaves none selected.
        StringBuilder html = new StringBuilder();
        html.append(new StringBuilder("<option value='0'>")
                .append(I18nRes.findValue("_bpm.platform", "请选择")).append("...</option>").toString());

        if (typeoption.equals("input")) {
            html.append(new StringBuilder("<option selected value='input'>")
                    .append(I18nRes.findValue("_bpm.platform", "单行输入框")).append("</option>").toString());
        } else {
            html.append(new StringBuilder("<option  value='input'>")
                    .append(I18nRes.findValue("_bpm.platform", "单行输入框")).append("</option>").toString());
        }
        if (typeoption.equals("textarea")) {
            html.append(new StringBuilder("<option selected value='textarea'>")
                    .append(I18nRes.findValue("_bpm.platform", "多行输入框")).append("</option>").toString());
        } else {
            html.append(new StringBuilder("<option  value='textarea'>")
                    .append(I18nRes.findValue("_bpm.platform", "多行输入框")).append("</option>").toString());
        }
        if (typeoption.equals("combox")) {
            html.append(new StringBuilder("<option selected value='combox'>")
                    .append(I18nRes.findValue("_bpm.platform", "下拉列表框")).append("</option>").toString());
        } else {
            html.append(new StringBuilder("<option value='combox'>")
                    .append(I18nRes.findValue("_bpm.platform", "下拉列表框")).append("</option>").toString());
        }
        if (typeoption.equals("password")) {
            html.append(new StringBuilder("<option selected value='password'>")
                    .append(I18nRes.findValue("_bpm.platform", "密码输入框")).append("</option>").toString());
        } else {
            html.append(new StringBuilder("<option value='password'>")
                    .append(I18nRes.findValue("_bpm.platform", "密码输入框")).append("</option>").toString());
        }
        if (typeoption.equals("address")) {
            html.append(new StringBuilder("<option selected value='address'>")
                    .append(I18nRes.findValue("_bpm.platform", "地址簿")).append("</option>").toString());
        } else {
            html.append(new StringBuilder("<option value='address'>")
                    .append(I18nRes.findValue("_bpm.platform", "地址簿")).append("</option>").toString());
        }
        return html.toString();
    }

    /**
     * Build the HTML options for the property behaviour select box,
     * marking the given option as selected.
     */
    private String getActionOptionHtml(String actionoption) {
        // Same pattern for behaviour: "disabled" shows as read-only, "edit" as editable and
        // "hidden" as hidden; any other value leaves none selected.
        StringBuilder html = new StringBuilder();
        html.append(new StringBuilder("<option value='0'>")
                .append(I18nRes.findValue("_bpm.platform", "请选择")).append("...</option>").toString());

        if (actionoption.equals("disabled")) {
            html.append(new StringBuilder("<option selected value='disabled'>")
                    .append(I18nRes.findValue("_bpm.platform", "只读")).append("</option>").toString());
        } else {
            html.append(new StringBuilder("<option  value='disabled'>")
                    .append(I18nRes.findValue("_bpm.platform", "只读")).append("</option>").toString());
        }
        if (actionoption.equals("edit")) {
            html.append(new StringBuilder("<option selected value='edit'>")
                    .append(I18nRes.findValue("_bpm.platform", "编辑")).append("</option>").toString());
        } else {
            html.append(new StringBuilder("<option  value='edit'>")
                    .append(I18nRes.findValue("_bpm.platform", "编辑")).append("</option>").toString());
        }
        if (actionoption.equals("hidden")) {
            html.append(new StringBuilder("<option  selected value='hidden'>")
                    .append(I18nRes.findValue("_bpm.platform", "隐藏")).append("</option>").toString());
        } else {
            html.append(new StringBuilder("<option   value='hidden'>")
                    .append(I18nRes.findValue("_bpm.platform", "隐藏")).append("</option>").toString());
        }
        return html.toString();
    }

    /**
     * Add a property to the application context and persist all of the
     * application's properties to its manifest.
     */
    public String addParam(String appId, String propertyJson) {
        // Parses the property JSON (action, name, group, title, type, desc, referenceValue, value,
        // system), adds it to the app's property map, and saves every property to the manifest. An
        // empty payload, or a manifest path outside the install folder, returns a fail status with
        // a warning.
        ResponseObject ro = ResponseObject.newOkResponse();
        AppsAPIManager apm = AppsAPIManager.getInstance();
        AppContext app = apm.getAppContext(appId);

        JSONObject info = new JSONObject();

        // Newlines become <br> before parsing, so every string field, not only desc, is stored
        // with <br> in place of line breaks.
        propertyJson = propertyJson.replaceAll("\n", "<br>");

        if (!propertyJson.equals("")) {
            String action = "";
            String group = "";
            String name = "";
            String title = "";
            String type = "";
            String desc = "";
            String value = "";
            String referenceValue = "";
            boolean isSystem = false;

            if (propertyJson.equals("")) {
                propertyJson = "{}";
            }

            JSONObject json = JSONObject.parseObject(propertyJson);

            action = json.getString("action");
            name = json.getString("name");
            group = json.getString("group");
            title = json.getString("title");
            type = json.getString("type");

            desc = json.getString("desc");
            referenceValue = json.getString("referenceValue");
            value = json.getString("value");
            isSystem = json.getBoolean("system");

            AppContextProperty property = new AppContextPropertyImpl();
            AppContextWrapper wproperty = AppContextWrapper
                    .createAppContextProperty(property);
            wproperty.setAction(action);
            wproperty.setPropertyName(name);
            wproperty.setPropertyGroup(group);
            wproperty.setPropertyTitle(title);
            wproperty.setPropertyType(type);
            wproperty.setPropertyDesc(desc);
            wproperty.setValue(value);
            wproperty.setPropertySystem(isSystem);
            wproperty.setPropertyRef(referenceValue);
            File appConfigFile = getInstallManifestFile(appId);
            if (appConfigFile == null) {
                info.put("status", "fail");
                ro.msg(I18nRes.findValue("_bpm.platform", "获取参数信息失败"));
                ro.warn();
                ro.setData(info);
                return ro.toString();
            }
            try {
                if (app != null) {
                    AppContextWrapper wapp = AppContextWrapper
                            .createWrapper(app);
                    Map<String, AppContextProperty> properties = app
                            .getProperty();
                    // The map is keyed by name, so adding a name that already exists replaces that
                    // property. This is how edits from addParamPage are saved.
                    properties.put(name, property);
                    wapp.setProperty(properties);
                }
                List<AppContextProperty> properties = new ArrayList<AppContextProperty>();
                Iterator nit = app.getProperty().values().iterator();
                while (nit.hasNext()) {
                    AppContextProperty myproperty = (AppContextProperty) nit
                            .next();
                    properties.add(myproperty);
                }
                apm
                        .saveProperties(appConfigFile, properties);
                info.put("status", "ok");
                ro.ok();
            } catch (Exception e) {
                info.put("status", "fail");
                e.printStackTrace();
                ro.msg(e.getMessage());
                ro.warn();
            }

        } else {
            info.put("status", "fail");
            ro.msg(I18nRes.findValue("_bpm.platform", "获取参数信息失败"));
            ro.warn();
        }
        ro.setData(info);
        return ro.toString();
    }

    /**
     * Delete a navigation item (system / directory / function). Return
     * the operation state in the response.
     */
    public String delNavDeploy(String navId, String type) {
        // Deletes a navigation entry. A "system" is refused while it still has directories, and a
        // "directory" while it still has functions. Any other type probes the system, directory
        // and function caches in that order and deletes the first match without child checks. The
        // outcome is in data.state and the message; a delete count of 0 means failure.
        ResponseObject ro = ResponseObject.newOkResponse();
        JSONObject info = new JSONObject();
        if (type.equals("system")) {
            List<com.evvalio.bpms.commons.portal.navigation.model.NavigationDirectoryModel> list = NavigationDirectoryCache
                    .getListOfSystem(navId);
            if (list.size() > 0) {
                info.put("info", I18nRes.findValue("_bpm.platform", "该子系统下含有目录不可删除"));
                info.put("state", "fail");
                ro.warn();
                ro.msg(I18nRes.findValue("_bpm.platform", "该子系统下含有目录不可删除"));
            } else {
                try {
                    int r = 0;
                    r = NavigationDaoFactory.createNavigationSystem().delete(
                            navId);
                    if (r > 0) {
                        info.put("state", "ok");
                        ro.ok();
                        ro.msg(I18nRes.findValue("_bpm.platform", "删除成功"));
                    } else {
                        info.put("state", "fail");
                        ro.warn();
                        ro.msg(I18nRes.findValue("_bpm.platform", "删除失败"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    info.put("state", "fail");
                    ro.warn();
                    ro.msg(I18nRes.findValue("_bpm.platform", "删除失败"));
                }
            }
        } else if (type.equals("directory")) {
            List<com.evvalio.bpms.commons.portal.navigation.model.NavigationFunctionModel> list = NavigationFunctionCache
                    .getListOfDirectory(navId);
            if (list.size() > 0) {
                info.put("state", "fail");
                ro.warn();
                ro.msg(I18nRes.findValue("_bpm.platform", "该目录下含有功能不可删除"));
            } else {
                try {
                    int r = 0;
                    r = NavigationDaoFactory.createNavigationDirectory().delete(
                            navId);
                    if (r > 0) {
                        info.put("state", "ok");
                        ro.ok();
                        ro.msg(I18nRes.findValue("_bpm.platform", "删除成功"));
                    } else {
                        info.put("state", "fail");
                        ro.warn();
                        ro.msg(I18nRes.findValue("_bpm.platform", "删除失败"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            // The probes return early on the first cache hit, so an id found as a system is never
            // tried as a directory or function.
            NavigationSystemModel model = NavigationSystemCache.getModel(navId);

            if (model != null) {
                try {
                    int r = 0;
                    r = NavigationDaoFactory.createNavigationSystem().delete(
                            navId);
                    if (r > 0) {
                        info.put("state", "ok");
                        ro.ok();
                        ro.msg(I18nRes.findValue("_bpm.platform", "删除成功"));
                    } else {
                        info.put("state", "fail");
                        ro.warn();
                        ro.msg(I18nRes.findValue("_bpm.platform", "删除失败"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    info.put("state", "fail");
                    ro.err();
                    ro.msg(I18nRes.findValue("_bpm.platform", "删除失败"));
                }
                ro.setData(info);
                return ro.toString();
            }

            NavigationDirectoryModel directoryModel = NavigationDirectoryCache
                    .getModel(navId);

            if (directoryModel != null) {
                try {
                    int r = 0;
                    r = NavigationDaoFactory.createNavigationDirectory().delete(
                            navId);
                    if (r > 0) {
                        info.put("state", "ok");
                        info.put("info", I18nRes.findValue("_bpm.platform", "删除成功"));
                        ro.ok();
                        ro.msg(I18nRes.findValue("_bpm.platform", "删除成功"));
                    } else {
                        info.put("state", "fail");
                        info.put("info", I18nRes.findValue("_bpm.platform", "删除失败"));
                        ro.warn();
                        ro.msg(I18nRes.findValue("_bpm.platform", "删除失败"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    info.put("state", "fail");
                    info.put("info", I18nRes.findValue("_bpm.platform", "删除失败"));
                    ro.err();
                    ro.msg(I18nRes.findValue("_bpm.platform", "删除失败"));
                }
                ro.setData(info);
                return ro.toString();
            }

            NavigationFunctionModel functionModel = NavigationFunctionCache
                    .getModel(navId);

            if (functionModel != null) {
                int r = 0;
                try {
                    r = NavigationDaoFactory.createNavigationFunction().delete(
                            navId);
                    if (r > 0) {
                        info.put("state", "ok");
                        info.put("info", I18nRes.findValue("_bpm.platform", "删除成功"));
                        ro.ok();
                        ro.msg(I18nRes.findValue("_bpm.platform", "删除成功"));
                    } else {
                        info.put("state", "fail");
                        info.put("info", I18nRes.findValue("_bpm.platform", "删除失败"));
                        ro.warn();
                        ro.msg(I18nRes.findValue("_bpm.platform", "删除失败"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    info.put("state", "fail");
                    info.put("info", I18nRes.findValue("_bpm.platform", "删除失败"));
                    ro.err();
                    ro.msg(I18nRes.findValue("_bpm.platform", "删除失败"));
                }
                ro.setData(info);
                return ro.toString();
            }
        }
        ro.setData(info);
        return ro.toString();
    }

    /**
     * Deploy a navigation item (system / directory / function) defined in the
     * application manifest into the portal, granting the default menu
     * permission to the related resources.
     */
    public String deployNav(String appId, String appDeployId,
                            String deployType, String pid, String functionType) {
        // Deploys one manifest entry. deployType chooses the kind of navigation item to create.
        // functionType says whether appDeployId is looked up as a function, system or directory in
        // the manifest. A manifest outside the install folder fails at once.
        ResponseObject ro = ResponseObject.newOkResponse();
        JSONObject json = new JSONObject();

        File appConfigFile = getInstallManifestFile(appId);
        if (appConfigFile == null) {
            json.put("state", "fail");
            ro.warn();
            ro.setData(json);
            return ro.toString();
        }
        boolean isSuccess = true;
        if (deployType.equals("system")) {
            NavTpl nav = null;
            if (functionType.equals("function")) {
                nav = DeployUtil.getDeploymentFunctionById(appConfigFile,
                        appDeployId);
            }
            if (functionType.equals("system")) {
                nav = DeployUtil
                        .getDeploymentSystemById(appConfigFile, appDeployId);
            }
            if (nav != null) {
                // createNavSystem's non-empty return counts as success. If no manifest entry
                // matched, nothing is created and isSuccess stays true.
                isSuccess = !DeployUtil.createNavSystem(nav, appId).equals("");
            }
        } else if (deployType.equals("directory")) {
            NavTpl nav = null;
            if (functionType.equals("function")) {
                nav = DeployUtil.getDeploymentFunctionById(appConfigFile,
                        appDeployId);
            }
            if (functionType.equals("directory")) {
                nav = DeployUtil.getDeploymentDirectoryById(appConfigFile,
                        appDeployId);
            }
            // A directory needs a parent system id; with an empty pid nothing is created and the
            // call still reports ok.
            if (!pid.equals("")) {
                if (nav != null) {
                    isSuccess = !DeployUtil.createNavDirectory(nav, appId, pid)
                            .equals("");
                }
            }
        } else { // function
            DeploymentFunction deploymentFunction = DeployUtil
                    .getDeploymentFunctionById(appConfigFile, appDeployId);
            isSuccess = DeployUtil.createNavFucntion(deploymentFunction, appId,
                    pid);
            if (isSuccess) {
                // After a function is created, the same fixed menu permission id is granted to the
                // function, to its parent directory and to that directory's system. Each grant is
                // inserted only when isAccessMenuPermission reports it absent.
                PermissionListModel permissionListModel = new PermissionListModel();
                permissionListModel
                        .setPermissionId("ff6a0ce9-1a01-4091-b8c2-7eb3547b0c31");
                permissionListModel.setResourceId(appDeployId);
                permissionListModel.setResourceType("FunctionObject");
                if (!PermAPIManager.getInstance().isAccessMenuPermission(
                        "ff6a0ce9-1a01-4091-b8c2-7eb3547b0c31", appDeployId)) {
                    PermissionDaoFactory.createPermissionList().insert(
                            permissionListModel);
                }
                // The cached directory model is cast to its implementation to read the system id.
                // An unknown pid gives a null model and an empty systemId, so the system grant is
                // skipped.
                NavigationDirectoryModelImpl model = (NavigationDirectoryModelImpl) NavigationDirectoryCache
                        .getModel(pid);
                String systemId = model == null ? "" : model.getSystemId();
                // 添加默认目录的权限
                if (!UtilString.isEmpty(pid)) {
                    permissionListModel = new PermissionListModel();
                    permissionListModel
                            .setPermissionId("ff6a0ce9-1a01-4091-b8c2-7eb3547b0c31");
                    permissionListModel.setResourceId(pid);
                    permissionListModel.setResourceType("FunctionObject");
                    if (!PermAPIManager.getInstance().isAccessMenuPermission(
                            "ff6a0ce9-1a01-4091-b8c2-7eb3547b0c31", pid)) {
                        PermissionDaoFactory.createPermissionList().insert(
                                permissionListModel);
                    }
                }
                // 添加默认系统的权限
                if (!UtilString.isEmpty(systemId)) {
                    permissionListModel = new PermissionListModel();
                    permissionListModel
                            .setPermissionId("ff6a0ce9-1a01-4091-b8c2-7eb3547b0c31");
                    permissionListModel.setResourceId(systemId);
                    permissionListModel.setResourceType("FunctionObject");
                    if (!PermAPIManager.getInstance().isAccessMenuPermission(
                            "ff6a0ce9-1a01-4091-b8c2-7eb3547b0c31", systemId)) {
                        PermissionDaoFactory.createPermissionList().insert(
                                permissionListModel);
                    }
                }
            }
        }
        if (isSuccess) {
            json.put("state", "ok");
            ro.ok();
        } else {
            json.put("state", "fail");
            ro.warn();
        }
        ro.setData(json);
        return ro.toString();
    }

    /**
     * Set or clear the suspend flag of an application in its manifest
     * configuration file.
     */
    public String setAppSuspendVal(String appId, boolean suspend) {
        // Writes "suspend" = "true" or "false" into the app's manifest through saveKeyValue. The
        // response starts with a success message, which a failure replaces with the exception
        // text.
        File appConfigFile = AppsAPIManager.getInstance()
                .getAppManifestXMLFile(appId);
        Map<String, String> values = new HashMap<String, String>();
        values.put("suspend", String.valueOf(suspend));
        ResponseObject ro = ResponseObject.newOkResponse(I18nRes.findValue("_bpm.platform", "操作成功"));
        try {
            AppsAPIManager.getInstance().saveKeyValue(appConfigFile,
                    values);
        } catch (Exception e) {
            ro.err(ExceptionUtil.getMessage(e));
        }
        return ro.toString();
    }

    /**
     * Batch deploy all navigation items selected in the front end,
     * given as a JSON array of deploy descriptors.
     */
    public String deployAllNav(String deployDatas, String appId) {
        // deployData is a JSON array of objects with id, pid and type, such as the deployData
        // attributes getDeployTr writes. Each element's type is used as both deployType and
        // functionType, so {"id":"f1","pid":"d1","type":"function"} runs deployNav(appId, "f1",
        // "function", "d1", "function"). Per-item results are not collected, and the response is
        // always ok.
        ResponseObject ro = ResponseObject.newOkResponse();

        JSONArray arr = JSONArray.parseArray(deployDatas);
        if (arr.size() > 0) {
            for (int i = 0; i < arr.size(); i++) {
                JSONObject obj = arr.getJSONObject(i);
                String id = obj.getString("id");
                String deployType = obj.getString("type");
                String pid = obj.getString("pid");
                String functionType = obj.getString("type");
                deployNav(appId, id, deployType, pid, functionType);
            }
        }
        return ro.toString();
    }

}
