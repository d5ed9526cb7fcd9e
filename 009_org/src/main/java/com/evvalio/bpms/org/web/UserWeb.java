/*
 * Serves the organization console's user screens: it renders user lists, cards, edit forms,
 * part-time post lists, batch-registration grids and move dialogs as HTML, and answers the grid
 * and tree with JSON. Every page follows the same path. It reads the in-memory org caches
 * (company, department, role, user, user map), asks GradeSecurityUtil, SecurityUtil and
 * HighSecurity what the operator may see or change, fills a macro map, and merges that map into a
 * named template through HtmlPageTemplate.merge. Writes go through OrgDaoFactory.createUser() or
 * SDK.getORGAPI(), with audit logs where security roles are involved, and results come back as
 * ResponseObject strings. The remaining methods export users to an xlsx workbook with Apache POI,
 * crop photos and pictures with ImageIO and AWT, pass reporting-line operations through to
 * MReportUtil, and strip access-control entries from a disabled user's private teams.
 */
package com.evvalio.bpms.org.web;

import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.plugin.profile.ACPluginProfile;
import com.evvalio.apps.resource.plugin.profile.DCPluginProfile;
import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.cache.util.ProcessDefVersionUtil;
import com.evvalio.bpms.bpmn.engine.model.def.NotifyPolicyModel;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.def.UserTaskModel;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.FastFiles;
import com.evvalio.bpms.commons.htmlframework.AlertWindow;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.log.auditing.constant.AuditConst;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.security.ac.ACProfileManager;
import com.evvalio.bpms.commons.security.ac.AccessControlAPI;
import com.evvalio.bpms.commons.security.ac.cache.AccessControlCache;
import com.evvalio.bpms.commons.security.ac.model.AccessControlModel;
import com.evvalio.bpms.commons.security.high.HighSecurity;
import com.evvalio.bpms.commons.security.high.model.HighSecurityModel;
import com.evvalio.bpms.commons.security.logging.model.Level;
import com.evvalio.bpms.commons.security.mgtgrade.util.GradeSecurityUtil;
import com.evvalio.bpms.form.engine.helper.iae.ImpExpHelper;
import com.evvalio.bpms.org.cache.CompanyCache;
import com.evvalio.bpms.org.cache.DepartmentCache;
import com.evvalio.bpms.org.cache.RoleCache;
import com.evvalio.bpms.org.cache.TeamCache;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.cache.UserMapCache;
import com.evvalio.bpms.org.dao.OrgDaoFactory;
import com.evvalio.bpms.org.model.CompanyModel;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.RoleModel;
import com.evvalio.bpms.org.model.TeamModel;
import com.evvalio.bpms.org.model.UserMapModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.org.model.impl.UserModelImpl;
import com.evvalio.bpms.org.util.HideInfoUtil;
import com.evvalio.bpms.org.util.MReportUtil;
import com.evvalio.bpms.org.util.OrgTreeJsonUtil;
import com.evvalio.bpms.org.util.OrgUtil;
import com.evvalio.bpms.org.util.SecurityUtil;
import com.evvalio.bpms.org.util.TreeOrderUtil;
import com.evvalio.bpms.server.DispatcherRequest;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.conf.portal.AWSPortalConf;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.dc.DCStoreUtil;
import com.evvalio.bpms.server.fs.file.ReadDCFile;
import com.evvalio.bpms.server.fs.impl.PhotoProcessor;
import com.evvalio.bpms.server.fs.impl.PictureProcessor;
import com.evvalio.bpms.util.Html;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilIO;
import com.evvalio.bpms.util.UtilQTip;
import com.evvalio.bpms.util.UtilSerialize;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSAPIException;
import com.evvalio.exception.AWSException;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.PortalAPI;
import com.evvalio.sdk.local.api.internal.ORGAPIImpl;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.CropImageFilter;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageFilter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.swing.ImageIcon;

import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;

/**
 * 类描述：组织管理之用户
 * 字符编码：UTF-8
 */
public class UserWeb extends OrgWeb {

    /**
     * Hands the operator's context to OrgWeb. Methods below that call getContext() instead of
     * using their `me` argument rely on the value kept there.
     */
    public UserWeb(UserContext me) {
        super(me);
    }

    /**
     * 获取用户列表
     *
     * @param me          上下文
     * @param companyId   单位
     * @param departmentId 部门
     * @return
     */
    public String getUserList(UserContext me, String companyId, String departmentId) {
        // Delegates to the full overload with isSetSecurity false, so the list page opens in
        // normal mode rather than direct-authorization mode.
        return getUserList(me, companyId, departmentId, false);
    }

    /**
     * 获取用户列表
     *
     * @param me            上下文
     * @param companyId     单位
     * @param departmentId   部门
     * @param isSetSecurity 是否直接授权用户
     * @return
     */
    public String getUserList(UserContext me, String companyId, String departmentId, boolean isSetSecurity) {
        // An empty company falls back to the operator's own company. After this, companyId is
        // empty only if that company's id is itself empty.
        if (UtilString.isEmpty(companyId)) {
            companyId = me.getCompanyModel().getId();
        }
        // A hidden field carrying the session id, which the template places inside its form so
        // every posted command keeps the session.
        String sid = "<input type=hidden name=sid value=" + me.getSessionId() + ">\n";
        StringBuilder company = new StringBuilder("");
        StringBuilder department = new StringBuilder("");
        /**
         * 显示用户列表截面信息：单位名称-部门名称
         */
        company.append(I18nRes.findValue("_bpm.platform", "单位") + "：<select name='select_company'  class ='awsui-select' onchange=\"execMyCommand2(frmMain,'CONSOLE_M_ORG_USER_LIST');return false;\">");
        // Only the account whose UID is exactly "admin" gets company options; for any other
        // operator the company select is emitted with no options at all.
        if (me.getUID().equals("admin")) {
            if (UtilString.isEmpty(companyId)) {
                company.append("<option value=0>" + I18nRes.findValue("_bpm.platform", "请选择") + "</option>\n");
                departmentId = "";
            } else {
                // The current company is written first so the browser shows it as selected without
                // a "selected" attribute; the loop below skips it to avoid a duplicate entry.
                company.append("<option value=" + companyId + ">【" + CompanyCache.getModel(companyId).getNo() + "】" + CompanyCache.getModel(companyId).getName() + "</option>\n");
            }
            // Walks every cached company in cache order, using the form "【no】name" for each
            // option.
            Iterator<CompanyModel> htList = CompanyCache.getCache().iterator();
            while (htList.hasNext()) {
                CompanyModel model = htList.next();
                if (!model.getId().equals(companyId)) {
                    company.append("<option value=" + model.getId() + " >【" + model.getNo() + "】" + model.getName() + "</option>\n");
                }
            }
        }
        company.append("</select>");
        // The department select re-posts CONSOLE_M_ORG_USER_LIST through execMyCommand when
        // changed, while the company select uses execMyCommand2.
        department.append(I18nRes.findValue("_bpm.platform", "部门") + "：<select name='select_dept'  class ='awsui-select' onchange=\"execMyCommand(frmMain,'CONSOLE_M_ORG_USER_LIST');return false;\">");
        // The current department is placed first only when both ids are present; otherwise a
        // "please select" option with value 0 comes first.
        if (!UtilString.isEmpty(companyId) && !UtilString.isEmpty(departmentId)) {
            department.append("<option value=" + departmentId + ">" + DepartmentCache.getModel(departmentId).getPathNameOfCache() + "</option>\n");
        } else {
            department.append("<option value=0>" + I18nRes.findValue("_bpm.platform", "请选择") + "</option>\n");
        }
        List<DepartmentModel> htList = null;
        // Departments are loaded only for a known company; with an empty companyId the list stays
        // null and the select holds just its first option.
        if (!UtilString.isEmpty(companyId)) {
            htList = DepartmentCache.getListOfCompany(companyId);
        }
        if (htList != null) {
            for (int i = 0; i < htList.size(); i++) {
                DepartmentModel model = htList.get(i);
                boolean isCurrentMaster = false;
                // A department is offered only when the operator passes hasPermissionOfDepartment
                // for it (called with true), and the current one is skipped because it is already
                // first.
                isCurrentMaster = GradeSecurityUtil.hasPermissionOfDepartment(me.getUID(), model.getId(), true);
                if (isCurrentMaster && !model.getId().equals(departmentId)) {
                    department.append("<option value=").append(model.getId()).append(" >").append(model.getPathNameOfCache()).append("</option>\n");
                }
            }
        }
        department.append("</select>");

        /**
         * 组织树节点导航参数
         */
        String departmentFullNameJson = new DepartmentWeb(me).getDepartmentFullNameNav(companyId, departmentId);
        // A missing "msg" gives null, which is turned into an empty title below rather than the
        // text "null".
        String departmentFullName = JSONArray.parseObject(departmentFullNameJson).getString("msg");

        Map<String, Object> macroLibraries = new HashMap<String, Object>(7);
        macroLibraries.put("sessionId", me.getSessionId());
        macroLibraries.put("gridTitle", departmentFullName == null ? "" : departmentFullName);// 当前节点全路径
        macroLibraries.put("select_company", company.toString());
        macroLibraries.put("select_dept", department.toString());
        macroLibraries.put("sid", sid);
        // Passed as the string "1" or "0" because the template compares text, not a boolean.
        macroLibraries.put("isSetSecurity", isSetSecurity ? "1" : "0");
        htList = null;
        // Produces the complete list page; callers such as downIndex and upIndex return this
        // markup directly after reordering.
        return HtmlPageTemplate.merge("_bpm.platform", "console.m.org.user.list.htm", macroLibraries);
    }

    /**
     * 获取用户卡片模板列表
     *
     * @param me          上下文
     * @param companyId   单位
     * @param departmentId departmentId
     * @param userId      用户 ID
     * @param defaultRoleId 角色 ID
     * @return
     */
    public String getUserCard(UserContext me, String companyId, String departmentId, String userId, String defaultRoleId) {
        // Collects JavaScript variable declarations that the card template injects as its script
        // preamble.
        StringBuilder js = new StringBuilder();
        UserModel model = null;
        // The incoming userId may be either a UID or a unique id: the UID lookup runs first, and
        // the unique-id lookup is tried only when it finds nothing.
        if (!UtilString.isEmpty(userId)) {
            // 根据给出的uid或uniqueId获取用户信息
            model = UserCache.getModel(userId);
            if (model == null) {
                model = UserCache.getModelOfUniqueId(userId);
            }
        }
        // Whatever form the caller sent, the script receives the unique id as userId and the
        // account name as uid; both are empty strings when no user matched.
        js.append("var userId='" + (model == null ? "" : model.getUniqueId()) + "';\n");
        js.append("var uid='" + (model == null ? "" : model.getUID()) + "';\n");
        // The request-supplied ids go through Html.encodeForJavaScript because each one lands
        // inside a single-quoted JavaScript string literal.
        js.append("var departmentId='" + Html.encodeForJavaScript(departmentId) + "';\n");
        js.append("var companyId='" + Html.encodeForJavaScript(companyId) + "';\n");
        js.append("var sessionId='" + me.getSessionId() + "';\n");
        js.append("var defaultRoleId='" + Html.encodeForJavaScript(defaultRoleId) + "';\n");
        // isDesign is written unquoted, so the template sees a JavaScript boolean rather than a
        // string.
        js.append("var isDesign=" + OrgUtil.isOrgDesignVersion(DispatcherRequest.getContext()) + ";\n");
        Map<String, Object> macroLibraries = new HashMap<String, Object>();
        /* 启用扩展结构引用 */
        boolean isShowExtendorg = SDK.getAppAPI().isActive("com.evvalio.apps.extendorg");
        macroLibraries.put("isShowExtendorg", isShowExtendorg);
        macroLibraries.put("js", js.toString());
        macroLibraries.put("sid", "<input type=hidden name=sid value=" + me.getSessionId() + ">\n");
        // The card is read-only unless the operator has write rights on the department or is a
        // system or security master.
        boolean isReadOnly = !GradeSecurityUtil.isDeptWriteMaster(departmentId, me.getUID()) && !GradeSecurityUtil.isSystemMaster(me.getUID()) && !GradeSecurityUtil.isSecurityMaster(me.getUID());
        boolean orgIdentityManagedByThird = SDK.getAppAPI().getPropertyBooleanValue("_bpm.platform", "orgIdentityManagedByThird", false);
        if (GradeSecurityUtil.isDeptWriteMaster(departmentId, me.getUID()) && orgIdentityManagedByThird) {
            isReadOnly = false;
        }
        macroLibraries.put("isReadOnly", isReadOnly);
        // System master is tested first, so an operator who is both system and security master is
        // reported as "sys".
        if (GradeSecurityUtil.isSystemMaster(me.getUID())) {
            macroLibraries.put("securityUserType", "sys");
        } else if (GradeSecurityUtil.isSecurityMaster(me.getUID())) {
            macroLibraries.put("securityUserType", "sec");
        } else {
            macroLibraries.put("securityUserType", "");
        }
        // A new-user card (no model) is treated as open; only an existing closed account sets
        // isClosed.
        boolean isClosed = false;
        if (model != null) {
            isClosed = model.isClosed();
        }
        // The raw property text is passed through, so the template decides how to read values such
        // as "true" or "1".
        macroLibraries.put("ifHiddenWhenUserClosed", SDK.getAppAPI().getProperty("_bpm.platform", "ifHiddenWhenUserClosed"));
        macroLibraries.put("isClosed", isClosed);

        // 汇报关系应用已启用时显示业务线
        boolean isShowLOB = SDK.getAppAPI().isActive("com.evvalio.apps.addons.mreporter");
        // The line-of-business section appears only when the reporting-relations app is active.
        macroLibraries.put("isShowLOB", isShowLOB);


        // The card page embeds the create/edit form; getUserForm renders that form separately.
        return HtmlPageTemplate.merge("_bpm.platform", "console.m.org.user.formcard.create.page.htm", macroLibraries);
    }

    /**
     * 用户新建/修改表单
     *
     * @param me          上下文
     * @param companyId   单位
     * @param departmentId departmentId
     * @param userId      user id
     * @return 返回表单页面
     */
    public String getUserForm(UserContext me, String companyId, String departmentId, String userId) {
        // Delegates with active = 0 and no default role.
        return getUserForm(me, companyId, departmentId, userId, 0);
    }

    /**
     * 用户新建/修改表单
     *
     * @param me          上下文
     * @param companyId   单位
     * @param departmentId departmentId
     * @param userId      user id
     * @param roleId      role id
     * @return 返回表单页面
     */
    public String getUserForm(UserContext me, String companyId, String departmentId, String userId, String roleId) {
        // Delegates with active = 0 and the given role as the default role for a user who has
        // none.
        return getUserForm(me, companyId, departmentId, userId, 0, roleId);
    }

    /**
     * 用户新建/修改表单
     *
     * @param me          上下文
     * @param companyId   单位
     * @param departmentId departmentId
     * @param userId      user id
     * @param active      active
     * @return 返回表单页面
     */
    public String getUserForm(UserContext me, String companyId, String departmentId, String userId, int active) {
        // Delegates with no default role.
        return getUserForm(me, companyId, departmentId, userId, active, null);
    }

