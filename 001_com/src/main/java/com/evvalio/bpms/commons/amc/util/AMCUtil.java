/*
 * Builds the application management console's display pieces and runs its create, save and deploy
 * operations for installed apps. Status and log helpers read AppContext objects from
 * AppsAPIManager and turn runtime state codes and AppLogMsg lists into labels, counts and HTML or
 * JavaScript snippets for the console. readZipFile and the file-sorting helpers read .app packages
 * on disk. createApp and saveApp write manifest.xml and mobile-profile.xml through AppsAPIManager,
 * ManifestXML and ProfileXML, then register the app or update the in-memory AppContext through
 * AppContextWrapper. deployApp and saveDeployInfo keep navigation menus and the manifest's
 * deployment section in step, and addPermissionForAdminGroup grants the fixed admin permission on
 * each menu they touch.
 */
package com.evvalio.bpms.commons.amc.util;

import com.evvalio.apps.AppPlatformConfig;
import com.evvalio.apps.lifecycle.AppInstaller;
import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.apps.lifecycle.log.AppLogMsg;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.AppContextDepend;
import com.evvalio.apps.resource.AppContextRequire;
import com.evvalio.apps.resource.AppContextRequireImpl;
import com.evvalio.apps.resource.AppContextWrapper;
import com.evvalio.apps.resource.AppDependencyHelper;
import com.evvalio.apps.resource.AppNaming;
import com.evvalio.apps.resource.AppTeam;
import com.evvalio.apps.resource.AppsResource;
import com.evvalio.apps.resource.ManifestXML;
import com.evvalio.apps.resource.deployment.DeploymentDirectory;
import com.evvalio.apps.resource.deployment.DeploymentFunction;
import com.evvalio.apps.resource.deployment.DeploymentSystem;
import com.evvalio.bpms.bpmn.modeler.util.Base64Util;
import com.evvalio.bpms.commons.amc.AMCAPIManager;
import com.evvalio.bpms.commons.amc.web.ApplicationInstallWeb;
import com.evvalio.bpms.commons.amc.web.ApplicationUninstallWeb;
import com.evvalio.bpms.commons.amc.web.ApplicationUpgradeWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.portal.navigation.cache.NavigationDirectoryCache;
import com.evvalio.bpms.commons.portal.navigation.cache.NavigationFunctionCache;
import com.evvalio.bpms.commons.portal.navigation.cache.NavigationSystemCache;
import com.evvalio.bpms.commons.portal.navigation.dao.NavigationDaoFactory;
import com.evvalio.bpms.commons.portal.navigation.dao.NavigationFunction;
import com.evvalio.bpms.commons.portal.navigation.model.NavigationDirectoryModel;
import com.evvalio.bpms.commons.portal.navigation.model.NavigationFunctionModel;
import com.evvalio.bpms.commons.portal.navigation.model.NavigationSystemModel;
import com.evvalio.bpms.commons.portal.navigation.model.impl.NavigationDirectoryModelImpl;
import com.evvalio.bpms.commons.portal.navigation.model.impl.NavigationFunctionModelImpl;
import com.evvalio.bpms.commons.portal.navigation.util.NavigationUtil;
import com.evvalio.bpms.commons.security.basic.PermAPIManager;
import com.evvalio.bpms.commons.security.basic.dao.PermissionDaoFactory;
import com.evvalio.bpms.commons.security.basic.model.PermissionListModel;
import com.evvalio.bpms.org.cache.RoleCache;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.model.RoleModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.DeveloperKey;
import com.evvalio.bpms.server.DispatcherRequest;
import com.evvalio.bpms.server.Quota;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.conf.portal.AWSPortalConf;
import com.evvalio.bpms.server.conf.server.AWSServerConf;
import com.evvalio.bpms.util.AES;
import com.evvalio.bpms.util.Base64;
import com.evvalio.bpms.util.Html;
import com.evvalio.bpms.util.JavascriptEscape;
import com.evvalio.bpms.util.MD5;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.bpms.util.UtilFile;
import com.evvalio.bpms.util.UtilJson;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.emm.mam.apps.MobileAppProfile;
import com.evvalio.emm.mam.apps.MobileAppsResource;
import com.evvalio.emm.mam.apps.ProfileXML;
import com.evvalio.emm.mam.cache.AppCategoryCache;
import com.evvalio.emm.mam.dao.AppCategoryDao;
import com.evvalio.emm.mam.model.AppCategoryModel;
import com.evvalio.exception.AppContainerException;
import com.evvalio.exception.ExceptionUtil;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.joda.time.DateTime;
import org.joda.time.Period;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

/**
 * 应用管理util
 */
public class AMCUtil {

	/**
	 * Localized display labels for the runtime state codes; getAppRunTimeStatus maps each
	 * upper-case code to the constant of the same name, and getAppIcon uses them as image titles.
	 */
	public static final String READY = "已就绪";
	public static final String STARTING = "启动中";
	public static final String ACTIVE = "已启动";
	public static final String STOPPING = "暂停中";
	public static final String STOPPED = "已暂停";
	public static final String FAILED = "已出错";
	public static final String UNINSTALLING = "卸载中";
	public static final String UNINSTALLED = "已卸载";
	public static final String OFFLINE = "已脱机";
	/**
	 * Relative folder for the status and device images; getAppIcon and getAppRuntimeOfImg prefix
	 * every image file name below with it to build the img src.
	 */
	public static final String AMCCOMMONIMGPATH = "../commons/img/";
	public static final String APP_SERVICE_START = "service-online.png";
	public static final String APP_SERVICE_STOP = "service-stop.png";
	public static final String APP_SERVICE_DOING = "service-doing.png";
	public static final String APP_SERVICE_OFFLINE = "service-offline.png";
	public static final String APP_DEVICE_PC = "device-pc.png";
	public static final String APP_DEVICE_MOBILE = "device-mobile.png";
	public static final String APP_DEVICE_TABLET = "device-tablet.png";
	public static final String APP_MOBILE_ANDROID = "mobile-android.png";
	public static final String APP_MOBILE_IOS = "mobile-ios.png";
	public static final String APP_MOBILE_H5 = "mobile-h5.png";
	public static final String APP_MOBILE_H5PLUS = "mobile-h5plus.png";
	/**
	 * CSS class names that getAppIcon puts on the image in place of the inline height and padding
	 * style when its isCss flag is true.
	 */
	public static final String APP_SERVICE_START_CSS = "app-service-start";
	public static final String APP_SERVICE_STOP_CSS = "app-service-stop";
	public static final String APP_SERVICE_DOING_CSS = "app-service-doing";
	public static final String APP_SERVICE_OFFLINE_CSS = "app-service-offline";
	public static final String APP_DEVICE_PC_CSS = "app-device-pc";
	public static final String APP_DEVICE_MOBILE_CSS = "app-device-mobile";
	public static final String APP_DEVICE_TABLET_CSS = "app-device-tablet";
	public static final String APP_MOBILE_ANDROID_CSS = "app-mobile-android";
	public static final String APP_MOBILE_IOS_CSS = "app-mobile-ios";
	public static final String APP_MOBILE_H5_CSS = "app-mobile-ios";

	/**
	 * 得到应用运行状态
	 * 
	 * @param status
	 * @return
	 */
	public static String getAppRunTimeStatus(String status) {
		// Any code outside the nine known states yields an empty string; a null status throws
		// NullPointerException, because equals is called on it.
		String runTimeStatus = "";
		if (status.equals("READY")) {
			runTimeStatus = READY;
		} else if (status.equals("STARTING")) {
			runTimeStatus = STARTING;
		} else if (status.equals("ACTIVE")) {
			runTimeStatus = ACTIVE;
		} else if (status.equals("STOPPING")) {
			runTimeStatus = STOPPING;
		} else if (status.equals("STOPPED")) {
			runTimeStatus = STOPPED;
		} else if (status.equals("FAILED")) {
			runTimeStatus = FAILED;
		} else if (status.equals("UNINSTALLING")) {
			runTimeStatus = UNINSTALLING;
		} else if (status.equals("UNINSTALLED")) {
			runTimeStatus = UNINSTALLED;
		} else if (status.equals("OFFLINE")) {
			runTimeStatus = OFFLINE;
		}
		return runTimeStatus;
	}

	/**
	 * 得到程序运行时间
	 * 
	 * @return
	 */
	public static String getAppRunTime(Timestamp appStartTime) {
		// Both instants go through the same second-precision format and are parsed back, so
		// milliseconds are dropped before the Period is taken; a start of 10:00:00.900 and a now
		// of 10:01:05.100 give exactly 1 minute 5 seconds.
		String timeFormat = "yyyy-MM-dd HH:mm:ss";
		SimpleDateFormat format = new SimpleDateFormat(timeFormat);
		DateTime dateTime = new DateTime(UtilDate.getTimes(format.format(new Date()), timeFormat));
		// Each field is followed by its suffix, looked up through I18nRes for the platform app, so
		// the output reads like "2 days 3 hours 4 minutes" in the active language; under the
		// builder's default zero handling, zero fields are left out.
		PeriodFormatter periodFormatter = new PeriodFormatterBuilder().appendYears()
				.appendSuffix(I18nRes.findValue("_bpm.platform", "年")).appendMonths()
				.appendSuffix(I18nRes.findValue("_bpm.platform", "月")).appendDays()
				.appendSuffix(I18nRes.findValue("_bpm.platform", "日")).appendHours()
				.appendSuffix(I18nRes.findValue("_bpm.platform", "时")).appendMinutes()
				.appendSuffix(I18nRes.findValue("_bpm.platform", "分")).appendSeconds()
				.appendSuffix(I18nRes.findValue("_bpm.platform", "秒")).toFormatter();
		DateTime startTime = new DateTime(UtilDate.getTimes(format.format(appStartTime), timeFormat));
		// Period(start, end) splits the gap into years down to seconds; a start time later than
		// now gives negative fields.
		Period period = new Period(startTime, dateTime);
		return periodFormatter.print(period);
	}

	/**
	 * 获取日志信息数量
	 * 
	 * @param appContext
	 * @param isContainInfo
	 * @return
	 */
	public static int getAppNotificationCount(AppContext appContext, boolean isContainInfo) {
		// appContext must be non-null, because its notification list is read before any other
		// step.
		List<AppLogMsg> notifications = appContext.getNotification();
		int total = 0;
		int error = 0;
		int waring = 0;
		// With isContainInfo every message counts, whatever its level; otherwise only err and warn
		// count, and they are looked up again by app id through the String overload. Example: 3
		// info, 2 err and 1 warn give 6 when true and 3 when false.
		if (isContainInfo) {
			total = notifications.size();
		} else {
			if (appContext != null) {
				error = getAppNotificationCount(appContext.getId(), "err");
				waring = getAppNotificationCount(appContext.getId(), "warn");
				total = (error + waring);
			}

		}
		return total;
	}

	/**
	 * 获取未读日志信息数量
	 * 
	 * @param appContext
	 * @param isContainInfo
	 * @return
	 */
	public static int getAppNotificationNoReadCount(AppContext appContext, boolean isContainInfo) {
		// Mirrors getAppNotificationCount, but the false branch counts only unread err and warn
		// messages. With isContainInfo the whole list size is returned, read messages included.
		List<AppLogMsg> notifications = appContext.getNotification();
		int total = 0;
		int error = 0;
		int waring = 0;
		if (isContainInfo) {
			total = notifications.size();
		} else {
			if (appContext != null) {
				error = getAppNotificationNoReadCount(appContext.getId(), "err");
				waring = getAppNotificationNoReadCount(appContext.getId(), "warn");
				total = (error + waring);
			}

		}
		return total;
	}

	/**
	 * 获取登陆用户下的应用日志数量
	 * 
	 * @param level
	 * @param uid
	 * @return
	 */
	public static int getNotificationCount(String level, String uid) {
		// Counts messages across every installed app that uid may develop or manage, as filtered
		// by getALLAppMessageList. Example: with levels [err, warn, err], level "err" gives 2 and
		// level "" gives 3.
		List<AppLogMsg> list = getALLAppMessageList(uid);
		int count = 0;
		for (AppLogMsg appLogBean : list) {
			if (level.equals(appLogBean.getLevel())) {
				count++;
			}
		}
		// An empty level means "all levels": it replaces the loop's count with the list size,
		// since no message level equals the empty string in the usual case.
		if (level.equals("")) {
			count = list.size();
		}
		return count;
	}

	/**
	 * 获取指定应用日志数量
	 * 
	 * @param appId
	 * @param level
	 * @return
	 */
	public static int getAppNotificationCount(String appId, String level) {
		int count = 0;
		// An unknown appId leaves count at 0. Each message's level must be non-null, because
		// equals is called on it.
		AppContext app = AppsAPIManager.getInstance().getAppContext(appId);
		if (app != null) {
			List<AppLogMsg> notifications = app.getNotification();
			for (AppLogMsg appLogBean : notifications) {
				String l = appLogBean.getLevel();
				if (l.equals(level)) {
					count++;
				}
			}
			// Same "empty level means total" rule as getNotificationCount, applied to one app.
			if (level.equals("")) {
				count = app.getNotification().size();
			}
		}
		return count;
	}

	/**
	 * Counts one app's unread messages at an exact level; it has no empty-level shortcut, so ""
	 * matches only messages whose level is the empty string. An unknown appId returns 0.
	 */
	public static int getAppNotificationNoReadCount(String appId, String level) {
		int count = 0;
		AppContext app = AppsAPIManager.getInstance().getAppContext(appId);
		if (app != null) {
			List<AppLogMsg> notifications = app.getNotification();
			for (AppLogMsg appLogBean : notifications) {
				String l = appLogBean.getLevel();
				if (l.equals(level)) {
					if (!appLogBean.isRead()) {
						// 还未读取的日志信息
						count++;
					}
				}
			}
		}
		return count;
	}

	/**
	 * 获取指定应用日志数量
	 * 
	 * @param appId
	 * @param level
	 * @return
	 */
	public static int getAppNotificationCount(String appId, String level, boolean isRead) {
		// isRead chooses which side is counted: true counts read messages at the level, false
		// counts unread ones, so the two calls for one level add up to that level's total.
		int count = 0;
		AppContext app = AppsAPIManager.getInstance().getAppContext(appId);
		if (app != null) {
			List<AppLogMsg> notifications = app.getNotification();
			for (AppLogMsg appLogBean : notifications) {
				String l = appLogBean.getLevel();
				if (l.equals(level)) {
					if (appLogBean.isRead() == isRead) {
						count++;
					}
				}
			}
		}

		return count;
	}

