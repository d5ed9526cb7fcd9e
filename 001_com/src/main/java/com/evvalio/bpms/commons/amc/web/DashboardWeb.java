/*
 * Renders the administrator dashboard of installed apps as HTML and serves its follow-up requests.
 * getDashboardPage keeps the installed apps the current user may see and sums their unread error
 * and warning notifications. It then fills one of two tab bodies, app running state or message
 * list, and merges everything into a platform HTML template. getMessageCenterByPage renders
 * 20-message pages newest first and marks each rendered message read. It also writes a hidden list
 * of appId-logId pairs in the format that modifyLogToRead parses to set the read flag on matching
 * notifications.
 */
package com.evvalio.bpms.commons.amc.web;

import com.evvalio.apps.AppPlatformConfig;
import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.apps.lifecycle.log.AppLogMsg;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.AppContextDepend;
import com.evvalio.apps.resource.AppDependencyHelper;
import com.evvalio.bpms.commons.amc.AMCAPIManager;
import com.evvalio.bpms.commons.amc.util.AMCUtil;
import com.evvalio.bpms.commons.amc.util.AppComparator;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.security.mgtgrade.util.GradeSecurityUtil;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AppContainerException;
import com.evvalio.i18n.I18nMetadataUtil;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 首页
 */
public  class DashboardWeb extends AMCWeb {
    