    /**
     * 用户新建/修改表单
     *
     * @param me            上下文
     * @param companyId     单位
     * @param departmentId  departmentId
     * @param userId        user id
     * @param active        active
     * @param defaultRoleId 默认角色 id
     * @return 返回表单页面
     */
    public String getUserForm(UserContext me, String companyId, String departmentId, String userId, int active, String defaultRoleId) {
        /** 验证单位和部门是否存在 */
        CompanyModel companyModel = CompanyCache.getModel(companyId);
        // A missing company or department returns a bare localized message string instead of a
        // page, so callers must be ready to show plain text.
        if (companyModel == null) {
            return I18nRes.findValue("_bpm.platform", "单位不存在");
        }
        DepartmentModel departmentModel = DepartmentCache.getModel(departmentId);
        if (departmentModel == null) {
            return I18nRes.findValue("_bpm.platform", "部门不存在");
        }
        /* 读取组织身份是否由第三方管理（结果未使用） */
        SDK.getAppAPI().getPropertyBooleanValue("_bpm.platform", "orgIdentityManagedByThird", false);

        // Same hidden session field as on the list page, merged as "sid".
        String sid = "<input type=hidden name=sid value=" + me.getSessionId() + ">\n";
        String openstyle = "";
        // 使用UID取得用户
        if (UtilString.isEmpty(userId)) { // 新建用户
            openstyle = "1";
        } else { // 使用uid
            openstyle = "0";
        }
        // A new user starts from an empty UserModelImpl so that every field builder below has a
        // model to read.
        UserModel currentModel = new UserModelImpl();
        // In edit mode the id is tried as a UID and then as a unique id, just as in getUserCard.
        if (openstyle.equals("0")) { // uid
            currentModel = UserCache.getModel(userId);
            if (currentModel == null) {
                currentModel = UserCache.getModelOfUniqueId(userId);
            }
            // userId is rewritten to the unique id, so the value later merged as "user_id" is
            // always in unique-id form for an existing user.
            if (currentModel != null) {
                userId = currentModel.getUniqueId();
            }
        }
        // A system master always sees a role on the form: an empty role is filled with
        // HighSecurity's default user role before the defaultRoleId fallback below can apply.
        if (GradeSecurityUtil.isSystemMaster(me.getUID())) {
            if (UtilString.isEmpty(currentModel.getRoleId())) {
                ((UserModelImpl) currentModel).setRoleId(HighSecurity.getUserDefaultRole());
            }
        }
        // A closed account gets disabled=true on every editable control, making the whole form
        // read-only.
        boolean isClosed = currentModel.isClosed();
        String editorStr = "";
        if (isClosed) {
            editorStr = "disabled=true";
        }

        String info = "";
        // The default-password notice appears only when creating a user, since an edited account
        // keeps its existing password.
        if (UtilString.isEmpty(userId)) { // userUniqueId为空时则为新建用户,修改时不提示默认口令
            info = "<font color=red>" + I18nRes.findValue("_bpm.platform", "注意新用户口令默认为") + " ‘" + AWSPortalConf.getSecurityPwdDefault() + "’</font>";
        }

        String txtUserName = ""; // 用户姓名
        // Only the edit form adds the i18n attribute keyed by the user's UID, because a new user
        // has no UID yet to key translated names on.
        if ("1".equals(openstyle)) {
            txtUserName = "<input type='text' name='userName' id='userName' class ='txt' " + editorStr + "  maxlength=32 size=35 value='" + currentModel.getUserName() + "'>";
        } else {
            txtUserName = "<input type='text' name='userName' i18n=\"{'appId':'_bpm.platform','metadataType':'USER_NAME_','keyID':'" + currentModel.getUID() + "'}\" id='userName' class ='txt' " + editorStr + "  maxlength=32 size=35 value='" + currentModel.getUserName() + "'>";
        }

        String txtUID; // 用户账号
        // The account name can be typed only when creating; on edit the input is always disabled.
        if (UtilString.isEmpty(userId)) {
            txtUID = "<input type='text' " + editorStr + " name='uid' class ='txt'   value='" + currentModel.getUID() + "'>";
        } else {
            txtUID = "<input type='text'  disabled=true  name='uid' class ='txt'   value='" + currentModel.getUID() + "'>";
        }

        // The select has no "selected" attribute; the current value is simply emitted first so it
        // shows as chosen. Example: a manager gets "是" first, anyone else "否" first.
        StringBuilder isManager = new StringBuilder("<select  " +
                "name=isManager " +
                "class='awsui-select' " + editorStr + ">"); // 是否管理员
        // The current value decides the option order, which is how the select shows the user's
        // present setting.
        if (currentModel.isManager()) {
            isManager.append("<option value='1'>" + I18nRes.findValue("_bpm.platform", "是") + "</option>");
            isManager.append("<option value='0'>" + I18nRes.findValue("_bpm.platform", "否") + "</option>");
        } else {
            isManager.append("<option value='0'>" + I18nRes.findValue("_bpm.platform", "否") + "</option>");
            isManager.append("<option value='1'>" + I18nRes.findValue("_bpm.platform", "是") + "</option>");
        }
        isManager.append("</select>");

        StringBuilder isSingleLogin = new StringBuilder("<select " +
                "class='awsui-select' " +
                "name=isSingleLogin " + editorStr + ">"); // 是否唯一登录

        // Same ordering trick as the manager select, here for single-login control.
        if (currentModel.isSingleLogin()) {
            isSingleLogin.append("<option value='1'>" + I18nRes.findValue("_bpm.platform", "控制") + "</option>");
            isSingleLogin.append("<option value='0'>" + I18nRes.findValue("_bpm.platform", "不控制") + "</option>");
        } else {
            isSingleLogin.append("<option value='0'>" + I18nRes.findValue("_bpm.platform", "不控制") + "</option>");
            isSingleLogin.append("<option value='1'>" + I18nRes.findValue("_bpm.platform", "控制") + "</option>");
        }
        isSingleLogin.append("</select>");

        // The placeholder shows the accepted IP formats: a prefix, a full address, a dash range,
        // and several of these joined by commas.
        String userIp = "<input type='text' name='userIp' class ='txt' " + editorStr + "   placeholder='192.168." + I18nRes.findValue("_bpm.platform", "或") + "192.167.1." + I18nRes.findValue("_bpm.platform", "或") + "192.168.1.9" + I18nRes.findValue("_bpm.platform", "或") + "10.14.2.45-10.14.2.49，" + I18nRes.findValue("_bpm.platform", "多重组合使用英文逗号分隔") + "' value='" + currentModel.getUserIp() + "'>";

        // 部门以名称显示，部门ID放在隐藏域中
        StringBuilder txtDepartmentId = new StringBuilder("<SELECT name=departmentId  class ='awsui-select' >\n");
        txtDepartmentId = new StringBuilder();
        // The department is shown as "company//department path" text, with its id carried in a
        // hidden departmentId field. In edit mode it comes from the user's own department,
        // ignoring the request's department; in create mode it comes from the department validated
        // above.
        if (openstyle.equals("0")) { // 根据用户所在部门
            DepartmentModel tmpDepartmentModel = DepartmentCache.getModel(currentModel.getDepartmentId());
            // If the edited user's department or company no longer exists, the method returns a
            // plain message instead of the form.
            if (tmpDepartmentModel == null) {
                return I18nRes.findValue("_bpm.platform", "该用户所在部门不存在");
            }
            CompanyModel tmpcompany = CompanyCache.getModel(tmpDepartmentModel.getCompanyId());
            if (tmpcompany == null) {
                return I18nRes.findValue("_bpm.platform", "该用户所在单位不存在");
            }

            // A double slash separates the company name from the department's cached path name in
            // the label.
            txtDepartmentId.append(tmpcompany.getName()).append("//");
            txtDepartmentId.append(tmpDepartmentModel.getPathNameOfCache());
            txtDepartmentId.append("<input type='hidden' name='departmentId' id='departmentId' value='");
            txtDepartmentId.append(tmpDepartmentModel.getId()).append("'/>");

        } else {
            txtDepartmentId.append(companyModel.getName()).append("//");
            txtDepartmentId.append(departmentModel.getPathNameOfCache());
            txtDepartmentId.append("<input type='hidden' name='departmentId' id='departmentId' value='");
            txtDepartmentId.append(departmentModel.getId()).append("'/>");
        }

        // The caller's default role applies only when the user still has no role, which covers new
        // users and existing users whose role is empty.
        if (UtilString.isEmpty(currentModel.getRoleId()) && UtilString.isNotEmpty(defaultRoleId)) {
            ((UserModelImpl) currentModel).setRoleId(defaultRoleId);
        }
        // The role label has the form "category/name" and is an empty string when the role id does
        // not resolve.
        RoleModel userRole = RoleCache.getModel(currentModel.getRoleId());
        String roleName = userRole == null ? "" : (userRole.getCategoryName() + "/" + userRole.getName());

        // Every text field below is built the same way: the current model value sits in a
        // single-quoted value attribute, and editorStr disables it for closed accounts.
        String txtUserNo = "<input type='text' name='userNo' class ='txt' " + editorStr + "   value='" + currentModel.getUserNo() + "'>"; // 用户职工号

        String txtOfficeTel = "<input type='text' name='officeTel' class ='txt' " + editorStr + "  value='" + currentModel.getOfficeTel() + "'>";// 电话
        String txtOfficeFax = "<input type='text' name='officeFax' class ='txt' " + editorStr + " value='" + currentModel.getOfficeFax() + "'>";// 传真
        String txtMobile = "<input type='text' name='mobile' class ='txt' " + editorStr + "  value='" + currentModel.getMobile() + "'>";// 手机
        String txtEmail = "<input type='text' name='email' class ='txt' " + editorStr + "   value='" + currentModel.getEmail() + "'>";// 邮箱

        /* 岗位编号、岗位、岗位层级、汇报对象 */
        String positionNo = "<input type='text' name='positionNo' class ='txt' " + editorStr + "  value='" + currentModel.getPositionNo() + "'>";
        String positionName = "<input type='text' name='positionName' class ='txt' " + editorStr + "  value='" + currentModel.getPositionName() + "'>";
        String positionLayer = "<input type='text' name='positionLayer' class ='txt'  " + editorStr + " value='" + currentModel.getPositionLayer() + "'>";
        String reportTo = "<input type='text' name='reportTo' class ='txt' " + editorStr + " placeholder='" + I18nRes.findValue("_bpm.platform", "账户名如果为空按所在部门主管寻找汇报人") + "'  value='" + currentModel.getReportTo() + "'>";

        // One macro map feeds the whole form template; later puts with the same key replace
        // earlier ones.
        Map<String, Object> macroLibraries = new HashMap<String, Object>();
        /** 个人工作日历下拉 */
        boolean isActive = SDK.getAppAPI().isActive("com.evvalio.apps.addons.workcalendar");
        String workcanlendar = null;
        // The work-calendar combobox and its option data appear only when the work-calendar app is
        // active; otherwise "datas" is "[]" and a grey note explains that efficiency is counted in
        // plain hours.
        if (isActive) {
            workcanlendar = "<input  id='workcanlendar' name='workcanlendar' class='awsui-combobox' " + editorStr + ">";
            macroLibraries.put("datas", OrgUtil.getWorkcalendarJsonValue());
        } else {
            workcanlendar = "<font color='#b3b3b3'>" + I18nRes.findValue("_bpm.platform", "工作日历未安装效率统计以小时计算不区分工作时间和节假日") + "</font>";
            macroLibraries.put("datas", "[]");
        }
        // A null calendar becomes an empty default, so the template never receives null.
        macroLibraries.put("defaultValue", currentModel.getWorkCalendar() != null ? currentModel.getWorkCalendar() : "");
        /** 人员页面 */
        macroLibraries.put("companyId", companyId);
        // "departmentId" holds the display markup, including the hidden id field, not just the id.
        macroLibraries.put("departmentId", txtDepartmentId.toString());
        macroLibraries.put("userName", txtUserName.toString());
        macroLibraries.put("userNo", txtUserNo);
        macroLibraries.put("pwdDefault", AWSPortalConf.getSecurityPwdDefault());
        macroLibraries.put("userIp", userIp);

        // The model is wrapped under the key "user" for the inherited initCommonProperties, which
        // receives the same macro map.
        Map<String, Object> map = new HashMap<>();
        map.put("user", currentModel);

        // Called before the position fields are put, so the entries placed after this call take
        // precedence over any with the same key.
        initCommonProperties("user", map, macroLibraries);

        macroLibraries.put("positionName", positionName);
        macroLibraries.put("positionNo", positionNo);
        macroLibraries.put("reportTo", reportTo);
        macroLibraries.put("positionLayer", positionLayer);

        // The role id is merged as plain text next to the "category/name" label built earlier.
        macroLibraries.put("roleId", currentModel.getRoleId());
        macroLibraries.put("roleName", roleName);
        macroLibraries.put("uid", txtUID.toString());
        macroLibraries.put("isManager", isManager.toString());
        macroLibraries.put("isSingleLogin", isSingleLogin.toString());
        macroLibraries.put("info", info.toString());
        macroLibraries.put("page_title", I18nRes.findValue("_bpm.platform", "人员信息"));
        macroLibraries.put("sid", sid);
        macroLibraries.put("openstyle", openstyle); // 0:修改 1:新建
        macroLibraries.put("user_id", userId);
        macroLibraries.put("officeTel", txtOfficeTel);
        macroLibraries.put("officeFax", txtOfficeFax);
        macroLibraries.put("mobile", txtMobile);
        macroLibraries.put("email", txtEmail);
        // Passed as the text "true" or "false", unlike isClosed, which is merged as a boolean
        // further down.
        macroLibraries.put("isDisabled", String.valueOf(currentModel.isClosed()));


        // Both the stored photo URL and the temporary upload URL are supplied; the temporary one
        // is used by the upload and crop dialog.
        String url = getPhotoUrl(me, currentModel.getUID());
        String tempUrl = PhotoProcessor.getTmpPhotoUrl(me, currentModel.getUID());
        // Clicking the picture calls openShutPhotoWindow to upload a new head photo.
        macroLibraries.put("photo", "<a href='###' onclick='openShutPhotoWindow();return false;' title='" + I18nRes.findValue("_bpm.platform", "点击") + "，" + I18nRes.findValue("_bpm.platform", "可以上传头像") + "'><img  id='userPicture' width='110px' height='120px' src='" + url + "'/></a>");
        macroLibraries.put("photoURL", url);
        macroLibraries.put("userPhotoTmp", tempUrl);

        macroLibraries.put("workcanlendar", workcanlendar);
        macroLibraries.put("sessionId", me.getSessionId());
        macroLibraries.put("isClosed", isClosed);
        macroLibraries.put("appId", "_bpm.platform");

        // The third argument is true for a new user, so getDictData can tell creation from
        // editing.
        macroLibraries.put("orgExtendParams", OrgWeb.getDictData("user", getContext(), "1".equals(openstyle)));

        /**是否显示用户安全级别处理**/
        String isUIFileSecurityLevel = SDK.getAppAPI().getProperty("_bpm.platform", "isUIFileSecurityLevel");
        // The security-level controls stay hidden unless platform security levels are on or the
        // isUIFileSecurityLevel property is exactly "1"; in that case empty placeholders are
        // merged so the template still finds every key.
        if (!HighSecurity.isSecurityLevel() && !"1".equals(isUIFileSecurityLevel)) {
            macroLibraries.put("securityLevelShow", "none");
            macroLibraries.put("securityLevelOption", "<option value='0'></option>");
            macroLibraries.put("securityUserType", "");
            macroLibraries.put("securityIsSecAdmin", "");
        } else {

            // Each entry of the security list is a two-item list of level and label.
            HighSecurityModel highSecurityMod = HighSecurity.getSecModel();
            List<List<String>> formSecurityList = highSecurityMod.getUserSecurityList();
            macroLibraries.put("securityLevelShow", "");
            StringBuilder securityOption = new StringBuilder();

            // The level is compared as a string. Example: a user at level 2 gives "2", which
            // selects the option whose first item is "2".
            String level = currentModel.getSecurityLevel() + "";
            // An entry is shown only when it has exactly two items and its localized label is not
            // empty.
            for (List listItem : formSecurityList) {
                String label = I18nRes.findValue("_bpm.platform", listItem.get(1).toString());
                if (listItem.size() == 2 && !UtilString.isEmpty(label)) {
                    String itemLevel = listItem.get(0).toString();
                    securityOption.append("<option value='" + itemLevel + "' " + (itemLevel.equals(level) ? "selected" : "") + ">" + label + "</option>");
                }
            }
            macroLibraries.put("securityLevelOption", securityOption);
            // 三员模式下区分系统管理员与安全保密员
            macroLibraries.put("securityUserType", HighSecurity.is3PSysAdmin(getContext().getUID())?"sys":"sec");

            // Applies only on the isUIFileSecurityLevel path, where it overrides the sys/sec value
            // chosen just above.
            if ("1".equals(isUIFileSecurityLevel) && GradeSecurityUtil.isSuperMaster(getContext().getUID())) {
                // 开启界面密级时超级管理员按系统管理员处理
                macroLibraries.put("securityUserType", "sys");
            }

            // The template receives the text "true" or "false" for the security-administrator
            // flag.
            macroLibraries.put("securityIsSecAdmin", HighSecurity.is3PSecAdmin(getContext().getUID()) ? "true" : "false");
        }
        /* 组织身份是否由第三方管理 */
        macroLibraries.put("orgIdentityManagedByThird", SDK.getAppAPI().getPropertyBooleanValue("_bpm.platform", "orgIdentityManagedByThird", false));
        // The order of puts matters only for duplicate keys; this final merge sees the last value
        // stored for each.
        return HtmlPageTemplate.merge("_bpm.platform", "console.m.org.user.form.htm", macroLibraries);
    }

    /**
     * 用户拓展表单管理
     *
     * @param me     上下文
     * @param userId user id
     * @return
     */
    public String getUserFormExt(UserContext me, String userId) {
        /** 扩展结构空模型判断标准，基础BO对象被删除 */
        if (BOCache.getInstance().getModelByEntityName("BO_ORG_EXT_USER") == null) {
            // When the BO_ORG_EXT_USER business object is missing, a not-found page replaces the
            // extension form entirely.
            return AlertWindow.getNotFoundMessagePage(I18nRes.findValue("_bpm.platform", "内容暂时无法访问"), I18nRes.findValue("_bpm.platform", "安装扩展结构应用后该功能可正常使用"));
        }
        Map<String, Object> macroLibraries = new HashMap<String, Object>();
        // The extension form needs only the session values; everything else is loaded by the
        // template itself.
        macroLibraries.put("sessionId", me.getSessionId());
        macroLibraries.put("sid", "<input type=hidden name=sid value=" + me.getSessionId() + ">\n");
        return HtmlPageTemplate.merge("_bpm.platform", "console.m.org.user.normalextform.htm", macroLibraries);
    }

