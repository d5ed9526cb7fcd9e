/*
 * Builds the organisation console's role pages and JSON feeds, and writes role changes through the
 * role DAO. Page methods fill a macro map and merge it into an HTML template; the JSON methods
 * collect every visible row first, then slice one page out of it. Permission is decided per call
 * from two checks: whether the caller holds a super, system or security master grade, and whether
 * the caller has access or manager rights on the role group. Role and access-control caches are
 * read throughout. Write operations return a ResponseObject string, and some also write an audit
 * log entry.
 */
package com.evvalio.bpms.org.web;

import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.cache.util.ProcessDefVersionUtil;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.def.UserTaskModel;
import com.evvalio.bpms.commons.htmlframework.AlertWindow;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.security.ac.cache.AccessControlCache;
import com.evvalio.bpms.commons.security.ac.model.AccessControlModel;
import com.evvalio.bpms.commons.security.ac.model.RoleACCM;
import com.evvalio.bpms.commons.security.high.HighSecurity;
import com.evvalio.bpms.commons.security.logging.model.Level;
import com.evvalio.bpms.commons.security.mgtgrade.util.GradeSecurityUtil;
import com.evvalio.bpms.org.cache.CompanyCache;
import com.evvalio.bpms.org.cache.DepartmentCache;
import com.evvalio.bpms.org.cache.RoleCache;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.cache.UserMapCache;
import com.evvalio.bpms.org.cache.VCompanyCache;
import com.evvalio.bpms.org.cache.VDeptCache;
import com.evvalio.bpms.org.cache.VUserCache;
import com.evvalio.bpms.org.dao.OrgDaoFactory;
import com.evvalio.bpms.org.model.CompanyModel;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.RoleModel;
import com.evvalio.bpms.org.model.UserMapModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.org.model.VDeptModel;
import com.evvalio.bpms.org.model.VUnitModel;
import com.evvalio.bpms.org.model.VUserModel;
import com.evvalio.bpms.org.model.impl.RoleModelImpl;
import com.evvalio.bpms.org.util.OrgTreeJsonUtil;
import com.evvalio.bpms.org.util.OrgUtil;
import com.evvalio.bpms.org.util.SecurityUtil;
import com.evvalio.bpms.server.DispatcherRequest;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.Html;
import com.evvalio.bpms.util.MD5;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.bpms.util.UtilQTip;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSException;
import com.evvalio.i18n.I18nMetadataUtil;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Web handler for roles and role groups. All checks and output use the UserContext passed to the
 * constructor, read back through getContext().
 */
public class RoleWeb extends OrgWeb {

    /**
     * Hands the session context to OrgWeb, which keeps it for getContext() and getSIDFlag().
     */
    public RoleWeb(UserContext me) {
        super(me);
    }

    /**
     * 根节点
     *
     * @return
     */
    public String getRoleRootList() {
        // The template hides the group management controls when manageRole is "none". Only super
        // masters and security masters get the empty value, which leaves the controls shown.
        Map<String, Object> macroLibraries = new HashMap<String, Object>(5);
        macroLibraries.put("sid", this.getSIDFlag());
        macroLibraries.put("resourceType", RoleACCM.resourceType);

        if (GradeSecurityUtil.isSuperMaster(getContext().getUID()) || GradeSecurityUtil.isSecurityMaster(getContext().getUID())) {
            macroLibraries.put("manageRole", "");
        } else {
            macroLibraries.put("manageRole", "none");
        }
        return HtmlPageTemplate.merge("_bpm.platform", "console.m.org.role.group.htm", macroLibraries);
    }

    /**
     * 获取角色分类JSon
     *
     * @param me
     * @param currentPage
     * @param limit
     * @return
     */
    public String getRoleGroupJson(UserContext me, String currentPage, String limit) {
        // Lists the role groups the caller can access as one page of grid JSON. currentPage is
        // 1-based, and 0 is read as 1. For example, page 3 with limit 10 gives start 20, so rows
        // 20 to 29 are returned, cut short if fewer rows exist. A non-numeric currentPage or limit
        // makes Integer.parseInt throw.
        ResponseObject responseObject = ResponseObject.newOkResponse();
        /** 当前页 */
        int start = Integer.parseInt(currentPage) == 0 ? 1 : Integer.parseInt(currentPage);
        /** 每页的条速*/
        int end = Integer.parseInt(limit);
        start = (start - 1) * end;

        Map<String, Object> newJson = new HashMap<String, Object>();
        JSONArray roleJson = new JSONArray();
        JSONObject roleGroupJson = null;
        // One flag is worked out before the loop and reused for every group. Unlike getRoleCard,
        // it counts security masters rather than system masters.
        String groups[] = RoleCache.getCategoryNames();
        boolean isSuperMaster = GradeSecurityUtil.isSuperMaster(getContext().getUID()) || GradeSecurityUtil.isSecurityMaster(getContext().getUID());
        for (int i = 0; i < groups.length; i++) {
            String groupName = groups[i];
            roleGroupJson = new JSONObject();
            // Groups the caller cannot access are left out completely, so they are not counted in
            // totalRecords either.
            if (SecurityUtil.hasRoleGroupACSec(getContext(), groupName)) {
                boolean managerAC = SecurityUtil.hasRoleGroupManagerACSec(getContext(), groupName);
                // The icon tooltip and colour depend only on whether the group has at least one
                // access-control entry. The entries themselves are not read.
                Iterator<AccessControlModel> ac = AccessControlCache.getACList(RoleACCM.resourceType, groupName);
                boolean hasAc = false;
                if (ac.hasNext()) {
                    hasAc = true;
                }

                String ev = Html.toHtmlJSEvent("onclick", "modifyRolgGroup",
                        new Object[]{I18nMetadataUtil.findValue("_bpm.platform", "ROLE_GROUPNAME_", groupName, getContext().getLanguage(), groupName)});

                String cmd = "<a href='' " + ev + "><span style='margin-right: 3px;' " + UtilQTip.getString(I18nRes.findValue("_bpm.platform", I18nRes.findValue("_bpm.platform", "修改"))) + "><i class='awsui-iconfont' style='font-size:15px;color:#e69b43;cursor:pointer;'>&#58934;</i></span></a>";
                ev = Html.toHtmlJSEvent("onclick", "openAc"
                        , new Object[]{I18nMetadataUtil.findValue("_bpm.platform", "ROLE_GROUPNAME_", groupName, getContext().getLanguage(), groupName), RoleACCM.resourceType});
                cmd += "<a href='' " + ev + "><span " + UtilQTip.getString(I18nRes.findValue("_bpm.platform", hasAc ? "有二级管理员" : "设置二级管理员")) + "><i class='awsui-iconfont' style='font-size:14px;color:" + (hasAc ? "#E8574E" : "#f9a9a9") + ";cursor:pointer;'>&#59212;</i></span></a>";

                roleGroupJson.put("isManager", true);
                // A caller who is neither a master nor a manager of this group loses both action
                // links and is marked isManager false. The group row itself is still listed.
                if (!isSuperMaster && !managerAC) {
                    cmd = "";
                    roleGroupJson.put("isManager", false);
                }

                ev = Html.toHtmlJSEvent("onclick", "listDetial", new Object[]{groupName, "CONSOLE_M_ORG_ROLE_LIST"});
                String name = "<span><i class='awsui-iconfont' style='font-size:15px;color:rgb(230, 155, 67);cursor:pointer;'>&#59209;</i></span>&nbsp;<a href='' " + ev + ">" + I18nMetadataUtil.findValue("_bpm.platform", "ROLE_GROUPNAME_", groupName, getContext().getLanguage(), groupName) + "</a>";

                // totalSize counts every role in the group. No permission filter is applied to
                // that count.
                int size = RoleCache.getListOfGroup(groupName).size();

                roleGroupJson.put("groupName", name);
                roleGroupJson.put("totalSize", size);

                roleGroupJson.put("operatecommand", cmd);
                roleGroupJson.put("id", groupName);
                // The MD5 of the group name serves as the tree node id. getRoleList writes the
                // same digest into its md5GroupName hidden field, so the two can be matched on the
                // client.
                roleGroupJson.put("treeId", new MD5().toDigest(groupName));

                roleJson.add(roleGroupJson);
            }
        }

        JSONArray returnJson = new JSONArray();
        // The slice stops at whichever comes first, one page of rows or the last row. A start past
        // the end gives an empty data array, while totalRecords still reports the full count.
        for (int i = start; i < start + end && i <= roleJson.size() - 1; i++) {
            returnJson.add(roleJson.get(i));

        }
        newJson.put("totalRecords", roleJson.size());
        newJson.put("curPage", currentPage);
        newJson.put("data", returnJson);
        // The map is serialised and parsed back, so "data" holds a fastjson JSONObject instead of
        // a raw Map.
        responseObject.put("data", JSONObject.parseObject(JSON.toJSONString(newJson)));
        return responseObject.toString();

    }

