/*
 * Serves the application-development console. Each public method answers one browser request for
 * the signed-in user and returns one of three things: a named HTML template merged with a map of
 * macro values, a JSON array, or a ResponseObject string. Page builders such as
 * getApplicationDevelopPage, the team dialogs and the app configuration dialog share private
 * helpers for team rows, role and member pickers, and parent-app lookup. Team changes are written
 * through AppPlatformConfig. App creation and saving go through AMCUtil and then moveIcon. Menu
 * deployment reads and edits each app's manifest.xml under ../apps/install/<appId>/, and
 * isInstallAppPath guards the manifest and icon paths built from an app id.
 */
package com.evvalio.bpms.commons.amc.web;

import com.evvalio.apps.AppPlatformConfig;
import com.evvalio.apps.lifecycle.AppDist;
import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.AppContextRequire;
import com.evvalio.apps.resource.AppContextRequireImpl;
import com.evvalio.apps.resource.AppTeam;
import com.evvalio.apps.resource.ManifestXML;
import com.evvalio.apps.resource.deployment.DeploymentDirectory;
import com.evvalio.apps.resource.deployment.DeploymentFunction;
import com.evvalio.apps.resource.deployment.DeploymentSystem;
import com.evvalio.apps.resource.deployment.NavTpl;
import com.evvalio.bpms.commons.amc.AMCAPIManager;
import com.evvalio.bpms.commons.amc.util.AMCUtil;
import com.evvalio.bpms.commons.amc.util.DeployUtil;
import com.evvalio.bpms.commons.cache.FastFiles;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.portal.navigation.cache.NavigationDirectoryCache;
import com.evvalio.bpms.commons.portal.navigation.cache.NavigationFunctionCache;
import com.evvalio.bpms.commons.portal.navigation.cache.NavigationSystemCache;
import com.evvalio.bpms.commons.portal.navigation.model.NavigationDirectoryModel;
import com.evvalio.bpms.commons.portal.navigation.model.NavigationFunctionModel;
import com.evvalio.bpms.commons.portal.navigation.model.NavigationSystemModel;
import com.evvalio.bpms.commons.portal.navigation.util.NavigationUtil;
import com.evvalio.bpms.commons.security.ac.AccessControlAPI;
import com.evvalio.bpms.commons.security.ac.model.NavACCM;
import com.evvalio.bpms.commons.security.basic.cache.PermissionCache;
import com.evvalio.bpms.commons.security.basic.model.PermissionModel;
import com.evvalio.bpms.commons.security.high.HighSecurity;
import com.evvalio.bpms.commons.security.mgtgrade.util.GradeSecurityUtil;
import com.evvalio.bpms.org.cache.RoleCache;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.model.RoleModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.org.util.SecurityUtil;
import com.evvalio.bpms.server.DeveloperKey;
import com.evvalio.bpms.server.Quota;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.conf.portal.AWSPortalConf;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.dc.DCProfileManager;
import com.evvalio.bpms.util.Html;
import com.evvalio.bpms.util.JavascriptEscape;
import com.evvalio.bpms.util.UtilFile;
import com.evvalio.bpms.util.UtilJson;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.emm.mam.apps.MobileAppProfile;
import com.evvalio.emm.mam.apps.MobileAppsResource;
import com.evvalio.emm.mam.apps.NativeAppProfile;
import com.evvalio.emm.mam.cache.AppCategoryCache;
import com.evvalio.exception.AppContainerException;
import com.evvalio.i18n.I18nMetadataUtil;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Holds no fields of its own. Every method works only from its arguments, the session context that
 * AMCWeb exposes through getContext(), and the platform caches and configuration it calls.
 */
public class ApplicationDevelopWeb extends AMCWeb
{
    /**
     * Binds the handler to the caller's session. User id, language and session id are read from
     * this context by every method below.
     */
    public ApplicationDevelopWeb(UserContext me)
    {
        super(me);
    }
    
    /**
     * 加载应用开发总页面
     * @param param JSON参数，navIndex 1：开发小组，2：创建应用，3：配置应用，4：分发应用
     */
    public String getApplicationDevelopPage(String param)
    {
        // param must be JSON object text. fastjson's getIntValue returns 0 when navIndex is
        // absent, and then no branch below matches, so the outer page is merged without a "list"
        // entry.
        JSONObject paramJO = JSONArray.parseObject(param);
    
        Map<String, Object> macroLibraries = new HashMap<String, Object>();
        // These five switches are platform-app properties passed on as raw strings. Only the
        // navIndex 2 sub-template receives them through this map.
        String showDeveloperCertify = SDK.getAppAPI().getProperty("_bpm.platform", "showDeveloperCertify");// 是否显示开发商信息
        String showValidDate = SDK.getAppAPI().getProperty("_bpm.platform", "showValidDate");// 是否显示证书更新时间
        String showParentApp = SDK.getAppAPI().getProperty("_bpm.platform", "showParentApp");// 是否显示父级应用
        String showApplicationIcon = SDK.getAppAPI().getProperty("_bpm.platform", "showApplicationIcon");// 是否显示应用icon设置
        String showInitVersionNum = SDK.getAppAPI().getProperty("_bpm.platform", "showInitVersionNum");// 是否显示版本号设置
        
        int navIndex = paramJO.getIntValue("navIndex"); // 导航索引
        String developNewApp = getDevelopNewAppHtml();
        String appPrefix = DeveloperKey.getAppPrefix();
        String developerName = DeveloperKey.getDeveloperName();
        String developerURL = DeveloperKey.getDeveloperUrl();
        String tablePrefix = DeveloperKey.getTablePrefix();
        // 判断是否有开发者证书
        String developerpath = "../apps/developer.csr";
        boolean isExistCer = false;
        String developer = "";
        String expirationDate = "";
        // Whether a certificate exists is decided only by this file test, on a path relative to
        // the server's working directory. Without the file, both the developer name and the
        // expiration date fall back to the localized "default" label.
        File developerCer = new File(developerpath);
        if (developerCer.exists())
        {
            isExistCer = true;
            developer = DeveloperKey.getDeveloperName();
            expirationDate = DeveloperKey.getExpirationDate();
        }
        else
        {
            developer = I18nRes.findValue("_bpm.platform", "默认");
            expirationDate = I18nRes.findValue("_bpm.platform", "默认");
        }
        
        // Only super masters and system masters get the development-team navigation tab. Everyone
        // else gets an empty string, so the template placeholder renders nothing.
        if (GradeSecurityUtil.isSuperMaster(getContext().getUID()) || GradeSecurityUtil.isSystemMaster(getContext().getUID()))
        {
            macroLibraries.put("developTeam", getDevelopTeamHtml());
        }
        else
        {
            macroLibraries.put("developTeam", "");
        }
        // Only the developer-service quota shows the create-app tab. Both remaining branches put
        // an empty string, so in production, cloud or otherwise, the tab is hidden.
        if (Quota.isDeveloperService())
        {
            macroLibraries.put("developNewApp", developNewApp);
        }
        else if (Quota.isPRD() && !Quota.isPaasCloud())
        {
            macroLibraries.put("developNewApp", "");
        }
        else
        {
            macroLibraries.put("developNewApp", "");
        }
        // If the default team id has no team, one is created and saved before the page is built.
        // It is valid, has the single member "admin", and has "AB" on every app that getApps
        // lists, which per getAppList checks both the development and the maintenance box. Later
        // calls find the team and skip this block.
        AppTeam t = AppPlatformConfig.getAppTeamById(AppPlatformConfig.awsteam);
        if (t == null)
        {//系统默认开发小组，不存在时创建
            t = new AppTeam();
            t.setId(AppPlatformConfig.awsteam);
            t.setName("AWS Team1");
            t.setDesc("AWS" + I18nRes.findValue("_bpm.platform", "默认组"));
            t.setValid(true);
            t.setMembers(AMCUtil.getMembersToList("admin"));
            t.setAppsPermissions(getAppsPermissions());
            AppPlatformConfig.addTeam(t);
        }
        
        // sid and param are put before the branch because each sub-template is merged from the map
        // as it stands at that moment. Keys put after the branch reach only the outer page.
        macroLibraries.put("sid", super.getContext().getSessionId());
        macroLibraries.put("param", param);
        // navIndex 1 is the team list. The add-team button is built only for super or system
        // masters, and its label is localized.
        if (navIndex == 1)
        {
            String addBtn = "";
            if (GradeSecurityUtil.isSuperMaster(getContext().getUID()) || GradeSecurityUtil.isSystemMaster(getContext().getUID()))
            {
                addBtn = "<button type='button' class='awsui-btn awsui-btn-blue' onclick='AppDevelop.showAddTeamDialog();'>" + I18nRes.findValue("_bpm.platform", "新建开发小组") + " </button>";
            }
            macroLibraries.put("addBtn", addBtn);
            macroLibraries.put("list", HtmlPageTemplate.merge("_bpm.platform", "console.admin.amc.appdevelop.developteam.htm", macroLibraries));
        }
        else if (navIndex == 2)
        {
            StringBuilder html = new StringBuilder();
            List<AppContext> apps = AppsAPIManager.getInstance().getInstalledApps();
            AppsAPIManager.getInstance().sortAppByName(apps);
            
            // One pass fills two option lists. jsonArray holds every installed app sorted by name,
            // and byodJsonArray holds the same apps minus the platform and portal apps. Both begin
            // with the same blank entry, which gives the combo box an empty first choice. Ids and
            // values are "<appId>-<version>", so app crm at version 1.0 yields "crm-1.0". Labels
            // come from the i18n metadata and fall back to the app's own name.
            JSONArray jsonArray = new JSONArray();
            JSONArray byodJsonArray = new JSONArray();
            JSONObject empty = new JSONObject();
            empty.put("id", "");
            empty.put("text", "");
            empty.put("imgs", "");
            jsonArray.add(empty);
            byodJsonArray.add(empty);
            for (AppContext appContext : apps)
            {
                // byod不显示平台和门户应用
                if (!appContext.getId().equals("_bpm.platform") && !appContext.getId().equals("_bpm.portal"))
                {
                    JSONObject json = new JSONObject();
                    String imgs = AMCUtil.getAppIconNoClass(appContext.getId());
                    json.put("id", appContext.getId() + "-" + appContext.getVersion());
                    json.put("label", I18nMetadataUtil.findValue(appContext.getId(), "APP_NAME_", appContext.getId(), getContext().getLanguage(), appContext.getName()));
                    json.put("value", appContext.getId() + "-" + appContext.getVersion());
                    json.put("imgs", imgs);
                    json.put("text", I18nMetadataUtil.findValue(appContext.getId(), "APP_NAME_", appContext.getId(), getContext().getLanguage(), appContext.getName()) + "（" + appContext.getId() + "）");
                    byodJsonArray.add(json);
                }
                
                JSONObject json = new JSONObject();
                String imgs = AMCUtil.getAppIconNoClass(appContext.getId());
                json.put("id", appContext.getId() + "-" + appContext.getVersion());
                json.put("label", I18nMetadataUtil.findValue(appContext.getId(), "APP_NAME_", appContext.getId(), getContext().getLanguage(), appContext.getName()));
                json.put("value", appContext.getId() + "-" + appContext.getVersion());
                json.put("imgs", imgs);
                json.put("text", I18nMetadataUtil.findValue(appContext.getId(), "APP_NAME_", appContext.getId(), getContext().getLanguage(), appContext.getName()) + "（" + appContext.getId() + "）");
                jsonArray.add(json);
            }
            macroLibraries.put("appPrefix", appPrefix);
            macroLibraries.put("showDeveloperCertify", showDeveloperCertify);
            macroLibraries.put("showValidDate", showValidDate);
            macroLibraries.put("showParentApp", showParentApp);
            macroLibraries.put("showApplicationIcon", showApplicationIcon);
            macroLibraries.put("showInitVersionNum", showInitVersionNum);
            macroLibraries.put("option", jsonArray.toString());
            // option and data carry the same serialized list. byoddata carries the list without
            // the platform and portal apps.
            macroLibraries.put("data", jsonArray.toString());
            macroLibraries.put("byoddata", byodJsonArray.toString());

            macroLibraries.put("developerName", I18nRes.findValue("_bpm.platform", developerName));
            macroLibraries.put("developerURL", developerURL);
            macroLibraries.put("tablePrefix", tablePrefix);
            // 判断导航菜单权限，无权限时禁用按钮
            boolean flag = SDK.getPermAPI().havingNavMenuPermission(super.getContext().getUID(), "obj_adb6dc511f7642bda0e71cc803ecf45b");
            macroLibraries.put("disableCss", flag ? "" : "disable");
            macroLibraries.put("disableAttr", flag ? "" : "disabled");
            macroLibraries.put("isExistCer", isExistCer);
            macroLibraries.put("developer", I18nRes.findValue("_bpm.platform", developer));// 开发商名称
            macroLibraries.put("expirationDate", expirationDate);// 到期时间
            
            // The table lists only teams that include the current user as a member. For row index
            // i, counted from 0, the pre-checked boxes get the values vright_<i+1> and
            // right_<i+1>, so the user's second team yields vright_2 and right_2. With no teams,
            // the table is empty.
            List<AppTeam> teams = AppPlatformConfig.getAppTeamsByMember(super.getContext().getUID());
            StringBuilder b = new StringBuilder();
            // 开发权限显示
            b.append("<table id='appMasterTable' width='600px' heigth='100%' cellspacing='0' cellpadding='0'>");
            b.append("<colgroup><col style='width: 40%;'></col><col style='width: 60%;text-align: right;'></col></colgroup>");
            String label1 = I18nRes.findValue("_bpm.platform", I18nRes.findValue("_bpm.platform", "开发权限"));
            String label2 = I18nRes.findValue("_bpm.platform", I18nRes.findValue("_bpm.platform", "维护权限"));
            for (int i = 0; i < teams.size(); i++)
            {
                AppTeam team = teams.get(i);
                String teamName = team.getName();
                String teamId = team.getId();
                String vright = "vright_" + (i + 1);
                String right = "right_" + (i + 1);
                b.append("<tr id='" + teamId + "' ><td>").append(teamName).append("</td></td><td>");
                b.append("<input class='awsui-checkbox vright' checked='checked' value='" + vright + "' type='checkbox'>");
                b.append("<label class='awsui-checkbox-label' for='" + vright + "'>" + label1 + "</label>&nbsp;&nbsp;&nbsp;");
                b.append("<input class='awsui-checkbox right' checked='checked' value='" + right + "' type='checkbox'>");
                b.append("<label class='awsui-checkbox-label' for='" + right + "'>" + label2 + "</label>");
                b.append("</td></tr>");
            }
            b.append("</table>");
            // 开发权限显示
            macroLibraries.put("appMaster", b.toString());
            macroLibraries.put("roleSource", getRoleSource());
            
            // The portal app must be installed: its context is dereferenced directly to preselect
            // "<id>-<version>" as the default dependency.
            AppContext portal = AppsAPIManager.getInstance().getAppContext("_bpm.portal");
            macroLibraries.put("defaultDependApp", portal.getId() + "-" + portal.getVersion());
            macroLibraries.put("isBYODService", Quota.isBYODService());
            
            // The category picker config uses full width, a localized placeholder, clearing and
            // tags, and has one data entry per cached category, with id and text both set to the
            // category name. An identical object is built again after the branch for the outer
            // page.
            List<String> categoryList = AppCategoryCache.getAllCategories();
            JSONObject categories = new JSONObject();
            categories.put("width", "100%");
            categories.put("placeholder", I18nRes.findValue("_bpm.platform", I18nRes.findValue("_bpm.platform", "请选择或输入一个分类")));
            categories.put("allowClear", true);
            categories.put("tags", true);
            JSONArray categoryArray = new JSONArray();
            for (String category : categoryList)
            {
                JSONObject json = new JSONObject();
                json.put("id", category);
                json.put("text", category);
                categoryArray.add(json);
            }
            categories.put("data", categoryArray);
            macroLibraries.put("categories", categories.toString());
            // Only the user whose id is exactly "admin" sees the admin-only elements. Every other
            // user gets an inline display:none style.
            macroLibraries.put("onlyAdmin", "admin".equals(getContext().getUID()) ? "" : "display:none;");
            macroLibraries.put("mobileUrl", AWSPortalConf.getMobileUrl());
            
            // The create-app sub-template is merged now, so it sees every key put so far,
            // including the navIndex 2 keys above.
            macroLibraries.put("list", HtmlPageTemplate.merge("_bpm.platform", "console.admin.amc.appdevelop.app.create.htm", macroLibraries));
        }
        
        else if (navIndex == 3)
        {
            // 配置应用
            macroLibraries.put("list", HtmlPageTemplate.merge("_bpm.platform", "console.admin.amc.appdevelop.configapp.htm", macroLibraries));
        }
        else if (navIndex == 4)
        {
            // 分发应用
            macroLibraries.put("list", HtmlPageTemplate.merge("_bpm.platform", "console.admin.amc.appdevelop.distributeapp.htm", macroLibraries));
        }
        // navIndex and sid are put for the outer page whatever branch ran, including when navIndex
        // matched none.
        macroLibraries.put("navIndex", navIndex);
        macroLibraries.put("sid", super.getContext().getSessionId());
        // Only the first team in the user's membership list is named. With no membership, both
        // team and user stay empty. The display name falls back to the raw uid when the user cache
        // has no model.
        List<AppTeam> list = AppPlatformConfig.getAppTeamsByMember(getContext().getUID());
        String temastr = "";
        String user = "";
        AppTeam team = null;
        if (list.size() > 0)
        {
            team = list.get(0);
            temastr = team.getName();
            UserModel u = UserCache.getModel(getContext().getUID());
            user = u == null ? getContext().getUID() : u.getUserName();
        }
        // The app selector comes from getInstallAppNames with an empty filter. For navIndex 4 that
        // list leaves out the pinned platform, portal and coe apps.
        macroLibraries.put("selectData", getInstallAppNames(navIndex, "")); // 应用列表下拉框
        // These keys are overwritten for the outer page. Here developer is the raw value, while
        // the navIndex 2 sub-template was already merged with the localized one.
        macroLibraries.put("isExistCer", isExistCer);
        macroLibraries.put("developer", developer);// 开发商名称
        macroLibraries.put("team", temastr);// 当前用户归属小组名称
        macroLibraries.put("user", user);// 当前用户名称
        
        List<String> categoryList = AppCategoryCache.getAllCategories();
        JSONObject categories = new JSONObject();
        categories.put("width", "100%");
        categories.put("placeholder", I18nRes.findValue("_bpm.platform", I18nRes.findValue("_bpm.platform", "请选择或输入一个分类")));
        categories.put("allowClear", true);
        categories.put("tags", true);
        JSONArray categoryArray = new JSONArray();
        for (String category : categoryList)
        {
            JSONObject json = new JSONObject();
            json.put("id", category);
            json.put("text", category);
            categoryArray.add(json);
        }
        categories.put("data", categoryArray);
        macroLibraries.put("categories", categories.toString());
        JSONArray jsonArray = new JSONArray();
        // byodComboxData lists every installed app in the order getInstalledApps returns them. It
        // has no blank first entry and no "text" field, only id, label, value and imgs.
        List<AppContext> allapps = AppsAPIManager.getInstance().getInstalledApps();
        for (AppContext appC : allapps)
        {
            JSONObject json = new JSONObject();
            String imgs = AMCUtil.getAppIconNoClass(appC.getId());
            json.put("id", appC.getId() + "-" + appC.getVersion());
            json.put("label", I18nMetadataUtil.findValue(appC.getId(), "APP_NAME_", appC.getId(), getContext().getLanguage(), appC.getName()));
            json.put("value", appC.getId() + "-" + appC.getVersion());
            json.put("imgs", imgs);
            jsonArray.add(json);
        }
        macroLibraries.put("byodComboxData", jsonArray.toString());
        
        // The edit dialog is inserted as raw template content, not merged, so its own placeholders
        // reach the outer merge unfilled unless the outer template resolves them.
        String editDialog = HtmlPageTemplate.getTemplateContent("_bpm.platform", "console.admin.byod.mam.app.edit.dialog.htm");
        macroLibraries.put("editAppDialog", editDialog);
        
        return HtmlPageTemplate.merge("_bpm.platform", "console.admin.amc.appdevelop.htm", macroLibraries);
    }
    
