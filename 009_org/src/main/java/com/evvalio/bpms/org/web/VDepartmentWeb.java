/*
 * Serves the console screens for virtual-organization departments. Page builders resolve the
 * company and department through VCompanyCache and VDeptCache, decide button states from
 * GradeSecurityUtil grades, and merge a macro map into a "_bpm.platform" HTML template. The Ajax
 * actions for reorder, delete, batch insert, save and move write through
 * VOrgDaoFactory.createDepartment() and return ResponseObject JSON strings. Grid rows come from
 * the private getDeptAndUserJson, which filters and pages the visible child departments, adds
 * users through getUserJson, and is wrapped into paging JSON by the public overload. A department
 * id of "0" stands for the company root throughout.
 */
package com.evvalio.bpms.org.web;

import com.evvalio.bpms.commons.htmlframework.AlertWindow;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.security.ac.AccessControlAPI;
import com.evvalio.bpms.commons.security.ac.cache.AccessControlCache;
import com.evvalio.bpms.commons.security.ac.model.AccessControlModel;
import com.evvalio.bpms.commons.security.ac.model.VDepartmentACCM;
import com.evvalio.bpms.commons.security.high.HighSecurity;
import com.evvalio.bpms.commons.security.logging.model.Level;
import com.evvalio.bpms.commons.security.mgtgrade.util.GradeSecurityUtil;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.cache.VCompanyCache;
import com.evvalio.bpms.org.cache.VDeptCache;
import com.evvalio.bpms.org.cache.VUserCache;
import com.evvalio.bpms.org.dao.VOrgDaoFactory;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.org.model.VDeptModel;
import com.evvalio.bpms.org.model.VUnitModel;
import com.evvalio.bpms.org.model.VUserModel;
import com.evvalio.bpms.org.model.impl.VDeptModelImpl;
import com.evvalio.bpms.org.util.ACUtil;
import com.evvalio.bpms.org.util.OrgTreeJsonUtil;
import com.evvalio.bpms.org.util.OrgUtil;
import com.evvalio.bpms.org.util.TreeOrderUtil;
import com.evvalio.bpms.server.DispatcherRequest;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.AjaxUtil;
import com.evvalio.bpms.util.Html;
import com.evvalio.bpms.util.UtilQTip;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Each instance is bound to one UserContext given to the ActionWeb constructor. getContext() later
 * supplies the UID and session id that every permission check and template uses.
 */
public class VDepartmentWeb extends ActionWeb {

    public VDepartmentWeb(UserContext me) {
        super(me);
    }

    /**
     * Builds the department list page for a company or department node. The company can be
     * inferred from the department, so an empty companyId with department D1 of unit C1 ends with
     * companyId C1. The method returns a not-found page when no company resolves or a non-root
     * department is unknown. It returns an authority page unless the user is super master or
     * ACUtil.canManager allows the company.
     */
    public String getDepartmentList(String companyId, String departmentId) {
        VUnitModel cModel = null;
        VDeptModel dModel = null;
        if (!UtilString.isEmpty(companyId)) {
            cModel = VCompanyCache.getModel(companyId);
        }
        boolean root = false;
        if (!UtilString.isEmpty(departmentId)) {
            // "0" marks the company root. No department is looked up, so dModel stays null, and
            // the check below is skipped because root is true.
            if ("0".equals(departmentId)) {
                root = true;
            } else {
                dModel = VDeptCache.getModel(departmentId);
                // The company is taken from the department only when companyId was empty or
                // unknown; a valid companyId is kept at this point.
                if (cModel == null && dModel != null) {
                    companyId = dModel.getUnitId();
                    cModel = VCompanyCache.getModel(companyId);
                }
            }
        }
        if (cModel == null) {
            return AlertWindow.getNotFoundMessagePage("单位不存在", "[companyId=" + companyId + "]");
        }
        if (root == false && dModel == null) {
            return AlertWindow.getNotFoundMessagePage("部门不存在", "[departmentId=" + departmentId + "]");
        }

        // Super masters bypass the company-level manager check. Everyone else must pass
        // ACUtil.canManager for the resolved company.
        if (!GradeSecurityUtil.isSuperMaster(getContext().getUID()) && !ACUtil.canManager(getContext(), cModel)) {
            return AlertWindow.getAuthorityMessagePage("内容暂时无法访问", "对该单位的管理权限不够");
        }
        // For a real department, companyId is overwritten with that department's unit id. A
        // companyId parameter that disagrees with the department is therefore replaced before any
        // path or macro is built.
        if (!UtilString.isEmpty(companyId) && !UtilString.isEmpty(departmentId) && !departmentId.equals("0")) {
            VDeptModel dept = VDeptCache.getModel(departmentId);
            if (dept == null) {
                return AlertWindow.getNotFoundMessagePage("部门不存在", "[departmentId=" + departmentId + "]");
            } else {
                companyId = dept.getUnitId();
            }
        }

        String departmentFullName = "";
        String departmentFullId = "";
        if (UtilString.isEmpty(companyId)) {
            departmentFullName = "";
            departmentFullId = "";
        } else {
            // The breadcrumb starts with a link back to the company root, calling openDirectory
            // with department 0. The department segments from getFullNameNav are appended after
            // it.
            departmentFullName = "<span style='position:relative;top:1.4px;'>当前路径：</span>" + "<a href='' style='position:relative;top:1px' onclick=\"openDirectory(frmMain,0,'" + companyId
                    + "',0); return false;\">" + cModel.getName() + "</a>";

            departmentFullId = "AWS_NODE_VC_ID_" + companyId;
        }
        // The node-id path always starts at the company node, whichever branch ran above. For
        // department D2 under D1 in company C1 it becomes
        // "AWS_NODE_VC_ID_C1|AWS_NODE_VD_ID_D1|AWS_NODE_VD_ID_D2".
        departmentFullId = "AWS_NODE_VC_ID_" + companyId;
        if (!UtilString.isEmpty(departmentId)) {
            departmentFullName = departmentFullName + getFullNameNav(departmentId);
            departmentFullId = departmentFullId + getFullIdNav(departmentId);
        }

        // Both buttons start disabled, and only the role checks below can enable them.
        boolean disableDeptBtn = true;
        boolean disableUserBtn = true;

        // Super and system masters may add both departments and users anywhere.
        if (GradeSecurityUtil.isSuperMaster(getContext().getUID()) || GradeSecurityUtil.isSystemMaster(getContext().getUID())) {
            disableDeptBtn = false;
            disableUserBtn = false;
        } else {
            // At the root, only the department button depends on the platform property. Only the
            // literal "false" disables it; a missing or other value leaves it enabled. The user
            // button is handled further down.
            if (root) {
                // 根目录：系统参数createRootDeptPower为false时禁用部门按钮
                final String createRootDeptPower = SDK.getAppAPI().getProperty("_bpm.platform", "createRootDeptPower");
                disableDeptBtn = "false".equals(createRootDeptPower) ? true : false;
            } else {
                boolean hasRight = false;
                // A write master of this specific department gets both buttons.
                hasRight = GradeSecurityUtil.isVirtualDeptWriteMaster(departmentId, getContext().getUID());
                if (hasRight) {
                    disableDeptBtn = false;
                    disableUserBtn = false;
                }
            }
        }
        // These overrides run after every role check, even for super masters. The root never
        // allows adding users, no company means no departments, and no real department means no
        // users.
        if (root) {
            disableUserBtn = true;
        }
        if (UtilString.isEmpty(companyId)) {
            disableDeptBtn = true;
        }
        if ((UtilString.isEmpty(companyId)) || (UtilString.isEmpty(departmentId)) || departmentId.equals("0")) {
            disableUserBtn = true;
        }
        // The template receives the flags as the strings "true" or "false" and the ids as strings.
        // The "" + prefix turns a null companyId or departmentId into the text "null" rather than
        // a null value.
        Map<String, Object> macroLibraries = new HashMap<String, Object>();
        macroLibraries.put("departmentFullName", departmentFullName);
        macroLibraries.put("departmentFullId", departmentFullId);
        macroLibraries.put("sid", super.getSIDFlag());
        macroLibraries.put("companyId", "" + companyId);
        macroLibraries.put("parentId", "" + departmentId);
        macroLibraries.put("disableDeptBtn", String.valueOf(disableDeptBtn));
        macroLibraries.put("disableUserBtn", String.valueOf(disableUserBtn));
        macroLibraries.put("page_title", "部门列表");
        macroLibraries.put("sessionId", getContext().getSessionId());
        macroLibraries.put("resourceType", VDepartmentACCM.resourceType);
        // The property is read as a boolean with false as the default.
        macroLibraries.put("orgIdentityManagedByThird", SDK.getAppAPI().getPropertyBooleanValue("_bpm.platform", "orgIdentityManagedByThird", false));
        return HtmlPageTemplate.merge("_bpm.platform", "console.m.org.v.deptlist.htm", macroLibraries);
    }