    /**
     * 获取 角色及角色树显示依据 JSON 用于角色选择控件
     *
     * @param me         UserContext
     * @param root       角色分组
     * @param filter     过滤
     * @param display    显示方式，0 为列表模式
     * @param isMultiple 是否多选
     * @return
     */
    public String getRolesToJSON(UserContext me, String root, String filter, String display, String isMultiple) {
        // Display "0" returns the list-mode selection page. Any other value returns tree JSON from
        // OrgTreeJsonUtil. Boolean.valueOf treats only "true", in any letter case, as true; null
        // and everything else become false.
        if ("0".equals(display)) {
            Map<String, Object> macroLibraries = new HashMap<String, Object>();
            macroLibraries.put("sid", me.getSessionId());
            macroLibraries.put("isMultiple", Boolean.valueOf(isMultiple));
            return HtmlPageTemplate.merge("_bpm.platform", "console.m.org.tools.sync.data.selectrole.htm", macroLibraries);
        } else {
            return OrgTreeJsonUtil.getRolesToJSON(me, root, filter, display, isMultiple);
        }
    }

    /**
     * 获取角色相关的所有资源
     *
     * @param appId
     * @param roleId
     * @return
     */
    public String viewSystemRelated(String appId, String roleId) {
        // Scans every installed app, every process definition and every user task for references
        // to roleId, and renders the matches as an HTML list.
        StringBuilder sb = new StringBuilder();
        // The role is fetched only to put its name in the header.
        RoleModel rm = RoleCache.getModel(roleId);

        sb.append("<link type='text/css' rel='stylesheet' href='../apps/_bpm.platform/css/amc/console.admin.amc.common.css'/>");
        sb.append("<link type='text/css' rel='stylesheet' href='../commons/css/awsui.css'/>");
        sb.append("<div style='font-size:14px;border-bottom: 1px solid #e6e6e6;'>&nbsp;&nbsp;<i class='awsui-iconfont' style='color:#555555;font-size: 16px;'>&#59048;</i>&nbsp;&nbsp;<font>" + rm.getName() + "</font></div><br>");
        sb.append("<div style='font-size:12px' class='list-panel'>");
        int number = 0;
        List<AppContext> list = AppsAPIManager.getInstance().getInstalledApps();
        for (AppContext appContext : list) {
            Map<String, ProcessDefinition> processList = ProcessDefCache.getInstance().getListByApp(appContext.getId());
            // count numbers the rows within one app and starts again for each app. number totals
            // all matches and decides whether the empty-content block is shown.
            int count = 0;
            for (ProcessDefinition processDefModel : processList.values()) {
                List<UserTaskModel> userTaskList = processDefModel.getUserTaskList();
                for (UserTaskModel userTaskModel : userTaskList) {
                    JSONObject routeJSONObject = userTaskModel.getRouteJSONObject();
                    // Missing route values are replaced with empty strings, so the contains checks
                    // below never run on null.
                    String roleId1 = routeJSONObject.getString("roleId1");//参与人员
                    if (UtilString.isEmpty(roleId1)) {
                        roleId1 = "";
                    }
                    String roleId2 = routeJSONObject.getString("roleId2");//管理范围
                    if (UtilString.isEmpty(roleId2)) {
                        roleId2 = "";
                    }
                    // A task matches if roleId is in its role id collection, or if it appears as a
                    // substring of either route string. The route test is plain String.contains,
                    // so any text holding roleId counts.
                    if((userTaskModel.getRoleIds() != null && userTaskModel.getRoleIds().contains(roleId)) || roleId1.contains(roleId) || roleId2.contains(roleId)) {
                        count++;
                        number++;
                        sb.append("<div class='each-row-item' style='min-height: 25px;line-height: 25px;border-bottom: 1px solid #e6e6e6;'>");
                        //appName,ProcessName,ProcessVersion,
                        sb.append("&nbsp;&nbsp;").append(count)
                                .append(". App:").append(AppsAPIManager.getInstance().getAliasName(appContext.getId(), getContext()))
                                .append(", ")
                                .append(processDefModel.getProcessGroupName() + "/" + ProcessDefVersionUtil.getProcessNameOfVersion(this.getContext().getLanguage(), processDefModel))
                                .append("(" + userTaskModel.getNo() + "." + userTaskModel.getName() + ')')
                                .append("---->" + I18nRes.findValue("_bpm.platform", "被指定参与该节点的角色"));
                        sb.append("</div>");
                    }
                }
            }
        }

        sb.append("</div>");
        // This block is appended only when no task in any app matched.
        if (number == 0) {
            sb.append("<div class='awsui-message-page-wrap' style='height:220px;'>");
            sb.append("<div class='awsui-message-page'>");
            sb.append("<div class='content'>");
            sb.append("<span class='icon' message-type='no_content'><img src='../commons/js/jquery/themes/default/ui/images/messagePage/no_content.png'></span>");
            sb.append("<span class='title'>" + I18nRes.findValue("_bpm.platform", "暂无数据") + "</span>");
            sb.append("</div>");
            sb.append("</div>");
            sb.append("</div>");
        }
        return sb.toString();

    }