    /**
     * Builds the create-app tab. Its navIndex attribute of 2 matches the value
     * getApplicationDevelopPage branches on for the create view.
     */
    private String getDevelopNewAppHtml()
    {
        StringBuilder developNewApp = new StringBuilder();
        developNewApp.append("<div class='nav' navIndex='2'>");
        developNewApp.append("<div style='position:absolute;height:50px;line-height:50px;'>");
        developNewApp.append(I18nRes.findValue("_bpm.platform", I18nRes.findValue("_bpm.platform", "创建应用")));
        developNewApp.append("</div>");
        developNewApp.append("</div>");
        return developNewApp.toString();
    }
    
    /**
     * Builds the development-team tab with navIndex 1, the team-list view.
     */
    private String getDevelopTeamHtml()
    {
        StringBuilder developNewApp = new StringBuilder();
        developNewApp.append("<div class='nav' navIndex='1'>");
        developNewApp.append("<div style='position:absolute;height:50px;line-height:50px;'>");
        developNewApp.append(I18nRes.findValue("_bpm.platform", I18nRes.findValue("_bpm.platform", "开发小组")));
        developNewApp.append("</div>");
        developNewApp.append("</div>");
        return developNewApp.toString();
    }
    
    /**
     * Returns only <tr> rows, one per team from AppPlatformConfig.getTeams, with no surrounding
     * table. The columns are name, members, roles, status and action buttons. An empty team list
     * yields an empty string.
     */
    public String getDevTeamGrid()
    {
        StringBuilder html = new StringBuilder();
        List<AppTeam> list = AppPlatformConfig.getTeams();
        for (AppTeam appTeam : list)
        {
            // With high security on, the default team is skipped entirely, so it never appears in
            // the grid.
            if (HighSecurity.isON())
            {//安全版中隐藏默认的开发组
                if (appTeam.getId().equals(AppPlatformConfig.awsteam))
                {
                    continue;
                }
            }
            // Paused teams get the "invalid" class on each data cell. The status cell shows the
            // localized "valid" or "paused" label.
            String className = "";
            if (!appTeam.isValid())
            {
                className = "invalid";
            }
            html.append("<tr>");
            
            // team name
            html.append("<td  class='list normal " + className + "' style='font-size:14px;white-space: normal; width:30%;'>");
            String teamName = appTeam.getName();
            // Admins get the team name as a link. It passes the team id, whether this is the
            // default team, and the name to showManageTeamDialog, the same call the "manage"
            // button makes.
            if (GradeSecurityUtil.isSuperMaster(getContext().getUID()) || GradeSecurityUtil.isSystemMaster(getContext().getUID()))
            {
                teamName = "<a style='cursor:pointer;' onclick='AppDevelop.showManageTeamDialog(\"" + appTeam.getId() + "\"," + appTeam.getId().equals(AppPlatformConfig.awsteam) + ",\"" + appTeam.getName() + "\");return false;' >" +
                                appTeam.getName() + "</a>";
            }
            html.append(teamName);
            html.append("</td>");
            
            // users
            html.append("<td style='width:20%;line-height: 22px;white-space: normal;' class='list normal " + className + "'>");
            html.append(AMCUtil.getMembersAsName(appTeam.getMembers()));
            html.append("</td>");
            
            // roles
            html.append("<td style='width:20%;line-height: 22px;white-space: normal;' class='list normal " + className + "'>");
            html.append(AMCUtil.getRolesAsName(appTeam.getRoles()));
            html.append("</td>");
            
            // status
            html.append("<td style='width:15%;' class='list normal " + className + "'>");
            html.append(I18nRes.findValue("_bpm.platform", appTeam.isValid() ? I18nRes.findValue("_bpm.platform", "有效") : I18nRes.findValue("_bpm.platform", "暂停")));
            html.append("</td>");
            
            // control button
            html.append("<td style='width:15%;'>");
            if (GradeSecurityUtil.isSuperMaster(getContext().getUID()) || GradeSecurityUtil.isSystemMaster(getContext().getUID()))
            {
                html.append("<input type='button' class='awsui-btn awsui-btn-sm awsui-btn-blue' onclick='AppDevelop.showManageTeamDialog(\"" + appTeam.getId() + "\"," +
                                    appTeam.getId().equals(AppPlatformConfig.awsteam) + ",\"" + appTeam.getName() + "\")' value='" + I18nRes.findValue("_bpm.platform", "管理") + "'/>");
                // The delete button is shown for every team except the default team. When high
                // security is on, the team whose id is the default id plus "Security" is also
                // excluded. With high security off, that suffixed team still gets a delete button.
                if (!appTeam.getId().equals(AppPlatformConfig.awsteam) && (!HighSecurity.isON() || !appTeam.getId().equals(AppPlatformConfig.awsteam + "Security")))
                {//默认开发组不显示删除按钮
                    html.append("<input type='button' class='awsui-btn awsui-btn-sm awsui-btn-danger' onclick='AppDevelop.removeTeam(\"" + appTeam.getId() + "\")' value='" +
                                        I18nRes.findValue("_bpm.platform", "删除") + "'/>");
                }
            }
            html.append("</td>");
            html.append("</tr>");
        }
        return html.toString();
    }
    
    /**
     * Opens the team dialog in create mode. id, name, description, members and roles are all
     * empty, and initData is an empty JSON array for the member picker.
     */
    public String getApplicationDevelopAddTeamPage()
    {
        Map<String, Object> macroLibraries = new HashMap<String, Object>();
        StringBuilder html = new StringBuilder();
        String name = "";
        String desc = "";
        String id = "";
        boolean isValid = true;
        // An empty permission map makes getAppList render every app with both boxes unchecked.
        List<AppContext> list = getApps();
        Map<String, String> permissions = new HashMap<String, String>();
        html.append(getAppList(list, permissions));
        
        macroLibraries.put("name", name);
        macroLibraries.put("desc", desc);
        macroLibraries.put("users", "");
        macroLibraries.put("roles", "");
        // a new team has no members yet
        macroLibraries.put("members", "");
        macroLibraries.put("initData", "[]");
        macroLibraries.put("roleSource", getRoleSource());
        // isValid is fixed to true here, so a new team starts with its valid box checked.
        macroLibraries.put("isValid", "<input type='checkbox' id='isValid' name='isValid' " + (isValid ? "checked" : "") + " class='awsui-checkbox'/>");
        macroLibraries.put("sid", super.getContext().getSessionId());
        macroLibraries.put("html", html.toString());
        macroLibraries.put("id", id);
        return HtmlPageTemplate.merge("_bpm.platform", "console.admin.amc.appdevelop.addteam.htm", macroLibraries);
    }
    
    /**
     * Returns a fresh list copied from AMCUtil.queryAllAppsList. If that query throws
     * AppContainerException, the trace is printed and an empty list comes back, so team forms then
     * show no app rows.
     */
    private List<AppContext> getApps()
    {
        List<AppContext> installApps = new ArrayList<AppContext>();
        try
        {
            installApps = AMCUtil.queryAllAppsList();
        }
        catch (AppContainerException e)
        {
            e.printStackTrace();
        }
        List<AppContext> list = new ArrayList<AppContext>();
        for (AppContext app : installApps)
        {
            list.add(app);
        }
        return list;
    }
    
    /**
     * Gives every app from getApps the permission "AB". getAppList reads 'A' as the development
     * box and 'B' as the maintenance box, so both are granted.
     */
    private Map<String, String> getAppsPermissions()
    {
        Map<String, String> appsPermissions = new HashMap<String, String>();
        List<AppContext> list = getApps();
        for (int i = 0; i < list.size(); i++)
        {
            AppContext app = list.get(i);
            appsPermissions.put(app.getId(), "AB");
        }
        return appsPermissions;
    }
    
    /**
     * memeber is resolved through the org API, and spaces are turned into commas, so "u1 u2"
     * becomes "u1,u2". An empty jsonstr is parsed as "{}". A missing isValid reads as false, which
     * saves the team paused. The return value is addTeam's result as the text "true" or "false".
     */
    public String getApplicationDevelopAddTeam(String jsonstr, String memeber)
    {
        String members = SDK.getORGAPI().getUserIds(memeber).replaceAll(" ", ",");
        if (jsonstr.equals(""))
        {
            jsonstr = "{}";
        }
        JSONObject json = JSONArray.parseObject(jsonstr);
        String teamName = UtilJson.optString(json, "teamname");
        String teamDesc = UtilJson.optString(json, "teamdesc");
        String memberRole = UtilJson.optString(json, "memberRole");
        boolean isvalid = json.getBooleanValue("isValid");
        String appsPermissions = UtilJson.optString(json, "permissions");
        
        AppTeam team = new AppTeam();
        team.setName(teamName);
        team.setDesc(teamDesc);
        team.setMembers(AMCUtil.getMembersToList(members));
        team.setRoles(AMCUtil.getRolesToList(memberRole));
        team.setValid(isvalid);
        team.setAppsPermissions(AMCUtil.getAppsPermissions2Map(appsPermissions));
        boolean f = AppPlatformConfig.addTeam(team);
        return String.valueOf(f);
    }
    