    /**
     * Convenience form that passes 0 as active.
     */
    public String getDeptForm(String companyId, String parentDepartmentId, String departmentId) {
        return getDeptForm(companyId, parentDepartmentId, departmentId, 0);
    }

    /**
     * Builds the department add/edit form. For an existing id the model comes from the cache and
     * openstyle is "0". For an empty id or "0" the model is a blank VDeptModelImpl and openstyle
     * is "1". A not-found page is returned only when the company is unknown.
     */
    public String getDeptForm(String companyId, String parentDepartmentId, String departmentId, int active) {
        VUnitModel companyModel = VCompanyCache.getModel(companyId);
        if (companyModel == null) {
            return AlertWindow.getNotFoundMessagePage("单位不存在", "[companyId=" + companyId + "]");
        }
        String openstyle = "";
        StringBuilder js = new StringBuilder();
        js.append("<script>\n function filterORG(){ var i=0;\n var newOption=0;\n var dataValueList = new Array(); \n var dataTitleList = new Array();\n");
        VDeptModel model = new VDeptModelImpl();

        if (!UtilString.isEmpty(departmentId) && !departmentId.equals("0")) {
            openstyle = "0";
            model = VDeptCache.getModel(departmentId);
        } else {
            openstyle = "1";
        }
        StringBuilder parentDepartment = new StringBuilder();
        // The parent may not resolve, for example with parent id "0". In that case the form shows
        // only the company name, and the raw parent id goes into the hidden field, HTML-escaped.
        VDeptModel parentDeptModel = VDeptCache.getModel(parentDepartmentId);
        parentDepartment.append(companyModel.getName()).append("//");
        if (parentDeptModel != null) {
            parentDepartment.append(Html.escape(parentDeptModel.getPathName()));
            parentDepartment.append("<input type='hidden' name='parentDepartmentId' value='");
            parentDepartment.append(parentDeptModel.getId()).append("'/>");
        } else {
            parentDepartment.append("<input type='hidden' name='parentDepartmentId' value='" + Html.escape(parentDepartmentId) + "'/>");
        }
        // Every stored value is escaped with Html.escape because it lands inside a single-quoted
        // attribute or a textarea body. The maxlength values of 64 and 32 limit input only on the
        // client side.
        String departmentName = "<input type='text' name='departmentName'  class ='awsui-input'  maxlength=64 size=40 value='" + Html.escape(model.getName()) + "'>";
        String departmentNo = "<input type='text' name='departmentNo'  class ='awsui-input'  maxlength=32 size=20 value='" + Html.escape(model.getNo()) + "'>";

        String ext1 = "<input type='text' name='ext1'  class ='awsui-input' value='" + Html.escape(model.getExt1()) + "'>";
        String ext2 = "<input type='text' name='ext2'  class ='awsui-input'  value='" + Html.escape(model.getExt2()) + "'>";
        String ext3 = "<input type='text' name='ext3'  class ='awsui-input'  value='" + Html.escape(model.getExt3()) + "'>";
        String ext4 = "<textarea type='text' name='ext4' class ='awsui-textarea'  >" + Html.escape(model.getExt4()) + "</textarea>";
        String ext5 = "<textarea type='text' name='ext5' class='awsui-textarea' >" + Html.escape(model.getExt5()) + "</textarea>";

        StringBuilder departmentInfo = new StringBuilder();
        // The info block appears for any non-empty departmentId, including "0". It shows the id
        // together with the full id path and full name path from VDeptCache.
        if (!UtilString.isEmpty(departmentId)) {
            departmentInfo.append("部门ID：").append(departmentId);
            departmentInfo.append("<br>部门全路径ID：").append(VDeptCache.getFullID(departmentId));
            departmentInfo.append("<br>部门全路径名称：").append(Html.escape(VDeptCache.getFullName(departmentId)));
        }

        // Write permission on the model's id sets isReadonlyDisplay to "" so the editable controls
        // show, or to "none" so they are hidden.
        boolean isDeptWriteMaster = GradeSecurityUtil.isVirtualDeptWriteMaster(model.getId(), getContext().getUID());

        Map<String, Object> macroLibraries = new HashMap<String, Object>(10);
        macroLibraries.put("parentDepartmentId", parentDepartment.toString());
        macroLibraries.put("departmentName", departmentName);
        macroLibraries.put("departmentNo", departmentNo);
        macroLibraries.put("ext1", ext1);
        macroLibraries.put("ext2", ext2);
        macroLibraries.put("ext3", ext3);
        macroLibraries.put("ext4", ext4);
        macroLibraries.put("ext5", ext5);
        macroLibraries.put("sid", super.getSIDFlag());
        macroLibraries.put("openstyle", openstyle);
        macroLibraries.put("departmentId", departmentId);
        macroLibraries.put("companyId", companyId);
        macroLibraries.put("info", departmentInfo.toString());
        macroLibraries.put("page_title", "部门信息");
        macroLibraries.put("isDeptWriteMaster", isDeptWriteMaster);
        macroLibraries.put("isReadonlyDisplay", isDeptWriteMaster ? "" : "none");
        return HtmlPageTemplate.merge("_bpm.platform", "console.m.org.v.deptform.htm", macroLibraries);
    }