    /**
     * 角色信息卡片
     *
     * @return
     */
    public String getRoleCard(String roleId, String groupName) {
        // Builds the JavaScript variables and flags for the role card page. A missing model means
        // a new role is being created.
        RoleModel model = RoleCache.getModel(roleId);
        StringBuilder js = new StringBuilder();

        // The client sends the literal text "undefined" when no group is known, and it is replaced
        // with a localized default label here. If groupName is null, equals throws.
        if (groupName.equals("undefined")) {
            groupName = I18nRes.findValue("_bpm.platform", "用户");
        }

        js.append("var groupName='" + Html.encodeForJavaScript(groupName) + "';\n");

        if (UtilString.isEmpty(roleId)) {
            js.append("var roleId='" + roleId + "';\n");
        } else {
            js.append("var roleId='" + roleId + "';\n");
        }

        js.append("var sessionId='" + getContext().getSessionId() + "';\n");
        // isDesign is read from the dispatcher's request context, not from this handler's own
        // context.
        js.append("var isDesign=" + OrgUtil.isOrgDesignVersion(DispatcherRequest.getContext()) + ";\n");

        if (model == null) {
            js.append("var cardTitle='" + I18nRes.findValue("_bpm.platform", "新增") + "';\n");
        } else {
            js.append("var cardTitle='" + Html.encodeForJavaScript(model.getName()) + "';\n");
        }

        Map<String, Object> macroLibraries = new HashMap<String, Object>();

        // The template shows the extended-organisation part only while that app is active.
        boolean isShowExtendorg = SDK.getAppAPI().isActive("com.evvalio.apps.extendorg");
        macroLibraries.put("isShowExtendorg", isShowExtendorg);
        macroLibraries.put("js", js.toString());
        macroLibraries.put("sid", super.getSIDFlag());
        boolean isReadOnly = false;
        // Read-only applies only to an existing role, and only when the caller neither holds a
        // super or system master grade nor manages the role's category. A new role is always
        // editable.
        if (model != null) {
            boolean managerAC = SecurityUtil.hasRoleGroupManagerACSec(getContext(), model.getCategoryName());
            boolean isSuperMaster = GradeSecurityUtil.isSuperMaster(getContext().getUID()) || GradeSecurityUtil.isSystemMaster(getContext().getUID());
            if (!isSuperMaster && !managerAC) {
                isReadOnly = true;
            }
        }

        macroLibraries.put("isReadOnly", isReadOnly);

        return HtmlPageTemplate.merge("_bpm.platform", "console.m.org.role.open.htm", macroLibraries);
    }

    /**
     * 角色扩展菜单
     *
     * @param roleId
     * @param groupName
     * @return
     */
    public String getRoleFormExt(String roleId, String groupName) {
        // Without the BO_ORG_EXT_ROLE business object, this returns a not-found page and does no
        // further work.
        if (BOCache.getInstance().getModelByEntityName("BO_ORG_EXT_ROLE") == null) {
            return AlertWindow.getNotFoundMessagePage(I18nRes.findValue("_bpm.platform", "内容暂时无法访问"), I18nRes.findValue("_bpm.platform", "安装扩展结构应用后该功能可正常使用"));
        }

        Map<String, Object> macroLibraries = new HashMap<String, Object>();
        macroLibraries.put("groupName", groupName);
        macroLibraries.put("sessionId", this.getContext().getSessionId());
        macroLibraries.put("sid", super.getSIDFlag());

        return HtmlPageTemplate.merge("_bpm.platform", "console.m.org.role.form.ext.htm", macroLibraries);
    }