    /**
     * 员工兼任部门角色列表
     *
     * @param me        上下文
     * @param uid       用户 uid
     * @param companyId 单位 id
     * @return
     */
    public String getUserMapList(UserContext me, String uid, String companyId) {
        // The user is looked up by UID here; the same lookup is repeated later for "user_id".
        UserModel user = UserCache.getModel(uid);
        /** 当前操作者是否对该用户所在部门有写权限 */
        boolean isDeptWriteMaster = true;
        // With no such user, the operator is treated as having write rights, so the checkboxes and
        // manager controls stay visible.
        if (user != null) {
            isDeptWriteMaster = GradeSecurityUtil.isDeptWriteMaster(user.getDepartmentId(), me.getUID());
        }

        StringBuilder listHtml = new StringBuilder();// 列表
        StringBuilder nullListHtml = new StringBuilder();// 无数据展示

        String sid = "<input type=hidden name=sid value=" + me.getSessionId() + ">\n";
        StringBuilder selectcompany = new StringBuilder();
        StringBuilder isManager = new StringBuilder();
        StringBuilder isShow = new StringBuilder();

        // Changing the company re-posts CONSOLE_M_ORG_USER_MAP_LIST so the department choices
        // follow the new company.
        selectcompany.append("<select name='companyId'  class ='awsui-select' onchange=\"execMyCommand(frmMain,'CONSOLE_M_ORG_USER_MAP_LIST');return false;\">");
        // The requested company is listed first so it shows as selected.
        selectcompany.append("<option value=" + companyId + ">" + CompanyCache.getModel(companyId).getName() + "</option>\n");

        Iterator<CompanyModel> it = CompanyCache.getCache().iterator();
        while (it.hasNext()) {
            CompanyModel model = it.next();
            // Other companies are offered only when SecurityUtil.hasCompanySec allows them for
            // this operator.
            if (!model.getId().equals(companyId) && SecurityUtil.hasCompanySec(me, model.getId())) {
                selectcompany.append("<option value=" + model.getId() + " >" + model.getName() + "</option>");
            }
        }
        selectcompany.append("</select>");

        // The add-post controls list "是" before "否", so a new part-time post defaults to manager
        // and visible.
        isManager.append("<select name='isManager' class ='awsui-select'>");
        isManager.append("<option value=1>" + I18nRes.findValue("_bpm.platform", "是") + "</option>");
        isManager.append("<option value=0>" + I18nRes.findValue("_bpm.platform", "否") + "</option>");
        isManager.append("</select>");

        isShow.append("<select name='isShow' class ='awsui-select'>");
        isShow.append("<option value=1>" + I18nRes.findValue("_bpm.platform", "是") + "</option>");
        isShow.append("<option value=0>" + I18nRes.findValue("_bpm.platform", "否") + "</option>");
        isShow.append("</select>");
        // Each entry is one part-time post: a department, a role and flags.
        List<UserMapModel> h = UserMapCache.getMapListOfUser(uid);
        // 按部门排序，同一部门内按角色排序
        h.sort(new Comparator<UserMapModel>() {
            @Override
            public int compare(UserMapModel o1, UserMapModel o2) {
                // The comparator orders posts by department orderIndex, and by role orderIndex
                // within one department. Example: departments at orderIndex 3 and 5 compare as -2,
                // so the first comes earlier. When either department or role is missing from the
                // cache, the pair compares as equal.
                DepartmentModel d1 = DepartmentCache.getModel(o1.getDepartmentId());
                DepartmentModel d2 = DepartmentCache.getModel(o2.getDepartmentId());
                if (d1 == null || d2 == null) {
                    return 0;
                }

                // Department ids are compared ignoring case before the two orderIndex values are
                // subtracted.
                if (!o1.getDepartmentId().equalsIgnoreCase(o2.getDepartmentId())) {
                    return (d1.getOrderIndex() - d2.getOrderIndex());
                }

                // Reached only for two posts in the same department, which are then ordered by
                // role.
                RoleModel r1 = RoleCache.getModel(o1.getRoleId());
                RoleModel r2 = RoleCache.getModel(o2.getRoleId());
                if (r1 == null || r2 == null) {
                    return 0;
                }

                return (r1.getOrderIndex() - r2.getOrderIndex());
            }
        });

        // Builds one table row per post in sorted order.
        for (int i = 0; i < h.size(); i++) {
            UserMapModel model = h.get(i);
            DepartmentModel departmentModel = DepartmentCache.getModel(model.getDepartmentId());

            listHtml.append("<tr>");
            // Row numbers start at 1 and match the checkbox names such as chk_1.
            listHtml.append("<td align='center'>" + (i + 1) + "</td>");
            // 有写权限时显示选择框
            if (isDeptWriteMaster) {
                // The checkbox value is the post (user map) id, which removeUserMap later receives
                // as a space-separated list.
                listHtml.append("<td  align='center'><input type=checkbox  group='all1' class='awsui-checkbox' name='chk_" + (i + 1) + "' value =" + model.getId() + " ></td>");
            }
            String companyName = "";
            String deptFullPath = "";
            // A deleted department or company is shown as "does not exist: id" rather than
            // skipping the row, so stale posts can still be found and removed.
            if (departmentModel != null) {
                CompanyModel cModel = CompanyCache.getModel(departmentModel.getCompanyId());
                if (cModel == null) {
                    companyName = I18nRes.findValue("_bpm.platform", "兼职单位不存在") + "：" + departmentModel.getCompanyId();
                } else {
                    companyName = cModel.getName();
                }
                deptFullPath = departmentModel.getPathNameOfCache();
            } else {
                deptFullPath = I18nRes.findValue("_bpm.platform", "兼职部门不存在") + "：" + model.getDepartmentId();
            }
            listHtml.append("<td >").append(companyName).append("</td>");
            listHtml.append("<td >").append(deptFullPath).append("</td>");
            RoleModel roleModel = RoleCache.getModel(model.getRoleId());

            if (roleModel != null) {
                listHtml.append("<td >").append(roleModel.getCategoryName()).append("/").append(roleModel.getName()).append("</td>");
            } else {
                listHtml.append("<td >" + I18nRes.findValue("_bpm.platform", "兼职角色不存在") + "：").append(model.getRoleId()).append("</td>");
            }
            // Manager and visible flags are shown as the localized words for yes and no.
            listHtml.append("<td>").append(model.isManager() ? I18nRes.findValue("_bpm.platform", "是") : I18nRes.findValue("_bpm.platform", "否")).append("</td>");
            listHtml.append("<td>").append(model.isShow() ? I18nRes.findValue("_bpm.platform", "是") : I18nRes.findValue("_bpm.platform", "否")).append("</td>");
            listHtml.append("</tr>");

        }

        // 没有数据提示
        if (h.size() == 0) {
            // With no posts, a no-content message block is produced for the template instead of
            // rows.
            nullListHtml.append("<div class='awsui-message-page'><div class='content'><span class=\"icon\" message-type=\"no_content\" style=\" line-height: 100px;\"><img src=\"../commons/js/jquery/themes/default/ui/images/messagePage/no_content.png\"></span>");
            nullListHtml.append("<span class='title'>" + I18nRes.findValue("_bpm.platform", "无数据") + "</span></div></div>");
        }

        // The page macros mix select markup, table rows and plain ids.
        Map<String, Object> macroLibraries = new HashMap<String, Object>();
        macroLibraries.put("sid", sid);
        macroLibraries.put("companyId", selectcompany.toString());
        macroLibraries.put("isManager", isManager.toString());
        macroLibraries.put("isShow", isShow.toString());
        macroLibraries.put("list", listHtml.toString());
        macroLibraries.put("nullListHtml", nullListHtml.toString());
        // "user_id" is the unique-id form of the user, read again from the cache by UID.
        macroLibraries.put("user_id", UserCache.getModel(uid).getUniqueId());
        macroLibraries.put("uid", uid);
        macroLibraries.put("companyId", companyId);
        // "none" hides the manager and add controls for operators without write rights on the
        // user's department.
        macroLibraries.put("isManagerDisplay", isDeptWriteMaster ? "" : "none");
        return HtmlPageTemplate.merge("_bpm.platform", "console.m.org.user.formmap.htm", macroLibraries);
    }

    /**
     * 用户批量新增
     *
     * @param me          上下文
     * @param companyId   单位 id
     * @param departmentId departmentId
     * @param roleId      role id
     * @return
     */
    @SuppressWarnings("unchecked")
    public String getUserBatchRegPage(UserContext me, String companyId, String departmentId, String roleId) {

        // The company and department may have been deleted since the grid was loaded, so both are
        // checked before any markup is built.
        CompanyModel companyModel = CompanyCache.getModel(companyId);
        DepartmentModel deptModel = DepartmentCache.getModel(departmentId);
        /*
         * departmentId department company 可能被删除
         */
        if (companyModel == null) {
            return I18nRes.findValue("_bpm.platform", "单位不存在");
        }
        if (deptModel == null) {
            return I18nRes.findValue("_bpm.platform", "部门不存在可能该部门被删除请刷新表格后再进行操作");
        }

        // A blank model used only as the comparison object inside the role loop below.
        UserModel currentModel = new UserModelImpl();

        List<String[]> txtRoleId = new ArrayList<String[]>();
        StringBuilder hashRole = new StringBuilder("var hashRole = new Hashtable();\n");
        // A system master is offered only HighSecurity's default user role; everyone else gets
        // every role, sorted by name, that SecurityUtil.hasRoleAssignSec allows.
        if (GradeSecurityUtil.isSystemMaster(me.getUID())) {
            RoleModel model = RoleCache.getModel(HighSecurity.getUserDefaultRole());
            // 表格显示中对角色信息是使用 roleId|roleName 的数据格式
            txtRoleId.add(new String[]{model.getId(), model.getCategoryName() + "/" + model.getName()});
            // 添加到角色表
            hashRole.append("hashRole.add('").append(model.getId()).append("',\"");
            // Backslashes are escaped before double quotes because the text goes into a
            // double-quoted JavaScript string; in the other order the backslash added before a
            // quote would be doubled again. Example: a"b\c becomes a\"b\\c.
            hashRole.append(model.getCategoryName().replace("\\", "\\\\").replace("\"", "\\\"")).append("/");
            hashRole.append(model.getName().replace("\\", "\\\\").replace("\"", "\\\"")).append("\");\n");
        } else {
            // Roles come sorted by name, so roleList and hashRole follow that order.
            Iterator<RoleModel> h = RoleCache.getCache().iteratorSorted(RoleCache.SORT_ROLENAME);
            while (h.hasNext()) {
                RoleModel model = h.next();
                /* 安全角色 */
                if (!SecurityUtil.hasRoleAssignSec(me, model.getCategoryName())) {
                    continue;
                }
                if (currentModel.getRoleId() == model.getId()) {
                    continue;
                }
                // 表格显示中对角色信息是使用 roleId|roleName 的数据格式
                txtRoleId.add(new String[]{model.getId(), model.getCategoryName() + "/" + model.getName()});
                // 添加到角色表
                hashRole.append("hashRole.add('").append(model.getId()).append("',\"");
                hashRole.append(model.getCategoryName().replace("\\", "\\\\").replace("\"", "\\\"")).append("/");
                hashRole.append(model.getName().replace("\\", "\\\\").replace("\"", "\\\"")).append("\");\n");
            }
        }
        // The session field and the JavaScript variable block are the two ways the batch page
        // receives context.
        String sid = "<input type=hidden name=sid value=" + me.getSessionId() + ">\n";
        StringBuilder varTags = new StringBuilder();
        varTags.append("var command = '';\n");
        // The request-supplied ids go through Html.encodeForJavaScript because each one sits
        // inside a single-quoted JavaScript string.
        varTags.append("var companyId = '").append(Html.encodeForJavaScript(companyId)).append("';\n");
        varTags.append("var defaultRoleId = '").append(Html.encodeForJavaScript(roleId)).append("';\n");
        varTags.append("var departmentId = '").append(Html.encodeForJavaScript(departmentId)).append("';\n");
        varTags.append("var departmentFullName = '").append(deptModel.getPathNameOfCache()).append("';\n");
        // roleList serializes the list of [roleId, "category/name"] pairs, which the grid uses for
        // its role column.
        varTags.append("var roleList = ").append(UtilSerialize.toJSONString(txtRoleId)).append(";\n");
        // Appends the hashRole.add statements so the script can map a role id back to its label.
        varTags.append(hashRole);

        // The batch page uses the shared batch-registration template, parameterised by the script
        // file and icon named below.
        Map<String, Object> macroLibraries = new HashMap<String, Object>();
        macroLibraries.put("sid", sid);
        macroLibraries.put("departmentFullName", deptModel.getPathNameOfCache());
        macroLibraries.put("sessionId", me.getSessionId());
        macroLibraries.put("varTags", varTags.toString());
        macroLibraries.put("groupName", ""); // 批量注册用户群组 用户自定义
        macroLibraries.put("page_title", I18nRes.findValue("_bpm.platform", "批量新增人员"));

        macroLibraries.put("jsFile", "console.m.org.user.batchreg.js");
        macroLibraries.put("imgFile", "public.user.gif");
        // The super-master flag goes to the page as a boolean.
        macroLibraries.put("isSuperMaster", GradeSecurityUtil.isSuperMaster(getContext().getUID()));
        // 用户自定义属性
        Map<String, Object> map = new HashMap<>();
        // A fresh blank model, so the shared custom-property macros describe an empty new user.
        UserModelImpl model = new UserModelImpl();

        map.put("user", model);
        initCommonProperties("user", map, macroLibraries);
        // The third argument true matches getUserForm's create mode.
        macroLibraries.put("orgExtendParams", OrgWeb.getDictData("user", getContext(), true));
        return HtmlPageTemplate.merge("_bpm.platform", "console.m.org.patchreg.form.htm", macroLibraries);
    }

    /**
     * 获取人员移动框
     *
     * @param me          上下文
     * @param companyId   单位 id
     * @param departmentId department id
     * @param ids         ids
     * @return
     */
    public String getUserMovePage(UserContext me, String companyId, String departmentId, String ids) {

        // Same existence checks as the batch page, each returning a plain message.
        CompanyModel companyModel = CompanyCache.getModel(companyId);
        DepartmentModel deptModel = DepartmentCache.getModel(departmentId);

        /*
         * departmentId department company 可能被删除
         */
        if (companyModel == null) {
            return I18nRes.findValue("_bpm.platform", "单位不存在");
        }
        if (deptModel == null) {
            return I18nRes.findValue("_bpm.platform", "部门不存在");
        }

        // The selection is normalised by OrgUtil.formatSelectedKeys; the result is split on spaces
        // below and each token is used as a user unique id.
        String selectedKeys = OrgUtil.formatSelectedKeys("USER", ids);
        StringBuilder sbUserList = new StringBuilder();
        String sp = "<br/>";
        // An empty selection yields an empty list and therefore an empty user list on the page.
        List<String> vUserList = new UtilString(selectedKeys).split(" ");
        String userId = "";
        // Names are joined with <br/>; the trailing separator is cut afterwards, which only
        // happens when at least one name was appended.
        if (vUserList != null && vUserList.size() > 0) {
            for (int i = 0; i < vUserList.size(); i++) {
                userId = vUserList.get(i).toString();
                UserModel userModel = UserCache.getModelOfUniqueId(userId);
                // Alias names are HTML-escaped because they are inserted into the page as markup.
                sbUserList.append(Html.escape(SDK.getORGAPI().getUserAliasNames(userModel.getUID()))).append(sp);
            }
            // Removes the final "<br/>". Example: two users give "A<br/>B<br/>", which becomes
            // "A<br/>B".
            sbUserList.setLength(sbUserList.length() - sp.length());
        }

        String sid = "<input type=hidden name=sid value=" + me.getSessionId() + ">\n";
        StringBuilder varTags = new StringBuilder();
        // selectedKeys is passed to the script so the move command posts the same unique ids back.
        varTags.append("var companyId = '").append(companyId).append("';\n");
        varTags.append("var departmentId = '").append(departmentId).append("';\n");
        varTags.append("var selectedKeys = '").append(selectedKeys).append("';\n");

        Map<String, Object> macroLibraries = new HashMap<String, Object>();
        macroLibraries.put("sid", sid);
        macroLibraries.put("sessionId", me.getSessionId());
        macroLibraries.put("varTags", varTags.toString());
        macroLibraries.put("userList", sbUserList.toString());
        // Renders the move dialog; the actual move is done by saveUserMoveAction.
        return HtmlPageTemplate.merge("_bpm.platform", "console.m.org.user.moveform.htm", macroLibraries);
    }

    /**
     * 查看人员流程关联引用对象
     *
     * @param uid 用户 uid
     * @return
     */
    public String viewSystemRelated(String uid) {
        // Builds a self-contained HTML fragment listing every process node that names this user.
        StringBuffer response = new StringBuffer();
        // The language is taken from the fourth "--"-separated part of the thread name. Example:
        // "x--y--z--en" gives "en". If there are fewer parts, the array index throws and the catch
        // falls back to "cn".
        String threadName = Thread.currentThread().getName();
        String lang;
        try {
            lang = threadName.split("--")[3];
        } catch (Exception e) {
            lang = "cn";//默认中文
        }
        // The header shows the user's name followed by the UID in parentheses.
        UserModel userModel = UserCache.getModel(uid);
        response.append("<link type='text/css' rel='stylesheet' href='../commons/css/awsui.css'/>");
        response.append("<div style='font-size:14px;border-bottom: 1px solid #e6e6e6;'>&nbsp;&nbsp;<i class='awsui-iconfont' style='color:#555555;font-size: 16px;'>&#58939;</i>&nbsp;&nbsp;<font>" + userModel.getUserName() + "(" + uid + ")</font></div><br>");
        response.append("<div style='font-size:12px' id='viewSystemRelatedContent'>");

        // The counter starts at 1, so entries are numbered from 1 and a value still at 1
        // afterwards means nothing matched.
        int count = 1;
        /* 1: 遍历已安装应用列表 */
        List<AppContext> list = AppsAPIManager.getInstance().getInstalledApps();
        // Scans every installed app, then every process definition of that app, then every user
        // task, so the cost grows with the total number of nodes.
        for (AppContext appContext : list) {
            /* 2: 遍历某个应用下的流程列表 */
            Map<String, ProcessDefinition> processList = ProcessDefCache.getInstance().getListByApp(appContext.getId());
            // Process definitions come from ProcessDefCache per app id; only their values are
            // walked.
            for (ProcessDefinition processDefModel : processList.values()) {
                List<UserTaskModel> userTaskList = processDefModel.getUserTaskList();
                /* 3.遍历用户节点列表 */
                for (UserTaskModel userTaskModel : userTaskList) {
                    userTaskModel.getRouteJSONObject();

                    /* 4.检查参与者配置 */
                    if (userTaskModel.getPerformerOwner() != null) {
                        // A node matches when its performer setting contains the UID; a null
                        // setting is skipped.
                        if (userTaskModel.getPerformerOwner().contains(uid)) {
                            response.append("<div class='each-row-item' style='padding-left:10px;min-height: 25px;line-height: 25px;border-bottom: 1px solid #e6e6e6;'>");
                            // Each entry reads "app alias, category/group/versioned process name
                            // (node no.node name)" followed by the kind of reference.
                            response.append("").append(count++).append(".").append(AppsAPIManager.getInstance().getAliasName(appContext.getId(), getContext()))
                                    .append(", ").append(processDefModel.getCategoryName()).append("/")
                                    .append(processDefModel.getProcessGroupName() + "/" + ProcessDefVersionUtil.getProcessNameOfVersion(getContext().getLanguage(),processDefModel))
                                    .append("(" + userTaskModel.getNo() + "." + userTaskModel.getName() + ')')
                                    .append("---->" + I18nRes.findValue(lang, I18nRes.findValue("_bpm.platform", "被指定参与该节点的参与者")) + "<br>");
                            response.append("</div>");
                        }
                    }

                    /* 5.检查可选参与者配置 */
                    if (userTaskModel.getPotentialOwnerName() != null) {
                        // The same check and entry format, applied to the optional-performer
                        // setting.
                        if (userTaskModel.getPotentialOwnerName().contains(uid)) {
                            response.append("<div class='each-row-item' style='padding-left:10px;min-height: 25px;line-height: 25px;border-bottom: 1px solid #e6e6e6;'>");
                            response.append("").append(count++).append(".").append(AppsAPIManager.getInstance().getAliasName(appContext.getId(), getContext()))
                                    .append(", ").append(processDefModel.getCategoryName()).append("/")
                                    .append(processDefModel.getProcessGroupName() + "/" + ProcessDefVersionUtil.getProcessNameOfVersion(getContext().getLanguage(),processDefModel))
                                    .append("(" + userTaskModel.getNo() + "." + userTaskModel.getName() + ')')
                                    .append("---->" + I18nRes.findValue(lang, I18nRes.findValue("_bpm.platform", "被指定参与该节点的可选参与者")) + "<br>");
                            response.append("</div>");
                        }
                    }

                    /* 6.检查通知策略配置 */
                    List<NotifyPolicyModel> notifyPolicyModels = userTaskModel.getNotifyPolicys();
                    // Notification policies are checked per node; a policy matches when its range
                    // contains the UID.
                    for (NotifyPolicyModel nModel : notifyPolicyModels) {
                        // indexOf greater than -1 means the UID occurs in the policy's range.
                        if (nModel.getRange().indexOf(uid) > -1) {
                            response.append("<div class='each-row-item' style='padding-left:10px;min-height: 25px;line-height: 25px;border-bottom: 1px solid #e6e6e6;'>");
                            response.append("").append(count++).append(".").append(AppsAPIManager.getInstance().getAliasName(appContext.getId(), getContext()))
                                    .append(", ").append(processDefModel.getCategoryName()).append("/")
                                    .append(processDefModel.getProcessGroupName() + "/" + ProcessDefVersionUtil.getProcessNameOfVersion(getContext().getLanguage(),processDefModel))
                                    .append("(" + userTaskModel.getNo() + "." + userTaskModel.getName() + ')')
                                    .append("---->" + I18nRes.findValue(lang, I18nRes.findValue("_bpm.platform", "被指定参与接收通知")) + "<br>");
                            response.append("</div>");
                        }
                    }
                }
            }
        }

        // The list container is closed before the empty-state block, so that block appears below
        // the (empty) list.
        response.append("</div>");

        // A count still at 1 means no reference was found, so a "no data" block is appended.
        if (count == 1) {// 无数据提示
            response.append("<div class='awsui-message-page-wrap' style='height:220px;'>");
            response.append("<div class='awsui-message-page'>");
            response.append("<div class='content'>");
            response.append("<span class='icon' message-type='no_content'><img src='../commons/js/jquery/themes/default/ui/images/messagePage/no_content.png'></span>");
            response.append("<span class='title'>" + I18nRes.findValue("_bpm.platform", "暂无数据") + "</span>");
            response.append("</div>");
            response.append("</div>");
            response.append("</div>");
        }

        return response.toString();
    }