    /**
     * Builds the page for entering many departments at once under a company or a department. An
     * empty departmentId or "0" is accepted as the company root, and any other id must exist in
     * the cache. A gridTitle for company C with department path P reads "单位:C,部门:P".
     */
    public String getDepartmentBatchRegPage(String companyId, String departmentId) {
        String gridTitle = "";
        VUnitModel companyModel = VCompanyCache.getModel(companyId);
        VDeptModel deptModel = VDeptCache.getModel(departmentId);
        if (companyModel == null) {
            return AlertWindow.getNotFoundMessagePage("单位不存在", "[companyId=" + companyId + "]");
        }

        gridTitle = "单位:" + companyModel.getName();

        if (!UtilString.isEmpty(departmentId) && null == deptModel && !"0".equals(departmentId)) {
            return AlertWindow.getNotFoundMessagePage("部门不存在", "[departmentId=" + departmentId + "]");
        }

        if (!UtilString.isEmpty(departmentId) && deptModel != null) {
            gridTitle += ",部门:" + deptModel.getPathName();
        }

        StringBuilder varTags = new StringBuilder();
        // The values are emitted as JavaScript variables for console.m.org.v.deptbatchreg.js. The
        // title is JavaScript-encoded in this script block and HTML-escaped in the gridTitle
        // macro, because it appears in both contexts.
        varTags.append("var command = '';\n");
        varTags.append("var companyId = '").append(companyId).append("';\n");
        varTags.append("var departmentId = '").append(departmentId).append("';\n");
        varTags.append("var gridTitle = '在[").append(Html.encodeForJavaScript(gridTitle)).append("]下批量新增部门';\n");

        Map<String, Object> macroLibraries = new HashMap<String, Object>();
        macroLibraries.put("sid", super.getSIDFlag());
        macroLibraries.put("sessionId", getContext().getSessionId());
        macroLibraries.put("varTags", varTags.toString());
        macroLibraries.put("gridTitle", "在[" + Html.escape(gridTitle) + "]下批量新增部门");
        // The shared batchregform template loads the script named here, which gives the department
        // batch page its behavior.
        macroLibraries.put("jsFile", "console.m.org.v.deptbatchreg.js");
        macroLibraries.put("page_title", "批量新增部门");
        return HtmlPageTemplate.merge("_bpm.platform", "console.m.org.v.batchregform.htm", macroLibraries);
    }

    /**
     * Delegates the one-step upward move to the DAO. The response is an OK message unless the DAO
     * call throws. boxType plays no part in the move.
     */
    public String upIndex(int boxType, String companyId, String departmentId) {
        ResponseObject object = ResponseObject.newOkResponse();
        VOrgDaoFactory.createDepartment().upIndex(companyId, departmentId);
        object.msg("向上移动成功");
        return object.toString();

    }

    /**
     * Mirror of upIndex that moves the department one step down.
     */
    public String downIndex(int boxType, String companyId, String departmentId) {
        ResponseObject object = ResponseObject.newOkResponse();
        VOrgDaoFactory.createDepartment().downIndex(companyId, departmentId);
        object.msg("向下移动成功");
        return object.toString();
    }

    /**
     * Deletes each selected department that has no child departments and no users. The ids are
     * normalized by OrgUtil.formatSelectedKeys with the "DEPT" prefix and then split on spaces. A
     * failed id is recorded and the loop moves on, so with "A B" where A has a child, B is still
     * deleted and the response becomes a warning that names A. Deletions already made are not
     * undone.
     */
    public String removeDept(int boxType, String companyId, String departmentIds) {
        ResponseObject reObject = ResponseObject.newOkResponse();
        departmentIds = OrgUtil.formatSelectedKeys("DEPT", departmentIds);

        UtilString myStr = new UtilString(departmentIds);
        List<String> myArray = myStr.split(" ");
        int r = 0;
        StringBuilder daoInfo = new StringBuilder();

        boolean error = false;
        StringBuilder errorInfo = new StringBuilder();
        for (int i = 0; i < myArray.size(); i++) {

            String departmentId = myArray.get(i).toString();
            VDeptModel model = VDeptCache.getModel(departmentId);
            // Child departments and users are both checked before deleting, so removal never
            // orphans either.
            List<VDeptModel> depts = VDeptCache.getSubDepartmentList(model.getId());
            //判断是否存在子部门，如存在则不允许删除
            if (depts.size() > 0) {
                error = true;
                errorInfo.append("部门【").append(model.getName()).append("】已存在子部门，不允许删除<br/>");
                continue;
            }
            //判断是否存在用户，如存在则不允许删除
            List<VUserModel> users = VUserCache.getUserListOfDepartment(model.getId());
            if (users.size() > 0) {
                error = true;
                errorInfo.append("部门【").append(model.getName()).append("】已存在人员，不允许删除<br/>");
                continue;
            }

            // A failing DAO delete is caught for this id only. The remaining ids are still
            // processed and the failure shows up in the warning text.
            try {
                r = VOrgDaoFactory.createDepartment().delete(departmentId);
            } catch (Exception e) {
                e.printStackTrace();
                error = true;
                errorInfo.append("部门【").append(model.getName()).append("】删除失败<br/>");
                continue;
            }

            daoInfo.append("[OID:").append(model.getId()).append("/");
            daoInfo.append(model.getName()).append(']');

        }
        // One error anywhere turns the whole response into a warning listing every refused or
        // failed department, each on its own line.
        if (error) {
            reObject.msg(errorInfo.toString());
            reObject.warn();
        } else {
            reObject.msg("删除成功");
        }
        return reObject.toString();
    }

