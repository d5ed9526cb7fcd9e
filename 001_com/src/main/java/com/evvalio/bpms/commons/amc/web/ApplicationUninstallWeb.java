/*
 * Builds the HTML for the app uninstall console and performs recovery or physical deletion of
 * uninstalled apps. getToBeUnInstalledHtml renders one table row for each app from
 * getUninstalledApps, with buttons that call Uninstall.recoveryApp and Uninstall.removeApp in the
 * page script. Each row is followed by a hidden versionType field. getDelAppInfo builds a warning
 * that lists the database statements, BO tables and dictionary keys that deletion removes.
 * recoveryApp and remvoeApp look the app up, call AppUninstaller, and return a ResponseObject
 * whose data holds a status field.
 */
package com.evvalio.bpms.commons.amc.web;

import com.evvalio.apps.lifecycle.AppUninstaller;
import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.db.DBScript;
import com.evvalio.bpms.bo.design.dao.BODaoFactory;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.commons.amc.util.AMCUtil;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AppContainerException;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * App卸载
 * 
 */
public class ApplicationUninstallWeb extends AMCWeb {
	public ApplicationUninstallWeb(UserContext me) {
		super(me);
	}

	/**
	 * The template in _bpm.platform receives only the session id, as the sid macro.
	 */
	public String getApplicationUninstallPage() {
		Map<String, Object> macroLibraries = new HashMap<>();
		macroLibraries.put("sid", this.getContext().getSessionId());
		return HtmlPageTemplate.merge("_bpm.platform",
				"console.admin.amc.appuninstall.htm", macroLibraries);
	}

	public static String getToBeUnInstalledHtml(UserContext uc) {
		StringBuilder html = new StringBuilder();
		List<AppContext> unInstallApps = AppsAPIManager.getInstance().getUninstalledApps();
		for (AppContext appContext : unInstallApps) {
			AppContext installApp = AMCUtil.getAppFromInstall(appContext);
			String mes = "";
			// Dots become underscores so the id can form element ids such as versionType_a_b.
			String id = appContext.getId().replaceAll("\\.", "_");
			String img64 = AppsAPIManager.getInstance().getIcon64URL(appContext.getId(), uc);
			// The warning text returned here is discarded.
			getDelAppInfo(appContext.getId());

			String recovery = "<input type='button' onclick='Uninstall.recoveryApp(\"" + appContext.getId()
					+ "\",\"" + AMCUtil.getAppNewName(appContext.getName(), 22)
					+ "\",\"" + img64
					+ "\",\"" + id + "\");return false;' class='awsui-btn awsui-btn-sm awsui-btn-blue' value='还原'/>";

			String input = "<input id='versionType_" + id + "' type='hidden'  value='-1'>";
			// versionType stays -1 unless the installed copy has a higher version, or the same
			// version with a higher build. In that case it becomes 1 and a red note is added; for
			// example, installed 2 build 5 against uninstalled 2 build 3 gives 1.
			if (installApp != null) {
				if (installApp.getVersion() > appContext.getVersion()) {
					mes = "<font color='red'>(低于已安装的版本)</font>&nbsp;";
					input = "<input id='versionType_" +
							id
							+ "' type='hidden'  value='1'>";
				} else if (installApp.getVersion() == appContext.getVersion()) {
					if (installApp.getBuildNo() > appContext.getBuildNo()) {
						mes = "<font color='red'>(低于已安装的版本)</font>&nbsp;";
						input = "<input id='versionType_" +
								id
								+ "' type='hidden' value='1'>";
					}
				}
			}
			String img = AMCUtil.getListAppIcon(appContext.getId(), true);
			html.append("<tr>");
			html.append("<td style='width: 60%;' >" + img + "<span title='" + appContext.getName() + "'>"
					+ AMCUtil.getAppNewName(appContext.getName(), 22) + "</span>");
			html.append("<br>");
			html.append("<span style='font-size:12px;'>" + appContext.getId() + "</span></td>");
			// The version cell shows version and build number joined by a dot.
			html.append("<td style='width:10%;white-space:normal;'>" + appContext.getVersion() + "."
					+ appContext.getBuildNo() + mes
					+ "</td>");
			SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");
			String time = "";
			// The install date is optional; without it the cell is empty.
			if (appContext.getInstallDate() != null) {
				time = sf.format(appContext.getInstallDate());
			}
			html.append("<td style='width:10%;'>" + time + "</td>");
			html.append("<td style='width:20%;' nowrap='nowrap'>" + recovery +
					"<input type='button' onclick='Uninstall.removeApp(\"" + appContext.getId()
					+ "\",\"" + appContext.getName()
					+ "\",\"" + img64
					+ "\")' class='awsui-btn awsui-btn-sm' value='彻底删除'/></td>");
			html.append("</tr>");
			// The hidden versionType input is appended after the closing row tag, one for each
			// app.
			html.append(input);
		}
		return html.toString();
	}