    /**
     * Binds the page to the caller's session context, whose UID the permission checks below use.
     */
    public DashboardWeb(UserContext me) {
        super(me);
    }
    /**
     * 获取首页内容
     * @return
     */
    public String getDashboardPage(String param) {
        // Builds the whole dashboard page from a JSON param carrying navIndex and mesPage. If the
        // param is missing or fails to parse, navIndex falls back to 1, the app state list. Missing keys read as
        // 0, so an absent mesPage is treated as page 1.
        JSONObject paramJO = null;
        // Either a null result or a thrown parse error leaves paramJO null, which the default
        // below handles.
        try {
            paramJO = JSONArray.parseObject(param);
        } catch (Exception e) {
            // read as a missing param below
        }
        if(paramJO == null) {
            paramJO = new JSONObject();
            paramJO.put("navIndex",1);
        }
        int navIndex = paramJO.getIntValue("navIndex");
        int mesPage = paramJO.getIntValue("mesPage");
        if(mesPage==0){
            mesPage=1;
        }
        
        Map<String, Object> macroLibraries = new HashMap<String, Object>();
        
        // Super masters keep every installed app; other users keep only apps they develop or
        // manage. This filtered list feeds the error and warning totals and totalApps.
        List<AppContext> installedApps = AppsAPIManager.getInstance().getInstalledApps();
        List<AppContext> appContexts = new ArrayList<AppContext>();
        for(AppContext appContext : installedApps) {
            if(GradeSecurityUtil.isSuperMaster(this.getContext().getUID()) || 
                    AMCAPIManager.isDevelopApp(appContext.getId(), this.getContext().getUID()) || 
                    AMCAPIManager.isManagementApp(appContext.getId(), this.getContext().getUID())) {
                appContexts.add(appContext);
            }
        }
        
        // Each total sums unread notifications at one level across the visible apps, and their sum
        // becomes the header message count.
        int totalError = getAllAppNotificationCount(appContexts, "err");
        int totalWaring = getAllAppNotificationCount(appContexts, "warn");
        String appLink = getAppLink();
        
        //消息总数
        List<AppLogMsg> messageList = AMCUtil.getALLAppMessageListNoInfo();
        //总页数
        int totalPage = messageList.size() % 20 > 0 ? messageList.size() / 20 + 1 : messageList.size() / 20;
        // totalPage above is a ceiling division by the 20-row page size that
        // getMessageCenterByPage also uses: 45 messages give 45/20+1 = 3 pages. navIndex 1 fills
        // the app state tab and 2 the message tab; any other value leaves the list macro unset.
        if(navIndex == 1) {
            macroLibraries.put("htmlList", getAppOperationStateHtml());
            macroLibraries.put("appSize", appContexts.size());
            macroLibraries.put("list", HtmlPageTemplate.merge("_bpm.platform", "console.admin.amc.dashboard.apprunningstate.htm", macroLibraries));
        } else if(navIndex == 2) {
            String more = "";
            // The more link appears only when messages spill past the first 20-row page.
            if (totalPage > 1) {
                more = "<span id='more'><a href='#' style='margin-left: 5px;margin-top:10px;font-size: 14px' onclick='Dashboard.getMoreRecodes();return false;'>查看更多消息记录</a></span>";
            }
            macroLibraries.put("more", more);
            // mesPage selects which 20-message slice is rendered, and rendering marks those
            // messages read.
            macroLibraries.put("htmlMessageList", getMessageCenterHtml(mesPage));
            macroLibraries.put("list", HtmlPageTemplate.merge("_bpm.platform", "console.admin.amc.dashboard.infocenter.htm", macroLibraries));
        }
        
        //首页右边块数据
        Map<String,List<AppContext>> queryAppListState = AppDependencyHelper.queryAppListState(this.getContext().getUID());
        
        // Expects lists under the ACTIVE, STOPPED and OFFLINE keys. These counts come from the
        // per-user state query, while totalApps comes from the filtered installed list.
        int activeAppSize = queryAppListState.get("ACTIVE").size();
        int suspendAppSize = queryAppListState.get("STOPPED").size();
        int offLineAppsSize = queryAppListState.get("OFFLINE").size();
        int totalApps = appContexts.size();
        String healthDegreeTitle = "应用健康";
        String healthDegreeColor = "#9BCA63";
        // Offline apps outrank stopped ones: with 1 offline and 3 stopped apps, the offline title
        // and its color win. A stopped app sets the title only when no app is offline; otherwise
        // the healthy defaults stay.
        if(offLineAppsSize > 0) {
            healthDegreeTitle = "有脱机应用";
            healthDegreeColor = "#FAD860";
        } else if(suspendAppSize > 0) {
            healthDegreeTitle = "有暂停应用";
            healthDegreeColor = "#FE8463";
        }
        
        macroLibraries.put("offLineAppsSize", offLineAppsSize);
        macroLibraries.put("suspendAppSize", suspendAppSize);
        macroLibraries.put("activeAppSize", activeAppSize);
        macroLibraries.put("totalApps", totalApps);
        macroLibraries.put("healthDegreeTitle", healthDegreeTitle);
        macroLibraries.put("healthDegreeColor", healthDegreeColor);
        macroLibraries.put("totalPage", totalPage);
        macroLibraries.put("sid", super.getContext().getSessionId());
        macroLibraries.put("navIndex", navIndex);
        macroLibraries.put("appLink", appLink);
        macroLibraries.put("errorAndWaring", this.getTotalErrorAndWaringHtml(totalError,totalWaring));
        macroLibraries.put("messageCount",this.getMessageCountHtml(totalError+totalWaring));
        return HtmlPageTemplate.merge("_bpm.platform", "console.admin.amc.dashboard.htm", macroLibraries);
    }
    
    /**
     * Always offers local install and adds a store link, named from the platform config, only when
     * the store service is enabled. initConfig is called before the store flags are read.
     */
    private String getAppLink() {
        StringBuilder appLink = new StringBuilder();
        appLink.append("<a href='#'	onclick='Dashboard.skipAppInstall();return false;'>本地安装</a>");
        
        AppPlatformConfig.initConfig();
        if(AppPlatformConfig.isAppStoreService()) {
            appLink.append("或浏览<a	 href='#' onclick='Dashboard.openStore();return false;'>"+ AppPlatformConfig.getAppStoreName()+"</a>");
        }
        
        appLink.append("</a>");
        return appLink.toString();
    }
    