    // 保存批量新增部门的信息
    public String saveDepartmentBatchRegData(String companyId, String departmentId, String data) {
        // Parses the sheet payload and inserts one new department per modified row under
        // departmentId in companyId. The _AWSSHEETMODIFYCOUNT{...}AWSSHEETMODIFYCOUNT_ block lists
        // the row indexes separated by spaces. Each row lives in
        // _AWSSHEETMODIFYRECORDn{...}AWSSHEETMODIFYRECORDn_ and holds its fields in name{...}name_
        // markers. Rows are inserted in ascending index order, and the first exception stops the
        // batch with an error while the earlier rows stay inserted.
        ResponseObject response = ResponseObject.newOkResponse();

        String error = "";
        StringBuilder success = new StringBuilder();
        StringBuilder failure = new StringBuilder();
        UtilString usData = new UtilString(data);
        String modifyRecordCountStr = "";
        // An absent or unparsable count block gives an empty string. That means zero rows, and the
        // method then answers "保存成功" without inserting anything.
        try {
            modifyRecordCountStr = usData.matchValue("_AWSSHEETMODIFYCOUNT{", "}AWSSHEETMODIFYCOUNT_");
        } catch (Exception e) {
            modifyRecordCountStr = "";
        }
        String deptartmentName = "";
        String departmentNo = "";
        String ext1 = "";
        String ext2 = "";
        String ext3 = "";
        String ext4 = "";
        String ext5 = "";

        StringBuilder daoInfo = new StringBuilder();

        String[] modifyRecordCounArr = UtilString.isEmpty(modifyRecordCountStr)
        		? new String[0] : modifyRecordCountStr.split(" ");
        int modifyRecordCount = modifyRecordCounArr.length;
        Integer[] modifyRecordCounArry = new Integer[modifyRecordCount];
        for (int i = 0; i < modifyRecordCount; i++) {
            // Each index token must be an integer, because Integer.valueOf throws
            // NumberFormatException on any other text and that exception is not caught here.
            modifyRecordCounArry[i] = Integer.valueOf(modifyRecordCounArr[i]);
        }
        // Sorting makes the insert order follow the sheet rows whatever order the count block
        // lists them in. For example, "3 1 2" inserts row 1, then row 2, then row 3.
        Arrays.sort(modifyRecordCounArry);
        StringBuilder ids = new StringBuilder();
        int i = 0;
        while (i < modifyRecordCount) {
            int rowIndex = modifyRecordCounArry[i];
            String bindDataRecord = usData.matchValue("_AWSSHEETMODIFYRECORD" + rowIndex + '{', "}AWSSHEETMODIFYRECORD" + rowIndex + "_");

            UtilString usRowData = new UtilString(bindDataRecord);

            deptartmentName = usRowData.matchValue("_departmentName{", "}departmentName_");
            departmentNo = usRowData.matchValue("_departmentNo{", "}departmentNo_");
            // The ext fields are matched without the leading underscore that departmentName and
            // departmentNo use, so the payload must use these exact markers.
            ext1 = usRowData.matchValue("ext1{", "}ext1_");
            ext2 = usRowData.matchValue("ext2{", "}ext2_");
            ext3 = usRowData.matchValue("ext3{", "}ext3_");
            ext4 = usRowData.matchValue("ext4{", "}ext4_");
            ext5 = usRowData.matchValue("ext5{", "}ext5_");
            VDeptModelImpl model = new VDeptModelImpl();
            // An empty id marks the model as new for the DAO insert. Its id is read afterwards for
            // the access grant, the cache lookup and the id list.
            model.setId("");
            model.setUnitId(companyId);
            model.setName(deptartmentName);
            model.setParentId(departmentId);
            model.setNo(departmentNo);
            model.setExt1(ext1);
            model.setExt2(ext2);
            model.setExt3(ext3);
            model.setExt4(ext4);
            model.setExt5(ext5);
            try {
                int r = VOrgDaoFactory.createDepartment().insert(model);
                // Any creator other than the "admin" UID is granted the MANAGER access type on the
                // new department as a user resource.
                if (!getContext().getUID().equals("admin")) {
                    AccessControlAPI.getInstance().appendACResource(model.getId(), VDepartmentACCM.resourceType, VDepartmentACCM.MANAGER.getType(), getContext().getUID(), "user");
                }
                daoInfo.append("[OID:").append(r).append("/");
                daoInfo.append(model.getName()).append(']');
                model.setModel(VDeptCache.getModel(model.getId()));
                ids.append(model.getId()).append(" ");

                // i advances only after a successful insert, so it equals the number of rows
                // already saved if a later row fails.
                i++;
                continue;

            } catch (Exception e) {
                e.printStackTrace();
                response.err();
                // The failed row and every row after it count as failures. With 5 rows and a
                // failure on the third, i is 2 and the message reports 2 saved and 3 failed.
                int failureCount = modifyRecordCount - i;

                response.msg("[" + deptartmentName + "]导致数据不能全部保存;保存成功[" + i + "]条记录，保存失败[" + failureCount + "]条记录");
                return response.toString();
            }

        }

        if (failure.toString().endsWith(",")) {
            failure.setLength(failure.length() - 1);
        }
        if (!error.equals("")) {
            response.msg(error + "|" + success.toString() + "|" + failure.toString());
            return response.toString();
        }
        // This point is reached only when every row was inserted.
        response.ok();
        response.msg("保存成功");
        return response.toString();

    }

    // 直接插入或修改
    public String saveDept(VDeptModel model) {
        // Saves a department. An empty id means insert and any other id means update. After a
        // successful insert, the response carries the tree-node JSON of the new department so the
        // client can add it under the right parent node. An update returns only a message.
        ResponseObject object = ResponseObject.newOkResponse();
        if (UtilString.isEmpty(model.getId())) {
            int r = VOrgDaoFactory.createDepartment().insert(model);
            // A negative DAO result is treated as a failed insert, and the caller gets an error
            // response with no node data.
            if (r >= 0) {
                if (!getContext().getUID().equals("admin")) {
                    AccessControlAPI.getInstance().appendACResource(model.getId(), VDepartmentACCM.resourceType,
                            VDepartmentACCM.MANAGER.getType(), getContext().getUID(), "user");
                }

                // The client tree addresses company nodes as AWS_NODE_VC_ID_ and department nodes
                // as AWS_NODE_VD_ID_. Parent "0" with unit C1 gives "AWS_NODE_VC_ID_C1", and
                // parent D5 gives "AWS_NODE_VD_ID_D5".
                String pid = "";
                if (model.getParentId().equals("0")) {
                    pid = "AWS_NODE_VC_ID_" + model.getUnitId();
                } else {
                    pid = "AWS_NODE_VD_ID_" + model.getParentId();
                }
                ((VDeptModelImpl) model).setModel(VDeptCache.getModel(model.getId()));
                // The node JSON is built after the model is refreshed from the cache, so it
                // reflects the stored record.
                String json = OrgTreeJsonUtil.getVDeptJson(getContext(), model, pid);
                // 新增了节点
                object.msg("保存成功");
                // The JSON is parsed back into an object so that data nests in the response
                // instead of being a quoted string.
                object.setData(JSONObject.parseObject(json));
                return object.toString();

            } else {
                // 没有新增节点
                object.msg("未知异常，请检查错误日志");
                object.err();
                return object.toString();
            }

        } else {
            // An update neither changes access grants nor returns node JSON.
            VOrgDaoFactory.createDepartment().update(model);
            object.msg("修改成功");
            return object.toString();
        }
    }