    /**
     * 批量注册表格所需的json格式的数据信息
     *
     * @param me           用户上下文
     * @param batchRegType 批量注册类型：department、user、role
     * @param data         提交到服务端的表格数据
     * @param result       表格每一列隐射的字段
     */
    public String getBatchRegAjaxJson(UserContext me, String batchRegType, String data, String result) {
        // The column keys come from OrgUtil according to batchRegType; an unknown type leaves the
        // array empty, so every row becomes an empty map.
        String[] array = new String[]{};
        List<Map<String, Object>> userJson = new ArrayList<Map<String, Object>>();
        // 设置各个批量注册类型的默认值
        Map<String, Object> defaultValue = new HashMap<String, Object>();
        // Default values are used only for pasted rows whose record is empty.
        defaultValue.put("rowId", "0"); // 行id，必须要有，修改-删除操作是依靠rowId进行操作的

        // "department", "user" and "role" select the field list; only "user" adds a manager
        // default of "否".
        if (batchRegType.equals("department")) {
            array = OrgUtil.BATCH_REG_DEPARTMENT; // 获取部门批量注册字段列
        } else if (batchRegType.equals("user")) {
            array = OrgUtil.BATCH_REG_USER;
            defaultValue.put("isManager", I18nRes.findValue("_bpm.platform", "否"));
        } else if (batchRegType.equals("role")) {
            array = OrgUtil.BATCH_REG_ROLE;
        }

        // Together these decide whether blank rows start with a role already filled in.
        boolean isOneRole = false;
        String oneRole = null;
        // 只有一个可用角色时作为默认角色
        if (!GradeSecurityUtil.isSystemMaster(me.getUID())) {
            // Counts the roles that SecurityUtil.hasRoleGroupACSec allows and remembers the last
            // one seen.
            Iterator<RoleModel> h = RoleCache.getCache().iteratorSorted(RoleCache.SORT_ROLENAME);
            int k = 0;
            while (h.hasNext()) {
                RoleModel model = h.next();
                if (!SecurityUtil.hasRoleGroupACSec(me, model.getCategoryName())) {
                    continue;
                }
                // oneRole keeps the last permitted id; reaching a second permitted role stops the
                // scan.
                oneRole = model.getId();
                // Example: roles A (allowed), B (denied), C (allowed). After A, k=1 and oneRole=A;
                // at C, oneRole=C and k=2, so the scan breaks.
                if (++k > 1) {
                    break;
                }
            }
            // More than one permitted role clears oneRole. With no permitted role it stays null,
            // and only an exactly-one result survives.
            if (k > 1) {
                oneRole = null;
            }
        } else {
            // A system master always defaults to HighSecurity's default user role.
            oneRole = HighSecurity.getUserDefaultRole();
        }

        /***
         * 判断是 新增空行操作(data和result为空) 还是 复制/粘贴(data和result不为空) 操作
         */
        if (data.trim().length() == 0 && result.trim().length() == 0) { // 没有传递复制的内容，默认增加10行空行
            // When both data and result are blank, the grid is given 10 empty rows, with "否" for
            // manager and oneRole for roleId when one was found.
            for (int i = 0; i < 10; i++) {
                Map<String, Object> json = new HashMap<String, Object>();
                for (int j = 0; j < array.length; j++) {
                    // The manager column always starts as the localized "no", whatever the role
                    // outcome.
                    if ("isManager".equals(array[j])) {
                        json.put(array[j], I18nRes.findValue("_bpm.platform", "否"));
                    } else if (array[j].equals("roleId") && oneRole != null) {
                        json.put(array[j], oneRole);
                    } else {
                        json.put(array[j], "");
                    }
                }
                userJson.add(json);
            }

        } else { // 表格中要添加的是复制的内容

            // result is a space-separated list of row ids, and each row's record sits in data
            // between "_AWSSHEETMODIFYRECORD<id>{" and "}AWSSHEETMODIFYRECORD<id>_".
            List<String> resultList = new UtilString(result).split(" ");
            UtilString usData = new UtilString(data);
            String id = "";
            for (int i = 0; i < resultList.size(); i++) { // 循环复制的每一行的数据
                id = resultList.get(i).toString();
                // Example: for row id 3 the text between "_AWSSHEETMODIFYRECORD3{" and
                // "}AWSSHEETMODIFYRECORD3_" is taken.
                String bindDataRecord = usData.matchValue("_AWSSHEETMODIFYRECORD" + id + '{', "}AWSSHEETMODIFYRECORD" + id + "_");
                // 循环该字段列
                Map<String, Object> json = new HashMap<String, Object>();
                String key = "", value = "";
                for (int j = 0; j < array.length; j++) {
                    // An empty record is filled from defaultValue (rowId "0", and isManager for
                    // users); any other column gets an empty string.
                    if (bindDataRecord.trim().length() == 0) { // 该行没有数据时使用默认值
                        key = array[j];
                        value = defaultValue.containsKey(key) ? defaultValue.get(key).toString() : "";
                        json.put(key, value);
                    } else {
                        UtilString usRowData = new UtilString(bindDataRecord);
                        key = array[j];
                        // Inside a record each field is wrapped as "_key{value}key_". Example:
                        // "_uid{lee}uid_" gives "lee". Pasted rows do not receive the oneRole
                        // default.
                        value = usRowData.matchValue("_" + key + '{', '}' + key + "_");
                        json.put(key, value);
                    }
                }
                userJson.add(json);
            }
        }

        // The rows are serialized and re-parsed so they are stored in the response as a JSONArray
        // under "datas".
        ResponseObject object = ResponseObject.newOkResponse();
        // Serializing first turns the Java maps into fastjson objects; the response then renders
        // them as nested JSON.
        object.put("datas", JSONArray.parseArray(JSON.toJSONString(userJson)));
        return object.toString();
    }

    /**
     * 列出兼任角色
     *
     * @param departmentId 部门 id
     * @param isSetSecurity 安全管理
     */
    public List<Map<String, Object>> getUserMapListJsonByDepartmentId(String departmentId, boolean isSetSecurity) {

        // Returns grid rows for part-time posts held in this department; getUserJson appends them
        // after the department's own users.
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

        // Each user-map entry of the department becomes at most one row.
        List<UserMapModel> magList = UserMapCache.getMapListOfDepartment(departmentId);
        String link1 = "";
        String link2 = "";

        // An empty map list returns the empty list straight away.
        if (magList.size() != 0) {

            for (int i = 0; i < magList.size(); i++) {
                UserMapModel umModel = magList.get(i);
                UserModel model = UserCache.getModel(umModel.getUID());
                // Posts whose user is no longer in the cache are skipped silently.
                if (model != null) {

                    DepartmentModel dModel = DepartmentCache.getModel(model.getDepartmentId());
                    link1 = "";
                    link2 = "";

                    StringBuilder name = new StringBuilder();
                    StringBuilder operatecommand = new StringBuilder();
                    StringBuilder secondaryadmin = new StringBuilder();
                    StringBuilder orderby = new StringBuilder();
                    StringBuilder extendinfo = new StringBuilder();

                    // link1 and link2 are always empty here, so the name is plain grey text
                    // followed by a cancelled marker when the account is closed.
                    name.append("<img border='0' src='../apps/_bpm.platform/img/model/bcc.gif' width='16'>");
                    name.append(link1);
                    // The alias name here is not HTML-escaped, unlike in getUserJson.
                    name.append("<font color=gray>" + SDK.getORGAPI().getUserAliasNames(model.getUID())).append("</font>").append(link2).append("<font color=red>").append(model.isClosed() ? "[" + I18nRes.findValue("_bpm.platform", "已注销") + "]" : "").append("</font>");
                    // In direct-authorization mode the row offers the permission-group link, using
                    // the company of the user's main department; otherwise it offers the
                    // process-reference view.
                    if (isSetSecurity) {
                        operatecommand.append("<a href='' onclick=\"setUserSecurity(frmMain,'" + dModel.getCompanyId() + "','" + departmentId + "','" + model.getUID() + "','" + SDK.getORGAPI().getUserAliasNames(model.getUID()) + "','CONSOLE_M_ORG_USERSECURITY_OPEN');return false;\"><img border='0' src='../apps/_bpm.platform/img/model/security.group.gif' title='" + I18nRes.findValue("_bpm.platform", "直接授权到权限组") + "'></a>");
                    } else {
                        operatecommand.append("<a href='#' onClick=\"viewSystemRelated('" + model.getUID() + "');return false;\"><img border=0 src='../apps/_bpm.platform/img/model/user_search.gif' title='" + I18nRes.findValue("_bpm.platform", "查看流程关联引用情况") + "'></a>");
                    }
                    secondaryadmin.append("");
                    // extendinfo ends as just "0": the "|" appended here is trimmed off on the
                    // next line.
                    extendinfo.append("0").append("|");
                    extendinfo.setLength(extendinfo.length() - 1);

                    // Hashtable rejects null values; every value put here is a built string, so
                    // none is null.
                    Map<String, Object> mapUserJson = new Hashtable<String, Object>();
                    // The "MAPU_" prefix plus the map id keeps these rows apart from the "USER_"
                    // rows built in getUserJson.
                    mapUserJson.put("ID", "MAPU_" + umModel.getId());
                    mapUserJson.put("name", name.toString());
                    mapUserJson.put("operatecommand", operatecommand.toString());
                    mapUserJson.put("secondaryadmin", secondaryadmin.toString());
                    mapUserJson.put("orderby", orderby.toString());
                    mapUserJson.put("extendinfo", extendinfo.toString());
                    list.add(mapUserJson);
                }
            }
        }
        // Always returns a list, never null, even when the department has no posts.
        return list;
    }

    /**
     * 设置用户位置
     *
     * @param me           上下文
     * @param deptid       deptid
     * @param sourceUserId 源用户 id
     * @param targetUserId 目标用户 id
     * @param point        位置
     * @return
     */
    public String saveUserTreeOrder(UserContext me, String deptid, String sourceUserId, String targetUserId, String point) {
        // Both users are given by unique id.
        ResponseObject responseObject = ResponseObject.newOkResponse();
        // Both lookups use unique ids, so the grid's node ids must already have their "USER_"
        // prefix removed.
        UserModel sourceUser = UserCache.getModelOfUniqueId(sourceUserId); // 使用unique_id获取UserModel
        UserModel targetUser = UserCache.getModelOfUniqueId(targetUserId);
        // Dropping onto a user in another department first moves the source into the target's
        // department with "append" (the only point saveUserMoveAction accepts); deptid goes into
        // its companyId slot, which that method does not read.
        if (!sourceUser.getDepartmentId().equals(targetUser.getDepartmentId())) {
            // 不在同一部门时先将用户移动到目标用户所在部门
            saveUserMoveAction(me, deptid, sourceUserId, targetUser.getDepartmentId(), "append");
            // Re-read after the move so sortUser sees the source user's new department.
            sourceUser = UserCache.getModelOfUniqueId(sourceUserId);
        }
        // "above" puts the source before the target; any other value of point means below.
        TreeOrderUtil.sortUser(sourceUser, targetUser, "above".equals(point));
        responseObject.msg(I18nRes.findValue("_bpm.platform", "移动成功"));
        return responseObject.toString();
    }

    /**
     * isFull is ignored: this overload always uses normal mode, a fresh list, no paging, no role
     * filter and a null log-off flag, so closed users are shown.
     */
    public String getUserJson(@SuppressWarnings("rawtypes") HashMap userJson, UserContext me, String companyId, String departmentId, boolean isFull) {
        // A null start turns paging off in the full overload.
        return getUserJson(userJson, me, companyId, departmentId, false, new ArrayList<Map<String, Object>>(), null, null, null);
    }

    /**
     * @param userJson
     * @param me
     * @param companyId
     * @param departmentId
     * @param isSetSecurity
     * @param list
     * @param start
     * @param limit
     * @param ifShowLogOffDept
     * @return
     */
    public String getUserJson(@SuppressWarnings("rawtypes") HashMap userJson, UserContext me, String companyId, String departmentId, boolean isSetSecurity, List<Map<String, Object>> list, Integer start, Integer limit, String ifShowLogOffDept) {
        // Adds a null role filter, so every user of the department is listed.
        return getUserJson(userJson, me, companyId, departmentId, isSetSecurity, list, start, limit, ifShowLogOffDept, null);
    }

