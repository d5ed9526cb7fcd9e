/*
 * Backs the console's install screen for .app packages in AppInstaller's upload folder.
 * getToBeInstalledHtml renders one row per package, taking the app id from the file name; its
 * buttons call installApp and appGiveUp with that id. installApp installs through AppInstaller and
 * then starts the app. getCompletionrateInfo reports whether the app is installed, with the
 * messages AppsLogger and AppInstaller.deployMessageMap hold for it.
 */
package com.evvalio.bpms.commons.amc.web;

import com.evvalio.apps.lifecycle.AppInstaller;
import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.apps.lifecycle.log.AppLogMsg;
import com.evvalio.apps.lifecycle.log.AppsLogger;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.AppContextDepend;
import com.evvalio.bpms.commons.amc.util.AMCUtil;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.Html;
import com.evvalio.bpms.util.UtilJson;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Installing app packages (.app) uploaded to the upload folder.
 */
public class ApplicationInstallWeb extends AMCWeb {

	public ApplicationInstallWeb(UserContext me) {
		super(me);
	}

	public String getApplicationInstallPage() {
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("sid", getContext().getSessionId());
		// the folder on the server the packages are put into, as the administrator finds it there
		macroLibraries.put("uploadPath", new File(AppInstaller.getUploadPath()).getAbsoluteFile().toPath().normalize().toString());
		return HtmlPageTemplate.merge("_bpm.platform", "console.admin.amc.appinstall.htm", macroLibraries);
	}

	private static File[] packages() {
		// listFiles gives null for a missing or unreadable folder, which becomes an empty array;
		// otherwise AMCUtil orders the files by last change.
		File[] files = new File(AppInstaller.getUploadPath()).listFiles((dir, name) -> name.endsWith(".app"));
		return files == null ? new File[0] : AMCUtil.getFileListOrderByLastModified(files);
	}

	/**
	 * One table row per uploaded package that can be installed, with its install and give up
	 * buttons; a package that cannot be read shows why.
	 */
	public static String getToBeInstalledHtml(UserContext me) {
		StringBuilder html = new StringBuilder();
		for (File pkg : packages()) {
			String fileName = pkg.getName();
			// The app id is the file name without .app, so a.b.c.app gives a.b.c; the element ids
			// replace the dots, giving a_b_c.
			String appId = fileName.substring(0, fileName.length() - ".app".length());
			String rid = appId.replaceAll("\\.", "_");
			JSONObject app;
			try {
				app = AMCUtil.readZipFile(pkg.getPath());
			} catch (Exception e) {
				// A package whose manifest cannot be read still gets a row, built by
				// ApplicationUpgradeWeb with the exception message.
				html.append(ApplicationUpgradeWeb.getNoManifestHtml(appId, e.getMessage()));
				continue;
			}
			// The manifest is read before isInstall is asked. An unreadable package therefore
			// always shows its error, while a readable one that isInstall rejects gets no row.
			if (!AppInstaller.isInstall(appId)) {
				continue;
			}
			String env = app.getString("env");
			// When the env platform version is not met, the row shows a red dependency state and
			// offers only the give-up button.
			boolean envOk = AppContextDepend.isDependEnvVersion(env);
			html.append("<tr>");
			html.append("<td style='width: 43%;white-space:normal;' name='titleTd'><span title='").append(Html.escape(UtilJson.optString(app, "name"))).append("'>")
					.append(Html.escape(AMCUtil.getAppNewName(UtilJson.optString(app, "name")))).append("</span><br><span style='font-size: 12px;'>").append(Html.escape(appId)).append("</span></td>");
			// fastjson's getIntValue gives 0 for a missing buildNo, so the cell reads, for
			// instance, 1.0.0.
			html.append("<td style='width: 6%'>").append(UtilJson.optString(app, "version")).append(".").append(app.getIntValue("buildNo")).append("</td>");
			html.append("<td style='width: 10%'>").append(Html.escape(UtilJson.optString(app, "releaseDate"))).append("</td>");
			html.append("<td style='width: 7%'>").append(UtilJson.optString(app, "productId").length() > 0 ? "&nbsp;产品" : "&nbsp;私有").append("</td>");
			if (envOk) {
				html.append("<td style='width: 10%' name='state' id='").append(rid).append("_state'>&nbsp;就绪</td>");
			} else {
				html.append("<td style='width: 10%' name='state' title='当前应用依赖平台版本[").append(Html.escape(env)).append("]，需先升级平台'><font color='red'><b>&nbsp;版本依赖异常</b></font></td>");
			}
			html.append("<td style='width:24%;' name='installTd'>");
			if (envOk) {
				html.append("<input type='button' id='i_").append(rid).append("' class='awsui-btn awsui-btn-sm awsui-btn-blue' name='installBtn' onclick='AppInstall.install(\"").append(appId).append("\",\"").append(rid).append("\")' value='安装'/>");
			}
			html.append("<input type='button' id='g_").append(rid).append("' class='awsui-btn awsui-btn-sm' onclick='AppInstall.giveup(\"").append(appId).append("\",\"").append(rid).append("\")' value='放弃'/>");
			html.append("</td></tr>");
		}
		return html.toString();
	}