	/**
	 * 获取Html日志信息
	 * 
	 * @param appContext
	 * @return
	 */
	public static String getAppNotificationCountHtml(AppContext appContext, String type, boolean isShowA) {
		// Tallies err and warn messages, skipping null entries, then emits an error bubble
		// followed by a warning bubble, or the localized "no problems" text when both are zero.
		// type and isShowA are passed through to getBubbleHtml.
		List<AppLogMsg> notifications = appContext.getNotification();
		boolean isShow = false;
		StringBuilder html = new StringBuilder();
		int error = 0;
		int waring = 0;
		for (AppLogMsg appLogBean : notifications) {
			if (appLogBean == null) {
				continue;
			}
			String level = appLogBean.getLevel();
			if (level.equals("err")) {
				error++;
			} else if (level.equals("warn")) {
				waring++;
			}
		}
		// isShow is true when the app store service is on or the app has a non-empty product id;
		// it becomes the fourth argument of ApplicationManagement.showDetail. getProductId must
		// not return null here.
		if (AppPlatformConfig.isAppStoreService() || !appContext.getProductId().equals("")) {
			isShow = true;
		}
		if (error > 0) {
			getBubbleHtml(appContext, type, isShowA, isShow, html, error, "error");
		}
		if (waring > 0) {
			getBubbleHtml(appContext, type, isShowA, isShow, html, waring, "warn");
		}
		if (error == 0 && waring == 0) {
			html.append(I18nRes.findValue("_bpm.platform", "没有问题"));
		}
		return html.toString();
	}

	/**
	 * Appends one count bubble to html. bubbleState "error" gives css "error" and filter "err";
	 * any other value gives "warn" for both. With isShowA the span is wrapped in a link whose
	 * onclick opens the log view pre-filtered to that level, through Dashboard.skip when type is
	 * "dashboard" and through ApplicationManagement.showDetail otherwise.
	 */
	private static void getBubbleHtml(AppContext appContext, String type, boolean isShowA, boolean isShow,
			StringBuilder html, int bubbleNum, String bubbleState) {
		String css = bubbleState.equals("error") ? "error" : "warn";
		String fnArgs = bubbleState.equals("error") ? "err" : "warn";
		StringBuilder bubble = new StringBuilder();
		bubble.append(new StringBuilder("<span class='overview ").append(css).append("'>").toString());
		bubble.append(bubbleNum);
		bubble.append("</span>");
		if (isShowA) {
			String function;
			if (type.equals("dashboard")) {
				// The app id goes in raw, but the name passes through Html.encodeForJavaScript
				// because it sits inside a JavaScript string literal, itself inside a
				// single-quoted HTML attribute. Example result:
				// Dashboard.skip(1,"<id>","<name>",undefined,"err");return false;
				function = new StringBuilder("Dashboard.skip(1,\"").append(appContext.getId()).append("\",\"")
						.append(Html.encodeForJavaScript(appContext.getName())).append("\",undefined,\"").append(fnArgs)
						.append("\");return false;").toString();
			} else {
				function = new StringBuilder("ApplicationManagement.showDetail(\"").append(appContext.getId())
						.append("\",\"").append(Html.encodeForJavaScript(appContext.getName())).append("\",true,").append(isShow)
						.append(",undefined,undefined,undefined,\"toolbarInfo\",\"").append(fnArgs)
						.append("\");return false;").toString();
			}
			// The link's white text keeps the bubble readable, and href '#' together with return
			// false keeps the click from navigating.
			html.append(new StringBuilder("<a style='color:white' href='#' onclick='").append(function).append("'>")
					.append(bubble).append("</a>").toString());
		} else {
			html.append(bubble);
		}
	}

	/**
	 * 获取应用信息
	 * 
	 * @param appContext
	 * @return
	 */
	public static String getAppState(AppContext appContext) {
		// Same err and warn tally and bubble markup as getAppNotificationCountHtml, but never
		// wrapped in links.
		List<AppLogMsg> notifications = appContext.getNotification();
		StringBuilder html = new StringBuilder();
		int error = 0;
		int waring = 0;
		for (AppLogMsg appLogBean : notifications) {
			String level = appLogBean.getLevel();
			if (level.equals("err")) {
				error++;
			} else if (level.equals("warn")) {
				waring++;
			}
		}
		if (error > 0) {
			html.append("<span class='overview error'>");
			html.append(error);
			html.append("</span>");
		}
		if (waring > 0) {
			html.append("<span class='overview warn'>");
			html.append(waring);
			html.append("</span>");
		}
		if (error == 0 && waring == 0) {
			html.append(I18nRes.findValue("_bpm.platform", "没有问题"));
		}
		return html.toString();
	}

	/**
	 * 应用管理操作按钮
	 * 
	 * @param appContext
	 * @return
	 */
	public static String getOptButtonStatusByAppRumtimeStatus(AppContext appContext, boolean isRefresh,
			UserContext uc, boolean isRepeat) {
		// Wraps getInputButton's output in a single table cell for the management list row.
		StringBuilder html = new StringBuilder();
		html.append("<td>");
		html.append(getInputButton(appContext, isRefresh, uc, isRepeat));
		html.append("</td>");
		return html.toString();
	}

	/**
	 * 卸载应用之前，先判断应用ID是否同时存在于已安装和已卸载列表中，此方法需要在卸载应用之前判断
	 * 
	 * @param appContext
	 * @return
	 */
	public static boolean checkRepeat(AppContext appContext) {
		// True only when the app's id is in both the installed list and the uninstalled list; the
		// result is passed to the uninstall button so the client can handle that case before
		// uninstalling.
		boolean isRepeat = false;
		boolean installApp = isExistApp("install", appContext);
		boolean unisntalledApp = isExistApp("uninstall", appContext);
		isRepeat = installApp && unisntalledApp;
		return isRepeat;
	}

	/**
	 * type must be "install" or "uninstall"; any other value returns false without reading either
	 * list. Apps are matched by id only.
	 */
	private static boolean isExistApp(String type, AppContext appContext) {
		boolean isExist = false;
		if (type.equals("install")) {
			List<AppContext> installApps = AppsAPIManager.getInstance().getInstalledApps();
			for (AppContext intallApp : installApps) {
				if (intallApp.getId().equals(appContext.getId())) {
					isExist = true;
					break;
				}
			}
		} else if (type.equals("uninstall")) {
			List<AppContext> unInstallApps = AppsAPIManager.getInstance().getUninstalledApps();
			for (AppContext unInstallApp : unInstallApps) {
				if (unInstallApp.getId().equals(appContext.getId())) {
					isExist = true;
					break;
				}
			}
		}
		return isExist;
	}

	/**
	 * Builds the action buttons for one app. isRefresh suppresses the refresh, configure, restore
	 * and mobile-management buttons. img64 and the truncated, JavaScript-encoded name are passed
	 * to every lifecycle handler so the client can show them in its confirmation.
	 */
	public static String getInputButton(AppContext appContext, boolean isRefresh, UserContext uc, boolean isRepeat) {
		String appId = appContext.getId();
		String img64 = AppsAPIManager.getInstance().getIcon64URL(appId, uc);
		StringBuilder html = new StringBuilder();
		if (!isRefresh) {
			html.append(new StringBuilder("<input type='button' onclick='ApplicationManagement.refreshDetial(\"")
					.append(appId).append("\",true);'  class='awsui-btn awsui-btn-sm' value='")
							.append(I18nRes.findValue("_bpm.platform", "刷新")).append("'/>").toString());

			// appType stays 0 for apps without a mobile profile; otherwise it is the OS type code
			// from MobileAppsResource, passed to configApp as its second argument.
			int appType = 0;
			if (appContext.getMobileAppProfile() != null) {
				appType = MobileAppsResource.getOsType(appContext.getMobileAppProfile());
			}
			html.append(new StringBuilder("<input type='button' onclick='ApplicationManagement.configApp(\"")
					.append(appId).append("\",").append(appType).append(");'  class='awsui-btn awsui-btn-sm' value='")
							.append(I18nRes.findValue("_bpm.platform", "配置")).append("'/>").toString());
		}
		// The three platform apps get a non-breaking space in place of start, stop and uninstall
		// controls, so they cannot be stopped or removed from this screen.
		if (appId.equals("_bpm.platform") || appId.equals("_bpm.portal") || appId.equals("_bpm.coe")) {
			html.append("&nbsp;");
		} else {
			// Only the exact state "ACTIVE" shows pause and restart; every other state, failed or
			// stopped alike, shows start.
			if ("ACTIVE".equals(appContext.getRuntimeState())) {
				html.append(new StringBuilder(
						"<input type='button' class='awsui-btn awsui-btn-sm awsui-btn-blue' onclick='ApplicationManagement.suspendApp(\"")
								.append(appId).append("\",").append(isRefresh).append(",\"")
								.append(Html.encodeForJavaScript(getAppNewName(appContext.getName()))).append("\",\"").append(img64)
								.append("\");' value='").append(I18nRes.findValue("_bpm.platform", "暂停"))
								.append("'/>").toString());
				html.append(new StringBuilder(
						"<input type='button' class='awsui-btn awsui-btn-sm awsui-btn-green' onclick='ApplicationManagement.restartApp(\"")
								.append(appId).append("\",").append(isRefresh).append(",\"")
								.append(Html.encodeForJavaScript(getAppNewName(appContext.getName()))).append("\",\"").append(img64)
								.append("\");'  value='").append(I18nRes.findValue("_bpm.platform", "重启"))
								.append("'>").toString());
			} else {
				html.append(new StringBuilder(
						"<input type='button' class='awsui-btn awsui-btn-sm awsui-btn-blue' onclick='ApplicationManagement.startApp(\"")
								.append(appId).append("\",").append(isRefresh).append(",\"")
								.append(Html.encodeForJavaScript(getAppNewName(appContext.getName()))).append("\",\"").append(img64)
								.append("\");'  value='").append(I18nRes.findValue("_bpm.platform", "启动"))
								.append("'/>").toString());
			}
			// The uninstall handler also receives isRepeat, normally the result of checkRepeat for
			// this app.
			html.append(new StringBuilder(
					"<input type='button' class='awsui-btn awsui-btn-sm' onclick='ApplicationManagement.unInstallApp(\"")
							.append(appId).append("\",").append(isRefresh).append(",\"")
							.append(Html.encodeForJavaScript(getAppNewName(appContext.getName()))).append("\",\"").append(img64).append("\",")
							.append(isRepeat).append(");'  value='")
									.append(I18nRes.findValue("_bpm.platform", "卸载")).append("'/>").toString());
		}

		// The restore button follows the same platform-app exclusion, and like refresh and
		// configure it appears only in the non-refresh view.
		if (!isRefresh && !appId.equals("_bpm.platform") && !appId.equals("_bpm.portal")
				&& !appId.equals("_bpm.coe")) {
			html.append(new StringBuilder(
					"<br><input type='button' class='awsui-btn awsui-btn-sm' style='margin-top:10px;width:310px;' onclick='ApplicationManagement.openAppRestoreDialog(\"")
							.append(appId).append("\");'  value='")
									.append(I18nRes.findValue("_bpm.platform", "还原应用")).append("'/>").toString());
		}

		if (!isRefresh && MobileAppsResource.isMobileApp(appContext)) {
			html.append(new StringBuilder(
					"<br><input type='button' class='awsui-btn awsui-btn-sm' style='margin-top:10px;width:310px;' onclick='ApplicationManagement.goMobileAppManagement(\"")
							.append(appId).append("\");'  value='")
									.append(I18nRes.findValue("_bpm.platform", "管理移动应用")).append("'/>").toString());
		}

		return html.toString();
	}

	/**
	 * Unlike getInputButton, only _bpm.platform is excluded here, the full name is used without
	 * truncation, and the older "button small" class is used.
	 */
	public static String getUninstallButton(AppContext appContext, boolean isRefresh, UserContext uc,
			boolean isRepeat) {
		String img64 = AppsAPIManager.getInstance().getIcon64URL(appContext.getId(), uc);
		StringBuilder html = new StringBuilder();
		if (!appContext.getId().equals("_bpm.platform")) {
			html.append(new StringBuilder("<input type='button' class='button small' onclick='ApplicationManagement.unInstallApp(\"")
					.append(appContext.getId()).append("\",").append(isRefresh).append(",\"")
					.append(Html.encodeForJavaScript(appContext.getName())).append("\",\"").append(img64).append("\",").append(isRepeat)
							.append(");'  value='").append(I18nRes.findValue("_bpm.platform", "卸载"))
									.append("'/>").toString());
		}
		return html.toString();
	}

	/**
	 * 获取所有已安装应用中非info级别的日志列表
	 * 
	 * @return
	 */
	public static List<AppLogMsg> getALLAppMessageListNoInfo() {
		// Collects every non-info message from all installed apps, with no per-user filter; a null
		// level throws, because equals is called on it.
		List<AppContext> appContexts = AppsAPIManager.getInstance().getInstalledApps();
		List<AppLogMsg> messageList = new ArrayList<AppLogMsg>();
		for (AppContext appContext : appContexts) {
			List<AppLogMsg> list = appContext.getNotification();
			for (AppLogMsg appLogBean : list) {
				if (!appLogBean.getLevel().equals("info")) {
					messageList.add(appLogBean);
				}
			}
		}
		return messageList;
	}

	/**
	 * 根据日志bean找到对应的App对象
	 * 
	 * @return
	 */
	public static AppContext getAppByLogBean(AppLogMsg logBean) {
		// Finds the owner of a message by equals over each installed app's notification list; the
		// first match wins, and null is returned when no installed app holds it.
		List<AppContext> appContexts = AppsAPIManager.getInstance().getInstalledApps();
		for (AppContext appContext : appContexts) {
			List<AppLogMsg> list = appContext.getNotification();
			for (AppLogMsg appLogBean : list) {
				if (logBean.equals(appLogBean)) {
					return appContext;
				}
			}
		}
		return null;
	}

	/**
	 * 获取当前系统下的日志列表
	 * 
	 * @return
	 */
	public static List<AppLogMsg> getALLAppMessageList(String uid) {
		// Only apps for which AMCAPIManager reports uid as developer or manager contribute
		// messages; every other caller that takes a uid builds on this list.
		List<AppContext> appContexts = AppsAPIManager.getInstance().getInstalledApps();
		List<AppLogMsg> messageList = new ArrayList<AppLogMsg>();
		for (AppContext appContext : appContexts) {
			if (AMCAPIManager.isDevelopApp(appContext.getId(), uid)
					|| AMCAPIManager.isManagementApp(appContext.getId(), uid)) {
				List<AppLogMsg> list = appContext.getNotification();
				for (AppLogMsg appLogBean : list) {
					messageList.add(appLogBean);
				}
			}
		}
		return messageList;
	}

