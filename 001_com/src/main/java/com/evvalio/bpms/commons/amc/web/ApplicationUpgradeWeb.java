/*
 * Builds the admin console's application-upgrade screen. The screen lists installed apps. It also
 * turns each uploaded ".app" package into a table row, checked against the installed version and
 * the platform dependency. It starts upgrades and returns progress and logs for polling.
 * getApplicationUpgradePage renders the page shell, and getToBeUpgradeHtml and getNoManifestHtml
 * produce its table rows. upgradeApp hands package file names to AppUpgrader.
 * getCompletionrateInfo reads the progress map and log that AppUpgrader and AppsLogger share.
 */
package com.evvalio.bpms.commons.amc.web;

import com.evvalio.apps.lifecycle.AppInstaller;
import com.evvalio.apps.lifecycle.AppUpgrader;
import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.apps.lifecycle.log.AppLogMsg;
import com.evvalio.apps.lifecycle.log.AppsLogger;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.AppContextDepend;
import com.evvalio.bpms.commons.amc.AMCAPIManager;
import com.evvalio.bpms.commons.amc.util.AMCUtil;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.security.high.HighSecurity;
import com.evvalio.bpms.commons.security.mgtgrade.util.GradeSecurityUtil;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilJson;
import com.evvalio.bpms.util.UtilString;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Instances serve the user in the UserContext passed to the constructor; the row-building methods
 * are static and take that context as a parameter instead.
 */
public class ApplicationUpgradeWeb extends AMCWeb {
	public ApplicationUpgradeWeb(UserContext me) {
		super(me);
	}

	/**
	 * Merges the page template with the session id, a JSON array of installed apps (appId,
	 * version, buildNo) and two optional button snippets.
	 */
	public String getApplicationUpgradePage() {
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		JSONArray appJsons = new JSONArray();
		List<AppContext> apps = AppsAPIManager.getInstance().getInstalledApps();
		for (AppContext app : apps) {
			JSONObject json = new JSONObject();
			json.put("appId", app.getId());
			json.put("version", app.getVersion());
			json.put("buildNo", app.getBuildNo());
			appJsons.add(json);
		}
		String upgradeAll = "<button class='awsui-btn awsui-btn-green' onclick='AppUpgrade.upgradeAll(true);return false;'>一键升级全部</button>";
		// The upgrade-all button is kept only for super masters; everyone else gets an empty
		// placeholder.
		if (!GradeSecurityUtil.isSuperMaster(getContext().getUID())) {
			upgradeAll = "";
		}
		String upgradeFormAppStore = "";
		// The app-store check button is offered only while HighSecurity is off, so the placeholder
		// stays empty in high-security mode.
		if (!HighSecurity.isON()) {
			upgradeFormAppStore = AMCUtil
					.getVisitStore(new StringBuilder("<button class='awsui-btn awsui-btn-blue' onclick='AppUpgrade.checkUpdate();return false;'>从").append(AMCUtil.getAppStoreName()).append("检查升级</button>").toString());
		}
		macroLibraries.put("sid", super.getContext().getSessionId());
		macroLibraries.put("upgradeFormAppStore", upgradeFormAppStore);
		macroLibraries.put("appsJson", appJsons);
		macroLibraries.put("upgradeAll", upgradeAll);
		return HtmlPageTemplate.merge("_bpm.platform", "console.admin.amc.appupgrade.htm", macroLibraries);
	}

