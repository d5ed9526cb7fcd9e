/*
 * Builds the HTML page that lists a department's or a virtual department's administrators, and
 * saves additions and removals to that list. Stored administrators are whitespace-separated
 * entries, each a user id with an optional power suffix: "|W" for writable or "|R" for read-only.
 * The page builders read the department from its cache and the master map from GradeSecurityUtil,
 * filter and render each entry, then merge the result into the console.m.org.dept.security.htm
 * template. The create and remove methods validate or strip entries, write the new list through
 * the matching DAO factory, and return either a ResponseObject string or a rebuilt page. The batch
 * overloads split comma-separated ids and run the single-department methods once per id.
 */
package com.evvalio.bpms.commons.security.mgtgrade.web;

import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.security.high.HighSecurity;
import com.evvalio.bpms.commons.security.logging.AuditLogger;
import com.evvalio.bpms.commons.security.logging.model.AuditObj;
import com.evvalio.bpms.commons.security.logging.model.Catalog;
import com.evvalio.bpms.commons.security.logging.model.Channel;
import com.evvalio.bpms.commons.security.mgtgrade.util.GradeSecurityUtil;
import com.evvalio.bpms.org.cache.DepartmentCache;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.cache.VDeptCache;
import com.evvalio.bpms.org.dao.OrgDaoFactory;
import com.evvalio.bpms.org.dao.VOrgDaoFactory;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.VDeptModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.Html;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Keeps no fields of its own apart from the shared DEPT_VIRTUAL constant. Plain and virtual
 * departments take parallel paths: DepartmentCache and OrgDaoFactory for plain ones, VDeptCache
 * and VOrgDaoFactory for virtual ones.
 */
public class GradeSecurityWeb extends ActionWeb {
    /**
     * Sent to the template as "type" by the virtual-department page, while the plain department
     * page sends an empty string, so later requests from the page can carry the kind of department
     * back.
     */
    public static String DEPT_VIRTUAL = "virtual";

    public GradeSecurityWeb(UserContext uc) {
        super(uc);
    }

    /**
     * Any non-empty type selects the virtual page, not only "virtual"; a null or empty type
     * selects the plain department page.
     */
    public String get(String departmentId, String type) {
        if (UtilString.isEmpty(type)) {
            return getDepartmentGardeSecurity(departmentId);
        } else {
            return getVirtualDepartmentGardeSecurity(departmentId);
        }
    }