    /**
     * Emits a badge span only for each nonzero count inside an always-present positioned div, so 0
     * errors and 2 warnings produce just the warn span holding 2.
     */
    public String getTotalErrorAndWaringHtml(int totalError,int totalWaring) {
        StringBuilder html = new StringBuilder();
        html.append("<div id='errorinfo' style='position:absolute;height:20px;line-height:20px;margin-top:25px;color:gray;" +
                "font-size:10px;font-weight:normal'>");
        if(totalError>0) {
            html.append("<span class='overview error'>");
            html.append(totalError);
            html.append("</span> &nbsp;");
        }
        if(totalWaring>0) {
            html.append("<span class='overview warn'>");
            html.append(totalWaring);
            html.append("</span>");
        }
        html.append("</div>");
        return html.toString();
    }
    
    /**
     * Builds one table row per app from AMCUtil.queryAllAppsList that the user may see, skipping
     * null entries. On AppContainerException the stack trace is printed and the rows built so far
     * are returned.
     */
    private String getAppOperationStateHtml() {
        StringBuilder html = new StringBuilder();
        AppsAPIManager.getInstance().getAppContext("_bpm.platform");
        List<AppContext> appContexts = new ArrayList<AppContext>();
        try {
            appContexts = AMCUtil.queryAllAppsList();
            for (AppContext appContext : appContexts) {
                if(appContext != null) {
                    if(GradeSecurityUtil.isSuperMaster(this.getContext().getUID()) || 
                            AMCAPIManager.isDevelopApp(appContext.getId(), this.getContext().getUID()) || 
                            AMCAPIManager.isManagementApp(appContext.getId(), this.getContext().getUID())) {
                        html.append(getEveryOneAppOperationStateHtml(appContext));
                    }
                }
            }
        } catch (AppContainerException e) {
            e.printStackTrace();
        }
        return html.toString();
    }
    
    private String getEveryOneAppOperationStateHtml(AppContext appContext) {
        // isDepend stays true unless the app declares a parent that is installed and whose current
        // version the dependency does not accept. A declared parent that is not installed counts
        // as satisfied.
        boolean isDepend = true;
        AppContextDepend appDependContext = appContext.getDepend();
        AppContext dependApp = null;
        if(appDependContext != null) {
            dependApp = AppsAPIManager.getInstance().getAppContext(appDependContext.getAppId());
            if(dependApp != null) {
                isDepend = appDependContext.isDependVersion(dependApp.getVersion());
            }
        }
        StringBuilder html = new StringBuilder();
        html.append("<tr>");
        String img = AMCUtil.getListAppIcon(appContext.getId());
        // The onclick handler passes the app id and name to Dashboard.skip. It is attached only
        // when the dependency holds.
        String function = new StringBuilder("Dashboard.skip(1,\"").append(appContext.getId()).append("\",\"").append(appContext.getName()).append("\",\"index\")").append(";return false;").toString();
        html.append(new StringBuilder("<input type='hidden' value='").append(appContext.getId()).append("' name='appId'>").toString());
        html.append("<td class='list name'>");
        html.append(img);
        String appNameI18N = I18nMetadataUtil.findValue(appContext.getId(), "APP_NAME_", appContext.getId(), this.getContext().getLanguage(), appContext.getName());
        // An unsatisfied dependency renders the name as gray text instead of a link, with a
        // tooltip giving the parent's installed version and the required versions. dependApp is
        // non-null there, because isDepend can only turn false after the null check.
        if(isDepend) {
            html.append(new StringBuilder("<a class='app_name' href='#' onclick='").append(function).append("' title='").append(appNameI18N).append("'>").append(AMCUtil.getAppNewName(appNameI18N, 22)).append("</a>").toString());
        } else {
            String dependNameI18N = I18nMetadataUtil.findValue(dependApp.getId(), "APP_NAME_", dependApp.getId(), this.getContext().getLanguage(), dependApp.getName());
            html.append(new StringBuilder("<span style='color: gray;' title='当前应用依赖的父应用[").append(dependNameI18N).append("]").append("已经升级至[").append(dependApp.getVersion()).append("]").append("而当前应用依赖[").append(dependNameI18N).append("]").append("的[").append(appDependContext.getVersions()).append("],请升级当前应用以继续操作").append("'>").append(AMCUtil.getAppNewName(appNameI18N)).append("</span>").toString());
        }
        html.append("</td>");
        html.append("<td class='list state'>");
        // isDepend is also passed to the notification cell, so that cell can reflect the
        // dependency state.
        html.append(AMCUtil.getAppNotificationCountHtml(appContext, "dashboard", isDepend));
        html.append("</td>");
        html.append("<td class='list runtime'>");
        // Active apps show elapsed time since their start time; any other state shows a label from
        // AMCUtil.getAppRunTimeStatus.
        if(appContext.getRuntimeState().equals("ACTIVE")) {
            html.append(new StringBuilder("已运行").append(AMCUtil.getAppRunTime(appContext.getStartTime())).toString());
        } else {
            html.append(AMCUtil.getAppRunTimeStatus(appContext.getRuntimeState()));
        }
        html.append("</td>");
        html.append("</tr>");
        return html.toString();
    }
    