    /**
     * 获取角色表单
     *
     * @param roleId
     * @param active
     * @param groupName
     * @return
     */
    public String getRoleForm(String roleId, int active, String groupName) {
        // A new RoleModelImpl supplies the default field values for a blank form. When roleId is
        // given, the cached model replaces it, and the role name input gains i18n metadata keyed
        // by the role id.
        RoleModelImpl model = new RoleModelImpl();
        String roleName = "<input type='text'   name='roleName'  class ='txt'  value='" + model.getName() + "'>";
        if (!UtilString.isEmpty(roleId)) {
            model = (RoleModelImpl) RoleCache.getModel(roleId);
            roleName = "<input type='text'  i18n=\"{'appId':'_bpm.platform','metadataType':'ROLE_NAME_','keyID':'" + model.getId() + "'}\" name='roleName'  class ='txt'  value='" + model.getName() + "'>";
        }

        // An empty groupName falls back to the model's own category. The access check that follows
        // therefore tests the role's real group.
        if (groupName.equals("")) {
            groupName = model.getCategoryName();
        }
        // A caller without access to the group gets a short HTML refusal message instead of the
        // form.
        if (!SecurityUtil.hasRoleGroupACSec(getContext(), groupName)) {
            return "<br><br><br><div align=center>" + I18nRes.findValue("_bpm.platform", " 对不起您的权限不够") + "!</div>";
        }
        StringBuilder button1 = new StringBuilder();
        StringBuilder button2 = new StringBuilder();

        String sid = "<input type=hidden id='sid' name=sid value=" + getContext().getSessionId() + ">\n";
        String roleNo = "<input type='text' name='roleNo'  class ='txt'  value='" + model.getNo() + "'>";
        String roleDesc = "<input type='text' name='roleDesc'  class ='txt'  value='" + model.getDesc() + "'>";
        button1.append("<input type=button value='" + I18nRes.findValue("_bpm.platform", "  保存") + "'  class ='evvalioButton' onClick=\"execMyCommand(frmMain,'Org_Role_Save');return false;\" name='sv' class='input'  border='0'>");
        button2.append("<input type=button value='" + I18nRes.findValue("_bpm.platform", "  返回") + "'  class ='evvalioButton' onClick=\"execMyCommand(frmMain,'CONSOLE_M_ORG_ROLE_LIST');return false;\" name='ret' class='input'  border='0'>");

        String status = "";
        // active 1 adds a "created" status note and active 2 a "modified" note; any other value
        // adds none. The note is appended after the back button.
        if (active == 1) {
            status = "&nbsp;&nbsp;<font color=red>" + I18nRes.findValue("_bpm.platform", "状态") + "：" + I18nRes.findValue("_bpm.platform", "数据新增已经成功") + "!</font>";
        } else if (active == 2) {
            status = "&nbsp;&nbsp;<font color=red>" + I18nRes.findValue("_bpm.platform", "状态") + "：" + I18nRes.findValue("_bpm.platform", "数据修改已经成功") + "!</font>";
        }

        StringBuilder groupNameHtml = new StringBuilder();

        StringBuilder categroy = new StringBuilder();
        String[] groupNames = RoleCache.getCategoryNames();

        // This check also counts system masters and security masters. Only these callers can type
        // in the group name box, which is disabled for everyone else.
        boolean isSuperMaster = GradeSecurityUtil.isSuperMaster(getContext().getUID()) || GradeSecurityUtil.isSystemMaster(getContext().getUID()) || GradeSecurityUtil.isSecurityMaster(getContext().getUID());

        groupNameHtml.append("<input type='text' name='groupName' ").append(isSuperMaster ? " class='txt'" : " class='txt disable' disabled").append(" value='" + groupName + "'>&nbsp;");
        // The category select is disabled only when editing an existing role as a non-master. When
        // creating a role, it stays enabled for everyone.
        categroy.append("<select style='width:120px;' onChange='changeRole();'").append(!isSuperMaster && !UtilString.isEmpty(roleId) ? " class='awsui-select disable' disabled" : " class='awsui-select'").append(" name=groupNames>\n");
        categroy.append("<option>" + I18nRes.findValue("_bpm.platform", "可选择") + "...</option>\n");
        for (int i = 0; i < groupNames.length; i++) {
            if (SecurityUtil.hasRoleGroupACSec(getContext(), groupNames[i])) {
                // A group is offered if the caller manages it, or if the caller does not manage
                // the current group. A caller who manages the current group is therefore limited
                // to groups they also manage.
                if (SecurityUtil.hasRoleGroupManagerACSec(getContext(), groupNames[i]) || (!SecurityUtil.hasRoleGroupManagerACSec(getContext(), groupName))) {
                    if (groupNames[i].equals(groupName)) {
                        categroy.append("<option selected='selected' value=" + groupNames[i] + ">" + groupNames[i] + "</option>\n");
                    } else {
                        categroy.append("<option value=" + groupNames[i] + ">" + groupNames[i] + "</option>\n");
                    }
                }
            }
        }
        categroy.append("</select>\n");
        StringBuilder preview = new StringBuilder();

        // Manager rights on the current group decide the readonly flag and whether the read-only
        // display elements are shown.
        boolean hasRoleGroupManagerACSec = SecurityUtil.hasRoleGroupManagerACSec(getContext(), groupName);

        Map<String, Object> macroLibraries = new HashMap<String, Object>();
        macroLibraries.put("button1", button1.toString());
        macroLibraries.put("button2", button2.toString() + status);
        macroLibraries.put("roleName", roleName.toString());
        macroLibraries.put("roleNo", roleNo.toString());
        macroLibraries.put("roleDesc", roleDesc.toString());
        macroLibraries.put("preview", preview.toString());
        macroLibraries.put("categroy", categroy.toString());
        macroLibraries.put("groupName", groupNameHtml.toString());
        macroLibraries.put("sid", sid);
        // openstyle is "0" for a new role and "1" for an existing one, following the same
        // empty-roleId test as the model choice above.
        macroLibraries.put("openstyle", UtilString.isEmpty(roleId) ? "0" : "1");
        macroLibraries.put("role_id", roleId);
        macroLibraries.put("readonly", !hasRoleGroupManagerACSec);
        macroLibraries.put("orgExtendParams", OrgWeb.getDictData("role", this.getContext(), UtilString.isEmpty(roleId)));
        macroLibraries.put("readonly_display", hasRoleGroupManagerACSec ? "inline-block" : "none");
        macroLibraries.put("page_title", I18nRes.findValue("_bpm.platform", "角色信息"));

        Map<String, Object> map = new HashMap<>();
        map.put("role", model);
        // initCommonProperties receives the model under the "role" key. The same key is passed to
        // getDictData.
        initCommonProperties("role", map, macroLibraries);
        return HtmlPageTemplate.merge("_bpm.platform", "console.m.org.role.open.baseform.htm", macroLibraries);
    }

    /**
     * 角色列表
     *
     * @param groupName 角色分类名
     * @param searchKey 关键字搜索
     * @return
     */
    public String getRoleList(String groupName, String searchKey) {

        // With no group selected, the group list page is returned instead.
        if (groupName == null || groupName.equals("")) {
            return getRoleRootList();
        }
        StringBuilder flag3Builder = new StringBuilder("");

        String sid = "<input type=hidden name=sid id='sid' value='" + getContext().getSessionId() + "'>\n";
        sid += "<input type=hidden name=md5GroupName id='md5GroupName' value='" + new MD5().toDigest(groupName) + "'>\n";

        Map<String, Object> macroLibraries = new HashMap<String, Object>(5);
        macroLibraries.put("flag3", flag3Builder.toString());
        macroLibraries.put("searchKey", searchKey);
        macroLibraries.put("groupName", groupName);
        macroLibraries.put("page_title", "<a href='' onclick=\"listRoot('CONSOLE_M_ORG_ROLE_GROUP_LIST');return false;\">" + I18nRes.findValue("_bpm.platform", "角色分类") + "</a><b>&raquo;</b>" + Html.escape(groupName));
        macroLibraries.put("sid", sid);
        // 判断权限 过管理员和这个组的授权人或者授权部门
        boolean isSuperMaster = GradeSecurityUtil.isSuperMaster(getContext().getUID()) || GradeSecurityUtil.isSecurityMaster(getContext().getUID());
        boolean managerAC = SecurityUtil.hasRoleGroupManagerACSec(getContext(), groupName);
        String ismanagerdisplay = "";
        boolean isManager = true;
        if (!isSuperMaster && !managerAC) {
            ismanagerdisplay = "none";
            isManager = false;
        }

        macroLibraries.put("ismanagerdisplay", ismanagerdisplay);
        macroLibraries.put("isManager", isManager);
        return HtmlPageTemplate.merge("_bpm.platform", "console.m.org.role.list.htm", macroLibraries);
    }

