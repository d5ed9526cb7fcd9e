package com.evvalio.bpms.commons.amc.web;

import com.evvalio.apps.AppPlatformConfig;
import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.apps.lifecycle.log.AppLogMsg;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.AppContextDepend;
import com.evvalio.apps.resource.AppContextProperty;
import com.evvalio.apps.resource.AppContextWrapper;
import com.evvalio.apps.resource.AppDependencyHelper;
import com.evvalio.bpms.commons.amc.AMCAPIManager;
import com.evvalio.bpms.commons.amc.util.AMCUtil;
import com.evvalio.bpms.commons.amc.util.AppComparator;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.security.mgtgrade.util.GradeSecurityUtil;
import com.evvalio.bpms.util.AES;
import com.evvalio.bpms.util.Base64;
import com.evvalio.bpms.util.MD5;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AppContainerException;
import com.evvalio.i18n.I18nMetadataUtil;
import com.evvalio.i18n.I18nRes;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ApplicationManagementWeb extends AMCWeb {

	public String getApplicationManagementListBySort(String sortStr) {
		StringBuilder html = new StringBuilder();
		List<AppContext> appContexts = null;
		try {
			appContexts = AMCUtil.queryAllAppsList();
			// "1" sorts every app by add time, oldest first. "2" groups apps by runtime state. Any
			// other value keeps the order returned by the query.
			if (sortStr.equals("1")) {//按添加时间排序
				Collections.sort(appContexts, new AppComparator.AppDateComparatorASC());
			} else if (sortStr.equals("2")) {//运行状态分组检索
				List<AppContext> startApps = new ArrayList<>();//已启动应用
				List<AppContext> stopApps = new ArrayList<>();//已停用应用
				List<AppContext> failedApps = new ArrayList<>();//出错应用
				List<AppContext> readyApps = new ArrayList<>();//就绪应用
				List<AppContext> offlineApps = new ArrayList<>();//离线应用
				// Only the five listed states are kept. An app in any other state is left out of
				// the "2" listing.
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
				// Groups are emitted in the fixed order ACTIVE, STOPPED, FAILED, READY, OFFLINE,
				// each sorted by add time, oldest first.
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

		StringBuilder html = new StringBuilder();
		List<AppContext> appContexts = AMCUtil.queryAllAppsList();
		List<AppContext> filterApps = appContexts;
		// "0" means no filter; any other value is compared with the runtime state string.
		if (!filter.equals("0")) {
			filterApps = getFileterApp(appContexts, filter);
		}
		for (AppContext appContext : filterApps) {
			html.append(getSingleAppHtml(appContext));
		}
		return html.toString();
	}

	/**
	 * Keeps apps whose runtime state equals type. For OFFLINE it also adds the apps reported by
	 * AppDependencyHelper, skipping those already matched (compared with equals).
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
		StringBuilder html = new StringBuilder();
		List<AppContext> appContexts = AppsAPIManager.getInstance().getInstalledApps();
		for (AppContext appContext : appContexts) {
			html.append(getSingleAppHtml(appContext));
		}
		return html.toString();
	}

	/**
	 * Returns an empty string unless the current user is a super or system master, or a developer
	 * or manager of this app, so a listing shows only the rows the user may see.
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
	 * Builds the cells of one row without the enclosing tr, so a caller can refresh a row in
	 * place.
	 */
	public String getSingleAppNoTrHtml(AppContext appContext) {
		boolean isShow = false;
		StringBuilder html = new StringBuilder();
		String runTimeStatus = appContext.getRuntimeState();
		// Stays true when the app has no dependency or the depended-on app is not installed. It
		// becomes false only when that app is installed but its version is not accepted, so
		// dependApp is non-null in every !isDepend branch.
		boolean isDepend = true;
		AppContextDepend appDependContext = appContext.getDepend();
		AppContext dependApp = null;
		if (appDependContext != null) {
			AppsAPIManager app = AppsAPIManager.getInstance();
			dependApp = app.getAppContext(appDependContext.getAppId());
			if (dependApp != null) {
				isDepend = appDependContext.isDependVersion(dependApp.getVersion());
			}
		}
		// Stopped and failed apps are shown in bold red.
		if (runTimeStatus.equals("STOPPED") || runTimeStatus.equals("FAILED")) {
			runTimeStatus = "<font color='red'><b>" + I18nRes.findValue("_bpm.platform", AMCUtil.getAppRunTimeStatus(runTimeStatus)) + "</b></font>";
		} else {
			runTimeStatus = I18nRes.findValue("_bpm.platform", AMCUtil.getAppRunTimeStatus(runTimeStatus));
		}
		String img = AMCUtil.getListAppIcon(appContext.getId());

		// isShow is passed to showDetail. It is true when the app store service is on or the app
		// has a non-empty product id.
		if (AppPlatformConfig.isAppStoreService() || !appContext.getProductId().equals("")) {
			isShow = true;
		}

		html.append("<td  class='list name'>" + img);
		html.append("<input type='hidden' value='" + appContext.getId() + "' name='appId'>");
		html.append("<div style='float:left;height: 41px;line-height: 41px;' >");
		if (isDepend) {
			String noUse = "use";
			if (!appContext.getRuntimeState().equals("ACTIVE")) {
				noUse = "nouse";
			}
			String appNameI18N = I18nMetadataUtil.findValue(appContext.getId(),
					"APP_NAME_", appContext.getId(), getContext().getLanguage(),
					appContext.getName());
			// The index attribute carries the app id with dots replaced by hyphens, for example
			// "a.b.c" becomes "a-b-c".
			html.append("<a class='app_name' name='" + noUse + "' href='#' style='text-decoration: none;' index='"
					+ appContext.getId().replaceAll("\\.", "-") + "' " + "title='" + appNameI18N + "(" + appContext.getId()
					+ ")' onclick='ApplicationManagement.showDetail(\"" + appContext.getId() + "\",\"" + appNameI18N + "\",true," + isShow + ");return false;'>"
					+ AMCUtil.getAppNewName(appNameI18N, 22) + "</a>");
		} else {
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
		// Apps that have never started get an empty runtime cell.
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
			html.append("<td>");
			// The platform app itself never gets a restore button; only the uninstall button
			// follows.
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
		ResponseObject ro = ResponseObject.newOkResponse();
		AppContext app = AppsAPIManager.getInstance().getAppContext(appId);
		List<AppLogMsg> logs = app.getNotification();
		StringBuilder html = new StringBuilder();
		html.append(
				"<tr> <th width='5%'style='text-align: center;'>" + I18nRes.findValue("_bpm.platform", "类型") + "</th><th width='80%'>" + I18nRes.findValue("_bpm.platform", "消息内容") + "</th><th  width='15%'>"
						+ I18nRes.findValue("_bpm.platform", "记录时间") + "</th></tr>");
		// Newest messages come first, so page 1 holds the most recent 50.
		Collections.sort(logs, new AppComparator.MessageDateComparatorDESC());
		int total = logs.size();
		int start = 0;
		int end = total;
		int totalPage = 0;
		// Pages are 1-based with 50 rows each. With 120 messages and page 3, start is 100 and end
		// is 150, clamped to 120, so 20 rows are marked.
		start = (page - 1) * 50;
		end = page * 50;
		end = end > total ? total : end;
		for (int i = start; i < end; i++) {
			AppLogMsg appLogBean = logs.get(i);
			html.append("<tr>");
			appLogBean.setRead(isRead);
			html.append(getLiDiv(appLogBean));
			html.append("</tr>");
		}
		// Rounds up. 120 messages give 2 full pages plus a remainder, so 3; 100 give exactly 2.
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
		// Newlines in the description become <br> so they survive as line breaks in the HTML it is
		// shown in.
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
				// A property is matched on group and name together; the same name in another group
				// is left alone.
				if (property.getGroup().equals(group) && property.getName().equals(param)) {
					AppContextWrapper appPropertyWra = AppContextWrapper.createAppContextProperty(property);
					// Password values are stored as Base64 of AES ciphertext, keyed by the MD5
					// digest of appId, so the same appId is needed to read them back. An empty
					// value is stored unencrypted.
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

			// Every property of the app is written back, not only the changed one, because
			// saveProperties receives the full list.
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
			appWarp = AppContextWrapper.createWrapper(app);
			// Read after the save, so the timestamp reflects the file just written.
			appWarp.setLastModified(appConfigFile.lastModified());
		}
		ro.setData(info);
		return ro.toString();
	}

	public String removeParam(String appId, String group, String name) {
		File appConfigFile = new File("../apps/install/" + appId + "/" + "manifest.xml");
		ResponseObject ro = ResponseObject.newOkResponse();
		JSONObject info = new JSONObject();
		try {
			// The path check runs before anything is deleted, so an appId that climbs out of the
			// install folder leaves the file untouched and ends in the error response.
			if (!isInInstallFolder(appConfigFile)) {
				throw new IllegalArgumentException("Invalid appId: " + appId);
			}
			// The manifest on disk is changed first; the in-memory properties are only adjusted
			// once that call returns without throwing.
			AppsAPIManager.getInstance().delProperties(appConfigFile, group, name);
			AppsAPIManager appsM = AppsAPIManager.getInstance();
			AppContext app = appsM.getAppContext(appId);
			if (app != null) {
				AppContextWrapper wapp = AppContextWrapper.createWrapper(app);
				Map<String, AppContextProperty> properties = app.getProperty();
				// A non-empty group removes every property in that group and ignores name. With an
				// empty group, only the property keyed by name is removed. If both are empty, the
				// in-memory map is left as it is.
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
	 * Resolves both paths canonically, so ".." segments and symlinks are followed before
	 * comparing. Path.startsWith compares whole name elements, so a sibling such as
	 * "../apps/installX" does not count as inside. The base folder itself is also rejected. Both
	 * paths are relative to the process working directory.
	 */
	private static boolean isInInstallFolder(File file) throws IOException {
		File base = new File("../apps/install/").getCanonicalFile();
		File target = file.getCanonicalFile();
		return target.toPath().startsWith(base.toPath()) && !target.equals(base);
	}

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
			// A property with an empty name is treated as absent, so the page opens as a blank
			// form for a new parameter.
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
				// For an existing parameter the name is shown as a label and sent as a hidden
				// field, so it cannot be edited.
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

}
