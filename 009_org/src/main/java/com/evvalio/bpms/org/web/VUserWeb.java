/*
 * Builds the console pages and JSON responses for managing virtual users, each of which ties a
 * real account (uid) to a virtual department with a role, a manager flag and five extension
 * fields. Page methods read the VUser, VDept, VCompany, User and Role caches, assemble HTML or
 * script fragments, and merge them into platform templates. Action methods call the DAO from
 * VOrgDaoFactory and return ResponseObject JSON strings. The batch flow runs in order:
 * getUserBatchRegPage renders the grid, getBatchRegAjaxData fills its rows, and
 * saveUserBatchRegData parses the marker-delimited sheet text back into models. saveUserMoveAction
 * reuses saveUser and itself, then reloads the virtual user cache.
 */
package com.evvalio.bpms.org.web;

import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.security.high.HighSecurity;
import com.evvalio.bpms.commons.security.logging.model.Level;
import com.evvalio.bpms.commons.security.mgtgrade.util.GradeSecurityUtil;
import com.evvalio.bpms.org.cache.DepartmentCache;
import com.evvalio.bpms.org.cache.RoleCache;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.cache.VCompanyCache;
import com.evvalio.bpms.org.cache.VDeptCache;
import com.evvalio.bpms.org.cache.VUserCache;
import com.evvalio.bpms.org.dao.VOrgDaoFactory;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.RoleModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.org.model.VDeptModel;
import com.evvalio.bpms.org.model.VUnitModel;
import com.evvalio.bpms.org.model.VUserModel;
import com.evvalio.bpms.org.model.impl.UserModelImpl;
import com.evvalio.bpms.org.model.impl.VUserModelImpl;
import com.evvalio.bpms.org.util.ACUtil;
import com.evvalio.bpms.org.util.OrgTreeJsonUtil;
import com.evvalio.bpms.org.util.OrgUtil;
import com.evvalio.bpms.org.util.SecurityUtil;
import com.evvalio.bpms.org.util.TreeOrderUtil;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilJson;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Holds no fields, so each call works only from its arguments and the shared caches.
 */
public class VUserWeb {
	public String getUserForm(UserContext me, String companyId, String departmentId, String userId) {
		// Delegates to the five-argument form with active set to 0.
		return getUserForm(me, companyId, departmentId, userId, 0);
	}