    /**
     * 获取角色的JSON数据
     *
     * @param groupName   角色分类名
     * @param currentPage 当前页
     * @param limit       一页多少条数据
     * @param searchKey   关键字搜索
     * @return
     */
    public String getRoleJson(String groupName, String currentPage, String limit, String searchKey) {

        // Pagination works as in getRoleGroupJson. The search filter runs first, so totalRecords
        // is the count of matching roles.
        ResponseObject responseObject = ResponseObject.newOkResponse();
        /** 当前页 */
        int start = Integer.parseInt(currentPage) == 0 ? 1 : Integer.parseInt(currentPage);
        /** 每页的条速*/
        int end = Integer.parseInt(limit);
        start = (start - 1) * end;

        boolean isManager = false;
        // Managers of the group and masters get edit and reorder controls. Everyone else gets a
        // details link only.
        boolean isSuperMaster = GradeSecurityUtil.isSuperMaster(getContext().getUID()) || GradeSecurityUtil.isSecurityMaster(getContext().getUID());
        boolean managerAC = SecurityUtil.hasRoleGroupManagerACSec(getContext(), groupName);
        if (managerAC || isSuperMaster) {
            isManager = true;
        }

        Map<String, Object> newJson = new HashMap<String, Object>();
        JSONArray companyJson = new JSONArray();
        List<RoleModel> roleList = RoleCache.getListOfGroup(groupName);
        JSONObject comJson = null;
        int rowNumber = 0;
        if (roleList != null) {
            for (int i = 0; i < roleList.size(); i++) {
                RoleModel model = roleList.get(i);

                // An empty searchKey matches every role. Otherwise the key is matched, ignoring
                // case, as a substring of the name or the number. A null searchKey throws here.
                if (searchKey.length() <= 0
                        || (model.getName().toLowerCase().indexOf(searchKey.toLowerCase()) != -1
                        || model.getNo().toLowerCase().indexOf(searchKey.toLowerCase()) != -1)) {
                    rowNumber++;
                    comJson = new JSONObject();
                    // 上移一个位置
                    String buttonUp = "<a href=''  onClick=\"execMyCommand2(frmMain,'" + model.getId() + "','CONSOLE_M_ORG_ROLE_ARRORUP');return false;\"><span " + UtilQTip.getString(I18nRes.findValue("_bpm.platform", I18nRes.findValue("_bpm.platform", "上移一个位置"))) + "><i class='awsui-iconfont' style='font-size:15px;font-weight: bold;color:#52c0aa;cursor:pointer;'>&#xe70f;</i></span></a>";
                    // 下移一个位置
                    String buttonDown = "<a href=''  onClick=\"execMyCommand2(frmMain,'" + model.getId() + "','CONSOLE_M_ORG_ROLE_ARRORDOWN');return false;\"><span " + UtilQTip.getString(I18nRes.findValue("_bpm.platform", I18nRes.findValue("_bpm.platform", "下移一个位置"))) + " ><i class='awsui-iconfont' style='font-size:15px;font-weight: bold;color:#52c0aa;cursor:pointer;'>&#xe707;</i></span></a>";

                    String detailBtnTitle = "修改";
                    String detailBtnIcon = "&#58934;";
                    if (!isManager) {
                        buttonDown = "";
                        buttonUp = "";
                        detailBtnTitle = "详情";
                        detailBtnIcon = "&#xe72f;";
                    }
                    String operatecommand = "<a href='' onclick=\"openRoleForm(frmMain,'" + model.getId() + "','" + Html.encodeForJavaScript(model.getNameI18N()) + "','CONSOLE_M_ORG_ROLE_OPEN'); return false;\"><span " + UtilQTip.getString(I18nRes.findValue("_bpm.platform", I18nRes.findValue("_bpm.platform", detailBtnTitle))) + "><i class='awsui-iconfont' style='font-size:15px;color:#e69b43;cursor:pointer;'>" + detailBtnIcon + "</i></span></a>";

                    // The process-reference link, which opens viewSystemRelated, appears only
                    // outside the org design version.
                    if (!OrgUtil.isOrgDesignVersion(DispatcherRequest.getContext())) {
                        operatecommand += "&nbsp;&nbsp;<a href='#' onClick=\"viewSystemRelated('" + model.getId() + "')\" border='0'><span " + UtilQTip.getString(I18nRes.findValue("_bpm.platform", I18nRes.findValue("_bpm.platform", "查看流程关联引用情况"))) + "><i class='awsui-iconfont' style='font-size:14px;color:#3383da;cursor:pointer;'>&#59032;</i></span></a>";
                    }

                    StringBuilder orderby = new StringBuilder();
                    // Reorder buttons appear only when no search is active. In that case rowNumber
                    // equals the position in the full group list: the first row has no up button
                    // and the last row, where rowNumber equals roleList.size(), has no down
                    // button.
                    if (searchKey.equals("")) {
                        // 展示指定按钮
                        orderby.append(rowNumber > 1 ? buttonUp : "").append(rowNumber < roleList.size() ? buttonDown : "");
                    }
                    String uuid = "<span class='monospaced center'>" + model.getId() + "</span>";
                    // Spaces are replaced with &nbsp; after escaping, so names are not wrapped or
                    // collapsed in the grid.
                    comJson.put("name", Html.escape(model.getNameI18N()).replace(" ", "&nbsp;"));
                    comJson.put("groupName", Html.escape(model.getCategoryNameI18N()).replace(" ", "&nbsp;"));
                    comJson.put("id", model.getId());
                    comJson.put("operatecommand", operatecommand);
                    comJson.put("orderby", orderby.toString());
                    comJson.put("uuid", uuid);
                    comJson.put("isManager", isManager);
                    companyJson.add(comJson);
                }

            }

        }

        JSONArray returnJson = new JSONArray();
        for (int i = start; i < start + end && i <= companyJson.size() - 1; i++) {
            returnJson.add(companyJson.get(i));

        }
        newJson.put("totalRecords", companyJson.size());
        newJson.put("curPage", currentPage);
        newJson.put("data", returnJson);
        responseObject.put("data", JSONObject.parseObject(JSON.toJSONString(newJson)));
        return responseObject.toString();
    }