	/**
	 * 根据应用id和日志等级获取日志信息
	 * 
	 * @param appId
	 * @param levels
	 * @return
	 */
	public static List<AppLogMsg> getMessageListByApp(String appId, String levels) {
		// levels is a comma-separated list such as "err,warn". The app must exist, because its
		// notifications are read without a null check.
		List<AppLogMsg> messageList = new ArrayList<AppLogMsg>();
		AppContext app = AppsAPIManager.getInstance().getAppContext(appId);
		List<AppLogMsg> list = app.getNotification();
		UtilString ut = new UtilString(levels);
		List<String> v = ut.split(",");
		// With empty levels the app's notification list is returned as obtained, not copied into
		// messageList.
		if (levels.equals("")) {
			return list;
		} else {
			for (AppLogMsg appLogBean : list) {
				// The loops are message-outer, level-inner, so the result keeps the app's message
				// order; a level listed twice, as in "err,err", adds each matching message twice,
				// and empty segments from ",," are skipped.
				for (int i = 0; i < v.size(); i++) {
					String level = v.get(i);
					if (level.equals("")) {
						continue;
					} else {
						if (appLogBean.getLevel().equals(level)) {
							messageList.add(appLogBean);
						}
					}

				}
			}
		}
		return messageList;
	}

	/**
	 * 根据日志等级取出对应日志列表
	 * 
	 * @param levels
	 * @return
	 */
	public static List<AppLogMsg> getMessageListByLevel(String levels, String uid) {
		// Filters the user-visible list to one exact level; an empty level returns that whole list
		// instead.
		List<AppLogMsg> messageList = new ArrayList<AppLogMsg>();
		List<AppLogMsg> list = getALLAppMessageList(uid);
		for (AppLogMsg appLogBean : list) {
			if (appLogBean.getLevel().equals(levels)) {
				messageList.add(appLogBean);
			}
		}
		if (levels.equals("")) {
			messageList = list;
		}
		return messageList;
	}

	/**
	 * Reads a .app package and returns its id and manifest fields as JSON. A missing file gives an
	 * empty object. The id is the file name up to the last ".app", so /tmp/com.x.demo.app gives
	 * appId "com.x.demo" even when parsing is skipped.
	 */
	public static JSONObject readZipFile(String filePath) throws Exception {
		JSONObject map = new JSONObject();
		File f = new File(filePath);
		if (f.exists()) {
			String fileName = f.getName();
			String appId = "";
			if (fileName.indexOf(".app") > -1) {
				appId = fileName.substring(0, fileName.lastIndexOf(".app"));
			}
			map.put("appId", appId);
			// The zip is opened only when the name ends with "app", checked without the dot, so a
			// file with no ".app" in its name still gets parsed, with an empty appId.
			if (fileName.endsWith("app")) {
				// The archive is opened twice: ZipInputStream walks the entries in order, while
				// ZipFile hands out an independent stream for the manifest entry that SAX can read
				// to its end.
				@SuppressWarnings("resource")
				ZipFile zf = new ZipFile(filePath);
				InputStream in = new BufferedInputStream(new FileInputStream(filePath));
				ZipInputStream zin = new ZipInputStream(in);
				ZipEntry ze;
				while ((ze = zin.getNextEntry()) != null) {
					if (!ze.isDirectory()) {
						if (ze.getName().equals("manifest.xml")) {
							// Manifest parsing is serialized on the class lock, so concurrent
							// calls read their manifests one at a time.
							synchronized (AMCUtil.class) {
								SAXReader saxreader = new SAXReader();
								Document doc = DocumentFactory.getInstance().createDocument();
								// The features below turn off external general entities, external
								// parameter entities and external DTD loading, so the manifest is
								// read from its own text only.
								try {
									// 禁止加载外部实体
									saxreader.setFeature("http://xml.org/sax/features/external-general-entities", false);
									saxreader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
									saxreader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
									// Any parse or read error is swallowed by the catch below;
									// fields put into map before the failure stay, so a broken
									// manifest yields a partial object rather than an exception.
									doc = saxreader.read(zf.getInputStream(ze));

									Element root = doc.getRootElement();
									// Only direct children of the root are examined; unknown
									// element names are ignored.
									Iterator iter = root.elementIterator();
									while (iter.hasNext()) {
										Element element = (Element) iter.next();
										if (element != null) {
											if (element.getName().equals("name")) {
												map.put("name", element.getTextTrim());
											} else if (element.getName().equals("developer")) {
												map.put("developer", element.getTextTrim());
											} else if (element.getName().equals("version")) {
												// A version that is not a number falls back to 1.0
												// and is stored as a double.
												double ver = 1D;
												try {
													ver = Double.parseDouble(element.getTextTrim());
												} catch (Exception e) {
												}
												map.put("version", ver);
											} else if (element.getName().equals("buildNo")) {
												int buildNo = 1;
												try {
													buildNo = Integer.parseInt(element.getTextTrim());
												} catch (Exception e) {
												}
												// buildNo is stored as the trimmed element text, a
												// string, not as a number.
												map.put("buildNo", element.getTextTrim());
											} else if (element.getName().equals("categoryVisible")) {
												String str = element.getTextTrim();
												// Any text other than "true", in any case, stores
												// false.
												if (str.equalsIgnoreCase("true")) {
													map.put("categoryVisible", true);
												} else {
													map.put("categoryVisible", false);
												}
											} else if (element.getName().equals("releaseDate")) {
												String date = element.getTextTrim();
												// A non-empty releaseDate is parsed with
												// UtilDate.getTimes and written back as yyyy-MM-dd;
												// an empty one leaves the key absent.
												if (date != null && date.trim().length() > 0) {
													SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");
													map.put("releaseDate", sf.format(
															new Date(UtilDate.getTimes(date, "yyyy-MM-dd"))));
												}
											} else if (element.getName().equals("productId")) {
												map.put("productId", element.getTextTrim());
											} else if (element.getName().equals("depend")) {
												// depend keeps the element text; env comes from the
												// element's attribute and becomes "" when missing,
												// so both keys are always present together.
												map.put("depend", element.getTextTrim());
												String env = element.attributeValue("env");
												map.put("env", UtilString.isNotEmpty(env) ? env : "");
											}
										}
									}
								} catch (Exception e) {
								}
							}
						}
					}
					// Each entry is closed before asking for the next, whether or not it was the
					// manifest.
					zin.closeEntry();
				}
				// The buffered stream, the zip stream and the ZipFile are closed only on the
				// normal path; an IOException while walking entries leaves the method before these
				// closes.
				in.close();
				zin.close();
				zf.close();
			}
		}
		return map;
	}

	/**
	 * 根据类别区分返回Html结构
	 * 
	 * @param type
	 * @param uc
	 * @return
	 */
	public static String getAppHtmlByType(String type, UserContext uc) {
		// Type codes map to views: "0" pending installs, "1" pending uninstalls, "2" pending
		// upgrades; any other code returns an empty string.
		StringBuilder html = new StringBuilder();
		if (type.equals("0")) {
			html.append(ApplicationInstallWeb.getToBeInstalledHtml(uc));
		} else if (type.equals("2")) {
			html.append(ApplicationUpgradeWeb.getToBeUpgradeHtml(uc));
		} else if (type.equals("1")) {
			html.append(ApplicationUninstallWeb.getToBeUnInstalledHtml(uc));
		}
		return html.toString();
	}

	/**
	 * 获取旧版本App对象
	 * 
	 * @param newApp
	 * @return
	 */
	public static AppContext getAppFromInstall(AppContext newApp) {
		// Returns the installed context with the same id as newApp, the currently installed
		// version during an upgrade, or null when that id is not installed.
		List<AppContext> installApps = AppsAPIManager.getInstance().getInstalledApps();
		for (AppContext appContext : installApps) {
			if (appContext.getId().equals(newApp.getId())) {
				return appContext;
			}
		}
		return null;
	}

	/*-----------------------------------日志中心-------------------------------*/
	/**
	 * 得到暂停处的状态
	 * 
	 * @param appId
	 * @return
	 */
	public static String getSuspendStr(String appId) {
		// Builds the log center's level filter bar. An empty appId counts across all apps the
		// current user can see; otherwise it counts for that one app. Segments come out as error,
		// warning, info, then "all".
		int info = 0;
		int err = 0;
		int warn = 0;
		int all = 0;
		StringBuilder function = new StringBuilder();
		StringBuilder errFunction = new StringBuilder();
		StringBuilder warnFunction = new StringBuilder();
		StringBuilder infoFunction = new StringBuilder();
		// The current user comes from the request's UserContext, so this needs an active request;
		// a null context throws here.
		String uid = DispatcherRequest.getUserContext().getUID();
		if (appId.equals("")) {
			// 这里获取所有的应用日志的数量
			info = getNotificationCount("info", uid);
			err = getNotificationCount("err", uid);
			warn = getNotificationCount("warn", uid);
			// The level "" asks the counters for the total rather than a level.
			all = getNotificationCount("", uid);
		} else {
			// 这里指定应用的日志数量
			info = getAppNotificationCount(appId, "info");
			err = getAppNotificationCount(appId, "err");
			warn = getAppNotificationCount(appId, "warn");
			all = getAppNotificationCount(appId, "");
		}
		String errStr = "";
		String warnStr = "";
		String infoStr = "";
		String flag = "";

		// Which client object handles clicks depends on scope: ApplicationMessageCenter for the
		// all-apps view, ApplicationManagement for one app.
		if (appId.equals("")) {
			function.append("ApplicationMessageCenter.getMessageByLeve('");
		} else {
			function.append("ApplicationManagement.getMessageByLeve('");
		}

		// flag is still empty here, so the "all" handler is getMessageByLeve('') and shows every
		// level.
		function.append(flag);
		function.append("');");

		// A handler for a level is built only when that level has messages; zero-count levels get
		// no handler and, below, no segment.
		if (err > 0) {
			flag = "err";
			if (appId.equals("")) {
				errFunction.append("ApplicationMessageCenter.getMessageByLeve('");
			} else {
				errFunction.append("ApplicationManagement.getMessageByLeve('");
			}
			errFunction.append(flag);
			errFunction.append("');");
		}
		if (warn > 0) {
			flag = "warn";
			if (appId.equals("")) {
				warnFunction.append("ApplicationMessageCenter.getMessageByLeve('");
			} else {
				warnFunction.append("ApplicationManagement.getMessageByLeve('");
			}
			warnFunction.append(flag);
			warnFunction.append("');");
		}
		if (info > 0) {
			flag = "info";
			if (appId.equals("")) {
				infoFunction.append("ApplicationMessageCenter.getMessageByLeve('");
			} else {
				infoFunction.append("ApplicationManagement.getMessageByLeve('");
			}
			infoFunction.append(flag);
			infoFunction.append("');");
		}

		// The "all" segment is always produced, even when the total is 0. Its icon and its label
		// both call the same handler.
		String allStr = "";
		allStr = new StringBuilder(
				"<div style='float: left;height: 30px;padding-right: 10px;line-height:30px;'><span  class='icon all' onclick=\"")
						.append(function.toString())
						.append(" return false;\" style='cursor:pointer' > </span>&nbsp;<span onclick=\"")
						.append(function.toString()).append(" return false;\" style='cursor:pointer'><span id='all_msg'  >")
								.append(I18nRes.findValue("_bpm.platform", "全部信息")).append("(").append(all).append(")")
										.append(I18nRes.findValue("_bpm.platform", "个"))
										.append("</span><div></div></span> &nbsp;&nbsp;</div>")
										.toString();

		// The error segment appears only when err > 0; the counts are numbers, so they are placed
		// into the markup without encoding.
		if (err > 0) {
			errStr = new StringBuilder(
					" <div  style='float: left;height: 30px;padding-right: 10px;line-height:30px;'><span  class='icon error1' onclick=\"")
							.append(errFunction.toString()).append(
									"return false;\"  style='cursor:pointer' > </span>&nbsp;<span onclick=\"")
											.append(errFunction.toString()).append(
													" return false;\"  style='cursor:pointer'><span id='err_msg'>")
																.append(I18nRes.findValue("_bpm.platform", "错误信息"))
																.append("(").append(err).append(")")
																		.append(I18nRes.findValue("_bpm.platform", "个"))
																		.append("</span><div></div></span> &nbsp;&nbsp;</div>")
																		.toString();
		}

		if (warn > 0) {
			warnStr = new StringBuilder(
					"<div  style='float: left;height: 30px;padding-right: 10px;line-height:30px;'><span  class='icon warn1' onclick=\"")
							.append(warnFunction.toString()).append(
									" return false;\" style='cursor:pointer' > </span>&nbsp;<span onclick=\"")
											.append(warnFunction.toString()).append(
													" return false;\" style='cursor:pointer'><span id='warn_msg'>")
																.append(I18nRes.findValue("_bpm.platform", "警告信息"))
																.append("(").append(warn).append(")")
																		.append(I18nRes.findValue("_bpm.platform", "个"))
																		.append("</span><div></div></span> &nbsp;&nbsp;</div>")
																		.toString();
		}
		if (info > 0) {
			infoStr = new StringBuilder(
					"<div  style='float: left;height: 30px;padding-right: 10px;line-height:30px;'><span  class='icon info1' onclick=\"")
							.append(infoFunction.toString()).append(
									" return false;\" style='cursor:pointer' > </span>&nbsp;<span onclick=\"")
											.append(infoFunction.toString()).append(
													" return false;\" style='cursor:pointer' ><span id='info_msg'>")
																.append(I18nRes.findValue("_bpm.platform", "通知信息"))
																.append("(").append(info).append(")")
																		.append(I18nRes.findValue("_bpm.platform", "个"))
																		.append("</span><div></div></span> &nbsp;&nbsp;</div>")
																		.toString();
		}
		// Order is error, warning, info, then all; missing levels contribute empty strings.
		return new StringBuilder(errStr).append(warnStr).append(infoStr).append(allStr).toString();

	}

	/**
	 * Shortcut for the all-apps filter bar.
	 */
	public static String getSuspendStr() {
		return getSuspendStr("");
	}

	/**
	 * 根据是否开启应用商店，返回是否可以访问应用商店的配置html
	 * 
	 * @return
	 */
	public static String getVisitStore(String html) {
		// Returns the supplied markup only when the app store service is enabled, and ""
		// otherwise, so callers can append it unconditionally.
		String visitStore = "";
		if (AppPlatformConfig.isAppStoreService()) {
			visitStore = html;
		} else {
			visitStore = "";
		}
		return visitStore;
	}