    /**
     * Renders a table with one row per app, numbered from 1. Each row has an icon, a name
     * shortened by getAppNewName to 30, and two checkboxes carrying the app id as their value.
     * Which boxes are pre-checked depends on the app's entry in the permissions map.
     */
    public String getAppList(List<AppContext> apps, Map<String, String> permissions)
    {
        StringBuilder html = new StringBuilder();
        html.append("<table width=100% heigth=100%  cellspacing=0 cellpadding=0 id='innerTable'>");
        String label1 = I18nRes.findValue("_bpm.platform", I18nRes.findValue("_bpm.platform", "开发权限"));
        String label2 = I18nRes.findValue("_bpm.platform", I18nRes.findValue("_bpm.platform", "维护权限"));
        for (int i = 0; i < apps.size(); i++)
        {
            String isCheck = "";
            String visCheck = "";
            AppContext app = apps.get(i);
            // Both iterators scan the whole key set for this app id. A value containing 'B' checks
            // the maintenance box (right_<n>), and a value containing 'A' checks the development
            // box (vright_<n>). For example, {"crm":"A"} checks only crm's development box. An app
            // missing from the map gets neither box.
            Iterator<String> permissionApps = permissions.keySet().iterator();
            Iterator<String> permissionApps2 = permissions.keySet().iterator();
            while (permissionApps.hasNext())
            {
                String appId = permissionApps.next();
                String permission = permissions.get(appId);
                if (app.getId().equals(appId) && permission.indexOf("B") > -1)
                {
                    isCheck = "checked";
                }
            }
            while (permissionApps2.hasNext())
            {
                String appId = permissionApps2.next();
                String permission = permissions.get(appId);
                if (app.getId().equals(appId) && permission.indexOf("A") > -1)
                {
                    visCheck = "checked";
                }
            }
            String img = AMCUtil.getListAppIcon(app.getId());
            html.append("<tr id='" + app.getId() + "' >");
            html.append("<td width='7%'>");
            html.append(i + 1);
            html.append("</td>");
            html.append("<td class='list name' width='63%' appName='").append(app.getName()).append("'>");
            html.append(img + AMCUtil.getAppNewName(app.getName(), 30));
            html.append("</td>");
            // The cell id replaces dots with dashes, so app com.x.crm gets the cell id
            // "com-x-crm_td".
            html.append("<td  width='30%' id='" + app.getId().replace(".", "-") + "_td'>");
            html.append("<input name='vright' id='vright_" + (i + 1) + "' class='awsui-checkbox' type='checkbox' " + visCheck + " value='").append(app.getId()).append(
                                "'><label class='awsui-checkbox-label' for='" + "vright_" + (i + 1) + "'>" + label1 + " </label>");
            html.append("<input name='right' id='right_" + (i + 1) + "'  class='awsui-checkbox' type='checkbox' " + isCheck + " value='").append(app.getId())
                                .append("'><label class='awsui-checkbox-label' for='" + "right_" + (i + 1) + "'>" + label2 + "</label>");
            html.append("</td>");
            html.append("</tr>");
        }
        html.append("</table>");
        return html.toString();
    }
    
    /**
     * Opens the same add-team template in edit mode, filled from the stored team. When teamId
     * matches no team, every field stays blank and isValid is false. The app rows still list every
     * app, checked according to the team's permission map.
     */
    public String getApplicationDevelopManageTeamPage(String teamId)
    {
        Map<String, Object> macroLibraries = new HashMap<String, Object>();
        StringBuilder html = new StringBuilder();
        AppTeam team = AppPlatformConfig.getAppTeamById(teamId);
        String id = "";
        String name = "";
        String desc = "";
        String members = "";
        String roles = "";
        boolean isValid = false;
        Map<String, String> permissions = new HashMap<String, String>();
        if (team != null)
        {
            id = team.getId();
            name = team.getName();
            desc = team.getDesc();
            members = AMCUtil.getMembers2Str(team.getMembers());
            roles = AMCUtil.getRoles2Str(team.getRoles());
            isValid = team.isValid();
            permissions = team.getAppsPermissions();
        }
        
        List<AppContext> list = getApps();
        html.append(getAppList(list, permissions));
        macroLibraries.put("sid", super.getContext().getSessionId());
        JSONArray array = getMember(members);
        macroLibraries.put("id", id);
        macroLibraries.put("name", name);
        macroLibraries.put("desc", desc);
        macroLibraries.put("members", members);
        macroLibraries.put("initData", array);
        // users holds space-separated aliases used to prefill the person picker. initData holds
        // the same members as label/value objects from getMember.
        macroLibraries.put("users", getUserNames(members)); // 用于在js中自动初始化人员组件，设置默认值
        macroLibraries.put("roles", roles);
        macroLibraries.put("roleSource", getRoleSource());
        String checkbox = "";
        // For the default team, the valid checkbox is rendered disabled and read-only, so the
        // dialog cannot pause that team.
        if (teamId.equals(AppPlatformConfig.awsteam))
        {
            checkbox = "<input type='checkbox' id='isValid' disabled='disabled' readonly='readonly' name='isValid' checked='" + (isValid ? "checked" : "") +
                               "' class='awsui-checkbox'/>";
        }
        else
        {
            checkbox = "<input type='checkbox' id='isValid' name='isValid' " + (isValid ? "checked" : "") + " class='awsui-checkbox'/>";
        }
        macroLibraries.put("isValid", checkbox);
        macroLibraries.put("html", html.toString());
        return HtmlPageTemplate.merge("_bpm.platform", "console.admin.amc.appdevelop.addteam.htm", macroLibraries);
    }
    
    /**
     * 获取用户名称 用于在js中自动初始化人员组件，设置默认值
     */
    private String getUserNames(String members)
    {
        String users = "";
        if (!members.equals(""))
        {
            UtilString us = new UtilString(members);
            List<String> membersList = us.split(",");
            for (int i = 0; i < membersList.size(); i++)
            {
                String m = membersList.get(i).toString();
                UserModel user = UserCache.getModel(m);
                if (user != null)
                {
                    users += user.getUserNameAlias() + " ";
                }
            }
        }
        return users.trim();
    }
    
    /**
     * Lists every cached role whose category the current user may assign, as {id, text} pairs
     * serialized to a JSON array string for the role picker.
     */
    private String getRoleSource()
    {
        JSONArray arr = new JSONArray();
        Iterator<RoleModel> h = RoleCache.getCache().iterator();
        while (h.hasNext())
        {
            RoleModel model = h.next();
            if (SecurityUtil.hasRoleAssignSec(getContext(), model.getCategoryName()))
            {
                JSONObject json = new JSONObject();
                json.put("id", model.getId());
                json.put("text", model.toName());
                arr.add(json);
            }
        }
        return arr.toString();
    }
    
    /**
     * Maps each comma-separated uid to a {label, value} object. Closed users and ids missing from
     * the cache also get notfind=true, and a missing id uses the raw uid as both label and value.
     * An empty input returns an empty array.
     */
    private JSONArray getMember(String members)
    {
        JSONArray array = new JSONArray();
        if (!members.equals(""))
        {
            UtilString us = new UtilString(members);
            List<String> membersList = us.split(",");
            for (String uid : membersList)
            {
                JSONObject json = new JSONObject();
                UserModel userModel = UserCache.getModel(uid);
                String label = "";
                String value = "";
                if (userModel != null)
                {
                    value = userModel.getUID();
                    label = userModel.getUserName();
                    if (!userModel.isClosed())
                    {
                        json.put("label", label);
                        json.put("value", value);
                    }
                    else
                    {
                        json.put("label", label);
                        json.put("value", value);
                        json.put("notfind", true);
                    }
                }
                else
                {
                    json.put("label", uid);
                    json.put("value", uid);
                    json.put("notfind", true);
                }
                array.add(json);
            }
            return array;
        }
        else
        {
            return array;
        }
    }
    
    /**
     * Creates a team when teamId is empty and otherwise updates it. member goes through the org
     * API with spaces turned into commas. The reply is a ResponseObject string that is ok on
     * success and warn on failure or on a validation stop.
     */
    public String getApplicationDevelopManageModifyTeam(String teamId, String jsonstr, String member, String memberRole)
    {
        String members = SDK.getORGAPI().getUserIds(member).replaceAll(" ", ",");
        
        ResponseObject resonObject = ResponseObject.newOkResponse();
        JSONObject json = null;
        String optType = I18nRes.findValue("_bpm.platform", I18nRes.findValue("_bpm.platform", "新建"));
        // An empty jsonstr is treated as "{}". Every field then reads as empty, and isValid reads
        // as false.
        if (jsonstr.equals(""))
        {
            jsonstr = "{}";
            json = new JSONObject();
        }
        
        json = JSONArray.parseObject(jsonstr);
        String teamName = UtilJson.optString(json, "teamname");
        String teamDesc = UtilJson.optString(json, "teamdesc");
        boolean isvalid = json.getBooleanValue("isValid");
        String vapps = UtilJson.optString(json, "apps");
        String apps = UtilJson.optString(json, "vapps");
        String appsPermissions = UtilJson.optString(json, "appsPermissions");
        AppTeam team = null;
        // The duplicate-name check runs only when creating. A name already held by another team
        // stops the call with a warning before anything is saved.
        if (teamId.equals(""))
        {
            boolean isExt = AppPlatformConfig.isExtAppTeam(teamName);
            if (isExt)
            {
                resonObject.warn();
                resonObject.msg(I18nRes.findValue("_bpm.platform", I18nRes.findValue("_bpm.platform", "该小组已存在")));
                return resonObject.toString();
            }
            team = new AppTeam();
        }
        else
        {
            // When modifying, teamId must name an existing team. The setters below dereference the
            // looked-up team without a null check.
            team = AppPlatformConfig.getAppTeamById(teamId);
            optType = I18nRes.findValue("_bpm.platform", I18nRes.findValue("_bpm.platform", "修改"));
        }
        // Members are validated before any setter runs, so a bad id leaves the team untouched. The
        // warning lists every missing id inside brackets.
        String notExistMember = getNotExistMember(members);
        if (!notExistMember.equals(""))
        {
            resonObject.warn();
            resonObject.msg(I18nRes.findValue("_bpm.platform", I18nRes.findValue("_bpm.platform", "小组成员")) + "[" + notExistMember + "]" +
                            I18nRes.findValue("_bpm.platform", I18nRes.findValue("_bpm.platform", "不存在或该用户已被注销")));
            return resonObject.toString();
        }
        
        // 设置团队对象属性
        team.setName(teamName);
        team.setDesc(teamDesc);
        team.setMembers(AMCUtil.getMembersToList(members));
        team.setRoles(AMCUtil.getRolesToList(memberRole));
        team.setValid(isvalid);
        // Permissions are parsed from the appsPermissions key. The apps and vapps values read
        // above do not feed into the saved team.
        team.setAppsPermissions(AMCUtil.getAppsPermissions2Map(appsPermissions));
        
        // 保存小组
        boolean f = true;
        // The same empty-teamId test picks addTeam or modifyTeam. f starts true but is always
        // replaced by the chosen call's result.
        if (teamId.equals(""))
        {
            
            f = AppPlatformConfig.addTeam(team);
        }
        else
        {
            f = AppPlatformConfig.modifyTeam(team);
        }
        
        // The message is the localized "create" or "modify" label followed by the localized
        // "success", or by "failure" with a warn response when the save returned false.
        String msg = optType + I18nRes.findValue("_bpm.platform", I18nRes.findValue("_bpm.platform", "成功"));
        if (!f)
        {
            resonObject = ResponseObject.newWarnResponse();
            msg = optType + I18nRes.findValue("_bpm.platform", I18nRes.findValue("_bpm.platform", "失败"));
        }
        resonObject.msg(msg);
        return resonObject.toString();
    }
    
    private String getAppsPermissions(JSONObject json)
    {
        StringBuilder appsPermissions = new StringBuilder();
        String visionApps = UtilJson.optString(json, "apps");
        String rightApps = UtilJson.optString(json, "vapps");
        return appsPermissions.toString();
    }
    
    /**
     * 检查是否有不存在的成员
     */
    private String getNotExistMember(String members)
    {
        StringBuilder notExistMember = new StringBuilder();
        int count = 0;
        if (!members.equals(""))
        {
            UtilString membersStr = new UtilString(members);
            List<String> membersList = membersStr.split(",");
            for (String member : membersList)
            {
                boolean check = checkMember(member);
                if (!check)
                {
                    if (count == 0)
                    {
                        notExistMember.append(member);
                    }
                    else
                    {
                        notExistMember.append(",").append(member);
                    }
                    count++;
                }
            }
        }
        return notExistMember.toString();
    }
    
    /**
     * 检查账号是否存在
     */
    private boolean checkMember(String member)
    {
        List<UserModel> users = UserCache.getActiveList();
        for (int i = 0; i < users.size(); i++)
        {
            UserModel userModel = users.get(i);
            if (member.equals(userModel.getUID()))
            {
                return true;
            }
        }
        return false;
    }
    
    /**
     * 删除开发小组团队
     */
    public String getApplicationDevelopManageRemoveTeam(String teamId)
    {
        boolean f = AppPlatformConfig.removeTeam(teamId);
        String msg = I18nRes.findValue("_bpm.platform", I18nRes.findValue("_bpm.platform", "删除成功"));
        ResponseObject resonObject = ResponseObject.newOkResponse();
        if (!f)
        {
            resonObject.warn();
            msg = I18nRes.findValue("_bpm.platform", I18nRes.findValue("_bpm.platform", "删除失败"));
        }
        resonObject.msg(msg);
        return resonObject.toString();
    }
    