	/**
	 * 获取虚拟人员信息表单
	 * 
	 * @param me
	 * @param companyId
	 * @param departmentId
	 * @param userId
	 * @param active
	 * @return
	 */
	public String getUserForm(UserContext me, String companyId, String departmentId, String userId, int active) {
		VUnitModel companyModel = null;
		VDeptModel departmentModel = null;
		String sid = "<input type=hidden name=sid value=" + me.getSessionId() + ">\n";
		// A null, empty or "0" userId means a new virtual user; for example userId "0" gives isNew
		// true and a blank VUserModelImpl as the form model.
		boolean isNew = UtilString.isEmpty(userId) || "0".equals(userId) ? true : false;
		VUserModel currentModel = new VUserModelImpl();
		if (!isNew) {
			// For an existing id the cached model replaces the blank one, and a cache miss stops
			// the form with a not-found text instead of a page.
			currentModel = VUserCache.getModel(userId);
			if (currentModel == null && !"0".equals(userId)) {
				return "虚拟人员不存在";
			}
		}

		// For a system master an empty role is pre-filled with the platform default role; this
		// runs before the role name lookup further down, so that lookup sees the default.
		if (GradeSecurityUtil.isSystemMaster(me.getUID()) && UtilString.isEmpty(currentModel.getRoleId())) {
			((VUserModelImpl) currentModel).setRoleId(HighSecurity.getUserDefaultRole());
		}
		// New users take unit and department from the request parameters; existing users take the
		// department stored on the model and the unit from that department's unit id.
		if (isNew) {
			companyModel = VCompanyCache.getModel(companyId);
			departmentModel = VDeptCache.getModel(departmentId);
		} else {
			departmentModel = VDeptCache.getModel(currentModel.getDeptId());
			companyModel = VCompanyCache.getModel(departmentModel.getUnitId());
		}
		// Both lookups must succeed before any markup is built; each missing one returns its own
		// plain-text message.
		if (companyModel == null) {
			return "虚拟单位不存在！";
		}
		if (departmentModel == null) {
			return "虚拟部门不存在！";
		}
		// The uid field is editable only for a new user; an existing one is rendered disabled, and
		// browsers do not submit disabled inputs.
		String txtUID = "<input type='text' " + (isNew ? "" : "disabled=true")
				+ "  id='uid' name='uid' class ='awsui-input' value='" + escapeHtml(currentModel.getUID()) + "'></td>";
		String entry = "";
		// When an existing virtual user's uid maps to a real account, entry becomes a link that
		// opens that account, labelled with the real department path, user name and, if a role is
		// found, the role name in parentheses.
		UserModel u = isNew ? null : UserCache.getModel(currentModel.getUID());
		if (u != null) {
			DepartmentModel d = DepartmentCache.getModel(u.getDepartmentId());
			RoleModel r = RoleCache.getModel(u.getRoleId());
			// Values inside the onclick call are JS-escaped first and HTML-escaped second, because
			// they sit in a JavaScript string literal inside an HTML attribute.
			entry = entry
					+ "<a title = '查看实体账户' href='#' onclick=\"openUserTab('" + escapeHtml(escapeJs(u.getUniqueId())) + "','" + escapeHtml(escapeJs(u.getDepartmentId())) + "','" + escapeHtml(escapeJs(d.getCompanyId()))
							+ "'," + u.isManager() + ",'" + escapeHtml(escapeJs(u.getUserName())) + "');return false;\">" + escapeHtml(d.getPathNameOfCache()) + escapeHtml(u.getUserName())
					+ (r == null ? "" : ("(" + escapeHtml(r.getName())) + ")") + "</a>";
		}

		// The current flag value is listed first so it shows as the selected option; options post
		// '1' for yes and '0' for no.
		StringBuilder isManager = new StringBuilder("<select class='awsui-select' name='isManager' style='box-sizing: border-box;width:100%' value='" + currentModel.isManager() + "'>");
		if (currentModel.isManager()) {
			isManager.append("<option value='1'>是</option>");
			isManager.append("<option value='0'>否</option>");
		} else {
			isManager.append("<option value='0'>否</option>");
			isManager.append("<option value='1'>是</option>");
		}
		isManager.append("</select>");

		// Shows unit name and department path as text, followed by a hidden departmentId input
		// carrying the resolved department's id, which is what the form posts back.
		StringBuilder txtDepartmentId = new StringBuilder();
		txtDepartmentId.append(companyModel.getName()).append("//");
		txtDepartmentId.append(departmentModel.getPathName());
		txtDepartmentId.append("<input type='hidden' name='departmentId' id='departmentId' value='");
		txtDepartmentId.append(departmentModel.getId()).append("'/>");

		RoleModel userRole = RoleCache.getModel(currentModel.getRoleId());
		// The role label is 'category/name', or empty when no role matches the id.
		String roleName = userRole == null ? "" : (userRole.getCategoryName() + "/" + userRole.getName());

		// Extension fields 1 to 3 are single-line inputs and 4 and 5 are textareas; all values are
		// HTML-escaped so stored text is displayed literally.
		String ext1 = "<input type='text' name='ext1'  class ='awsui-input'  value='" + escapeHtml(currentModel.getExt1()) + "'>";
		String ext2 = "<input type='text' name='ext2'  class ='awsui-input'  value='" + escapeHtml(currentModel.getExt2()) + "'>";
		String ext3 = "<input type='text' name='ext3'  class ='awsui-input'  value='" + escapeHtml(currentModel.getExt3()) + "'>";
		String ext4 = "<textarea class='awsui-textarea' type='text' name='ext4' >" + escapeHtml(currentModel.getExt4()) + "</textarea>";
		String ext5 = "<textarea class='awsui-textarea' type='text' name='ext5' >" + escapeHtml(currentModel.getExt5()) + "</textarea>";
		// Write permission is checked against the departmentId request argument and the caller's
		// uid.
		boolean isDeptWriteMaster = GradeSecurityUtil.isVirtualDeptWriteMaster(departmentId, me.getUID());

		// Keys are the macro names the template substitutes; some values are ready-made HTML,
		// others escaped plain text.
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("id", escapeHtml(userId));
		macroLibraries.put("companyId", escapeHtml(companyId));
		macroLibraries.put("departmentId", txtDepartmentId.toString());
		macroLibraries.put("ext1", ext1);
		macroLibraries.put("ext2", ext2);
		macroLibraries.put("entry", entry);
		macroLibraries.put("ext3", ext3);
		macroLibraries.put("ext4", ext4);
		macroLibraries.put("ext5", ext5);
		macroLibraries.put("roleId", currentModel.getRoleId());
		macroLibraries.put("roleName", roleName);
		macroLibraries.put("uid", txtUID.toString());
		macroLibraries.put("isManager", isManager.toString());
		macroLibraries.put("page_title", "人员信息");
		macroLibraries.put("sid", sid);
		macroLibraries.put("user_id", escapeHtml(userId));

		// When the caller is not a write master, readOnlyDisplay is the CSS display value 'none',
		// which the template can use to hide elements.
		macroLibraries.put("readOnlyDisplay", isDeptWriteMaster ? "" : "none");
		macroLibraries.put("isDeptWriteMaster", isDeptWriteMaster);
		macroLibraries.put("isNew", isNew);
		// In high-security mode the template receives 'sys' for a third-party system admin and
		// 'sec' for anyone else; outside that mode the value is empty.
		if (HighSecurity.isSecurityLevel())
			macroLibraries.put("securityUserType", HighSecurity.is3PSysAdmin(me.getUID()) ? "sys" : "sec");
		else
			macroLibraries.put("securityUserType", "");
		return HtmlPageTemplate.merge("_bpm.platform", "console.m.org.v.userform.htm", macroLibraries);

	}