    /**
     * Builds the grid rows for the child departments of parentId that the current user may see,
     * paged by currentPage and limit. It then adds the unpaged users of parentId and orders the
     * two groups by OrgUtil.getOrgPeopleListPriority. deptSize counts only the visible departments
     * and is what the caller reports as totalRecords.
     */
    private Map<String, Object> getDeptAndUserJson(String companyId, String parentId, int currentPage, int limit, List<Map<String, Object>> list) {
        Map<String, Object> deptAndUserMap = new HashMap<>();
        String deptImg = "<span style='margin-right: 2px;'><i class='awsui-iconfont' style='font-size:15px;color:#555;cursor:pointer;'>&#59318;</i></span>";
        StringBuilder xml = new StringBuilder();
        xml.append(AjaxUtil.getXDataDocumentHead("AWS VOrgData Service"));
        xml.append("<Items>\n");
        List<VDeptModel> deptList = VDeptCache.getParentDepartmentList(parentId, companyId);
        boolean isParentManager = false;
        // isParentManager decides whether the up/down buttons appear. At the company root it needs
        // one of four top grades; under a department it needs write rights on that parent.
        if ("0".equals(parentId)) {
            if (GradeSecurityUtil.isSuperMaster(getContext().getUID()) || GradeSecurityUtil.isGlobalMaster(getContext().getUID()) || GradeSecurityUtil.isSystemMaster(getContext().getUID()) || GradeSecurityUtil.isSecurityMaster(getContext().getUID())) {
                isParentManager = true;
            }
        } else {
            if (GradeSecurityUtil.isVirtualDeptWriteMaster(parentId, getContext().getUID())) {
                isParentManager = true;
            }
        }
        Map<Integer, VDeptModel> currentNodeList = new HashMap<Integer, VDeptModel>();

        if (deptList != null) {
            for (int i = 0; i < deptList.size(); i++) {
                VDeptModel model = deptList.get(i);

                boolean isCurrentMaster = false;
                // The UID here comes from DispatcherRequest.getUserContext() rather than
                // getContext(), unlike the other checks in this method.
                String uid = DispatcherRequest.getUserContext().getUID();
                // 判断节点是否需要对当前用户进行授权
                if (GradeSecurityUtil.isSuperMaster(uid) || GradeSecurityUtil.isGlobalMaster(uid) || GradeSecurityUtil.isSystemMaster(uid)) {
                    isCurrentMaster = true;
                } else {
                    isCurrentMaster = GradeSecurityUtil.hasPermissionOfVDepartment(uid, model.getId(), true);
                    if (!isCurrentMaster) {
                        continue;
                    }
                }

                // Keys run 0..n-1 in the order the cache returned the departments, so the map can
                // be read by page offset like a list.
                currentNodeList.put(currentNodeList.size(), model);

            }
        }

        StringBuilder name = new StringBuilder();
        StringBuilder operatecommand = new StringBuilder();
        StringBuilder orderby = new StringBuilder();
        StringBuilder extendinfo = new StringBuilder();
        StringBuilder uuid = new StringBuilder();
        // Page 0 is treated as page 1. With limit 20 and 45 visible departments, page 2 covers
        // indexes 20..39 and page 3 covers 40..44, because size is capped at deptSize.
        currentPage = currentPage == 0 ? 1 : currentPage;
        int start = (currentPage - 1) * limit;

        int deptSize = currentNodeList.size();
        int size = limit + start < deptSize ? limit + start : deptSize;
        int rowNumber = 0;
        List<String> secAdminList = new ArrayList<>();
        // When high security is on, the derived secondary administrators, listed with spaces
        // between UIDs, are hidden from the administrator names below.
        if (HighSecurity.isON()) {
            secAdminList = Arrays.asList(HighSecurity.getSecModel().getDerivativeSecAdmin().split(" "));
        }
        for (int i = start; i < size; i++) {
            VDeptModel model = currentNodeList.get(i);
            rowNumber++;
            String nodeTitle = "";
            // The child count includes every child, not only those the user may see. "Sales" with
            // three children shows as "Sales(3)", and with none as "Sales(0)".
            int nodeSubCount = VDeptCache.getParentDepartmentList(model.getId(), companyId).size();
            String img = "";

            if (nodeSubCount > 0) {
                nodeTitle = img + model.getName() + "(" + nodeSubCount + ")";
            } else {
                nodeTitle = img + model.getName() + "(" + 0 + ")";
            }

            // 以下是部门管理员
            Map<String, String> masterList = GradeSecurityUtil.getMasterOfVDepartment(model.getId(), true);
            StringBuilder masters = new StringBuilder();
            String otherSecondaryadmin = "";
            int secondaryadminNum = 0;
            // Each master is filtered in turn. With high security on, security1, security2 and
            // derived admins are hidden, and "admin" is always skipped. A master whose user name
            // resolves to "" is removed from the department's administrators through the DAO, so
            // building this listing can write to storage.
            for (String masterID : masterList.keySet()) {
                // 先过滤管理员
                boolean isShow = true;
                if (HighSecurity.isON()) {
                    if (masterID.equals("security1") || masterID.equals("security2"))
                        isShow = false;
                    else {
                        //过滤派生二管理员
                        if (secAdminList.contains(masterID))
                            isShow = false;
                    }
                }

                if (isShow) {
                    if (masterID.equals("admin"))
                        continue;
                    String name2 = SDK.getORGAPI().getUserNames(masterID);
                    if (name2.equals("")) {
                        String admins = model.getAdministrators();
                        String administators = GradeSecurityUtil.removeGradeUser(admins, masterID);
                        VOrgDaoFactory.createDepartment().setAdministrators(model.getId(), administators);
                        continue;
                    }
                    // The icon and name are added only for the first shown master. Every shown
                    // master is added, translated through I18nRes, to the comma list.
                    if (secondaryadminNum == 0) {
                        masters.append("<img src=\"../apps/_bpm.platform/img/model/online_member.gif\">").append(name2);

                    }

                    otherSecondaryadmin += I18nRes.findValue("_bpm.platform", name2) + ",";

                    secondaryadminNum++;
                }
            }
            /**
             * 输出节点部门路径
             */
            String parentDepartment = "...";
            // The parent path falls back to the company name when the parent is gone and the
            // department sits at layer 1. At any deeper layer it shows a red "parent deleted"
            // note.
            if (!UtilString.isEmpty(model.getParentId())) {
                VDeptModel tempModel = VDeptCache.getModel(model.getParentId());
                if (tempModel != null) {
                    parentDepartment = tempModel.getPathName();
                } else {
                    if (model.getLayer() == 1) {
                        parentDepartment = "<font>" + VCompanyCache.getModel(model.getUnitId()).getName() + "</font>";
                    } else {
                        parentDepartment = "<font color=red>上级部门已被删除</font>";
                    }
                }
            }

            // The builders are replaced on each row so no row inherits text from the one before
            // it.
            name = new StringBuilder();
            operatecommand = new StringBuilder();
            orderby = new StringBuilder();
            extendinfo = new StringBuilder();
            uuid = new StringBuilder();

            name.append(deptImg);
            /*
             * 部门名称 提供单击事件。
             */
            name.append("<a href='' style='position:relative;top:1px;' ").append(" onclick=\"openDirectory(frmMain,'").append(model.getId()).append("','").append(model.getUnitId()).append("','").append(model.getId()).append("','VOrg_Department_List'); return false;\">").append(Html.escape(nodeTitle).replace(" ", "&nbsp;")).append("</a>");
            // 普通管理员是否可修改节点信息
            boolean isDeptWriteMaster = GradeSecurityUtil.isVirtualDeptWriteMaster(model.getId(), getContext().getUID());

            /**
             * operatecommand 是详情/修改及二级管理员按钮
             */
            String detailBtnTitle = "详情";
            String detailBtnIcon = "&#xe72f;";
            if (isDeptWriteMaster) {
                detailBtnTitle = "修改";
                detailBtnIcon = "&#58934;";
            }
            operatecommand.append("<a href='' onclick=\"execMyCommand2(frmMain,'").append(model.getId()).append("','").append(model.getUnitId());
            operatecommand.append("','" + Html.encodeForJavaScript(model.getName()) + "');return false;\"><span "
                    + UtilQTip.getString(I18nRes.findValue("_bpm.platform", I18nRes.findValue("_bpm.platform", detailBtnTitle))) + "><i class='awsui-iconfont' style='font-size:15px;color:#e69b43;cursor:pointer;'>"+ detailBtnIcon+"</i></span></a>");
            uuid.append("<span class='monospaced center' >" + model.getId() + "</span>");
            // extendinfo has the form "DEPT_id|name|flag". The flag is 1 only when the department
            // has no children and no users, which means it can be deleted, so an empty D7 named
            // Sales gives "DEPT_D7|Sales|1". The trailing "|" is cut off afterwards.
            extendinfo.append("DEPT_").append(model.getId()).append("|");
            extendinfo.append(model.getName()).append("|");

            int nodeUserCount = VUserCache.getUserListOfDepartment(model.getId()).size();
            if ((nodeSubCount == 0) && (nodeUserCount == 0)) {
                extendinfo.append("1").append("|");

            } else {
                extendinfo.append("0").append("|");
            }

            extendinfo.setLength(extendinfo.length() - 1);
            StringBuilder secondaryadmin = new StringBuilder();
            if (otherSecondaryadmin.length() > 0) {
                otherSecondaryadmin = otherSecondaryadmin.substring(0, otherSecondaryadmin.length() - 1);
            }

            if (isDeptWriteMaster) {
                // The link color shows whether any access-control entries exist for this
                // department as a VDepartmentACCM resource.
                Iterator<AccessControlModel> ac = AccessControlCache.getACList(VDepartmentACCM.resourceType, model.getId());
                boolean hasAc = ac.hasNext();
                secondaryadmin.append("&nbsp;&nbsp;<a href=''  onclick=\"openAc(frmMain,'")
                        .append(model.getId())
                        .append( "','" +VDepartmentACCM.resourceType+ "');return false;\"><span "
                                + UtilQTip.getString(I18nRes.findValue("_bpm.platform", hasAc ? "有二级管理员" : "设置二级管理员")) + "><i class='awsui-iconfont' style='font-size:14px;color:"+ (hasAc? "#E8574E":"#f9a9a9 ")+";cursor:pointer;'>&#59212;</i></span></a>");
            }

            /**
             * orderby 是上移/下移按钮
             */
            if (isParentManager) {
                String buttonUp = "<a href=''  onClick=\"moveLocaction(frmMain,'" + model.getId() + "','" + model.getUnitId() + "','CONSOLE_M_ORG_V_DEPARTMENT_ARRORUP');"
                        + "return false;\"><span " + UtilQTip.getString(I18nRes.findValue("_bpm.platform", I18nRes.findValue("_bpm.platform", "上移一个位置")))
                        + "><i class='awsui-iconfont' style='font-size:15px;font-weight: bold;color:#52c0aa;cursor:pointer;'>&#xe70f;</i></span></a>";
                String buttonDown = "&nbsp;<a href=''  onClick=\"moveLocaction(frmMain,'" + model.getId() + "','" + model.getUnitId() + "','CONSOLE_M_ORG_V_DEPARTMENT_ARRORDOWN');"
                        + "return false;\"><span " + UtilQTip.getString(I18nRes.findValue("_bpm.platform", I18nRes.findValue("_bpm.platform", "下移一个位置")))
                        + " ><i class='awsui-iconfont' style='font-size:15px;font-weight: bold;color:#52c0aa;cursor:pointer;'>&#xe707;</i></span></a>";
                // rowNumber counts rows on the current page only, but it is compared with the
                // total visible count. The first row of every page therefore has no up button,
                // while the down button disappears only for the last visible department overall.
                orderby.append(rowNumber > 1 ? buttonUp : "").append(rowNumber < currentNodeList.size() ? buttonDown : "");

            }

            Map<String, Object> json = new HashMap<>();
            json.put("ID", "DEPT_" + model.getId());
            json.put("name", name.toString());
            json.put("uuid", uuid.toString());
            json.put("uuidCopy", model.getId());
            // The secondary-admin link is appended to operatecommand and is also stored on its
            // own.
            json.put("operatecommand", operatecommand.toString() + secondaryadmin.toString());
            json.put("secondaryadmin", secondaryadmin.toString());
            json.put("orderby", orderby.toString());
            json.put("extendinfo", extendinfo.toString());
            json.put("isDeptWriteMaster", isDeptWriteMaster);
            list.add(json);
        }
        // The users of parentId are collected into userlist through getUserJson. These rows are
        // not paged, and the returned string is appended to xml.
        String departmentId = parentId;
        List<Map<String, Object>> userlist = new ArrayList<>();
        if (!UtilString.isEmpty(departmentId) && !UtilString.isEmpty(companyId)) {
            xml.append(getUserJson(getContext(), companyId, departmentId, userlist));
        }

        deptAndUserMap.put("deptSize", deptSize);
        // A priority of "high" lists users before departments; any other value lists departments
        // first.
        if (OrgUtil.getOrgPeopleListPriority().equals("high")) {

            userlist.addAll(list);
            deptAndUserMap.put("data", userlist);
        } else {
            list.addAll(userlist);
            deptAndUserMap.put("data", list);
        }
        return deptAndUserMap;
    }