    /**
     * @param userJson
     * @param me
     * @param companyId
     * @param departmentId
     * @param isSetSecurity
     * @param list
     * @param start
     * @param limit
     * @param ifShowLogOffDept
     * @param roleId           角色ID，不为空时只列出该角色的用户及兼任用户
     * @return
     */
    public String getUserJson(@SuppressWarnings("rawtypes") HashMap userJson, UserContext me, String companyId, String departmentId, boolean isSetSecurity, List<Map<String, Object>> list, Integer start, Integer limit, String ifShowLogOffDept, String roleId) {
        /* 主管人员标志 */
        String userManagerImg = "<span style='margin-right: 2px;'><i class='awsui-iconfont' style='font-size:15px;color:#E8574E;cursor:pointer;'>&#58939;</i></span>";
        // Two icon spans that differ only in colour: managers get the red one and other users the
        // grey one.
        String userImg = "<span style='margin-right: 2px;'><i class='awsui-iconfont' style='font-size:15px;color:#555;cursor:pointer;'>&#58939;</i></span>";

        // Gates the up/down buttons and switches the action button between "详情" and "修改".
        boolean isParentManager = false;

        // Department id "0" needs a global, system or security master; any real department needs
        // department write rights.
        if ("0".equals(departmentId)) { // 部门ID为0时，只有全局管理员和三员拥有管理权限
            if (GradeSecurityUtil.isGlobalMaster(me.getUID()) || GradeSecurityUtil.isSystemMaster(me.getUID()) || GradeSecurityUtil.isSecurityMaster(me.getUID())) {
                isParentManager = true;
            }
        } else {
            if (GradeSecurityUtil.isDeptWriteMaster(departmentId, me.getUID())) {
                isParentManager = true;
            }
        }

        List<Map<String, Object>> jsonList = new ArrayList<Map<String, Object>>();
        // User rows are built only when both ids are present; otherwise only the part-time rows
        // from the department list are returned.
        if (!UtilString.isEmpty(companyId) && !UtilString.isEmpty(departmentId)) {
            StringBuilder name = new StringBuilder();
            StringBuilder operatecommand = new StringBuilder();
            StringBuilder secondaryadmin = new StringBuilder();
            StringBuilder orderby = new StringBuilder();
            StringBuilder extendinfo = new StringBuilder();
            StringBuilder uuid = new StringBuilder();
            int rowNumber = 0;
            // The department's users are fetched with the operator's UID as the second argument.
            List<UserModel> userList = UserCache.getUserListOfDepartment(departmentId, me.getUID()); // 获取当前部门下所有人员信息


            // Marks UIDs that joined the list through a part-time post, so the role filter below
            // never drops them.
            Map<String, Boolean> userMapFlag = new HashMap<String, Boolean>();

            // 如果启用兼任角色显示
            if (SDK.getAppAPI().getPropertyBooleanValue("_bpm.platform", "showDepartmentRole", false)) {
                // Only with the showDepartmentRole property on are posts of this department added
                // as extra users; with a roleId, only posts in that role are added.
                List<UserMapModel> lumm = null;
                if (UtilString.isEmpty(roleId)) {
                    lumm = UserMapCache.getMapListOfDepartment(departmentId);
                } else {
                    lumm = UserMapCache.getMapListOfDepartmentRole(departmentId, roleId);
                }
                //兼任成员需要加入userList中
                if (lumm != null) {
                    // Each post's user is appended to userList and flagged by UID.
                    for (UserMapModel umm : lumm) {
                        userMapFlag.put(umm.getUID(), true);
                        userList.add(UserCache.getModel(umm.getUID()));
                    }
                }
            }

            int size = 0;
            // size is the number of rows the up/down logic treats as visible: closed users are
            // left out only when ifShowLogOffDept is exactly "false".
            if ("false".equals(ifShowLogOffDept)) {
                for (UserModel model : userList) {
                    if (!model.isClosed()) {
                        size++;
                    }
                }
            } else {
                size = userList.size();
            }
            String link1 = "";
            String link2 = "";
            // Starting at -1 and incrementing before use makes the first displayed user row 0.
            rowNumber = -1;
            if (userList != null) {
                for (UserModel model : userList) {
                    // A user is listed when flagged as part-time, when no role filter is set, or
                    // when their main role equals roleId.
                    if (userMapFlag.containsKey(model.getUID()) || UtilString.isEmpty(roleId) || roleId.equals(model.getRoleId())) {

                        boolean ifShowLogoffUser = true;
                        // Closed users are hidden only when ifShowLogOffDept is exactly "false";
                        // null or any other value shows them.
                        if ("false".equals(ifShowLogOffDept) && model.isClosed()) { // 注销，不显示注销人员
                            ifShowLogoffUser = false;
                        }
                        if (ifShowLogoffUser) {
                            rowNumber++;
                            // Paging keeps rows where start <= rowNumber < start + limit. Example:
                            // start 20 and limit 10 keep rows 20 to 29. limit is unboxed whenever
                            // start is set, so callers that page must pass both.
                            if (start != null) {
                                if (rowNumber < start || rowNumber >= start + limit) {
                                    continue;
                                }
                            }

                            // Fresh builders for every row, so no markup carries over from the
                            // previous user.
                            name = new StringBuilder();
                            operatecommand = new StringBuilder();
                            secondaryadmin = new StringBuilder();
                            orderby = new StringBuilder();
                            extendinfo = new StringBuilder();
                            uuid = new StringBuilder();

                            // The arrows post CONSOLE_M_ORG_USER_ARRORUP or
                            // CONSOLE_M_ORG_USER_ARRORDOWN with the user's unique id.
                            String buttonUp = "<a href=''  onClick=\"moveUserLocaction(frmMain,'" + companyId + "','" + departmentId + "','" + model.getUniqueId() + "','CONSOLE_M_ORG_USER_ARRORUP');return false;\"><span " + UtilQTip.getString(I18nRes.findValue("_bpm.platform", I18nRes.findValue("_bpm.platform", "上移一个位置"))) + "><i class='awsui-iconfont' style='font-size:15px;font-weight: bold;color:#52c0aa;cursor:pointer;'>&#xe70f;</i></span></a>";
                            String buttonDown = "<a href=''  onClick=\"moveUserLocaction(frmMain,'" + companyId + "','" + departmentId + "','" + model.getUniqueId() + "','CONSOLE_M_ORG_USER_ARRORDOWN');return false;\"><span " + UtilQTip.getString(I18nRes.findValue("_bpm.platform", I18nRes.findValue("_bpm.platform", "下移一个位置"))) + " ><i class='awsui-iconfont' style='font-size:15px;font-weight: bold;color:#52c0aa;cursor:pointer;'>&#xe707;</i></span></a>";

                            // Without management rights both arrows are cleared, so the order
                            // column stays empty.
                            if (!isParentManager) {//没有权限，所有按钮都不显示
                                buttonUp = "";
                                buttonDown = "";
                            }
                            link1 = "";
                            link2 = "";
                            // 判断是否有角色
                            RoleModel userRole = RoleCache.getModel(model.getRoleId());
                            // The icon shows manager status, and the alias name is HTML-escaped
                            // with spaces turned into &nbsp; so names do not wrap.
                            name.append(model.isManager() ? userManagerImg : userImg);
                            // link1 and link2 are always empty here, so the name is not a link.
                            name.append(link1).append(Html.escape(SDK.getORGAPI().getUserAliasNames(model.getUID())).replace(" ", "&nbsp;")).append(link2);
                            if (userRole != null) {
                                name.append("<font color='#AAA'>[" + userRole.toName() + "]</font>");
                            } else {
                                name.append("<font color='#AAA'>[" + I18nRes.findValue("_bpm.platform", "角色丢失") + "：" + model.getRoleId() + "]</font>");
                            }

                            // Closed and frozen markers are appended after the role tag; a
                            // positive cached pause time means the account is frozen.
                            name.append("<font color=red>").append(model.isClosed() ? "[" + I18nRes.findValue("_bpm.platform", "已注销") + "]" : "").append("</font>");
                            // 判断是否被冻结
                            if (model.getCachePauseTime() > 0) {
                                // Frozen is judged only from getCachePauseTime being greater than
                                // 0.
                                name.append("<font color=red>[" + I18nRes.findValue("_bpm.platform", "已冻结") + "]</font>");
                            }

                            // Managers get an edit icon titled "修改"; others get a detail icon
                            // titled "详情". Both call execMyCommand3.
                            String detailBtnTitle = "详情";
                            String detailBtnIcon = "&#xe72f;";
                            if (isParentManager) {
                                detailBtnTitle = "修改";
                                detailBtnIcon = "&#58934;";
                            }
                            // 用户操作位置图标
                            if (isSetSecurity) {
                                // Direct-authorization mode replaces the edit and reference
                                // actions with a single permission-group link.
                                operatecommand.append("<a href='' onclick=\"setUserSecurity(frmMain,'" + companyId + "','" + departmentId + "','" + model.getUID() + "','" + SDK.getORGAPI().getUserAliasNames(model.getUID()) + "','CONSOLE_M_ORG_USERSECURITY_OPEN');return false;\"><span " + UtilQTip.getString(I18nRes.findValue("_bpm.platform", "直接授权到权限组")) + "><i class='awsui-iconfont' style='font-size:14px;color:#7b7fac;cursor:pointer;'>&#58894;</i></span></a>");
                            } else {
                                // The user name is HTML-escaped and its single quotes are
                                // backslash-escaped because it sits inside a single-quoted
                                // argument of the onclick handler.
                                operatecommand.append("<a href='#' onclick=\"execMyCommand3(frmMain,'" + companyId + "','" + departmentId + "','" + model.getUniqueId() + "','" + Html.escape(model.getUserName()).replace("'", "\\'") + "'," + model.isManager() + ");return false;\"><span " + UtilQTip.getString(I18nRes.findValue("_bpm.platform", I18nRes.findValue("_bpm.platform", detailBtnTitle))) + "><i class='awsui-iconfont' style='font-size:15px;color:#e69b43;cursor:pointer;'>" + detailBtnIcon + "</i></span></a>");
                                if (!OrgUtil.isOrgDesignVersion(DispatcherRequest.getContext())) {// 如果是设计态环境，隐藏引用情况
                                    operatecommand.append("&nbsp;&nbsp;<a href='#' onClick=\"viewSystemRelated('" + model.getUID() + "');return false;\"><span " + UtilQTip.getString(I18nRes.findValue("_bpm.platform", I18nRes.findValue("_bpm.platform", "查看流程关联引用情况"))) + "><i class='awsui-iconfont' style='font-size:14px;color:#3383da;cursor:pointer;'>&#59032;</i></span></a>");
                                }
                            }

                            // The up arrow needs rowNumber > 0 and size > 1; the down arrow needs
                            // rowNumber < size - 1. Example with size 3: row 0 shows only down,
                            // row 1 both, row 2 only up. The non-short-circuit & gives the same
                            // result here because both sides are plain booleans.
                            secondaryadmin.append("");
                            // 部门列表操作位置图标
                            orderby.append((rowNumber > 0 & size > 1) ? buttonUp : "").append(rowNumber < size - 1 ? buttonDown : "");
                            uuid.append("<span class='monospaced center' >" + model.getUniqueId() + "</span>");
                            // 隐藏列：节点ID|用户名|是否可选
                            extendinfo.append("USER_").append(model.getUniqueId()).append("|");
                            // The hidden column reads "USER_<uniqueId>|<userName>|<flag>" once the
                            // trailing bar is trimmed, for example "USER_ab12|Lee|1".
                            extendinfo.append(model.getUserName()).append("|");

                            // 控制超级管理员的数据选择
                            if (GradeSecurityUtil.isSuperMaster(model.getUID())) {
                                // Super masters get flag 0 so their rows cannot be chosen;
                                // everyone else gets 1.
                                extendinfo.append("0").append("|");
                            } else {
                                extendinfo.append("1").append("|");
                            }

                            // Removes the last "|" appended above.
                            extendinfo.setLength(extendinfo.length() - 1);

                            // One map per row; "ID" is the grid node id and "uuidCopy" is the bare
                            // unique id without markup.
                            Map<String, Object> user2Json = new HashMap<String, Object>();
                            user2Json.put("ID", "USER_" + model.getUniqueId()); // 节点ID,用户输出给调用者
                            user2Json.put("name", name.toString()); // 展示列
                            user2Json.put("namebase", model.getUserName());
                            user2Json.put("uid", model.getUID());
                            user2Json.put("operatecommand", operatecommand.toString());
                            user2Json.put("secondaryadmin", secondaryadmin.toString());
                            user2Json.put("orderby", orderby.toString());
                            user2Json.put("orderindex", model.getOrderIndex());
                            user2Json.put("extendinfo", extendinfo.toString()); // 隐藏列
                            user2Json.put("uuid", uuid.toString());
                            user2Json.put("uuidCopy", model.getUniqueId());
                            user2Json.put("isParentManager", isParentManager);
                            // A caller-supplied list, when given, also receives each row;
                            // paged-out rows are added to neither list.
                            if (list != null) {
                                list.add(user2Json);
                            }
                            // jsonList feeds this method's own JSON answer.
                            jsonList.add(user2Json);
                        }
                    }
                }
            }
        }
        /*
         * 部门兼职岗位信息
         */
        List<Map<String, Object>> userMapJson = getUserMapListJsonByDepartmentId(departmentId, isSetSecurity);
        // Part-time rows are appended after paging and for any department id, so they are never
        // paged.
        for (int i = 0; i < userMapJson.size(); i++) {
            jsonList.add(userMapJson.get(i));
        }
        // The rows are serialized and re-parsed so they go into the response as a JSONArray under
        // "data".
        ResponseObject ro = ResponseObject.newOkResponse();
        ro.put("data", JSONArray.parseArray(JSON.toJSONString(jsonList)));
        return ro.toString();
    }

    /**
     * 保存用户
     *
     * @param me        上下文
     * @param companyId 单位 id
     * @param model     model
     * @return
     */
    public String saveUser(UserContext me, String companyId, UserModel model) {
        // Decided before saving; OrgTreeJsonUtil uses it to shape the tree node returned with
        // either outcome.
        boolean isMaster = SecurityUtil.isDeptMaster(me, model.getDepartmentId());
        // An empty unique id means a new user; otherwise the record is updated.
        if (UtilString.isEmpty(model.getUniqueId())) {
            // A system master's new users always get HighSecurity's default role, whatever was
            // submitted.
            if (GradeSecurityUtil.isSystemMaster(me.getUID())) {
                ((UserModelImpl) model).setRoleId(HighSecurity.getUserDefaultRole());
            }

            // A security master may not create users: the attempt is audited at WARN and answered
            // with a warning.
            if (GradeSecurityUtil.isSecurityMaster(me.getUID())) {
                ResponseObject response = ResponseObject.newWarnResponse();
                response.msg(I18nRes.findValue("_bpm.platform", "对不起您无新建用户权限"));
                HighSecurity.auditLog(me, I18nRes.findValue("_bpm.platform", "组织人员"), I18nRes.findValue("_bpm.platform", "新建"), model.getUserName() + "/" + model.getUID(), I18nRes.findValue("_bpm.platform", "新建越权"), Level.WARN);
                return response.toString();
            }

            ((UserModelImpl) model).setPassword(AWSPortalConf.getSecurityPwdDefault());
            // New users always start with the portal's configured default password.
            int r = 0;
            r = OrgDaoFactory.createUser().insert((UserModelImpl) model);
            // An insert result of -2 is answered with the license-exceeded warning.
            if (r == -2) {
                ResponseObject response = ResponseObject.newWarnResponse();
                response.msg(I18nRes.findValue("_bpm.platform", "超出许可请与软件供应商联系"));
                return response.toString();
            }
            ResponseObject response = ResponseObject.newOkResponse();
            response.msg(I18nRes.findValue("_bpm.platform", "保存成功"));

            // The returned node is parented under "AWS_NODE_OD_ID_" plus the department id, which
            // is the id of the department's node in the tree.
            response.put("data", JSONArray.parseObject(OrgTreeJsonUtil.getUserJson(model, isMaster, "AWS_NODE_OD_ID_" + model.getDepartmentId())));
            return response.toString();
        } else {
            // The audit text starts with the UID and grows with role and security-level changes
            // below.
            String logInfo = "账户UID：" + model.getUID() + "，信息更新。";

            // A system master cannot change roles: the role is reset to the cached value before
            // saving.
            if (GradeSecurityUtil.isSystemMaster(me.getUID())) { // 系统管理员不允许修改用户角色
                ((UserModelImpl) model).setRoleId(UserCache.getModel(model.getUID()).getRoleId());
            }

            // A security master may change only the role: the cached record is taken, given the
            // new role, and saved in place of the submitted model.
            if (GradeSecurityUtil.isSecurityMaster(me.getUID())) { // 安全保密员只能修改角色，其他信息保持修改前状态
                UserModelImpl oldModel = (UserModelImpl) UserCache.getModel(model.getUID());

                // The old and new role names are logged only when the role id actually changes.
                if (!model.getRoleId().equals(oldModel.getRoleId())) {
                    RoleModel oldRole = RoleCache.getModel(UserCache.getModel(model.getUID()).getRoleId());
                    RoleModel newRole = RoleCache.getModel(model.getRoleId());
                    logInfo += "角色由[" + oldRole.getName() + "]修改为[" + newRole.getName() + "]。";
                }
                // The new role is applied to the cached record, which then replaces the submitted
                // model.
                oldModel.setRoleId(model.getRoleId());

                model = oldModel;
            }

            // 密级变化时记录到日志
            UserModelImpl oldModel = (UserModelImpl) UserCache.getModel(model.getUID());
            // A changed security level adds "old label to new label" to the audit text.
            if (model.getSecurityLevel() != oldModel.getSecurityLevel()) {

                HighSecurityModel highSecurityMod = HighSecurity.getSecModel();
                List<List<String>> formSecurityList = highSecurityMod.getUserSecurityList();
                String oldSecLabel = "", newSecLabel = "";
                // Each entry is [level, label]; the loop stops as soon as both labels are found.
                // Example: old 1 and new 3 stop at whichever entry completes the pair.
                for (List list1 : formSecurityList) {
                    int level = Integer.parseInt(list1.get(0).toString());
                    if (level == model.getSecurityLevel()) {
                        newSecLabel = list1.get(1).toString();
                    }
                    if (level == oldModel.getSecurityLevel()) {
                        oldSecLabel = list1.get(1).toString();
                    }
                    // The loop exits once both labels are non-empty; otherwise it runs to the end
                    // of the list.
                    if (!"".equals(oldSecLabel) && !"".equals(newSecLabel)) {
                        break;
                    }
                }
                // 未找到原密级名称时使用默认名称
                if ("".equals(oldSecLabel)) {
                    // If the old level has no configured label, levels 0 to 3 fall back to fixed
                    // names; the new label stays empty when it is not listed.
                    if (oldModel.getSecurityLevel() == 0) {
                        oldSecLabel = "内部";
                    } else if (oldModel.getSecurityLevel() == 1) {
                        oldSecLabel = "一般";
                    } else if (oldModel.getSecurityLevel() == 2) {
                        oldSecLabel = "重要";
                    } else if (oldModel.getSecurityLevel() == 3) {
                        oldSecLabel = "核心";
                    }
                }
                // The text is appended directly, with no separator before it.
                logInfo += "秘密级别由[" + oldSecLabel + "]修改为[" + newSecLabel + "]";
            }

            // 记录组织人员变动日志
            SDK.getLogAPI().auditClient("org", SDK.getAppAPI().getUserContext().getUID(), "update", model.getUserName(), logInfo, SDK.getAppAPI().getUserContext().getClientIP(), Level.INFO);

            // The audit entry is written before the update, with the UID and client IP of the
            // current request context.
            OrgDaoFactory.createUser().update((UserModelImpl) model);
            ResponseObject response = ResponseObject.newOkResponse();
            response.msg(I18nRes.findValue("_bpm.platform", "修改成功"));
            // 更新部门树节点
            response.put("data", JSONArray.parseObject(OrgTreeJsonUtil.getUserJson(model, isMaster, "AWS_NODE_OD_ID_" + model.getDepartmentId())));
            return response.toString();
        }
    }