    /**
     * Renders the administrators page for a virtual department. The super masters appear in their
     * own row, and the department's own masters appear below them, each with its power and, when
     * it is in the stored list, a checkbox and a remove link.
     */
    public String getVirtualDepartmentGardeSecurity(String departmentId) {
        StringBuilder superMaster = new StringBuilder();
        // Virtual-department super masters are shown as an image followed by the escaped id. The
        // plain department page looks up the user name instead.
        for (int i = 0; i < GradeSecurityUtil.SUPER_MASTER.length; i++) {
            superMaster.append("<img src='../apps/_bpm.platform/img/model/online_admin.gif'>").append(Html.escape(GradeSecurityUtil.SUPER_MASTER[i])).append("&nbsp;");
        }

        // The platform property deptAdminDefaultPower gives the power of entries that carry no
        // suffix. An empty value falls back to "W", and only the exact value "R" makes them
        // read-only.
        String defaultPower = SDK.getAppAPI().getProperty("_bpm.platform", "deptAdminDefaultPower");
        if (UtilString.isEmpty(defaultPower)) {
            defaultPower = "W";
        }

        StringBuilder subDepartmentMaster = new StringBuilder();
        VDeptModel dept = VDeptCache.getModel(departmentId);
        // Raw stored administrators string. isCurrent below is a substring test against it, so an
        // entry counts as current whenever its exact text, suffix included, appears anywhere in
        // this string.
        String currentMasters = dept.getAdministrators();
        // Only the map's values are used; each value is one entry such as "u1|R" or "u1", and the
        // keys are ignored.
        Map masters = GradeSecurityUtil.getMasterOfVDepartment(departmentId, true);
        Iterator iterator = masters.entrySet().iterator();
        // Set from the default here and reassigned only for entries that carry a "|" suffix, so an
        // entry without a suffix takes whatever value the flag holds at that point in the loop.
        boolean isReadonly = defaultPower.equals("R");
        List<String> secAdminList = new ArrayList<String>();
        // With high security off the list stays empty and only the two fixed ids are not tested,
        // because the whole filter below is skipped.
        if(HighSecurity.isON()){
             secAdminList = Arrays.asList(HighSecurity.getSecModel().getDerivativeSecAdmin().split(" "));
        }
        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = (Map.Entry<String, String>) iterator.next();
            String master = entry.getValue();
            //如果安全管理员/审计管理员在单位下边，不显示
            boolean showFlag = true;
            // The test compares the whole entry, suffix included, so "security1|W" would not match
            // the fixed id "security1".
            if(HighSecurity.isON() && (master.equals("security1")||master.equals("security2") || secAdminList.contains(master))){
                showFlag = false;
            }
            if(showFlag){
                String masterID = master;
                // Splits the suffix off: "u1|R" gives masterID "u1" with isReadonly true, and
                // "u1|W" gives "u1" with isReadonly false.
                if (masterID.contains("|")) {
                    masterID = masterID.substring(0, masterID.indexOf("|"));
                    isReadonly = master.endsWith("|R");
                }
                boolean isCurrent = currentMasters.contains(master);
                // Super masters are left out here because the superDepartmentMaster row above
                // already lists them.
                if (!Arrays.asList(GradeSecurityUtil.SUPER_MASTER).contains(masterID)) {
                    // An empty alias name means the organisation API found nothing for this id,
                    // and the entry is then left off the page altogether.
                    String userAliName = SDK.getORGAPI().getUserAliasNames(masterID);
                    if (!UtilString.isEmpty(userAliName)) {
                        // The id goes into an attribute, so it passes through escapeAttr; the
                        // alias name is element text, so it passes through Html.escape.
                        subDepartmentMaster.append(new StringBuilder("<div class='user-item' sourceId='").append(escapeAttr(masterID)).append("'><span class='awsui-iconfont'>&#58939;</span>").toString()).append(Html.escape(userAliName)).append("</div>");
                        // Only entries in the stored list get edit controls. The checkbox is left
                        // unchecked for read-only entries and checked for writable ones.
                        if (isCurrent) {
                            subDepartmentMaster.append(new StringBuilder("&nbsp;<input id='").append(escapeAttr(masterID)).append("' class='awsui-checkbox' ").append(isReadonly ? "" : "checked='checked'").append(" type='checkbox'/><label class='awsui-checkbox-label' for='").append(escapeAttr(masterID)).append("' title='").append(I18nRes.findValue("_bpm.platform", " 部门用户界面可修改")).append("'>").append(I18nRes.findValue("_bpm.platform", "可修改")).append("</label>").toString());
                            // The full entry, suffix included, is passed to removeMaster, because
                            // removal matches against the stored string; escapeJsAttr protects
                            // both the JS string and the enclosing attribute.
                            subDepartmentMaster.append("&nbsp;<a href='' onClick=\"removeMaster(frmMain,'").append(escapeJsAttr(master)).append(new StringBuilder("');return false;\" title='").append(I18nRes.findValue("_bpm.platform", "取消这个管理员")).append("' border='0'>").append(I18nRes.findValue("_bpm.platform", "移除")).append("</a>").toString());
                        } else {
                            // Entries that are not in the stored list show only a text label for
                            // their power, with no checkbox and no remove link.
                            subDepartmentMaster.append(new StringBuilder("&nbsp;").append(isReadonly ? new StringBuilder("（").append(I18nRes.findValue("_bpm.platform", "部门用户界面不可修改")).append("）").toString() : new StringBuilder("（").append(I18nRes.findValue("_bpm.platform", "部门用户界面可修改")).append("）").toString()).toString());
                        }
                        subDepartmentMaster.append("<br>");
                    }
                }
            }
        }