	/**
	 * Walks the upload directory, newest-modified order as returned by AMCUtil, and writes two
	 * table rows per readable package: a summary row and a hidden log row. Files the user may not
	 * manage are skipped with no output.
	 */
	public static String getToBeUpgradeHtml(UserContext me) {
		StringBuilder html = new StringBuilder();

		String doInstallAppPath = AppInstaller.getUploadPath();
		File uploadDir = new File(doInstallAppPath);
		// Only names ending in ".app" pass this filter.
		File[] files = uploadDir.listFiles(new FileFilter() {
			public boolean accept(File pathname) {
				return pathname.getName().endsWith(".app");
			}
		});
		files = AMCUtil.getFileListOrderByLastModified(files);
		// Written into the index attribute of ready-state cells and advanced as rows are produced,
		// so it gives a running position for those rows.
		int rowIndex = 0;
		for (File zipFile : files) {

			if (!zipFile.isDirectory()) {
				String appId = "";
				JSONObject appMap = null;
				String appRId;
				File ff = new File(zipFile.getPath());
				String fileName = ff.getName();
				boolean isApp = true;
				if (fileName.endsWith(".app")) {
					// Strips the suffix to get the app id, e.g. "com.x.crm.app" becomes
					// "com.x.crm".
					appId = fileName.substring(0, fileName.lastIndexOf(".app"));// 应用的ID
				} else {
					appId = fileName;
					isApp = false;
				}
				// 判断是否是拥有权限的开发者
				if (!fileName.endsWith(".app")) {
					html.append(getNoManifestHtml(appId, ""));
					rowIndex++;
				} else if (GradeSecurityUtil.isSuperMaster(me.getUID()) || AMCAPIManager.isDevelopApp(appId, me.getUID()) || AMCAPIManager.isManagementApp(appId, me.getUID())) {
					String img = "";
					// DOM-safe id with dots replaced, e.g. "com.x.crm" becomes "com_x_crm". It
					// suffixes the state, button, log and expInfo/infomes element ids that the
					// page script targets.
					appRId = appId.replaceAll("\\.", "_");
					try {
						// Reads the package manifest as JSON. Any exception from here to the end
						// of the row drops to the catch, which emits a file-error row carrying the
						// exception message.
						appMap = AMCUtil.readZipFile(zipFile.getPath());
						AppContext app = AppsAPIManager.getInstance().getAppContext(appId);
						// Decides whether the package's version and buildNo should replace what is
						// installed.
						boolean isUpgrade = AppUpgrader.isUpgrade(appId, appMap.getDoubleValue("version"), appMap.getIntValue("buildNo"));
						// 判断平台版本
						boolean isEnvErr = false;
						String platformEnv = appMap.getString("env");
						String msg = "";
						// A package whose required platform version ("env") is not satisfied is
						// forced to non-upgradeable, with an explanatory message for the state
						// cell's tooltip.
						if (!AppContextDepend.isDependEnvVersion(platformEnv)) {
							msg = new StringBuilder("当前应用依赖平台版本[").append(platformEnv).append("]，需先升级平台").toString();
							isUpgrade = false;
							isEnvErr = true;
						}
						// Name and id are coloured red whenever the package will not be upgraded.
						String red = "";
						if (!isUpgrade) {
							red = "red";
						}
						html.append("<tr>");
						html.append("<td style='width: 43%' style='white-space:normal;' name='titleTd' >");
						html.append(img + "<span style='color:" + red + "' title='" + UtilJson.optString(appMap, "name") + "'  >" + AMCUtil.getAppNewName(UtilJson.optString(appMap, "name")) + "</span><br>"
								+ "<span style='color:" + red + ";font-size: 12px;'>" + UtilJson.optString(appMap, "appId") + "</span>");
						html.append("</td>");
						// Shows version and build joined by a dot, e.g. version 1.2 with buildNo
						// 35 displays "1.2.35".
						html.append("<td style='width: 6%'>" + UtilJson.optString(appMap, "version") + "." + appMap.getIntValue("buildNo") + "</td>");
						html.append("<td style='width: 10%'>" + UtilJson.optString(appMap, "releaseDate") + "</td>");
						String type = "&nbsp;产品";
						// 判断是产品还是私有应用
						try {
							appMap.getString("productId");
						} catch (Exception e) {
							type = "&nbsp;私有";
						}
						html.append("<td style='width: 7%'>" + type + "</td>");
						// Three mutually exclusive states: ready, with index and id so the script
						// can update it; dependency error, with the message as tooltip; or already
						// up to date, showing the installed version.build.
						if (isUpgrade) {
							html.append("<td style='width: 10%' index='" + rowIndex + "' name='state' id='" + appRId + "_state'>&nbsp;就绪</td>");
						} else if (isEnvErr) {// 如果是环境依赖，则显示提示
							html.append("<td style='width: 10%' name='state' title='" + msg + "'><font color='red'><b>&nbsp;版本依赖异常</b></font></td>");
						} else {
							html.append("<td style='width: 10%' name='state'><font color='red'><b>&nbsp;本地已最新(" + app.getVersion() + "." + app.getBuildNo() + ")</b></font></td>");
						}
						html.append("<td style='width:24%;' name='installTd'>");
						// Upgradeable packages get upgrade and give-up buttons plus a hidden log
						// icon. Others get only a give-up button keyed by appId and the
						// dotted-to-underscore id.
						if (isUpgrade) {
							html.append("<div style='float:left;height:30px;margin-top:10px; width:65px;' id='buttons_" + appRId + "'>");
							html.append("<input type='button'  id='i_" + appRId + "' appId='" + appId + "' class='awsui-btn awsui-btn-sm awsui-btn-blue' name='upgradeBtn' onclick='AppUpgrade.upgrade(\"" + appId
									+ "\",\"" + appRId + "\",false," + isApp + ")' value='升级'/>");
							html.append("</div>");
							html.append("<div style='float:left;margin-top:10px;'>");
							html.append("<input type='button' id='g_" + appRId + "' class='awsui-btn awsui-btn-sm awsui-btn-green' onclick='AppUpgrade.giveup(\"" + appId + "\",\"" + app.getName() + "\",\""
									+ AppsAPIManager.getInstance().getIcon64URL(appId, me) + "\")'  value='放弃'/>");
							html.append("</div>");
							html.append(
									"<div style='float:right;height:28px;' style='display:none;border-left: 1px solid #999999 ;margin: 1px;height: 36px;'>");
							html.append("<div id='log_" + appRId + "'  style='display:none;border-left: 1px solid #999999 ;margin: 1px;height: 36px;'>");
							html.append("<img src='../apps/_bpm.platform/img/amc/up32.png'  id='s_" + appRId
									+ "' style='cursor:pointer;width:24px;height:24px;margin:6px 5px 6px 7px;'  onclick='AppUpgrade.showLog(\"" + appRId + "\");return false;'   title='显示升级日志'/>");
							html.append("</div>");
							html.append("</div>");
						} else {
							html.append("<div style='float:left;'><input type='button'   id='g_" + appId.replaceAll("\\.", "_")
									+ "' class='awsui-btn awsui-btn-sm' onclick='AppUpgrade.giveup(\"" + appId + "\",\"" + appId.replaceAll("\\.", "_") + "\")'  value='放弃'/></div>");
						}
						html.append("</td>");
						html.append("</tr>");
						// A second, full-width row holds the hidden console panel that showLog and
						// progress polling fill through the infomes_ span.
						html.append("<tr>");
						html.append("<td colspan='6' style='border:0px;'>");
						html.append("<div id='expInfo_" + appRId
								+ "' style=\" display:none;border-width: 0 1px 1px 1px;border-style: solid;border-bottom-left-radius: 5px;border-bottom-right-radius: 5px;   left: 20px; height:210px; overflow:auto; font-family:'Courier New'; font-size:12px; background-color:#000; background-image:none; line-height:normal;white-space:nowrap\">");
						html.append("<span style=\"color:#0F0;\" id='infomes_" + appRId + "'>");
						html.append("</span>");
						html.append("</div>");
						html.append("</td>");
						html.append("</tr>");
					} catch (Exception e) {
						html.append(getNoManifestHtml(appId, e.getMessage()));
						rowIndex++;
					}
					rowIndex++;
				}

			}

		}
		return html.toString();
	}