	/**
	 * 拼接虚拟部门跟实体部门的列表信息
	 * 
	 * @param me
	 * @param user_id
	 * @return
	 */
	public String getVorgMapList(UserContext me, String user_id) {
		// The hidden sid input carries the session id into forms posted from the page.
		String sid = "<input type=hidden name=sid value=" + me.getSessionId() + ">\n";
		StringBuilder list = new StringBuilder();
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("sid", sid);
		macroLibraries.put("user_id", escapeHtml(user_id));
		macroLibraries.put("list", list.toString());
		return HtmlPageTemplate.merge("_bpm.platform", "console.m.org.v.userformmap.htm", macroLibraries);
	}

	/**
	 * @return 返回列表的json数据
	 */
	public String getVorgMapJSON(UserContext me, String currentPage, String limit, String user_id) {
		ResponseObject responseObject = ResponseObject.newOkResponse();
		// Page numbers are 1-based with 0 treated as 1, and start becomes a 0-based offset:
		// currentPage 3 with limit 10 gives start 20. Non-numeric values throw
		// NumberFormatException from parseInt.
		int start = Integer.parseInt(currentPage) == 0 ? 1 : Integer.parseInt(currentPage);
		int end = Integer.parseInt(limit);// 获取页面条数
		start = (start - 1) * end;

		Map<String, Object> newJson = new HashMap<String, Object>();
		JSONArray vUserJson = new JSONArray();

		JSONObject vUserMapJson = null;
		JSONArray returnJson = new JSONArray();
		String vRoleName;
		// user_id is a real user's unique id; an unknown id yields empty data and totalRecords 0.
		UserModel userModel = UserCache.getModelOfUniqueId(user_id);
		if (userModel == null) {
			newJson.put("data", returnJson);
		} else {
			// All virtual users sharing the real account's uid are collected, one row each.
			List<VUserModel> records = VUserCache.getListOfUid(userModel.getUID());
			if (records != null && records.size() > 0) {
				VUnitModel vCompanyModel;
				VDeptModel vDepartModel;
				VUserModel vUserModel;
				RoleModel vRoleModel;
				for (int i = 0; i < records.size(); i++) {
					vUserModel = records.get(Integer.valueOf(i));
					if (vUserModel != null) {
						vRoleName = "";
						// A missing role gives an empty role name rather than dropping the row.
						vRoleModel = RoleCache.getModel(vUserModel.getRoleId());
						if (vRoleModel != null) {
							vRoleName = vRoleModel.getName();
						}
						vDepartModel = VDeptCache.getModel(vUserModel.getDeptId());
						// Rows whose virtual department is no longer cached are skipped, so
						// totalRecords counts only rows that have a department.
						if (vDepartModel != null) {
							vCompanyModel = VCompanyCache.getModel(vDepartModel.getUnitId());
							vUserMapJson = new JSONObject();
							vUserMapJson.put("unitGroup", vCompanyModel.getGroup());
							vUserMapJson.put("departmentFullName", vDepartModel.getPathName());
							vUserMapJson.put("roleName", vRoleName);
							vUserMapJson.put("isManager", vUserModel.isManager() ? "是" : "否");
							vUserJson.add(vUserMapJson);
						}
					}
				}
			}
			// Copies the requested slice and stops at the end of the list; a start past the size
			// gives an empty page while totalRecords still reports the full count.
			for (int i = start; i < (start + end) && i <= (vUserJson.size() - 1); i++) {
				returnJson.add(vUserJson.get(i));
			}
		}
		newJson.put("totalRecords", vUserJson.size());
		// curPage echoes the raw request string, so a request for page 0 reports '0' although the
		// first page was served.
		newJson.put("curPage", currentPage);
		newJson.put("data", returnJson);
		// The map is serialized and re-parsed with fastjson so that data is placed as a
		// JSONObject.
		responseObject.put("data", JSONObject.parseObject(JSON.toJSONString(newJson)));
		return responseObject.toString();
	}