    /**
     * Convenience form that builds the normal detail/edit action rather than the security-grant
     * action.
     */
    public String getUserJson(UserContext me, String companyId, String departmentId, List<Map<String, Object>> list) {
        return getUserJson(me, companyId, departmentId, false, list);
    }

    /**
     * 解析获取部门下的用户
     * @param me
     * @param companyId
     * @param departmentId
     * @param isSetSecurity
     * @param list 用户行数据追加到此列表
     * @return 返回XML形式的数据
     */
    public String getUserJson(UserContext me, String companyId, String departmentId, boolean isSetSecurity, List<Map<String, Object>> list) {

        // Appends one row map per user of departmentId to list. Rows reach the caller only through
        // list, and the returned builder receives no appends here, so the result is an empty
        // string. Nothing is added when either id is empty.
        String userManagerImg = "<span style='margin-right: 2px;'><i class='awsui-iconfont' style='font-size:15px;color:#E8574E;cursor:pointer;'>&#58939;</i></span>";
        String userImg = "<span style='margin-right: 2px;'><i class='awsui-iconfont' style='font-size:15px;color:#555;cursor:pointer;'>&#58939;</i></span>";
        StringBuilder xml = new StringBuilder();

        // Write rights on departmentId decide the edit icon and whether reorder buttons appear for
        // every user row.
        boolean isParentManager = GradeSecurityUtil.isVirtualDeptWriteMaster(departmentId, getContext().getUID());

        if (!UtilString.isEmpty(companyId) && !UtilString.isEmpty(departmentId)) {
            StringBuilder name = new StringBuilder();
            StringBuilder operatecommand = new StringBuilder();
            StringBuilder secondaryadmin = new StringBuilder();
            StringBuilder orderby = new StringBuilder();
            StringBuilder extendinfo = new StringBuilder();
            StringBuilder uuid = new StringBuilder();

            int rowNumber = 0;

            List<VUserModel> userList = VUserCache.getUserListOfDepartment(departmentId);

            String link1 = "";
            String link2 = "";
            rowNumber = 0;

            if (userList != null) {
                for (int i = 0; i < userList.size(); i++) {
                    VUserModel model = userList.get(i);
                    // The platform user may be missing, in which case the name gets the "deleted"
                    // marker. A closed account gets the "deactivated" marker instead.
                    UserModel model1s = UserCache.getModel(model.getUID());

                    rowNumber++;

                    name = new StringBuilder();
                    operatecommand = new StringBuilder();
                    secondaryadmin = new StringBuilder();
                    orderby = new StringBuilder();
                    extendinfo = new StringBuilder();
                    uuid = new StringBuilder();

                    String buttonUp = "<a href=''  onClick=\"moveUserLocaction(frmMain,'" + companyId + "','" + departmentId + "','" + model.getId() + "','CONSOLE_M_ORG_V_USER_ARRORUP');"
                            + "return false;\"><span " + UtilQTip.getString(I18nRes.findValue("_bpm.platform", I18nRes.findValue("_bpm.platform", "上移一个位置")))
                            + "><i class='awsui-iconfont' style='font-size:15px;font-weight: bold;color:#52c0aa;cursor:pointer;'>&#xe70f;</i></span></a>";
                    String buttonDown = "<a href=''  onClick=\"moveUserLocaction(frmMain,'" + companyId + "','" + departmentId + "','" + model.getId() + "','CONSOLE_M_ORG_V_USER_ARRORDOWN');"
                            + "return false;\"><span " + UtilQTip.getString(I18nRes.findValue("_bpm.platform", I18nRes.findValue("_bpm.platform", "下移一个位置")))
                            + " ><i class='awsui-iconfont' style='font-size:15px;font-weight: bold;color:#52c0aa;cursor:pointer;'>&#xe707;</i></span></a>";
                    link1 = "";
                    link2 = "";

                    name.append(model.isManager() ? userManagerImg : userImg);
                    name.append(link1).append(Html.escape(SDK.getORGAPI().getUserAliasNames(model.getUID())).replace(" ", "&nbsp;")).append(link2).append("<font color=red>");
                    if (model1s == null) {
                        name.append("[已被删除]");
                    } else {
                        name.append(model1s.isClosed() ? "[已被注销]" : "");
                    }

                    name.append("</font>");

                    /* operatecommand */
                    String detailBtnTitle = "详情";
                    String detailBtnIcon = "&#xe72f;";
                    if (isParentManager) {
                        detailBtnTitle = "修改";
                        detailBtnIcon = "&#58934;";
                    }
                    // In security mode the row offers a grant to a permission group. Otherwise it
                    // opens the user's detail or edit action.
                    if (isSetSecurity) {

                        operatecommand.append("<a href='' onclick=\"setUserSecurity(frmMain," + companyId + "," + departmentId + ",'" + model.getUID() + "','"
                                + SDK.getORGAPI().getUserAliasNames(model.getUID())
                                + "','VOrg_UserSecurity_Open');return false;\""
                                + "><span "
                                + UtilQTip.getString(I18nRes.findValue("_bpm.platform", "直接授权到权限组"))
                                + "><i class='awsui-iconfont' style='font-size:14px;color:#7b7fac;cursor:pointer;'>&#58894;</i></span></a>");
                    } else {
                        operatecommand.append("<a href='#' onclick=\"execMyCommand3(frmMain,'" + companyId + "','" + departmentId + "'")
                                .append(",'").append(model.getId()).append("','")
                                .append(model1s == null ? model.getUID() : ("".equals(model1s.getUserName()) ? model1s.getUniqueId() : model1s.getUserName())).append("',")
                                .append(model.isManager())
                                .append(");return false;\"><span " + UtilQTip.getString(I18nRes.findValue("_bpm.platform", I18nRes.findValue("_bpm.platform", detailBtnTitle))) +
                                        "><i class='awsui-iconfont' style='font-size:15px;color:#e69b43;cursor:pointer;'>"+detailBtnIcon+"</i></span></a>");
                    }

                    /* secondaryadmin */
                    secondaryadmin.append("");


                    /* orderby */
                    if (isParentManager) {
                        // The up button needs a row after the first in a list of more than one
                        // user, and the down button needs a row before the last. The single &
                        // evaluates both sides but gives the same result as && for booleans.
                        orderby.append((rowNumber > 1 & userList.size() > 1) ? buttonUp : "").append(rowNumber < userList.size() ? buttonDown : "");

                    }

                    // User rows use "USER_id|name|0", so a user row is never flagged as deletable
                    // the way an empty department is.
                    extendinfo.append("USER_").append(model.getId()).append("|");
                    extendinfo.append(model1s == null ? model.getUID() : model1s.getUserName()).append("|");
                    extendinfo.append("0").append("|");
                    extendinfo.setLength(extendinfo.length() - 1);

                    uuid.append("<span class='monospaced center' >" + model.getId() + "</span>");
                    Map<String, Object> json = new HashMap<>();
                    json.put("ID", "USER_" + model.getId());
                    json.put("name", name.toString());
                    json.put("operatecommand", operatecommand.toString());
                    json.put("orderby", orderby.toString());
                    json.put("extendinfo", extendinfo.toString());
                    json.put("uuid", uuid.toString());
                    json.put("uuidCopy", model.getId());
                    json.put("isParentManager", isParentManager);
                    list.add(json);
                }

            }

        }
        return xml.toString();
    }