	/**
	 * Removes an uploaded package that is not to be installed.
	 */
	public String appGiveUp(String appId) {
		File pkg = new File(AppInstaller.getUploadPath(), appId + ".app");
		try {
			// The package's canonical parent must be the upload folder itself. An id that resolves
			// elsewhere, such as one holding ../ or a separator, is answered as a missing package,
			// and nothing is deleted.
			if (!pkg.getCanonicalFile().getParentFile().equals(new File(AppInstaller.getUploadPath()).getCanonicalFile())) {
				return ResponseObject.newErrResponse("安装包不存在").toString();
			}
		} catch (java.io.IOException e) {
			return ResponseObject.newErrResponse(e.getMessage()).toString();
		}
		if (!pkg.exists()) {
			return ResponseObject.newErrResponse("安装包不存在").toString();
		}
		if (!pkg.delete()) {
			return ResponseObject.newErrResponse("安装包删除失败").toString();
		}
		return ResponseObject.newOkResponse("已放弃安装").toString();
	}

	/**
	 * Installs an uploaded package and starts the app.
	 */
	public String installApp(String appId) {
		// Old messages are cleared first, so the log getCompletionrateInfo returns covers this
		// install only.
		AppsLogger.clearLogs(appId);
		List<String> files = new ArrayList<String>();
		files.add(appId + ".app");
		Map<String, String> result = AppInstaller.install(files);
		// install answers per app id; "ok" means success, and any other value is the failure text
		// passed back.
		String msg = result.get(appId);
		JSONObject data = new JSONObject();
		if ("ok".equals(msg)) {
			AppContext app = AppsAPIManager.getInstance().getAppContext(appId);
			// On success the app is started at once, and its runtime state after start is
			// returned.
			AppsAPIManager.getInstance().start(getContext(), app);
			data.put("status", "ok");
			data.put("state", app.getRuntimeState());
			ResponseObject ro = ResponseObject.newOkResponse("安装完成");
			ro.setData(data);
			return ro.toString();
		}
		data.put("status", "fail");
		data.put("info", msg);
		ResponseObject ro = ResponseObject.newErrResponse(msg);
		ro.setData(data);
		return ro.toString();
	}

	/**
	 * The log of the install of an app; log "1" asks for the messages too, not only whether the
	 * app is installed.
	 */
	public String getCompletionrateInfo(String appId, String log) {
		ResponseObject ro = ResponseObject.newOkResponse();
		JSONObject info = new JSONObject();
		boolean installed = AppsAPIManager.getInstance().isInstalled(appId);
		// There is no partial progress: percent is 100 once the app is installed and 0 before.
		info.put("percent", installed ? 100 : 0);
		// Both "1" and "true" ask for the log; any other value returns only percent.
		if ("1".equals(log) || "true".equals(log)) {
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			StringBuilder sb = new StringBuilder();
			for (AppLogMsg m : AppsLogger.getLogs(appId)) {
				// Level err gets a red error label and warn a yellow one; any other level shows as
				// information.
				sb.append(m.getLevel().equals("err") ? "<font style='color:red'>错误:[" : m.getLevel().equals("warn") ? "<font style='color:yellow'>警告:[" : "<font>信息:[").append(f.format(m.getTime())).append("]")
						.append(Html.escape(m.getMsg())).append("</font><br>");
			}
			String deploy = AppInstaller.deployMessageMap.get(appId);
			if (deploy != null) {
				sb.append(Html.escape(deploy)).append("<br>");
			}
			// An empty log is sent as a loading text rather than an empty string.
			info.put("log", sb.length() == 0 ? "数据加载中..." : sb.toString());
		}
		ro.setData(info);
		return ro.toDataString();
	}
}