    /**
     * Fills the app configuration dialog: name, version, developer, listeners, icons, model
     * administrators, required apps and the list of candidate required apps.
     */
    public String getApplicationDevelopConfigAppPage(String appId)
    {
        Map<String, Object> macroLibraries = new HashMap<String, Object>();
        
        AppContext app = AppsAPIManager.getInstance().getAppContext(appId);
        String appName = "";
        StringBuilder parentApp = new StringBuilder();
        String isCheck = "";
        String developerName = "";
        String developerURL = "";
        int bulidNo = 0;
        String isReload = "";
        double versonNO = 1.0D;
        String tablePrefix = "";
        String overview = "";
        String details = "";
        String productId = "";
        String installListener = "";
        String pluginListener = "";
        String startListener = "";
        String stopListener = "";
        String upgradeListener = "";
        String uninstallListener = "";
        // The <#ischeck> marker is replaced with "checked" or an empty string once the app is
        // known. When appId is unknown, the marker stays in the markup.
        String checkBoxHtml = "<input type='checkbox' name='categoryVisible'  class='awsui-checkbox' id='categoryVisible' <#ischeck> /><label class='awsui-checkbox-label'style='white-space: nowrap;' for='categoryVisible'>"
                                        + I18nRes.findValue("_bpm.platform", "提供业务建模") + "</label>";
        String modelAdmin = "";
        
        List<AppContextRequire> requireList = new ArrayList<AppContextRequire>();
        if (app != null)
        {
            appName = I18nMetadataUtil.findValue(appId, "APP_NAME_", appId, getContext().getLanguage(), app.getName());
            versonNO = app.getVersion();
            List<AppContext> apps = AppsAPIManager.getInstance().getInstalledApps();
            AppsAPIManager.getInstance().sortAppByName(apps);
            isCheck = app.isCategoryVisible() ? "checked" : "";
            checkBoxHtml = checkBoxHtml.replace("<#ischeck>", isCheck);
            // Apps whose id starts with an underscore get no business-modeling checkbox at all.
            if (app.getId().startsWith("_"))
            {
                checkBoxHtml = "";
            }
            isReload = app.isReloadable() ? "checked" : "";
            developerName = app.getDeveloperName();
            developerURL = app.getDeveloperUrl();
            tablePrefix = app.getTablePrefix();
            bulidNo = app.getBuildNo();
            tablePrefix = app.getTablePrefix();
            overview = app.getDescription();
            details = app.getDetails();
            productId = app.getProductId();
            installListener = app.getInstallListener();
            pluginListener = app.getPluginListener();
            startListener = app.getStartListener();
            stopListener = app.getStopListener();
            upgradeListener = app.getUpgradeListener();
            uninstallListener = app.getUninstallListener();
            modelAdmin = app.getModelAdministrator();
            requireList = app.getRequires();
        }
        
        // Three icon sizes come from the app manager. appIcon and icon64url both hold the 64-pixel
        // URL.
        AppsAPIManager api = AppsAPIManager.getInstance();// 应用Icon信息
        String appIcon = api.getIcon64URL(appId, getContext());
        macroLibraries.put("appIcon", appIcon);
        macroLibraries.put("icon64url", appIcon);
        macroLibraries.put("iconurl", api.getIcon96URL(appId, getContext()));
        macroLibraries.put("icon16url", api.getIcon16URL(appId, getContext()));
        
        macroLibraries.put("sid", super.getContext().getSessionId());
        macroLibraries.put("appName", appName);
        macroLibraries.put("appId", appId);
        macroLibraries.put("parentApp", parentApp);
        macroLibraries.put("versonNO", versonNO);
        macroLibraries.put("checkBoxHtml", checkBoxHtml);
        macroLibraries.put("developerURL", developerURL);
        macroLibraries.put("developerName", developerName);
        macroLibraries.put("bulidNo", bulidNo);
        macroLibraries.put("isReload", isReload);
        macroLibraries.put("tablePrefix", tablePrefix);
        macroLibraries.put("productId", productId);
        // Only the overview is encoded for an HTML attribute. details is passed as stored.
        macroLibraries.put("overview", Html.encodeForHTMLAttribute(overview));// 转义为HTML属性值
        macroLibraries.put("details", details);
        
        macroLibraries.put("installListener", installListener);
        macroLibraries.put("pluginListener", pluginListener);
        macroLibraries.put("startListener", startListener);
        macroLibraries.put("stopListener", stopListener);
        macroLibraries.put("upgradeListener", upgradeListener);
        macroLibraries.put("uninstallListener", uninstallListener);
        
        // appType stays 0 for apps without a mobile profile. Otherwise it is MobileAppsResource's
        // OS code: the BYOD page maps 1 to iOS and 2 to Android.
        int appType = 0;
        if (app.getMobileAppProfile() != null)
        {
            appType = MobileAppsResource.getOsType(app.getMobileAppProfile());
        }
        macroLibraries.put("appType", appType);
    
        String users = "";
        String roles = "";
        // Model administrators are stored as one space-separated string of user and role ids. Each
        // id found in the role cache goes to roles. Otherwise it goes to users if the org API
        // resolves a name for it, and any other id is dropped. For example, "u1 r1 zz", with r1 a
        // role and zz unknown, gives manageRole "r1" and a manageUser alias list for u1.
        if (modelAdmin == null)
        {
            modelAdmin = "";
        }
        String[] adminIds = modelAdmin.split(" ");
        for (int i = 0; i < adminIds.length; i++)
        {
            String id = adminIds[i];
            if (RoleCache.getModel(id) != null)
                roles += " " + id;
            else if (SDK.getORGAPI().getUserNames(id).length() > 0)
                users += " " + id;
        }
        macroLibraries.put("manageUser", getUserNames(users.trim().replaceAll(" ", ","))); // 人员下拉框的默认值
        macroLibraries.put("manageRole", roles.trim().replaceAll(" ", ","));
        macroLibraries.put("roleSource", getRoleSource());
        
        // An empty or null requires list is replaced by an empty one, producing "[]". Each entry
        // is cast to AppContextRequireImpl to read its app id and not-active handler.
        JSONArray requireArray = new JSONArray();
        if (UtilString.isEmpty(requireList))
        {
            requireList = new ArrayList<AppContextRequire>();
        }
        for (AppContextRequire r : requireList)
        {
            AppContextRequireImpl require = (AppContextRequireImpl) r;
            JSONObject json = new JSONObject();
            json.put("appId", require.getAppId());
            json.put("handler", require.getNotActiveHandler());
            requireArray.add(json);
        }
        macroLibraries.put("require", requireArray.toString());
        
        // The candidate list for required apps starts with a blank entry, then lists installed
        // apps sorted by name, keyed by bare app id rather than id plus version.
        JSONArray appArray = new JSONArray();
        JSONObject empty = new JSONObject();
        empty.put("id", "");
        empty.put("text", "");
        empty.put("imgs", "");
        appArray.add(empty);

        List<AppContext> apps = AppsAPIManager.getInstance().getInstalledApps();
        AppsAPIManager.getInstance().sortAppByName(apps);
        
        String parentId = getSelectParentAppId(apps, app);
        for (AppContext appContext : apps)
        {
            String id = appContext.getId();
            // Skips the app itself and the app whose id starts the parent value
            // "<parentId>-<version>". For example, with parent crm at version 1.0, parentId is
            // "crm-1.0" and crm is skipped. With no parent, parentId is "" and only the app itself
            // is skipped.
            if (!id.equals(appId) && !parentId.startsWith(id))
            {//过滤掉自己及父应用
                JSONObject json = new JSONObject();
                String imgs = AMCUtil.getAppIconNoClass(id);
                json.put("id", id);
                json.put("text", I18nMetadataUtil.findValue(appContext.getId(), "APP_NAME_", appContext.getId(), getContext().getLanguage(), appContext.getName()));
                json.put("imgs", imgs);
                appArray.add(json);
            }
        }
        // The icon and version display switches are re-read here because this dialog is merged on
        // its own, without the main page's map.
        String showApplicationIcon = SDK.getAppAPI().getProperty("_bpm.platform", "showApplicationIcon");// 是否显示应用icon设置
        String showInitVersionNum = SDK.getAppAPI().getProperty("_bpm.platform", "showInitVersionNum");// 是否显示版本号设置
        macroLibraries.put("showApplicationIcon", showApplicationIcon);
        macroLibraries.put("showInitVersionNum", showInitVersionNum);
        macroLibraries.put("requireAppSource", appArray.toString());
        
        return HtmlPageTemplate.merge("_bpm.platform", "console.admin.amc.appdevelop.configapp.dialog.htm", macroLibraries);
    }
    
    /**
     * 获取父级应用下拉数据
     */
    public String getParentAppData(String appId)
    {
        AppContext app = AppsAPIManager.getInstance().getAppContext(appId);
        
        JSONArray jsonArray = new JSONArray();
        String selectVal = "";
        if (app != null)
        {
            List<AppContext> apps = AppsAPIManager.getInstance().getInstalledApps();
            AppsAPIManager.getInstance().sortAppByName(apps);
            selectVal = getSelectParentAppId(apps, app);
            for (AppContext appContext : apps)
            {
                JSONObject json = new JSONObject();
                String imgs = AMCUtil.getAppIconNoClass(appContext.getId());
                json.put("id", appContext.getId() + "-" + appContext.getVersion());
                json.put("text", I18nMetadataUtil.findValue(appContext.getId(), "APP_NAME_", appContext.getId(), getContext().getLanguage(), appContext.getName()) + "（" + appContext.getId() + "）");
                json.put("value", appContext.getId() + "-" + appContext.getVersion());
                json.put("imgs", imgs);
                jsonArray.add(json);
            }
        }
        ResponseObject ro = ResponseObject.newOkResponse();
        ro.put("selectVal", selectVal);
        ro.put("comboxData", jsonArray);
        return ro.toString();
    }
    
    /**
     * Walks the installed apps, skipping the current one, and returns "<parentId>-<version>" for
     * the installed app whose id equals the current app's parent id. With no parent, or a parent
     * that is not installed, the result is "". For example, parent crm installed at 2.0 gives
     * "crm-2.0".
     */
    private String getSelectParentAppId(List<AppContext> apps, AppContext currentApp)
    {
        String selectVal = "";
        for (AppContext appContext : apps)
        {
            if (!appContext.getId().equals(currentApp.getId()))
            {
                AppContext parentContextApp = currentApp.getParentContext();
                String parentAppId = "";
                if (parentContextApp != null)
                {
                    parentAppId = parentContextApp.getId();
                }
                boolean selected = appContext.getId().equals(parentAppId);
                if (selected)
                {
                    selectVal = parentAppId + "-" + appContext.getVersion();
                }
            }
        }
        return selectVal;
    }
    
    /**
     * Computes the value with the same test as getSelectParentAppId: the installed parent's
     * "<id>-<version>", or "" when there is none.
     */
    private String getSelectParentAppIdNoPlartFormAndPortal(List<AppContext> apps, AppContext currentApp)
    {
        String selectVal = "";
        for (AppContext appContext : apps)
        {
            if (!appContext.getId().equals(currentApp.getId()))
            {
                AppContext parentContextApp = currentApp.getParentContext();
                String parentAppId = "";
                if (parentContextApp != null)
                {
                    parentAppId = parentContextApp.getId();
                }
                boolean selected = appContext.getId().equals(parentAppId);
                if (selected)
                {
                    selectVal = parentAppId + "-" + appContext.getVersion();
                }
            }
        }
        return selectVal;
    }
    
    /**
     * 创建新App
     */
    public String getApplicationDevelopConfigNewAppSave(String appPropertyJson, int osFolderType, String icon96name, String icon64name, String icon16name, String appMaster, String manageUser, String manageRole)
    {
        JSONObject json = JSONArray.parseObject(appPropertyJson);
        json.put("appMaster", appMaster);
        // The administrator string joins user ids and roles with a space. manageUser loses its
        // quote characters, and manageRole "r1,r2" becomes "r1 r2", so users "u1 u2" give "u1 u2
        // r1 r2". When both are empty the stored value is a single space.
        manageUser = SDK.getORGAPI().getUserIds(manageUser).replaceAll("\"", "");
        manageRole = manageRole.replaceAll(",", " ");
        String modelAdministrator = manageUser.trim() + " " + manageRole.trim();
        json.put("modelAdministrator", modelAdministrator);
        ResponseObject ro = AMCUtil.createApp(getContext(), json, true);
        if (ro.isOk())
        {
            String appId = "";
            // For mobile folder types 1 and 2 the new app's id is read from byodAppId; every other
            // type reads appId. Icons are moved only after createApp reports ok.
            if (osFolderType == 1 || osFolderType == 2)
            {
                appId = UtilJson.optString(json, "byodAppId");
            }
            else
            {
                appId = UtilJson.optString(json, "appId");
            }
            moveIcon(appId, osFolderType, icon96name, icon64name, icon16name);
        }
        
        return ro.toString();
    }
    