        // Macro values for the template; each key is a placeholder name consumed by
        // console.m.org.dept.security.htm.
        Map<String, Object> macroLibraries = new HashMap<String, Object>(10);
        macroLibraries.put("sid", super.getSIDFlag());
        macroLibraries.put("superDepartmentMaster", superMaster.toString());
        macroLibraries.put("subDepartmentMaster", subDepartmentMaster.toString());
        macroLibraries.put("departmentId", departmentId);
        // The title is built as "[full name]" followed by a localized suffix, with the full name
        // HTML-escaped.
        macroLibraries.put("page_title", new StringBuilder("[").append(Html.escape(VDeptCache.getFullName(departmentId))).append("]").append(I18nRes.findValue("_bpm.platform", "的管理员")).toString());
        macroLibraries.put("defaultPower", defaultPower);
        macroLibraries.put("type", DEPT_VIRTUAL);
        return HtmlPageTemplate.merge("_bpm.platform", "console.m.org.dept.security.htm", macroLibraries);
    }


    /**
     * Plain department version of the page. It differs from the virtual one in four places: super
     * masters shown by user name from UserCache, masters named through getUserNames, an empty
     * closeButton macro and an empty type.
     */
    public String getDepartmentGardeSecurity(String departmentId) {
        StringBuilder superMaster = new StringBuilder();
        for (int i = 0; i < GradeSecurityUtil.SUPER_MASTER.length; i++) {
            // Looks up each super master's model in UserCache to show the user name rather than
            // the raw id.
            superMaster.append("<div class='user-item'><span class='awsui-iconfont' style='color:#DA2912;'>&#58939;</span>").append(Html.escape(UserCache.getModel(GradeSecurityUtil.SUPER_MASTER[i]).getUserName())).append("</div>");
        }


        String defaultPower = SDK.getAppAPI().getProperty("_bpm.platform", "deptAdminDefaultPower");
        if (UtilString.isEmpty(defaultPower)) {
            defaultPower = "W";
        }

        StringBuilder subDepartmentMaster = new StringBuilder();
        DepartmentModel dept = DepartmentCache.getModel(departmentId);
        String currentMasters = dept.getAdministrators();
        Map masters = GradeSecurityUtil.getMasterOfDepartment(departmentId, true);
        Iterator iterator = masters.entrySet().iterator();
        boolean isReadonly = defaultPower.equals("R");
        List<String> secAdminList = new ArrayList<String>();
        if(HighSecurity.isON()){
            secAdminList = Arrays.asList(HighSecurity.getSecModel().getDerivativeSecAdmin().split(" "));
        }
        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = (Map.Entry<String, String>) iterator.next();
            String master = entry.getValue();
            //如果安全管理员/审计管理员在单位下边，不显示
            boolean showFlag = true;
            if(HighSecurity.isON() && (master.equals("security1")||master.equals("security2") || secAdminList.contains(master))){
                showFlag = false;
            }
            if(showFlag) {
                String masterID = master;
                if (masterID.contains("|")) {
                    masterID = masterID.substring(0, masterID.indexOf("|"));
                    isReadonly = master.endsWith("|R");
                }
                boolean isCurrent = currentMasters.contains(master);
                if (!Arrays.asList(GradeSecurityUtil.SUPER_MASTER).contains(masterID)) {
                    // Uses getUserNames here where the virtual page uses getUserAliasNames; an
                    // empty result still hides the entry.
                    String userAliName = SDK.getORGAPI().getUserNames(masterID);
                    if (!UtilString.isEmpty(userAliName)) {
                        subDepartmentMaster.append(new StringBuilder("<div class='user-item' sourceId='").append(escapeAttr(masterID)).append("'><span class='awsui-iconfont'>&#58939;</span>").toString()).append(Html.escape(userAliName)).append("</div>");
                        if (isCurrent) {
                            subDepartmentMaster.append(new StringBuilder("&nbsp;<input id='").append(escapeAttr(masterID)).append("' class='awsui-checkbox' ").append(isReadonly ? "" : "checked='checked'").append(" type='checkbox'/><label class='awsui-checkbox-label' for='").append(escapeAttr(masterID)).append("' title='").append(I18nRes.findValue("_bpm.platform", "部门用户界面可修改")).append("'>").append(I18nRes.findValue("_bpm.platform", "可修改")).append("</label>").toString());
                            subDepartmentMaster.append("&nbsp;<a href='' onClick=\"removeMaster(frmMain,'").append(escapeJsAttr(master)).append(new StringBuilder("');return false;\" title='").append(I18nRes.findValue("_bpm.platform", "取消这个管理员")).append("' border='0'>").append(I18nRes.findValue("_bpm.platform", "移除")).append("</a>").toString());
                        } else {
                            subDepartmentMaster.append(new StringBuilder("&nbsp;").append(isReadonly ? new StringBuilder("（").append(I18nRes.findValue("_bpm.platform", "部门用户界面不可修改")).append("）").toString() : new StringBuilder("（").append(I18nRes.findValue("_bpm.platform", "部门用户界面可修改")).append("）").toString()).toString());
                        }
                        subDepartmentMaster.append("<br>");
                    }
                }
            }
        }


        Map<String, Object> macroLibraries = new HashMap<String, Object>(10);
        macroLibraries.put("sid", super.getSIDFlag());
        macroLibraries.put("superDepartmentMaster", superMaster.toString());
        macroLibraries.put("subDepartmentMaster", subDepartmentMaster.toString());
        // Only the plain department page sets closeButton, and it sets it to an empty string.
        macroLibraries.put("closeButton", "");
        macroLibraries.put("departmentId", departmentId);
        macroLibraries.put("page_title", new StringBuilder("[").append(Html.escape(DepartmentCache.getFullName(departmentId))).append("]").append(I18nRes.findValue("_bpm.platform", "的管理员")).toString());
        macroLibraries.put("defaultPower", defaultPower);
        // An empty type keeps later requests from this page on the plain department path in get.
        macroLibraries.put("type", "");
        return HtmlPageTemplate.merge("_bpm.platform", "console.m.org.dept.security.htm", macroLibraries);
    }


    /**
     * masters is a whitespace-separated list such as "u1|W u2|R". The response starts as an error,
     * so a blank masters value returns that error unchanged and writes nothing.
     */
    public String createVirtualDepartmentGardeSecurity(String masters, String departmentId) {
        ResponseObject response = ResponseObject.newErrResponse(I18nRes.findValue("_bpm.platform", "添加失败"));
        VDeptModel departmentModel = VDeptCache.getModel(departmentId);
        if (!"".equals(masters.trim())) {
            // Removes the power suffixes before validation: "u1|W u2|R" becomes "u1 u2", and the
            // failure message also shows this stripped form.
            String uid = masters.replaceAll("\\|W", "").replaceAll("\\|R", "");
            // Only an empty string from validateUsers lets the write go ahead; any other result
            // produces the invalid-account message.
            if (SDK.getORGAPI().validateUsers(uid).equals("")) {
                String admins = departmentModel.getAdministrators();
                // Merges the new entries into the stored string read from the cached model; that
                // merged string then replaces the stored list entirely.
                String administators = GradeSecurityUtil.addGradeMaster(admins, masters);
                VOrgDaoFactory.createDepartment().setAdministrators(departmentId, administators);
                String[] arr = masters.trim().split("\\s+");
                for (int i = 0; i < arr.length; i++) {
                    String[] idAndPower = arr[i].split("\\|");
                    String uAName = idAndPower[0];
                    SDK.getORGAPI().getUserId(uAName);
                }
                response.ok(I18nRes.findValue("_bpm.platform", "操作成功"));
            } else {
                response.msg(new StringBuilder(String.valueOf(I18nRes.findValue("_bpm.platform", "部门管理员账号不合法"))).append("(").append(uid).append(")").toString());
            }
        }
        return response.toString();
    }


    /**
     * Same flow as the virtual version, but it reads from DepartmentCache and writes through
     * OrgDaoFactory.
     */
    public String createDepartmentGardeSecurity(String masters, String departmentId) {
        ResponseObject response = ResponseObject.newErrResponse(I18nRes.findValue("_bpm.platform", "添加失败"));
        AuditLogger.getLogger(Channel.SYSTEM, Catalog.MODEL, AuditObj.MODEL_ORG_DEPARTMENT_AUTH);
        DepartmentModel departmentModel = DepartmentCache.getModel(departmentId);
        if (!"".equals(masters.trim())) {
            String uid = masters.replaceAll("\\|W", "").replaceAll("\\|R", "");
            if (SDK.getORGAPI().validateUsers(uid).equals("")) {
                String admins = departmentModel.getAdministrators();
                String administators = GradeSecurityUtil.addGradeMaster(admins, masters);
                OrgDaoFactory.createDepartment().setAdministrators(departmentId, administators);
                // Splits on runs of whitespace after trimming, so "u1|R  u2" gives ["u1|R", "u2"].
                String[] arr = masters.trim().split("\\s+");
                String okids = "";
                for (int i = 0; i < arr.length; i++) {
                    String[] idAndPower = arr[i].split("\\|");
                    String uAName = idAndPower[0];
                    String u = SDK.getORGAPI().getUserId(uAName);
                    okids = new StringBuilder(String.valueOf(okids)).append(u).append("|").append(idAndPower.length == 2 ? idAndPower[1] : "W").append(" ").toString();
                }
                response.ok(I18nRes.findValue("_bpm.platform", "操作成功"));
            } else {
                response.msg(new StringBuilder(String.valueOf(I18nRes.findValue("_bpm.platform", "部门管理员账号不合法"))).append("(").append(uid).append(")").toString());
            }
        }
        return response.toString();
    }


    /**
     * uid is the entry the page passed to removeMaster, suffix included.
     * GradeSecurityUtil.isVirtual on type decides which cache and DAO are used, and the method
     * returns the rebuilt page of the same kind.
     */
    public String removeDepartmentGardeSecurity(String uid, String departmentId, String type) {
        if (GradeSecurityUtil.isVirtual(type)) {
            VDeptModel department = VDeptCache.getModel(departmentId);
            String admins = department.getAdministrators();
            // The new list is computed from the cached model's string and then written in full,
            // replacing the stored value.
            String administators = GradeSecurityUtil.removeGradeUser(admins, uid);
            VOrgDaoFactory.createDepartment().setAdministrators(departmentId, administators);
            AuditLogger.getLogger(Channel.SYSTEM, Catalog.MODEL, AuditObj.MODEL_ORG_DEPARTMENT_AUTH);
            new HashMap<>();
            VDeptCache.getModel(departmentId);
            return this.getVirtualDepartmentGardeSecurity(departmentId);
        }
        // Plain department path, reached whenever isVirtual rejects type.
        DepartmentModel department = DepartmentCache.getModel(departmentId);
        String admins = department.getAdministrators();
        String administators = GradeSecurityUtil.removeGradeUser(admins, uid);
        OrgDaoFactory.createDepartment().setAdministrators(departmentId, administators);
        AuditLogger.getLogger(Channel.SYSTEM, Catalog.MODEL, AuditObj.MODEL_ORG_DEPARTMENT_AUTH);
        DepartmentCache.getModel(departmentId);
        return this.getDepartmentGardeSecurity(departmentId);
    }

    /**
     * Administrators page of a virtual department. With isBatch "true" departmentId holds several
     * ids separated by commas and the page shows the first one; refresh "true" re-reads the
     * department from the database first. modify is the page's own edit flag and is passed back
     * by it unchanged.
     */
    public String getVirtualDepartmentGardeSecurity(String departmentId, String isBatch, String refresh, boolean modify) {
        // Indexing [0] always succeeds, because getDepartmentIds returns at least one element. In
        // batch mode only the first department is shown.
        String firstId = getDepartmentIds(departmentId, isBatch)[0];
        if ("true".equals(refresh)) {
            // Reloads the model through the DAO and stores it in the cache, so the page renders
            // the freshly read administrators rather than the cached copy.
            VDeptCache.updateModel(VOrgDaoFactory.createDepartment().getModel(firstId));
        }
        return getVirtualDepartmentGardeSecurity(firstId);
    }

    /**
     * Administrators page of a department; the batch and refresh flags as for virtual
     * departments.
     */
    public String getDepartmentGardeSecurity(String departmentId, String isBatch, String refresh, boolean modify) {
        // Same first-id rule as the virtual overload.
        String firstId = getDepartmentIds(departmentId, isBatch)[0];
        if ("true".equals(refresh)) {
            // Same reload step for plain departments, using OrgDaoFactory and DepartmentCache.
            DepartmentCache.updateModel(OrgDaoFactory.createDepartment().getModel(firstId));
        }
        return getDepartmentGardeSecurity(firstId);
    }

    /**
     * Adds masters to one or (isBatch "true", comma-separated ids) several virtual departments.
     * originAdministators is the list the page showed: its entries missing from masters are
     * removed from every department first.
     */
    public String createVirtualDepartmentGardeSecurity(String masters, String departmentId, String isBatch, String originAdministators) {
        String result = null;
        // For each id, dropped entries are removed before the additions. Only the last
        // department's response is returned; the earlier responses are discarded.
        for (String id : getDepartmentIds(departmentId, isBatch)) {
            removeDroppedMasters(id, masters, originAdministators, true);
            // Even when masters is blank and this returns the error response, the removals for
            // this id have already run.
            result = createVirtualDepartmentGardeSecurity(masters, id);
        }
        return result;
    }

    /**
     * Adds masters to one or (isBatch "true", comma-separated ids) several departments, after
     * removing the entries of originAdministators that masters no longer holds.
     */
    public String createDepartmentGardeSecurity(String masters, String departmentId, String isBatch, String originAdministators) {
        String result = null;
        // Same per-department order as the virtual overload: removal of dropped entries first,
        // then the addition, with the last response returned.
        for (String id : getDepartmentIds(departmentId, isBatch)) {
            removeDroppedMasters(id, masters, originAdministators, false);
            result = createDepartmentGardeSecurity(masters, id);
        }
        return result;
    }

    /**
     * Removes a master from one or (isBatch "true", comma-separated ids) several departments and
     * returns the page of the first one.
     */
    public String removeDepartmentGardeSecurity(String uid, String departmentId, String type, String isBatch) {
        // Departments after the first are handled first and their pages discarded; the first id is
        // handled last, so its page is the one returned.
        String[] ids = getDepartmentIds(departmentId, isBatch);
        for (int i = 1; i < ids.length; i++) {
            removeDepartmentGardeSecurity(uid, ids[i], type);
        }
        return removeDepartmentGardeSecurity(uid, ids[0], type);
    }

    /**
     * Splits only when isBatch is exactly "true" and the value contains a comma; pieces are
     * trimmed and blank ones dropped. Example: " a, ,b " gives ["a", "b"], while "," splits to
     * nothing and so falls back to the single element ",".
     */
    private String[] getDepartmentIds(String departmentId, String isBatch) {
        if ("true".equals(isBatch) && departmentId != null && departmentId.indexOf(',') > -1) {
            List<String> ids = new ArrayList<String>();
            for (String id : departmentId.split(",")) {
                if (!UtilString.isEmpty(id.trim())) {
                    ids.add(id.trim());
                }
            }
            if (!ids.isEmpty()) {
                return ids.toArray(new String[ids.size()]);
            }
        }
        return new String[] { departmentId };
    }

    /**
     * Compares whole tokens, suffix included. An origin list of "u1|W" with masters "u1|R"
     * therefore counts "u1|W" as dropped and removes it, and the create call that follows adds
     * "u1|R".
     */
    private void removeDroppedMasters(String departmentId, String masters, String originAdministators, boolean isVirtual) {
        // With no origin list, nothing is removed and the caller only adds.
        if (UtilString.isEmpty(originAdministators)) {
            return;
        }
        List<String> kept = Arrays.asList(masters.trim().split("\\s+"));
        // Each dropped entry gets its own read-modify-write of the stored list, re-reading the
        // cached model each time.
        for (String origin : originAdministators.trim().split("\\s+")) {
            if (UtilString.isEmpty(origin) || kept.contains(origin)) {
                continue;
            }
            if (isVirtual) {
                VDeptModel department = VDeptCache.getModel(departmentId);
                VOrgDaoFactory.createDepartment().setAdministrators(departmentId, GradeSecurityUtil.removeGradeUser(department.getAdministrators(), origin));
            } else {
                DepartmentModel department = DepartmentCache.getModel(departmentId);
                OrgDaoFactory.createDepartment().setAdministrators(departmentId, GradeSecurityUtil.removeGradeUser(department.getAdministrators(), origin));
            }
        }
    }

    /**
     * Escapes a value for a quoted HTML attribute and returns "" for null. "&" is replaced first
     * so that the entities added afterwards are not escaped again. Example: a'<b becomes
     * a&#39;&lt;b.
     */
    private static String escapeAttr(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    /**
     * The value lands inside a single-quoted JS string within an HTML attribute, so JS escaping
     * runs first and HTML escaping second; the browser undoes the entity layer before the script
     * parses. Example: a'b becomes a\'b, then a\&#39;b, which the script reads as a\'b.
     * Backslashes are replaced first so the escapes added later are not doubled.
     */
    private static String escapeJsAttr(String value) {
        // Null gives an empty string, the same as in escapeAttr.
        if (value == null) {
            return "";
        }
        // Newlines and carriage returns become \n and \r escapes, so the JS string literal stays
        // on one line inside the onClick attribute.
        return escapeAttr(value.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r"));
    }

}