    /**
     * 获取部门下的部门和用户信息。
     */
    public String getDeptAndUserJson(String companyId, String parentId, int start, int limit) {
        // The value named start is passed on as a page number: the private builder pages by it,
        // and the wrapper converts it into an offset.
        List<Map<String, Object>> list = new ArrayList<>();
        Map<String, Object> deptAndUserJson = getDeptAndUserJson(companyId, parentId, start, limit, list);
        return getDeptAndUserJson(deptAndUserJson, start, limit, list);
    }

    /**
     * Wraps the rows in the paging JSON. totalRecords counts only the visible departments, and
     * curPage holds the zero-based offset (currentPage - 1) * limit, so page 3 with limit 10 gives
     * 30. The map goes through a JSON string so the response embeds a parsed object.
     */
    private String getDeptAndUserJson(Map<String, Object> deptAndUserJson, int currentPage, int limit, List<Map<String, Object>> list) {
        List<Map<String, Object>> json = (List<Map<String, Object>>) deptAndUserJson.get("data");
        Map<String, Object> newJson = new HashMap<>();

        int start = (currentPage - 1) * limit;

        newJson.put("totalRecords", deptAndUserJson.get("deptSize"));
        newJson.put("curPage", start);
        newJson.put("data", json);
        ResponseObject r = ResponseObject.newOkResponse();
        r.put("data", JSONObject.parseObject(JSON.toJSONString(newJson)));

        return r.toString();
    }