    /**
     * 保存用户 批量注册
     *
     * @param me           上下文
     * @param companyId    单位 id
     * @param departmentId department id
     * @param data         批量注册 data
     * @return
     */
    public String saveUserBatchRegData(UserContext me, String companyId, String departmentId, String data) {
        // Assumed successful until a row is refused or fails.
        ResponseObject response = ResponseObject.newOkResponse();

        // Security masters are refused batch creation outright and the attempt is audited with the
        // department id.
        if (GradeSecurityUtil.isSecurityMaster(me.getUID())) {
            ResponseObject warn = ResponseObject.newWarnResponse();
            warn.msg(I18nRes.findValue("_bpm.platform", "对不起您无新建用户权限"));
            HighSecurity.auditLog(me, I18nRes.findValue("_bpm.platform", "组织人员"), I18nRes.findValue("_bpm.platform", "新建"), departmentId, I18nRes.findValue("_bpm.platform", "新建越权"), Level.WARN);
            return warn.toString();
        }

        // data uses the same marker encoding as getBatchRegAjaxJson.
        UtilString usData = new UtilString(data); // 解析data

        String modifyRecordCountStr = ""; // 存储所有的rowId，以空格分隔
        // The count block lists the submitted row ids separated by spaces; if it cannot be read,
        // the batch is treated as empty.
        try {
            modifyRecordCountStr = usData.matchValue("_AWSSHEETMODIFYCOUNT{", "}AWSSHEETMODIFYCOUNT_");
        } catch (Exception e) {
            modifyRecordCountStr = "";
        }

        String uid = "";// uid;
        String userName = "";// userName;
        String roleId = "";// roleId;
        String isManager = "";// isManager;
        String userNo = "";// userNo;
        String positionLayer = "";// positionLayer;
        String positionNo = "";// positionNo;
        String positionName = "";// positionName;
        String extend1 = "";// ext1;
        String extend2 = "";// ext2;
        String extend3 = "";// ext3;
        String extend4 = "";// ext4;
        String extend5 = "";// ext5;

        String officeTel = "";// officeTel;
        String mobile = "";// mobile;
        String email = "";// email;
        String officeFax = "";// officeFax;

        // An empty count string gives zero rows, so the loop is skipped and a plain success is
        // returned.
        String[] modifyRecordCounArr = UtilString.isEmpty(modifyRecordCountStr)
        		? new String[0] : modifyRecordCountStr.split(" ");
        /* 循环处理每一行数据，如果其中出现错误，则停止后续处理 */
        int modifyRecordCount = modifyRecordCounArr.length;
        // Row ids become Integers so they sort numerically; a non-numeric token throws
        // NumberFormatException out of the method.
        Integer modifyRecordCounArry[] = new Integer[modifyRecordCount];
        for (int j = 0; j < modifyRecordCount; j++) {
            // Example: "10 2 5" becomes [10, 2, 5], which Arrays.sort then turns into [2, 5, 10].
            modifyRecordCounArry[j] = Integer.valueOf(modifyRecordCounArr[j]);
        }
        // 排序
        Arrays.sort(modifyRecordCounArry);

        // Collects every UID read, separated by spaces.
        StringBuilder userIds = new StringBuilder();

        // i is both the loop position and the number of rows saved, which is what the
        // partial-failure messages report.
        int i = 0; // 已成功存储的记录数
        while (i < modifyRecordCount) {
            int rowIndex = modifyRecordCounArry[i];
            // Each row record is cut out by its "_AWSSHEETMODIFYRECORD<row>{" markers and its
            // fields by "_field{…}field_".
            String bindDataRecord = usData.matchValue("_AWSSHEETMODIFYRECORD" + rowIndex + '{', "}AWSSHEETMODIFYRECORD" + rowIndex + "_");
            UtilString usRowData = new UtilString(bindDataRecord);
            // Each field is read from the record by its own markers; absent fields come back from
            // matchValue.
            uid = usRowData.matchValue("_uid{", "}uid_");
            userIds.append(uid).append(" ");
            userName = usRowData.matchValue("_userName{", "}userName_");
            roleId = usRowData.matchValue("_roleId{", "}roleId_");
            isManager = usRowData.matchValue("_isManager{", "}isManager_");
            userNo = usRowData.matchValue("_userNo{", "}userNo_");
            positionLayer = usRowData.matchValue("_positionLayer{", "}positionLayer_");
            positionNo = usRowData.matchValue("_positionNo{", "}positionNo_");
            positionName = usRowData.matchValue("_positionName{", "}positionName_");

            // The extension fields are matched from "ext1{" without a leading underscore, so both
            // "ext1{" and "_ext1{" markers are found.
            extend1 = usRowData.matchValue("ext1{", "}ext1_");
            extend2 = usRowData.matchValue("ext2{", "}ext2_");
            extend3 = usRowData.matchValue("ext3{", "}ext3_");
            extend4 = usRowData.matchValue("ext4{", "}ext4_");
            extend5 = usRowData.matchValue("ext5{", "}ext5_");

            officeTel = usRowData.matchValue("_officeTel{", "}officeTel_");
            email = usRowData.matchValue("_email{", "}email_");
            officeFax = usRowData.matchValue("_officeFax{", "}officeFax_");
            mobile = usRowData.matchValue("_mobile{", "}mobile_");

            // A system master's rows all take the default role; otherwise a role that resolves but
            // that the operator may not assign stops the batch. An unknown role id is not checked
            // here.
            RoleModel rowRole = RoleCache.getModel(roleId);
            if (GradeSecurityUtil.isSystemMaster(me.getUID())) {
                roleId = HighSecurity.getUserDefaultRole();
            } else if (rowRole != null && !SecurityUtil.hasRoleAssignSec(me, rowRole.getCategoryName())) {
                // Example: with 5 rows and a refusal at the third (i = 2), the message reports 2
                // saved and 3 failed; the earlier inserts are not undone by this loop.
                response.err();
                int failureCount = modifyRecordCount - i;
                response.msg(I18nRes.findValue("_bpm.platform", "对不起您无权此操作") + ";\n" + I18nRes.findValue("_bpm.platform", "保存成功") + "[" + i + "]" + I18nRes.findValue("_bpm.platform", "条记录") + "，" + I18nRes.findValue("_bpm.platform", "保存失败") + "[" + failureCount + "]" + I18nRes.findValue("_bpm.platform", "条记录"));
                return response.toString();
            }

            // Each row becomes a new user with a fresh UUID, the default password and the
            // request's department.
            UserModelImpl model = new UserModelImpl();
            model.setUniqueId(UUIDGener.getUUID());
            model.setUID(uid);
            model.setPassword(AWSPortalConf.getSecurityPwdDefault());
            model.setUserName(userName);
            model.setRoleId(roleId);
            // Manager is true only when the cell equals the localized "是" exactly.
            model.setManager(isManager.equals(I18nRes.findValue("_bpm.platform", "是")));
            model.setDepartmentId(departmentId);
            model.setUserNo(userNo);
            model.setPositionLayer(positionLayer);
            model.setPositionNo(positionNo);
            model.setPositionName(positionName);

            model.setExt1(extend1);
            model.setExt2(extend2);
            model.setExt3(extend3);
            model.setExt4(extend4);
            model.setExt5(extend5);

            model.setOfficeTel(officeTel);
            model.setMobile(mobile);
            model.setEmail(email);
            model.setOfficeFax(officeFax);

            int r = 0;
            // i is advanced only after a successful insert, so the failure counts below stay
            // exact.
            try {
                r = OrgDaoFactory.createUser().insert(model);
                i++;
            } catch (Exception e) {
                e.printStackTrace();
                // Any insert exception stops the batch with the same saved/failed counts; rows
                // already inserted stay as they are.
                response.err();
                int failureCount = modifyRecordCount - i;
                // 说明部分数据执行失败了
                response.msg(e.getMessage() + ";\n" + I18nRes.findValue("_bpm.platform", "保存成功") + "[" + i + "]" + I18nRes.findValue("_bpm.platform", "条记录") + "，" + I18nRes.findValue("_bpm.platform", "保存失败") + "[" + failureCount + "]" + I18nRes.findValue("_bpm.platform", "条记录"));
                return response.toString();
            }

        }
        // Reached only when every row inserted without an exception.
        response.msg(I18nRes.findValue("_bpm.platform", "保存成功"));
        return response.toString();

    }

    /**
     * 删除用户
     *
     * @param me           上下文
     * @param companyId    单位 id
     * @param departmentId department id
     * @param userIds      user ids
     * @return
     */
    public String removeUser(UserContext me, String companyId, String departmentId, String userIds) {
        // Starts as an error and is switched to ok only after every removal call returns; an
        // exception from a removal leaves the method before that point.
        ResponseObject object = ResponseObject.newErrResponse();
        // The selection is normalised and then split on spaces into unique ids.
        userIds = OrgUtil.formatSelectedKeys("USER", userIds);
        UtilString myStr = new UtilString(userIds);
        List<String> myArray = myStr.split(" ");
        for (int i = 0; i < myArray.size(); i++) {
            String uniqueId = myArray.get(i).toString();
            // Users are removed one by one through the ORG API by unique id.
            SDK.getORGAPI().removeUserByUniqueId(uniqueId);
        }
        object.msg(I18nRes.findValue("_bpm.platform", "删除成功"));
        // ok() turns the response from error into success after every removal has run.
        object.ok();
        return object.toString();
    }

    /**
     * 用户密码 初始化
     *
     * @param me           上下文
     * @param companyId    单位 id
     * @param departmentId department id
     * @param userIds      user ids
     * @return
     */
    public String iniUserPassWord(UserContext me, String companyId, String departmentId, String userIds) {
        // Password reset is refused for security masters before any id is touched.
        ResponseObject response = ResponseObject.newOkResponse();
        // The refusal is audited at WARN with the raw id list.
        if (GradeSecurityUtil.isSecurityMaster(me.getUID())) {
            HighSecurity.auditLog(me, "org", I18nRes.findValue("_bpm.platform", "账户口令初始化"), userIds, I18nRes.findValue("_bpm.platform", "账户口令初始化越权"), Level.WARN);
            return response.err(I18nRes.findValue("_bpm.platform", "对不起您无权此操作")).toString();
        }

        // After normalising, each space-separated token is passed to initUserPWD and also looked
        // up by UID in the cache.
        userIds = OrgUtil.formatSelectedKeys("USER", userIds);

        List<String> list = new UtilString(userIds).split(" ");
        String userId = "";
        Map<String, Object> trace = new HashMap<String, Object>();
        trace.put("UpdateUser", me.getUID()); // 操作者UID
        for (int i = 0; i < list.size(); i++) {
            userId = list.get(i).toString();
            // Each password is reset through the ORG API.
            SDK.getORGAPI().initUserPWD(userId);
            UserModel userModel = UserCache.getModel(userId);
            if (userModel != null) {
                trace.put("UID", userModel.getUID());
                trace.put("UserName", userModel.getUserName());
            }

        }

        response.ok();
        response.msg(I18nRes.findValue("_bpm.platform", "账户口令初始化成功"));
        return response.toString();
    }


    /**
     * 用户账号解锁
     *
     * @param userIds 用户ID
     * @return
     */
    public String unfreezeUser(String userIds) {
        // Missing accounts do not stop the loop; the remaining ids are still unfrozen.
        ResponseObject response = ResponseObject.newOkResponse();
        userIds = OrgUtil.formatSelectedKeys("USER", userIds);
        UtilString myStr = new UtilString(userIds);
        List<String> myArray = myStr.split(" ");
        String info = I18nRes.findValue("_bpm.platform", "账户解锁成功");
        UserModel model;
        for (String uniqueId : myArray) {
            // Ids are unique ids, and unfreezeUser is called with the resolved UID.
            model = UserCache.getModelOfUniqueId(uniqueId);
            if (model != null) {
                SDK.getORGAPI().unfreezeUser(model.getUID());
            } else {
                // A missing account flips the whole response to error, and the message names the
                // last missing unique id. Example: ids A, X, B with X unknown unfreeze A and B but
                // report X.
                response.err();
                info = I18nRes.findValue("_bpm.platform", "账户不存在") + ",uniqueId:" + uniqueId;
            }
        }
        // Only one message is sent: the success text, or the last missing-account text.
        response.msg(info);
        return response.toString();
    }


    /**
     * 将用户移动到新部门
     *
     * @param me        上下文
     * @param companyId 单位 id
     * @param userId    用户 id
     * @param newDeptId 新部门 id
     * @param point     浮动位置
     * @return
     */
    public String saveUserMoveAction(UserContext me, String companyId, String userId, String newDeptId, String point) {
        /** 参数userId可能是一个userId的集合，以空格分隔 */
        /** id - unique_id */
        ResponseObject response = ResponseObject.newOkResponse();

        // The target department must exist and point must be "append"; both failures give the same
        // "target department not found" error.
        DepartmentModel targetDeptModel = DepartmentCache.getModel(newDeptId);
        // Checked before any user is touched, so a refused request moves nobody.
        if (targetDeptModel == null || !point.equals("append")) {
            response.err(I18nRes.findValue("_bpm.platform", "目标部门不存在请重新选择"));
            return response.toString();
        }

        // userId may hold several unique ids separated by spaces.
        UtilString userIds = new UtilString(userId);
        List<String> list = userIds.split(" ");
        for (int i = 0; i < list.size(); i++) {
            String sourceId = list.get(i);
            int maxOrderIndex = 1;

            Iterator<UserModel> h = UserCache.getUserListOfDepartment(newDeptId);
            while (h.hasNext()) {
                UserModel m = h.next();
                if (m.getOrderIndex() >= maxOrderIndex) {
                    maxOrderIndex = m.getOrderIndex() + 1;
                }
            }
            // Each unique id is resolved to the model whose UID the move call needs.
            UserModel model = UserCache.getModelOfUniqueId(sourceId);

            // The move itself is delegated to the ORG API by UID.
            SDK.getORGAPI().moveUser(model.getUID(), newDeptId);
        }

        //强制加载缓存
        UserCache.getCache().reload(true);

        // The user cache is reloaded once after all moves, so callers such as saveUserTreeOrder
        // read the new departments.
        response.msg(I18nRes.findValue("_bpm.platform", "移动成功"));
        // The audit entry records the raw id list and the target department's name at WARN.
        HighSecurity.auditLog(me, "org", I18nRes.findValue("_bpm.platform", "移动账户"), userId, I18nRes.findValue("_bpm.platform", "移动账户到部门") + "：" + targetDeptModel.getName(), Level.WARN);
        return response.toString();
    }

    /**
     * 对用户 账户激活与注销提供可选控制
     *
     * @param me           上下文
     * @param companyId    单位 id
     * @param departmentId department id
     * @param userIds      用户 id
     * @param isDisable    表示注销
     * @return
     */
    public String disableAccount(UserContext me, String companyId, String departmentId, String userIds, boolean isDisable) {
        // Used for both disabling and re-enabling; isDisable selects the wording throughout.
        ResponseObject responseObject = ResponseObject.newOkResponse();

        /** 安全保密员无权此操作 */
        if (GradeSecurityUtil.isSecurityMaster(me.getUID())) {
            HighSecurity.auditLog(me, "org", (isDisable ? I18nRes.findValue("_bpm.platform", "注销帐户") : I18nRes.findValue("_bpm.platform", "激活帐户")), userIds, (isDisable ? I18nRes.findValue("_bpm.platform", "注销帐户") : I18nRes.findValue("_bpm.platform", "激活帐户")) + I18nRes.findValue("_bpm.platform", "越权"), Level.WARN);
            return responseObject.err(I18nRes.findValue("_bpm.platform", "对不起您无权此操作")).toString();
        }
        // After the security-master refusal, the ids are normalised and split on spaces.
        userIds = OrgUtil.formatSelectedKeys("USER", userIds);
        List<String> list = new UtilString(userIds).split(" ");
        String userId = "";

        for (int i = 0; i < list.size(); i++) {
            userId = list.get(i).toString();
            // Each account is switched through the user DAO by unique id.
            int r = OrgDaoFactory.createUser().disableAccount(userId, isDisable);
            // A result of -2 stops the loop with the license-exceeded message; accounts already
            // switched stay switched.
            if (r == -2) {
                responseObject.msg(I18nRes.findValue("_bpm.platform", "超出许可请与软件供应商联系"));
                responseObject.err();
                return responseObject.toString();
            }


        }
        // The success text depends on whether accounts were disabled or activated.
        responseObject.msg(isDisable ? I18nRes.findValue("_bpm.platform", "注销帐户成功") : I18nRes.findValue("_bpm.platform", "当前帐户已经成功激活"));
        return responseObject.toString();
    }

    /**
     * 对用户 账户向下移动 一个位置
     *
     * @param me          上下文
     * @param companyId   单位 id
     * @param departmentId department id
     * @param userId      user id
     * @return
     */
    public String downIndex(UserContext me, String companyId, String departmentId, String userId, boolean isSetSecurity) {
        // Resolves the unique id to a UID, moves the user down one place in the department, and
        // returns the re-rendered list page.
        UserModel model = UserCache.getModelOfUniqueId(userId);
        OrgDaoFactory.createUser().downIndex(model.getUID(), departmentId);
        // isSetSecurity is carried through so the refreshed list keeps its mode.
        return getUserList(me, companyId, departmentId, isSetSecurity);
    }

    /**
     * 对用户 账户向上移动 一个位置
     *
     * @param me          上下文
     * @param companyId   单位 id
     * @param departmentId department id
     * @param userId      user id
     * @return
     */
    public String upIndex(UserContext me, String companyId, String departmentId, String userId, boolean isSetSecurity) {
        // Same as downIndex, moving up and returning the full list page.
        UserModel model = UserCache.getModelOfUniqueId(userId);
        OrgDaoFactory.createUser().upIndex(model.getUID(), departmentId);
        return getUserList(me, companyId, departmentId, isSetSecurity);
    }

    /**
     * 对用户 账户向上移动 一个位置
     *
     * @param me          上下文
     * @param companyId   单位 id
     * @param departmentId department id
     * @param userId      user id
     * @return
     */
    public String upUserIndex(UserContext me, String companyId, String departmentId, String userId, boolean isSetSecurity) {
        // Same DAO move as upIndex but answers with a JSON message instead of a page;
        // isSetSecurity is not used.
        UserModel model = UserCache.getModelOfUniqueId(userId);
        OrgDaoFactory.createUser().upIndex(model.getUID(), departmentId);
        ResponseObject responseObject = ResponseObject.newOkResponse();
        responseObject.msg(I18nRes.findValue("_bpm.platform", "向上移动成功"));
        return responseObject.toString();

    }

    /**
     * 对用户 账户向下移动 一个位置
     *
     * @param me          上下文
     * @param companyId   单位 id
     * @param departmentId department id
     * @param userId      user id
     * @return
     */
    public String downUserIndex(UserContext me, String companyId, String departmentId, String userId, boolean isSetSecurity) {
        // JSON counterpart of downIndex; isSetSecurity is not used.
        UserModel model = UserCache.getModelOfUniqueId(userId);
        OrgDaoFactory.createUser().downIndex(model.getUID(), departmentId);
        ResponseObject responseObject = ResponseObject.newOkResponse();
        responseObject.msg(I18nRes.findValue("_bpm.platform", "向下移动成功"));
        return responseObject.toString();
    }

    /**
     * 保存用户兼任
     *
     * @param me           上下文
     * @param userId       user id
     * @param roleId       role id
     * @param isManager    ismanager
     * @param isShow       isShow
     * @param departmentId 部门 id，多个以逗号分隔
     * @return
     */
    public String saveUserMap(UserContext me, String userId, String roleId, String isManager, String isShow, String departmentId) {
        // A comma-separated department list creates one post per department, each with the same
        // role and flags.
        ResponseObject response = ResponseObject.newOkResponse();
        // 支持同时被多个部门兼任
        String[] departmentIds = departmentId.trim().split(",");
        // The trimmed list is split on commas, and each entry is used as given.
        for (int i = 0; i < departmentIds.length; i++) {

            try {
                // "1" means true for both the manager and show flags; any other value means false.
                new ORGAPIImpl().createUserMap(userId, departmentIds[i], roleId, null, isManager.equals("1"), isShow.equals("1"), 0);
            } catch (AWSAPIException e) {
                // The first API failure stops the loop and returns its message; posts already
                // created remain.
                response.err(e.getMessage());
                e.printStackTrace();
                return response.toString();
            }
        }
        // Audited once after all departments, with the raw department list and role id.
        response.msg(I18nRes.findValue("_bpm.platform", "添加成功"));
        // 记录审计日志
        HighSecurity.auditLog(me, "org", I18nRes.findValue("_bpm.platform", "兼任职位"), userId, I18nRes.findValue("_bpm.platform", "设置兼任部门") + "：" + departmentId + "，" + I18nRes.findValue("_bpm.platform", "兼任角色") + "：" + roleId, Level.WARN);

        return response.toString();
    }