	/**
	 * Emits a six-column error row matching the normal row's layout. An empty message falls back
	 * to the "unrecognised file format" text.
	 */
	public static String getNoManifestHtml(String appId, String mes) {
		StringBuilder noManifestHtml = new StringBuilder();
		String str = "不被识别的文件格式";
		if (!"".equals(mes)) {
			str = mes;
		}
		noManifestHtml.append("<tr>");
		noManifestHtml.append("<td style='width: 43%;white-space:normal;' name='titleTd' ><span>" + str + "</span><br><span style='font-size: 12px;'>" + appId + "</span></td>");
		noManifestHtml.append("<td style='width: 6%' >N/A</td>");
		noManifestHtml.append("<td style='width: 10%' >N/A</td>");
		noManifestHtml.append("<td style='width: 7%' >N/A</td></td>");
		noManifestHtml.append("<td style='width: 10%'  name='state'>文件错误</td>");
		noManifestHtml.append("<td style='width:24%;' name='installTd'><div style='float:left;padding-left:65px;'>"
				+ "<input type='button'   id='g_" + appId.replaceAll("\\.", "_") + "' class='awsui-btn awsui-btn-sm' onclick='AppUpgrade.giveup(\"" + appId + "\",\"" + appId.replaceAll("\\.", "_") + "\")'  value='放弃'/>"
				+ "</div></td>");
		noManifestHtml.append("</tr>");
		return noManifestHtml.toString();
	}