	/**
	 * 获得批量录入人员页面
	 * 
	 * @param me
	 * @param companyId
	 * @param departmentId
	 * @return
	 */
	public String getUserBatchRegPage(UserContext me, String companyId, String departmentId) {
		// Unit and department must both exist before the page is built; each missing one returns
		// its own message.
		VUnitModel companyModel = VCompanyCache.getModel(companyId);
		VDeptModel deptModel = VDeptCache.getModel(departmentId);
		if (companyModel == null)
			return "单位不存在！";
		if (deptModel == null)
			return "部门不存在！可能该部门被删除，请刷新表格后再进行操作！";

		String sp = ",\n";
		UserModel currentModel = new UserModelImpl();
		StringBuilder txtRoleId = new StringBuilder("[");
		StringBuilder hashRole = new StringBuilder("var hashRole = new Hashtable();\n");
		RoleModel model;
		Iterator<RoleModel> h = RoleCache.getCache().iterator();
		while (h.hasNext()) {
			model = h.next();
			// Roles are offered only for categories the caller may access under role-group
			// security.
			if (!SecurityUtil.hasRoleGroupACSec(me, model.getCategoryName()))
				continue;
			if (currentModel.getRoleId() == model.getId())
				continue;
			// Each accepted role is written twice: into roleList as an ['id','category/name'] pair
			// and into a Hashtable script mapping the id to the same label.
			txtRoleId.append("['").append(model.getId()).append("','");
			txtRoleId.append(model.getCategoryName()).append("/");
			txtRoleId.append(model.getName()).append("']").append(sp);
			hashRole.append("hashRole.add('").append(model.getId()).append("','");
			hashRole.append(model.getCategoryName()).append("/");
			hashRole.append(model.getName()).append("');\n");
		}
		// Drops the trailing separator so the array literal closes cleanly; with no roles the text
		// stays '[' and becomes '[]'.
		if (txtRoleId.toString().endsWith(sp))
			txtRoleId.setLength(txtRoleId.length() - sp.length());
		txtRoleId.append(']');
		String sid = "<input type=hidden name=sid value=" + me.getSessionId() + ">\n";

		StringBuilder varTags = new StringBuilder();
		// varTags becomes inline script; companyId, departmentId and the department path are
		// JS-escaped because they sit inside single-quoted literals.
		varTags.append("var command = '';\n");
		varTags.append("var companyId = '").append(escapeJs(companyId)).append("';\n");
		varTags.append("var departmentId = '").append(escapeJs(departmentId)).append("';\n");
		varTags.append("var departmentFullName = '").append(escapeJs(deptModel.getPathName())).append("';\n");
		varTags.append("var roleList = ").append(txtRoleId.toString()).append(";\n");
		varTags.append(hashRole);

		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("sid", sid);
		macroLibraries.put("sessionId", me.getSessionId());
		macroLibraries.put("gridTitle", "在[" + escapeHtml(deptModel.getPathName()) + "]下批量新增用户");
		macroLibraries.put("varTags", varTags.toString());
		macroLibraries.put("page_title", "批量新增人员");
		macroLibraries.put("jsFile", "console.m.org.v.userbatchreg.js");
		macroLibraries.put("imgFile", "public.user.gif");
		return HtmlPageTemplate.merge("_bpm.platform", "console.m.org.v.batchregform.htm", macroLibraries);

	}

