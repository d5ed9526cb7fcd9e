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

/**
 * Builds the app management console page, its HTML fragments and the JSON responses for app
 * operations, all for the current user context.
 */
public class ApplicationManagementWeb extends AMCWeb {

	String rootPath = "../apps/_bpm.platform/img/amc/";
	String twoLevelRootPath = "../commons/img/";
	String ext = ".png";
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
		JSONObject itemStyle = new JSONObject();
		AppContext appContext = AppsAPIManager.getInstance().getAppContext(appId);
		String runTimeStatus = appContext.getRuntimeState();
		// A null state returns an object without a "color" key. ACTIVE gives grey, the listed
		// stopped or transitional states give red, and any other state gives yellow.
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
		Map<String, Object> macroLibraries = new HashMap<>();
		StringBuilder appStoreLink = new StringBuilder();

		// Config is initialised first so the app store name read below is available.
		AppPlatformConfig.initConfig();
		appStoreLink.append(new StringBuilder(
				" <input type=\"button\" onclick='ApplicationManagement.visitMoreInfo();'  class=\"awsui-btn awsui-btn-blue\" value=\"")
						.append(I18nRes.findValue("_bpm.platform", "浏览")).append(AppPlatformConfig.getAppStoreName())
						.append(I18nRes.findValue("_bpm.platform", "的更多信息")).append("\"/></a>").toString());
		// This button sits inside an HTML comment, so the browser does not render it.
		appStoreLink
				.append(new StringBuilder(
						" <!--input type=\"button\" onclick='ApplicationManagement.checkNewVersion();' class=\"awsui-btn awsui-btn-green\" value=\"")
								.append(I18nRes.findValue("_bpm.platform", "新版本检查")).append("\"/-->").toString());

		macroLibraries.put("sid", super.getContext().getSessionId());
		macroLibraries.put("appStoreLink", appStoreLink.toString());
		macroLibraries.put("filteroption", getFilterOption());
		macroLibraries.put("param", param);
		return HtmlPageTemplate.merge("_bpm.platform", "console.admin.amc.appmanagement.htm", macroLibraries);
	}

	public String getFilterOption() {
		StringBuilder option = new StringBuilder();
		// Option values are runtime state names used as filter keys, and the labels are localised.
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
		List<AppContext> apps = new ArrayList<>();
		ResponseObject ro = ResponseObject.newOkResponse();
		// If the query fails, apps stays empty, so appMes reports 0 installed and the response is
		// marked err. The html list is still built.
		try {
			apps = AMCUtil.queryAllAppsList();

		} catch (AppContainerException e) {
			ro.err();
			ro.msg(e.getMessage());
			System.err.print(e.getMessage());
		}
		JSONObject gridData = new JSONObject();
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
		ResponseObject ro = ResponseObject.newOkResponse();
		JSONObject gridData = new JSONObject();
		String html = getDeployTableListHtml(appId);
		// Only an exact match with this empty table markup swaps in the "no deployed menus"
		// message. Any change in spacing or attributes leaves the empty table in place.
		if (html.equals(
				"<table width='100%' heigth='100%' style=' border-bottom: solid 1px #DBD4D4;' cellspacing='0' cellpadding='0' id='innerTable1'></table>")) {
			html = new StringBuilder("<div style='width:100%; text-align:center;'>").append(
					I18nRes.findValue("_bpm.platform", "当前应用中没有部署功能菜单")).append(" </div>").toString();
		}
		String icon = AppsAPIManager.getInstance().getIcon64URL(appId, getContext());
		String appName = AppsAPIManager.getInstance().getAppContext(appId).getName();
		String deployAllHtm = new StringBuilder("<span id='deployAll' onclick=\"ApplicationManagement.deployAllMenu('")
				.append(appId).append("','").append(appName).append("','").append(icon)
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
		int suspendCount = 0;
		int sum = 0;
		for (AppContext appContext : apps) {
			// Super and system masters count every app as accessible. Other users count only apps
			// they develop or manage.
			if (GradeSecurityUtil.isSuperMaster(getContext().getUID())
					|| GradeSecurityUtil.isSystemMaster(getContext().getUID())
					|| AMCAPIManager.isDevelopApp(appContext.getId(), getContext().getUID())
					|| AMCAPIManager.isManagementApp(appContext.getId(), getContext().getUID())) {
				sum++;
			}
			// Only the exact state STOPPED counts as suspended; STOPPING does not.
			if (appContext.getRuntimeState().equals("STOPPED")) {
				suspendCount++;
			}
		}
		// 抬头
		String supendStr = new StringBuilder(
				String.valueOf(I18nRes.findValue("_bpm.platform", "已安装"))).append(apps.size())
						.append(I18nRes.findValue("_bpm.platform", "个")).toString();
		// The accessible count is shown only to non-master users with at least one accessible app.
		// For example, 10 installed, 3 accessible and 2 stopped gives "已安装10个，可访问3个，其中有2个暂停".
		if (!(GradeSecurityUtil.isSuperMaster(getContext().getUID())
				|| GradeSecurityUtil.isSystemMaster(getContext().getUID())) && sum > 0)
			supendStr = new StringBuilder(String.valueOf(supendStr)).append("，")
					.append(I18nRes.findValue("_bpm.platform", "可访问")).append(sum)
					.append(I18nRes.findValue("_bpm.platform", "个")).toString();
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
		ResponseObject ro = ResponseObject.newOkResponse();
		JSONObject result = new JSONObject();

		String error = "";
		AppsAPIManager instance = AppsAPIManager.getInstance();
		// Operation codes are "0" stop, "1" start, "2" restart and "3" uninstall. Any other code
		// does nothing and is reported as ok because error stays empty.
		if (opeType.equals("0")) {
			error = appreSuspend(appId, instance);
		} else if (opeType.equals("1")) {
			error = appStart(appId, instance);
		} else if (opeType.equals("2")) {
			error = appReStart(appId, instance);
		} else if (opeType.equals("3")) {
			error = appreUnInstall(appId, instance);
		}

		// An empty error gives status "ok". Any non-empty text gives status "fail" and a warn
		// response carrying that text.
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
		ResponseObject ro = ResponseObject.newOkResponse();
		JSONObject result = new JSONObject();
		AppContext app = AppsAPIManager.getInstance().getAppContext(appId);
		// The header text is recomputed from all installed apps so the counts stay in step with
		// the refreshed row.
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
		// The state is read before start() because start changes it. Schedule instances are
		// created only for apps that were READY beforehand.
		String state = app.getRuntimeState();
		instance.start(getContext(), app);
		if ("READY".equals(state)) {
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
		Map<String, String> unstallMesMap = instance.uninstall(instance.getAppContext(appId));
		// A result of "ok" for this appId means success. It is cleared to "" so
		// getAppOperateResult reports ok, and only then is the recommend record deleted. Any other
		// text is returned as the error message.
		if (unstallMesMap.size() > 0) {
			error = unstallMesMap.get(appId);
			if (error.equals("ok")) {
				error = "";
				RecommendAppDao recommendAppDao = new RecommendAppDao();
				recommendAppDao.deleteApp(appId);
			}

		}
		return error;

	}

}