    /**
     * @param roleId
     * @param currentPage
     * @param limit
     * @return
     */
    public String getRoleUserJson(String roleId, String currentPage, String limit) {

        // Pages through a role's members, with direct members first and part-time members after
        // them. The page slice is cut from this combined list.
        ResponseObject responseObject = ResponseObject.newOkResponse();
        /** 当前页 */
        int start = Integer.parseInt(currentPage) == 0 ? 1 : Integer.parseInt(currentPage);
        /** 每页的条速*/
        int end = Integer.parseInt(limit);
        start = (start - 1) * end;

        Map<String, Object> newJson = new HashMap<String, Object>();
        JSONArray userJson = new JSONArray();
        JSONObject roleUserJson = null;

        // 直属成员，只列出部门存在的
        List<UserModel> userList = UserCache.getUserListOfRoleWithClosed(roleId);
        for (int i = 0; i < userList.size(); i++) {
            UserModel currentUser = userList.get(i);
            DepartmentModel dModel = DepartmentCache.getModel(currentUser.getDepartmentId());
            if (dModel != null) {
                CompanyModel cModel = CompanyCache.getModel(dModel.getCompanyId());
                roleUserJson = new JSONObject();
                roleUserJson.put("userName", Html.escape(currentUser.getUserName()) + (currentUser.isClosed() ? "<font color=red>[" + I18nRes.findValue("_bpm.platform", "已被注销") + "]</font>" : ""));
                roleUserJson.put("departmenFullName", dModel.getPathNameOfCache());
                roleUserJson.put("companyName", cModel.getName());

                userJson.add(roleUserJson);
            }
        }

        // 兼职成员
        List<UserMapModel> userMapModel = UserMapCache.getMapListOfRole(roleId);
        for (int i = 0; i < userMapModel.size(); i++) {
            UserMapModel mapUser = userMapModel.get(i);
            UserModel userModel = UserCache.getModel(mapUser.getUID());
            DepartmentModel dModel = DepartmentCache.getModel(mapUser.getDepartmentId());
            CompanyModel cModel = null;
            if (dModel != null) {
                cModel = CompanyCache.getModel(dModel.getCompanyId());
            }
            roleUserJson = new JSONObject();
            if (userModel != null) {
                roleUserJson.put("userName", Html.escape(userModel.getUserName()) + "(" + I18nRes.findValue("_bpm.platform", "兼") + ")" + (userModel.isClosed() ? "<font color=red>[" + I18nRes.findValue("_bpm.platform", "已被注销") + "]</font>" : ""));
            } else {
                roleUserJson.put("userName", mapUser.getUID() + "(" + I18nRes.findValue("_bpm.platform", "兼") + ")" + "<font color=red>[" + I18nRes.findValue("_bpm.platform", "帐号被删除") + "]</font>");
            }

            roleUserJson.put("departmenFullName", dModel != null ? dModel.getPathNameOfCache() : mapUser.getDepartmentId() + "<font color=red>[" + I18nRes.findValue("_bpm.platform", "部门被删除") + "]</font>");
            roleUserJson.put("companyName", cModel != null ? cModel.getName() : "");
            userJson.add(roleUserJson);
        }

        JSONArray returnJson = new JSONArray();
        for (int i = start; i < start + end && i <= userJson.size() - 1; i++) {
            returnJson.add(userJson.get(i));

        }
        newJson.put("totalRecords", userJson.size());
        newJson.put("curPage", currentPage);
        newJson.put("data", returnJson);
        responseObject.put("data", JSONObject.parseObject(JSON.toJSONString(newJson)));
        return responseObject.toString();
    }

    /**
     * 角色成员列表
     *
     * @param roleId
     * @return
     */
    public String getRoleUserList(String roleId) {
        // Renders the member list page shell. The rows are loaded later through getRoleUserJson,
        // using the roleId hidden field. The role must exist in the cache, since its name is read
        // directly.
        StringBuilder flag3Builder = new StringBuilder();
        StringBuilder flag1Builder = new StringBuilder();
        String sid = "<input type=hidden name=sid value=" + getContext().getSessionId() + ">\n";
        String rd = "<input type=hidden name=roleId id='roleId' value=" + roleId + ">\n";
        flag1Builder.append(I18nRes.findValue("_bpm.platform", "角色") + "<font size=2 color =red>" + RoleCache.getModel(roleId).getName() + "</font>" + I18nRes.findValue("_bpm.platform", "的成员列表"));

        Map<String, Object> macroLibraries = new HashMap<String, Object>();

        macroLibraries.put("flag3", flag3Builder.toString());
        macroLibraries.put("flag1", flag1Builder.toString());
        macroLibraries.put("page_title", I18nRes.findValue("_bpm.platform", "成员列表"));
        macroLibraries.put("sid", sid + rd);
        return HtmlPageTemplate.merge("_bpm.platform", "console.m.org.role.userlist.htm", macroLibraries);
    }

    /**
     * 获取虚拟用户列表
     *
     * @param roleId
     * @return
     */
    public String getVRoleUserList(String roleId) {
        // Renders the virtual-user list page shell. Its rows come from getRoleVUserJson.
        String sid = "<input type=hidden name=sid value=" + getContext().getSessionId() + ">\n";
        String rd = "<input type=hidden name=roleId id='roleId' value=" + roleId + ">\n";
        Map<String, Object> macroLibraries = new HashMap<String, Object>();

        macroLibraries.put("page_title", I18nRes.findValue("_bpm.platform", "成员列表"));
        macroLibraries.put("sid", sid + rd);
        return HtmlPageTemplate.merge("_bpm.platform", "console.m.org.role.vuserlist.htm", macroLibraries);
    }

    /**
     * @param roleId
     * @param currentPage
     * @param limit
     * @return
     */
    public String getRoleVUserJson(String roleId, String currentPage, String limit) {
        // Pagination works as in getRoleUserJson. Rows come from the virtual-user cache, with
        // department and unit names taken from the virtual caches.
        ResponseObject responseObject = ResponseObject.newOkResponse();
        /** 当前页 */
        int start = Integer.parseInt(currentPage) == 0 ? 1 : Integer.parseInt(currentPage);
        /** 每页的条速*/
        int end = Integer.parseInt(limit);
        start = (start - 1) * end;

        Map<String, Object> newJson = new HashMap<String, Object>();
        JSONArray userJson = new JSONArray();
        JSONObject roleVUserJson = null;

        List<VUserModel> vUserList = VUserCache.getVUserListOfRole(roleId);
        for (int i = 0; i < vUserList.size(); i++) {
            VUserModel currentUser = vUserList.get(i);
            UserModel userModel = UserCache.getModel(currentUser.getUID());
            String dId = currentUser.getDeptId();
            VDeptModel departmentModel = VDeptCache.getModel(dId);
            VUnitModel companyModel = VCompanyCache.getModel(departmentModel.getUnitId());

            roleVUserJson = new JSONObject();
            // A virtual user whose account is no longer cached is shown by UID with a deleted
            // marker. The row is not skipped.
            roleVUserJson.put("userName", userModel == null ? currentUser.getUID() + "[" + I18nRes.findValue("_bpm.platform", "已删除") + "]" : Html.escape(userModel.getUserName()));
            roleVUserJson.put("departmenFullName", departmentModel.getPathName());
            roleVUserJson.put("companyName", companyModel.getName());
            userJson.add(roleVUserJson);
        }

        JSONArray returnJson = new JSONArray();
        for (int i = start; i < start + end && i <= userJson.size() - 1; i++) {
            returnJson.add(userJson.get(i));
        }
        newJson.put("totalRecords", userJson.size());
        newJson.put("curPage", currentPage);
        newJson.put("data", returnJson);
        responseObject.put("data", JSONObject.parseObject(JSON.toJSONString(newJson)));
        return responseObject.toString();
    }