	/**
	 * 生成虚拟部门树
	 * 
	 * @param me
	 * @param departmentId
	 * @param filter
	 * @return
	 */
	public String getAllVDepts(UserContext me, String departmentId, String filter) {
		JSONArray vDartmentJson = new JSONArray();
		StringBuilder departments = new StringBuilder();
		VDeptModel departmentModel;
		VUnitModel companyModel;
		departments.append('[');
		// With a departmentId and a blank filter, the sub-departments are returned directly as an
		// array literal of nodes with prefixed ids, without a template; filter must be non-null
		// because trim is called on it.
		if (!UtilString.isEmpty(departmentId) && "".equals(filter.trim())) {
			List<VDeptModel> deptList = VDeptCache.getSubDepartmentList(departmentId);
			if (deptList != null) {
				for (int i = 0; i < deptList.size(); i++) {
					departmentModel = deptList.get(Integer.valueOf(i));
					departments.append("{pid:'AWS_DEPARTMENT_" + departmentModel.getParentId() + "',name:'").append(departmentModel.getName())
							.append("',id:'AWS_DEPARTMENT_").append(departmentModel.getId()).append("',iconCls:'treeNodeDepartment',").append("open:").append("true},");
				}
			}
			// Removes the trailing comma, so '{...},{...},' becomes '{...},{...}' before ']'
			// closes the array.
			if (departments.toString().endsWith(","))
				departments.setLength(departments.length() - 1);
			departments.append(']');
			return departments.toString();
		}

		// Otherwise builds a flat node list linked by pid: a root node, each active unit the
		// caller can manage under it, and each unit's layer-1 departments under their unit.
		Iterator<VUnitModel> companyList = VCompanyCache.getCache().iterator();
		JSONObject root = new JSONObject();
		root.put("name", "虚拟部门");
		root.put("id", "DEPTROOT");
		root.put("iconCls", "treeNodeOrgRoot");
		root.put("open", true);
		vDartmentJson.add(root);
		// isNull is cleared as soon as any unit exists, even one skipped afterwards, so the empty
		// placeholder object is appended only when the unit cache is empty.
		boolean isNull = true;
		while (companyList.hasNext()) {
			isNull = false;
			companyModel = companyList.next();
			if (!companyModel.isActive() || !ACUtil.canManager(me, companyModel))
				continue;
			JSONObject vCompanyJson = new JSONObject();
			vCompanyJson.put("name", companyModel.getName());
			vCompanyJson.put("id", "AWS_COMPANY_" + companyModel.getId());
			vCompanyJson.put("pid", "DEPTROOT");
			vCompanyJson.put("iconCls", "treeNodeCompany");
			vCompanyJson.put("open", false);
			vDartmentJson.add(vCompanyJson);
			List<VDeptModel> rootDeptList = VDeptCache.getDepartmentListOfLayer(1, companyModel.getId());
			if (rootDeptList != null) {
				departments.append("leaf:false,children:[");
				for (int d = 0; d < rootDeptList.size(); d++) {
					departmentModel = rootDeptList.get(d);
					JSONObject departmentJson = new JSONObject();
					departmentJson.put("name", departmentModel.getName());
					departmentJson.put("id", "AWS_DEPARTMENT_" + departmentModel.getId());
					departmentJson.put("pid", "AWS_COMPANY_" + companyModel.getId());
					departmentJson.put("iconCls", "treeNodeDepartment");
					departmentJson.put("open", false);
					vDartmentJson.add(departmentJson);
				}
			}
		}
		if (isNull) {
			JSONObject nullJson = new JSONObject();
			vDartmentJson.add(nullJson);
		}

		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		// Here sid is the bare session id, not the hidden-input markup the other pages pass.
		macroLibraries.put("sid", me.getSessionId());
		macroLibraries.put("departments", vDartmentJson.toString());
		return HtmlPageTemplate.merge("_bpm.platform", "console.m.org.v.selectvdept.htm", macroLibraries);
	}

	/**
	 * 人员 向上移动.
	 * 
	 * @param departmentId
	 * @param userId
	 * @return
	 */
	public String upUserIndex(String departmentId, String userId) {
		ResponseObject reObject = ResponseObject.newOkResponse();
		// The DAO does the reordering within the department; success is reported whenever it
		// returns, and any exception it throws propagates to the caller.
		VOrgDaoFactory.createUser().upIndex(userId, departmentId);
		reObject.msg("向上移动成功");
		return reObject.toString();
	}

	/**
	 * 人员 向下移动.
	 * 
	 * @param departmentId
	 * @param userId
	 * @return
	 */
	public String downUserIndex(String departmentId, String userId) {
		ResponseObject reObject = ResponseObject.newOkResponse();
		// Mirrors upUserIndex in the other direction, with the same success and exception
		// behaviour.
		VOrgDaoFactory.createUser().downIndex(userId, departmentId);
		reObject.msg("向下移动成功");
		return reObject.toString();
	}

	/**
	 * 删除用户
	 * 
	 * @param me
	 * @param companyId
	 * @param departmentId
	 * @param userList
	 *            空格分割
	 * @return json
	 */
	public String removeUser(UserContext me, String companyId, String departmentId, String userList) {
		ResponseObject reObject = ResponseObject.newOkResponse();
		// Selected keys are normalised for the USER type and then split on spaces, giving one
		// virtual user id per entry.
		userList = OrgUtil.formatSelectedKeys("USER", userList);
		UtilString myStr = new UtilString(userList);
		List<String> myArray = myStr.split(" ");
		int r = 0;
		boolean failed = false;
		StringBuilder daoInfo = new StringBuilder();
		for (int i = 0; i < myArray.size(); i++) {
			String id = myArray.get(i).toString();

			// The cached model is read before deletion so its uid and id are still available
			// afterwards.
			VUserModel model = VUserCache.getModel(id);
			String uid = model.getUID();
			// A DAO failure marks the whole request failed but the loop continues, so later ids
			// are still deleted; one failed delete makes the response an error.
			try {
				r = VOrgDaoFactory.createUser().delete(id);
			} catch (Exception e) {
				e.printStackTrace();
				failed = true;
			}

			daoInfo.append("[OID:").append(model.getId()).append("/");
			daoInfo.append(SDK.getORGAPI().getUserAliasNames(uid)).append(']');
		}
		if (failed) {
			reObject.err();
			reObject.msg("删除失败");
			return reObject.toString();
		}
		reObject.msg("删除成功");
		return reObject.toString();
	}

