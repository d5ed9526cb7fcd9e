/*
 * Builds the organization console's pages and the batch save for a user's extra department/role
 * assignments (user maps). One method fills a batch-registration form template with the names
 * behind the given user, role and department ids. Another parses a JSON array of records and
 * replaces any matching assignment before creating each one. Two more render the existing
 * assignments of one department or one role as HTML table rows and merge them into a page
 * template. All data comes from the ORG API or the org caches, and every page is produced by
 * HtmlPageTemplate.merge with a map of template variables.
 */
package com.evvalio.bpms.org.web;

import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.security.logging.model.Level;
import com.evvalio.bpms.commons.security.mgtgrade.util.GradeSecurityUtil;
import com.evvalio.bpms.org.cache.CompanyCache;
import com.evvalio.bpms.org.cache.DepartmentCache;
import com.evvalio.bpms.org.cache.RoleCache;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.cache.UserMapCache;
import com.evvalio.bpms.org.model.CompanyModel;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.RoleModel;
import com.evvalio.bpms.org.model.UserMapModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.org.util.SecurityUtil;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSAPIException;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.api.internal.ORGAPIImpl;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserMapBatchWeb extends OrgWeb {

	public UserMapBatchWeb(UserContext me) {
		super(me);
	}

	/**
	 * Builds the batch-registration form and fills it with the given ids and their display names.
	 * Any id that the ORG API does not resolve gets an empty name rather than an error, and the
	 * role name is shown as "category/name".
	 */
	public String getUserMapBatchRegPage(String batchType, String userId, String roleId, String departmentId) {
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		// This page takes its sid from getSIDFlag, while the list pages below use the raw session
		// id.
		macroLibraries.put("sid", super.getSIDFlag());
		macroLibraries.put("sessionId", this.getContext().getSessionId());
		macroLibraries.put("batchType", batchType);
		macroLibraries.put("userId", userId);
		macroLibraries.put("userName", com.evvalio.sdk.local.SDK.getORGAPI().getUser(userId) == null ? ""
				: com.evvalio.sdk.local.SDK.getORGAPI().getUser(userId).getUserName());
		macroLibraries.put("roleId", roleId);
		macroLibraries.put("roleName",
				com.evvalio.sdk.local.SDK.getORGAPI().getRoleById(roleId) == null ? ""
						: com.evvalio.sdk.local.SDK.getORGAPI().getRoleById(roleId).getCategoryName() + "/"
								+ com.evvalio.sdk.local.SDK.getORGAPI().getRoleById(roleId).getName());
		macroLibraries.put("departmentName",
				com.evvalio.sdk.local.SDK.getORGAPI().getDepartmentById(departmentId) == null ? ""
						: com.evvalio.sdk.local.SDK.getORGAPI().getDepartmentById(departmentId).getName());
		macroLibraries.put("departmentId", departmentId);
		return HtmlPageTemplate.merge("_bpm.platform", "console.m.org.usermap.patch.form.htm", macroLibraries);
	}

	/**
	 * Expects a JSON array of objects with userId, departmentId, roleId, isManager and ifShow. A
	 * null or empty string skips the loop and still returns the success message.
	 */
	public String batchSaveUserMap(String recordDatas) {

		ResponseObject response = ResponseObject.newOkResponse();
		if (UtilString.isNotEmpty(recordDatas)) {
			JSONArray recordDataArr = JSONArray.parseArray(recordDatas);
			for (int i = 0; i < recordDataArr.size(); i++) {
				JSONObject recordData = recordDataArr.getJSONObject(i);
				String userId = recordData.getString("userId");
				String departmentId = recordData.getString("departmentId");
				String roleId = recordData.getString("roleId");
				// Only the exact string "true" sets these flags, so a missing field, a JSON
				// boolean read back as something else, or "TRUE" all give false.
				boolean isManager = "true".equals(recordData.getString("isManager"));
				boolean ifShow = "true".equals(recordData.getString("ifShow"));

				// Deletes every existing map of this user that has the same department and role,
				// so saving the same pair again replaces the old map instead of adding a
				// duplicate.
				List<UserMapModel> userMaps = com.evvalio.sdk.local.SDK.getORGAPI().getUserMaps(userId);
				for (UserMapModel userMapModel : userMaps) {
					if (userMapModel.getDepartmentId().equals(departmentId)
							&& userMapModel.getRoleId().equals(roleId)) {
						com.evvalio.sdk.local.SDK.getORGAPI().removeUserMap(userMapModel.getId());
					}
				}
				// A failure stops the batch at once: records before it stay removed, created and
				// logged, and later records are not touched. For example, if record 2 of 3 throws,
				// record 1 is saved and the response carries record 2's error message.
				try {
					new ORGAPIImpl().createUserMap(userId, departmentId, roleId, null, isManager, ifShow, 0);
				} catch (AWSAPIException e) {
					response.err(e.getMessage());
					e.printStackTrace();
					return response.toString();
				}
				// Writes one WARN-level audit entry per saved record, holding the user id plus the
				// department and role ids.
				com.evvalio.bpms.commons.security.high.HighSecurity.auditLog(this.getContext(), "org",
						I18nRes.findValue("_bpm.platform", "兼任职位"), userId, I18nRes.findValue("_bpm.platform", "设置兼任部门")
								+ "：" + departmentId + "，" + I18nRes.findValue("_bpm.platform", "兼任角色") + "：" + roleId,
						Level.WARN);
			}
		}
		response.msg(I18nRes.findValue("_bpm.platform", "添加成功"));
		return response.toString();

	}
	
	/**
	 * Lists every user map of the department as table rows, numbered from 1. Rows get a selection
	 * checkbox only when the current user has write rights on that department.
	 */
	public String openDeptUserMap(String departmentId) {

		StringBuilder listHtml = new StringBuilder();
		boolean isDeptWriteMaster = GradeSecurityUtil.isDeptWriteMaster(departmentId, this.getContext().getUID());
		List<UserMapModel> userMapList = UserMapCache.getMapListOfDepartment(departmentId);
		for (int i = 0; i < userMapList.size(); i++) {
			UserMapModel model = userMapList.get(i);
			DepartmentModel departmentModel = DepartmentCache.getModel(model.getDepartmentId());
			listHtml.append("<tr>");
			listHtml.append("<td align='center'>" + (i + 1) + "</td>");
			if (isDeptWriteMaster) {
				// The checkbox carries the map id as its value and the user id in a userid
				// attribute, so the page can act on the selected maps.
				listHtml.append("<td  align='center'><input type=checkbox  group='all1' class='awsui-checkbox' name='chk_"
						+ (i + 1) + "' value =" + model.getId() + " userid = '" + model.getUID() + "' ></td>");
			}
			String companyName = "";
			String deptFullPath = "";
			// A map whose department or company is no longer cached still gets a row; the cell
			// shows a localized "does not exist" text followed by the stale id, so the row stays
			// visible and can be removed.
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
			String userName = "";
			// An unknown user leaves the name cell empty.
			UserModel user = UserCache.getModel(model.getUID());
			if (user != null) {
				userName = user.getUserName();
			}
			listHtml.append("<td >").append(userName).append("</td>");
			RoleModel roleModel = RoleCache.getModel(model.getRoleId());
			if (roleModel != null) {
				listHtml.append("<td >").append(roleModel.getCategoryName()).append("/").append(roleModel.getName())
						.append("</td>");
			} else {
				// A role missing from the cache is shown the same way as a missing department, as
				// a localized text plus the role id.
				listHtml.append("<td >").append(I18nRes.findValue("_bpm.platform", "兼职角色不存在") + "：").append(model.getRoleId())
						.append("</td>");
			}
			listHtml.append("<td>").append(model.isManager() ? I18nRes.findValue("_bpm.platform", "是") : I18nRes.findValue("_bpm.platform", "否")).append("</td>");
			listHtml.append("<td>").append(model.isShow() ? I18nRes.findValue("_bpm.platform", "是") : I18nRes.findValue("_bpm.platform", "否")).append("</td>");
			listHtml.append("</tr>");

		}
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("sid", this.getContext().getSessionId());
		macroLibraries.put("list", listHtml.toString());
		macroLibraries.put("departmentId", departmentId);
		// An empty string leaves the management controls visible; "none" hides them for users
		// without department write rights.
		macroLibraries.put("isManagerDisplay", isDeptWriteMaster ? "" : "none");
		return HtmlPageTemplate.merge("_bpm.platform", "console.m.org.dept.formmap.htm", macroLibraries);

	}

	
	
	/**
	 * Lists every user map of the role in the same row layout as the department page. The checkbox
	 * column and edit controls depend on the current user's rights over the role's category.
	 */
	public String openRoleUserMap(String roleId) {

		StringBuilder listHtml = new StringBuilder();
		List<UserMapModel> userMapList = UserMapCache.getMapListOfRole(roleId);
		// roleId must resolve in RoleCache, because its category name is read directly to decide
		// the access check.
		boolean hasRoleGroupManagerACSec = SecurityUtil.hasRoleGroupManagerACSec(this.getContext(),
				RoleCache.getModel(roleId).getCategoryName());

		for (int i = 0; i < userMapList.size(); i++) {
			UserMapModel model = userMapList.get(i);
			DepartmentModel departmentModel = DepartmentCache.getModel(model.getDepartmentId());
			listHtml.append("<tr>");
			listHtml.append("<td align='center'>" + (i + 1) + "</td>");
			if (hasRoleGroupManagerACSec) {
				listHtml.append("<td  align='center'><input type=checkbox  group='all1' class='awsui-checkbox' name='chk_"
						+ (i + 1) + "' value =" + model.getId() + " userid = '" + model.getUID() + "' ></td>");
			}
			String companyName = "";
			String deptFullPath = "";
			if (departmentModel != null) {
				CompanyModel cModel = CompanyCache.getModel(departmentModel.getCompanyId());
				if (cModel == null) {
					companyName = I18nRes.findValue("_bpm.platform", "兼职单位不存在") + "：" + departmentModel.getCompanyId();
				} else {
					companyName = cModel.getName();
				}
				deptFullPath = departmentModel.getPathNameOfCache();
			} else {
				// The same fallback as the department page: an uncached department shows the
				// localized text and its id instead of a path.
				deptFullPath = I18nRes.findValue("_bpm.platform", "兼职部门不存在") + "：" + model.getDepartmentId();

			}
			listHtml.append("<td >").append(companyName).append("</td>");
			listHtml.append("<td >").append(deptFullPath).append("</td>");
			String userName = "";
			UserModel user = UserCache.getModel(model.getUID());
			if (user != null) {
				userName = user.getUserName();
			}
			listHtml.append("<td >").append(userName).append("</td>");
			RoleModel roleModel = RoleCache.getModel(model.getRoleId());
			if (roleModel != null) {
				listHtml.append("<td >").append(roleModel.getCategoryName()).append("/").append(roleModel.getName())
						.append("</td>");
			} else {
				listHtml.append("<td >").append(I18nRes.findValue("_bpm.platform", "兼职角色不存在") + "：").append(model.getRoleId())
						.append("</td>");
			}
			listHtml.append("<td>").append(model.isManager() ? I18nRes.findValue("_bpm.platform", "是") : I18nRes.findValue("_bpm.platform", "否"))
					.append("</td>");
			listHtml.append("<td>").append(model.isShow() ? I18nRes.findValue("_bpm.platform", "是") : I18nRes.findValue("_bpm.platform", "否")).append("</td>");
			listHtml.append("</tr>");

		}
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("sid", this.getContext().getSessionId());
		macroLibraries.put("list", listHtml.toString());
		macroLibraries.put("roleId", roleId);
		// With no maps the row buffer stays empty, so this gives "block" and the template shows
		// its empty-list content; one row or more gives "none".
		macroLibraries.put("noContentDisplay", listHtml.toString().length() == 0 ? "block" : "none");
		// readonly and readonly_display are two forms of the same access result: a boolean flag,
		// and a CSS display value that hides edit controls when access is missing.
		macroLibraries.put("readonly", !hasRoleGroupManagerACSec);
		macroLibraries.put("readonly_display", hasRoleGroupManagerACSec ? "" : "none");
		return HtmlPageTemplate.merge("_bpm.platform", "console.m.org.role.formmap.htm", macroLibraries);

	}

}