    /**
     * 合并角色分类
     *
     * @param groupNames
     * @param newGroupName
     * @return
     */
    public String mergeGroupName(String groupNames, String newGroupName) {
        // groupNames is a sheet payload: a count wrapped in the _AWSSHEETMODIFYCOUNT markers, then
        // records numbered 0 to count-1, each wrapped in its own numbered markers. Each record
        // names a group to merge into newGroupName.
        ResponseObject response = ResponseObject.newOkResponse();
        UtilString usData = new UtilString(groupNames);
        int modifyRecordCount = 0;

        modifyRecordCount = Integer.parseInt(usData.matchValue("_AWSSHEETMODIFYCOUNT{", "}AWSSHEETMODIFYCOUNT_"));
        for (int i = 0; i < modifyRecordCount; i++) {
            String groupName = usData.matchValue("_AWSSHEETMODIFYRECORD" + i + "{", "}AWSSHEETMODIFYRECORD" + i + "_");
            OrgDaoFactory.createRole().mergeGroupName(groupName, newGroupName);
        }
        /** 强制更新所有缓存 */
        RoleCache.getCache().reload(true);
        AccessControlCache.getCache().reload(true);
        response.msg(I18nRes.findValue("_bpm.platform", "合并成功"));
        HighSecurity.auditLog(getContext(), "org", I18nRes.findValue("_bpm.platform", "合并角色"), groupNames, I18nRes.findValue("_bpm.platform", "合并角色") + "：" + newGroupName, Level.INFO);
        return response.toString();
    }

    /**
     * 修改角色分类名称
     *
     * @param groupName
     * @param newGroupName
     * @return
     */
    public String modifyGroupName(String groupName, String newGroupName) {
        ResponseObject response = ResponseObject.newOkResponse();
        // A blank new name does nothing and returns the root list HTML instead of a JSON response.
        // Otherwise the rename reuses the DAO merge of one group into the new name.
        if (newGroupName.trim().length() == 0) {
            return getRoleRootList();
        } else {
            OrgDaoFactory.createRole().mergeGroupName(groupName, newGroupName);
            response.msg(I18nRes.findValue("_bpm.platform", "修改成功"));
            HighSecurity.auditLog(getContext(), "org", I18nRes.findValue("_bpm.platform", "修改分类"), groupName, I18nRes.findValue("_bpm.platform", "修改分类为") + "：" + newGroupName, Level.INFO);
        }
        return response.toString();
    }

    /**
     * 删除角色
     *
     * @param roleIds   多个角色组
     * @param groupName 角色分组名
     */
    public String removeRole(String roleIds, String groupName) {
        ResponseObject response = ResponseObject.newOkResponse();
        // roleIds is a space-separated list of ids. The id "1" is always skipped.
        UtilString myStr = new UtilString(roleIds.trim());
        List<String> myArray = myStr.split(" ");
        int r = 0;
        String msg = "";
        StringBuilder daoInfo = new StringBuilder();
        for (int i = 0; i < myArray.size(); i++) {
            // The model is read from the cache before deletion, so its name is still there for the
            // error message if the delete fails.
            RoleModel model = RoleCache.getModel(myArray.get(i));
            if (!"1".equals(myArray.get(i))) {
                try {
                    // The first failure stops the loop and returns an error that names that role.
                    // Roles deleted earlier in the list are not restored by this method.
                    r = OrgDaoFactory.createRole().delete(myArray.get(i));
                } catch (Exception e) {
                    e.printStackTrace();
                    response.err("[" + model.getName() + "]" + I18nRes.findValue("_bpm.platform", "导致角色不能全部删除") + ":" + e.getMessage());
                    return response.toString();
                }
                daoInfo.append("[OID:").append(model.getId()).append("/");
                daoInfo.append(model.getName()).append(']');
            }
        }

        response.msg(I18nRes.findValue("_bpm.platform", "删除成功"));
        return response.toString();
    }

    /**
     * 保存角色数据
     *
     * @param model
     * @return
     */
    public String saveRole(RoleModel model) {
        // The response starts as an error and becomes ok only in one of the two branches below. An
        // empty id means create, and any other id means update.
        ResponseObject response = ResponseObject.newErrResponse();
        /** 创建角色 */
        if (UtilString.isEmpty(model.getId())) {
            OrgDaoFactory.createRole().insert((RoleModelImpl) model);
            /** 重新装入角色 */
            ((RoleModelImpl) model).setModel(RoleCache.getModel(model.getId()));
            int groupSize = RoleCache.getListOfGroups(model.getCategoryName()).size();
            String groupName = "";
            // If the new role is the only one in its category, the group node JSON is returned so
            // the tree can add the category. Otherwise only the role node is returned.
            if (groupSize == 1) {
                response.put("data", JSONObject.parseObject(OrgTreeJsonUtil.getRoleGroupJson(this.getContext(), model.getCategoryName())));
            } else {
                groupName = model.getCategoryName();
                response.put("data", JSONObject.parseObject(OrgTreeJsonUtil.getRoleJson(this.getContext(), model, groupName)));
            }
            response.ok(I18nRes.findValue("_bpm.platform", "保存成功"));
        }

        /** 修改角色 */
        else {
            OrgDaoFactory.createRole().update((RoleModelImpl) model);
            response.put("data", JSONObject.parseObject(OrgTreeJsonUtil.getRoleJson(this.getContext(), model, model.getCategoryName())));
            response.ok(I18nRes.findValue("_bpm.platform", "修改成功"));
        }
        // Both branches include the model's update date, formatted to the minute.
        response.put("updateDate", UtilDate.datetimeFormat(model.getUpdateDate(), "yyyy-MM-dd HH:mm"));
        return response.toString();
    }

    /**
     * 获取角色批量注册页
     *
     * @param groupName
     * @return
     */
    public String getRoleBatchRegPage(String groupName) {
        // Callers without access to the group get an authority message page.
        if (!SecurityUtil.hasRoleGroupACSec(getContext(), groupName)) {
            return AlertWindow.getAuthorityMessagePage(I18nRes.findValue("_bpm.platform", "内容暂时无法访问"), I18nRes.findValue("_bpm.platform", "权限不够"));
        }
        String sp = ",\n";

        // Builds a JavaScript array literal of the groups the caller manages, for example
        // ['A','B',. The trailing comma is removed before the closing bracket, giving ['A','B'].
        // With no managed groups, the result is [].
        StringBuilder sbRoleGroup = new StringBuilder("[");
        String[] groupNames = RoleCache.getCategoryNames();
        for (int i = 0; i < groupNames.length; i++) {
            if (SecurityUtil.hasRoleGroupManagerACSec(getContext(), groupNames[i])) {
                sbRoleGroup.append("'");
                sbRoleGroup.append(Html.encodeForJavaScript(groupNames[i]));
                sbRoleGroup.append("',");
            }
        }
        // 去掉末尾逗号，没有分类时保留 "["
        if (sbRoleGroup.length() > 1) {
            sbRoleGroup.setLength(sbRoleGroup.length() - 1);
        }
        sbRoleGroup.append(']');

        StringBuilder lookAndFeel = new StringBuilder("[");
        StringBuilder hashLookAndFeel = new StringBuilder("var hashLookAndFeel = new Hashtable();\n");
        if (lookAndFeel.length() > sp.length()) {
            lookAndFeel.setLength(lookAndFeel.length() - sp.length());
        }
        lookAndFeel.append(']');

        StringBuilder varTags = new StringBuilder();
        varTags.append("var command = '';\n");
        varTags.append("var groupName = '").append(Html.encodeForJavaScript(groupName)).append("';\n");
        varTags.append("var roleGroupList = ").append(sbRoleGroup.toString()).append(";\n");
        varTags.append("var lookAndFeel = ").append(lookAndFeel.toString()).append(";\n");
        varTags.append(hashLookAndFeel);

        Map<String, Object> macroLibraries = new HashMap<String, Object>();
        macroLibraries.put("groupName", I18nRes.findValue("_bpm.platform", "当前岗位角色为") + ":" + groupName);
        macroLibraries.put("gridTitle", I18nRes.findValue("_bpm.platform", "当前岗位角色为") + ":" + groupName);
        macroLibraries.put("departmentFullName", "");
        macroLibraries.put("sid", super.getSIDFlag());
        macroLibraries.put("sessionId", getContext().getSessionId());
        macroLibraries.put("varTags", varTags.toString());
        macroLibraries.put("page_title", I18nRes.findValue("_bpm.platform", "批量新增角色"));
        macroLibraries.put("jsFile", "console.m.org.role.batchreg.js");
        // Unlike other pages, this flag is true only for the super master grade.
        macroLibraries.put("isSuperMaster", GradeSecurityUtil.isSuperMaster(getContext().getUID()));

        Map<String, Object> map = new HashMap<>();
        // An empty RoleModelImpl gives initCommonProperties default values for the new-role grid.
        RoleModelImpl model = new RoleModelImpl();
        map.put("role", model);
        initCommonProperties("role", map, macroLibraries);
        macroLibraries.put("orgExtendParams", OrgWeb.getDictData("role", this.getContext(), true));//获取扩展属性选项

        return HtmlPageTemplate.merge("_bpm.platform", "console.m.org.patchreg.form.htm", macroLibraries);
    }