	/**
	 * Parses a batch sheet submission and inserts one new virtual user per modified row into
	 * departmentId. The data carries the modified row numbers, space-separated, between
	 * _AWSSHEETMODIFYCOUNT{ and }AWSSHEETMODIFYCOUNT_, and each row's fields inside its own
	 * numbered record markers.
	 */
	public String saveUserBatchRegData(UserContext me, String companyId, String departmentId, String data) {
		ResponseObject response = ResponseObject.newOkResponse();
		StringBuilder error = new StringBuilder();
		StringBuilder success = new StringBuilder();
		StringBuilder failure = new StringBuilder();
		StringBuilder checkInfo = new StringBuilder();
		UtilString usData = new UtilString(data);
		String modifyRecordCountStr = "";

		// 提交批量注册的数据
		try {
			// A missing or unmatched count block is treated as no modified rows, so nothing is
			// inserted and success is reported.
			modifyRecordCountStr = usData.matchValue("_AWSSHEETMODIFYCOUNT{", "}AWSSHEETMODIFYCOUNT_");
		} catch (Exception e) {
			modifyRecordCountStr = "";
		}
		String uid = "";
		String roleId = "";
		String isManager = "";
		String ext1 = "";
		String ext2 = "";
		String ext3 = "";
		String ext4 = "";
		String ext5 = "";
		String bindDataRecord = "";
		// Example: count text '3 1 2' gives three entries, parsed to integers and sorted to 1, 2,
		// 3 so rows are handled in sheet order; a non-numeric entry throws NumberFormatException.
		String[] modifyRecordCounArr = UtilString.isEmpty(modifyRecordCountStr)
				? new String[0] : modifyRecordCountStr.split(" ");
		int modifyRecordCount = modifyRecordCounArr.length;
		Integer modifyRecordCounArry[] = new Integer[modifyRecordCount];
		int rowIndex;
		for (int i = 0; i < modifyRecordCount; i++) {
			modifyRecordCounArry[i] = Integer.parseInt(modifyRecordCounArr[i]);
		}
		Arrays.sort(modifyRecordCounArry);
		checkInfo.append("[");
		StringBuilder uids = new StringBuilder();
		int checkCount = 0;
		for (int i = 0; i < modifyRecordCount; i++) {
			rowIndex = modifyRecordCounArry[i];
			// Each row's block is cut out by its number, then each field by its own start and end
			// markers within that block.
			bindDataRecord = usData.matchValue("_AWSSHEETMODIFYRECORD" + rowIndex + '{', "}AWSSHEETMODIFYRECORD" + rowIndex + "_");
			UtilString usRowData = new UtilString(bindDataRecord);

			uid = usRowData.matchValue("_uid{", "}uid_");
			roleId = usRowData.matchValue("_roleId{", "}roleId_");
			isManager = usRowData.matchValue("_isManager{", "}isManager_");
			ext1 = usRowData.matchValue("ext1{", "}ext1_");
			ext2 = usRowData.matchValue("ext2{", "}ext2_");
			ext3 = usRowData.matchValue("ext3{", "}ext3_");
			ext4 = usRowData.matchValue("ext4{", "}ext4_");
			ext5 = usRowData.matchValue("ext5{", "}ext5_");

			// Every row becomes a new record with a fresh UUID in the given department; the
			// manager flag is true only for the exact text '是'.
			VUserModelImpl model = new VUserModelImpl();
			model.setId(UUIDGener.getUUID());
			model.setUID(uid);
			model.setRoleId(roleId);
			model.setManager(isManager.equals("是"));
			model.setDeptId(departmentId);
			model.setExt1(ext1);
			model.setExt2(ext2);
			model.setExt3(ext3);
			model.setExt4(ext4);
			model.setExt5(ext5);

			uids.append(uid).append(" ");

			// Rows whose uid is empty or not a known real account are not inserted; their loop
			// position goes into failure and the uid into checkInfo, which later becomes an error
			// text.
			if (model.getUID() == null || "".equals(model.getUID()) || UserCache.getModel(model.getUID()) == null) {
				failure.append(i).append(",");
				checkInfo.append((checkCount > 0 ? "," : "") + model.getUID());
				checkCount++;
				continue;
			}

			try {
				int r = VOrgDaoFactory.createUser().insert(model);
				// A non-negative DAO result refreshes the model from the cache; an exception
				// records the loop position and message, and the next row is still processed.
				if (r >= 0) {
					model.setModel(VUserCache.getModel(model.getId()));
				}
			} catch (Exception e) {
				failure.append(i).append(",");
				error.append(e.getMessage() + ";");
			}
		}

		if (failure.toString().endsWith(",")) {
			failure.setLength(failure.length() - 1);
		}
		checkInfo.append("]");
		// A checkInfo longer than '[]' means at least one uid was rejected, and the list is added
		// to the error text.
		if (checkInfo.length() > 2) {
			error.append(checkInfo + "不是合法的AWS账户");
		}
		// Any failure returns an error whose message is three '|'-separated parts: the error text,
		// the success list and the comma-joined failure positions; rows that did insert stay
		// inserted.
		if (failure.length() > 0) {
			response.msg(error + "|" + success.toString() + "|" + failure.toString());
			response.err();
			return response.toString();
		}
		response.msg( "保存成功" );
		return response.toString();
	}