	public static String getDelAppInfo(String appId) {
		AppContext delApp = AppsAPIManager.getInstance().getAppContext(appId);
		StringBuilder info = new StringBuilder();
		List<String> list = DBScript.getInstance().getUninstallStatement(delApp);
		StringBuilder boInfos = new StringBuilder();
		// Each statement becomes a red bold line; a <br> goes before every line except the first.
		for (int i = 0; i < list.size(); i++) {
			String boInfo = list.get(i);
			boInfos.append("<font color=red><b>");
			if (i == 0) {
				boInfos.append(boInfo);
			} else {
				boInfos.append("<br>" + boInfo);
			}
			boInfos.append("</b></font>");
		}
		// Each section, including its heading, appears only when it has entries.
		if (!boInfos.toString().equals("")) {
			info.append("<b>将会执行如下不可逆操作:</b><br>");
			info.append(boInfos);
		}
		Map<String, BOModel> models = BODaoFactory.createBO().getInstanceByApp(delApp);
		if (!UtilString.isEmpty(models)) {
			// The <br> separator is added only when the statements section was written first.
			if (info.length() != 0) {
				info.append("<br>");
			}
			info.append("<b>将删除如下BO业务模型的物理表:</b><br>");
			List<BOModel> boModels = new ArrayList<>(models.values());
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < boModels.size(); i++) {
				BOModel model = boModels.get(i);
				String boInfo = model.getName() + "[" + model.getTitle() + "]";
				sb.append("<font color=red><b>");
				if (i == 0) {
					sb.append(boInfo);
				} else {
					sb.append("<br>" + boInfo);
				}
				sb.append("</b></font>");
			}
			info.append(sb);
		}

		// 基础数据字典中的数据信息
		if (SDK.getAppAPI().isActive("com.evvalio.apps.dict")) {
			Map<String, Object> params = new HashMap<>();
			params.put("appId", appId);
			ResponseObject ro = SDK.getAppAPI().callASLP(SDK.getAppAPI().getAppContext("_bpm.platform"),
					"aslp://com.evvalio.apps.dict/queryKVDict", params);
			if (ro.isOk() && ro.toJsonObject().containsKey("data")
					&& ro.toJsonObject().getJSONObject("data").containsKey("list")) {
				@SuppressWarnings("unchecked")
				List<Map<String, Object>> dictList = (List<Map<String, Object>>) (List<?>) ro.toJsonObject()
						.getJSONObject("data").getJSONArray("list");
				// The heading is written whenever the list is non-empty, but only entries whose
				// appId equals this app are printed under it.
				if (!dictList.isEmpty()) {
					info.append("<br/><br/><b>将删除如下基础字典的数据:</b><br>");
					for (Map<String, Object> dict : dictList) {
						if (dict.get("appId").equals(appId)) {
							info.append("<font color=red><b>" + dict.get("dictKey") + "</b></font><br/>");
						}
					}
				}
			}
		}
		return info.toString();
	}

	/**
	 * 还原App操作
	 * 
	 * @param appId
	 * @return
	 */
	public String recoveryApp(String appId) {
		ResponseObject ro = ResponseObject.newOkResponse();
		AppContext app = AppsAPIManager.getInstance().getAppContext(appId);
		JSONObject json = new JSONObject();
		// A missing app puts status fail and a message in the data, while the response itself
		// keeps the ok state set at its creation.
		if (app != null) {
			try {
				AppUninstaller.recovery(app);
				json.put("status", "ok");
				ro.ok();
			} catch (AppContainerException e) {
				json.put("status", "fail");
				ro.err();
				ro.msg(e.getMessage());
				e.printStackTrace();
			}
		} else {
			json.put("status", "fail");
			json.put("mes", "该App不存在");
		}
		ro.setData(json);
		return ro.toString();
	}

	/**
	 * 物理删除App
	 * 
	 * @param appId
	 * @return
	 */
	public String remvoeApp(String appId) {
		// Unlike recoveryApp, a missing app here marks the response warn, and a failure also puts
		// its message into the data under mes.
		ResponseObject ro = ResponseObject.newOkResponse();
		AppContext app = AppsAPIManager.getInstance().getAppContext(appId);
		JSONObject json = new JSONObject();
		if (app != null) {
			try {
				AppUninstaller.physicalDelete(app);
				json.put("status", "ok");
				ro.ok();
			} catch (AppContainerException e) {
				json.put("status", "fail");
				json.put("mes", e.getMessage());
				ro.err();
				ro.msg(e.getMessage());
				e.printStackTrace();
			}
		} else {
			json.put("status", "fail");
			json.put("mes", "该App不存在");
			ro.warn();
		}
		ro.setData(json);
		return ro.toString();
	}
}