    /**
     * 移除用户兼任
     *
     * @param me        上下文
     * @param userId    用户 uid
     * @param companyId 单位 id
     * @param userMapIds usermapIds
     * @return
     */
    public String removeUserMap(UserContext me, String userId, String companyId, String userMapIds) {
        // userMapIds holds post ids separated by spaces.
        ResponseObject response = ResponseObject.newOkResponse();
        UtilString myStr = new UtilString(userMapIds);
        List<String> myArray = myStr.split(" ");
        // Collects the department ids of the removed posts and returns them as "data".
        JSONArray arry = new JSONArray();
        for (int i = 0; i < myArray.size(); i++) {
            String id = myArray.get(i).toString();
            try {
                // The post is read before removal so its department can still be reported
                // afterwards.
                UserMapModel m = UserMapCache.getModel(id);
                SDK.getORGAPI().removeUserMap(id);
                if (m != null) {
                    arry.add(m.getDepartmentId());
                }
            } catch (AWSAPIException e) {
                // On failure the id is tried as a user unique id for the message; when no user
                // matches, the raw id is shown.
                UserModel model = UserCache.getModelOfUniqueId(id);
                String uid = id;
                if (model != null) {
                    uid = model.getUID();
                }
                // Returns at once with the departments removed so far.
                response.err(I18nRes.findValue("_bpm.platform", "用户") + "[" + uid + "]" + I18nRes.findValue("_bpm.platform", "导致数据并未全部删除"));
                response.put("data", arry);
                return response.toString();
            }

        }
        // The audit entry records the whole post id list.
        response.put("data", arry);
        response.msg(I18nRes.findValue("_bpm.platform", "删除成功"));
        // 记录审计日志
        HighSecurity.auditLog(me, "org", I18nRes.findValue("_bpm.platform", "删除兼任职位"), userId, I18nRes.findValue("_bpm.platform", "删除兼任职位") + "：" + userMapIds, Level.WARN);
        return response.toString();
    }

    /**
     * 获取用户信息
     *
     * @param uid 用户 uid
     * @return
     */
    public String getUserProfile(String uid) {
        // Wraps the portal's user info with photo, app flags and masked phone numbers.
        ResponseObject result = ResponseObject.newOkResponse();

        PortalAPI portalApi = SDK.getPortalAPI();
        // 获取用户信息
        JSONObject userInfo = JSONArray.parseObject(portalApi.getUserInfo(getContext(), uid));
        // The portal answer's result is "ok", "warning" or anything else, mapped to ok, warn or
        // error with its msg.
        if ("ok".equals(userInfo.get("result"))) {
            // The data part is serialized and re-parsed to get a mutable JSONObject.
            JSONObject data = JSONArray.parseObject(JSON.toJSONString(userInfo.get("data")));
            // uid is replaced by the portal's userId, so every later lookup uses the resolved
            // account.
            uid = data.getString("userId");
            // 返回用户照片信息。
            data.put("userPhoto", getPhotoUrl(getContext(), uid));
            // 判断用户是否启用个人资料应用。
            if (SDK.getAppAPI().isActive("com.evvalio.apps.profile")) {
                // "profile-app" is added only when the profile app is active, defaulting to true
                // when its property is unset.
                boolean detail = SDK.getAppAPI().getPropertyBooleanValue("com.evvalio.apps.profile",
                        "displayDetailBtn", true);
                data.put("profile-app", detail);
            }
            // 判断用户是否启用发消息功能.
            String currentUid = DispatcherRequest.getUserContext().getUID();
            // Sending messages needs the profile property "allowSendMsg" equal to "true", a
            // different user than the viewer, and an active notification app.
            boolean allowSendMsg = false;
            if ("true".equals(SDK.getAppAPI().getProperty("com.evvalio.apps.profile", "allowSendMsg"))) {
                if (!uid.equals(currentUid)) {
                    if (SDK.getAppAPI().isActive("com.evvalio.apps.notification")) {
                        allowSendMsg = true;
                        data.put("profile-notification", true);
                    }
                }
            }
            // The workbench's corp id and agent id are required for the WeChat flag below.
            String wx_corpid = SDK.getAppAPI().getProperty("com.evvalio.apps.workbench", "wx-corpid");
            String agentId = SDK.getAppAPI().getProperty("com.evvalio.apps.workbench", "agentId");
            AppContext wechatApp = SDK.getAppAPI().getAppContext("com.evvalio.apps.wechat");
            // The WeChat flag also needs the message permission above, an active WeChat app, a
            // non-empty corp id and agent id, and an active workbench app.
            if (allowSendMsg && SDK.getAppAPI().isActive(wechatApp)) {
                if (!UtilString.isEmpty(wx_corpid) && !UtilString.isEmpty(agentId)) {
                    if (SDK.getAppAPI().isActive("com.evvalio.apps.workbench")) {
                        data.put("profile-notification-wechat", true);
                    }
                }
            }
            // Mobile and office phone are replaced by HideInfoUtil's values for the viewer's
            // device type.
            data.put("mobile", HideInfoUtil.getMobile(UserCache.getModel(uid), getContext().getDeviceType()));
            data.put("officeTel", HideInfoUtil.getOfficeTel(UserCache.getModel(uid), getContext().getDeviceType()));

            // The portal property is parsed as a JSON array before it is returned.
            String userProfileData = SDK.getAppAPI().getProperty("_bpm.portal", "userProfileData");
            data.put("userProfileData", JSON.parseArray(userProfileData));

            result.setData(data);
        } else if ("warning".equals(userInfo.get("result"))) {
            // Warnings and errors pass the portal's message through unchanged.
            result.warn(userInfo.getString("msg"));
        } else {
            result.err(userInfo.getString("msg"));
        }

        return result.toString();
    }

    /**
     * 将用户按密级排序导出为EXCEL
     *
     * @return
     */
    public String exportUsers() {
        // Set before UserCache.getComparator() is fetched, so any ordering that comparator takes
        // from this property applies to the iterator below; the property stays set after the
        // export.
        SDK.getAppAPI().setProperty("_bpm.platform", "userSortField", "SECURITYLEVEL");
        // 获取ALL用户
        Iterator<UserModel> dataList = UserCache.getCache().iteratorSorted(UserCache.getComparator());
        // Any failure, including a missing DC profile, is caught and returned as an error
        // response.
        try {
            // The streaming workbook keeps at most 10000 rows in memory at a time.
            SXSSFWorkbook wb = new SXSSFWorkbook(10000);
            Row row = null;
            Cell cell = null;
            Sheet sheet = wb.createSheet();

            // Styles are created once and shared by every cell, because creating a style per cell
            // would grow the workbook's style table with each row.
            XSSFCellStyle headStyle = creatHeadStyle(wb, "left");
            XSSFCellStyle headStyleC = creatHeadStyle(wb, "center");
            XSSFCellStyle cellStyleC = creatCellStyle(wb, "center", "normal");
            XSSFCellStyle cellStyleCB = creatCellStyle(wb, "center", "blue");
            XSSFCellStyle cellStyleCY = creatCellStyle(wb, "center", "green");
            XSSFCellStyle cellStyleCR = creatCellStyle(wb, "center", "red");
            XSSFCellStyle cellStyle = creatCellStyle(wb, "left", "normal");

            // Row 0 is the header; data rows start at 1.
            row = sheet.createRow(0);
            // Row height is in twentieths of a point: 20 * 25 = 500, which is 25 pt.
            row.setHeight((short) (20 * 25));
            // Column widths are in 1/256 of a character: 20 * 400 = 8000, about 31 characters.
            createCell(sheet, row, 0, headStyleC, 20 * 400, I18nRes.findValue("_bpm.platform", I18nRes.findValue("_bpm.platform", "用户") + "ID"));
            createCell(sheet, row, 1, headStyle, 20 * 400, I18nRes.findValue("_bpm.platform", I18nRes.findValue("_bpm.platform", "用户名称")));
            createCell(sheet, row, 2, headStyle, 20 * 500, I18nRes.findValue("_bpm.platform", I18nRes.findValue("_bpm.platform", "部门")));
            createCell(sheet, row, 3, headStyle, 20 * 250, I18nRes.findValue("_bpm.platform", I18nRes.findValue("_bpm.platform", "角色")));
            createCell(sheet, row, 4, headStyleC, 20 * 300, I18nRes.findValue("_bpm.platform", I18nRes.findValue("_bpm.platform", "密级")));

            // k counts exported rows only, so skipped users leave no blank lines.
            int k = 0;
            while (dataList.hasNext()) {
                UserModel model = dataList.next();
                String userId = model.getUID();
                // 系统管理员/安保不导出
                if (GradeSecurityUtil.isSystemMaster(userId) ||
                        (GradeSecurityUtil.isSecurityMaster(userId) && !GradeSecurityUtil.isAuditorMaster(userId))) {
                    // System masters, and security masters who are not also auditor masters, are
                    // left out of the export.
                    continue;
                }

                // A missing department or role leaves that column empty instead of stopping the
                // export.
                String userName = model.getUserName();
                String deptId = model.getDepartmentId();
                DepartmentModel deptModel = DepartmentCache.getModel(deptId);
                String deptName = "";
                if (deptModel != null) {
                    deptName = deptModel.getName();
                }
                String roleId = model.getRoleId();
                String roleName = "";
                RoleModel roleModel = RoleCache.getModel(roleId);
                if (roleModel != null) {
                    roleName = roleModel.getName();
                }
                int security = model.getSecurityLevel();

                // k + 1 places the data below the header row.
                row = sheet.createRow(k + 1);
                // 375 twentieths of a point is 18.75 pt.
                row.setHeight((short) 375);

                createCell(row, 0, cellStyle, userId);
                createCell(row, 1, cellStyle, userName);
                createCell(row, 2, cellStyle, deptName);
                createCell(row, 3, cellStyle, roleName);
                // Levels 0 to 3 each get a label and colour style; any other level leaves the cell
                // uncreated.
                if (security == 0) {
                    createCell(row, 4, cellStyleC, I18nRes.findValue("_bpm.platform", "内部"));
                } else if (security == 1) {
                    createCell(row, 4, cellStyleCB, I18nRes.findValue("_bpm.platform", I18nRes.findValue("_bpm.platform", "一般")));
                } else if (security == 2) {
                    createCell(row, 4, cellStyleCY, I18nRes.findValue("_bpm.platform", I18nRes.findValue("_bpm.platform", "重要")));
                } else if (security == 3) {
                    createCell(row, 4, cellStyleCR, I18nRes.findValue("_bpm.platform", I18nRes.findValue("_bpm.platform", "核心")));
                }
                k++;
            }

            // The workbook is written to a temporary file under the platform app; the "tmp" DC
            // profile must exist, or an AWSException is thrown.
            DCContext dc = ImpExpHelper.createExcel2007TmpFile(wb, "_bpm.platform");
            dc.setSession(getContext());
            // The profile is attached to the file context before its download URL is produced.
            DCPluginProfile dcProfile = SDK.getDCAPI().getDCProfile("_bpm.platform", "tmp");
            if (dcProfile == null) {
                throw new AWSException("Not Find DCProfile! repositoryName=tmp");
            }
            dc.setDCProfile(dcProfile);

            // The export is audited with the file name and the file path.
            String auditObject = I18nRes.findValue("_bpm.platform", "用户列表文件名称") + "：" + dc.getFileName();
            String logInfo = I18nRes.findValue("_bpm.platform", "用户列表导出路径") + "：" + dc.getFilePath();
            SDK.getLogAPI().auditClient("client", getContext().getUID(), AuditConst.getOpI18N(I18nRes.findValue("_bpm.platform", "导出")), auditObject, logInfo, getContext().getClientIP(), Level.INFO);

            // The caller receives the download URL in an ok response.
            return ResponseObject.newOkResponse(dc.getDownloadURL()).toString();
        } catch (Exception e) {
            // The exception message becomes the error text.
            e.printStackTrace();
            return ResponseObject.newErrResponse(e.getMessage()).toString();
        }
    }

    /**
     * Data-cell overload: a null width means the column width is left alone, so the null sheet is
     * never used.
     */
    private void createCell(Row row, int index, XSSFCellStyle style, String value) {
        createCell(null, row, index, style, null, value);
    }

    /**
     * The column width is set only when w is given, and only header cells pass one.
     */
    private void createCell(Sheet sheet, Row row, int index, XSSFCellStyle style, Integer w, String value) {
        Cell cell = row.createCell(index);
        if (w != null) {
            sheet.setColumnWidth(index, w);
        }
        cell.setCellStyle(style);
        cell.setCellValue(value);
    }

    /**
     * 设置表头单元格的样式
     *
     * @param wb
     * @param align 布局
     * @return
     */
    private XSSFCellStyle creatHeadStyle(SXSSFWorkbook wb, String align) {

        // Starts from a plain bordered style, then adds a grey solid fill and a bold 12-pt font.
        XSSFCellStyle cellStyle = creatCellStyle(wb, align, "normal");
        cellStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
        cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        Font hf = wb.createFont();
        hf.setFontHeightInPoints((short) 12);
        hf.setBold(true);
        cellStyle.setFont(hf);
        // Always centers, replacing the alignment set from the argument. Example:
        // creatHeadStyle(wb, "left") still gives a centered header.
        cellStyle.setAlignment(HorizontalAlignment.CENTER); // 居中
        return cellStyle;
    }

    /**
     * Every cell style gets thin black borders on all four sides and vertical centering.
     */
    private XSSFCellStyle creatCellStyle(SXSSFWorkbook wb, String align, String color) {
        XSSFCellStyle cellStyle = (XSSFCellStyle) wb.createCellStyle();
        cellStyle.setBorderBottom(BorderStyle.THIN);
        cellStyle.setBottomBorderColor(IndexedColors.BLACK.getIndex());
        cellStyle.setBorderLeft(BorderStyle.THIN);
        cellStyle.setLeftBorderColor(IndexedColors.BLACK.getIndex());
        cellStyle.setBorderRight(BorderStyle.THIN);
        cellStyle.setRightBorderColor(IndexedColors.BLACK.getIndex());
        cellStyle.setBorderTop(BorderStyle.THIN);
        cellStyle.setTopBorderColor(IndexedColors.BLACK.getIndex());
        cellStyle.setVerticalAlignment(VerticalAlignment.CENTER); // 垂直居中

        // "center" and "left" are honoured; any other value right-aligns.
        if ("center".equals(align)) {
            cellStyle.setAlignment(HorizontalAlignment.CENTER); // 居中
        } else if ("left".equals(align)) {
            cellStyle.setAlignment(HorizontalAlignment.LEFT);
        } else {
            cellStyle.setAlignment(HorizontalAlignment.RIGHT);
        }

        // "red", "blue" and "green" each set a font colour; "normal" keeps the default font.
        if ("red".equals(color)) {
            Font hf = wb.createFont();
            hf.setColor((short) 10);
            cellStyle.setFont(hf);
        } else if ("blue".equals(color)) {
            Font hf = wb.createFont();
            hf.setColor(HSSFColor.BLUE.index);
            cellStyle.setFont(hf);
        } else if ("green".equals(color)) {
            Font hf = wb.createFont();
            hf.setColor(HSSFColor.GREEN.index);
            cellStyle.setFont(hf);
        }
        return cellStyle;
    }

    /**
     * 获取用户照片URL
     *
     * @param me  上下文
     * @param uid uid
     * @return
     */
    public String getPhotoUrl(UserContext me, String uid) {
        // The URL comes from the portal API for the given context and UID.
        return SDK.getPortalAPI().getUserPhoto(me, uid);
    }