	/**
	 * ajax方式获取表格数据
	 * 
	 * @param me
	 * @param batchRegType
	 * @param data
	 * @param result
	 * @return
	 */
	public String getBatchRegAjaxData(UserContext me, String batchRegType, String data, String result) {
		List<Map<String, Object>> userJson = new ArrayList<Map<String, Object>>();

		String[] array = new String[] {};
		Map<String, Object> defaultValue = new HashMap<String, Object>();
		defaultValue.put("rowId", "0");
		// The column set depends on batchRegType: 'department' uses the virtual department
		// columns, 'user' the user columns with isManager defaulting to '否'; any other type leaves
		// no columns, so each row is an empty map.
		if (batchRegType.equals("department")) {
			array = OrgUtil.BATCH_REG_VODEPARTMENT;
		} else {
			if (batchRegType.equals("user")) {
				array = OrgUtil.BATCH_REG_USER;
				defaultValue.put("isManager", "否");
			}
		}

		// With neither data nor result, the grid gets ten blank rows, each with '否' for isManager
		// and empty strings for the other columns.
		if (data.trim().length() == 0 && result.trim().length() == 0) {
			for (int i = 0; i < 10; i++) {
				Map<String, Object> json = new HashMap<String, Object>();
				for (int j = 0; j < array.length; j++) {
					if ("isManager".equals(array[j])) {
						json.put(array[j], "否");
					} else {
						json.put(array[j], "");
					}
				}
				userJson.add(json);
			}
		} else {
			// Otherwise result lists space-separated row ids, and each row is rebuilt field by
			// field from its record block in data.
			List<String> resultList = new UtilString(result).split(" ");
			UtilString usData = new UtilString(data);

			String id = "";
			for (int i = 0; i < resultList.size(); i++) {
				id = resultList.get(i).toString();

				String bindDataRecord = usData.matchValue("_AWSSHEETMODIFYRECORD" + id + '{', "}AWSSHEETMODIFYRECORD" + id + "_");
				Map<String, Object> json = new HashMap<String, Object>();
				String key = "";
				String value = "";
				for (int j = 0; j < array.length; j++) {
					// A row whose block is blank gets defaults: rowId '0', '否' for isManager in
					// user mode, empty strings elsewhere.
					if (bindDataRecord.trim().length() == 0) {
						key = array[j];
						value = defaultValue.containsKey(key) ? defaultValue.get(key).toString() : "";
						json.put(key, value);
					} else {
						UtilString usRowData = new UtilString(bindDataRecord);
						key = array[j];
						value = usRowData.matchValue("_" + key + '{', '}' + key + "_");
						json.put(key, value);
					}
				}
				userJson.add(json);
			}
		}
		ResponseObject object = ResponseObject.newOkResponse();
		// The list is serialized and re-parsed so that data is a JSONArray in the response.
		object.put("data", JSONArray.parseArray(JSON.toJSONString(userJson)));
		return object.toString();
	}

	/**
	 * 保存人员信息
	 * 
	 * @param me
	 * @param companyId
	 * @param model
	 * @return
	 */
	public String saveUser(UserContext me, String companyId, VUserModel model) {
		ResponseObject response = ResponseObject.newOkResponse();
		// The uid must name an existing real account; otherwise the error message names the
		// rejected uid and nothing is written.
		if (model.getUID() == null || "".equals(model.getUID()) || UserCache.getModel(model.getUID()) == null) {
			response.err();
			response.msg(model.getUID() + "不是合法的AWS账户");
			return response.toString();
		}
		// An empty id selects insert; on a non-negative result the model is refreshed from the
		// cache and the response data carries the tree node JSON for the user under its virtual
		// department node.
		if (UtilString.isEmpty(model.getId())) {
			int r = VOrgDaoFactory.createUser().insert(model);
			if (r >= 0) {
				((VUserModelImpl) model).setModel(VUserCache.getModel(model.getId()));
				String parentNode = OrgTreeJsonUtil.getVUserJson(me, model, "AWS_NODE_VD_ID_" + model.getDeptId());
				response.put("data", JSONArray.parseObject(parentNode));
				response.msg("保存成功");
				return response.toString();
			}
			// A negative insert result becomes a generic error asking to check the log.
			response.err();
			response.msg("未知异常，请检查错误日志");
			return response.toString();
		}

		// A non-empty id updates the existing record and reports success.
		VOrgDaoFactory.createUser().update(model);
		response.msg("保存成功");
		return response.toString();
	}