    /**
     * Adds unread counts at one level across the given apps, skipping null entries; an empty list
     * gives 0.
     */
    private int getAllAppNotificationCount(List<AppContext> appContexts,String level) {
        int total = 0;
        for (AppContext appContext : appContexts) {
            if(appContext != null) {
                total += AMCUtil.getAppNotificationNoReadCount(appContext.getId(),level);
            }
        }
        return total;
    }
    
    /**
     * Returns an empty string when there are no messages, so the header shows nothing; 5 messages
     * give a div reading 5条消息.
     */
    public String getMessageCountHtml(int totalMessages) {
        StringBuilder html = new StringBuilder();
        if(totalMessages > 0) {
            html.append("<div id='imcenter' style='position:absolute;height:20px;line-height:20px;margin-top:25px;color:gray;font-weight:normal'>");
            html.append(totalMessages+"条消息");
            html.append("</div>");
        }
        return html.toString();
    }

    /**
     * 查询消息
     * @return
     */
    public String getMessageCenterHtml(int page) {
        // Always paged. Calling getMessageCenterByPage with isPage false renders every message
        // instead.
        return getMessageCenterByPage(page,true);
    }
    
    /**
     * Reloads the message list and sorts it newest first on every call, then slices 20 per page.
     * Page 3 of 45 messages gives start 40 and end 60, clamped to 45. With isPage false the whole
     * list is rendered.
     */
    public String getMessageCenterByPage(int page,boolean isPage) {
        StringBuilder html = new StringBuilder();
        List<AppLogMsg> messageList = AMCUtil.getALLAppMessageListNoInfo();
        Collections.sort(messageList, new AppComparator.MessageDateComparatorDESC());
        int total = messageList.size();
        int start = 0;
        int end = total;
        if(isPage) {
            start = (page-1)*20;
            end = page*20;
            end = end > total ? total :end;
        }
        StringBuilder appIds = new StringBuilder();
        for (int i = start; i < end; i++) {
            AppLogMsg appLogBean = messageList.get(i);
            // Level err or warn picks the icon class, and any other level keeps the info icon.
            // css2 reflects the read flag as it was before this render.
            String css1 = "info1";
            String css2 = "unread";
            String level = appLogBean.getLevel();
            boolean isRead = appLogBean.isRead();
            if(level.equals("err")) {
                css1 = "error1";
            } else if(level.equals("warn")) {
                css1 = "warn1";
            }
            if(isRead) {
                css2 = "read";
            }
            // a listed message shows its read state once, and is read from then on
            appLogBean.setRead(true);
            // A message whose app is not found still renders, with an empty app id and name.
            AppContext targetApp = AMCUtil.getAppByLogBean(appLogBean);
            String appId = "";
            String appName = "";
            if(targetApp != null) {
                appId = targetApp.getId();
                appName = targetApp.getName();
            }
            html.append("<tr>");
            html.append("<td class='infolist info' infotd=infotd>");
            // The message is escaped once, then used in both the title attribute and the body
            // text.
            String msg = escapeHtml(appLogBean.getMsg());
            html.append(new StringBuilder("<div style='margin: 5px; border-bottom: 1px solid rgb(230, 230, 230);' id='").append(appLogBean.getId()).append("' class='ellipsis ").append(css2).append("' title='").append(msg).append("' appId='").append(appId).append("' logId='").append(appLogBean.getId()).append("' >").toString());
            html.append(new StringBuilder("<span class='icon ").append(css1).append("'").append(">").append(" ").append("</span>").toString());
            html.append(new StringBuilder("<span class='infolist appname' style='margin-right:6px;'>").append(appName).append("</span> ").toString());
            html.append(new StringBuilder("<span class='infolist appname'>").append(UtilDate.datetimeFormat(new Date(appLogBean.getTime()))).append("</span>").toString());
            html.append("<br>");
            html.append(new StringBuilder("<span style='color: gray;' onclick='Dashboard.setRead(\"").append(appId).append("\",\"").append(appLogBean.getId()).append("\");").append("return false;' >").append(msg).append("</span>").toString());
            html.append("</div>");
            html.append("</td>");
            html.append("</tr>");
            // appIds joins appId-logId pairs with | in the format that modifyLogToRead splits.
            if(i==0) {
                appIds.append(new StringBuilder(String.valueOf(appId)).append("-").append(appLogBean.getId()).toString());
            } else {
                appIds.append(new StringBuilder("|").append(appId).append("-").append(appLogBean.getId()).toString());
                
            }
        }
        html.append(new StringBuilder("<input type='hidden' id='appIdandLogId' value='").append(appIds).append("'  >").toString());
        
        // Newlines and tabs are converted across the whole fragment after escaping, so line breaks
        // inside message text display.
        return html.toString().replaceAll("\n", "<br>").replaceAll("\t", "&nbsp;&nbsp;");
    }