	/**
	 * 获取完成率
	 */
	public String getCompletionrateInfo(String appId) {
		// Polled for upgrade progress. Percent defaults to 0 when the app has no entry in the
		// shared map.
		ResponseObject ro = ResponseObject.newOkResponse();
		StringBuilder log = new StringBuilder();
		JSONObject info = new JSONObject();
		int percent = 0;
		if (AppUpgrader.percentMap.get(appId) != null) {
			percent = AppUpgrader.percentMap.get(appId);
		}
		// 获取日志
		List<AppLogMsg> logs = AppsLogger.getLogs(appId);
		// 过滤信息
		try {
			// An exception while formatting entries is swallowed, so whatever log text was built
			// before it is still returned.
			for (AppLogMsg appLogBean : logs) {
				if (appLogBean.getMsg() != null) {
					log.append(getLogInfo(appLogBean));
				}
			}
		} catch (Exception e) {

		}
		String newLog = log.toString();
		// With no log text yet, a loading placeholder is sent instead of an empty string.
		if (newLog.equals("")) {
			newLog = "数据加载中...";
		}
		info.put("log", newLog);
		info.put("percent", percent);
		// After a 100 is reported, the shared entry is reset to 0, so the next poll for that app
		// starts from zero rather than repeating completion.
		if (AppUpgrader.percentMap.get(appId) != null) {
			percent = AppUpgrader.percentMap.get(appId);
			if (percent == 100) {
				AppUpgrader.percentMap.put(appId, 0);
			}
		}
		ro.setData(info);
		return ro.toDataString();
	}

	/**
	 * 获取日志信息
	 */
	private String getLogInfo(AppLogMsg appLogBean) {
		// Formats one log entry as an HTML line. "err" is red, "warn" is yellow and any other
		// level is plain info, each stamped with the entry's time.
		SimpleDateFormat smp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		StringBuilder log = new StringBuilder();
		if (appLogBean.getLevel().equals("err")) {
			log.append("<font style='color:red'>错误:[" + smp.format(appLogBean.getTime()) + "]" + appLogBean.getMsg() + "</font><br>");
		} else if (appLogBean.getLevel().equals("warn")) {
			log.append("<font style='color:yellow'>警告:[" + smp.format(appLogBean.getTime()) + "]" + appLogBean.getMsg() + "</font><br>");
		} else {
			log.append("信息:[" + smp.format(appLogBean.getTime()) + "]" + appLogBean.getMsg() + "<br>");
		}
		return log.toString();
	}

	/**
	 * app升级
	 */
	public String upgradeApp(String mappId) {
		// Takes a comma-separated id list and returns the upgrader's result for it as the info
		// field.
		ResponseObject ro = ResponseObject.newOkResponse();
		Map<String, String> upgradeApp = new HashMap<String, String>();
		try {
			List<String> ids = new UtilString(mappId).split(",");
			List<String> newApps = new ArrayList<String>();
			for (int i = 0; i < ids.size(); i++) {
				String appId = ids.get(i);
				// Blank entries are skipped and the rest are trimmed and given the package suffix,
				// e.g. "a.b, c.d" becomes ["a.b.app", "c.d.app"].
				if (appId == null || appId.trim().length() <= 0) {
					continue;
				}
				newApps.add(appId.trim() + ".app");
			}
			upgradeApp = AppUpgrader.upgrade(newApps);
		} catch (Exception e) {
			// If the upgrade call fails, the map stays empty and info is returned as an empty
			// string.
			System.err.println(e.getMessage());
		}
		String str = "";
		try {
			// The result is looked up by the raw input string first. If that entry is missing,
			// toString throws and the catch retries with the trimmed key.
			if (upgradeApp.size() > 0) {
				str = upgradeApp.get(mappId).toString();
			}
		} catch (Exception ex) {
			if (upgradeApp.size() > 0 && upgradeApp.get(mappId.trim()) != null) {
				str = upgradeApp.get(mappId.trim()).toString();
			}
		}
		JSONObject js = new JSONObject();
		js.put("info", str);
		ro.setData(js);
		return ro.toDataString();
	}
}