    /**
     * Moves up to three uploaded icons from the platform's temporary "appicon" area into
     * ../apps/install/<appId>/ as icon96.png, icon64.png and icon16.png. Any of the three can be
     * missing or empty, and those are skipped.
     */
    public void moveIcon(String appId, int osFolderType, String icon96name, String icon64name, String icon16name)
    {
        // An id that does not resolve to a direct child of the install directory stops the method
        // before any file path is built.
        if (!isInstallAppPath(appId))
        {
            return;
        }
        String sourcefilepath96 = "", sourcefilepath64 = "", sourcefilepath16 = "", filevalue = "";
        
        // 图片路径
        if (1 == osFolderType)
        {
            // iOS
            filevalue = "_iosicon";
        }
        else if (2 == osFolderType)
        {
            // Android
            filevalue = "_androidicon";
        }
        else
        {
            // WEB应用(AWS)
            filevalue = "_webicon";
        }
    
        DCContext sourceIcon96 = new DCContext(getContext(), DCProfileManager.getDCProfile("_bpm.platform", "tmp"), "_bpm.platform", "appicon", filevalue, icon96name);
        DCContext sourceIcon64 = new DCContext(getContext(), DCProfileManager.getDCProfile("_bpm.platform", "tmp"), "_bpm.platform", "appicon", filevalue, icon64name);
        DCContext sourceIcon16 = new DCContext(getContext(), DCProfileManager.getDCProfile("_bpm.platform", "tmp"), "_bpm.platform", "appicon", filevalue, icon16name);
        
        sourceIcon96.setFileName(icon96name);
        sourceIcon64.setFileName(icon64name);
        sourceIcon16.setFileName(icon16name);
        
        sourcefilepath96 = sourceIcon96.getFilePath();
        sourcefilepath64 = sourceIcon64.getFilePath();
        sourcefilepath16 = sourceIcon16.getFilePath();
        
        File sourceFile96 = new File(sourcefilepath96);
        File sourceFile64 = new File(sourcefilepath64);
        File sourceFile16 = new File(sourcefilepath16);
        
        // 目标文件
        String targetFilePath = "../apps/install/" + appId + "/";
        File targetFile96 = new File(targetFilePath, "icon96.png");
        File targetFile64 = new File(targetFilePath, "icon64.png");
        File targetFile16 = new File(targetFilePath, "icon16.png");
        
        try
        {
            // 将图标移动到应用目录，并清除缓存
            if (!"".equals(icon96name) && null != icon96name)
            {
                if (sourceFile96.exists())
                {
                    UtilFile.moveFile(sourceFile96, targetFile96);
                    // After each move, the FastFiles entry for the target path is removed, so the
                    // next read picks up the new icon rather than the cached one.
                    FastFiles.removeFile(targetFilePath + "icon96.png");
                }
            }
            if (!"".equals(icon64name) && null != icon64name)
            {
                if (sourceFile64.exists())
                {
                    UtilFile.moveFile(sourceFile64, targetFile64);
                    FastFiles.removeFile(targetFilePath + "icon64.png");
                }
            }
            if (!"".equals(icon16name) && null != icon16name)
            {
                if (sourceFile16.exists())
                {
                    UtilFile.moveFile(sourceFile16, targetFile16);
                    FastFiles.removeFile(targetFilePath + "icon16.png");
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Resolves ../apps/install/ and the id beneath it to canonical files and accepts the id only
     * when the app folder's direct parent is the install directory. "crm" passes. "../crm" and
     * "a/b" fail, because their parents are the apps directory and install/a. A null id or an I/O
     * error also returns false.
     */
    private boolean isInstallAppPath(String appId)
    {
        if (appId == null)
        {
            return false;
        }
        try
        {
            File installDir = new File("../apps/install/").getCanonicalFile();
            File appDir = new File(installDir, appId).getCanonicalFile();
            return installDir.equals(appDir.getParentFile());
        }
        catch (IOException e)
        {
            return false;
        }
    }

    /**
     * Saves the app's configuration through AMCUtil.saveApp, then moves any uploaded icons named
     * in the same JSON.
     */
    public String saveApplicationDevelopConfig(String appId, String json)
    {
        json = JavascriptEscape.unescape(json);
        // The posted text is unescaped first, then every raw newline anywhere in it becomes "<br>"
        // before parsing. An empty result is parsed as "{}".
        json = json.replaceAll("\n", "<br>");
        JSONObject elements = new JSONObject();
        if (json.equals(""))
        {
            json = "{}";
        }
        elements = JSONArray.parseObject(json);
        ResponseObject ro = AMCUtil.saveApp(getContext(), appId, elements);
        
        // A missing osFolderType reads as 0, which moveIcon treats as a web app.
        int osFolderType = elements.getIntValue("osFolderType");
        
        String icon96name = UtilJson.optString(elements, "icon96name");
        String icon64name = UtilJson.optString(elements, "icon64name");
        String icon16name = UtilJson.optString(elements, "icon16name");
        
        // Icons move only when the save succeeded, so a rejected save leaves the uploads in the
        // temporary area.
        if (ro.isOk())
        {
            moveIcon(appId, osFolderType, icon96name, icon64name, icon16name);
        }
        return ro.toString();
    }
    
    /**
     * 应用分发窗口，获取打包过程百分比
     */
    public String applicationDevelopMakeAppPercent(String appId)
    {
        ResponseObject ro = ResponseObject.newOkResponse();
        int percent = 0;
        if (AppDist.percentMap.get(appId) != null)
        {
            percent = AppDist.percentMap.get(appId);
        }
        else
        {
            percent = 0;
        }
        JSONObject json = new JSONObject();
        json.put("percent", percent);
        ro.setData(json);
        return ro.toDataString();
    }
    
    /**
     * Packages the app with AppDist.makeApp and returns its download link. AppContainerException
     * turns the reply into an error carrying the exception message, and data.status is "fail".
     */
    public String applicationDevelopMakeApp(String appId)
    {
        ResponseObject ro = ResponseObject.newOkResponse();
        
        JSONObject json = new JSONObject();
        
        AppContext constext = AppsAPIManager.getInstance().getAppContext(appId);
        try
        {
            String destPath = AppDist.makeApp(constext);
            String appDestPath = getAppUrl(appId, destPath);
            
            json.put("status", "ok");
            json.put("appURL", appDestPath);
            ro.ok();
        }
        catch (AppContainerException e)
        {
            json.put("status", "fail");
            json.put("info", e.getMessage());
            ro.err(e.getMessage());
            e.printStackTrace();
        }
        ro.setData(json);
        return ro.toString();
    }
    
    /**
     * The link is built from the app id alone, as the "<appId>.app" file under the app's distFile
     * area. The path passed in does not affect the result.
     */
    private String getAppUrl(String appId, String sourceFilePath)
    {
        DCContext dc = new DCContext(getContext(), DCProfileManager.getDCProfile("_bpm.platform", "!appresource"), appId, "distFile", appId, appId + ".app");
        
        String downloadLink = dc.getDownloadURL();
        return downloadLink;
    }
    
    /**
     * 获取部署树
     */
    public String getTreeJson(String appId, String type, String pid)
    {
        JSONArray jsonArray = new JSONArray();
        if (UtilString.isEmpty(appId) || !isInstallAppPath(appId))
        {
            return jsonArray.toString();
        }
        File appConfigFile = new File("../apps/install/" + appId + "/" + "manifest.xml");
        
        List<DeploymentDirectory> deploymentList = null;
        List<DeploymentSystem> systemList = null;
        // Both manifest lists may come back null, and each marking loop below checks for that.
        deploymentList = ManifestXML.getInstance().getDeploymentDirectorys(appConfigFile);
        systemList = ManifestXML.getInstance().getDeploymentSystems(appConfigFile);
        String rootName = I18nRes.findValue("_bpm.platform", I18nRes.findValue("_bpm.platform", "部署")) + ">>"
                                                + I18nRes.findValue("_bpm.platform", I18nRes.findValue("_bpm.platform", "功能菜单"));
        
        if (type.equals("root"))
        {
            JSONObject root = new JSONObject();
            // Systems are visited in their configured order index.
            Iterator<NavigationSystemModel> ns = NavigationSystemCache.getCache().iteratorSorted(NavigationSystemCache.SORT_ORDERINDEX);
            while (ns.hasNext())
            {
                NavigationSystemModel navigationSystemModel = ns.next();
                String navigationSystemModelAppId = navigationSystemModel.getAppId();
                boolean isManager = AMCAPIManager.isManagementApp(navigationSystemModelAppId, getContext().getUID());
                List<NavigationDirectoryModel> dirs = NavigationDirectoryCache.getListOfSystem(navigationSystemModel.getId());
                
                // A system that holds menus of other apps, or has no directories, is treated as
                // manageable even when the user does not manage its owning app.
                boolean isHas = isHasOtherAppOfDirectory(dirs, navigationSystemModelAppId);
                if (isHas)
                {
                    isManager = true;
                }
                
                // This reduces to: the system has no owning app, or isManager is true.
                if (navigationSystemModelAppId.equals("") || (isManager && !navigationSystemModelAppId.equals("")))
                {
                    // One fixed system id is never listed. continue also skips that system's
                    // directories and functions, as does failing hasSystemRight. A system that
                    // fails only the manager test still has its directories examined below.
                    if ("obj_ed721d4f4b5e468caa6fb5e0438c9918".equals(navigationSystemModel.getId()))
                    {
                        continue;
                    }
                    
                    if (hasSystemRight(navigationSystemModel.getId()) == false)
                        continue;
                    
                    JSONObject attributes = new JSONObject();
                    attributes.put("isActivity", Boolean.valueOf(navigationSystemModel.isActivity()));
                    attributes.put("orderIndex", navigationSystemModel.getOrderIndex());
                    
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("id", "s_" + navigationSystemModel.getId());
                    jsonObject.put("name", navigationSystemModel.getNameI18N());
                    
                    // One fixed system id is marked not draggable. Every other system can be
                    // dragged.
                    if ("obj_007801f265cbfd38310eb1acdd53dc02".equals(navigationSystemModel.getId()))
                    {
                        jsonObject.put("allowDrag", Boolean.valueOf(false));
                    }
                    else
                    {
                        jsonObject.put("allowDrag", Boolean.valueOf(true));
                    }
                    
                    jsonObject.put("open", Boolean.valueOf(false));
                    jsonObject.put("iconCls", "nav-system");
                    jsonObject.put("disabled", Boolean.valueOf(!navigationSystemModel.isActivity()));
                    jsonObject.put("attributes", attributes);
                
                    // A system is checked when the manifest's deployment systems contain its id.
                    // Nodes not found there get no checked key.
                    if (systemList != null)
                    {
                        for (DeploymentSystem system : systemList)
                        {
                            if (navigationSystemModel.getId().equals(system.getId()))
                            {
                                jsonObject.put("checked", Boolean.valueOf(true));
                                break;
                            }
                        }
                    }
                    jsonArray.add(jsonObject);
                }
                List<NavigationDirectoryModel> nd = NavigationDirectoryCache.getListOfSystem(navigationSystemModel.getId());
                for (int d = 0; d < nd.size(); d++)
                {
                    NavigationDirectoryModel navigationDirectoryModel = nd.get(d);
                    String dappId = navigationDirectoryModel.getAppId();
                    boolean disManager = AMCAPIManager.isManagementApp(dappId, getContext().getUID());
                    List<NavigationFunctionModel> functions = NavigationFunctionCache.getListOfDirectory(navigationDirectoryModel.getId());
                    
                    boolean disHas = isHasOtherAppOfFunction(functions, dappId);
                    if (disHas)
                    {
                        disManager = true;
                    }
                    // Directories follow the same rule as systems: no owning app, or the user
                    // manages it, or isHasOtherAppOfFunction is true for its functions.
                    if (dappId.equals("") || (disManager && !dappId.equals("")))
                    {
                        JSONObject attributes = new JSONObject();
                        attributes.put("isActivity", Boolean.valueOf(navigationSystemModel.isActivity() && navigationDirectoryModel.isActivity()));
                        attributes.put("orderIndex", navigationDirectoryModel.getOrderIndex());
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("id", "d_" + navigationDirectoryModel.getId());
                        jsonObject.put("pid", "s_" + navigationSystemModel.getId());
                        jsonObject.put("name", navigationDirectoryModel.getNameI18N());
                        jsonObject.put("allowDrag", Boolean.valueOf(true));
                        jsonObject.put("open", Boolean.valueOf(false));
                        jsonObject.put("iconCls", "nav-directory");
                        // A directory is disabled when it or its system is inactive. isActivity
                        // holds the opposite of that test.
                        jsonObject.put("disabled", Boolean.valueOf(!navigationSystemModel.isActivity() || !navigationDirectoryModel.isActivity()));
                        jsonObject.put("attributes", attributes);

                        if (deploymentList != null)
                        {
                            for (DeploymentDirectory deployment : deploymentList)
                            {
                                if (navigationDirectoryModel.getId().equals(deployment.getId()))
                                {
                                    jsonObject.put("checked", Boolean.valueOf(true));
                                    break;
                                }
                            }
                        }
                        jsonArray.add(jsonObject);
                    }
                    List<NavigationFunctionModel> nf = NavigationFunctionCache.getListOfDirectory(navigationDirectoryModel.getId());
                    for (int i = 0; i < nf.size(); i++)
                    {
                        NavigationFunctionModel navigationFunctionModel = nf.get(i);
                        
                        String fappId = navigationFunctionModel.getAppId();
                        boolean isManagerFunction = AMCAPIManager.isManagementApp(fappId, getContext().getUID());
                        
                        // Functions are listed when they have no owning app or the user manages
                        // their app. No check for functions of other apps applies at this level.
                        if (fappId.equals("") || (isManagerFunction && !fappId.equals("")))
                        {
                            // bool is true for a function owned by some other app. Such a function
                            // gets "(<appId>)" appended to its name and is disabled, so it cannot
                            // be ticked for this app.
                            Boolean bool = !"".equals(navigationFunctionModel.getAppId()) && !appId.equals(navigationFunctionModel.getAppId()) ? true : false;
                            String name = navigationFunctionModel.getNameI18N();
                            if (bool)
                            {
                                name = name + "(" + navigationFunctionModel.getAppId() + ")";
                            }
                            JSONObject attributes = new JSONObject();
                            attributes.put("isActivity", Boolean.valueOf(navigationSystemModel.isActivity() && navigationDirectoryModel.isActivity() && navigationFunctionModel.isActivity()));
                            attributes.put("orderIndex", navigationFunctionModel.getOrderIndex());
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("id", "f_" + navigationFunctionModel.getId());
                            jsonObject.put("pid", "d_" + navigationDirectoryModel.getId());
                            jsonObject.put("name", name);
                            jsonObject.put("allowDrag", Boolean.valueOf(true));
                            jsonObject.put("iconCls", "nav-function");
                            jsonObject.put("disabled", Boolean.valueOf(!navigationSystemModel.isActivity() || !navigationDirectoryModel.isActivity() || !navigationFunctionModel.isActivity() ||bool));
                            jsonObject.put("attributes", attributes);
                            jsonObject.put("leaf", Boolean.valueOf(true));
                            // Function check state comes from ownership, not from the manifest: a
                            // function is checked exactly when its app id equals appId.
                            jsonObject.put("checked",  appId.equals(fappId) ? true : false);
                            jsonArray.add(jsonObject);
                        }
                    }
                }
            }
        }
        return jsonArray.toString();
    }

    /**
     * Returns true at the first directory whose trimmed app id differs from appId, or whose
     * functions make isHasOtherAppOfFunction true, including a directory with no functions. An
     * empty list is also true. Example: one crm directory holding functions of crm and hr gives
     * true; only crm directories with only crm functions give false.
     */
    public boolean isHasOtherAppOfDirectory(List<NavigationDirectoryModel> dirs, String appId)
    {
        boolean isHas = false;
        for (NavigationDirectoryModel navigationDirectoryModel : dirs)
        {
            if (!navigationDirectoryModel.getAppId().trim().equals(appId))
            {
                isHas = true;
                break;
            }
            List<NavigationFunctionModel> functions = NavigationFunctionCache.getListOfDirectory(navigationDirectoryModel.getId());
            isHas = isHasOtherAppOfFunction(functions, appId);
            if (isHas)
            {
                isHas = true;
                break;
            }
        }
        if (dirs.size() == 0)
        {
            isHas = true;
        }
        return isHas;
    }
    
    /**
     * True when any function belongs to an app other than appId, or when the list is empty. For
     * example, functions of [crm, crm] checked against crm give false, and [crm, hr] give true.
     */
    public boolean isHasOtherAppOfFunction(List<NavigationFunctionModel> functions, String appId)
    {
        boolean isHas = false;
        for (NavigationFunctionModel navigationFunctionModel : functions)
        {
            if (!navigationFunctionModel.getAppId().equals(appId))
            {
                isHas = true;
                break;
            }
        }
        if (functions.size() == 0)
        {
            isHas = true;
        }
        return isHas;
    }
    
    /**
     * Returns the editing rows for one deployment node, found by id prefix in the app's manifest.
     * isNew "1" with a non-empty id skips the manifest entirely and returns a blank form from
     * createDeploy.
     */
    public String getDeloyHtml(String appId, String id, String pid, String isNew)
    {
        if (!id.equals("") && isNew.equals("1"))
        {
            return createDeploy(id, true, appId, pid);
        }
        StringBuilder html = new StringBuilder();
        if (!isInstallAppPath(appId))
        {
            return html.toString();
        }
        File appConfigFile = new File("../apps/install/" + appId + "/" + "manifest.xml");
        // Node ids have the form "<manifestId>-<kind...>", and the part before the first dash is
        // the manifest id. For example, "m1-deploymentSystem" looks up system m1. The matches are
        // case-sensitive substring tests.
        if (id.indexOf("deploymentSystem") > -1)
        {
            UtilString idString = new UtilString(id);
            ArrayList idParts = (ArrayList) idString.split("\\-");
            String mpid = (String) idParts.get(0);
            DeploymentSystem system = ManifestXML.getInstance().getDeploymentSystemById(appConfigFile, mpid);
            html.append(getDeployment(system, false, appId, id, pid));
        }
        else if (id.indexOf("deploymentDirectorys") > -1)
        {
            // A directory node is read only when its parent is a deployment system. The directory
            // is looked up by its own id within that system's id.
            if (pid.indexOf("deploymentSystem") > -1)
            {
                UtilString pidString = new UtilString(pid);
                ArrayList pidParts = (ArrayList) pidString.split("\\-");
                String mpid = (String) pidParts.get(0);
                UtilString idString = new UtilString(id);
                ArrayList idParts = (ArrayList) idString.split("\\-");
                String myId = (String) idParts.get(0);
                DeploymentDirectory deploymentDirectory = ManifestXML.getInstance().getDeploymentDirectorysById(appConfigFile, myId, mpid);
                html.append(getDeployment(deploymentDirectory, false, appId, id, pid));
            }
        }
        else if (id.indexOf("deploymentFunctions") > -1)
        {
            // A function under a deployment directory is looked up within that directory. A
            // function whose parent id contains "system" is looked up by its own id alone. Any
            // other parent returns "".
            if (pid.indexOf("deploymentDirectorys") > -1)
            {
                UtilString pidString = new UtilString(pid);
                ArrayList pidParts = (ArrayList) pidString.split("\\-");
                
                UtilString idString = new UtilString(id);
                ArrayList idParts = (ArrayList) idString.split("\\-");
                
                String deploymentDirectoryId = (String) pidParts.get(0);
                String myId = (String) idParts.get(0);
                
                DeploymentFunction deploymentFunction = ManifestXML.getInstance().getDeploymentFunctionById(appConfigFile, myId, deploymentDirectoryId);
                html.append(getDeployment(deploymentFunction, false, appId, id, pid));
            }
            else if (pid.indexOf("system") > -1)
            {
                UtilString idString = new UtilString(id);
                ArrayList idParts = (ArrayList) idString.split("\\-");
                String myId = (String) idParts.get(0);
                DeploymentFunction deploymentFunction = ManifestXML.getInstance().getDeploymentFunctionById(appConfigFile, myId);
                html.append(getDeployment(deploymentFunction, false, appId, id, pid));
            }
        }
        return html.toString();
    }
    
    /**
     * Maps a parent node type to a tree rank and a parent id. For example, "m1-deploymentSystem"
     * gives pid "m1" and rank "2". "deploymentSystem" does not contain lowercase "system", so each
     * branch is reached only by its own kind. An empty type returns "".
     */
    public String getDeloyTreeByParentType(String parentType, String tid, String formType)
    {
        StringBuilder tree = new StringBuilder();
        if (!parentType.equals(""))
        {
            String pid = "";
            if (parentType.indexOf("-") > -1)
            {
                pid = parentType.split("-")[0];
            }
            if (parentType.indexOf("system") > -1)
            {
                tree.append(getDeployJSON(tid, "1", pid, formType));
            }
            else if (parentType.indexOf("deploymentSystem") > -1)
            {
                tree.append(getDeployJSON(tid, "2", pid, formType));
            }
            else if (parentType.indexOf("deploymentDirectorys") > -1)
            {
                tree.append(getDeployJSON(tid, "3", pid, formType));
            }
        }
        return tree.toString();
    }
    
    /**
     * Returns one level of the navigation tree per call, chosen by tid: "root" gives the root node
     * plus the systems, "s_<id>" gives that system's directories, and "d_<id>" gives that
     * directory's functions. Items without an owning app are checked as platform items for
     * management rights.
     */
    public String getDeployJSON(String tid, String rank, String pid, String formType)
    {
        JSONArray jsonArray = new JSONArray();
        
        if (tid != null && tid.equals("root"))
        {
            // root node
            JSONObject root = new JSONObject();
            root.put("id", "root");
            root.put("name", I18nRes.findValue("_bpm.platform", I18nRes.findValue("_bpm.platform", "菜单结构")));
            root.put("open", Boolean.valueOf(true));
            root.put("iconCls", "tree_root");
            jsonArray.add(root);
            Iterator<NavigationSystemModel> ns = NavigationSystemCache.getCache().iterator();
            while (ns.hasNext())
            {
                JSONObject node = new JSONObject();
                NavigationSystemModel navigationSystemModel = ns.next();
                String appId = navigationSystemModel.getAppId();
                if (appId.equals(""))
                {
                    appId = "_bpm.platform";
                }

                // A system is listed only if the user manages its app, it is not the one fixed
                // excluded id, and hasSystemRight allows it.
                if (AMCAPIManager.isManagementApp(appId, getContext().getUID()) && !navigationSystemModel.getId().equals("obj_ed721d4f4b5e468caa6fb5e0438c9918") && hasSystemRight(navigationSystemModel.getId()))
                {
                    // A non-empty formType lists every allowed system. Otherwise, a non-empty pid
                    // narrows the list to the one system with that id.
                    if (!formType.equals("") || pid.equals("") || navigationSystemModel.getId().equals(pid))
                    {
                        node.put("id", "s_" + navigationSystemModel.getId());
                        node.put("pid", "root");
                        // rank is compared by reference to the literals, so "open" is set false
                        // unless the same literal "1" was passed in, as getDeloyTreeByParentType
                        // does.
                        if (rank != "1")
                        {
                            node.put("open", Boolean.valueOf(false));
                        }
                        
                        node.put("disabled", Boolean.valueOf(!navigationSystemModel.isActivity()));
                        JSONObject attr = new JSONObject();
                        attr.put("isActivity", Boolean.valueOf(navigationSystemModel.isActivity()));
                        attr.put("orderIndex", navigationSystemModel.getOrderIndex());
                        node.put("attributes", attr);
                        node.put("iconCls", "nav-system");
                        node.put("name", NavigationUtil.getLangName(getContext().getLanguage(), navigationSystemModel.getSystemName()));
                        JSONObject data = new JSONObject();
                        data.put("uuid", navigationSystemModel.getId());
                        data.put("icon16", navigationSystemModel.getIcon16());
                        data.put("icon64", navigationSystemModel.getIcon64());
                        data.put("icon96", navigationSystemModel.getIcon96());
                        data.put("url", navigationSystemModel.getLinkUrl());
                        data.put("target", navigationSystemModel.getLinkTarget());
                        data.put("appId", navigationSystemModel.getAppId().equals("") ? "_bpm.platform" : navigationSystemModel.getAppId());
                        node.put("data", data);
                        jsonArray.add(node);
                    }
                }
            }
        }
        else if (tid.startsWith("s_"))
        {
            // directory node
            List<NavigationDirectoryModel> nd = NavigationDirectoryCache.getListOfSystem(tid.substring(2));
            NavigationSystemModel navigationSystemModel = NavigationSystemCache.getModel(tid.substring(2));
            for (int d = 0; d < nd.size(); d++)
            {
                NavigationDirectoryModel navigationDirectoryModel = nd.get(d);
                String appId = navigationDirectoryModel.getAppId();
                if (appId.equals(""))
                {
                    appId = "_bpm.platform";
                }
                if (AMCAPIManager.isManagementApp(appId, getContext().getUID()))
                {
                    JSONObject node = new JSONObject();
                    JSONObject attr = new JSONObject();
                    node.put("id", "d_" + navigationDirectoryModel.getId());
                    node.put("name", NavigationUtil.getLangName(getContext().getLanguage(), navigationDirectoryModel.getDirectoryName()));
                    node.put("pid", tid);
                    if (rank != "2")
                    {
                        node.put("open", Boolean.valueOf(false));
                    }
                    
                    node.put("disabled", Boolean.valueOf(!navigationSystemModel.isActivity() || !navigationDirectoryModel.isActivity()));
                    attr.put("isActivity", Boolean.valueOf(navigationSystemModel.isActivity() && navigationDirectoryModel.isActivity()));
                    attr.put("orderIndex", navigationDirectoryModel.getOrderIndex());
                    node.put("attributes", attr);
                    node.put("iconCls", "nav-directory");
                    JSONObject data = new JSONObject();
                    data.put("uuid", navigationDirectoryModel.getId());
                    data.put("icon16", navigationDirectoryModel.getIcon16());
                    data.put("icon64", navigationDirectoryModel.getIcon64());
                    data.put("icon96", navigationDirectoryModel.getIcon96());
                    data.put("url", navigationDirectoryModel.getLinkUrl());
                    data.put("target", navigationDirectoryModel.getLinkTarget());
                    data.put("appId", navigationDirectoryModel.getAppId().equals("") ? "_bpm.platform" : navigationDirectoryModel.getAppId());
                    node.put("data", data);
                    jsonArray.add(node);
                }
            }
        }
        else if (tid.startsWith("d_"))
        {
            // function node
            List<NavigationFunctionModel> nf = NavigationFunctionCache.getListOfDirectory(tid.substring(2));
            NavigationDirectoryModel navigationDirectoryModel = NavigationDirectoryCache.getModel(tid.substring(2));
            // The directory's own system is looked up so that function nodes can be disabled when
            // any of the three levels is inactive.
            NavigationSystemModel navigationSystemModel = NavigationSystemCache.getModel(navigationDirectoryModel.getSystemId());
            for (int i = 0; i < nf.size(); i++)
            {
                NavigationFunctionModel navigationFunctionModel = nf.get(i);
                String appId = navigationFunctionModel.getAppId();
                if (appId.equals(""))
                {
                    appId = "_bpm.platform";
                }
                if (AMCAPIManager.isManagementApp(appId, getContext().getUID()))
                {
                    JSONObject attr = new JSONObject();
                    
                    JSONObject node = new JSONObject();
                    node.put("id", "f_" + navigationFunctionModel.getId());
                    node.put("name", NavigationUtil.getLangName(getContext().getLanguage(), navigationFunctionModel.getFunctionName()));
                    node.put("pid", tid);
                    node.put("disabled", Boolean.valueOf(!navigationSystemModel.isActivity() || !navigationDirectoryModel.isActivity() || !navigationFunctionModel.isActivity()));
                    
                    attr.put("isActivity", Boolean.valueOf(navigationSystemModel.isActivity() && navigationDirectoryModel.isActivity() && navigationFunctionModel.isActivity()));
                    attr.put("orderIndex", navigationFunctionModel.getOrderIndex());
                    node.put("attributes", attr);
                    node.put("iconCls", "nav-function");
                    JSONObject data = new JSONObject();
                    data.put("uuid", navigationFunctionModel.getId());
                    data.put("icon16", navigationFunctionModel.getIcon16());
                    data.put("icon64", navigationFunctionModel.getIcon64());
                    data.put("icon96", navigationFunctionModel.getIcon96());
                    data.put("url", navigationFunctionModel.getLinkUrl());
                    data.put("target", navigationFunctionModel.getLinkTarget());
                    data.put("appId", navigationFunctionModel.getAppId().equals("") ? "_bpm.platform" : navigationFunctionModel.getAppId());
                    node.put("data", data);
                    jsonArray.add(node);
                }
            }
        }
        return jsonArray.toString();
    }
    
    /**
     * Super masters always pass. Everyone else needs the navigation manager permission on this
     * system from the access-control API.
     */
    private boolean hasSystemRight(String sysId)
    {
        if (GradeSecurityUtil.isSuperMaster(getContext().getUID()) == false && AccessControlAPI.getInstance().havingPermission(getContext(), NavACCM.resourceType, sysId, NavACCM.MANAGER.getType()) == false)
        {
            return false;
        }
        return true;
    }
    
    /**
     * Builds the form rows for one navigation item: type selector, source, ID, name, three icons,
     * target, URL and notifier. A null template yields a blank form. The fields are disabled when
     * getNavIsRead says another app owns the item.
     */
    public String getDeployment(NavTpl na, boolean isShow, String appId, String deployId, String pid)
    {
        boolean isRead = getNavIsRead(na, appId);
        String disabled = "";
        if (isRead)
        {
            disabled = "disabled='" + (isRead ? "disabled" : "") + "'";
        }
        StringBuilder html = new StringBuilder();
        String name = "";
        String rootPath = "../apps/" + appId + "/img/";
        String root64Path = "../apps/" + appId + "/img/";
        String root96Path = "../apps/" + appId + "/img/";
        String img16 = "";
        String img64 = "";
        String img96 = "";
        String target = "";
        String url = "";
        String id = "";
        String idDisplay = "none";
        String display = "none";
        String nameAndUrlDisplay = "none";
        String isShowDeployType = "1";
        String notifier = "";
        if (na != null)
        {
            id = na.getId();
            name = na.getName();
            // A stored icon path is split at its last slash into a folder prefix and a file name.
            // For example, "../apps/crm/img/a.png" gives the prefix "../apps/crm/img/" and the
            // file "a.png". Empty icons keep the default ../apps/<appId>/img/ prefix.
            img16 = na.getIcon16(appId);
            if (!img16.equals(""))
            {
                rootPath = img16.substring(0, img16.lastIndexOf("/") + 1);
            }
            if (img16.indexOf("/") > -1)
            {
                img16 = img16.substring(img16.lastIndexOf("/") + 1, img16.length());
            }
            
            img64 = na.getIcon64(appId);
            if (!img64.equals(""))
            {
                root64Path = img64.substring(0, img64.lastIndexOf("/") + 1);
            }
            if (img64.indexOf("/") > -1)
            {
                img64 = img64.substring(img64.lastIndexOf("/") + 1, img64.length());
            }
            
            img96 = na.getIcon96(appId);
            if (!img96.equals(""))
            {
                root96Path = img96.substring(0, img96.lastIndexOf("/") + 1);
            }
            if (img96.indexOf("/") > -1)
            {
                img96 = img96.substring(img96.lastIndexOf("/") + 1, img96.length());
            }
            notifier = na.getNotifier();
            target = na.getTarget();
            url = na.getUrl();
            isShowDeployType = na.getDeployType();
        }
        // Any deployId other than "system" forces the combined-menu type "2". With type "1" the
        // name and URL rows show; with type "2" the source row shows too.
        if (!deployId.equals("system"))
        {
            isShowDeployType = "2";
        }
        if (isShowDeployType.equals("1"))
        {
            nameAndUrlDisplay = "";
        }
        if (isShowDeployType.equals("2"))
        {
            display = "";
            nameAndUrlDisplay = "";
        }
        // Empty icon names fall back to icon16.png, icon64.png and icon96.png under the chosen
        // prefix.
        if (img16.equals(""))
        {
            img16 = "icon16.png";
        }
        if (img64.equals(""))
        {
            img64 = "icon64.png";
        }
        if (img96.equals(""))
        {
            img96 = "icon96.png";
        }
        
        // The type row is visible only for the "system" node. The source row always offers
        // "custom", and adds "from local reference" as below.
        if (isShow)
        {
            String dis = "none";
            if (deployId.equals("system"))
            {
                dis = "";
            }
            
            html.append("<tr nowrap='nowrap' style='display:" + dis + "'>");
            html.append("<td class='awsui-ux-title'  width=15%>").append(I18nRes.findValue("_bpm.platform", "类型")).append("</td><td>");
            html.append("<select class='awsui-select hasCustomSelect' id='deployUrlType' name='deployUrlType' onchange='AppDevelopConfigApp.changeDeployType(\"").append(appId).append("\");'>");
            if (isShowDeployType.equals("0"))
            {
                html.append("<!--<option value=0 selected>无需部署</option>-->");
                html.append("<option value=1>").append(I18nRes.findValue("_bpm.platform", "单一的功能菜单")).append("</option>");
                html.append("<option value=2>").append(I18nRes.findValue("_bpm.platform", "组合的功能菜单")).append("</option>");
            }
            else if (isShowDeployType.equals("1"))
            {
                html.append("<!--<option value=0 selected>无需部署</option>-->");
                html.append("<option value=1 selected>").append(I18nRes.findValue("_bpm.platform", "单一的功能菜单")).append("</option>");
                html.append("<option value=2>").append(I18nRes.findValue("_bpm.platform", "组合的功能菜单")).append("</option>");
            }
            else if (isShowDeployType.equals("2"))
            {
                html.append("<!--<option value=0 selected>无需部署</option>-->");
                html.append("<option value=1>").append(I18nRes.findValue("_bpm.platform", "单一的功能菜单")).append("</option>");
                html.append("<option value=2 selected>").append(I18nRes.findValue("_bpm.platform", "组合的功能菜单")).append("</option>");
            }
            html.append("</select>");
            html.append("</tr>");
            html.append("<tr nowrap='nowrap' id='idGenerationTr' style='display:" + display + ";'>");
            html.append("<td class='awsui-ux-title' >").append(I18nRes.findValue("_bpm.platform", "来源")).append("</td><td>");
            html.append("<select  id='idGeneration' class='awsui-select' name='idGeneration' onchange='changeOpt();'>");
            html.append("<option value=0>").append(I18nRes.findValue("_bpm.platform", "自定义")).append("</option>");
            
            String systemId = "";
            int source = 0;
            File appConfigFile = new File("../apps/install/" + appId + "/" + "manifest.xml");
            // The system id is the text before "-deploymentSystem". For example,
            // "m1-deploymentSystem" has the marker at index 3, so substring(0, 2) gives "m1". The
            // manifest is read only when appId passes isInstallAppPath.
            if (deployId.indexOf("deploymentSystem") > -1 && isInstallAppPath(appId))
            {
                systemId = deployId.substring(0, deployId.indexOf("deploymentSystem") - 1);
                DeploymentSystem nav = DeployUtil.getDeploymentSystemById(appConfigFile, systemId);
                source = nav.getSource();
            }
            // The local-reference option appears when the manifest system's source is 1, or when
            // editing the "system" node itself.
            if (source == 1 || deployId.equals("system"))
            {
                html.append("<option value=1>").append(I18nRes.findValue("_bpm.platform", "从本地引用")).append("</option>");
            }
            html.append("</select>");
            html.append("</tr>");
        }
        // The ID row is always rendered hidden, and its input is always disabled. The id travels
        // in the hidden menuId field at the end.
        html.append("<tr nowrap='nowrap' id='deployIdtr' style='display:" + idDisplay + ";'>");
        html.append("<td  class='awsui-ux-title' >ID</td><td nowrap='nowrap'>");
        html.append("<input class='awsui-textbox'   type='text' id='deployId' name='deployId'   disabled='disabled'    value='").append(id).append("'/>&nbsp;&nbsp;");
        html.append("</td>");
        html.append("</tr>");
        html.append("<tr  nowrap='nowrap' id='deployNameTr' >");
        html.append("<td for='deployName'  class='awsui-ux-title'>").append(I18nRes.findValue("_bpm.platform", "名称")).append("</td><td nowrap='nowrap'>").toString();
        html.append("<span class='required'><input type='text' style='width: 353px;'  id='deployName' ").append(disabled).append(" name='deployName' class='awsui-textbox' value='")
                            .append(JavascriptEscape.unescape(name)).append("'/></span>");
        html.append("&nbsp;&nbsp;");
        html.append("<span  id='searchBtn' onclick='AppDevelopConfigApp.serachDeployUUId();return false;' style='display:none;vertical-align: bottom;padding: 4px 5px;'>")
                            .append("<button style='padding:4px 12px;' type='button' class='awsui-btn'>").append(I18nRes.findValue("_bpm.platform", "查询")).append("</button></span>");
        html.append("</tr>");
        html.append("<tr nowrap='nowrap' id='smailPicTr' > ");
        html.append("<td   class='awsui-ux-title' nowrap='nowrap'>").append(I18nRes.findValue("_bpm.platform", "小图标")).append("(16x16)</td><td nowrap='nowrap'>");
        html.append("<span id='smailPicSpan'  style='width:43%'>").append(rootPath).append("</span>");
        html.append("<input type='text' style='width:20%' ").append(disabled).append("   onkeyup='AppDevelopConfigApp.lookUp(\"smailPic\");return false;'");// 查看图片
        html.append("   value='").append(img16).append("' name='smailPic'   id='smailPic'").append(" class='awsui-textbox' />");
        html.append("<img id='img_smailPic' width='16'   ").append(" height='16' src='").append(rootPath).append(img16).append("'>");
        html.append("</td>");
        html.append("</tr>");
        
        html.append("<tr nowrap='nowrap' id='bigPicTr'  >");
        html.append("<td  class='awsui-ux-title' nowrap='nowrap'>").append(I18nRes.findValue("_bpm.platform", "中图标")).append("(64x64)</td><td nowrap='nowrap'>");
        html.append("<span id='bigPicSpan' style='width:100%'>").append(root64Path).append("</span>");
        html.append("<input class='awsui-textbox'  ").append(disabled).append("     style='width:20%' ");// 查看图片
        html.append("  onkeyup='AppDevelopConfigApp.lookUp(\"bigPic\");return false;' type='text' value='").append(img64).append("' ");
        html.append("name='bigPic'   id='bigPic'  />");
        html.append("<img width='16' id='img_bigPic' style='vertical-align: bottom;' height='16'   src='").append(root64Path).append(img64).append("'>");
        html.append("</td>");
        html.append("</tr>");
        
        html.append("<tr nowrap='nowrap' id='tbigPicTr'  >");
        html.append("<td  class='awsui-ux-title' nowrap='nowrap'>").append(I18nRes.findValue("_bpm.platform", "大图标")).append("(96x96)</td><td nowrap='nowrap'>");
        html.append("<span id='tbigPicSpan' style='width:100%'>").append(root96Path).append("</span>");
        html.append("<input class='awsui-textbox' ").append(disabled).append("    style='width:20%' ");// 查看图片
        html.append("  onkeyup='AppDevelopConfigApp.lookUp(\"tbigPic\");return false;' type='text' value='").append(img96).append("' ");
        html.append("name='tbigPic'   id='tbigPic'  />");
        html.append("<img width='16' id='img_tbigPic' style='vertical-align: bottom;' height='16'  src='").append(root96Path).append(img96).append("'>");
        html.append("</td>");
        html.append("</tr>");
        
        html.append("<tr nowrap='nowrap' id='targetTr' >");
        html.append("<td  for='target' class='awsui-ux-title' >").append(I18nRes.findValue("_bpm.platform", "目标")).append("</td><td>");
        StringBuilder select = new StringBuilder();
        select.append("<select class='awsui-select'   name='target' style='height:25px;'   id='target'" + "   " + disabled + " >");
        if (target.equals("mainFrame"))
        {
            select.append("<option value='mainFrame' selected=selected >mainFrame</option>");
        }
        else
        {
            select.append("<option value='mainFrame'>mainFrame</option>");
        }
        if (target.equals("_blank"))
        {
            select.append("<option value='_blank' selected=selected >_blank</option>");
        }
        else
        {
            select.append("<option value='_blank' >_blank</option>");
        }
        select.append("</select>");
        html.append(select);
        html.append("</td>");
        html.append("<tr nowrap='nowrap' id='urlTr' >");
        html.append("<td for='url' class='awsui-ux-title' >URL</td><td td nowrap='nowrap'>");
        String requiredStart = "<span  class='required'>";
        String requiredEnd = "</span>";
        // An empty URL is shown as "/".
        if (url.equals(""))
        {
            url = "/";
        }
        String urlHtml = new StringBuilder("<input class='awsui-textbox' style='width:353px' ").append(disabled).append("   type='text' value='").append(url).append("' name='url'   id='url'  /> ")
                            .append("<a href='#' onclick='parent.AppDevelop.lookUpURL(\"url\");return false;'>").append(I18nRes.findValue("_bpm.platform", "预览")).append("</a>").toString();
        urlHtml = requiredStart + urlHtml + requiredEnd;
        html.append(urlHtml);
        html.append("</td>");
        html.append("</tr>");
        
        html.append("<tr nowrap='nowrap' id='notifierTr' >");
        html.append("<td class='awsui-ux-title' >").append(I18nRes.findValue("_bpm.platform", "信息推送接口")).append("</td><td td nowrap='nowrap'>");
        html.append("<input class='awsui-textbox'  style='width:353px' ").append(disabled).append("   type='text' value='").append(notifier).append("' name='notifier'   id='notifier'  /> ");
        html.append("</td>");
        html.append("</tr>");
        
        html.append("<input type='hidden' id='menuId' name='meneId' value='" + id + "' />");
        html.append("<input type='hidden' id='itemId' name='itemId' value='" + deployId + "' />");
        html.append("<input type='hidden' id='pid' name='pid' value='" + pid + "' />");
        // Outside the isShow layout there is no type selector, so the chosen type is carried in a
        // hidden deployUrlType field instead.
        if (!isShow)
            html.append("<input type='hidden' id='deployUrlType' name='deployUrlType' value='" + isShowDeployType + "' />");
        return html.toString();
    }
    
    /**
     * 是否为只读状态
     */
    public boolean getNavIsRead(NavTpl nav, String appId)
    {
        boolean isRead = false;
        if (nav instanceof DeploymentSystem)
        {
            NavigationSystemModel systemModel = NavigationSystemCache.getModel(nav.getId());
            if (systemModel != null)
            {
                if (!systemModel.getAppId().equals(appId))
                {
                    return !systemModel.getAppId().equals(appId);
                }
            }
        }
        else if (nav instanceof DeploymentDirectory)
        {
            NavigationDirectoryModel directoryModel = NavigationDirectoryCache.getModel(nav.getId());
            if (directoryModel != null)
            {
                if (!directoryModel.getAppId().equals(appId))
                {
                    return !directoryModel.getAppId().equals(appId);
                }
            }
        }
        else if (nav instanceof DeploymentFunction)
        {
            NavigationFunctionModel functionModel = NavigationFunctionCache.getModel(nav.getId());
            if (functionModel != null)
            {
                if (!functionModel.getAppId().equals(appId))
                {
                    return !functionModel.getAppId().equals(appId);
                }
            }
        }
        return isRead;
    }
    
    /**
     * 创建部署
     */
    public String createDeploy(String id, boolean isshow, String appId, String pid)
    {
        return getDeployment(null, isshow, appId, id, pid);
        
    }
    
    /**
     * Merges the tree page with the session id and the formType that getDeployJSON later uses to
     * decide whether to filter systems by pid.
     */
    public String getTreePage(String formType)
    {
        Map<String, Object> macroLibraries = new HashMap<String, Object>();
        macroLibraries.put("sid", getContext().getSessionId());
        macroLibraries.put("formType", formType);
        return HtmlPageTemplate.merge("_bpm.platform", "console.admin.amc.appdevelop.tree.htm", macroLibraries);
    }
    
    /**
     * 移除APP部署链接
     */
    public String delDeploy(String appId, String id, String tagName)
    {
        ResponseObject ro = ResponseObject.newOkResponse();
        JSONObject info = new JSONObject();
        UtilString idString = new UtilString(id);
        // The navigation id is the part of the node id before the first dash. For example,
        // "m1-deploymentSystem" gives "m1".
        ArrayList idParts = (ArrayList) idString.split("-");
        String nid = (String) idParts.get(0);
        // An id that fails the install-folder check ends the call with an error and "delete
        // failed" before the manifest path is built.
        if (!isInstallAppPath(appId))
        {
            info.put("status", "fail");
            ro.err();
            ro.msg(I18nRes.findValue("_bpm.platform", I18nRes.findValue("_bpm.platform", "删除失败")));
            ro.setData(info);
            return ro.toString();
        }
        File appConfigFile = new File("../apps/install/" + appId + "/" + "manifest.xml");
        // For a system, every function of every directory is removed, then the directory, and the
        // system removal call runs once per directory. DeployUtil results are concatenated, and
        // any "-1" in them means failure. A system with no directories makes no cache calls here.
        if (tagName.equals("system"))
        {
            NavigationSystemModel systemModel = NavigationSystemCache.getModel(nid);
            StringBuffer error = new StringBuffer();
            if (systemModel != null)
            {
                List<NavigationDirectoryModel> list = NavigationDirectoryCache.getListOfSystem(systemModel.getId());
                Iterator<NavigationDirectoryModel> it = list.iterator();
                while (it.hasNext())
                {
                    NavigationDirectoryModel dirmodel = it.next();
                    if (dirmodel != null)
                    {
                        List<NavigationFunctionModel> functions = NavigationFunctionCache.getListOfDirectory(dirmodel.getId());
                        Iterator<NavigationFunctionModel> itm = functions.iterator();
                        while (itm.hasNext())
                        {
                            NavigationFunctionModel function = itm.next();
                            error.append(DeployUtil.removeAppFunctionDeployInfo(appId, function));
                        }
                        error.append(DeployUtil.removeAppDirectoryDeployInfo(appId, dirmodel));
                    }
                    error.append(DeployUtil.removeAppSystemDeployInfo(appId, systemModel));
                    // The status is set anew after each directory, so the last directory decides
                    // what the response holds before the manifest step.
                    if (error.indexOf("-1") == -1)
                    {
                        info.put("status", "ok");
                        ro.ok();
                        ro.msg(I18nRes.findValue("_bpm.platform", I18nRes.findValue("_bpm.platform", "删除成功")));
                    }
                    else
                    {
                        info.put("status", "fail");
                        ro.warn();
                        ro.msg(I18nRes.findValue("_bpm.platform", I18nRes.findValue("_bpm.platform", "删除失败")));
                    }
                }
            }
        }
        else if (tagName.equals("directory"))
        {
            NavigationDirectoryModel dirModel = NavigationDirectoryCache.getModel(nid);
            if (dirModel != null)
            {
                List<NavigationFunctionModel> list = NavigationFunctionCache.getListOfDirectory(dirModel.getId());
                Iterator<NavigationFunctionModel> it = list.iterator();
                StringBuffer error = new StringBuffer();
                while (it.hasNext())
                {
                    NavigationFunctionModel model = it.next();
                    error.append(DeployUtil.removeAppFunctionDeployInfo(appId, model));
                }
                error.append(DeployUtil.removeAppDirectoryDeployInfo(appId, dirModel));
                if (error.indexOf("-1") == -1)
                {
                    info.put("status", "ok");
                    ro.ok();
                    ro.msg(I18nRes.findValue("_bpm.platform", I18nRes.findValue("_bpm.platform", "删除成功")));
                }
                else
                {
                    info.put("status", "fail");
                    ro.err();
                    ro.msg(I18nRes.findValue("_bpm.platform", I18nRes.findValue("_bpm.platform", "删除失败")));
                }
            }
        }
        else
        {
            NavigationFunctionModel functionModel = NavigationFunctionCache.getModel(nid);
            if (functionModel != null)
            {
                String error = DeployUtil.removeAppFunctionDeployInfo(appId, functionModel);
                if (error.indexOf("-1") == -1)
                {
                    info.put("status", "ok");
                    ro.ok();
                    ro.msg(I18nRes.findValue("_bpm.platform", I18nRes.findValue("_bpm.platform", "删除成功")));
                }
                else
                {
                    info.put("status", "fail");
                    ro.err();
                    ro.msg(I18nRes.findValue("_bpm.platform", I18nRes.findValue("_bpm.platform", "删除失败")));
                }
            }
        }
        // Whatever the cache cleanup reported, the response is then set from the manifest removal:
        // ok with "menu deleted" if removeElement returns, err with the exception message if it
        // throws.
        try
        {
            ManifestXML.getInstance().removeElement(appConfigFile, nid, tagName);
            info.put("status", "ok");
            info.put("mes", I18nRes.findValue("_bpm.platform", I18nRes.findValue("_bpm.platform", "删除功能菜单成功")));
            ro.ok();
            ro.msg(I18nRes.findValue("_bpm.platform", I18nRes.findValue("_bpm.platform", "删除功能菜单成功")));
        }
        catch (Exception e)
        {
            info.put("status", "error");
            ro.err();
            ro.msg(e.getMessage());
            e.printStackTrace();
        }
        
        ro.setData(info);
        return ro.toString();
    }
    
    /**
     * 获取有权限的已安装应用列表，term非空时只列id或名称含term(不分大小写)的应用
     */
    public String getInstallAppNames(int navIndex, String term)
    {
        ResponseObject.newOkResponse();
        List<AppContext> appContexts = AppsAPIManager.getInstance().getInstalledApps();
        AppsAPIManager.getInstance().sortAppByName(appContexts);
        JSONArray appNames = new JSONArray();
        JSONArray appTopThree = new JSONArray();// 排在列表最前的应用
        JSONObject empty = new JSONObject();
        empty.put("id", "");
        empty.put("text", "");
        empty.put("imgs", "");
        appNames.add(empty);
        for (AppContext appContext : appContexts)
        {
            boolean isRight = AMCAPIManager.isDevelopApp(appContext.getId(), getContext().getUID());
            // 判断权限：有开发权限，或为超级管理员、系统管理员
            if (GradeSecurityUtil.isSuperMaster(getContext().getUID()) || GradeSecurityUtil.isSystemMaster(getContext().getUID()))
            {
                isRight = true;
            }
            if (isRight && (UtilString.isEmpty(term) || appContext.getId().toLowerCase().indexOf(term.toLowerCase()) > -1 || appContext.getName().toLowerCase().indexOf(term.toLowerCase()) > -1))
            {
                JSONObject json = new JSONObject();
                String img = AMCUtil.getAppIconNoClass(appContext.getId());
                String id = appContext.getId();
                json.put("id", id);
                json.put("text", I18nMetadataUtil.findValue(appContext.getId(), "APP_NAME_", appContext.getId(), getContext().getLanguage(), appContext.getName()) + "（" + appContext.getId() + "）");
                json.put("value", appContext.getId());
                json.put("name", I18nMetadataUtil.findValue(appContext.getId(), "APP_NAME_", appContext.getId(), getContext().getLanguage(), appContext.getName()));
                json.put("imgs", img);
                if (appContext.getMobileAppProfile() != null)
                {
                    json.put("apptype", MobileAppsResource.getOsType(appContext.getMobileAppProfile()));
                }
                else
                {
                    json.put("apptype", 0);
                }
                //平台、门户、coe应用排在最前
                if ("_bpm.platform".equals(id) || "_bpm.portal".equals(id) || "_bpm.coe".equals(id))
                {
                    appTopThree.add(json);
                }
                else
                {
                    appNames.add(json);
                }
            }
        }
        // navIndex 4 returns only the blank entry and the unpinned apps, so the distribution view
        // never offers platform, portal or coe. Any other value returns the pinned apps first,
        // then the blank entry and the rest.
        if (navIndex == 4)
        {
            return appNames.toString();
        }
        else
        {
            appTopThree.addAll(appNames);
            return appTopThree.toString();
        }
    }
    
    /**
     * 检查应用是否存在
     */
    public String getAppById(String appId)
    {
        ResponseObject responseObject = ResponseObject.newOkResponse();
        AppContext app = AppsAPIManager.getInstance().getAppContext(appId);
        if (app == null)
        {
            responseObject.warn();
            responseObject.msg(I18nRes.findValue("_bpm.platform", I18nRes.findValue("_bpm.platform", "该App不存在")));
        }
        return responseObject.toString();
    }
    
    /**
     * 用户组件过滤
     */
    public String getUserList(String key)
    {
        JSONArray userJsonArray = new JSONArray();
        List<UserModel> users = UserCache.getActiveList();
        for (int i = 0; i < users.size(); i++)
        {
            UserModel userModel = users.get(i);
            if (userModel.getUID().toLowerCase().indexOf(key.toLowerCase()) > -1 || userModel.getUserName().toLowerCase().indexOf(key.toLowerCase()) > -1)
            {
                JSONObject json = new JSONObject();
                json.put("id", userModel.getUID());
                json.put("label", userModel.getUserName());
                json.put("value", userModel.getUID());
                userJsonArray.add(json);
            }
        }
        return userJsonArray.toString();
    }
    
    /**
     * 获取移动应用编辑数据
     */
    public String getApplicationDevelopConfigByodAppPage(String appId)
    {
        ResponseObject ro = ResponseObject.newOkResponse();
        AppContext appContext = SDK.getAppAPI().getAppContext(appId);
        MobileAppProfile mobile = appContext.getMobileAppProfile();
        if(mobile!=null){
            int osType = MobileAppsResource.getOsType(mobile);
            // prex turns dots into underscores, so app com.x.app gives "com_x_app". It names the
            // hidden input as "<prex>_appproperties".
            String prex = appContext.getId().replace(".", "_");
            String uploadfileName = "";
            String resourcePath = appContext.getMobileAppProfile().getResourceURI();
            if(resourcePath!=null){
                File file = new File(resourcePath);
                // Only the file name of an existing resource file is reported. A missing file or
                // null path leaves uploadfileName empty.
                if(file.exists()){
                    uploadfileName = file.getName();
                }
            }
            String selectVal = "";
            boolean isShowParentApp = true;
            List<AppContext> apps = AppsAPIManager.getInstance().getInstalledApps();
            selectVal = getSelectParentAppIdNoPlartFormAndPortal(apps, appContext);
            String category = AppCategoryCache.getCategory(null, mobile.getAppContext().getId());
            String apptype = "";
            // The type label depends on the resource type. "package" is labeled by OS code, 2 as
            // Android native and 1 as iOS native, and any other code or resource type leaves the
            // label empty.
            if(mobile.getResourceType().equals("framework")){
                apptype="iOS"+I18nRes.findValue("_bpm.platform", "原生");
            }else if(mobile.getResourceType().equals("h5plus")){
                apptype="H5+";
            }else if(mobile.getResourceType().equals("h5url")){
                apptype="H5";
            }else if(mobile.getResourceType().equals("itunes")){
                apptype="iTunes"+I18nRes.findValue("_bpm.platform", "应用");
            }else if(mobile.getResourceType().equals("weex")){
                apptype="Weex"+I18nRes.findValue("_bpm.platform", "应用");
            }else if(mobile.getResourceType().equals("package")){
                if(osType==2){
                    apptype="Android"+I18nRes.findValue("_bpm.platform", "原生");
                }else if(osType==1){
                    apptype="iOS"+I18nRes.findValue("_bpm.platform", "原生");
                }
            }
            JSONObject json = new JSONObject();
            json.put("selectVal", selectVal);
            json.put("isShowParentApp", isShowParentApp);
            json.put("iconurl",appContext.getIcon96Url(getContext()));
            json.put("icon64url",appContext.getIcon64Url(getContext()));
            json.put("icon16url",appContext.getIcon16Url(getContext()));
            json.put("appName", appContext.getName());
            json.put("appId", appContext.getId());
            json.put("appRealId", MobileAppsResource.getRealAppId(mobile));
            json.put("version", MobileAppsResource.getRealVersion(mobile));
            json.put("developerName", appContext.getDeveloperName());
            json.put("developerUrl", appContext.getDeveloperUrl());
            json.put("prex", prex);
            json.put("os", osType);
            json.put("apptype", I18nRes.findValue("_bpm.platform", apptype));
            json.put("uploadfileName", uploadfileName);
            json.put("resourceType", appContext.getMobileAppProfile().getResourceType());
            json.put("resourceURI", appContext.getMobileAppProfile().getResourceURI());
            json.put("isAutoDistribute", mobile.isAutoDistribute());
            // Backup, cascade-remove and track id apply only to native profiles. Other profiles
            // report false, false and "".
            json.put("isBackupable", mobile instanceof NativeAppProfile ? ((NativeAppProfile) mobile).isBackupable() : false);
            json.put("isCascadeRemove", mobile instanceof NativeAppProfile ? ((NativeAppProfile) mobile).isCascadeRemove() : false);
            json.put("trackId", mobile instanceof NativeAppProfile ? ((NativeAppProfile) mobile).getTrackId() : "");
            json.put("deviceType", MobileAppsResource.getDeviceType(mobile));
            json.put("ssoType", mobile.getSSOType());
            json.put("flag", "false");
            json.put("desc", appContext.getDescription());
            json.put("details", appContext.getDetails());
            json.put("category", category);
            JSONObject xmlValues = new JSONObject();
            xmlValues.put("productId", appContext.getProductId());
            xmlValues.put("modelAdministrator", appContext.getModelAdministrator());
            xmlValues.put("reloadable", String.valueOf(appContext.isReloadable()));
            xmlValues.put("installListener", appContext.getInstallListener());
            xmlValues.put("startListener", appContext.getStartListener());
            xmlValues.put("stopListener", appContext.getStopListener());
            xmlValues.put("upgradeListener", appContext.getUpgradeListener());
            xmlValues.put("uninstallListener", appContext.getUninstallListener());
            xmlValues.put("pluginListener", appContext.getPluginListener());
            
            // The XML-level settings are serialized, then escaped, into one hidden input's value,
            // so the client reads them back as a single string.
            ro.put("hiddenParams", "<input type='hidden' value='" + JavascriptEscape.escape(xmlValues.toJSONString()) + "' id='" + prex + "_appproperties'/>");
            ro.put("param", json);
        }else{
            ro.err(I18nRes.findValue("_bpm.platform", I18nRes.findValue("_bpm.platform", "未找到移动应用配置")));
        }
        return ro.toString();
    }
    
    /**
     * 加载安全设置页面
     */
    public String getSecurityPage(String appId)
    {
        Map<String, Object> macroLibraries = new HashMap<String, Object>();
        macroLibraries.put("sid", super.getContext().getSessionId());
        macroLibraries.put("appId", appId);
        return HtmlPageTemplate.merge("_bpm.platform", "console.admin.amc.appdevelop.byodconfigapp.dialog.access.htm", macroLibraries);
    }
    
    /**
     * 添加权限
     */
    public String getSecurityGroupAdd(String id, String permissionType)
    {
        String sid = "<input type=hidden name=sid value=" + super.getContext().getSessionId() + ">\n";
        
        List<String> list = new ArrayList<String>();
        StringBuilder options = new StringBuilder();
        options.append("<option value=''>").append(I18nRes.findValue("_bpm.platform", "请选择分类")).append("</option>");
        Iterator<PermissionModel> map = PermissionCache.getCache().iterator();
        while (map.hasNext())
        {
            PermissionModel model = map.next();
            if (!list.contains(model.getCategoryName()))
            {
                list.add(model.getCategoryName());
                options.append("<option value='").append(model.getCategoryName()).append("'>").append(model.getCategoryName()).append("</option>");
            }
        }
        Map<String, Object> macroLibraries = new HashMap<String, Object>();
        macroLibraries.put("id", id);
        macroLibraries.put("permissionType", permissionType);
        macroLibraries.put("sid", sid);
        macroLibraries.put("options", options.toString());
        
        return HtmlPageTemplate.merge("_bpm.platform", "console.admin.amc.appdevelop.byodconfig.dialog.security.add.htm", macroLibraries);
    }
    /**
     * Deletes the developer certificate at the same relative path that getApplicationDevelopPage
     * tests for, and on success reloads DeveloperKey so later pages see the change.
     */
    public String deleteDeveloperCer()
    {

        ResponseObject result = ResponseObject.newOkResponse();
        String developerpath = "../apps/developer.csr";
        File targetFile = new File(developerpath);
        // A missing file leaves the default ok response with no message. A failed delete returns
        // an error with the localized "file deletion failed".
        if(targetFile.exists()){
            if(targetFile.delete()){
                result.ok(I18nRes.findValue("_bpm.platform", I18nRes.findValue("_bpm.platform", "文件删除成功")));
                DeveloperKey.reload();
            }else{
                result.err(I18nRes.findValue("_bpm.platform", I18nRes.findValue("_bpm.platform", "文件删除失败")));
            }
        }
        return result.toString();
    
    }
    
    
}