    /**
     * 保存角色的批量数据
     *
     * @param groupName
     * @param data
     * @return
     */
    public String saveRoleBatchRegData(String groupName, String data) {
        // Reads the same counted sheet format as mergeGroupName. Each record holds fields wrapped
        // in named markers for group, name, number, look and feel, description and ext1 to ext5.
        // If the count cannot be read, the method returns a save-failed error before any insert.
        ResponseObject response = ResponseObject.newOkResponse();
        UtilString usData = new UtilString(data);
        int modifyRecordCount = 0;
        try {
            modifyRecordCount = Integer.parseInt(usData.matchValue("_AWSSHEETMODIFYCOUNT{", "}AWSSHEETMODIFYCOUNT_"));
        } catch (AWSException e) {
            modifyRecordCount = 0;
            response.err(I18nRes.findValue("_bpm.platform", "保存失败"));
            return response.toString();
        }
        // 批量添加角色数据
        String groupName1 = "";
        String roleName = "";
        String roleNo = "";
        String lookAndFeel = "";
        String roleDesc = "";
        String extend1 = "";
        String extend2 = "";
        String extend3 = "";
        String extend4 = "";
        String extend5 = "";
        StringBuilder daoInfo = new StringBuilder();
        StringBuilder ids = new StringBuilder();
        // i advances only after a successful insert. On the first failure, i is therefore the
        // number of rows already saved.
        for (int i = 0; i < modifyRecordCount; ) {
            String bindDataRecord = usData.matchValue("_AWSSHEETMODIFYRECORD" + i + '{', "}AWSSHEETMODIFYRECORD" + i + "_");
            UtilString usRowData = new UtilString(bindDataRecord);
            groupName1 = usRowData.matchValue("_groupName{", "}groupName_");
            roleName = usRowData.matchValue("_roleName{", "}roleName_");
            roleNo = usRowData.matchValue("_roleNo{", "}roleNo_");
            lookAndFeel = usRowData.matchValue("_lookAndFeel{", "}lookAndFeel_");
            roleDesc = usRowData.matchValue("_roleDesc{", "}roleDesc_");
            extend1 = usRowData.matchValue("ext1{", "}ext1_");
            extend2 = usRowData.matchValue("ext2{", "}ext2_");
            extend3 = usRowData.matchValue("ext3{", "}ext3_");
            extend4 = usRowData.matchValue("ext4{", "}ext4_");
            extend5 = usRowData.matchValue("ext5{", "}ext5_");

            RoleModelImpl model = new RoleModelImpl();
            // An empty id marks the record as new, the same test saveRole uses to choose between
            // insert and update.
            model.setId("");
            model.setLookAndFeel(lookAndFeel);
            model.setCategoryName(groupName1);
            model.setName(roleName);
            model.setNo(roleNo);
            model.setDesc(roleDesc);
            model.setExt1(extend1);
            model.setExt2(extend2);
            model.setExt3(extend3);
            model.setExt4(extend4);
            model.setExt5(extend5);
            try {
                int r = OrgDaoFactory.createRole().insert(model);
                daoInfo.append("[OID:").append(r).append("/");
                daoInfo.append(model.getName()).append(']');
                model.setModel(RoleCache.getModel(model.getId()));
                ids.append(model.getId()).append(" ");
                i++;
            } catch (AWSException e) {
                // The failed count includes the failing row. For example, with 5 rows and a
                // failure on the third, i is 2, so 2 are reported saved and 3 failed. Rows saved
                // earlier are not undone here.
                int count = modifyRecordCount - i;
                response.err(e.getMessage() + "\n"
                        + I18nRes.findValue("_bpm.platform", "保存成功") + "[" + i + "]" + I18nRes.findValue("_bpm.platform", "条") + "，"
                        + I18nRes.findValue("_bpm.platform", "保存失败") + "[" + count + "]" + I18nRes.findValue("_bpm.platform", "条"));
                return response.toString();
            }
        }
        response.msg(I18nRes.findValue("_bpm.platform", "保存成功"));
        // The audit entry, listing the space-separated new ids, is written only when every row was
        // inserted.
        HighSecurity.auditLog(getContext(), "org", I18nRes.findValue("_bpm.platform", "批量新增角色"), ids.toString(), I18nRes.findValue("_bpm.platform", "批量新增角色"), Level.INFO);
        return response.toString();
    }

    /**
     * Moves the role one place up in its ordering through the role DAO and returns a success
     * message. The me and groupName arguments are not read.
     */
    public String upIndex(UserContext me, String roleId, String groupName) {
        ResponseObject object = ResponseObject.newOkResponse();
        OrgDaoFactory.createRole().upIndex(roleId);
        object.msg(I18nRes.findValue("_bpm.platform", "向上移动成功"));
        return object.toString();
    }

    /**
     * Mirror of upIndex: moves the role one place down through the role DAO and returns a success
     * message.
     */
    public String downIndex(UserContext me, String roleId, String groupName) {
        ResponseObject object = ResponseObject.newOkResponse();
        OrgDaoFactory.createRole().downIndex(roleId);
        object.msg(I18nRes.findValue("_bpm.platform", "向下移动成功"));
        return object.toString();
    }

}