    /**
     * Replaces the five HTML-special characters with entities, so a<b becomes a&lt;b; null is
     * returned as null.
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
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
     * 安装应用查询已安装的应用名称
     * @param key
     * @return
     */
    public String getInstallAppNames(String key) {
        // Matches the key case-insensitively as a substring of the app id or name, and an empty
        // key matches every installed app. Each hit carries the name as both label and value, plus
        // its icon.
        List<AppContext> appContexts = AppsAPIManager.getInstance().getInstalledApps();
        JSONArray appNames = new JSONArray();
        for(AppContext appContext : appContexts) {
            if(appContext.getId().toLowerCase().indexOf(key.toLowerCase()) > -1 || appContext.getName().toLowerCase().indexOf(key.toLowerCase()) > -1) {
                JSONObject json = new JSONObject();
                String img = AMCUtil.getAppIconNoClass(appContext.getId());
                json.put("id", appContext.getId());
                json.put("label", appContext.getName());
                json.put("value", appContext.getName());
                json.put("imgs", img);
                appNames.add(json);
            }
        }
        return appNames.toString();
    }
    
    /**
     * 修改日志为已读 或者未读
     * @param appIdAndlogId
     * @param isRead
     * @return
     */
    public String modifyLogToRead(String appIdAndlogId, boolean isRead) {
        // Returns ok if at least one pair matched a notification, otherwise an empty string.
        String isSuccess = "";
        UtilString ut = new UtilString(appIdAndlogId);
        // Input looks like app1-log7|app2-log9, and pieces without a dash are skipped. The first
        // two dash-separated parts are read as app id and log id.
        List<String> list = ut.split("\\|");
        for (int i = 0; i < list.size(); i++) {
            String al = list.get(i);
            if(al.indexOf("-")>-1) {
                UtilString aut = new UtilString(al);
                List<String> li = aut.split("-");
                String appId = li.get(0);
                String logId = li.get(1);
                AppContext app = AppsAPIManager.getInstance().getAppContext(appId);
                List<AppLogMsg> logs = app.getNotification();
                // Stops at the first notification in the app's list whose id equals the log id.
                for (AppLogMsg appLogBean : logs) {
                    if(appLogBean.getId().equals(logId)) {
                        appLogBean.setRead(isRead);
                        isSuccess = "ok";
                        break;
                    }
                }
            }
        }
        return isSuccess;
    }
}