    /**
     * 按选定区域裁剪用户照片
     *
     * @param me  上下文
     * @param uid uid
     * @param x   x
     * @param y   y
     * @param w   w
     * @param h   h
     * @return
     */
    public String savePhoto(UserContext me, String uid, int x, int y, int w, int h) {
        // 用户照片路径
        DCContext dc = PhotoProcessor.getDCContext(me, uid);
        // The file is used only when PhotoProcessor gives a DC context for this user.
        File f = null;
        if (dc != null) {
            f = new File(dc.getFilePath());
        }
        // Without a stored photo nothing is cropped, and the current URL is still returned.
        if (f != null) {
            try {
                // The whole file is read into memory and its input closed first, because opening
                // the FileOutputStream below on the same file truncates it.
                FileInputStream input = new FileInputStream(f);
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                UtilIO.copyAndCloseInput(input, output);
                ByteArrayInputStream binput = new ByteArrayInputStream(output.toByteArray());
                // The image reader is chosen from the file extension. Example: "a.png" uses a PNG
                // reader.
                Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName(getFileExt(f.getName()));
                ImageReader reader = readers.next();
                reader.setInput(ImageIO.createImageInputStream(binput), true);
                ImageReadParam param = null;
                param = reader.getDefaultReadParam();
                // Only the rectangle at (x, y) of size w × h is decoded, so the read image is
                // already the crop.
                param.setSourceRegion(new Rectangle(x, y, w, h));
                BufferedImage bi = reader.read(0, param);
                // The crop overwrites the original file in the same format.
                FileOutputStream outStream = new FileOutputStream(f);
                ImageIO.write(bi, getFileExt(f.getName()), outStream);
                outStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return getPhotoUrl(me, uid);
    }

    /**
     * Returns the text after the last dot. Example: "a.b.jpg" gives "jpg"; a name without a dot
     * gives "".
     */
    private String getFileExt(String fn) {
        // lastIndexOf picks the last dot, so multi-dot names keep only the final extension.
        int pos = fn.lastIndexOf('.');
        if (pos == -1)
            return "";
        return fn.substring(pos + 1);
    }

    /**
     * 用户头像裁剪
     *
     * @param uid
     * @param x
     * @param y
     * @param width
     * @param height
     * @param ratio
     * @return
     */
    public String cutUserPhoto(String uid, int x, int y, int width, int height, double ratio) {
        // Crops from the temporary upload into the user's stored photo and returns the new URL.
        ResponseObject result = ResponseObject.newOkResponse();

        // The temporary upload must still exist; otherwise "source image lost" is returned.
        DCContext srcdc = PhotoProcessor.getTmpDCContext(getContext(), uid);
        if (srcdc == null) {
            result.err(I18nRes.findValue("_bpm.platform", "源图像已丢失"));
            return result.toString();
        }
        // When the user has no stored photo yet, a new output context is derived from the
        // temporary one.
        DCContext dc = PhotoProcessor.getDCContext(getContext(), uid);
        if (dc == null) {
            dc = PhotoProcessor.getDCContextOutFile(getContext(), uid, srcdc);
        }

        // The temporary file is read fully into memory before the target is written.
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        ReadDCFile.getInstance().read(os, srcdc);
        byte[] is = os.toByteArray();
        // 清除目标文件的缓存
        FastFiles.removeFile(dc.getFilePath());

        // Errors from the crop are reported in the response, but the photo URL is still added.
        try {
            // The target's FastFiles cache entry has been removed beforehand, so later reads see
            // the new content.
            cutUserPhoto(is, dc, x, y, width, height, ratio);
            // Stamps the photo modification time on getContext().getUserModel().
            UserModel user = getContext().getUserModel();
            ((UserModelImpl) user).setPhotoLastModified(System.currentTimeMillis());
        } catch (Exception e) {
            e.printStackTrace();
            result.err(e.getMessage());
        }

        // The URL is returned whether or not the crop succeeded.
        result.put("url", getPhotoUrl(getContext(), uid));
        return result.toString();
    }

    /**
     * Scales the source by ratio, then crops (x, y, width, height) in the scaled coordinates and
     * stores the result as JPEG. Example: an 800 × 600 source with ratio 0.5 gives a 400 × 300
     * canvas to crop from.
     */
    private void cutUserPhoto(byte[] srcPhotoPath, DCContext dc, int x, int y, int width, int height, double ratio) {
        try {
            // Decoded first only to get the real width and height.
            BufferedImage bi = ImageIO.read(new ByteArrayInputStream(srcPhotoPath));

            // 图片真实宽度
            int srcWidth = bi.getWidth();
            // 图片真实高度
            int srcHeight = bi.getHeight();
            // Images with no size are skipped, and nothing is written.
            if (srcWidth > 0 && srcHeight > 0) {

                // 压缩后的图片宽度
                int destWidth = (int) (srcWidth * ratio);

                // 压缩后的图片高度
                int destHeight = (int) (srcHeight * ratio);
                // The bytes are decoded again as an AWT Image for drawing.
                ImageIcon imgIcon = new ImageIcon(srcPhotoPath);
                Image srcImage = imgIcon.getImage();
                // An RGB canvas with a white fill, so transparent areas come out white in the
                // JPEG.
                BufferedImage buffImg = new BufferedImage(destWidth, destHeight, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = buffImg.createGraphics();
                // 设置背景色
                g.setColor(Color.WHITE);
                // 完整的填充
                g.fillRect(0, 0, destWidth, destHeight);
                // Drawing into the destWidth × destHeight rectangle does the scaling.
                g.drawImage(srcImage, 0, 0, destWidth, destHeight, null);
                g.dispose();
                srcImage.flush();
                bi = buffImg;
                // The crop rectangle is in scaled pixels, and the output is exactly width ×
                // height.
                ImageFilter cropFilter = new CropImageFilter(x, y, width, height);
                Image img = Toolkit.getDefaultToolkit().createImage(new FilteredImageSource(bi.getSource(), cropFilter));
                // An RGB buffer with no alpha channel, as the JPEG writer below expects.
                BufferedImage tag = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
                Graphics g2 = tag.getGraphics();
                g2.drawImage(img, 0, 0, width, height, null); // 绘制截取后的图

                g2.dispose();
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                // Encoded to JPEG in memory and then written through DCStoreUtil; exceptions are
                // printed and nothing is stored.
                ImageIO.write(tag, "jpg", os);
                DCStoreUtil.write(dc, new ByteArrayInputStream(os.toByteArray()));
            }
            bi.flush();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Crops an uploaded temporary picture of any app into its final file and returns that file's
     * download URL.
     */
    public String cutPicture(String srcFileName, String destFileName, String appId, String groupValue, String fileValue, String repositoryName, int x, int y, int width, int height, int showWidth, int showHeight, double ratio) {
        ResponseObject result = ResponseObject.newOkResponse();
        // The source is the temporary file named srcFileName; when it is missing, "source image
        // lost" is returned.
        DCContext dc = PictureProcessor.getTmpDCContext(getContext(), appId, groupValue, fileValue, repositoryName, srcFileName);
        if (dc == null) {
            result.err(I18nRes.findValue("_bpm.platform", "源图像已丢失"));
            return result.toString();
        }
        // The source path is kept before dc is reassigned to the destination.
        String srcPhotoPath = dc.getFilePath();
        // The destination context is looked up under destFileName and created when it does not
        // exist.
        dc = PictureProcessor.getDCContext(getContext(), appId, groupValue, fileValue, repositoryName, destFileName);
        File pictureFile = null;
        // In both branches the directory is created when absent, so the write in cut has a folder.
        if (dc == null) {
            dc = PictureProcessor.getDCContextOutFile(getContext(), appId, groupValue, fileValue, repositoryName, destFileName);
            File dir = new File(dc.getPath());
            if (!dir.exists()) {
                dir.mkdirs();
            }
            pictureFile = new File(dc.getPath() + dc.getFileName());
        } else {
            File dir = new File(dc.getPath());
            if (!dir.exists()) {
                dir.mkdirs();
            }
            pictureFile = new File(dc.getFilePath());
        }

        // pictureFile is always set by one of the branches above.
        if (pictureFile != null) {
            try {
                cut(srcPhotoPath, pictureFile, x, y, width, height, showWidth, showHeight, ratio);
                // The FastFiles cache is keyed with forward slashes, so the path's backslashes are
                // converted before the entry is removed.
                FastFiles.removeFile(pictureFile.getPath().replaceAll("\\\\", "/"));
                result.put("url", pictureFile.getPath());
            } catch (Exception e) {
                e.printStackTrace();
                result.err(e.getMessage());
            }
        }

        result.put("url", dc.getDownloadURL());
        return result.toString();
    }

    /**
     * 根据原图与裁切大小以及裁切位置(相对原图进行放大缩小变化后的值)
     *
     * @param srcImageFile  源文件地址
     * @param destImageFile 目标文件
     * @param x             开始位置x
     * @param y             开始位置y
     * @param width         裁剪宽度
     * @param height        裁剪高度
     * @param showWidth     最终输出的宽度
     * @param showHeight    最终输出的高度
     * @param ratio         源图相对于原图进行放大缩小的比例（会按showWidth重新计算）
     */
    public void cut(String srcImageFile, File destImageFile, int x, int y, int width, int height, int showWidth, int showHeight, double ratio) {
        // The ratio argument is always recomputed from showWidth.
        try {
            File srcFile = new File(srcImageFile);
            FileInputStream fis = new FileInputStream(srcFile);
            BufferedImage bi = ImageIO.read(fis);
            int srcWidth = bi.getWidth(); // 图片真实宽度
            // Example: a 1000-pixel-wide source shown 200 wide gives ratio 0.2.
            ratio = Double.valueOf(showWidth) / srcWidth;
            int srcHeight = bi.getHeight(); // 图片真实高度
            if (srcWidth > 0 && srcHeight > 0) {
                // A zero width or height falls back to the display size.
                if (width == 0) {
                    width = showWidth;
                }
                if (height == 0) {
                    height = showHeight;
                }
                // 压缩后的图片宽度
                int destWidth = (int) (srcWidth * ratio);
                // 压缩后的图片高度
                int destHeight = (int) (srcHeight * ratio);
                ImageIcon imgIcon = new ImageIcon(srcImageFile);
                Image srcImage = imgIcon.getImage();
                // Screen coordinates are divided by ratio to reach source pixels. Example: with
                // ratio 0.2, x = 20 becomes 100 and width = 100 becomes 500.
                int startX = Double.valueOf(x / ratio).intValue();
                int startY = Double.valueOf(y / ratio).intValue();
                int cutWidth = Double.valueOf(width / ratio).intValue();
                int cuntHeight = Double.valueOf(height / ratio).intValue();
                // The crop is taken from the full-size source image.
                ImageFilter cropFilter = new CropImageFilter(startX, startY, cutWidth, cuntHeight);
                Image img = Toolkit.getDefaultToolkit().createImage(new FilteredImageSource(bi.getSource(), cropFilter));
                // The cropped size in source pixels, truncated to int.
                BufferedImage tag = new BufferedImage(cutWidth, cuntHeight, BufferedImage.TYPE_INT_RGB);
                Graphics g1 = tag.getGraphics();
                g1.drawImage(img, 0, 0, cutWidth, cuntHeight, null); // 绘制裁剪后的图
                g1.dispose();
                srcImage.flush();

                // The output is always showWidth × showWidth; showHeight is used only as the
                // default crop height.
                BufferedImage buffImg = new BufferedImage(showWidth, showWidth, BufferedImage.TYPE_INT_RGB);
                Graphics2D g2 = buffImg.createGraphics();
                // 设置背景色
                g2.setColor(Color.WHITE);
                // 绘制缩放后的图
                g2.drawImage(img, 0, 0, showWidth, showWidth, null);
                g2.dispose();
                // Written as JPEG to the destination file; any exception is printed and the file
                // may not be written.
                ImageIO.write(buffImg, "jpg", destImageFile);
                g2.dispose();
                buffImg.flush();
            }
            bi.flush();
            fis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the reporting-line page for a user.
     */
    public String getUserLOB(UserContext me, String userId) {
        Map<String, Object> macroLibraries = new HashMap<String, Object>();
        macroLibraries.put("sid", me.getSessionId());
        // 获取该用户的汇报关系
        ResponseObject ro = MReportUtil.getReportByUserId(me, userId);
        // The user's existing reporting entries come from the "data" array of MReportUtil's
        // response; a null response or empty data leaves an empty array.
        String jodata;
        JSONArray data = new JSONArray();
        // The data string is parsed only when it is non-empty.
        if (ro != null) {
            jodata = ro.toDataString();
            if (!(UtilString.isEmpty(jodata))) {
                JSONObject obj = JSONObject.parseObject(jodata);
                data = obj.getJSONArray("data");
            }
        }
        // 获取当前用户可管理的业务线
        JSONArray select2Data = new JSONArray();
        // The line-of-business names come from the LOB.MR.MNAME dictionary of
        // MReportUtil.sourceAppId.
        JSONArray reportDatas = SDK.getDictAPI().queryValue(MReportUtil.sourceAppId, "LOB.MR.MNAME");

        if (reportDatas.size() > 0) {
            for (int i = 0; i < reportDatas.size(); i++) {
                JSONObject jsonObject = reportDatas.getJSONObject(i);
                String mName = jsonObject.getString("NAME");
                String id = jsonObject.getString("ITEMNO");
                String ac = jsonObject.getString("EXTTEXT1");
                // A line is offered only when its EXTTEXT1 resolves through getUserIds to exactly
                // the operator's UID.
                if (!UtilString.isEmpty(ac)) {
                    // Entries without an EXTTEXT1 value are skipped.
                    String acuid = SDK.getORGAPI().getUserIds(ac);
                    if (acuid.equals(me.getUID())) {
                        JSONObject selectItem = new JSONObject();
                        selectItem.put("id", id);
                        selectItem.put("text", mName);
                        select2Data.add(selectItem);
                    }
                }
            }
        }

        macroLibraries.put("userId", userId);
        macroLibraries.put("data", data);
        macroLibraries.put("select2Data", select2Data);
        return HtmlPageTemplate.merge("_bpm.platform", "console.m.org.user.mreporter.htm", macroLibraries);
    }

    /**
     * Groups the people reporting to this user by line of business.
     */
    public String reportToMe(UserContext me, String userId) {
        ResponseObject result = ResponseObject.newOkResponse();
        // The reporting data for the user is fetched first; a null response or empty data gives an
        // empty result.
        ResponseObject ro = MReportUtil.getReportToUserId(userId);
        String jodata;
        JSONArray data = new JSONArray();

        if (ro != null) {
            jodata = ro.toDataString();
            if (!(UtilString.isEmpty(jodata))) {
                JSONObject obj = JSONObject.parseObject(jodata);
                JSONArray originalData = obj.getJSONArray("data");
                if (originalData.size() > 0) {
                    // 按业务线汇总汇报人
                    Map<String, String> reportersOfLine = new LinkedHashMap<String, String>();
                    // A LinkedHashMap keeps the lines in first-seen order while reporter names are
                    // joined with a full-width comma.
                    for (int i = 0; i < originalData.size(); i++) {
                        JSONObject jsonObject = originalData.getJSONObject(i);
                        String mName = jsonObject.getString("mName");
                        String reporter = jsonObject.getString("reporterName");
                        String isAnomalous_reporter = jsonObject.getString("isAnomalous_reporter");
                        // Reporters flagged with isAnomalous_reporter "1" are wrapped in red.
                        if (isAnomalous_reporter.equals("1")) {
                            reporter = "<font color='red'>" + reporter + "</font>";
                        }
                        // An existing line gets ", name" appended; a new line starts with this
                        // name.
                        if (reportersOfLine.containsKey(mName)) {
                            String reporter_ = reportersOfLine.get(mName);
                            reporter_ = reporter_ + "，" + reporter;
                            reportersOfLine.put(mName, reporter_);
                        } else {
                            reportersOfLine.put(mName, reporter);
                        }
                    }

                    if (reportersOfLine.size() > 0) {
                        // Each line becomes one title/content pair.
                        for (String s : reportersOfLine.keySet()) {
                            JSONObject newData = new JSONObject();
                            String mName = s;
                            String reporters = reportersOfLine.get(s);
                            // The count is the number of comma-separated names. Example: "X，Y"
                            // under line A gives the title "A(2人)".
                            String[] rp = reporters.split("，");
                            int count = rp.length;
                            mName = mName + "(" + count + "人)";
                            newData.put("title", mName);
                            newData.put("content", reporters);
                            data.add(newData);
                        }
                    }
                }
            }
        }

        result.put("userId", userId);
        result.put("data", data);
        return result.toString();
    }

    /**
     * Saves one reporting relation and, on success, returns the refreshed list for the reporter.
     */
    public String saveReport(UserContext me, String id, String reportName, String reporter, String reporteTo, String remark) {
        ResponseObject result = ResponseObject.newOkResponse();
        // Whether the save succeeded decides between a refreshed list and an error.
        ResponseObject r = MReportUtil.saveReport(me, id, reportName, reporter, reporteTo, remark);
        // On success the list is reloaded for the reporter, not for the person reported to.
        if (r.isOk()) {
            ResponseObject ro = MReportUtil.getReportByUserId(me, reporter);
            JSONArray data = new JSONArray();
            if (ro != null) {
                String jodata = ro.toDataString();
                if (!UtilString.isEmpty(jodata)) {
                    JSONObject obj = JSONObject.parseObject(jodata);
                    data = obj.getJSONArray("data");
                }
            }
            result.put("data", data);
        } else {
            // On failure MReportUtil's message is returned, followed by the rule that one reporter
            // may report to only one person per line.
            result.err(r.getMsg() + "：同一个业务线，同一个汇报人，只能向一个被汇报人汇报。");
        }
        return result.toString();
    }

    /**
     * Re-reads the user's reporting entries, giving an empty array when none are returned.
     */
    public String refresh(UserContext me, String userId) {
        ResponseObject result = ResponseObject.newOkResponse();

        ResponseObject ro = MReportUtil.getReportByUserId(me, userId);
        JSONArray data = new JSONArray();
        if (ro != null) {
            String jodata = ro.toDataString();
            if (!UtilString.isEmpty(jodata)) {
                JSONObject obj = JSONObject.parseObject(jodata);
                data = obj.getJSONArray("data");
            }
        }
        result.put("data", data);

        return result.toString();
    }

    /**
     * Deletes reporting entries by id and, on success, returns the user's remaining entries.
     */
    public String delete(UserContext me, String userId, String ids) {
        ResponseObject result = ResponseObject.newOkResponse();
        // A failed delete passes MReportUtil's message through unchanged.
        ResponseObject del = MReportUtil.deleteReport(me, ids);
        if (del.isOk()) {
            ResponseObject ro = MReportUtil.getReportByUserId(me, userId);
            JSONArray data = new JSONArray();
            if (ro != null) {
                String jodata = ro.toDataString();
                if (!UtilString.isEmpty(jodata)) {
                    JSONObject obj = JSONObject.parseObject(jodata);
                    data = obj.getJSONArray("data");
                }
            }
            result.put("data", data);
        } else {
            result.err(del.getMsg());
        }
        return result.toString();
    }


    /***
     * 注销用户时移除其私有团队的所有访问控制资源
     * @param userId 用户ID
     * @param isDisable  是否注销
     */
    public static void removeDisabledUserTeamAc(String userId, boolean isDisable) {
        // Only a disable request does anything; activation returns at once.
        if (!isDisable) {
            return;
        }
        // The id is a unique id; an unknown user is ignored.
        UserModel model = UserCache.getModelOfUniqueId(userId);
        if (model == null) {
            return;
        }
        String uid = model.getUID();
        // Only teams private to this user are processed.
        List<TeamModel> priList = TeamCache.getListOfPrivate(uid);
        for (TeamModel team : priList) {
            String resourceId = team.getId();
            // Every access-control entry of resource type platform.shareTeam for the team is
            // removed.
            List<AccessControlModel> acList = Cache.iteratorToList(AccessControlCache.getACList("platform.shareTeam", resourceId));
            for (AccessControlModel acMod : acList) {
                String acId = acMod._id;
                try {
                    // Each entry is removed on its own; a failure is printed and the loop
                    // continues with the next.
                    AccessControlAPI.getInstance().removeACResource(acId);
                    // After removal the entry's _id is set to "--" before it is passed to the
                    // share-team profile's appendCallBack for its app.
                    acMod._id = "--";
                    ACPluginProfile acProfile = ACProfileManager.getProfile("platform.shareTeam");
                    ArrayList<AccessControlModel> list = new ArrayList<AccessControlModel>();
                    list.add(acMod);
                    acProfile.appendCallBack(acProfile.getAppContext().getId(), list);
                } catch (Exception e) {
                    e.printStackTrace(System.err);
                }
            }
        }
    }


}