	/**
	 * 验证应用名称是否重复
	 * 
	 * @param appName
	 * @return
	 */
	public static boolean getAppNameExist(String appName) {
		// Checks exact, case-sensitive name equality against installed apps and then uninstalled
		// apps, so a name held only by an uninstalled app still counts as taken.
		List<AppContext> installApps = AppsAPIManager.getInstance().getInstalledApps();
		List<AppContext> uninstaApps = AppsAPIManager.getInstance().getUninstalledApps();
		for (AppContext appContext : installApps) {
			if (appContext.getName().equals(appName)) {
				return true;
			}
		}
		for (AppContext uninstallApp : uninstaApps) {
			if (uninstallApp.getName().equals(appName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 找到依赖于该应用的已安装应用
	 * 
	 * @param appId
	 * @return
	 */
	public static List<AppContext> getReverseDependApps(String appId) {
		// Returns installed apps whose single depend entry names appId; the app itself is skipped,
		// and apps with no depend entry never match.
		List<AppContext> reverseDepandList = new ArrayList<AppContext>();
		List<AppContext> installApps = AppsAPIManager.getInstance().getInstalledApps();
		for (AppContext appContext : installApps) {
			if (!appContext.getId().equals(appId)) {
				if (appContext.getDepend() != null) {
					if (appContext.getDepend().getAppId().equals(appId)) {
						reverseDepandList.add(appContext);
					}
				}
			}
		}
		return reverseDepandList;
	}

	/**
	 * 查询应用所需的依赖应用
	 * 
	 * @param appId
	 * @return
	 */
	public static List<AppContext> getAppRequires(String appId) {
		// The app must exist, because getRequires is called on the result without a null check.
		// Each require id is resolved through AppsResource; ids that resolve to nothing are
		// dropped and repeats are added once.
		List<AppContext> list = new ArrayList<AppContext>();
		AppContext context = AppsAPIManager.getInstance().getAppContext(appId);
		List<AppContextRequire> requires = context.getRequires();
		if (requires != null && !requires.isEmpty()) {
			for (AppContextRequire require : requires) {
				AppContext app = AppsResource.getAppContext(require.getAppId());
				if (app != null) {
					if (!list.contains(app)) {
						list.add(app);
					}
				}
			}
		} else {
			return list;
		}
		return list;
	}

	/**
	 * 查询已安装的应用里面哪些依赖于这个app
	 * 
	 * @param appId
	 * @return
	 */
	public static List<AppContext> getAppRequiresByApp(String appId) {
		// Reverse of getAppRequires: installed apps, other than appId itself, whose require list
		// names appId; each app is added once even if it lists appId several times.
		List<AppContext> list = new ArrayList<AppContext>();
		List<AppContext> installList = AppsAPIManager.getInstance().getInstalledApps();
		for (AppContext intallApp : installList) {
			if (!intallApp.getId().equals(appId)) {
				List<AppContextRequire> requires = intallApp.getRequires();
				if (requires != null && !requires.isEmpty()) {
					for (AppContextRequire require : requires) {
						if (require.getAppId().equals(appId)) {
							if (intallApp != null) {
								if (!list.contains(intallApp)) {
									list.add(intallApp);
								}
							}
						}
					}
				}
			}
		}
		return list;
	}

	/**
	 * Id membership test over a context list; an empty list returns false.
	 */
	public static boolean isExt(List<AppContext> list, String appId) {
		for (AppContext extapp : list) {
			if (extapp.getId().equals(appId)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 对apps下应用文件夹排序
	 * 
	 * @param files
	 * @return
	 */
	public static File[] getFileListOrderByLastModified(File[] files) {
		// Sorts with AppComparator.LastModifiedFileComparator into a new array; the caller's array
		// keeps its order, and an empty array is returned as passed.
		if (files.length > 0) {
			List<File> listFiles = new ArrayList<File>();
			for (File file : files) {
				listFiles.add(file);
			}
			Collections.sort(listFiles, new AppComparator.LastModifiedFileComparator());
			files = listFiles.toArray(new File[0]);
			return files;
		} else {
			return files;
		}
	}

	/**
	 * 将文件转换成JSON
	 * 
	 * @param files
	 * @return
	 */
	private static List<JSONObject> getFileList(File[] files) {
		// Reads the manifest JSON of each .app file and keeps those that AppInstaller.isInstall
		// accepts for the id taken from the file name. Directories and other files are skipped,
		// and read errors are printed and skipped.
		List<JSONObject> installFileList = new ArrayList<JSONObject>();
		if (files.length > 0) {
			for (File zipFile : files) {
				String appId = "";
				if (!zipFile.isDirectory()) {
					File ff = new File(zipFile.getPath());
					String fileName = ff.getName();
					try {
						if (fileName.endsWith(".app")) {
							appId = fileName.substring(0, fileName.lastIndexOf(".app"));
							JSONObject appContextJson = AMCUtil.readZipFile(zipFile.getPath());
							boolean isNeedInstall = AppInstaller.isInstall(appId);
							if (isNeedInstall) {
								installFileList.add(appContextJson);
							}
						} else {
							appId = fileName;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			return installFileList;
		} else {
			return installFileList;
		}

	}

	/**
	 * 查询升级树状结构
	 * 
	 * @param context
	 * @param files
	 * @param isFirst
	 * @return
	 */
	private static File[] queryAppTree(JSONObject context, File[] files, boolean isFirst) {
		// Returns an array the length of files holding, at the same index, each file whose name
		// minus ".app" equals the context's "id", with null elsewhere. Example: [a.app,
		// _bpm.platform.app, b] with id "_bpm.platform" gives [null, _bpm.platform.app, null].
		File[] newFiles = new File[files.length];
		List<JSONObject> sequenceList = new ArrayList<JSONObject>();
		getFileList(files);
		sequenceList.add(context);
		for (JSONObject json : sequenceList) {
			for (int i = 0; i < files.length; i++) {
				String fileName = files[i].getName();
				if (fileName.endsWith(".app")) {
					fileName = fileName.substring(0, fileName.lastIndexOf(".app"));
				}
				String appId = UtilJson.optString(json, "id");
				// A context without an id matches nothing, so the result would be all nulls.
				if (appId.equals("")) {
					continue;
				}
				if (appId.equals(fileName)) {
					newFiles[i] = files[i];
				}
			}

		}
		return newFiles;
	}

	/**
	 * Only jsonPlatform is handed to the private queryAppTree, so the result keeps just the file
	 * named for _bpm.platform at its index.
	 */
	public static File[] queryAppTree(File[] files) {
		JSONArray systemAppArray = new JSONArray();
		JSONObject jsonPlatform = new JSONObject();
		jsonPlatform.put("id", "_bpm.platform");
		JSONObject jsonPortal = new JSONObject();
		jsonPortal.put("id", "_bpm.portal");
		JSONObject jsonCoe = new JSONObject();
		jsonCoe.put("id", "_bpm.coe");

		systemAppArray.add(jsonPlatform);
		systemAppArray.add(jsonPortal);
		systemAppArray.add(jsonCoe);
		return queryAppTree(jsonPlatform, files, true);
	}

	/* 应用商店start */
	/**
	 * 获得应用店名字
	 * 
	 * @return
	 */
	public static String getAppStoreName() {
		// Delegates to AppPlatformConfig with no caching here.
		return AppPlatformConfig.getAppStoreName();
	}

	/**
	 * 得到不同类型应用的应用id
	 * 
	 * @param teamApps
	 * @param type
	 * @return
	 */
	public static String getAppsByType(Map<String, String> teamApps, String type) {
		// teamApps maps app id to a string of permission letters; an app is kept when type occurs
		// anywhere in its letters. Example: {a=AB, b=B} with type "A" gives "a", and with type "B"
		// gives "a,b" in the map's key order.
		StringBuilder appsStr = new StringBuilder();
		Iterator<String> keys = teamApps.keySet().iterator();
		int count = 0;
		while (keys.hasNext()) {
			String key = keys.next();
			String permission = teamApps.get(key);
			if (permission.indexOf(type) > -1) {
				if (count == 0) {
					appsStr.append(key);
				} else {
					appsStr.append(",").append(key);
				}
				count++;
			}
		}
		return appsStr.toString();
	}

	/**
	 * 得到member的字符串
	 * 
	 * @param members
	 * @return
	 */
	public static String getMembers2Str(List<String> members) {
		// Joins member ids with commas and no spaces; an empty list gives "".
		StringBuilder member = new StringBuilder();
		int count = 0;
		for (String m : members) {
			if (count == 0) {
				member.append(m);
			} else {
				member.append(",").append(m);
			}
			count++;
		}
		return member.toString();
	}

	/**
	 * 得到role的字符串
	 * 
	 * @param roles
	 * @return
	 */
	public static String getRoles2Str(List<String> roles) {
		StringBuilder role = new StringBuilder();
		int count = 0;
		for (String m : roles) {
			if (count == 0) {
				role.append(m);
			} else {
				role.append(",").append(m);
			}
			count++;
		}
		return role.toString();
	}

	/**
	 * 得到member的名字
	 * 
	 * @param members
	 * @return
	 */
	public static String getMembersAsName(List<String> members) {
		// Each user id is replaced by its UserCache name when one is found; unknown ids are kept
		// as they are, so the output can mix names and ids.
		StringBuilder member = new StringBuilder();
		int count = 0;
		for (String m : members) {
			UserModel userModel = UserCache.getModel(m);
			if (userModel != null) {
				m = userModel.getUserName();
			}
			if (count == 0) {
				member.append(m);
			} else {
				member.append(",").append(m);
			}
			count++;
		}
		return member.toString();
	}

	/**
	 * An empty string gives an empty list; otherwise segments come from UtilString.split on
	 * commas, in order.
	 */
	public static List<String> getMembersToList(String membersStr) {
		List<String> members = new ArrayList<String>();
		UtilString ut = new UtilString(membersStr);
		if (UtilString.isEmpty(membersStr)) {
			return members;
		} else {
			List<String> memberList = ut.split(",");
			for (int i = 0; i < memberList.size(); i++) {
				members.add(memberList.get(i));
			}
			return members;
		}
	}

	/**
	 * 得到role的名字
	 * 
	 * @param roles
	 * @return
	 */
	public static String getRolesAsName(List<String> roles) {
		// Same as getMembersAsName for roles: RoleCache names where found, raw ids otherwise.
		StringBuilder role = new StringBuilder();
		int count = 0;
		for (String r : roles) {
			RoleModel roleModel = RoleCache.getModel(r);
			if (roleModel != null) {
				r = roleModel.getName();
			}
			if (count == 0) {
				role.append(r);
			} else {
				role.append(",").append(r);
			}
			count++;
		}
		return role.toString();
	}

	/**
	 * Same splitting rules as getMembersToList, for role ids.
	 */
	public static List<String> getRolesToList(String rolesStr) {
		List<String> roles = new ArrayList<String>();
		if (UtilString.isEmpty(rolesStr)) {
			return roles;
		} else {
			UtilString ut = new UtilString(rolesStr);
			List<String> roleList = ut.split(",");
			for (int i = 0; i < roleList.size(); i++) {
				roles.add(roleList.get(i));
			}
			return roles;
		}
	}

	/**
	 * 将字符串的应用权限转换为Map
	 * 
	 * @param jsonStr
	 * @return
	 */
	public static Map<String, String> parseStr2Map(String jsonStr) {
		// Parses "appId:letters" pairs separated by commas, for example "a:AB,b:B" into {a=AB,
		// b=B}. Empty segments are skipped, and a repeated app id keeps its last value.
		Map<String, String> map = new HashMap<String, String>();
		UtilString ut = new UtilString(jsonStr);
		List<String> permission = ut.split(",");
		for (String per : permission) {
			if (per.equals("")) {
				continue;
			}
			UtilString u = new UtilString(per);
			List<String> li = u.split(":");
			map.put(li.get(0), li.get(1));
		}
		return map;
	}

	/**
	 * 将数据库获取到的应用权限转换为Map
	 * 
	 * @param appsPermissionsStr
	 * @return
	 */
	public static Map<String, String> getAppsPermissions2Map(String appsPermissionsStr) {
		// Null or empty input gives an empty map rather than going through parseStr2Map.
		Map<String, String> appsPermissions = new HashMap<String, String>();
		if (appsPermissionsStr == null || appsPermissionsStr.equals("")) {
			return appsPermissions;
		} else {
			appsPermissions = AMCUtil.parseStr2Map(appsPermissionsStr);
			return appsPermissions;
		}
	}

	/**
	 * 将应用权限的map转换为String
	 * 
	 * @param appsPermissions
	 * @return
	 */
	public static String getAppsPermissionsMap2Str(Map<String, String> appsPermissions) {
		// Inverse of parseStr2Map: {a=AB, b=B} gives "a:AB,b:B" in the map's key order, so parsing
		// the result again gives an equal map.
		Iterator<String> it = appsPermissions.keySet().iterator();
		StringBuilder permissions = new StringBuilder();
		int count = 0;
		while (it.hasNext()) {
			String appId = it.next();
			String per = appsPermissions.get(appId);
			if (count == 0) {
				permissions.append(new StringBuilder(String.valueOf(appId)).append(":").append(per).toString());
			} else {
				permissions.append(",")
						.append(new StringBuilder(String.valueOf(appId)).append(":").append(per).toString());
			}
			count++;
		}
		return permissions.toString();
	}

	/**
	 * 自动部署
	 * 
	 * @param appContext
	 */
	public static void deployApp(AppContext appContext, boolean isShowLog) {
		// Builds an app's navigation menus from its manifest deployment section and grants admin
		// permission on each one. Progress and warnings go into AppInstaller.deployMessageMap
		// under the app id; isShowLog gates most of them, but missing-subsystem warnings are
		// always recorded.
		String appId = appContext.getId();
		String scanXML = new StringBuilder(String.valueOf(appContext.getPath())).append("manifest.xml").toString();
		File xmlFile = new File(scanXML);
		if (xmlFile.exists()) {
			try {
				// The manifest is read into appContext first, so the deployment list below matches
				// the file; a failure is printed and the context's current list is used instead.
				AppsResource.updateByFile(appContext, xmlFile);
			} catch (AppContainerException e) {
				e.printStackTrace();
			}
		}
		List<DeploymentSystem> list = appContext.getDeploymentMenus();

		// 日期格式化
		Date date = new Date();

		// One timestamp is taken before the loop and shared by every message of this run.
		SimpleDateFormat smp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String dateStr = smp.format(date);

		if (list != null) {
			if (list.size() != 0) {
				for (DeploymentSystem deploymentSystem : list) {
					// A null subsystem or one with an empty id is recorded as needing manual
					// deployment, whatever isShowLog says, and skipped.
					if (deploymentSystem == null) {
						AppInstaller.deployMessageMap.put(appId,
								new StringBuilder("\n <font color='yellow'>")
										.append(I18nRes.findValue("_bpm.platform", "警告")).append(":[")
										.append(dateStr).append("]")
										.append(I18nRes.findValue("_bpm.platform", "该部署信息不完整缺少子系统需要手动部署"))
										.append("</font>").toString());
						continue;
					}
					if (UtilString.isEmpty(deploymentSystem.getId())) {
						AppInstaller.deployMessageMap.put(appId,
								new StringBuilder("\n <font color='yellow'>")
										.append(I18nRes.findValue("_bpm.platform", "警告")).append(":[")
										.append(dateStr).append("]")
										.append(I18nRes.findValue("_bpm.platform", "该部署信息不完整缺少子系统需要手动部署"))
										.append("</font>").toString());
						continue;
					}

					// sy, de and fn below record whether the system, directory and function ids
					// already exist in the navigation caches; their combination picks the branch
					// taken for each function.
					boolean sy = NavigationSystemCache.getModel(deploymentSystem.getId()) != null ? true : false;
					List<DeploymentDirectory> dlist = deploymentSystem.getDeploymentDirectory();
					// A system with no directories, or a directory with no functions, creates
					// nothing and is skipped.
					if (dlist.size() == 0) {
						if (isShowLog) {
							AppInstaller.deployMessageMap.put(appId,
									new StringBuilder("\n <font color='yellow'>")
											.append(I18nRes.findValue("_bpm.platform", "警告")).append(":[")
											.append(dateStr).append("]").append(I18nRes.findValue("_bpm.platform",
													"该部署信息不完整缺少子目录需要手动部署"))
											.append("</font>").toString());
						}
						continue;
					}
					for (DeploymentDirectory deploymentDirectory : dlist) {
						boolean de = NavigationDirectoryCache.getModel(deploymentDirectory.getId()) != null ? true
								: false;
						List<DeploymentFunction> flist = deploymentDirectory.getDeploymentFunction();
						if (flist.size() == 0) {
							if (isShowLog) {
								AppInstaller.deployMessageMap.put(appId,
										new StringBuilder("<font color='yellow'>")
												.append(I18nRes.findValue("_bpm.platform", "警告")).append(":[")
												.append(dateStr).append("]").append(I18nRes.findValue("_bpm.platform",
														"该部署信息不完整缺少子功能需要手动部署"))
												.append("</font>").toString());
							}
							continue;
						}
						for (DeploymentFunction deploymentFunction : flist) {
							boolean fn = NavigationFunctionCache.getModel(deploymentFunction.getId()) != null ? true
									: false;
							// 1.系统、目录、功能都已存在时只补充管理员权限
							if (sy && de && fn) {
								// Existing menus are left untouched; only the admin permission on
								// them is ensured.
								addPermissionForAdminGroup(deploymentFunction.getId(), deploymentDirectory.getId());
								continue;
							}

							// 2.查询系统、目录一样，功能不一样生成功能菜单
							if (sy && de && !fn) {
								// When system and directory exist, the missing function is created
								// only if both carry non-empty names; otherwise this function is
								// skipped without creating anything.
								if (!deploymentSystem.getName().equals("") && !deploymentDirectory.getName().equals("")) {
									DeployUtil.createThreeNav(appId, deploymentSystem, deploymentDirectory,
											deploymentFunction, true, dateStr);
									if (isShowLog) {
										AppInstaller.deployMessageMap
												.put(appId,
														new StringBuilder(String.valueOf(
																I18nRes.findValue("_bpm.platform", "信息"))).append(":[")
																		.append(dateStr).append("]")
																		.append(I18nRes.findValue("_bpm.platform",
																				"自动创建第三级功能菜单"))
																		.toString());
									}
									addPermissionForAdminGroup(deploymentFunction.getId(), deploymentDirectory.getId());
								}
								continue;
							}
							// 3.都不一样则创建新目录，创建新功能
							if (!sy && !de && !fn) {
								// When nothing exists yet, the whole three-level menu is created
								// under the same non-empty-name condition.
								if (!deploymentSystem.getName().equals("") && !deploymentDirectory.getName().equals("")) {
									DeployUtil.createThreeNav(appId, deploymentSystem, deploymentDirectory,
											deploymentFunction, true, dateStr);
									if (isShowLog) {
										AppInstaller.deployMessageMap
												.put(appId,
														new StringBuilder(String.valueOf(
																I18nRes.findValue("_bpm.platform", "信息"))).append(":[")
																		.append(dateStr).append("]")
																		.append(I18nRes.findValue("_bpm.platform",
																				"自动创建三级功能菜单"))
																		.toString());
									}
									addPermissionForAdminGroup(deploymentFunction.getId(), deploymentDirectory.getId());
								}
								continue;
							} else {
								// Every other mix, for example a known system with a new
								// directory, creates the menu and grants permission without
								// checking names.
								DeployUtil.createThreeNav(appId, deploymentSystem, deploymentDirectory,
										deploymentFunction, true, dateStr);
								addPermissionForAdminGroup(deploymentFunction.getId(), deploymentDirectory.getId());
								if (isShowLog) {
									AppInstaller.deployMessageMap
											.put(appId,
													new StringBuilder(String.valueOf(
															I18nRes.findValue("_bpm.platform", "信息"))).append(":[")
																	.append(dateStr).append("]")
																	.append(I18nRes.findValue("_bpm.platform",
																			"自动创建三级功能菜单"))
																	.toString());

								}
							}

						}
					}
				}
			} else {
				// A non-null but empty deployment list leads to a "deploy manually" warning; a
				// null list does nothing.
				if (isShowLog) {
					AppInstaller.deployMessageMap.put(appId,
							new StringBuilder("\n <font color='yellow'>")
									.append(I18nRes.findValue("_bpm.platform", "警告")).append(":[").append(dateStr)
									.append("]").append(I18nRes.findValue("_bpm.platform", "该")).append("App")
									.append(I18nRes.findValue("_bpm.platform", "没有部署信息")).append(",")
									.append(I18nRes.findValue("_bpm.platform", "需要手动部署")).append("</font>")
									.toString());
				}
			}
		}
	}

	/**
	 * Grants the fixed permission id on the function, its directory and that directory's system.
	 * Each grant is inserted only when PermAPIManager reports it missing, so repeated calls add no
	 * duplicates, and every row uses resource type "FunctionObject".
	 */
	public static void addPermissionForAdminGroup(String functionId, String directoryId) {
		// 默认管理员赋功能菜单权限
		PermissionListModel permissionListModel = new PermissionListModel();
		permissionListModel.setPermissionId("ff6a0ce9-1a01-4091-b8c2-7eb3547b0c31");
		permissionListModel.setResourceId(functionId);
		permissionListModel.setResourceType("FunctionObject");
		if (!PermAPIManager.getInstance().isAccessMenuPermission("ff6a0ce9-1a01-4091-b8c2-7eb3547b0c31", functionId)) {
			PermissionDaoFactory.createPermissionList().insert(permissionListModel);
		}
		// The system id is read from the cached directory model; an unknown directory gives "",
		// and the system-level grant is then skipped.
		NavigationDirectoryModelImpl model = (NavigationDirectoryModelImpl) NavigationDirectoryCache
				.getModel(directoryId);
		String systemId = model == null ? "" : model.getSystemId();
		if (!UtilString.isEmpty(directoryId)) {
			permissionListModel = new PermissionListModel();
			permissionListModel.setPermissionId("ff6a0ce9-1a01-4091-b8c2-7eb3547b0c31");
			permissionListModel.setResourceId(directoryId);
			permissionListModel.setResourceType("FunctionObject");
			if (!PermAPIManager.getInstance().isAccessMenuPermission("ff6a0ce9-1a01-4091-b8c2-7eb3547b0c31",
					directoryId)) {
				PermissionDaoFactory.createPermissionList().insert(permissionListModel);
			}
		}
		if (!UtilString.isEmpty(systemId)) {
			permissionListModel = new PermissionListModel();
			permissionListModel.setPermissionId("ff6a0ce9-1a01-4091-b8c2-7eb3547b0c31");
			permissionListModel.setResourceId(systemId);
			permissionListModel.setResourceType("FunctionObject");
			if (!PermAPIManager.getInstance().isAccessMenuPermission("ff6a0ce9-1a01-4091-b8c2-7eb3547b0c31", systemId)) {
				PermissionDaoFactory.createPermissionList().insert(permissionListModel);
			}
		}

	}

	/**
	 * 当web图标不存在的情况下将app的图标复制道web下
	 * 
	 * @param newApp
	 */
	public static void copyImg2Web(AppContext newApp) {
		// Copies icons only when the app's web folder exists: listFiles returns null for a missing
		// folder, so nothing happens then. If any of the 16, 64 or 96 pixel icons is missing
		// there, all three are copied from the app folder.
		File[] files = new File(getAppWebRealPath(newApp)).listFiles();
		if (files != null) {
			boolean is16png = checkImg(files, "icon16.png");
			boolean is64png = checkImg(files, "icon64.png");
			boolean is96png = checkImg(files, "icon96.png");
			boolean isImgExist = is16png && is64png && is96png;
			if (!isImgExist) {// 如果web中不存在图片，再从根目录下找图片
				copyAppImg2Web(newApp);
			}
		}
	}

	/**
	 * Each size is copied only if the source exists, over any copy already in the web img folder;
	 * the first copy error is printed and stops the remaining copies.
	 */
	private static void copyAppImg2Web(AppContext newApp) {
		File sourceFile16 = new File(getAppImgRealPath(newApp, "icon16.png"));
		File sourceFile64 = new File(getAppImgRealPath(newApp, "icon64.png"));
		File sourceFile96 = new File(getAppImgRealPath(newApp, "icon96.png"));
		File targetFile16 = new File(getAppImgWebRealPath(newApp, "icon16.png"));
		File targetFile64 = new File(getAppImgWebRealPath(newApp, "icon64.png"));
		File targetFile96 = new File(getAppImgWebRealPath(newApp, "icon96.png"));
		try {
			if (sourceFile16.exists()) {
				UtilFile.copyFile(sourceFile16, targetFile16);
			}
			if (sourceFile64.exists()) {
				UtilFile.copyFile(sourceFile64, targetFile64);
			}
			if (sourceFile96.exists()) {
				UtilFile.copyFile(sourceFile96, targetFile96);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 验证系统中的图片是否存在
	 * 
	 * @param files
	 * @param img
	 * @return
	 */
	private static boolean checkImg(File[] files, String img) {
		// Exact, case-sensitive file name match within one directory listing.
		for (File file : files) {
			if (file.getName().equals(img)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 获取应用图片路径
	 * 
	 * @param newApp
	 * @param img
	 * @return
	 */
	public static String getAppImgRealPath(AppContext newApp, String img) {
		// The app path is used as a directory prefix with no separator added, so it must end with
		// one; a path of "../apps/install/x/" gives "../apps/install/x/icon16.png".
		return new StringBuilder(String.valueOf(newApp.getPath())).append(img).toString();
	}

	/**
	 * 获取应用Web图片路径
	 * 
	 * @param newApp
	 * @param img
	 * @return
	 */
	public static String getAppImgWebRealPath(AppContext newApp, String img) {
		// Icons live in the img subfolder of the app's web folder, for example
		// <portal>apps/com.x.demo/img/icon64.png.
		return new StringBuilder(String.valueOf(getAppWebRealPath(newApp))).append("/img/").append(img)
				.toString();
	}

	/**
	 * 获取应用Web路径
	 * 
	 * @param newApp
	 * @return
	 */
	public static String getAppWebRealPath(AppContext newApp) {
		// Portal location plus "apps/" plus the app id; a location of "/web/" gives
		// "/web/apps/com.x.demo".
		return new StringBuilder(String.valueOf(AWSPortalConf.getLocation())).append("apps/")
				.append(newApp.getId()).toString();
	}

	/**
	 * 获得应用图标
	 * 
	 * @param appId
	 * @param isCss
	 * @return
	 */
	private static String getAppIcon(String appId, boolean isCss, boolean isUninstall) {
		// Produces up to three img tags: service state, device kind, then mobile OS or H5 kind.
		// isCss swaps the inline style for a class, and isUninstall forces the uninstalled look.
		// An unknown appId yields a single space.
		StringBuilder icon = new StringBuilder();
		AppContext appContext = AppsAPIManager.getInstance().getAppContext(appId);
		if (appContext != null) {
			String runTimeStatus = appContext.getRuntimeState();
			if (isUninstall) {
				runTimeStatus = "UNINSTALLED";
			}
			String css = "style='height:16px;padding-left:2px;' align='absmiddle'";
			// When AppDependencyHelper.queryAppState returns 2, the stop icon is shown whatever
			// the runtime state.
			if (AppDependencyHelper.queryAppState(appId) == 2) {
				if (isCss) {
					css = "class='" + APP_SERVICE_STOP_CSS + "'";
				}
				String runTime = getAppRunTimeStatus(runTimeStatus);
				if (isUninstall) {
					runTime = "UNINSTALLED";
				}
				icon.append(
						new StringBuilder("<img title='").append(runTime).append("' src='").append(AMCCOMMONIMGPATH)
								.append(APP_SERVICE_STOP).append("' ").append(css).append(">").toString());
			} else {// 在线状态
				// Otherwise "ACTIVE" shows the started icon, the three transitional states share
				// the in-progress icon, and every other state shows the stop icon titled with its
				// label.
				if (runTimeStatus.equals("ACTIVE")) {
					if (isCss) {
						css = "class='" + APP_SERVICE_START_CSS + "'";
					}
					icon.append(new StringBuilder("<img title='").append(I18nRes.findValue("_bpm.platform", "已启动"))
							.append("' src='").append(AMCCOMMONIMGPATH).append(APP_SERVICE_START).append("' ")
							.append(css).append(">").toString());
				} else if (runTimeStatus.equals("STOPPING") || runTimeStatus.equals("UNINSTALLING")
						|| runTimeStatus.equals("STARTING")) {// 处理中
					if (isCss) {
						css = "class='" + APP_SERVICE_DOING_CSS + "'";
					}
					icon.append(new StringBuilder("<img title='").append(I18nRes.findValue("_bpm.platform", "已暂停"))
							.append("' src='").append(AMCCOMMONIMGPATH).append(APP_SERVICE_DOING).append("' ")
							.append(css).append(">").toString());
				} else {// 停止
					if (isCss) {
						css = "class='" + APP_SERVICE_STOP_CSS + "'";
					}
					icon.append(new StringBuilder("<img title='").append(getAppRunTimeStatus(runTimeStatus))
							.append("' src='").append(AMCCOMMONIMGPATH).append(APP_SERVICE_STOP).append("' ")
							.append(css).append(">").toString());
				}
			}
			// Apps without a mobile profile get the PC icon and no OS icon.
			MobileAppProfile mobile = MobileAppsResource.getMobileAppProfile(appContext.getId());
			if (mobile == null) {
				if (isCss) {
					css = "class='" + APP_DEVICE_PC_CSS + "'";
				}
				icon.append(new StringBuilder("<img title='PC").append(I18nRes.findValue("_bpm.platform", "应用"))
						.append("'  src='").append(AMCCOMMONIMGPATH).append(APP_DEVICE_PC).append("' ").append(css)
						.append(">").toString());
			} else {
				// Device type 1 shows the phone icon; 2 and every other value show the tablet
				// icon, with different titles.
				int deviceType = mobile.getDeviceType();
				int osType = MobileAppsResource.getOsType(mobile);
				if (deviceType == 1) {// 手机
					if (isCss) {
						css = "class='" + APP_DEVICE_MOBILE_CSS + "'";
					}
					icon.append(new StringBuilder("<img title='")
							.append(I18nRes.findValue("_bpm.platform", "手机应用")).append("'  src='")
							.append(AMCCOMMONIMGPATH).append(APP_DEVICE_MOBILE).append("' ").append(css).append(">")
							.toString());
				} else if (deviceType == 2) {// 平板
					if (isCss) {
						css = "class='" + APP_DEVICE_TABLET_CSS + "'";
					}
					icon.append(new StringBuilder("<img title='")
							.append(I18nRes.findValue("_bpm.platform", "平板应用")).append("'  src='")
							.append(AMCCOMMONIMGPATH).append(APP_DEVICE_TABLET).append("' ").append(css).append(">")
							.toString());
				} else {// 通用
					if (isCss) {
						css = "class='" + APP_DEVICE_TABLET_CSS + "'";
					}
					icon.append(new StringBuilder("<img title='")
							.append(I18nRes.findValue("_bpm.platform", "通用应用")).append("'  src='")
							.append(AMCCOMMONIMGPATH).append(APP_DEVICE_TABLET).append("' ").append(css).append(">")
							.toString());
				}
				// Native apps add an Android icon for OS type 2 or an iOS icon for 1, and nothing
				// for other values; H5, Weex and H5+ apps get their own icon instead.
				if (MobileAppsResource.isNativeApp(mobile)) {
					if (osType == 2) {// android
						if (isCss) {
							css = "class='" + APP_MOBILE_ANDROID_CSS + "'";
						}
						icon.append(new StringBuilder("<img title=' Android")
								.append(I18nRes.findValue("_bpm.platform", "应用")).append("' src='")
								.append(AMCCOMMONIMGPATH).append(APP_MOBILE_ANDROID).append("' ").append(css)
								.append(">").toString());
					} else if (osType == 1) {// ios
						if (isCss) {
							css = "class='" + APP_MOBILE_IOS_CSS + "'";
						}
						icon.append(new StringBuilder("<img title='IOS")
								.append(I18nRes.findValue("_bpm.platform", "应用")).append("' src='")
								.append(AMCCOMMONIMGPATH).append(APP_MOBILE_IOS).append("' ").append(css)
								.append(">").toString());
					}
				} else if (MobileAppsResource.isH5App(mobile)) {// h5应用
					if (isCss) {
						css = "class='" + APP_MOBILE_IOS_CSS + "'";
					}
					icon.append(new StringBuilder("<img title='H5")
							.append(I18nRes.findValue("_bpm.platform", "应用")).append("'  src='")
							.append(AMCCOMMONIMGPATH).append(APP_MOBILE_H5).append("' ").append(css).append(">")
							.toString());
				} else if (MobileAppsResource.isWeexApp(mobile)) {// h5应用
					if (isCss) {
						css = "class='" + APP_MOBILE_IOS_CSS + "'";
					}
					icon.append(new StringBuilder("<img title='H5")
							.append(I18nRes.findValue("_bpm.platform", "应用")).append("'  src='")
							.append(AMCCOMMONIMGPATH).append(APP_MOBILE_H5).append("' ").append(css).append(">")
							.toString());
				} else if (MobileAppsResource.isH5PlusApp(mobile)) {// h5应用
					if (isCss) {
						css = "class='" + APP_MOBILE_IOS_CSS + "'";
					}
					icon.append(new StringBuilder("<img title='H5+")
							.append(I18nRes.findValue("_bpm.platform", "应用")).append("'  src='")
							.append(AMCCOMMONIMGPATH).append(APP_MOBILE_H5PLUS).append("' ").append(css).append(">")
							.toString());
				}
			}
		}
		// The trailing space separates this icon group from whatever the caller appends next.
		return new StringBuilder(String.valueOf(icon.toString())).append(" ").toString();
	}

	public static String getAppOsType(AppContext appContext) {
		// Shortcut that includes the OS part.
		return getAppOsType(appContext, true);
	}

	/**
	 * 获取操作系统类型
	 * 
	 * @param appContext
	 * @param isShowOsType
	 *            是否显示(Android应用,IOS应用,H5应用)
	 * @return
	 */
	public static String getAppOsType(AppContext appContext, boolean isShowOsType) {
		// Mobile apps get a bracketed label: deviceType 1 with osType 2 gives "(手机应用-Android应用)",
		// and isShowOsType false gives "(手机应用-)". Non-mobile apps get "", and any device type
		// other than 1 is labeled as tablet.
		StringBuilder osTypeStr = new StringBuilder();
		MobileAppProfile mobile = MobileAppsResource.getMobileAppProfile(appContext.getId());
		if (mobile == null) {
			return "";
		} else {
			osTypeStr.append("(");
			int deviceType = mobile.getDeviceType();
			int osType = MobileAppsResource.getOsType(mobile);
			if (deviceType == 1) {// 手机
				osTypeStr.append("手机应用-");
			} else {
				osTypeStr.append("平板应用-");
			}
			if (isShowOsType) {
				if (osType == 2) {
					osTypeStr.append("Android应用");
				} else if (osType == 1) {// ios
					osTypeStr.append("iOS应用");
				} else {
					osTypeStr.append(I18nRes.findValue("_bpm.platform", "H5应用"));
				}
			}
			osTypeStr.append(")");
		}

		return osTypeStr.toString();
	}

	/**
	 * 获得应用运行状态HTML
	 * 
	 * @param appId
	 * @return
	 */
	public static String getAppRuntimeOfImg(String appId) {
		// The app must exist, because its runtime state is read without a null check; a null state
		// returns "".
		StringBuilder icon = new StringBuilder();
		AppContext appContext = AppsAPIManager.getInstance().getAppContext(appId);
		String runTimeStatus = appContext.getRuntimeState();
		if (runTimeStatus != null) {
			if (runTimeStatus.equals("ACTIVE")) {
				icon.append(new StringBuilder("<img title='").append(I18nRes.findValue("_bpm.platform", "已启动"))
						.append("' src='").append(AMCCOMMONIMGPATH).append(APP_SERVICE_START).append("'> ")
						.append(I18nRes.findValue("_bpm.platform", "运行中")).toString());
			} else if (runTimeStatus.equals("STOPPED") || runTimeStatus.equals("STOPPING")
					|| runTimeStatus.equals("UNINSTALLED") || runTimeStatus.equals("UNINSTALLING")
					|| runTimeStatus.equals("STARTING")) {// 暂停
				// Stopped, uninstalled and all transitional states share the in-progress icon and
				// the paused caption; only unlisted states get the stopped icon.
				icon.append(new StringBuilder("<img title='").append(I18nRes.findValue("_bpm.platform", "已暂停"))
						.append("' src='").append(AMCCOMMONIMGPATH).append(APP_SERVICE_DOING).append("'> ")
						.append(I18nRes.findValue("_bpm.platform", "已暂停")).toString());
			} else {// 停止
				icon.append(new StringBuilder("<img title='").append(I18nRes.findValue("_bpm.platform", "已停止"))
						.append("' src='").append(AMCCOMMONIMGPATH).append(APP_SERVICE_STOP).append("'> ")
						.append(I18nRes.findValue("_bpm.platform", "已停止")).toString());
			}
		}
		return icon.toString();
	}

	public static List<AppContext> queryAllAppsList() {
		return queryAllAppsList(true);
	}

	/**
	 * Starts from the dependency tree under _bpm.platform, optionally sorted by name, then appends
	 * offline apps and finally installed apps not yet present. Appended apps keep their source
	 * order, and presence is tested with contains, that is equals.
	 */
	public static List<AppContext> queryAllAppsList(boolean isSort) {
		// 对已安装应用进行排序
		List<AppContext> list = new ArrayList<AppContext>();
		AppContext sysApp = AppsAPIManager.getInstance().getAppContext("_bpm.platform");
		List<AppContext> installList = AppsAPIManager.getInstance().getInstalledApps();
		list = AppsAPIManager.getInstance().queryAppsTree(sysApp);
		if (isSort) {
			AppsAPIManager.getInstance().sortAppByName(list);// 按应用名称排序
		}
		List<AppContext> offlineList = AppDependencyHelper.queryOfflineApps();
		for (AppContext offlineApp : offlineList) {
			if (!list.contains(offlineApp)) {
				list.add(offlineApp);
			}
		}
		for (AppContext install : installList) {
			if (!list.contains(install)) {
				list.add(install);
			}
		}
		return list;
	}

	/**
	 * 获得应用名称
	 * 
	 * @param appName
	 * @param length
	 * @return
	 */
	public static String getAppNewName(String appName, int length) {
		// Names longer than length are cut and given "..."; with the default 14, a 16-character
		// name becomes its first 14 characters plus "...", and a 14-character name is unchanged.
		if (appName.length() > length) {
			appName = new StringBuilder(String.valueOf(appName.substring(0, length))).append("...").toString();
		}
		return appName;
	}

	/**
	 * 获得应用名称,超过14个字符时截取并加省略号
	 * 
	 * @param appName
	 * @return
	 */
	public static String getAppNewName(String appName) {
		return getAppNewName(appName, 14);
	}

	/**
	 * List-view icon wrapper: class-based icons inside a div.
	 */
	public static String getListAppIcon(String appId, boolean isUnInstall) {
		return new StringBuilder("<div>").append(getAppIcon(appId, true, isUnInstall)).append("</div>").toString();
	}

	public static String getListAppIcon(String appId) {
		return new StringBuilder("<div>").append(getAppIcon(appId, true, false)).append("</div>").toString();
	}

	/**
	 * Inline-style variant of getAppIcon without the div wrapper.
	 */
	public static String getAppIconNoClass(String appId, boolean isUnInstall) {
		return getAppIcon(appId, false, isUnInstall);
	}

	public static String getAppIconNoClass(String appId) {
		return getAppIcon(appId, false, false);
	}

	/**
	 * 得到改变后的属性值
	 * 
	 * @param appId
	 * @param type
	 * @param value
	 * @return
	 */
	public static String decrypt(String appId, String type, String value) {
		// Only type "password" is decrypted: Base64-decode, then AES with a key from the MD5
		// digest of appId, so a value can be read back only with the same appId. Other types come
		// back unchanged, empty input gives "", and a failure is logged and the input returned.
		if (UtilString.isEmpty(value)) {
			return "";
		}
		if ("password".equals(type)) {
			try {
				value = new String(
						AES.decrypt(Base64.decode(value.getBytes(AES.CHARTSET)), (new MD5().toDigest(appId))),
						AES.CHARTSET);
			} catch (Exception e) {
				SDK.getLogAPI().getLogger(AMCUtil.class).error(appId, e);
			}
		}
		return value;
	}

	/**
	 * Inverse of decrypt for type "password": AES with the appId-derived key, then Base64. Other
	 * types come back unchanged, and a failure prints its stack trace and returns the input.
	 */
	public static String encrypt(String appId, String type, String value) {
		if (UtilString.isEmpty(value)) {
			return "";
		}
		if ("password".equals(type)) {
			try {
				value = new String(
						Base64.encode(AES.encrypt(value.getBytes(AES.CHARTSET), (new MD5().toDigest(appId)))),
						AES.CHARTSET);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return value;
	}

	// 将移动应用信息保存到mobile-profile.xml
	private static void saveMobileProfile(JSONObject appJson, File profileFile) throws Exception {
		// Writes mobile-app settings from appJson into an existing profile file and stores the
		// app's category. Each key falls back to a default or an alternate key when absent, so
		// partial JSON still produces a complete node set.
		String versionNo = "";
		String resourceType = "";// 此处用于判断移动应用的类型
		String realAppId = "";
		String resourceURI = "";
		String trackId = "";
		String deviceType = "";
		String ssoType = "";
		boolean backupable = false;
		boolean cascadeRemove = true;
		boolean autoDistribute = false;
		// getIntValue gives 0 for a missing "os", so only 2 (android) and 1 (iOS) produce an OS
		// type; everything else writes "".
		int OS = appJson.getIntValue("os");
		String osType = "";
		if (OS == 2) {
			osType = "android";
		} else if (OS == 1) {
			osType = "iOS";
		}

		// byodVersionNo wins over versionNo, and with neither the version stays "".
		if (appJson.containsKey("byodVersionNo")) {// 版本号
			versionNo = appJson.getString("byodVersionNo");
		} else if (appJson.containsKey("versionNo")) {
			versionNo = appJson.getString("versionNo");
		}

		if (appJson.containsKey("resourceType")) {
			resourceType = appJson.getString("resourceType");
		}

		// realAppId falls back to byodAppId, and deviceType falls back to supportDeviceType; a
		// missing fallback key gives null.
		if (appJson.containsKey("realAppId")) {// 真实APPID
			realAppId = appJson.getString("realAppId");
		} else {
			realAppId = appJson.getString("byodAppId");
		}

		if (appJson.containsKey("resourceURI")) {
			resourceURI = appJson.getString("resourceURI");
		}

		if (appJson.containsKey("trackId")) {
			trackId = appJson.getString("trackId");
		}

		if (appJson.containsKey("deviceType")) {// 终端设备类型
			deviceType = appJson.getString("deviceType");
		} else {
			deviceType = appJson.getString("supportDeviceType");
		}

		// These flags keep their defaults (backupable false, cascadeRemove true, autoDistribute
		// false) unless the key is present.
		if (appJson.containsKey("backupable")) {// 是否创建备份
			backupable = appJson.getBoolean("backupable");
		}

		if (appJson.containsKey("cascadeRemove")) {
			cascadeRemove = appJson.getBoolean("cascadeRemove");
		}

		if (appJson.containsKey("autoDistribute")) {
			autoDistribute = appJson.getBoolean("autoDistribute");
		}

		if (appJson.containsKey("ssoType")) {// SSO登录方式
			ssoType = appJson.getString("ssoType");
		}

		// 保存应用分栏信息
		String category = appJson.getString("category");// 栏目id
		// The category record is keyed by byodAppId, or by appId when that is empty.
		String appId = appJson.getString("byodAppId");
		if (UtilString.isEmpty(appId)) {
			appId = appJson.getString("appId");
		}
		// A new record is inserted when none is cached; an existing one is evicted from the cache
		// and updated only when its category differs, so saving the same category does not write.
		AppCategoryModel model = AppCategoryCache.getModel(appId);
		if (model == null) {
			model = new AppCategoryModel();
			model.setAppId(appId);
			model.setCategory(category);
			new AppCategoryDao().insert(model);
		} else {
			if (!model.getCategory().equals(category)) {
				AppCategoryCache.removeById(appId);
				model.setCategory(category);
				new AppCategoryDao().update(model);
			}
		}

		Map<String, String> nodeValues = new HashMap<String, String>();
		nodeValues.put("realAppId", realAppId);
		nodeValues.put("realVersion", versionNo);
		nodeValues.put("trackId", trackId);
		nodeValues.put("deviceType", deviceType);
		nodeValues.put("resourceURI", resourceURI);
		nodeValues.put("backupable", String.valueOf(backupable));
		nodeValues.put("cascadeRemove", String.valueOf(cascadeRemove));
		nodeValues.put("autoDistribute", String.valueOf(autoDistribute));
		nodeValues.put("ssoType", ssoType);
		nodeValues.put("osType", osType);
		nodeValues.put("resourceType", resourceType);

		// All eleven values are written in one saveKeyValue call on the profile file.
		ProfileXML.getInstance().saveKeyValue(profileFile, nodeValues);
	}

	/**
	 * 创建应用
	 * 
	 * @param ctx
	 * @param appJson
	 * @param start
	 * 
	 * @return
	 */
	public static ResponseObject createApp(UserContext ctx, JSONObject appJson, boolean start) {
		// Creates a new app folder under ../apps/install from templates, fills its manifest, sets
		// team permissions, then validates and registers it, optionally starting it. Validation
		// failures return a warn response before anything is written; later write errors mark the
		// response err and processing continues.
		ResponseObject ro = ResponseObject.newOkResponse();
		String msg = I18nRes.findValue("_bpm.platform", "保存成功");
		String appId = "";
		String appName = "";
		String dependstr = "";
		String versionNo = "";
		String desc = "";
		String details = "";
		String buildNo = "1";
		// Absent keys read as "" through UtilJson.optString.
		String categoryVisible = UtilJson.optString(appJson, "categoryVisible");
		String developerName = UtilJson.optString(appJson, "developerName");
		String developerURL = UtilJson.optString(appJson, "developerURL");
		String tablePrefix = UtilJson.optString(appJson, "tablePrefix");
		String modelAdministrator = UtilJson.optString(appJson, "modelAdministrator");

		// 此处增加应用授权检测对开发者数据的处理
		if (Quota.isDeveloperService()) {
			// Under the developer service the developer name, URL and table prefix always come
			// from DeveloperKey, overriding what the request sent.
			developerName = DeveloperKey.getDeveloperName();
			developerURL = DeveloperKey.getDeveloperUrl();
			tablePrefix = DeveloperKey.getTablePrefix();
		}

		String resourceType = null;// 判断是否为移动应用
		if (appJson.containsKey("resourceType")) {
			resourceType = appJson.getString("resourceType");
		}
		// A non-empty resourceType marks a mobile app, whose fields come from the byod-prefixed
		// keys and base64 overview and details.
		if (!UtilString.isEmpty(resourceType)) {
			appId = UtilJson.optString(appJson, "byodAppId");
			appName = UtilJson.optString(appJson, "byodAppName");
			dependstr = UtilJson.optString(appJson, "byod_parent_app");
			if (UtilString.isEmpty(dependstr)) {// 空值代表平台
				// A missing parent becomes "_bpm.platform-<installed platform version>", which the
				// depend parsing below splits into id and version.
				dependstr = new StringBuilder("_bpm.platform-")
						.append(AppsAPIManager.getInstance().getAppContext("_bpm.platform").getVersion()).toString();
			}
			versionNo = UtilJson.optString(appJson, "byodVersionNo");
			desc = UtilJson.optString(appJson, "overview1");
			details = UtilJson.optString(appJson, "details1");
			// A version with three or more parts keeps the first two and uses the third as the
			// build number: "2.1.7" gives version "2.1" and buildNo "7". A non-numeric third part
			// gives buildNo "1", and a two-part version is kept with buildNo "1".
			String[] versionParts = versionNo.split("\\.");
			if (versionParts.length > 2) {
				versionNo = new StringBuilder(String.valueOf(versionParts[0])).append(".").append(versionParts[1]).toString();// 去掉大于第二个以上的点,
				int i = 1;
				try {
					i = Integer.valueOf(versionParts[2]);
				} catch (Exception e) {
				}
				buildNo = String.valueOf(i);
			}
		} else {
			appId = UtilJson.optString(appJson, "appId");
			appName = UtilJson.optString(appJson, "appName");
			dependstr = UtilJson.optString(appJson, "parent_app");
			versionNo = UtilJson.optString(appJson, "versionNo");
			desc = I18nRes.findValue("_bpm.platform", "无");
			details = I18nRes.findValue("_bpm.platform", "无");
		}
		// Pre-checks run in order (folder already exists, app still in the uninstalled list, id
		// format, table prefix), and each returns a warn response before any file is created.
		File targetFile = new File(new StringBuilder("../apps/install/").append(appId).toString());
		if (targetFile.exists()) {
			msg = new StringBuilder(String.valueOf(I18nRes.findValue("_bpm.platform", "该"))).append("App")
					.append(I18nRes.findValue("_bpm.platform", "已经存在")).toString();
			ro.warn();
			ro.msg(msg);
			return ro;
		}
		if (AMCAPIManager.isUnInstall(appId)) {
			msg = I18nRes.findValue("_bpm.platform", "该已在卸载列表中请先彻底删除后再创建");
			ro.warn();
			ro.msg(msg);
			return ro;
		}
		Map<String, String> xmlValues = new HashMap<String, String>();
		if (!AppNaming.appId(appId)) {
			msg = I18nRes.findValue("_bpm.platform", "应用ID格式不符合要求");
			ro.warn();
			ro.msg(msg);
			return ro;
		} else {
			boolean isOK = AppNaming.tablePrefix(tablePrefix);
			if (!isOK) {
				msg = I18nRes.findValue("_bpm.platform", "物理表前缀格式不符合要求");
				ro.warn();
				ro.msg(msg);
				return ro;
			}
		}
		// Template and target paths are relative to the server's working directory.
		File s = new File("conf/tpl/app-manifest.tpl");
		File r = new File(new StringBuilder("../apps/install/").append(appId).append("/").toString());
		if (!r.exists()) {// 应用文件夹
			// mkdir creates one level only, so ../apps/install must already exist.
			r.mkdir();
		}

		if (!UtilString.isEmpty(resourceType)) {// 移动应用,需要在原来的基础上增加两处地方储存信息
			// Mobile apps get mobile/mobile-profile.xml copied from its template and filled in
			// before the manifest is written; a failure returns err and leaves the new folder in
			// place.
			File byodFolder = new File(
					new StringBuilder("../apps/install/").append(appId).append("/").append("mobile").append("/")
							.toString());
			byodFolder.mkdirs();
			File profileFile = new File(byodFolder, "mobile-profile.xml");
			File profileTpl = new File("conf/tpl/app-mobile-profile.tpl");
			try {
				UtilFile.copyFile(profileTpl, profileFile);
				saveMobileProfile(appJson, profileFile);
			} catch (Exception e) {
				ro.err();
				ro.msg(ExceptionUtil.getMessage(e));
				return ro;
			}
		}

		File appConfigFile = new File(
				new StringBuilder("../apps/install/").append(appId).append("/").append("manifest.xml").toString());
		File appConfigDir = new File(new StringBuilder("../apps/install/").append(appId).toString());
		try {
			// The manifest template is copied first because every following save edits this file
			// in place.
			UtilFile.copyFile(s, appConfigFile);
		} catch (Exception e) {
			msg = e.getMessage();
			ro.err();
			ro.msg(ExceptionUtil.getMessage(e));
			return ro;
		}
		try {
			// The parent string must split on "-" into exactly two parts, for example
			// "_bpm.platform-6.2" giving id "_bpm.platform" and minimum version "6.2"; any other
			// shape writes no depend element.
			UtilString str = new UtilString(dependstr);
			List<String> v = str.split("-");
			if (v.size() == 2) {// 判断应用依赖的格式
				String dappId = v.get(0);
				String version = v.get(1);
				AppContextDepend adepend = new AppContextDepend();
				AppContextWrapper wrapper = new AppContextWrapper(adepend);
				wrapper.setDependAppId(dappId);// 依赖的应用ID
				wrapper.setDependVersions(version);// 依赖的应用最小版本
				AWSServerConf.getVersion();
				AppsAPIManager.getInstance().saveDepend(appConfigFile, adepend);
			}
		} catch (Exception e) {
			ro.err();
			ro.msg(ExceptionUtil.getMessage(e));
			System.err.println(e.getMessage());
			return ro;
		}
		// The install date is stamped at creation time in yyyy-MM-dd HH:mm:ss.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		xmlValues.put("name", appName);
		xmlValues.put("version", versionNo);
		xmlValues.put("installDate", sdf.format(new Date()));
		xmlValues.put("categoryVisible", categoryVisible);
		xmlValues.put("developer", developerName);
		xmlValues.put("buildNo", buildNo);
		xmlValues.put("description", Base64Util.base64Decoder(desc));
		xmlValues.put("details", Base64Util.base64Decoder(details));
		xmlValues.put("modelAdministrator", modelAdministrator);
		try {
			// A failure here marks the response err but does not stop the method; the developer
			// attributes, team permissions and registration still run.
			AppsAPIManager.getInstance().saveKeyValue(appConfigFile, xmlValues);
			ro = ResponseObject.newOkResponse();
		} catch (Exception e) {
			ro.err();
			ro.msg(ExceptionUtil.getMessage(e));
			System.err.println(e.getMessage());
		}

		Map<String, Map<String, String>> tag = new HashMap<String, Map<String, String>>();
		Map<String, String> developerAttrValue = new HashMap<String, String>();
		if (!developerURL.equals("")) {
			developerAttrValue.put("url", developerURL);
		}
		if (!tablePrefix.equals("")) {
			developerAttrValue.put("tablePrefix", tablePrefix);
		}
		// The developer id is always written; url and tablePrefix are written only when non-empty.
		developerAttrValue.put("id", DeveloperKey.getDeveloperId());
		tag.put("developer", developerAttrValue);
		try {
			AppsAPIManager.getInstance().saveAttrValue(appConfigFile, tag);
		} catch (Exception e) {
			ro.err();
			ro.msg(ExceptionUtil.getMessage(e));
			System.err.println(e.getMessage());
		}

		// 应用管理员
		JSONObject appMaster = appJson.getJSONObject("appMaster");
		if (appMaster != null) {
			// appMaster maps team id to {vright, right}; the app's letters become "A" for vright
			// plus "B" for right, so both true give "AB", only right gives "B", and neither gives
			// "". Each team id must exist and both flags must be present.
			for (String teamId : appMaster.keySet()) {
				AppTeam team = AppPlatformConfig.getAppTeamById(teamId);
				Map<String, String> permission = team.getAppsPermissions();
				JSONObject json = appMaster.getJSONObject(teamId);
				permission.put(appId,
						new StringBuilder(String.valueOf(json.getBoolean("vright").booleanValue() ? "A" : ""))
								.append(json.getBoolean("right").booleanValue() ? "B" : "").toString());
				team.setAppsPermissions(permission);
				AppPlatformConfig.modifyTeam(team);
			}
		}

		try {
			// validateApp reads the folder just written; a null result skips registration, and the
			// response keeps its earlier state.
			AppContext newApp = AppsResource.validateApp(appConfigDir);
			if (newApp != null) {
				// The app is registered under "install"; when its depend target is already loaded,
				// it is wired as the parent context and the model administrator is set on the
				// registered context.
				AppContext app = AppsResource.appRegister("install", appId);
				if (newApp.getDepend() != null) {
					AppContext faterApp = AppsAPIManager.getInstance().getAppContext(newApp.getDepend().getAppId());
					if (faterApp != null) {
						AppContextWrapper warp = new AppContextWrapper(app);
						warp.setParentContext(faterApp);
						warp.setModelAdministrator(modelAdministrator);
					}
				}
				// Starting is optional and uses the caller's context; a start failure of type
				// AppContainerException turns the response into err.
				if (start) {
					AppsAPIManager.getInstance().start(ctx, app);
				}
				ro = ResponseObject.newOkResponse();
				ro.msg(I18nRes.findValue("_bpm.platform", "应用创建成功"));
			}
		} catch (AppContainerException e) {
			ro.err();
			ro.msg(ExceptionUtil.getMessage(e));
			System.err.println(e.getMessage());
		}
		return ro;
	}

	/**
	 * 保存应用信息
	 * 
	 * @param appId
	 * @param elements
	 * @return
	 */
	public static ResponseObject saveApp(UserContext ctx, String appId, JSONObject elements) {
		// Updates an existing app's manifest, requires and mobile profile, then copies the same
		// values onto the in-memory context. The app must exist, because its path is read without
		// a null check.
		ResponseObject ro = ResponseObject.newOkResponse();
		AppContext app = SDK.getAppAPI().getAppContext(appId);

		File appConfigFile = new File(new StringBuilder(String.valueOf(app.getPath())).append("manifest.xml").toString());
		Map<String, String> xmlValues = new HashMap<String, String>();

		String resourceType = null;// 判断是否为移动应用
		if (elements.containsKey("resourceType")) {
			resourceType = elements.getString("resourceType");
		}
		// For mobile apps the profile template is copied only when the file is missing, so
		// existing settings are overwritten key by key rather than reset.
		if (!UtilString.isEmpty(resourceType)) {

			File byodFolder = new File(
					new StringBuilder(String.valueOf(app.getPath())).append("mobile").append("/").toString());
			byodFolder.mkdirs();
			File profileFile = new File(byodFolder, "mobile-profile.xml");
			File profileTpl = new File("conf/tpl/app-mobile-profile.tpl");
			try {
				if (!profileFile.exists()) {
					UtilFile.copyFile(profileTpl, profileFile);
				}
				saveMobileProfile(elements, profileFile);
			} catch (Exception e) {
				ro.err();
				ro.msg(ExceptionUtil.getMessage(e));
				return ro;
			}
		}
		JSONArray requireArray = new JSONArray();
		// "require" is a JSON array string of {appId, handler} objects; empty or absent leaves the
		// array empty.
		String requireStr = UtilJson.optString(elements, "require");
		if (!UtilString.isEmpty(requireStr)) {
			requireArray = JSON.parseArray(requireStr);
		}
		String manageUser = UtilJson.optString(elements, "manageUser");
		// Quotes are stripped from the resolved user ids and role commas become spaces, and both
		// parts are joined with a space into one modelAdministrator string, such as "u1 u2 r1 r2".
		manageUser = SDK.getORGAPI().getUserIds(manageUser).replaceAll("\"", "");
		String manageRole = UtilJson.optString(elements, "manageRole").replaceAll(",", " ");
		String modelAdministrator = new StringBuilder(String.valueOf(manageUser.trim())).append(" ")
				.append(manageRole.trim()).toString();
		String developerURL = UtilJson.optString(elements, "developerURL");
		String tablePrefix = UtilJson.optString(elements, "tablePrefix");
		String appName = UtilJson.optString(elements, "appName");
		String versionNo = UtilJson.optString(elements, "versionNo");
		int buildNo = elements.getIntValue("buildNo");
		boolean categoryVisible = elements.getBooleanValue("categoryVisible");
		String developerName = UtilJson.optString(elements, "developerName");

		// 此处增加应用授权检测对开发者数据的处理
		if (Quota.isDeveloperService()) {
			developerName = DeveloperKey.getDeveloperName();
			developerURL = DeveloperKey.getDeveloperUrl();
			tablePrefix = DeveloperKey.getTablePrefix();
		}

		String details = UtilJson.optString(elements, "details1");
		String description = UtilJson.optString(elements, "overview1");
		// reloadable keeps the app's current setting when the key is absent.
		boolean reloadable = elements.containsKey("reloadable") ? elements.getBoolean("reloadable").booleanValue()
				: SDK.getAppAPI().getAppContext(appId).isReloadable();
		String installListener = UtilJson.optString(elements, "installListener");
		String startListener = UtilJson.optString(elements, "startListener");
		String stopListener = UtilJson.optString(elements, "stopListener");
		String upgradeListener = UtilJson.optString(elements, "upgradeListener");
		String uninstallListener = UtilJson.optString(elements, "uninstallListener");
		String productId = UtilJson.optString(elements, "productId");
		String dependstr = UtilJson.optString(elements, "parent_app");

		String pluginListener = UtilJson.optString(elements, "pluginListener");

		// Only the table prefix is validated here; the app id already exists.
		boolean isOK = AppNaming.tablePrefix(tablePrefix);
		if (!isOK) {
			ro.warn(I18nRes.findValue("_bpm.platform", "物理表前缀格式不符合要求"));
			return ro;
		}

		String dappId = "";
		String version = "1.0";
		List<AppContextRequire> list = new ArrayList<AppContextRequire>();
		// Requires are rebuilt only when the parent string has two parts. A non-empty array
		// replaces them, an absent "require" key keeps the app's current list, and a present but
		// empty one saves an empty list. A malformed parent string saves an empty list too.
		try {
			UtilString str = new UtilString(dependstr);
			List<String> v = str.split("-");
			if (v.size() == 2) {// 判断应用依赖的格式
				dappId = v.get(0);
				version = v.get(1);
				if (requireArray.size() > 0) {
					for (int i = 0; i < requireArray.size(); i++) {
						JSONObject item = requireArray.getJSONObject(i);
						AppContextRequireImpl require = new AppContextRequireImpl();
						require.setAppId(item.getString("appId"));
						require.setNotActiveHandler(item.getString("handler"));
						((List) list).add(require);
					}
				} else if (!elements.containsKey("require")) {
					List<AppContextRequire> requires = SDK.getAppAPI().getAppContext(appId).getRequires();
					if (requires != null) {
						list = requires;
					}
				}
			}
		} catch (Exception e) {
			ro.err(ExceptionUtil.getMessage(e));
			return ro;
		}

		// Mobile versions with three or more parts are cut to two and the last part becomes the
		// build number: "3.2.5" gives 3.2 and build 5. Other versions are parsed whole, and a
		// non-numeric version throws NumberFormatException out of the method.
		double versionN = 0D;
		if (!UtilString.isEmpty(resourceType)) {
			String[] splits = versionNo.split("\\.");
			if (splits.length > 2) {
				versionN = Double
						.parseDouble(new StringBuilder(String.valueOf(splits[0])).append(".").append(splits[1])
								.toString());
				buildNo = Integer.valueOf(versionNo.substring(versionNo.lastIndexOf(".") + 1, versionNo.length()));
			} else {
				versionN = Double.parseDouble(versionNo);
			}
		} else {
			versionN = Double.parseDouble(versionNo);
		}

		xmlValues.put("name", appName);
		xmlValues.put("version", String.valueOf(versionN));
		xmlValues.put("buildNo", String.valueOf(buildNo));
		xmlValues.put("categoryVisible", String.valueOf(categoryVisible));
		xmlValues.put("developer", developerName);
		// depend gets dappId, which stays "" when the parent string did not have two parts.
		xmlValues.put("depend", dappId);
		xmlValues.put("description", Base64Util.base64Decoder(description));
		xmlValues.put("details", Base64Util.base64Decoder(details));
		xmlValues.put("productId", productId);
		xmlValues.put("modelAdministrator", modelAdministrator);
		xmlValues.put("reloadable", String.valueOf(reloadable));
		xmlValues.put("installListener", installListener);
		xmlValues.put("startListener", startListener);
		xmlValues.put("stopListener", stopListener);
		xmlValues.put("upgradeListener", upgradeListener);
		xmlValues.put("uninstallListener", uninstallListener);
		xmlValues.put("pluginListener", pluginListener);
		Map<String, Map<String, String>> tag = new HashMap<String, Map<String, String>>();
		Map<String, String> attrValue = new HashMap<String, String>();
		if (!developerURL.equals("")) {
			attrValue.put("url", developerURL);
		}
		if (!tablePrefix.equals("")) {
			attrValue.put("tablePrefix", tablePrefix);
		}

		tag.put("developer", attrValue);
		Map<String, String> versionAttrValue = new HashMap<String, String>();
		// The depend element's versions attribute defaults to "1.0" when no parent version was
		// parsed.
		versionAttrValue.put("versions", version);
		tag.put("depend", versionAttrValue);

		try {
			// Keys, attributes and requires are written in that order; the first failure skips the
			// rest and marks the response err.
			AppsAPIManager.getInstance().saveKeyValue(appConfigFile, xmlValues);
			AppsAPIManager.getInstance().saveAttrValue(appConfigFile, tag);
			AppsAPIManager.getInstance().saveRequires(appConfigFile, list);
			ro = ResponseObject.newOkResponse();
		} catch (Exception e) {
			ro.err(ExceptionUtil.getMessage(e));
		}
		// The context is fetched again and updated through the wrapper, so the running app
		// reflects the new values without being reloaded.
		app = AppsAPIManager.getInstance().getAppContext(appId);
		if (app != null) {
			AppContextWrapper wrapper = AppContextWrapper.createWrapper(app);
			wrapper.setBuildNo(buildNo);
			wrapper.setCategoryVisible(categoryVisible);
			wrapper.setName(appName);
			wrapper.setDeveloperName(developerName);
			wrapper.setDeveloperUrl(developerURL);
			wrapper.setInstallListener(installListener);
			wrapper.setDescription(Base64Util.base64Decoder(description));
			wrapper.setDetails(Base64Util.base64Decoder(details));
			wrapper.setPluginListener(pluginListener);
			wrapper.setProductId(productId);
			wrapper.setModelAdministrator(modelAdministrator);
			wrapper.setReloadable(reloadable);
			wrapper.setStartListener(startListener);
			wrapper.setStopListener(stopListener);
			wrapper.setTablePrefix(tablePrefix);
			wrapper.setPluginListener(pluginListener);
			wrapper.setUninstallListener(uninstallListener);
			wrapper.setBuildNo(buildNo);
			wrapper.setVersion(versionN);
			try {
				// The parent context is rewired only when the parent string has two parts; the
				// looked-up context is set even if it is null.
				UtilString str = new UtilString(dependstr);
				List<String> v = str.split("-");
				if (v.size() == 2) {// 判断应用依赖的格式
					dappId = v.get(0);
					version = v.get(1);
					AppContext parentContext = AppsAPIManager.getInstance().getAppContext(dappId);
					AppContextWrapper currentWrapper = AppContextWrapper.createWrapper(app);
					currentWrapper.setParentContext(parentContext);
				}
				ro.ok();
			} catch (Exception e) {
				ro.err(ExceptionUtil.getMessage(e));
			}
			// Deployment info is saved last, on the same manifest, and may add err messages to ro.
			saveDeployInfo(ctx, appConfigFile, elements, ro, appId);
		}
		return ro;
	}

	/**
	 * Rewrites the manifest's deployment section from the checked navigation tree nodes in
	 * "checkNodes". Node ids and parent ids carry a two-character prefix: s_ for systems, d_ for
	 * directories, f_ for functions. A first pass counts directories and functions that exist in
	 * cache; a second pass clears and rewrites.
	 */
	private static void saveDeployInfo(UserContext ctx, File appConfigFile, JSONObject elements, ResponseObject ro,
			String appId) {
		// 保存部署信息
		JSONArray nodeArray = elements.getJSONArray("checkNodes");
		// checkNodes must be present, because its size is read without a null check.
		NavigationFunction functionDao = NavigationDaoFactory.createNavigationFunction();
		int num = 0;
		// 获取目录、功能的个数
		int dirSize = 0;
		int funSize = 0;
		for (int i = 0; i < nodeArray.size(); i++) {
			JSONObject obj = nodeArray.getJSONObject(i);
			String nodeId = UtilJson.optString(obj, "id");
			String pid = UtilJson.optString(obj, "pid");
			// Root and system placeholders, empty ids and ids of two characters or fewer carry no
			// real id after the prefix and are skipped in both passes.
			if ("root".equals(nodeId) || "system".equals(nodeId) || nodeId == null || "".equals(nodeId)
					|| nodeId.length() <= 2) {
				continue;
			}
			// Parent ids lose their prefix too, so "d_abc" becomes "abc" before being used as the
			// parent reference.
			if (pid != null && !"".equals(pid) && pid.length() > 2) {
				pid = pid.substring(2);
			}
			if (nodeId.startsWith("d_")) {
				String directoryId = nodeId.substring(2);
				new DeploymentDirectory();
				NavigationDirectoryModel model = NavigationDirectoryCache.getModel(directoryId);
				if (model != null) {
					dirSize++;
				}
			}
			if (nodeId.startsWith("f_")) {
				String functionId = nodeId.substring(2);
				new DeploymentFunction();
				NavigationFunctionModel model = NavigationFunctionCache.getModel(functionId);
				if (model != null) {
					funSize++;
				}
			}

		}
		for (int i = 0; i < nodeArray.size(); i++) {
			JSONObject obj = nodeArray.getJSONObject(i);
			String nodeId = UtilJson.optString(obj, "id");
			String pid = UtilJson.optString(obj, "pid");
			if ("root".equals(nodeId) || "system".equals(nodeId) || nodeId == null || "".equals(nodeId)
					|| nodeId.length() <= 2) {
				continue;
			}
			// Clearing happens only when the first usable node is reached, so a request with no
			// usable nodes leaves the existing deployment section and function ownership as they
			// were.
			if (num == 0) {
				// 清空原始部署信息
				try {
					ManifestXML.getInstance().clearElement(appConfigFile, "deployment");
				} catch (Exception e) {
					e.printStackTrace();
				}
				// 把该应用下的功能appid设置为""
				List<NavigationFunctionModel> list = NavigationFunctionCache.getListOfAppId(appId);
				// Every function currently tagged with this app is detached first; functions still
				// checked are tagged again below, so unchecked ones end up with no app.
				NavigationFunctionModelImpl fmodel = null;
				for (NavigationFunctionModel model : list) {
					fmodel = (NavigationFunctionModelImpl) model;
					fmodel.setAppId("");
					functionDao.update(fmodel);
				}
			}
			if (pid != null && !"".equals(pid) && pid.length() > 2) {
				pid = pid.substring(2);
			}
			num++;
			if (nodeId.startsWith("s_")) {
				// 获取系统的信息
				DeploymentSystem system = new DeploymentSystem();
				// Only nodes whose id is found in the navigation cache are written; unknown ids
				// are ignored.
				String systemId = nodeId.substring(2);
				NavigationSystemModel model = NavigationSystemCache.getModel(systemId);
				if (model != null) {
					system.setId(systemId);
					// Names are resolved for the user's language and then JavaScript-escaped
					// before going into the manifest.
					system.setName(JavascriptEscape.escape(NavigationUtil.getLangName(ctx.getLanguage(), model.getSystemName())));
					system.setIcon16(model.getIcon16());
					system.setIcon64(model.getIcon64());
					system.setNotifier(model.getNotifier());
					system.setIcon96(model.getIcon96());
					system.setTarget(model.getLinkTarget());
					system.setUrl(model.getLinkUrl());
					system.setDeployType("2");
					system.setSource(0);

					try {
						ManifestXML.getInstance().saveDeploymentSystem(appConfigFile, system, appId);
					} catch (Exception e) {
						ro.err(ExceptionUtil.getMessage(e));
					}
				}
			}

			if (nodeId.startsWith("d_")) {
				// 获取目录的信息
				String directoryId = nodeId.substring(2);
				DeploymentDirectory directory = new DeploymentDirectory();
				NavigationDirectoryModel model = NavigationDirectoryCache.getModel(directoryId);
				if (model != null) {
					directory.setId(directoryId);
					directory.setName(JavascriptEscape.escape(NavigationUtil.getLangName(ctx.getLanguage(), model.getDirectoryName())));
					directory.setIcon16(model.getIcon16());
					directory.setIcon64(model.getIcon64());
					directory.setNotifier(model.getNotifier());
					directory.setIcon96(model.getIcon96());
					directory.setTarget(model.getLinkTarget());
					directory.setUrl(model.getLinkUrl());
					directory.setDeployType("2");
					directory.setSource(0);
					directory.setOrderIndex(model.getOrderIndex());
					try {
						// The dirSize > 1 flag tells ManifestXML whether more than one existing
						// directory was checked; functions pass funSize > 1 the same way.
						ManifestXML.getInstance().saveDeploymentDirectory(appConfigFile, directory, pid, appId,
								dirSize > 1);
					} catch (Exception e) {
						ro.err(ExceptionUtil.getMessage(e));
					}
				}
			}
			if (nodeId.startsWith("f_")) {
				String functionId = nodeId.substring(2);
				DeploymentFunction function = new DeploymentFunction();
				NavigationFunctionModel model = NavigationFunctionCache.getModel(functionId);
				if (model != null) {
					function.setId(functionId);
					function.setName(JavascriptEscape.escape(NavigationUtil.getLangName(ctx.getLanguage(), model.getFunctionName())));
					function.setIcon16(model.getIcon16());
					function.setIcon64(model.getIcon64());
					function.setNotifier(model.getNotifier());
					function.setIcon96(model.getIcon96());
					function.setTarget(model.getLinkTarget());
					function.setUrl(model.getLinkUrl());
					function.setDeployType("2");
					function.setSource(0);
					function.setOrderIndex(model.getOrderIndex());

					try {
						ManifestXML.getInstance().saveDeploymentFunction(appConfigFile, function, pid, appId,
								funSize > 1);
					} catch (Exception e) {
						ro.err(ExceptionUtil.getMessage(e));
					}
					// 把该功能的appid设置为该应用
					NavigationFunctionModelImpl fmodel = (NavigationFunctionModelImpl) model;
					// The function is tagged with this app and saved even when writing its
					// manifest entry failed.
					fmodel.setAppId(appId);
					functionDao.update(fmodel);
				}

			}
		}
	}
}