    /**
     * Builds the breadcrumb links by walking parent ids through the cache until a lookup returns
     * null. Each ancestor is prepended, so the result reads from the top down, for example
     * "&raquo;D1 link&raquo;D2 link" for D2 under D1.
     */
    public String getFullNameNav(String departmentId) {
        String fullName = "";

        VDeptModel model = VDeptCache.getModel(departmentId);
        while (model != null) {
            fullName = "&raquo;<a href='' style='position:relative;top:1px' onclick=\"openDirectory(frmMain,'" + model.getId() + "','" + model.getUnitId() + "','" + model.getId()
                    + "'); return false;\">" + model.getName() + "</a>" + fullName;
            model = VDeptCache.getModel(model.getParentId());

        }

        return fullName;
    }

    /**
     * 获得当前部门的整体路径
     */
    public static String getFullIdNav(String departmentId) {
        // Same upward walk as getFullNameNav, but it produces "|AWS_NODE_VD_ID_x" segments ordered
        // from the top down. It is static because it needs no user context.
        String fullId = "";
        VDeptModel model = VDeptCache.getModel(departmentId);
        while (model != null) {
            fullId = "|AWS_NODE_VD_ID_" + model.getId() + fullId;
            model = VDeptCache.getModel(model.getParentId());
        }
        return fullId;
    }

    /**
     * Moves a department. targetId may be a company or a department. With point "append" the
     * department goes under the target. Any other point places it beside a department target,
     * above it for "above" and below for other values, through TreeOrderUtil.sortVDept. The method
     * then updates the record, reloads the department cache and writes a WARN audit entry.
     */
    public String saveDepartmentMoveAction(UserContext me, String companyId, String departmentId, String targetId,
                                           String point) {

        ResponseObject response = ResponseObject.newOkResponse();
        VDeptModel targetDeptModel = VDeptCache.getModel(targetId);
        // The same id is looked up as both a company and a department. Exactly one match decides
        // the branch; a result of neither returns an error.
        VUnitModel targetCompanyModel = VCompanyCache.getModel(targetId);
        if ((targetCompanyModel == null) && (targetDeptModel == null)) {
            response.err();
            response.msg("所要移动到的公司或部门不存在，请重新选择");
            return response.toString();
        }

        VDeptModelImpl model = new VDeptModelImpl();
        VDeptModel tmpModel = VDeptCache.getModel(departmentId);
        if (tmpModel == null) {
            response.err("移动部门不存在");
            return response.toString();
        } else {
            model.setModel(tmpModel);
        }

        if (!point.equals("append")) {
            // When the target shares both parent and unit, only the sibling order changes.
            if (targetDeptModel.getParentId().equals(tmpModel.getParentId())
                    && targetDeptModel.getUnitId().equals(tmpModel.getUnitId())) {
                TreeOrderUtil.sortVDept(model, targetDeptModel, "above".equals(point));
            } else {
                if (targetDeptModel.getParentId().equals("0")) {
                    // 目标部门是一级部门，其上级是公司
                    this.saveDepartmentMoveAction(me, targetDeptModel.getUnitId(), departmentId, targetDeptModel.getUnitId(), "append");
                    // The model is reread from the freshly reloaded cache so the sort sees the new
                    // parent and unit.
                    model.setModel(VDeptCache.getModel(departmentId));
                    TreeOrderUtil.sortVDept(model, targetDeptModel, "above".equals(point));
                } else {
                    this.saveDepartmentMoveAction(me, companyId, departmentId, targetDeptModel.getParentId(), "append");
                    model.setModel(VDeptCache.getModel(departmentId));
                    TreeOrderUtil.sortVDept(model, targetDeptModel, "above".equals(point));
                }
            }
        } else {
            if (targetCompanyModel == null) {
                // 不是公司，移动到目标部门下
                model.setUnitId(companyId);
                model.setParentId(targetId);
            }
            if (targetDeptModel == null) {
                // 是公司，移动到公司根目录
                model.setUnitId(targetId);
                // Appending to a company makes the department top-level under it, with parent "0".
                model.setParentId("0");
            }
        }
        VOrgDaoFactory.createDepartment().update(model);
        // The forced reload lets later VDeptCache.getModel calls, including those in a recursive
        // caller, see the moved department.
        VDeptCache.getCache().reload(true);
        response.msg("移动部门成功");
        String s = "";
        if (targetCompanyModel == null) {
            s = "移动虚拟部门到：" + targetId;
        } else {
            s = "移动虚拟部门到：" + targetCompanyModel.getName();
        }
        // The audit detail names a department target by its raw id and a company target by its
        // name.
        HighSecurity.auditLog(getContext(), "org", "移动虚拟部门", departmentId, s, Level.WARN);

        return response.toString();
    }

}
