/*
 * Serves the department part of the organisation console: it renders department list, form, card,
 * batch-create, merge, move and role-reference pages, and it answers the related save, delete,
 * move, reorder and enable/disable actions. Page methods fill a macro map and merge it into a
 * named HTML template. Action methods return a ResponseObject serialised to a JSON string. Reads
 * go through DepartmentCache, CompanyCache, UserCache, UserMapCache and RoleCache. Writes go
 * through OrgDaoFactory or the SDK ORG API. The only shared state is the UserContext held by
 * OrgWeb, whose UID drives every GradeSecurityUtil permission check.
 */
package com.evvalio.bpms.org.web;

import com.evvalio.bpms.commons.htmlframework.AlertWindow;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.security.ac.AccessControlAPI;
import com.evvalio.bpms.commons.security.ac.cache.AccessControlCache;
import com.evvalio.bpms.commons.security.ac.model.AccessControlModel;
import com.evvalio.bpms.commons.security.ac.model.DepartmentACCM;
import com.evvalio.bpms.commons.security.high.HighSecurity;
import com.evvalio.bpms.commons.security.logging.model.Level;
import com.evvalio.bpms.commons.security.mgtgrade.util.GradeSecurityUtil;
import com.evvalio.bpms.commons.security.mgtgrade.web.GradeSecurityWeb;
import com.evvalio.bpms.org.cache.CompanyCache;
import com.evvalio.bpms.org.cache.DepartmentCache;
import com.evvalio.bpms.org.cache.RoleCache;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.cache.UserMapCache;
import com.evvalio.bpms.org.dao.OrgDaoFactory;
import com.evvalio.bpms.org.model.CompanyModel;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.RoleModel;
import com.evvalio.bpms.org.model.UserMapModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.org.model.impl.DepartmentModelImpl;
import com.evvalio.bpms.org.model.impl.UserModelImpl;
import com.evvalio.bpms.org.util.OrgTreeJsonUtil;
import com.evvalio.bpms.org.util.OrgUtil;
import com.evvalio.bpms.org.util.SecurityUtil;
import com.evvalio.bpms.org.util.TreeOrderUtil;
import com.evvalio.bpms.server.DispatcherRequest;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.Html;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.bpms.util.UtilQTip;
import com.evvalio.bpms.util.UtilSerialize;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSAPIException;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Method;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DepartmentWeb extends OrgWeb {
	/**
	 * Box type code for the department datasheet, the only type getDeptList renders. It is also
	 * passed to the list template as the "boxType" macro.
	 */
	static int BOX_TYPE_DATASHEET = 0;
	/**
	 * getDeptList returns a fixed "Not find this tab!" text for any box type other than
	 * BOX_TYPE_DATASHEET, including this one.
	 */
	static int BOX_TYPE_DATAVIEW = 1;

	/**
	 * Every super.getContext() call in this class returns this context, so all permission checks
	 * use its UID.
	 */
	public DepartmentWeb(UserContext me) {
		super(me);
	}

	private static String escapeJs(String value) {
		// Because the String argument binds to String.valueOf(Object), a null value becomes the
		// four-character text "null" rather than throwing.
		String s = String.valueOf(value);
		StringBuilder sb = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			if (c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>'
					|| c == '&' || c < 0x20 || c == 0x2028 || c == 0x2029) {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Builds the tree-node id path of a department, root first. Each step prepends the current
	 * node, then moves to its parent, and the loop ends when the cache has no model for the parent
	 * id. For C under B under A the result is
	 * "|AWS_NODE_OD_ID_A|AWS_NODE_OD_ID_B|AWS_NODE_OD_ID_C". An unknown id gives "".
	 */
	public static String getFullIdNav(String departmentId) {
		String fullId = "";
		DepartmentModel model = DepartmentCache.getModel(departmentId);
		while (model != null) {
			fullId = "|AWS_NODE_OD_ID_" + model.getId() + fullId;
			model = DepartmentCache.getModel(model.getParentDepartmentId());
		}
		return fullId;
	}

	/**
	 * An empty companyId falls back to the company of the logged-in user before the box type is
	 * checked.
	 */
	public String getDeptList(int boxType, String companyId, String parentId, String roleId) {
		if (UtilString.isEmpty(companyId)) {
			companyId = super.getContext().getCompanyModel().getId();
		}
		if (boxType == BOX_TYPE_DATASHEET) {
			return this.getDepartmentList(companyId, parentId, roleId);
		} else {
			return "Not find this tab!";
		}
	}

	/**
	 * Renders the department datasheet page for one company and parent department. It builds a
	 * breadcrumb (HTML name path and node-id path), computes the management flags, builds the
	 * company selector and toolbar button HTML, then merges everything into
	 * console.m.org.dept.list.htm.
	 */
	private String getDepartmentList(String companyId, String departmentId, String roleId) {
		boolean disableDeptBtn = false;
		boolean disableUserBtn = false;
		String uid = super.getContext().getUID();
		String departmentFullName = "";
		String departmentFullId = "";
		if (UtilString.isEmpty(companyId)) {
			departmentFullName = "";
			departmentFullId = "";
		} else {
			CompanyModel model = CompanyCache.getModel(companyId);
			if (model != null) {
				String fontColor = "";
				if (!UtilString.isEmpty(departmentId)) {
					DepartmentModel mod = DepartmentCache.getModel(departmentId);
					if (mod != null) {
						// The company link gets this style only when departmentId resolves to a
						// cached department. At the company root the link keeps the default style.
						fontColor = "style='color:#000;position:relative;top:1px'";
					}
				}
				// Only a super master gets the company name as a link. It calls openDirectory with
				// department '0', which reopens the company root.
				if (GradeSecurityUtil.isSuperMaster(uid)) {
					departmentFullName = "<a href='' " + fontColor
							+ " onclick=\"openDirectory(frmMain,0,'" + companyId
							+ "',0); return false;\">"
							+ I18nRes.findValue("_bpm.platform", model.getName())
							+ "</a>";
				} else {
					departmentFullName = model.getName();
				}
				// The node-id path starts at the company node. The department chain from
				// getFullIdNav is appended after it, giving for example
				// "AWS_NODE_OC_ID_c1|AWS_NODE_OD_ID_d1".
				departmentFullId = "AWS_NODE_OC_ID_" + companyId;
			}
		}
		if (!UtilString.isEmpty(departmentId)) {
			departmentFullName += "&nbsp;" + this.getFullNameNav(departmentId);
			departmentFullId += getFullIdNav(departmentId);
		}
		boolean isSuperMaster = false;
		boolean isCurrentComMaster = false;
		// Super and system masters get both flags at once. Any other user may manage the company
		// level only when the platform property createRootDeptPower is exactly "true".
		if (GradeSecurityUtil.isSuperMaster(super.getContext().getUID())
				|| GradeSecurityUtil.isSystemMaster(super.getContext()
				.getUID())) {
			isCurrentComMaster = true;
			isSuperMaster = true;
		} else {
			String createRootDeptPower = SDK.getAppAPI().getProperty(
					"_bpm.platform", "createRootDeptPower");
			if ("true".equals(createRootDeptPower)) {
				isCurrentComMaster = true;
			}
		}
		if (!UtilString.isEmpty(companyId)) {
			// For ordinary users, children of departmentId are kept only when
			// hasPermissionOfDepartment grants access to that child. Super, global and system
			// masters keep every child.
			List<DepartmentModel> deptList = DepartmentCache
					.getListOfParentDepartment(companyId, departmentId);
			Map<Integer, DepartmentModel> currentNode = new HashMap<Integer, DepartmentModel>();
			DepartmentModel model;
			if (deptList != null) {
				for (int i = 0; i < deptList.size(); i++) {
					model = deptList.get(i);
					if (model.getParentDepartmentId() == departmentId
							|| departmentId.equals(model
							.getParentDepartmentId())) {
						boolean isCurrentMaster = false;
						if (GradeSecurityUtil.isSuperMaster(uid)
								|| GradeSecurityUtil.isGlobalMaster(uid)
								|| GradeSecurityUtil.isSystemMaster(uid)) {
							isCurrentMaster = true;
						} else {
							isCurrentMaster = GradeSecurityUtil
									.hasPermissionOfDepartment(uid,
											model.getId(), true);
							if (isCurrentMaster == false) {
								continue;
							}
						}
						currentNode.put(currentNode.size(), model);
					}

				}
			}
			// Inside a real department (neither empty nor the root marker "0"), the company-level
			// flag is replaced by write rights on that department. A user granted root creation by
			// the property can therefore still lose it one level down.
			if (!UtilString.isEmpty(departmentId) && !"0".equals(departmentId)) {
				isCurrentComMaster = false;
				isCurrentComMaster = GradeSecurityUtil.isDeptWriteMaster(
						departmentId, uid);

			}
		}
		// This check runs after the department override so that a system master always ends with
		// both flags, whatever its rights on the current department.
		if (GradeSecurityUtil.isSystemMaster(uid)) {
			isCurrentComMaster = true;
			isSuperMaster = true;
		}
		// The department button is disabled without a company and for global masters.
		if (UtilString.isEmpty(companyId)
				|| GradeSecurityUtil.isGlobalMaster(uid)) {
			disableDeptBtn = true;
		}
		// The user button also needs a real department, because users cannot be added at the
		// company root ("0") or with no department.
		if (UtilString.isEmpty(companyId) || UtilString.isEmpty(departmentId)
				|| departmentId.equals("0")
				|| GradeSecurityUtil.isGlobalMaster(uid)) {
			disableUserBtn = true;
		}
		// The company selector reloads the list through the CONSOLE_M_ORG_DEPT_LIST command
		// whenever the choice changes.
		StringBuilder selectList = new StringBuilder("");
		selectList.append(I18nRes.findValue("_bpm.platform",
				I18nRes.findValue("_bpm.platform", "选择一个组织结构单元")));
		selectList
				.append("<select name='select_company'  class ='awsui-select' onchange=\"execMyCommand(frmMain,'CONSOLE_M_ORG_DEPT_LIST');return false;\">");
		// The uid "admin" sees every cached company, with the current one (or a placeholder option
		// when none is chosen) emitted first. Every other user sees only the company of their own
		// context.
		if (uid.equals("admin")) {
			if (UtilString.isEmpty(companyId)) {
				selectList.append("<option value=0>"
						+ I18nRes.findValue("_bpm.platform", "请选择") + "</option>");
			} else {
				selectList.append("<option value=").append(companyId)
						.append(">")
						.append(CompanyCache.getModel(companyId).getName())
						.append("</option>");
			}
			java.util.Iterator<CompanyModel> h = CompanyCache.getCache()
					.iterator();
			CompanyModel model;
			if (h != null) {
				while (h.hasNext()) {
					model = h.next();
					if (companyId != model.getId()) {
						selectList.append("<option value=")
								.append(model.getId()).append(" >")
								.append(model.getName())
								.append("</option>");
					}
				}
			}
		} else {
			if (UtilString.isEmpty(companyId)) {
				selectList
						.append("<option value=0>"
								+ I18nRes.findValue("_bpm.platform",
								I18nRes.findValue("_bpm.platform", "请选择"))
								+ "</option>");
			}
			selectList.append("<option value=")
					.append(super.getContext().getCompanyModel().getId())
					.append(">")
					.append(super.getContext().getCompanyModel().getName())
					.append("</option>");
		}
		selectList.append("</select>");
		// Every key below is a macro read by console.m.org.dept.list.htm. Booleans for the button
		// flags are passed as "true" or "false" strings, while the master flags are passed as
		// Boolean objects.
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("departmentFullName", departmentFullName);
		macroLibraries.put("departmentFullId", departmentFullId);
		macroLibraries.put("gridTitle", departmentFullName);
		macroLibraries.put("sid", super.getSIDFlag());
		macroLibraries.put("boxType", Integer.toString(BOX_TYPE_DATASHEET));
		macroLibraries.put("companyId", companyId);
		macroLibraries.put("selectList", selectList.toString());
		macroLibraries.put("parentId", departmentId);
		macroLibraries.put("parentRoleId", roleId);
		macroLibraries.put("disableDeptBtn", "" + disableDeptBtn);
		macroLibraries.put("disableUserBtn", "" + disableUserBtn);
		macroLibraries.put("page_title",
				I18nRes.findValue("_bpm.platform", "部门列表"));
		macroLibraries.put("sessionId", super.getContext().getSessionId());
		macroLibraries.put("isCurrentComMaster", isCurrentComMaster);
		macroLibraries.put("isSuperMaster", isSuperMaster);

		// CSS display value for the add button. Later rules may replace it with "none;" to hide
		// the button while keeping the rest of the toolbar.
		String addButtonDisplay = "inline-block;";
		macroLibraries
				.put("deleteBtn",
						"<span id=\"remove\" onClick=\"batchRemove();return false;\" type='button' class='awsui-btn awsui-btn-danger' style='display:none;margin-right:0px'>"
								+ I18nRes.findValue("_bpm.platform", "删除")
								+ "</span>");
		macroLibraries
				.put("disabledUserBtn",
						"\n"
								+ "        <span id=\"logOff\" onClick=\"btnDisabledUserHandle();return false;\" type='button' class='awsui-btn ' style='display:none;margin-right:0px ;'>"
								+ I18nRes.findValue("_bpm.platform", "注销")
								+ "</span>\n"
								+ "        <span id=\"activate\" onClick=\"btnUndisableUserHandle();return false;\" type='button' class='awsui-btn ' style='display:none;margin-right:0px;'>"
								+ I18nRes.findValue("_bpm.platform", "激活")
								+ "</span>\n");
		macroLibraries
				.put("selectBtn",
						"\n"
								+ " <span id=\"move\" onClick=\"moveFun();return false;\" type='button' class='awsui-btn ' style='display:none;margin-right:0px ;'>"
								+ I18nRes.findValue("_bpm.platform", "移动")
								+ "</span>\n"
								+ "        <span id=\"merge\" onClick=\"deptMerge();return false;\" type='button' class='awsui-btn ' style='display:none;margin-right:10px;'>"
								+ I18nRes.findValue("_bpm.platform", "合并")
								+ "</span>");
		macroLibraries.put("isSecUser", false);
		macroLibraries.put("isSysUser",
				GradeSecurityUtil.isSystemMaster(super.getContext().getUID()));
		macroLibraries.put("isAuditUser",
				GradeSecurityUtil.isAuditorMaster(super.getContext().getUID()));
		macroLibraries
				.put("unfreezeUserBtn",
						"<span id=\"unfreezeUser\" onClick=\"unfreezeUser();return false;\" type='button' class='awsui-btn' style='display:none;margin-right:0px'>"
								+ I18nRes.findValue("_bpm.platform", "解锁账户")
								+ "</span>");
		// The rules are exclusive. A security master loses add, delete, move and merge. At the
		// root, a user who is neither super nor system master loses add only when
		// createRootDeptPower is "false", so a missing property keeps the button visible. Inside a
		// department, missing write rights hide add.
		if (GradeSecurityUtil.isSecurityMaster(super.getContext().getUID())) {
			addButtonDisplay = "none;";
			macroLibraries.put("deleteBtn", "");
			macroLibraries.put("selectBtn", "");
			macroLibraries.put("isSecUser", true);
		} else if ("0".equals(departmentId)
				&& !GradeSecurityUtil.isSuperMaster(super.getContext().getUID())
				&& !GradeSecurityUtil.isSystemMaster(super.getContext().getUID())) {
			String createRootDeptPower = SDK.getAppAPI().getProperty(
					"_bpm.platform", "createRootDeptPower");
			if ("false".equals(createRootDeptPower)) {
				addButtonDisplay = "none;";
			}
		} else if (!"0".equals(departmentId)
				&& !GradeSecurityUtil.isDeptWriteMaster(departmentId, super
				.getContext().getUID())) {
			addButtonDisplay = "none;";
		}
		if (!HighSecurity.isON() && uid.equals("admin")) {
			macroLibraries
					.put("unfreezeUserBtn",
							"<span id=\"unfreezeUser\" onClick=\"unfreezeUser();return false;\" type='button' class='awsui-btn' style='display:none;margin-right:0px'>"
									+ I18nRes.findValue("_bpm.platform", "解锁账户")
									+ "</span>");
		}
		boolean is3PAuditor = false;
		// In high-security mode a third-party auditor gets a read-only toolbar: delete, move and
		// merge markup is cleared and the add button is hidden.
		if (HighSecurity.isON() && HighSecurity.is3PAuditor(uid)) {
			macroLibraries.put("deleteBtn", "");
			macroLibraries.put("selectBtn", "");
			is3PAuditor = true;
			addButtonDisplay = "none";
		}
		macroLibraries.put("is3PAuditor", is3PAuditor);
		macroLibraries.put("addButtonDisplay", addButtonDisplay);
		macroLibraries.put("resourceType", DepartmentACCM.resourceType);
		// Missing property defaults to false, meaning organisation identities are not treated as
		// managed by a third party.
		macroLibraries
				.put("orgIdentityManagedByThird",
						SDK.getAppAPI()
								.getPropertyBooleanValue(
										"_bpm.platform",
										"orgIdentityManagedByThird", false));

		return HtmlPageTemplate.merge("_bpm.platform",
				"console.m.org.dept.list.htm", macroLibraries);
	}

	/**
	 * Renders the department card shell. Ids are written as JavaScript variables through escapeJs.
	 * The card title is the "new" label when the department is not cached, otherwise its cached
	 * path name with single quotes turned into &#39; so the literal stays closed. The page is
	 * read-only for users who are neither department write masters nor system masters.
	 */
	public String getDeptCard(String companyId, String parentDepartmentId,
							  String departmentId) {
		DepartmentModel model = DepartmentCache.getModel(departmentId);
		StringBuilder js = new StringBuilder();
		js.append("var parentDepartmentId='" + escapeJs(parentDepartmentId) + "';\n");
		js.append("var departmentId='" + escapeJs(departmentId) + "';\n");
		js.append("var companyId='" + escapeJs(companyId) + "';\n");
		js.append("var sessionId='" + super.getContext().getSessionId() + "';\n");
		String masters = "";
		if (model == null) {
			js.append("var cardTitle='"
					+ I18nRes.findValue("_bpm.platform", "新增") + "';\n");
		} else {
			js.append("var cardTitle='"
					+ model.getPathNameOfCache().replaceAll("'", "&#39;")
					+ "';\n");
			masters = model.getAdministrators();
		}
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		// Lets the template show extended-organisation content only when that app is active.
		boolean isShowExtendorg = SDK.getAppAPI().isActive(
				"com.evvalio.apps.extendorg");
		macroLibraries.put("isShowExtendorg", isShowExtendorg);
		macroLibraries.put("js", js.toString());
		boolean isReadOnly = !GradeSecurityUtil.isDeptWriteMaster(departmentId,
				super.getContext().getUID())
				&& !GradeSecurityUtil.isSystemMaster(super.getContext().getUID());
		boolean orgIdentityManagedByThird = SDK.getAppAPI()
				.getPropertyBooleanValue("_bpm.platform",
						"orgIdentityManagedByThird", false);
		if (GradeSecurityUtil.isDeptWriteMaster(departmentId,
				super.getContext().getUID()) && orgIdentityManagedByThird) {
			isReadOnly = false;
		}
		macroLibraries.put("isReadOnly", isReadOnly);
		macroLibraries.put("sid", super.getSIDFlag());
		return HtmlPageTemplate.merge("_bpm.platform",
				"console.m.org.dept.formcard.create.page.htm", macroLibraries);
	}

	/**
	 * Opens the form with active 0, which shows no status banner.
	 */
	public String getDeptForm(String companyId, String parentDepartmentId,
							  String departmentId) {
		return getDeptForm(companyId, parentDepartmentId, departmentId, 0);
	}

	/**
	 * Renders the department edit form. A non-empty id other than "0" loads the cached department
	 * and sets openstyle "0" (edit). Otherwise a fresh DepartmentModelImpl supplies blank field
	 * values and openstyle is "1" (create). A missing company returns a not-found page before any
	 * markup is built.
	 */
	public String getDeptForm(String companyId, String parentDepartmentId,
							  String departmentId, int active) {
		CompanyModel companyModel = CompanyCache.getModel(companyId);
		if (companyModel == null) {
			String navMessage = "[companyId=" + companyId + "]";
			String windowMsg = I18nRes.findValue("_bpm.platform", "单位不存在");
			return AlertWindow.getNotFoundMessagePage(windowMsg, navMessage);
		}
		String openstyle = "";
		StringBuilder js = new StringBuilder();
		js.append("<script>\n");
		js.append(" function filterORG(){ var i=0;\n");
		js.append(" var newOption=0;\n");
		js.append(" var dataValueList = new Array(); \n");
		js.append(" var dataTitleList = new Array();\n");

		DepartmentModelImpl model = new DepartmentModelImpl();
		String departmentName;
		if (!UtilString.isEmpty(departmentId) && !departmentId.equals("0")) {
			openstyle = "0";
			model = (DepartmentModelImpl) DepartmentCache.getModel(departmentId);
			// The i18n attribute carries the department id as keyID, so name translations are
			// stored per department. New departments have no id yet and get the plain input.
			departmentName = "<input type='text' name='departmentName' i18n=\"{'appId':'_bpm.platform','metadataType':'DEPARTMENT_NAME_','keyID':'"
					+ model.getId()
					+ "'}\"  class ='txt'  maxlength=100 size=40 value='"
					+ model.getName().replaceAll("'", "&#39;") + "'>";
		} else {
			openstyle = "1";
			departmentName = "<input type='text' name='departmentName'  class ='txt'  maxlength=100 size=40 value='"
					+ model.getName().replaceAll("'", "&#39;") + "'>";
		}
		StringBuilder parentDepartment = new StringBuilder();
		DepartmentModel parentDeptModel = DepartmentCache
				.getModel(parentDepartmentId);
		// The parent is shown as "company//parent path". The hidden parentDepartmentId input
		// carries the parent's id, or "0" when the new department sits directly under the company.
		parentDepartment.append(I18nRes.findValue("_bpm.platform",
				companyModel.getName())).append("//");
		if (parentDeptModel != null) {
			parentDepartment.append(I18nRes.findValue("_bpm.platform",
					parentDeptModel.getPathNameOfCache()));
			parentDepartment
					.append("<input type='hidden' name='parentDepartmentId' value='");
			parentDepartment.append(parentDeptModel.getId()).append("'/>");
		} else {
			parentDepartment
					.append("<input type='hidden' name='parentDepartmentId' value='0'/>");
		}
		String departmentZone = "<input type='text' name='departmentZone'  class ='txt'  maxlength=50 size=20 value='"
				+ model.getZone() + "'>";
		String departmentNo = "<input type='text' name='departmentNo' class ='txt'  maxlength=50 size=20 value='"
				+ model.getNo() + "'>";

		String departmentType = "<input type='text' name='departmentType' id='departmentType'  class ='txt' value='"
				+ model.getType() + "'/>";
		String status = "";
		// active is 1 after a successful insert and 2 after a successful update. Any other value
		// shows no status text.
		if (active == 1) {
			status = "&nbsp;<font color=red>"
					+ I18nRes.findValue("_bpm.platform", "状态")
					+ "："
					+ I18nRes.findValue("_bpm.platform", "数据新增已经成功")
					+ "!</font>";
		} else if (active == 2) {
			status = "&nbsp;<font color=red>"
					+ I18nRes.findValue("_bpm.platform", "状态")
					+ "："
					+ I18nRes.findValue("_bpm.platform", "数据修改已经成功")
					+ "!</font>";
		}
		// When the work-calendar app is active, a combobox is rendered and its options come from
		// OrgUtil.getWorkcalendarJsonValue. Otherwise a grey notice replaces it and "datas" is an
		// empty JSON array, so the template always receives a parsable value.
		boolean isActive = SDK.getAppAPI().isActive(
				"com.evvalio.apps.addons.workcalendar");
		String workcanlendar = null;
		StringBuilder datas = new StringBuilder();
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		if (!UtilString.isEmpty(departmentId)) {
			macroLibraries.put("departmentId", departmentId);
			macroLibraries.put("departmentFullId",
					DepartmentCache.getFullID(departmentId));
			macroLibraries.put("departmentFullName",
					DepartmentCache.getFullName(departmentId));
		}
		if (isActive) {
			workcanlendar = "<input  id='workcanlendar' name='workcanlendar' class='awsui-combobox'>";
			macroLibraries.put("datas", OrgUtil.getWorkcalendarJsonValue());
		} else {
			workcanlendar = "<font color='#b3b3b3'>"
					+ I18nRes.findValue("_bpm.platform", "工作日历未安装")
					+ "，"
					+ I18nRes.findValue("_bpm.platform", "效率统计以24小时计算")
					+ "（"
					+ I18nRes.findValue("_bpm.platform", "不区分工作时间和节假日")
					+ "）</font>";
			macroLibraries.put("datas", "[]");
		}
		macroLibraries.put("defaultValue",
				model.getWorkCalendar() != null ? model.getWorkCalendar() : "");
		macroLibraries.put("workcanlendar", workcanlendar);
		macroLibraries.put("workcalendarAppDiv", isActive);
		macroLibraries.put("parentDepartmentId", parentDepartment.toString());
		macroLibraries.put("departmentName", departmentName);
		macroLibraries.put("departmentZone", departmentZone);
		macroLibraries.put("departmentType", departmentType);
		macroLibraries.put("departmentNo", departmentNo);
		macroLibraries.put("sid", super.getSIDFlag());
		macroLibraries.put("openstyle", openstyle);
		macroLibraries.put("departmentId", departmentId);
		// The third argument is true only when creating (openstyle "1"), so the extension
		// dictionary fields are built for a new record.
		macroLibraries.put(
				"orgExtendParams",
				OrgWeb.getDictData("department", super.getContext(),
						"1".equals(openstyle)));

		macroLibraries.put("companyId", companyId);
		macroLibraries
				.put("orgIdentityManagedByThird",
						SDK.getAppAPI()
								.getPropertyBooleanValue(
										"_bpm.platform",
										"orgIdentityManagedByThird", false));
		macroLibraries.put("page_title",
				I18nRes.findValue("_bpm.platform", "部门信息"));

		// initCommonProperties receives the model under the key "dept" so shared template
		// properties can read its fields.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("dept", model);
		super.initCommonProperties("dept", map, macroLibraries);
		return HtmlPageTemplate.merge("_bpm.platform",
				"console.m.org.dept.form.htm", macroLibraries);
	}

	/**
	 * Renders the batch-create grid that adds several departments under one company and,
	 * optionally, one parent department. The title names the company and, when the parent
	 * resolves, its path. The title is given both as a JavaScript variable and as a macro.
	 */
	public String getDepartmentBatchRegPage(String companyId,
											String departmentId) {
		String gridTitle = "";
		CompanyModel companyModel = CompanyCache.getModel(companyId);
		DepartmentModel deptModel = DepartmentCache.getModel(departmentId);
		if (companyModel == null) {
			String navMessage = "[companyId=" + companyId + "]";
			String windowMsg = I18nRes.findValue("_bpm.platform", "单位不存在");
			return AlertWindow.getNotFoundMessagePage(windowMsg, navMessage);
		}
		gridTitle = I18nRes.findValue("_bpm.platform", "单位") + ":"
				+ companyModel.getName();
		if (UtilString.isEmpty(departmentId) && deptModel == null) {
			String navMessage = "[departmentId=" + departmentId + "]";
			String windowMsg = I18nRes.findValue("_bpm.platform", "部门不存在");
			return AlertWindow.getNotFoundMessagePage(windowMsg, navMessage);
		}
		// The department part of the title is added only when the id resolves in the cache.
		if (!UtilString.isEmpty(departmentId) && deptModel != null) {
			gridTitle += ","
					+ I18nRes.findValue("_bpm.platform", "部门")
					+ ":"
					+ deptModel.getPathNameOfCache();
		}
		StringBuilder varTags = new StringBuilder();
		varTags.append("var command = '';\n");
		varTags.append("var companyId = '").append(escapeJs(companyId)).append("';\n");
		varTags.append("var departmentId = '").append(escapeJs(departmentId))
				.append("';\n");
		varTags.append("var gridTitle = '"
				+ I18nRes.findValue("_bpm.platform", "在")
				+ "[").append(gridTitle).append("]")
				.append(I18nRes.findValue("_bpm.platform", "下批量新增部门"))
				.append("';\n");

		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("sid", super.getSIDFlag());
		macroLibraries.put("sessionId", super.getContext().getSessionId());
		macroLibraries.put("varTags", varTags.toString());
		macroLibraries.put("gridTitle", I18nRes.findValue("_bpm.platform", "在")
				+ "[" + gridTitle
				+ "]"
				+ I18nRes.findValue("_bpm.platform", "下批量新增部门"));
		macroLibraries.put("page_title",
				I18nRes.findValue("_bpm.platform", "批量新增部门"));
		macroLibraries.put("imgFile", "public.department.gif");
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("dept", deptModel);
		super.initCommonProperties("dept", map, macroLibraries);
		macroLibraries.put("orgExtendParams",
				OrgWeb.getDictData("department", super.getContext(),
						true));

		return HtmlPageTemplate.merge("_bpm.platform",
				"console.m.org.dept.regform.create.page.htm", macroLibraries);
	}

	/**
	 * Renders the merge dialog listing the departments chosen in newDaparmentId. departmentId "0"
	 * is looked up first and then blanked, so the root counts as "no department" and the script
	 * variable becomes an empty string.
	 */
	public String getDepartmentMergePage(String companyId,
										 String departmentId, String newDaparmentId) {
		CompanyModel companyModel = CompanyCache.getModel(companyId);
		DepartmentModel deptModel = DepartmentCache.getModel(departmentId);
		if (departmentId.equals("0")) {
			departmentId = "";
		}
		if (companyModel == null) {
			String navMessage = "[companyId=" + companyId + "]";
			String windowMsg = I18nRes.findValue("_bpm.platform", "单位不存在");
			return AlertWindow.getNotFoundMessagePage(windowMsg, navMessage);
		}
		if (!UtilString.isEmpty(departmentId) && deptModel == null) {
			String navMessage = "[departmentId=" + departmentId + "]";
			String windowMsg = I18nRes.findValue("_bpm.platform", "部门不存在");
			return AlertWindow.getNotFoundMessagePage(windowMsg, navMessage);
		}
		// The formatted key string is split on single spaces, and each piece is looked up as a
		// department id.
		String selectedKeys = OrgUtil
				.formatSelectedKeys("DEPT", newDaparmentId);

		StringBuilder sbDeptList = new StringBuilder();
		String sp = "<br/>";
		UtilString usIdList = new UtilString(selectedKeys);
		List<String> vDeptList = usIdList.split(" ");
		String deptId = "";

		// Each department becomes a span whose tooltip is "company//path" and whose text is its
		// translated name, followed by <br/>. The separator after the last entry is cut off below.
		if (vDeptList != null && vDeptList.size() > 0) {
			for (int i = 0; i < vDeptList.size(); i++) {
				deptId = vDeptList.get(i).toString();
				DepartmentModel model = DepartmentCache.getModel(deptId);
				sbDeptList.append("<span title='");
				sbDeptList.append(companyModel.getName()).append("//");
				sbDeptList.append(Html.escape(model.getPathNameOfCache()));
				sbDeptList.append("'>").append(Html.escape(I18nRes.findValue("_bpm.platform", model.getName())));
				sbDeptList.append("</span>");
				sbDeptList.append(sp);
			}

			sbDeptList.setLength(sbDeptList.length() - sp.length());
		}
		// Hidden form field carrying the session id for the dialog's submit.
		String sid = "<input type=hidden name=sid value="
				+ super.getContext().getSessionId() + ">\n";
		StringBuilder varTags = new StringBuilder();
		varTags.append("var companyId = '").append(escapeJs(companyId)).append("';\n");
		varTags.append("var departmentId = '").append(escapeJs(departmentId))
				.append("';\n");
		varTags.append("var selectedKeys = '").append(escapeJs(selectedKeys))
				.append("';\n");

		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("sid", sid);
		macroLibraries.put("sessionId", super.getContext().getSessionId());
		macroLibraries.put("varTags", varTags.toString());
		macroLibraries.put("deptList", sbDeptList.toString());
		return HtmlPageTemplate.merge("_bpm.platform",
				"console.m.org.dept.mergeform.htm", macroLibraries);
	}

	/**
	 * Supplies the department picker for the sync tool in two modes. With a departmentId and a
	 * blank filter it returns only a JSON array of that department's direct children, for lazy
	 * tree loading. Otherwise it renders a full page whose tree has a DEPTROOT root, one node per
	 * company and each company's first-layer departments.
	 */
	public String getAllDepartments(UserContext me, String departmentId,
									String filter) {
		JSONArray departJson = new JSONArray();

		if (!UtilString.isEmpty(departmentId) && "".equals(filter.trim())) {
			List<DepartmentModel> deptList;
			DepartmentModel departmentModel;
			deptList = DepartmentCache.getSubDepartments(departmentId);
			if (deptList != null) {
				for (int i = 0; i < deptList.size(); i++) {
					departmentModel = deptList.get(i);
					JSONObject departmentJson = new JSONObject();
					departmentJson.put("name", departmentModel.getName());
					// Node ids use the AWS_DEPARTMENT_ and AWS_COMPANY_ prefixes, and pid links
					// each node to its parent. For example, a child of d1 gets pid
					// "AWS_DEPARTMENT_d1".
					departmentJson.put("id", "AWS_DEPARTMENT_" + departmentModel.getId());
					departmentJson.put("pid", "AWS_DEPARTMENT_" + departmentId);
					departmentJson.put("iconCls", ("treeNodeDepartment"));
					departmentJson.put("open", false);
					departJson.add(departmentJson);
				}

			}
			return departJson.toString();
		}
		CompanyModel companyModel;
		java.util.Iterator<CompanyModel> companyList = CompanyCache.getCache().iterator();
		JSONObject root = new JSONObject();
		root.put("name", I18nRes.findValue("_bpm.platform", "部门"));
		root.put("id", "DEPTROOT");
		root.put("iconCls", ("treeNodeOrgRoot"));
		root.put("open", false);
		departJson.add(root);
		boolean child = false;
		while (companyList.hasNext()) {
			child = true;
			companyModel = companyList.next();
			JSONObject companyJson = new JSONObject();
			companyJson.put("name", companyModel.getName());
			companyJson.put("id", "AWS_COMPANY_" + companyModel.getId());
			companyJson.put("pid", "DEPTROOT");
			companyJson.put("iconCls", ("treeNodeCompany"));
			companyJson.put("open", false);
			departJson.add(companyJson);
			List<DepartmentModel> rootDeptList;
			DepartmentModel departmentModel;
			rootDeptList = DepartmentCache.getDepartmentListOfLayer(1,
					companyModel.getId());
			if (rootDeptList != null) {
				for (int d = 0; d < rootDeptList.size(); d++) {
					departmentModel = rootDeptList.get(d);
					JSONObject departmentJson = new JSONObject();
					departmentJson.put("name", departmentModel.getName());
					departmentJson.put("id", "AWS_DEPARTMENT_" + departmentModel.getId());
					departmentJson.put("pid", "AWS_COMPANY_" + companyModel.getId());
					departmentJson.put("iconCls", ("treeNodeDepartment"));
					departmentJson.put("open", false);
					departJson.add(departmentJson);
				}
			}
		}
		// With no companies, an empty object is appended after the root so the array still holds a
		// second entry.
		if (!child) {
			JSONObject nullJson = new JSONObject();
			departJson.add(nullJson);
		}

		// 生成html
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("sid", me.getSessionId());
		macroLibraries.put("departments", departJson.toString());
		return HtmlPageTemplate.merge("_bpm.platform",
				"console.m.org.tools.sync.data.selectdept.htm", macroLibraries);
	}

	/**
	 * Builds one grid row map per department for the slice [start, min(start+limit, size)) of
	 * currentNodeList. With start 20, limit 20 and 30 departments, rows 20 to 29 are produced.
	 * Each row carries HTML for the name, actions, order arrows and secondary admins, plus plain
	 * fields for ids and child counts.
	 */
	public List<Map<String, Object>> getGridDataOfDept(String companyId,
													   List<DepartmentModel> currentNodeList, int start, int limit, boolean isParentManager) {
		String deptImg = "<span style='margin-right: 2px;'><i class='awsui-iconfont' style='font-size:15px;color:#555;cursor:pointer;'>&#59318;</i></span>";
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		StringBuilder name = new StringBuilder();
		StringBuilder operatecommand = new StringBuilder();
		StringBuilder secondaryadmin = new StringBuilder();

		StringBuilder orderby = new StringBuilder();

		StringBuilder extendinfo = new StringBuilder();

		StringBuilder uuid = new StringBuilder();
		DepartmentModel model;
		int rowNumber;
		int deptSize = currentNodeList.size();
		int size = limit + start < deptSize ? limit + start : deptSize;
		int nodeSubCount;

		rowNumber = 0;
		String uid = super.getContext().getUID();
		List<String> secAdminList = new ArrayList<String>();
		// In high-security mode the derivative security admins, stored as a space-separated
		// string, are hidden from the master column together with security1 and security2.
		if (HighSecurity.isON()) {
			secAdminList = Arrays.asList(HighSecurity.getSecModel()
					.getDerivativeSecAdmin().split(" "));
		}

		for (int i = start; i < size; i++) {
			model = currentNodeList.get(i);
			Map<String, String> masterList = GradeSecurityUtil
					.getMasterOfDepartment(model.getId(), true);
			StringBuilder masters = new StringBuilder();
			String otherSecondaryadmin = "";
			int secondaryadminNum = 0;
			// Masters are filtered in this order: hidden security accounts, then "admin", then
			// users whose name lookup returns "". An unnamed master is removed from the
			// department's stored administrator list as a side effect before being skipped, so
			// rendering this grid can change data.
			for (String masterID : masterList.keySet()) {
				boolean isShow = true;

				if (HighSecurity.isON()) {
					if (masterID.equals("security1")
							|| masterID.equals("security2")
							|| secAdminList.contains(masterID)) {
						isShow = false;
					}
				}

				if (isShow) {
					if (masterID.equals("admin")) {
						continue;
					}
					String name2 = SDK.getORGAPI().getUserNames(masterID);
					if (name2.equals("")) {
						String admins = model.getAdministrators();
						String administators = GradeSecurityUtil
								.removeGradeUser(admins, masterID);
						OrgDaoFactory.createDepartment().setAdministrators(
								model.getId(), administators);
						continue;
					}
					if (UtilString.isEmpty(masters)) {
						masters.append(
								"<div class='user-item'><span class='awsui-iconfont'>&#58939;</span>")
								.append(I18nRes.findValue("_bpm.platform", name2)).append("</div>");

					}

					// Collects every shown master's translated name, comma-separated. The trailing
					// comma is trimmed after the loop.
					otherSecondaryadmin += I18nRes.findValue("_bpm.platform", name2)
							+ ",";
					secondaryadminNum += 1;
				}
			}
			// rowNumber counts rows of this page from 1. It decides below whether a row gets the
			// up arrow (from row 2 on) and the down arrow (while below the full list size).
			rowNumber++;
			String nodeTitle = "";

			// The size of this list is shown after the name as "(n)" and also decides the hasChild
			// flag and the extendinfo flag.
			nodeSubCount = DepartmentCache.getParentDepartmentList(model.getId(),
					companyId).size();
			String img = "";
			String deptName = I18nRes.findValue("_bpm.platform", model.getName());
			if (nodeSubCount > 0) {
				nodeTitle = img + deptName + '(' + nodeSubCount + ")";
			} else {
				nodeTitle = img + deptName + "(0)";
			}

			// 是否有子级部门或者人员
			String hasChild = Html.escape(model.getName()) + "|false|0";// false表示无子级
			Iterator<UserModel> users = UserCache.getUserListOfDepartment(model.getId());
			if (users.hasNext() || nodeSubCount > 0) {
				hasChild = Html.escape(model.getName()) + "|true|" + nodeSubCount;// true表示有子级
			}
			// Parent column: "..." when there is no parent id, the parent's cached path when it
			// resolves, the company name for a first-layer department, and a red notice otherwise.
			String parentDepartment = "...";
			if (!UtilString.isEmpty(model.getParentDepartmentId())) {
				DepartmentModel tempModel = DepartmentCache.getModel(model
						.getParentDepartmentId());
				if (tempModel != null) {
					parentDepartment = tempModel.getPathNameOfCache();
				} else {
					if (model.getLayer() == 1) {
						parentDepartment = "<font>"
								+ CompanyCache.getModel(model.getCompanyId())
								.getName() + "</font>";
					} else {
						parentDepartment = "<font color=red>"
								+ I18nRes.findValue(
								"_bpm.platform",
								I18nRes.findValue("_bpm.platform",
										"上级部门已被删除")) + "</font>";
					}
				}
			}
			name = new StringBuilder();
			operatecommand = new StringBuilder();
			secondaryadmin = new StringBuilder();
			orderby = new StringBuilder();
			extendinfo = new StringBuilder();

			uuid = new StringBuilder();
			name.append(deptImg);

			name.append(
					"<a href='' style='position:relative;top:1px;' name='department' ")
					.append(" onclick=\"openDirectory(frmMain,'")
					.append(model.getId()).append("','")
					.append(model.getCompanyId()).append("','")
					.append(model.getId()).append(
					"','CONSOLE_M_ORG_DEPT_LIST'); return false;\">")
					.append(Html.escape(nodeTitle).replace(" ", "&nbsp;"))
					.append("</a>");

			// A department whose isValid() is false gets a red marker after its link.
			name.append(model.isValid() ? ""
					: ("<font color=red>["
					+ I18nRes.findValue("_bpm.platform",
					I18nRes.findValue("_bpm.platform", "已注销")) + "]</font>"));

			boolean isDeptWriteMaster = GradeSecurityUtil.isDeptWriteMaster(
					model.getId(), super.getContext().getUID());
			// Only super, global, system and security masters get the move-up and move-down
			// arrows. They send CONSOLE_M_ORG_DEPT_ARRORUP and CONSOLE_M_ORG_DEPT_ARRORDOWN
			// through moveLocaction.
			if (GradeSecurityUtil.isSuperMaster(uid)
					|| GradeSecurityUtil.isGlobalMaster(uid)
					|| GradeSecurityUtil.isSystemMaster(uid)
					|| GradeSecurityUtil.isSecurityMaster(uid)) {
				String buttonUp, buttonDown;
				buttonUp = "<a href=''   onClick=\"moveLocaction(frmMain,'"
						+ model.getId()
						+ "','"
						+ model.getCompanyId()
						+ "','CONSOLE_M_ORG_DEPT_ARRORUP');return false;\"><span "
						+ UtilQTip.getString(I18nRes.findValue(
						"_bpm.platform",
						I18nRes.findValue("_bpm.platform", "上移一个位置")))
						+ "><i class='awsui-iconfont' style='font-size:15px;font-weight: bold;color:#52c0aa;cursor:pointer;'>&#xe70f;</i></span></a>";
				buttonDown = "<a href=''  onClick=\"moveLocaction(frmMain,'"
						+ model.getId()
						+ "','"
						+ model.getCompanyId()
						+ "','CONSOLE_M_ORG_DEPT_ARRORDOWN');return false;\"><span "
						+ UtilQTip.getString(I18nRes.findValue(
						"_bpm.platform",
						I18nRes.findValue("_bpm.platform", "下移一个位置")))
						+ " ><i class='awsui-iconfont' style='font-size:15px;font-weight: bold;color:#52c0aa;cursor:pointer;'>&#xe707;</i></span></a>";
				orderby.append(rowNumber > 1 ? buttonUp : "").append(
						rowNumber < currentNodeList.size() ? buttonDown : "");
			}

			// The action icon means view by default and switches to edit for users with write
			// rights on this department.
			String detailBtnTitle = "详情";
			String detailBtnIcon = "&#xe72f;";
			if (isDeptWriteMaster) {
				detailBtnTitle = "修改";
				detailBtnIcon = "&#58934;";
			}

			operatecommand
					.append("<a href='' "
							+ Html.toHtmlJSEvent(
							"onclick",
							"execMyCommand2",
							new Object[]{"frmMain", model.getId(),
									model.getCompanyId(), model.getName()}) + ">");
			if (!GradeSecurityUtil.isSecurityMaster(super.getContext().getUID())) {
				operatecommand
						.append("<span"
								+ UtilQTip
								.getString(I18nRes
										.findValue(
												"_bpm.platform",
												I18nRes.findValue(
														"_bpm.platform",
														detailBtnTitle)))
								+ "><i class='awsui-iconfont' style='font-size:15px;color:#e69b43;cursor:pointer;'>"
								+ detailBtnIcon + "</i></span></a>");
			}

			// The role-reference button is added only when OrgUtil.isOrgDesignVersion is false for
			// the current request context.
			if (!OrgUtil.isOrgDesignVersion(DispatcherRequest.getContext())) {
				operatecommand.append("&nbsp;&nbsp;<a href='#' onclick=\"");
				operatecommand.append("viewRoleInfo('" + model.getId() + "')\">")
						.append("<span "
								+ UtilQTip.getString(I18nRes.findValue(
								"_bpm.platform", I18nRes.findValue(
										"_bpm.platform", "查看角色关联引用情况")))
								+ "><i class='awsui-iconfont' style='font-size:14px;color:#3383da;cursor:pointer;'>&#59032;</i></span></a>");
			}
			if (otherSecondaryadmin.length() > 0) {
				otherSecondaryadmin = otherSecondaryadmin.substring(0,
						otherSecondaryadmin.length() - 1);
			}

			// Write masters also get a link that opens the access-control editor for this
			// department. The icon colour and tooltip depend on whether any AccessControlCache
			// entry already exists for it.
			if (isDeptWriteMaster) {
				Iterator<AccessControlModel> ac = AccessControlCache
						.getACList(DepartmentACCM.resourceType, model.getId());
				boolean hasAc = ac.hasNext();

				secondaryadmin
						.append("&nbsp;&nbsp;<a href=''  onclick=\"openAc(frmMain,'")
						.append(model.getId())
						.append("','"
								+ DepartmentACCM.resourceType
								+ "');return false;\"><span "
								+ UtilQTip.getString(I18nRes.findValue(
								"_bpm.platform", hasAc ? "有二级管理员" : "设置二级管理员"))
								+ "><i class='awsui-iconfont' style='font-size:14px;color:"
								+ (hasAc ? "#E8574E" : "#f9a9a9")
								+ ";cursor:pointer;'>&#59212;</i></span></a>"
								+ "&nbsp;");
			}

			uuid.append("<span class='monospaced center' >" + model.getId()
					+ "</span>");

			// extendinfo reads "DEPT_id|name|flag". The flag is 1 only when the department has no
			// sub-entries, no direct users and no mapped users, and 0 otherwise, for example
			// "DEPT_d1|Sales|1". The final setLength drops the trailing pipe.
			extendinfo.append("DEPT_").append(model.getId()).append("|");
			extendinfo.append(model.getName()).append("|");

			boolean hasNodeUsers = UserCache
					.getUserListOfDepartment(model.getId()).hasNext();
			int nodeMapCount = UserMapCache.getMapListOfDepartment(model.getId())
					.size();
			if (nodeSubCount == 0 && hasNodeUsers == false && nodeMapCount == 0) {
				extendinfo.append("1").append("|");
			} else {
				extendinfo.append("0").append("|");
			}
			extendinfo.setLength(extendinfo.length() - 1);
			Map<String, Object> json = new HashMap<String, Object>();

			json.put("ID", "DEPT_" + model.getId());

			json.put("name", name.toString());
			json.put("namebase", model.getName());
			// The secondary-admin link is shown inside the action cell and is also returned on its
			// own under "secondaryadmin".
			json.put("operatecommand", operatecommand.toString()
					+ secondaryadmin.toString());
			json.put("secondaryadmin", secondaryadmin.toString());
			json.put("orderby", orderby.toString());
			json.put("orderindex", model.getOrderIndex());
			json.put("extendinfo", extendinfo.toString());
			json.put("uuid", uuid.toString());
			json.put("uuidCopy", model.getId());
			json.put("hasChild", hasChild);

			json.put("otherSecondaryadmin", otherSecondaryadmin);
			json.put("isDeptWriteMaster", isDeptWriteMaster);

			list.add(json);
		}
		return list;
	}

	/**
	 * Builds one page of mixed department and user rows under parentId. The page number is 1-based
	 * (0 is read as 1), and start is (page-1)*limit. Departments fill the page first and users
	 * fill the remainder. The returned map holds "data" (the rows) and "size" (the total used for
	 * paging).
	 */
	private HashMap getDeptAndUserJson(String companyId, String parentId,
									   int currentPage, int limit, String ifShowLogOffDept, String roleId) {
		boolean isShowDept = UtilString.isEmpty(roleId);
		boolean filterRole = !isShowDept;
		currentPage = currentPage == 0 ? 1 : currentPage;
		int start = (currentPage - 1) * limit;
		HashMap<String, Object> xmlList = new HashMap<String, Object>();

		String deptImg = "<span><i class='awsui-iconfont' style='font-size:15px;color:#555;cursor:pointer;'>&#59318;</i></span>";

		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> userlist = new ArrayList<Map<String, Object>>();
		List<DepartmentModel> currentNodeList = new ArrayList<DepartmentModel>();

		// In high-security mode a third-party auditor sees only the two fixed auditor accounts,
		// and the total is fixed at 2.
		if (HighSecurity.isON() && HighSecurity.is3PAuditor(super.getContext())) {

			List<UserModel> l = new ArrayList<UserModel>();
			UserModel auditModel1 = UserCache.getModel("auditor1");
			UserModel auditModel2 = UserCache.getModel("auditor2");
			l.add(auditModel1);
			l.add(auditModel2);
			for (UserModel model : l) {
				if (filterRole && roleId.equals(model.getRoleId())) {
					continue;
				}
				StringBuilder name = new StringBuilder();

				StringBuilder uuid = new StringBuilder();
				uuid.append("<span class='monospaced center' >"
						+ model.getUniqueId() + "</span>");
				name.append("<img src='../apps/_bpm.platform/img/model/online_moderator.gif' border=0>");
				name.append(Html.escape(
						SDK.getORGAPI().getUserAliasNames(model.getUID()))
						.replace(" ", "&nbsp;"));
				if (model.getCachePauseTime() > 0) {
					name.append("<font color=red>["
							+ I18nRes.findValue("_bpm.platform", "已冻结") + "]</font>");
				}
				Map<String, Object> obj = new HashMap<String, Object>();
				obj.put("uuidCopy", model.getUniqueId());
				obj.put("uid", model.getUID());
				obj.put("orderindex", model.getOrderIndex());
				obj.put("namebase", model.getUserNameI18N());
				obj.put("orderby", "");

				obj.put("ID", "USER_" + model.getUniqueId());
				obj.put("name", name.toString());
				obj.put("namebase", model.getUserName());
				obj.put("uid", model.getUID());
				obj.put("operatecommand", "");

				obj.put("secondaryadmin", "");

				obj.put("extendinfo", "");
				obj.put("uuid", uuid.toString());

				userlist.add(obj);
			}
			xmlList.put("data", userlist);
			xmlList.put("size", 2);
		} else {
			// Children of parentId are kept only when ifShowLogOffDept is not "false" or the
			// department is valid, and only when the user may see them. Any of the four master
			// kinds sees all of them.
			if (!UtilString.isEmpty(companyId)) {
				List<DepartmentModel> deptList = DepartmentCache
						.getListOfParentDepartment(companyId, parentId);
				String uid = super.getContext().getUID();
				int i;
				currentNodeList = new ArrayList<DepartmentModel>();
				if (deptList != null) {

					for (i = 0; i < deptList.size(); i++) {
						DepartmentModel model = deptList.get(i);

						if ("false".equals(ifShowLogOffDept)
								&& !model.isValid()) {
							continue;
						}

						boolean isCurrentMaster = false;
						if (GradeSecurityUtil.isSuperMaster(uid)
								|| GradeSecurityUtil.isSystemMaster(uid)
								|| GradeSecurityUtil.isSecurityMaster(uid)
								|| GradeSecurityUtil.isGlobalMaster(uid)) {
							isCurrentMaster = true;
						} else {
							isCurrentMaster = GradeSecurityUtil
									.hasPermissionOfDepartment(uid,
											model.getId(), true);
							if (isCurrentMaster == false) {
								continue;
							}
						}
						currentNodeList.add(model);
					}
				}
				// isCurrent tells whether the user may see users directly inside parentId. It is
				// always true at the root or with no parent.
				boolean isCurrent = true;
				if ((!UtilString.isEmpty(parentId) && !"0".equals(parentId))) {
					isCurrent = false;
					if (GradeSecurityUtil.isGlobalMaster(uid)
							|| GradeSecurityUtil.isSystemMaster(uid)
							|| GradeSecurityUtil.isSecurityMaster(uid)) {
						isCurrent = true;
					} else {
						isCurrent = GradeSecurityUtil
								.hasPermissionOfDepartment(uid, parentId, true);
					}
				}
				boolean isParentManager = false;
				if ("0".equals(parentId)) {
					if (GradeSecurityUtil.isSuperMaster(uid)
							|| GradeSecurityUtil.isGlobalMaster(uid)
							|| GradeSecurityUtil.isSystemMaster(uid)
							|| GradeSecurityUtil.isSecurityMaster(uid)) {
						isParentManager = true;
					}
				} else {
					if (GradeSecurityUtil.isDeptWriteMaster(parentId,
							super.getContext().getUID())) {
						isParentManager = true;
					}
				}
				// A role filter hides department rows, so the page then contains only users.
				list = isShowDept ? getGridDataOfDept(companyId, currentNodeList,
						start, limit, isParentManager) : new ArrayList<Map<String, Object>>();

				int deptSize = currentNodeList.size();

				// Users fill the slots the departments leave. With 5 departments and limit 20:
				// page 1 (start 0) asks for users from offset 0, limit 15. Page 2 (start 20) gives
				// userSize 35, userStart 15 and userLimit 20.
				if (deptSize < limit + start) {
					int userSize = (limit + start) - deptSize;
					int userStart = start > deptSize ? start - deptSize : 0;
					int userLimit = userSize - userStart;

					String departmentId = parentId;
					if (isCurrent && !UtilString.isEmpty(departmentId)
							&& !UtilString.isEmpty(companyId)) {
						// getUserJson appends user rows to userlist and receives xmlList, so it
						// can also write into the result map.
						UserWeb web = new UserWeb(super.getContext());
						web.getUserJson(xmlList, super.getContext(), companyId,
								departmentId, false, userlist, Integer.valueOf(
										userStart), Integer.valueOf(userLimit),
								ifShowLogOffDept, roleId);
					}
				}

			}
			// 查询部门内人员
			int userSize = UserCache.getUserListOfDepartment(parentId,
					super.getContext().getUID()).size();
			// When the people-list priority is "high", user rows come before department rows in
			// the returned data. Otherwise departments come first.
			if (OrgUtil.getOrgPeopleListPriority().equals("high")) {
				userlist.addAll(list);
				xmlList.put("data", userlist);
			} else {
				list.addAll(userlist);
				xmlList.put("data", list);
			}
			xmlList.put("size", currentNodeList.size() + userSize);
		}
		return xmlList;
	}

	/**
	 * 得到部门与用户数据列表的json
	 */
	public String getDeptListAndUserListJson(String companyId, String parentId,
											 int start, int limit, String ifShowLogOffDept, String roleId) {
		// The value the caller passes as start is forwarded as the 1-based page number, and
		// listToJson echoes it back as curPage.
		HashMap xmlList = getDeptAndUserJson(companyId, parentId, start, limit,
				ifShowLogOffDept, roleId);
		return listToJson(xmlList, start, limit);
	}

	/**
	 * 数据转换
	 */
	@SuppressWarnings("unchecked")
	private String listToJson(HashMap<String, Object> xmlList, int currentPage,
							  int limit) {
		// Wraps the rows as {"data":{"totalRecords":size,"curPage":page,"data":rows}} inside an OK
		// response.
		ResponseObject responseObject = ResponseObject.newOkResponse();
		List<Map<String, Object>> json = (List<Map<String, Object>>) xmlList
				.get("data");
		Map<String, Object> newJson = new HashMap<String, Object>();
		newJson.put("totalRecords", xmlList.get("size"));
		newJson.put("curPage", currentPage);
		newJson.put("data", json);
		responseObject.put("data", newJson);

		return responseObject.toString();
	}

	/**
	 * Moves the department one position up among its siblings through the department DAO and
	 * reports success.
	 */
	public String upIndex(int boxType, String companyId, String departmentId) {
		ResponseObject object = ResponseObject.newOkResponse();
		OrgDaoFactory.createDepartment().upIndex(companyId, departmentId);
		object.msg(I18nRes.findValue("_bpm.platform", "向上移动成功"));
		return object.toString();

	}

	/**
	 * Moves the department one position down among its siblings through the department DAO and
	 * reports success.
	 */
	public String downIndex(int boxType, String companyId, String departmentId) {
		ResponseObject object = ResponseObject.newOkResponse();
		OrgDaoFactory.createDepartment().downIndex(companyId, departmentId);
		object.msg(I18nRes.findValue("_bpm.platform", "向下移动成功"));
		return object.toString();

	}

	/**
	 * Saves a department whose basic fields are already bound to model. paramStr is JSON that adds
	 * the dates, Ext1..Ext5, the type and the closed state. An empty id inserts the department,
	 * grants management rights and returns the new tree node. Otherwise the department is updated.
	 * The response always carries the update time and the close time, or "" for the close time.
	 */
	public String saveDept(DepartmentModel model, String paramStr) {
		ResponseObject response = ResponseObject.newOkResponse();
		DepartmentModelImpl departmentModel = (DepartmentModelImpl) model;
		JSONObject param = UtilSerialize.parseObject(paramStr);
		if (param.containsKey("BeginDate")) {
			departmentModel.setBeginDate(UtilDate.parseTsFromDate(param
					.getString("BeginDate")));
		}
		if (param.containsKey("EndDate")) {
			departmentModel.setEndDate(UtilDate.parseTsFromDate(param
					.getString("EndDate")));
		}
		// Ext1..Ext5 are applied by calling setExt1..setExt5(String) through reflection.
		// getDeclaredMethod only finds methods declared on the runtime class itself. A lookup or
		// invoke failure is printed and that field is left as it was.
		for (int i = 1; i <= 5; i++) {
			if (param.containsKey("Ext" + i)) {
				try {
					Method m2 = departmentModel.getClass().getDeclaredMethod(
							"setExt" + i, String.class);
					m2.invoke(departmentModel, param.getString("Ext" + i));
				} catch (Exception e) {

					e.printStackTrace();
				}
			}
		}
		if (param.containsKey("departmentType")) {
			departmentModel.setType(param.getString("departmentType"));
		}

		boolean closed = false;
		if (UtilString.isEmpty(model.getId())) {
			OrgDaoFactory.createDepartment().insert(
					(DepartmentModelImpl) model);
			((DepartmentModelImpl) model).setModel(DepartmentCache
					.getModel(model.getId()));
			// Users other than super masters get grade security on the department they just
			// created, so they can keep managing it.
			if (!GradeSecurityUtil.isSuperMaster(super.getContext().getUID())) {
				new GradeSecurityWeb(super.getContext())
						.createDepartmentGardeSecurity(super.getContext()
								.getUID(), model.getId(), "false", "");
			}

			String pid = "";
			// Parent id "0" means the department sits directly under the company, so its tree node
			// hangs from the company node instead of a department node.
			if (model.getParentDepartmentId().equals("0")) {
				pid = "AWS_NODE_OC_ID_" + model.getCompanyId();
			} else {
				pid = "AWS_NODE_OD_ID_" + model.getParentDepartmentId();
			}

			// Every creator except the uid "admin" is appended as a MANAGER on the new
			// department's access-control resource.
			if (!super.getContext().getUID().equals("admin")) {
				AccessControlAPI.getInstance().appendACResource(model.getId(),
						DepartmentACCM.resourceType,
						DepartmentACCM.MANAGER.getType(),
						super.getContext().getUID(), "user");
			}

			String retVal = OrgTreeJsonUtil.getDepartmentJson(super.getContext(),
					model, SecurityUtil.isDeptMaster(super.getContext(),
							model.getId()), true, pid);
			response.msg(I18nRes.findValue("_bpm.platform", "保存成功"));
			response.put("data", JSONArray.parseObject(retVal));
		} else {
			// Closing records the close time only on the first close, so an existing close date is
			// kept. Reopening clears it. Inserts never set closed, so their closeDate is always
			// "".
			if (param.containsKey("Closed")) {
				closed = param.getBooleanValue("Closed");
				departmentModel.setClosed(closed);

				if (closed) {
					if (departmentModel.getCloseDate() == null) {
						departmentModel.setCloseDate(new Timestamp(System
								.currentTimeMillis()));
					}
				} else {
					departmentModel.setCloseDate(null);
				}
			}

			OrgDaoFactory.createDepartment().update(
					(DepartmentModelImpl) model);
			response.msg(I18nRes.findValue("_bpm.platform", "修改成功"));
		}
		response.put("updateDate", UtilDate.datetimeFormat(
				departmentModel.getUpdateDate(), "yyyy-MM-dd HH:mm"));
		if (closed) {
			response.put("closeDate", UtilDate.datetimeFormat(
					departmentModel.getCloseDate(), "yyyy-MM-dd HH:mm"));
		} else {
			response.put("closeDate", "");
		}
		return response.toString();
	}

	/**
	 * 删除部门。根据传过来的部门Id(可以选择多个)。
	 *
	 * @param departmentIds ，相邻两个ID用" "隔开。
	 */
	public String removeDept(int boxType, String companyId, String departmentIds) {
		// Each id is checked independently. Departments with sub-departments or users are refused
		// and collected into the error text, and the rest are removed. Removals already done are
		// not undone when another id fails. An SDK error aborts at once and returns only that
		// error.
		ResponseObject responseObject = ResponseObject.newOkResponse();
		departmentIds = OrgUtil.formatSelectedKeys("DEPT",
				departmentIds.trim());
		UtilString myStr = new UtilString(departmentIds);
		List<String> myArray = myStr.split(" ");
		int r = 0;
		String departmentId, msg = "";
		StringBuilder daoInfo = new StringBuilder();
		boolean error = false;
		StringBuilder errorInfo = new StringBuilder();
		for (int i = 0; i < myArray.size(); i++) {
			departmentId = myArray.get(i).toString();

			DepartmentModel model = DepartmentCache.getModel(departmentId);
			List<DepartmentModel> depts = DepartmentCache.getSubDepartments(model
					.getId());

			if (depts.size() > 0) {
				error = true;
				errorInfo.append(
						I18nRes.findValue("_bpm.platform", "部门") + "【")
						.append(model.getName())
						.append("】"
								+ I18nRes.findValue("_bpm.platform",
								"】已存在子部门不允许删除") + "<br/>");
			} else {
				java.util.Iterator<UserModel> users = UserCache
						.getUserListOfDepartment(model.getId());
				boolean hasUsers = false;
				if (users.hasNext()) {
					error = true;
					hasUsers = true;
					errorInfo.append(
							I18nRes.findValue("_bpm.platform", "部门") + "【")
							.append(model.getName())
							.append("】"
									+ I18nRes.findValue("_bpm.platform",
									"已存在人员不允许删除") + "<br/>");

				} else {
					// 在删除自己时候，如果删除了自己所有部门之后，需要修改自己部门的缓存值，之后才能在树中将他的图标至为子节点的图标
					if (depts.size() == 0 && !hasUsers
							&& model.isExistSubModelOfCache()) {
						DepartmentModelImpl delmodel = (DepartmentModelImpl) model;
						delmodel.setExistSubDepartmentOfCache(false);
						DepartmentCache.updateModel(delmodel);
					}
					try {
						SDK.getORGAPI().removeDepartment(departmentId);
					} catch (AWSAPIException e) {
						e.printStackTrace();
						msg = e.getMessage() + "!";
						responseObject.err(msg);
						return responseObject.toString();
					}
					// daoInfo lists each removed department as "[OID:id/name]".
					daoInfo.append("[OID:").append(model.getId()).append("/");
					daoInfo.append(model.getName()).append(']');
					// Once any earlier id was refused, later removals skip the parent-flag refresh
					// below.
					if (!error) {

						// When the removed department was the parent's last child and the parent
						// has no users, the parent's cached existSubDepartment flag is cleared so
						// the tree shows it as a leaf.
						String parentDeptId = model.getParentDepartmentId();
						if (!"0".equals(parentDeptId)) {

							List<DepartmentModel> currDepts = DepartmentCache
									.getSubDepartments(parentDeptId);
							java.util.Iterator<UserModel> userMo = UserCache
									.getUserListOfDepartment(parentDeptId);
							boolean hasUser = false;
							if (userMo.hasNext()) {
								hasUser = true;
							}

							if (currDepts.size() == 0 && !hasUser) {
								DepartmentModelImpl oldmodel = (DepartmentModelImpl) DepartmentCache
										.getModel(parentDeptId);
								oldmodel.setExistSubDepartmentOfCache(false);
								DepartmentCache.updateModel(oldmodel);

							}
						}

					}
				}
			}
		}
		// A refusal turns the whole response into an error carrying the collected messages, even
		// if other departments in the batch were removed.
		if (error) {
			responseObject.msg(msg + errorInfo.toString());
			responseObject.err();
			return responseObject.toString();
		}
		responseObject.msg(I18nRes.findValue("_bpm.platform", "删除成功"));

		return responseObject.toString();
	}

	/**
	 * 获取部门信息的路径列表
	 */
	public String getDepartmentFullNameNav(String companyId, String departmentId) {
		ResponseObject ro = ResponseObject.newOkResponse();
		String departmentFullName = "";
		if (UtilString.isEmpty(companyId) && UtilString.isEmpty(departmentId)) {
			ro.msg(departmentFullName);
			return ro.toString();
		}
		CompanyModel model = CompanyCache.getModel(companyId);

		if (GradeSecurityUtil.isSuperMaster(super.getContext().getUID())) {
			departmentFullName = I18nRes.findValue("_bpm.platform", "当前路径")
					+ "："
					+ "<a href='#' style='position:relative;top:1px;' onclick=\"openDirectory(frmMain,'0','"
					+ companyId + "','0'); return false;\">" + model.getName()
					+ "</a>";
		} else {
			departmentFullName = I18nRes.findValue("_bpm.platform", "当前路径")
					+ "：" + model.getName();
		}

		departmentFullName += this.getFullNameNav(departmentId);

		ro.msg(departmentFullName);
		return ro.toString();
	}

	/**
	 * Walks from the department up through its parents and prepends one "&gt;&nbsp;" segment per
	 * level, so the result reads root first. For example, A > B > C. A level becomes an
	 * openDirectory link only when the user is super master or has permission on that department,
	 * and otherwise shows as escaped text.
	 */
	public String getFullNameNav(String departmentId) {
		DepartmentModel model;
		String fullName = "";
		model = DepartmentCache.getModel(departmentId);

		while (model != null) {
			boolean isMaster = false;
			if (GradeSecurityUtil.isSuperMaster(super.getContext().getUID())) {
				isMaster = true;
			} else {
				isMaster = GradeSecurityUtil.hasPermissionOfDepartment(
						super.getContext().getUID(), model.getId(), true);
			}
			if (isMaster) {
				fullName = ("&gt;&nbsp;<a href='' style='position:relative;top:1px;'")
						+ (" onclick=\"openDirectory(frmMain,'"
						+ model.getId() + "','" + model.getCompanyId()
						+ "','" + model.getId() + "'); return false;\">"
						+ Html.escape(model.getName()) + "</a>" + fullName);
			} else {
				fullName = "&gt;&nbsp;"
						+ Html.escape(model.getName()) + fullName;
			}
			model = DepartmentCache.getModel(model.getParentDepartmentId());
		}

		return fullName;
	}

	/**
	 * Merges the departments in idList into newDeptId through the SDK. An API error becomes the
	 * error message of the response.
	 */
	public String saveDepartmentMergeAction(String companyId,
											String departmentId, String newDeptId, String idList) {
		ResponseObject response = ResponseObject.newOkResponse();
		try {
			SDK.getORGAPI().mergeDepartments(newDeptId, idList);
		} catch (AWSAPIException e) {
			e.printStackTrace();
			response.err(e.getMessage());
			return response.toString();
		}
		response.msg(I18nRes.findValue("_bpm.platform", "合并成功"));
		return response.toString();
	}

	/**
	 * Renders the move dialog for the departments in idList. It follows the same steps as the
	 * merge dialog: root "0" is blanked after lookup, the company and department are validated,
	 * and the selected departments are listed with path tooltips.
	 */
	public String getDepartmentMovePage(String companyId, String departmentId,
										String idList) {
		CompanyModel companyModel = CompanyCache.getModel(companyId);
		DepartmentModel deptModel = DepartmentCache.getModel(departmentId);
		if (departmentId.equals("0")) {
			departmentId = "";
		}
		if (companyModel == null) {
			String navMessage = "[companyId=" + companyId + "]";
			String windowMsg = I18nRes.findValue("_bpm.platform", "单位不存在");
			return AlertWindow.getNotFoundMessagePage(windowMsg, navMessage);
		}
		if (!UtilString.isEmpty(departmentId) && deptModel == null) {
			String navMessage = "[departmentId=" + departmentId + "]";
			String windowMsg = I18nRes.findValue("_bpm.platform", "部门不存在");
			return AlertWindow.getNotFoundMessagePage(windowMsg, navMessage);
		}

		String selectedKeys = OrgUtil
				.formatSelectedKeys("DEPT", idList);

		StringBuilder sbDeptList = new StringBuilder();
		String sp = "<br/>";
		UtilString usIdList = new UtilString(selectedKeys);
		List<String> vDeptList = usIdList.split(" ");
		String deptId = "";

		if (vDeptList != null && vDeptList.size() > 0) {
			DepartmentModel model;
			for (int i = 0; i < vDeptList.size(); i++) {
				deptId = vDeptList.get(i).toString();
				model = DepartmentCache.getModel(deptId);
				sbDeptList.append("<span title='");
				sbDeptList.append(companyModel.getName()).append("//");
				sbDeptList.append(Html.escape(model.getPathNameOfCache()));
				sbDeptList.append("'>").append(Html.escape(I18nRes.findValue("_bpm.platform", model.getName())));
				sbDeptList.append("</span>");
				sbDeptList.append(sp);
			}

			sbDeptList.setLength(sbDeptList.length() - sp.length());
		}
		String sid = "<input type=hidden name=sid value="
				+ super.getContext().getSessionId() + ">\n";
		StringBuilder varTags = new StringBuilder();
		varTags.append("var companyId = '").append(escapeJs(companyId)).append("';\n");
		varTags.append("var departmentId = '").append(escapeJs(departmentId))
				.append("';\n");
		varTags.append("var selectedKeys = '").append(escapeJs(selectedKeys))
				.append("';\n");

		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("sid", sid);

		macroLibraries.put("sessionId", super.getContext().getSessionId());

		macroLibraries.put("varTags", varTags.toString());
		macroLibraries.put("deptList", sbDeptList.toString());

		return HtmlPageTemplate.merge("_bpm.platform",
				"console.m.org.dept.moveform.htm", macroLibraries);
	}

	/**
	 * Moves each department in the space-separated departmentId relative to newTargetId. point
	 * "append" places it inside the target. Any other point places it beside the target, using
	 * "above" for before and anything else for after. Every call writes a WARN audit entry naming
	 * the target.
	 */
	public String saveDepartmentMoveAction(String companyId,
										   String departmentId, String newTargetId, String point) {
		UserContext me = super.getContext();
		ResponseObject response = ResponseObject.newOkResponse();
		CompanyModel targetCompanyModel = CompanyCache.getModel(companyId);
		DepartmentModel targetDeptModel = DepartmentCache.getModel(newTargetId);
		UtilString usIdList = new UtilString(departmentId);
		List<String> deptIdList = usIdList.split(" ");
		String deptId = "";
		if (deptIdList != null && deptIdList.size() > 0) {

			for (int i = 0; i < deptIdList.size(); i++) {
				deptId = deptIdList.get(i).toString();
				DepartmentModelImpl model = new DepartmentModelImpl();
				DepartmentModel tmpModel = DepartmentCache.getModel(deptId);
				model.setModel(tmpModel);
				// With a known company and no target department, the department is moved to the
				// top level of that company.
				if (targetCompanyModel != null
						&& (targetCompanyModel == null || targetDeptModel == null)) {
					if (targetDeptModel == null) {
						SDK.getORGAPI().moveDepartmentToCompany(deptId,
								companyId);
					}
				} else {

					// Reordering beside a sibling with the same parent and company is a pure sort.
					// Otherwise the department is first moved by a recursive "append" call, to the
					// company top level when the target's parent is "0" or under the target's
					// parent otherwise. It is then reloaded and sorted next to the target.
					if (!point.equals("append")) {
						if (targetDeptModel.getParentDepartmentId().equals(
								tmpModel.getParentDepartmentId())
								&& (targetDeptModel.getCompanyId().equals(
								tmpModel.getCompanyId()))) {
							TreeOrderUtil.sortDepartment(tmpModel,
									targetDeptModel, "above".equals(point));
						} else {
							if (targetDeptModel.getParentDepartmentId().equals(
									"0")) {
								saveDepartmentMoveAction(
										targetDeptModel.getCompanyId(),
										deptId, "", "append");
								// The model is reloaded because the recursive move changed its
								// parent and company, and sortDepartment must see the new
								// position.
								tmpModel = DepartmentCache
										.getModel(deptId);
								TreeOrderUtil.sortDepartment(tmpModel,
										targetDeptModel, "above".equals(point));
							} else {
								saveDepartmentMoveAction(companyId,
										deptId,
										targetDeptModel.getParentDepartmentId(),
										"append");
								tmpModel = DepartmentCache
										.getModel(deptId);
								TreeOrderUtil.sortDepartment(tmpModel,
										targetDeptModel, "above".equals(point));
							}
						}
					} else {
						SDK.getORGAPI().moveDepartmentToDepartment(deptId,
								newTargetId);
					}
				}
			}
		}
		response.msg(I18nRes.findValue("_bpm.platform", "移动部门成功"));
		// A null target department means the move went to a company, so the audit text names the
		// company instead.
		if (targetDeptModel == null) {
			HighSecurity.auditLog(me, "org",
					I18nRes.findValue("_bpm.platform", "移动部门"), departmentId,
					I18nRes.findValue("_bpm.platform", "移动部门到")
							+ "："
							+ targetCompanyModel.getName(),
					Level.WARN);
		} else {
			HighSecurity.auditLog(me, "org",
					I18nRes.findValue("_bpm.platform", "移动部门"), departmentId,
					I18nRes.findValue("_bpm.platform", "移动部门到")
							+ "："
							+ targetDeptModel.getName(),
					Level.WARN);
		}
		return response.toString();
	}

	/**
	 * 组织机构树结构中移动数据
	 */
	public String saveDepartmentTreeOrder(String companyId,
										  String sourceDeptId, String targetDeptId, String point) {
		// Drag-and-drop reorder within the tree: "above" places the source before the target, and
		// any other point places it after. The method always answers "1".
		DepartmentModel sourceDept = DepartmentCache.getModel(sourceDeptId);
		DepartmentModel targetDept = DepartmentCache.getModel(targetDeptId);
		TreeOrderUtil.sortDepartment(sourceDept, targetDept, "above"
				.equals(point));
		return "1";
	}

	/**
	 * Creates departments from batch-grid text. The row numbers sit between _AWSSHEETMODIFYCOUNT{
	 * and }AWSSHEETMODIFYCOUNT_, separated by spaces. Each row's fields sit between per-row and
	 * per-field markers. Rows are created in ascending row order under departmentId. The first
	 * failure stops the batch and reports how many rows were saved and how many failed.
	 */
	public String saveDepartmentBatchRegData(String companyId,
											 String departmentId, String data) {
		ResponseObject response = ResponseObject.newOkResponse();
		UtilString usData = new UtilString(data);
		String modifyRecordCountStr = "";
		try {
			// When the count marker cannot be matched, the exception leaves the string empty, no
			// rows are processed and the call still reports success.
			modifyRecordCountStr = usData.matchValue(
					"_AWSSHEETMODIFYCOUNT{", "}AWSSHEETMODIFYCOUNT_");
		} catch (Exception e) {
			modifyRecordCountStr = "";
		}
		String deptartmentName = "", departmentNo = "", departmentZone = "", departmentType = "";
		String extend1 = "";
		String extend2 = "";
		String extend3 = "";
		String extend4 = "";
		String extend5 = "";
		// 按行号排序修改记录
		String[] modifyRecordCounArr = UtilString.isEmpty(modifyRecordCountStr)
				? new String[0] : modifyRecordCountStr.split(" ");
		int modifyRecordCount = modifyRecordCounArr.length;
		Integer[] modifyRecordCounArry = new Integer[modifyRecordCount];
		for (int i = 0; i < modifyRecordCount; i++) {
			modifyRecordCounArry[i] = Integer.parseInt(modifyRecordCounArr[i]);
		}
		// Sorting the parsed numbers creates the rows in grid order whatever order the client
		// listed them in. For example, "3 1 2" is processed as 1, 2, 3.
		Arrays.sort(modifyRecordCounArry);
		int rowIndex, failureCount;
		for (int i = 0; i < modifyRecordCount; i++) {
			rowIndex = modifyRecordCounArry[i];
			// Row n's fields are read from the text between _AWSSHEETMODIFYRECORDn{ and
			// }AWSSHEETMODIFYRECORDn_, for example
			// _AWSSHEETMODIFYRECORD2{...}AWSSHEETMODIFYRECORD2_.
			String bindDataRecord = usData.matchValue(
					"_AWSSHEETMODIFYRECORD" + rowIndex + "{",
					"}AWSSHEETMODIFYRECORD" + rowIndex + "_");
			UtilString usRowData = new UtilString(bindDataRecord);
			deptartmentName = usRowData.matchValue("_departmentName{",
					"}departmentName_");
			departmentNo = usRowData.matchValue("_departmentNo{",
					"}departmentNo_");
			departmentZone = usRowData.matchValue("_departmentZone{",
					"}departmentZone_");
			departmentType = usRowData.matchValue("_departmentType{",
					"}departmentType_");
			extend1 = usRowData.matchValue("ext1{", "}ext1_");
			extend2 = usRowData.matchValue("ext2{", "}ext2_");
			extend3 = usRowData.matchValue("ext3{", "}ext3_");
			extend4 = usRowData.matchValue("ext4{", "}ext4_");
			extend5 = usRowData.matchValue("ext5{", "}ext5_");
			String newDeptId = null;
			try {
				newDeptId = SDK.getORGAPI().createDepartment(
						companyId,
						deptartmentName,
						departmentNo,
						departmentZone,
						departmentId,
						extend1,
						extend2,
						extend3,
						extend4,
						extend5,
						departmentType,
						null, null,
						null);
				// As in saveDept, creators other than "admin" become MANAGER of each new
				// department's access-control resource.
				if (!super.getContext().getUID().equals("admin")) {
					AccessControlAPI.getInstance().appendACResource(newDeptId,
							DepartmentACCM.resourceType,
							DepartmentACCM.MANAGER.getType(),
							super.getContext().getUID(), "user");
				}
			} catch (AWSAPIException e) {
				e.printStackTrace();
				response.err();
				// i rows were already created and stay created. With 5 rows and a failure at index
				// 2, the message reports 2 saved and 3 failed.
				failureCount = modifyRecordCount - i;
				response.msg(e.getMessage()
						+ "\n"
						+ I18nRes.findValue("_bpm.platform", "保存成功") + "[" + i + "]"
						+ I18nRes.findValue("_bpm.platform", "条记录") + "，"
						+ I18nRes.findValue("_bpm.platform", "保存失败") + "["
						+ failureCount + "]"
						+ I18nRes.findValue("_bpm.platform", "条记录"));
				return response.toString();
			}

			// Each created department also gets grade security for a creator who is not a super
			// master.
			if (!GradeSecurityUtil.isSuperMaster(super.getContext().getUID())) {
				new GradeSecurityWeb(super.getContext())
						.createDepartmentGardeSecurity(super.getContext()
								.getUID(), newDeptId, "false", "");
			}
		}
		response.msg(I18nRes.findValue("_bpm.platform", "保存成功"));
		return response.toString();
	}

	/**
	 * Renders one page of the distinct roles used by users of deptId and its sub-departments, 50
	 * roles per page. begin is 1-based and end is inclusive: page 3 gives begin 101 and end 150.
	 * An empty toPage means page 1, and values below 1 are raised to 1.
	 */
	public String viewRoleInfo(String deptId, String toPage, String filter) {
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("isLast", false);

		int page = !"".equals(toPage) ? Integer.parseInt(toPage) : 1;
		page = page < 1 ? 1 : page;
		int pagesize = 50;
		int begin = (page - 1) * pagesize + 1;
		int end = begin + pagesize - 1;

		List<String> roleList = new ArrayList<String>();
		// Collection stops as soon as the list holds more than end roles. That one extra role is
		// enough to tell whether a further page exists without walking the whole tree.
		findAndSetRoleList(deptId, roleList, end, filter);

		// Fewer roles than begin means the requested page is past the data, so the no-data block
		// is shown and the page is marked last.
		if (roleList.size() < begin) {
			macroLibraries.put("isLast", true);
			String html = "";
			html += ("<div class='awsui-message-page' style='height:50%'>");
			html += ("<div class='content'>");
			html += ("<span class='icon' message-type='no_content'></span>");
			html += ("<span class='title'>"
					+ I18nRes.findValue("_bpm.platform", "暂无数据") + "</span>");
			html += ("<span class='description'></span>");
			html += ("</div>");
			html += ("</div>");
			macroLibraries.put("noDataHtml", html);
			macroLibraries.put("html", "");
		} else {
			StringBuilder html = new StringBuilder();
			RoleModel roleModel;
			int size = roleList.size();
			for (int i = begin - 1; i < size; i++) {
				if (i < end) {
					roleModel = RoleCache.getCache().get(
							roleList.get(i));
					html.append("<tr><td align='center'>");
					html.append(i + 1).append("</td><td style='text-align:left'>");
					html.append(I18nRes.findValue("_bpm.platform", roleModel.getName())).append("</td></tr>");
				}
			}
			// Exactly end roles or fewer means no role exists beyond this page, so it is the last
			// one.
			if (roleList.size() <= end) {
				macroLibraries.put("isLast", true);
			}
			macroLibraries.put("html", html.toString());
			macroLibraries.put("noDataHtml", "");

		}
		String sid = "<input type=hidden name=sid value="
				+ super.getContext().getSessionId() + ">\n";
		macroLibraries.put("sid", sid);
		macroLibraries.put("pageNow", page);
		macroLibraries.put("deptId", deptId);
		macroLibraries
				.put("sessionId", super.getContext().getSessionId());

		return HtmlPageTemplate
				.merge("_bpm.platform",
						"console.m.org.dept.viewRoleInfo.htm",
						macroLibraries);
	}

	/**
	 * Ajax form of viewRoleInfo with the same 50-per-page arithmetic. It returns the table rows,
	 * the isLast flag and the page number in a JSON response, and prints role names without
	 * translation.
	 */
	public String viewRoleInfoAjax(String deptId, String toPage, String filter) {
		ResponseObject ro = ResponseObject.newOkResponse();
		int page = !"".equals(toPage) ? Integer.parseInt(toPage) : 1;
		page = page < 1 ? 1 : page;
		int pagesize = 50;
		int begin = (page - 1) * pagesize + 1;
		int end = begin + pagesize - 1;

		List<String> roleList = new ArrayList<String>();
		findAndSetRoleList(deptId, roleList, end, filter);

		if (roleList.size() < begin) {
			ro.put("isLast", true);
			ro.put("html", "<tr><td align='center'>"
					+ I18nRes.findValue("_bpm.platform", "暂无数据") + "</td></tr>");
		}

		StringBuilder html = new StringBuilder();
		RoleModel roleModel;
		int size = roleList.size();
		for (int i = begin - 1; i < size; i++) {
			if (i < end) {
				roleModel = RoleCache.getCache().get(roleList.get(i));
				html.append("<tr><td align='center'>");
				html.append(i + 1).append("</td><td style='text-align:left'>");
				html.append(roleModel.getName()).append("</td></tr>");
			}
		}
		if (roleList.size() <= end) {
			ro.put("isLast", true);
		}

		ro.put("html", html.toString());
		ro.put("pageNow", page);

		return ro.toString();
	}

	/**
	 * Collects distinct role ids, in first-seen order and depth first. It takes the roles of the
	 * department's open users, then those of users mapped into it from other departments, then
	 * recurses into each sub-department. A non-empty filter keeps only roles whose name contains
	 * it. Every level returns once the list holds more than end entries.
	 */
	public void findAndSetRoleList(String deptId, List<String> roleList,
								   int end, String filter) {
		// Checked on entry so that recursion into further sub-departments stops once an earlier
		// branch has filled the list past end.
		if (roleList.size() > end) {
			return;
		}

		UserCache.getCache();

		java.util.Iterator<UserModel> userList = UserCache
				.getUserListOfDepartment(deptId);
		// 取部门内用户-主体部门
		while (userList.hasNext()) {
			UserModel u = userList.next();
			if (!u.isClosed() && !roleList.contains(u.getRoleId())) {
				RoleModel roleModel = RoleCache.getCache().get(
						u.getRoleId());
				if (!"".equals(filter)) {
					if (roleModel.getName().indexOf(filter) > -1) {
						roleList.add(u.getRoleId());
					} else {
						continue;
					}

				} else {
					roleList.add(u.getRoleId());
				}

				if (roleList.size() > end) {
					return;
				}
			}
		}

		// 取部门内用户-兼职部门
		List<UserMapModel> usermaps = UserMapCache.getMapListOfDepartment(deptId);
		Iterator<UserMapModel> uits = usermaps.iterator();
		UserMapModel umm;
		UserModel u;
		while (uits.hasNext()) {
			umm = uits.next();
			// Mapped entries are used only when their user still exists in the cache and is not
			// closed.
			u = UserCache.getModel(umm.getUID());
			if (u != null && !u.isClosed()
					&& !roleList.contains(umm.getRoleId())) {
				RoleModel roleModel = RoleCache.getCache().get(
						umm.getRoleId());
				if (!"".equals(filter)) {
					if (roleModel.getName().indexOf(filter) > -1) {
						roleList.add(umm.getRoleId());
					} else {
						continue;
					}
				} else {
					roleList.add(umm.getRoleId());
				}

				if (roleList.size() > end) {
					return;
				}
			}
		}

		// 循环处理子部门
		List<DepartmentModel> depts = DepartmentCache
				.getSubDepartments(deptId);
		if (depts != null && depts.size() > 0) {
			for (DepartmentModel d : depts) {
				findAndSetRoleList(d.getId(), roleList, end, filter);
			}
		}
	}

	/**
	 * Closes (isDisable true) or reactivates every department in the selected-key string through
	 * the DAO, one by one. It then writes one INFO audit entry holding the whole key string.
	 */
	public String disableAccount(UserContext me, String companyId,
								 String departmentIds, boolean isDisable) {
		ResponseObject responseObject = ResponseObject.newOkResponse();
		departmentIds = OrgUtil.formatSelectedKeys("DEPT",
				departmentIds);
		List<String> list = new UtilString(departmentIds)
				.split(" ");
		String departmentId;
		if (isDisable) {
			for (int i = 0; i < list.size(); i++) {
				departmentId = list.get(i).toString();

				OrgDaoFactory.createDepartment().closeDepartment(departmentId);
			}
		} else {
			for (int i = 0; i < list.size(); i++) {
				departmentId = list.get(i).toString();
				OrgDaoFactory.createDepartment().activeDepartment(departmentId);
			}
		}
		responseObject.msg(isDisable ? I18nRes.findValue("_bpm.platform",
				"注销部门成功") : I18nRes.findValue("_bpm.platform", "当前部门已经成功激活"));

		HighSecurity.auditLog(super.getContext(), "org",
				isDisable ? I18nRes.findValue("_bpm.platform", "注销部门")
						: I18nRes.findValue("_bpm.platform", "激活部门"),
				departmentIds,
				isDisable ? I18nRes.findValue("_bpm.platform", "注销部门")
						: I18nRes.findValue("_bpm.platform", "激活部门"),
				Level.INFO);
		return responseObject.toString();
	}

	/**
	 * Stores new sort positions from a JSON array such as [{"id":"DEPT_d1","orderIndex":"3"}]. A
	 * DEPT_ prefix addresses a department by id and a USER_ prefix addresses a user by unique id.
	 * Other prefixes and ids missing from the cache are ignored.
	 */
	public String orgSaveOrderIndex(String departmentIndexArr) {
		JSONArray jsonNavArr = JSONArray.parseArray(departmentIndexArr);
		for (int i = 0; i < jsonNavArr.size(); i++) {
			JSONObject navObj = jsonNavArr.getJSONObject(i);
			String tid = navObj.getString("id");
			// orderIndex must be an integer string. A bad value throws here and stops the loop,
			// and the entries already updated stay saved.
			int orderIndex = Integer.parseInt(navObj.getString("orderIndex"));
			if (tid.startsWith("DEPT_")) {
				DepartmentModelImpl model = (DepartmentModelImpl) DepartmentCache
						.getModel(tid.substring("DEPT_".length()));
				if (model != null) {
					model.setOrderIndex(orderIndex);
					OrgDaoFactory.createDepartment().update(model);
				}
			} else if (tid.startsWith("USER_")) {
				UserModelImpl model = (UserModelImpl) UserCache
						.getModelOfUniqueId(tid.substring("USER_".length()));
				if (model != null) {
					model.setOrderIndex(orderIndex);
					OrgDaoFactory.createUser().update(model);
				}
			}
		}

		return ResponseObject.newOkResponse().msg("操作成功").toString();
	}

}