	/**
	 * Replaces the five HTML-special characters with entities so a value is shown as text in
	 * element content or a quoted attribute; for example a<b's becomes a&lt;b&#39;s. Null is
	 * returned as null.
	 */
	private static String escapeHtml(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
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

	private static String escapeJs(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '\\': sb.append("\\\\"); break;
			case '\'': sb.append("\\'"); break;
			case '"': sb.append("\\\""); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '<': sb.append("\\u003C"); break;
			case '>': sb.append("\\u003E"); break;
			case '&': sb.append("\\u0026"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * 虚拟人员移动保存
	 * 
	 * @param me
	 * @param companyId
	 * @param userId
	 * @param targetId
	 * @param point
	 * @return
	 */
	public String saveUserMoveAction(UserContext me, String companyId, String userId, String targetId, String point) {
		ResponseObject response = ResponseObject.newOkResponse();
		VUserModel sourceVUserModel = VUserCache.getModel(userId);
		// targetId is looked up both as a virtual department and as a virtual user because the
		// drop target may be either; if neither is found the move is refused.
		VDeptModel targetVDeptModel = VDeptCache.getModel(targetId);
		VUserModel targetVUserModel = VUserCache.getModel(targetId);
		if (targetVDeptModel == null && targetVUserModel == null) {
			response.err();
			response.msg("目标不存在，请重新选择");
			return response.toString();
		}
		// For any point other than 'append' the target must be a virtual user; the sort receives
		// true only for 'above'.
		if (!point.equals("append")) {
			if (targetVUserModel == null) {
				response.err();
				response.msg("目标不存在，请重新选择");
				return response.toString();
			}
			// Within one department only the order changes; across departments the user is first
			// appended to the target's department by a recursive call and then ordered relative to
			// the target.
			if (sourceVUserModel.getDeptId().equals(targetVUserModel.getDeptId())) {
				TreeOrderUtil.sortVUser(sourceVUserModel, targetVUserModel, "above".equals(point));
			} else {
				saveUserMoveAction(me, companyId, userId, targetVUserModel.getDeptId(), "append");
				// The source model is re-read after the recursive append so the sort sees the new
				// department.
				sourceVUserModel = VUserCache.getModel(userId);
				TreeOrderUtil.sortVUser(sourceVUserModel, targetVUserModel, "above".equals(point));
			}
		} else {
			if (targetVDeptModel == null) {
				response.err();
				response.msg("目标部门不存在");
				return response.toString();
			}
			// The moved user gets one more than the highest order index in the target department
			// so it lands last; indexes 1, 4 and 2 give 5, and an empty department gives 1.
			int maxOrderIndex = 1;
			VUserModel m;
			List<VUserModel> h = VUserCache.getUserListOfDepartment(targetId);
			if (h != null && h.size() > 0) {
				for (int i = 0; i < h.size(); i++) {
					m = h.get(Integer.valueOf(i));
					if (m.getOrderIndex() >= maxOrderIndex)
						maxOrderIndex = m.getOrderIndex() + 1;
				}
			}

			// A model built from the cached user with the new department and index is saved
			// through saveUser, whose JSON result must report 'ok' or the move is answered with an
			// error.
			VUserModelImpl userModel = new VUserModelImpl();
			userModel.setModel(VUserCache.getModel(userId));
			userModel.setDeptId(targetId);
			userModel.setOrderIndex(maxOrderIndex);

			JSONObject json = JSONArray.parseObject(this.saveUser(me, companyId, userModel));
			if (!UtilJson.optString(json, "result").equals("ok")) {
				response.err();
				response.msg("移动用户[" + userModel.getUID() + "]时出现错误，请重试");
				return response.toString();
			}
		}

		// The virtual user cache is reloaded after every successful move so later reads see the
		// new department and order.
		VUserCache.getCache().reload(true);
		response.msg("成功移动");
		// when the target is a virtual user, log the department that user belongs to
		VDeptModel logDeptModel = targetVDeptModel != null ? targetVDeptModel : VDeptCache.getModel(targetVUserModel.getDeptId());
		String targetDeptName = logDeptModel == null ? "" : logDeptModel.getName();
		// The audit entry records the moved id and the target department name at WARN level; the
		// name is empty when the department cannot be found.
		HighSecurity.auditLog(me, "org", "移动虚拟人员", userId, "移动虚拟人员到：" + targetDeptName, Level.WARN);
		return response.toString();
	}

}
