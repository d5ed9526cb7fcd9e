/*
 * Serves the organization-management console: it renders the portal home page and the company
 * list, tree, card and form pages, answers the lazy tree's node requests as JSON, and carries out
 * company save, delete, reorder and batch second-level-administrator changes. The browser first
 * loads getOrganizationPortal, which seeds the root nodes. Each node it expands comes back through
 * getOrganizationTreeJsonData with a requestType that picks the branch. The company list page is
 * chosen through getCompanyList(int), and its rows are then fetched page by page from
 * getCompanyJson. No state is kept between calls apart from the user context held by OrgWeb: reads
 * come from the org caches, writes go through the DAO factories, and every visibility decision is
 * made per call from GradeSecurityUtil and SecurityUtil.
 */
package com.evvalio.bpms.org.web;

import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.plugin.profile.ACPluginProfile;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.security.ac.ACProfileManager;
import com.evvalio.bpms.commons.security.ac.AccessControlAPI;
import com.evvalio.bpms.commons.security.ac.cache.AccessControlCache;
import com.evvalio.bpms.commons.security.ac.dao.AccessControlDaoFactory;
import com.evvalio.bpms.commons.security.ac.model.AccessControlModel;
import com.evvalio.bpms.commons.security.ac.model.CompanyACCM;
import com.evvalio.bpms.commons.security.basic.cache.PermissionCache;
import com.evvalio.bpms.commons.security.basic.model.PermissionModel;
import com.evvalio.bpms.commons.security.high.HighSecurity;
import com.evvalio.bpms.commons.security.mgtgrade.util.GradeSecurityUtil;
import com.evvalio.bpms.org.cache.CompanyCache;
import com.evvalio.bpms.org.cache.DepartmentCache;
import com.evvalio.bpms.org.cache.DepartmentRoleCache;
import com.evvalio.bpms.org.cache.RoleCache;
import com.evvalio.bpms.org.cache.TeamCache;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.cache.UserMapCache;
import com.evvalio.bpms.org.cache.VCompanyCache;
import com.evvalio.bpms.org.cache.VDeptCache;
import com.evvalio.bpms.org.cache.VUserCache;
import com.evvalio.bpms.org.cache.version.UserDesignCache;
import com.evvalio.bpms.org.dao.OrgDaoFactory;
import com.evvalio.bpms.org.model.CompanyModel;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.DepartmentRoleModel;
import com.evvalio.bpms.org.model.RoleModel;
import com.evvalio.bpms.org.model.TeamModel;
import com.evvalio.bpms.org.model.UserMapModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.org.model.VDeptModel;
import com.evvalio.bpms.org.model.VUnitModel;
import com.evvalio.bpms.org.model.VUserModel;
import com.evvalio.bpms.org.model.VersionModel;
import com.evvalio.bpms.org.model.impl.CompanyModelImpl;
import com.evvalio.bpms.org.model.impl.DepartmentModelImpl;
import com.evvalio.bpms.org.model.impl.RoleModelImpl;
import com.evvalio.bpms.org.model.impl.UserMapModelImpl;
import com.evvalio.bpms.org.model.impl.UserModelImpl;
import com.evvalio.bpms.org.util.ACUtil;
import com.evvalio.bpms.org.util.OrgTreeJsonUtil;
import com.evvalio.bpms.org.util.OrgUtil;
import com.evvalio.bpms.org.util.SecurityUtil;
import com.evvalio.bpms.org.util.TreeOrderUtil;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.conf.portal.AWSPortalConf;
import com.evvalio.bpms.util.Html;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.bpms.util.UtilQTip;
import com.evvalio.bpms.util.UtilSerialize;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.ExceptionUtil;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.AppAPI;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Inherits the user context and page helpers (getContext, getSIDFlag, initCommonProperties,
 * getDictData) from OrgWeb, and every method reads the current user from that context.
 */
public class CompanyWeb extends OrgWeb {
	/**
	 * Box-type codes for the company list tab: getCompanyList(int) renders a page only for the
	 * datasheet (0) and datatree (2) codes, and any other value gets an error response.
	 */
	static int BOX_TYPE_DATASHEET = 0;
	static int BOX_TYPE_DATAVIEW = 1;
	static int BOX_TYPE_DATATREE = 2;

	/**
	 * The context passed here is the one getContext() returns in every method below, so all
	 * permission checks are made for this user.
	 */
	public CompanyWeb(UserContext userContext) {
		super(userContext);
	}

	/**
	 * 获取 部门组织的 主门户
	 * 
	 * @param me
	 * @return
	 */
	public String getOrganizationPortal(UserContext me) {
		// Hidden form field that carries the session id into the page template, where it is
		// exposed as the "sid" macro.
		String sid = "<input type=hidden name=sid value=" + me.getSessionId() + ">\n";
		// 当版本控制开启的时候才区分版本
		boolean organizationServiceVersionControl = SDK.getAppAPI().getPropertyBooleanValue("_bpm.platform",
				"OrganizationServiceVersionControl", false);
		// The design/release distinction applies only while the platform's version-control
		// property is on; with it off, the page always acts as if the release version were shown.
		boolean isDesign = organizationServiceVersionControl ? UserCache.isDesignVersion() : false;
		StringBuilder orgList = new StringBuilder();
		// Builds a JavaScript array literal of root tree nodes (unquoted keys, single-quoted
		// values), not strict JSON; each entry ends in a comma that is trimmed afterwards.
		orgList.append("[");
		// System masters and auditor masters get no role root node; everyone else sees it first.
		if (!GradeSecurityUtil.isSystemMaster(me.getUID()) && !GradeSecurityUtil.isAuditorMaster(me.getUID())) { // 系统管理员和审计管理员不显示岗位角色
			orgList.append("{id:'AWS_NODE_RT_ID_Role',type:'RoleRoot',name:'"
					+ I18nRes.findValue("_bpm.platform", "岗位角色") + "',open:false,iconFont:{code:'&#59208;',color:'rgb(230, 155, 67)'}},");
		}

		// Security masters and auditor masters get neither the team root nor the
		// virtual-organization root.
		if (!GradeSecurityUtil.isSecurityMaster(me.getUID()) && !GradeSecurityUtil.isAuditorMaster(me.getUID())) { // 安全保密管理员和审计管理员【不能插入】
			orgList.append("{id:'AWS_NODE_RT_ID_Team', type:'TeamRoot',open:false,name:'"
					+ I18nRes.findValue("_bpm.platform", "团队群组") + "',iconFont:{code:'&#59208;',color:'rgb(230, 155, 67)'}},");

			// 设计版本下不显示虚拟组织
			if (!isDesign) {
				// 虚拟组织
				orgList.append("{id:'AWS_NODE_VRT_ID_VOrg',open:false, type:'VOrgRoot',name:'"
						+ I18nRes.findValue("_bpm.platform", "虚拟组织") + "',iconFont:{code:'&#59208;',color:'rgb(230, 155, 67)'}},");
			}

		}
		// A length above 1 means at least one node was appended after "[", so the trailing comma
		// is removed; with no nodes the result is "[]" (for example, an auditor master gets none
		// of the three roots).
		if (orgList.length() > 1) {
			orgList.deleteCharAt(orgList.length() - 1);
		}
		orgList.append("]");
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("sid", sid);
		macroLibraries.put("sessionId", me.getSessionId());
		macroLibraries.put("orgList", orgList.toString());
		// Left empty because the page loads its tree lazily through getOrganizationTreeJsonData.
		macroLibraries.put("orgNavTreeData", "");
		DepartmentModel dModel = me.getDepartmentModel();
		// The user counts as a master if they manage their own company; otherwise grade security
		// decides whether they have permission on their own department.
		boolean isMaster = false;
		if (SecurityUtil.isCompanyManager(me, me.getCompanyModel().getId()))
			isMaster = true;
		else {
			isMaster = GradeSecurityUtil.hasPermissionOfDepartment(me.getUID(), dModel.getId(), true);
		}
		String homeURL = "";
		String departmentFullId = "";
		// Masters start on the department list at the company's top level (parentId 0, boxType 0),
		// with the company node preselected by its id prefixed with AWS_NODE_OC_ID_; everyone else
		// gets a message box asking them to pick a department they can manage.
		if (isMaster) {
			homeURL = new StringBuilder().append("./w?sid=").append(me.getSessionId())
					.append("&cmd=CONSOLE_M_ORG_DEPT_LIST&boxType=0&companyId=").append(me.getCompanyModel().getId())
					.append("&parentId=").append("0").toString();
			departmentFullId = "AWS_NODE_OC_ID_" + me.getCompanyModel().getId();
		} else {
			homeURL = "./w?sid=" + me.getSessionId()
					+ "&cmd=CONSOLE_M_ORG_SHOW_MESSAGEBOX&title=提示&info=请选择您可以管理的部门！";
		}
		// The full id chain of the user's department, which the page can use to expand the path
		// down to it.
		macroLibraries.put("userDepartmentIds", DepartmentCache.getFullID(dModel.getId()));
		macroLibraries.put("homeURL", homeURL);
		macroLibraries.put("companyId", dModel.getCompanyId());
		macroLibraries.put("departmentFullId", departmentFullId);
		macroLibraries.put("departmentId", String.valueOf(me.getDepartmentModel().getId()));
		// Passed as the string "true" or "false", and true for super masters and security masters
		// only.
		macroLibraries.put("isAdmin",
				String.valueOf(GradeSecurityUtil.isSuperMaster(me.getUID()) || GradeSecurityUtil.isSecurityMaster(me.getUID())));
		macroLibraries.put("isSecUser", GradeSecurityUtil.isSecurityMaster(me.getUID()));
		// Dragging needs both the org.tree.draggable portal setting and a super or security
		// master; the third-party identity setting below can still switch it off.
		boolean treeDraggable = Boolean.parseBoolean(AWSPortalConf.getProperty("org.tree.draggable")) && (GradeSecurityUtil.isSuperMaster(me.getUID())
				|| GradeSecurityUtil.isSecurityMaster(me.getUID()));
		// 当该配置项为 true 时禁止拖拽组织树节点，默认该值为 false
		boolean orgIdentityManagedByThird = SDK.getAppAPI().getPropertyBooleanValue("_bpm.platform", "orgIdentityManagedByThird", false);
		if (orgIdentityManagedByThird) {
			treeDraggable = false;
		}
		macroLibraries.put("treeDraggable", treeDraggable);
		macroLibraries.put("isHigh3PAuditor", HighSecurity.isON() && HighSecurity.is3PAuditor(me.getUID()));
		// Holds a CSS style, not a flag: empty shows the version controls and "display:none;"
		// hides them.
		macroLibraries.put("openVersion", organizationServiceVersionControl ? "" : "display:none;");
		macroLibraries.put("showDepartmentRole", SDK.getAppAPI().getPropertyBooleanValue("_bpm.platform", "showDepartmentRole", false));
		// Asks OrgWeb for the version-change state as JSON and reads data.state from it; the
		// "hasDesign" and "isSuper" macros are CSS display values, either "" or "none".
		if (organizationServiceVersionControl) {
			OrgWeb ow = new OrgWeb(super.getContext());
			JSONObject versionCS = JSONObject.parseObject(ow.checkVersionChangeState());
			String state = versionCS.getJSONObject("data").getString("state");
			// Whether a design version exists is checked against the design cache entry for the
			// "admin" account, whatever the current user is.
			boolean hasDesign = UserDesignCache.getModel("admin") != null;
			macroLibraries.put("hasDesign", hasDesign ? "" : "none");
			String designCreateDate = "";
			if (hasDesign) {
				// The design version is stored under version number "-1"; when no such record
				// exists, the creation date stays empty.
				VersionModel vm = OrgDaoFactory.createVersion().getModelByVersionNo("-1");
				designCreateDate = vm == null ? "" : UtilDate.datetimeFormat(vm.getCreateDate());
			}
			macroLibraries.put("isSuper", GradeSecurityUtil.isSuperMaster(me.getUID()) ? "" : "none;");
			macroLibraries.put("designCreateDate", designCreateDate);
			macroLibraries.put("hasVersionChange", state == null ? "" : state);
			macroLibraries.put("versionState", isDesign ? "design" : "release");
		}
		// All the macros gathered above are substituted into the organization home template.
		return HtmlPageTemplate.merge("_bpm.platform", "console.m.org.home.htm", macroLibraries);
	}

	/**
	 * 获取组织树的json字符串
	 * 
	 * @param requestType
	 * @param id
	 * @param mode
	 * @param parentId
	 * @return
	 */
	public String getOrganizationTreeJsonData(String requestType, String id, String mode, String parentId) {
		// Convenience overload that passes an empty extension-parameter object.
		return getOrganizationTreeJsonData(requestType, id, mode, parentId, new JSONObject());
	}

	/**
	 * 获取组织树的json字符串
	 * 
	 * @param requestType
	 * @param id
	 * @param mode
	 * @param parentId
	 * @param extendParams
	 * @return
	 */
	public String getOrganizationTreeJsonData(String requestType, String id, String mode, String parentId, JSONObject extendParams) {
		// Dispatches on requestType; each branch appends node objects to one JSON array, and an
		// unrecognised type returns "[]". requestType must not be null, because after the first
		// check the branches call requestType.equals. The id, mode and parentId arguments mean
		// different things per branch, as noted at each one.
		String uid = getContext().getUID();
		JSONArray jsonStr = new JSONArray();
		// Caps on ordinary users and on part-time (user map) entries, passed to buildUserJSONArray
		// for the department and department-role branches.
		int limitUser = 500;
		int limitUserMap = 500;
		// With high security on, a 3P auditor who expands a department sees only the auditor1 and
		// auditor2 accounts, whichever exist, instead of that department's contents.
		if (HighSecurity.isON() && "Department".equals(requestType) && HighSecurity.is3PAuditor(uid)) {// 审计员登陆，显示为两个审计员，而非所属部门
			UserModel auditModel1 = UserCache.getModel("auditor1");
			UserModel auditModel2 = UserCache.getModel("auditor2");
			if (auditModel1 != null) {
				jsonStr.add(OrgTreeJsonUtil.getUserJsonObject(auditModel1, true, parentId));
			}
			if (auditModel2 != null) {
				jsonStr.add(OrgTreeJsonUtil.getUserJsonObject(auditModel2, true, parentId));
			}
		} else if (requestType.equals("OrgRoot")) { // 根节点
			// Map keyed by insertion index 0..n-1, used as an ordered list so the sort order from
			// the cache iterator is kept when nodes are emitted below.
			Map<Integer, Object> hCompanyList = new HashMap<Integer, Object>();
			// 按序号排列
			Iterator<CompanyModel> companyIterator = CompanyCache.getCache().iteratorSorted(CompanyCache.SORT_ORDERINDEX);
			CompanyModel companyModel = null;
			while (companyIterator.hasNext()) {
				companyModel = companyIterator.next();
				// Closed companies are never offered, whatever the user's rights.
				if (companyModel.isClosed())
					continue;
				// A company is listed for its managers and read-only managers, and for global and
				// security masters.
				if (SecurityUtil.isCompanyManager(getContext(), companyModel.getId()) || SecurityUtil.isCompanyReadonlyManager(getContext(), companyModel.getId())
						|| (GradeSecurityUtil.isGlobalMaster(uid)) || (GradeSecurityUtil.isSecurityMaster(uid))) {
					hCompanyList.put(hCompanyList.size(), companyModel);
				}
			}
			// The id argument is compared with the localized organization label; the organization
			// root node is emitted only when the id differs from it.
			if (!id.equals(I18nRes.findValue("_bpm.platform", "组织机构"))) {
				JSONObject obj = new JSONObject();
				obj.put("id", "AWS_NODE_RT_ID_Org");
				obj.put("name", I18nRes.findValue("_bpm.platform", "组织机构"));
				obj.put("open", true);
				JSONObject icon = new JSONObject();
				icon.put("code", "&#59208;");
				icon.put("color", "rgb(230, 155, 67)");
				obj.put("iconFont", icon);
				jsonStr.add(obj);
			}

			if (HighSecurity.isON() && "Company".equals(requestType) && HighSecurity.is3PAuditor(uid)) {// 审计员登陆，只显示所属组织
				UserModel userMod = UserCache.getModel(getContext().getUID());
				DepartmentModel dept = DepartmentCache.getModel(userMod.getDepartmentId());
				CompanyModel comp = CompanyCache.getModel(dept.getCompanyId());
				jsonStr.add(OrgTreeJsonUtil.getCompanyJsonObject(getContext(), comp));
			} else {
				// Emits one company node per visible company, in the sorted order collected above.
				for (int i = 0; hCompanyList != null && i < hCompanyList.size(); i++) {
					companyModel = (CompanyModel) hCompanyList.get(i);
					jsonStr.add(OrgTreeJsonUtil.getCompanyJsonObject(getContext(), companyModel));
				}
			}
		} else if (requestType.equals("Company")) { // 组织单位
			// For Company requests, id is the company id and mode must not be null; mode
			// "isSetSecurity" marks the tree as used for permission setting.
			String companyId = id;
			boolean isSetSecurity = mode.equals("isSetSecurity");
			List<DepartmentModel> departmentList = DepartmentCache.getListOfCompany(companyId);
			if (departmentList != null) {
				for (int i = 0; i < departmentList.size(); i++) {
					DepartmentModel model = departmentList.get(i);
					if (model == null) {
						continue;
					}
					if (model.isClosed()) {
						continue;
					}
					// Only top-level departments (parent "0") are emitted here; deeper levels
					// arrive through Department requests. A node is marked manageable for
					// department masters and system masters.
					if ((model != null) && (model.getParentDepartmentId().equals("0"))) {
						boolean isHighSecurityAdmin = GradeSecurityUtil.isSecurityMaster(uid) || GradeSecurityUtil.isSystemMaster(uid);
						if (isHighSecurityAdmin || GradeSecurityUtil.checkSeeForDepartment(uid, model.getId()) || GradeSecurityUtil.isGlobalMaster(uid))
							jsonStr.add(OrgTreeJsonUtil.getDepartmentJsonObject(getContext(), model,
									SecurityUtil.isDeptMaster(getContext(), model.getId()) || GradeSecurityUtil.isSystemMaster(uid), isSetSecurity, parentId));
					}
				}
			}
		} else if (requestType.equals("Department")) { // 部门
			// For Department requests, id is the department id. The branch emits either department
			// roles or users, together with the visible sub-departments.
			boolean showDepartmentRole = SDK.getAppAPI().getPropertyBooleanValue("_bpm.platform", "showDepartmentRole", false);
			String rootDepartmentId = id;
			boolean isSetSecurity = mode.equals("isSetSecurity");
			DepartmentModel rootModel = DepartmentCache.getModel(rootDepartmentId);
			List<UserModel> userlist = null;
			List<UserMapModel> userMaplist = null;
			List<DepartmentModel> subDepartmentList = DepartmentCache.getSubDepartments(rootDepartmentId);
			List<DepartmentRoleModel> drcList = null;
			boolean isHighSecurityAdmin = GradeSecurityUtil.isSecurityMaster(uid) || GradeSecurityUtil.isSystemMaster(uid);
			// Security and system masters, and masters of this department, see its users or roles;
			// other users see only the sub-departments they may see.
			boolean isMaster = isHighSecurityAdmin || SecurityUtil.isDeptMaster(getContext(), rootModel.getId());
			JSONArray deptJSON = new JSONArray();
			JSONArray userJSON = new JSONArray();
			boolean more = false;
			int listSize = 0;
			int limitDept = 500;
			int limitDept2 = 500;
			// With showDepartmentRole on, masters see role nodes instead of users; a role id
			// missing from RoleCache gets a placeholder model that uses the id as its name.
			if (showDepartmentRole) {
				if (isMaster) {
					drcList = DepartmentRoleCache.getDepartmentRoleOfDepartmentId(rootDepartmentId);
					int size = drcList.size();
					for (int i = 0; i < size; i++) {
						DepartmentRoleModel drm = drcList.get(i);
						RoleModel roleModel = RoleCache.getModel(drm.getRoleId());
						if (roleModel == null) {
							roleModel = new RoleModelImpl();
							((RoleModelImpl) roleModel).setId(drm.getRoleId());
							((RoleModelImpl) roleModel).setName(drm.getRoleId());
						}
						userJSON.add(OrgTreeJsonUtil.getDepartmentRoleJsonObject(roleModel, rootDepartmentId, rootModel.getCompanyId()));
					}
					listSize = drcList.size();
				}
			} else {
				// Empty lists for non-masters mean buildUserJSONArray emits nothing for them and
				// listSize stays 0.
				userlist = new ArrayList<UserModel>();
				userMaplist = new ArrayList<UserMapModel>();
				if (isMaster) {
					userlist = UserCache.getUserListOfDepartment(rootDepartmentId, uid);
					userMaplist = UserMapCache.getMapListOfDepartment(rootDepartmentId);
				}

				buildUserJSONArray(userJSON, isMaster, limitUser, limitUserMap, parentId, userlist, userMaplist);
				listSize = userlist.size();
			}

			more = false;
			int maxDept = 0;

			// Both department caps are 500, so either "over limit" case emits the first 500
			// sub-departments plus a "more" node. For example, 620 sub-departments with 30 users
			// gives maxDept 500 and more true, and 120 sub-departments gives all 120.
			if ((subDepartmentList.size() > limitDept) && (listSize <= limitUser)) {
				maxDept = limitDept2;
				more = true;
			} else if ((subDepartmentList.size() > limitDept) && (listSize > limitUser)) {
				maxDept = limitDept;
				more = true;
			} else {
				maxDept = subDepartmentList.size();
			}

			// The first open department is copied into this model, which later becomes the "more"
			// node, so that node keeps the fields of that department apart from its id and name.
			DepartmentModelImpl firstModel = new DepartmentModelImpl();
			// Closed departments still count toward maxDept, so fewer than maxDept nodes can be
			// emitted.
			for (int i = 0; (subDepartmentList != null) && (i < maxDept); i++) {
				DepartmentModel model = subDepartmentList.get(i);
				if (model.isClosed()) {
					continue;
				}

				if (UtilString.isEmpty(firstModel.getId())) {
					firstModel.setModel(model);
				}
				if (isHighSecurityAdmin || GradeSecurityUtil.checkSeeForDepartment(getContext().getUID(), model.getId()) || GradeSecurityUtil.isGlobalMaster(uid)) {
					deptJSON.add(OrgTreeJsonUtil.getDepartmentJsonObject(getContext(), model, SecurityUtil.isDeptMaster(getContext(), model.getId()), isSetSecurity, parentId));
				}
			}

			// The "more" node gets an empty id and a fixed label so the tree can show that entries
			// were cut off.
			if (more) {
				firstModel.setId("");
				firstModel.setName("更多部门...");
				deptJSON.add(OrgTreeJsonUtil.getDepartmentJsonObject(getContext(), firstModel, SecurityUtil.isDeptMaster(getContext(), firstModel.getId()), isSetSecurity, parentId));
			}

			// With people-list priority "high", users or roles come before departments; otherwise
			// departments come first.
			if (OrgUtil.getOrgPeopleListPriority().equals("high")) {
				userJSON.addAll(deptJSON);
				jsonStr.addAll(userJSON);
			} else {
				deptJSON.addAll(userJSON);
				jsonStr.addAll(deptJSON);
			}
		} else if (requestType.equals("departmentRole")) {
			List<UserModel> userlist = null;
			List<UserMapModel> userMaplist = null;
			String departmentId = mode;
			String roleId = id;
			boolean isHighSecurityAdmin = GradeSecurityUtil.isSecurityMaster(uid) || GradeSecurityUtil.isSystemMaster(uid);
			boolean isMaster = isHighSecurityAdmin || SecurityUtil.isDeptMaster(getContext(), departmentId);

			userlist = UserCache.getUserListOfDepartmentRole(departmentId, roleId, uid);
			userMaplist = UserMapCache.getMapListOfDepartmentRole(departmentId, roleId);
			JSONArray userJson = new JSONArray();

			buildUserJSONArray(userJson, isMaster, limitUser, limitUserMap, parentId, userlist, userMaplist);

			jsonStr.addAll(userJson);
		} else if (requestType.equals("RoleRoot")) { // 岗位角色
			// The role root node is emitted only on the first load, when parentId is null or
			// empty; then each role category the user has group rights on follows.
			String[] roleList = RoleCache.getCategoryNames();
			if ((parentId == null) || ("".equals(parentId))) {
				JSONObject obj = new JSONObject();
				obj.put("id", "AWS_NODE_RT_ID_Role");
				obj.put("name", I18nRes.findValue("_bpm.platform", "岗位角色"));
				obj.put("open", true);
				JSONObject icon = new JSONObject();
				icon.put("code", "&#59208;");
				icon.put("color", "rgb(230, 155, 67)");
				obj.put("iconFont", icon);
				jsonStr.add(obj);
			}
			String groupName = "";
			for (int i = 0; i < roleList.length; i++) {
				groupName = roleList[i];
				if (SecurityUtil.hasRoleGroupACSec(getContext(), groupName))
					jsonStr.add(OrgTreeJsonUtil.getRoleGroupJsonObject(getContext(), groupName));
			}
		} else if (requestType.equals("RoleGroup")) {
			// Lists every role of the group named by id, without a permission filter, and passes
			// id as each node's parent.
			String groupName = id;
			List<RoleModel> roleList = RoleCache.getListOfGroup(groupName);
			for (int i = 0; i < roleList.size(); i++) {
				jsonStr.add(OrgTreeJsonUtil.getRoleJsonObject(getContext(), roleList.get(i), id));
			}
		} else if (requestType.equals("Role")) {
			// Lists every open user holding the role named by id, without a permission filter.
			String rootRoleId = id;
			List<UserModel> userList = UserCache.getUserListOfRole(rootRoleId);
			for (int p = 0; p < userList.size(); p++) {
				UserModel userModel = userList.get(Integer.valueOf(p));
				if (userModel.isClosed()) {
					continue;
				}
				jsonStr.add(OrgTreeJsonUtil.getUserJsonObject(userModel, false, parentId));
			}
		} else if (requestType.equals("Team")) {
			String teamRootId = id;
			// Collects the parent ids of the user's teams, so that a top-level public or private
			// team is flagged "true" (has children) when one of those teams hangs under it.
			List<TeamModel> teamList = TeamCache.getListByUser(getContext().getUID());
			List<String> parentIdList = new ArrayList<>();
			for (TeamModel teamModel : teamList) {
				if (!teamModel.getParentId().equals("0")) {
					parentIdList.add(teamModel.getParentId());
				}
			}
			// id "public" and id "private" come from the param1 values of the TeamRoot nodes built
			// below.
			if (teamRootId.equals("public")) { // 公共群组
				List<TeamModel> hTeamList = TeamCache.getListOfPublic(getContext().getUID());
				for (TeamModel teamModel : hTeamList) {
					if (teamModel.getParentId().equals("0")) {
						String flag = "false";
						if (parentIdList.contains(teamModel.getId())) {
							flag = "true";
						}
						jsonStr.add(OrgTreeJsonUtil.getTeamJsonObject(teamModel, "public", flag));
					}
				}
			} else if (teamRootId.equals("private")) { // 私有群组
				List<TeamModel> hTeamList = TeamCache.getListOfPrivate(getContext().getUID());
				for (TeamModel teamModel : hTeamList) {
					if (teamModel.getParentId().equals("0")) {
						String flag = "false";
						if (parentIdList.contains(teamModel.getId())) {
							flag = "true";
						}
						jsonStr.add(OrgTreeJsonUtil.getTeamJsonObject(teamModel, "private", flag));
					}
				}
			} else {
				// Any other id is a team id; each child team costs one more cache lookup to decide
				// whether it has sub-teams of its own.
				List<TeamModel> hTeamList = TeamCache.getTeamListByParentId(getContext().getUID(), teamRootId);
				for (TeamModel teamModel : hTeamList) {
					List<TeamModel> subTeamList = TeamCache.getTeamListByParentId(getContext().getUID(), teamModel.getId());
					String flag = "false";
					if (subTeamList.size() > 0) {
						flag = "true";
					}
					jsonStr.add(OrgTreeJsonUtil.getTeamJsonObject(teamModel, parentId, flag));
				}
			}
		} else if (requestType.equals("TeamRoot")) {
			// The team root always has exactly two fixed children, public and private groups,
			// whose param1 value is sent back as id on the next Team request.
			JSONObject publicRoot = new JSONObject();
			publicRoot.put("id", "AWS_NODE_OT_ID_public");
			publicRoot.put("pid", "AWS_NODE_RT_ID_Team");
			publicRoot.put("name", I18nRes.findValue("_bpm.platform", "公共群组"));
			publicRoot.put("param1", "public");
			publicRoot.put("requestType", "TeamGroup");
			JSONObject icon = new JSONObject();
			icon.put("code", "&#58995;");
			icon.put("color", "rgb(230, 155, 67)");
			publicRoot.put("iconFont", icon);
			publicRoot.put("type", "Team");
			publicRoot.put("open", false);
			jsonStr.add(publicRoot);
			JSONObject privateRoot = new JSONObject();
			privateRoot.put("id", "AWS_NODE_OT_ID_private");
			privateRoot.put("pid", "AWS_NODE_RT_ID_Team");
			privateRoot.put("name", I18nRes.findValue("_bpm.platform", "私有群组"));
			privateRoot.put("param1", "private");
			privateRoot.put("requestType", "TeamGroup");
			// Copies the icon through a JSON string round trip, so the two root nodes do not share
			// one JSONObject instance.
			privateRoot.put("iconFont", JSONObject.parseObject(icon.toJSONString()));
			privateRoot.put("type", "Team");
			privateRoot.put("open", false);
			jsonStr.add(privateRoot);
		} else if (requestType.equals("SecurityRoot")) { // 权限组单元 数据拼接
			// Emits the permission-group root node linked to the category list, then the
			// categories the user may manage or read (security masters see all), at most 500.
			String[] groups = PermissionCache.getCategorys();
			JSONObject obj = new JSONObject();
			obj.put("id", "AWS_NODE_RT_ID_Org");
			obj.put("name", I18nRes.findValue("_bpm.platform", "权限组"));
			obj.put("open", true);
			JSONObject icon = new JSONObject();
			icon.put("code", "&#59208;");
			icon.put("color", "#e69b43");
			obj.put("url", "./w?sid=" + getContext().getSessionId() + "&cmd=CONSOLE_M_SEC_GROUP_CATEGORY_LIST");
			obj.put("iconFont", icon);
			jsonStr.add(obj);

			boolean more = false;
			int limitDept = 500;
			int maxDept = 0;
			// For example, 620 categories emit the first 500 (minus those hidden by rights) plus a
			// "more" node.
			if (groups.length > limitDept) {
				maxDept = limitDept;
				more = true;
			} else {
				maxDept = groups.length;
			}

			for (int i = 0; i < maxDept; i++) {
				String groupName = groups[i];
				if ((SecurityUtil.hasSecGroupManagerSec(getContext(), groupName)) || (GradeSecurityUtil.isSecurityMaster(uid))
						|| (SecurityUtil.hasSecGroupReadOnlySec(getContext(), groupName))) {
					jsonStr.add(OrgTreeJsonUtil.getSecurityCategoryJsonObject(getContext(), groupName));
				}
			}
			if (more) {
				JSONObject obj2 = new JSONObject();
				obj2.put("id", "AWS_NODE_RT_ID_Org");
				obj2.put("name", I18nRes.findValue("_bpm.platform", "更多..."));
				obj2.put("open", false);
				JSONObject icon2 = new JSONObject();
				icon2.put("code", "&#59209;");
				icon2.put("color", "#555");
				icon2.put("url", "./w?sid=" + getContext().getSessionId() + "&cmd=CONSOLE_M_SEC_GROUP_CATEGORY_LIST");
				obj2.put("iconFont", icon2);
				jsonStr.add(obj2);
			}
		} else if (requestType.equals("SecurityCategory")) { // 权限组分组拼接
			// For SecurityCategory requests, mode is the category name and id is the parent node
			// id; nulls become empty strings before use.
			if (id == null)
				id = "";
			if (mode == null)
				mode = "";
			List<PermissionModel> list = PermissionCache.getListOfCategory(mode);
			if (list != null) {
				boolean more = false;
				int limitDept = 500;
				int maxDept = 0;

				// Caps the groups at 500; the "more" node links to the full group list of this
				// category.
				if (list.size() > limitDept) {
					maxDept = limitDept;
					more = true;
				} else {
					maxDept = list.size();
				}
				for (int i = 0; i < maxDept; i++) {
					PermissionModel model = list.get(i);

					jsonStr.add(OrgTreeJsonUtil.getSecurityGroupJsonObject(getContext(), model, id));
				}
				if (more) {
					String name = "";
					try {
						// The category name is URL-encoded for the link; UTF-8 is always
						// supported, so the catch only prints.
						name = URLEncoder.encode(mode, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}

					JSONObject obj = new JSONObject();
					obj.put("id", "AWS_NODE_SG_ID_" + id);
					// The label is looked up by a key composed from the category name between the
					// two fixed parts.
					obj.put("name", I18nRes.findValue("_bpm.platform", "更多" + mode + "..."));
					obj.put("pid", id);
					obj.put("url", "./w?sid=" + getContext().getSessionId() + "&cmd=CONSOLE_M_SEC_GROUP_LIST&categoryName=" + name);
					obj.put("icon", "../apps/_bpm.platform/img/model/security.group.gif");
					jsonStr.add(obj);
				}
			}
		} else if (requestType.equals("VOrgRoot")) { // 虚拟组织节点
			// One node per virtual-organization group that the user's context returns.
			Set<String> groupSet = VCompanyCache.getGroups(getContext());
			Iterator it = groupSet.iterator();
			while (it.hasNext()) {
				jsonStr.add(OrgTreeJsonUtil.getVCategoryJsonObject(it.next(), parentId));
			}
		} else if (requestType.equals("VG")) {
			// For VG requests, id is the group name; only the virtual units the user can manage
			// are listed.
			List<VUnitModel> list = VCompanyCache.getListOfGroup(id);
			if (list != null)
				for (int i = 0; i < list.size(); i++) {
					VUnitModel model = list.get(i);
					if (ACUtil.canManager(getContext(), model))
						jsonStr.add(OrgTreeJsonUtil.getVCompanyJsonObject(getContext(), model, parentId));
				}
		} else if (requestType.equals("VC")) {
			// Keeps the full node id as the parent of the emitted children and drops its first 15
			// characters to get the virtual company id; parentId must be at least 15 characters
			// long.
			String pid = parentId;
			parentId = parentId.substring(15);
			// Top-level (parent "0") virtual departments of the company, shown to users who can
			// see them and to global and system masters.
			List<VDeptModel> list = VDeptCache.getParentDepartmentList("0", parentId);
			if (list != null)
				for (int i = 0; i < list.size(); i++) {
					VDeptModel model = list.get(i);
					if ((GradeSecurityUtil.checkSeeForVDepartment(uid, model.getId())) || GradeSecurityUtil.isGlobalMaster(uid) || GradeSecurityUtil.isSystemMaster(uid))
						jsonStr.add(OrgTreeJsonUtil.getVDeptJsonObject(getContext(), model, pid));
				}
		} else if (requestType.equals("VD")) {
			// For VD requests, the same 15-character trim turns the node id into a virtual
			// department id.
			String pid = parentId;
			parentId = parentId.substring(15);
			List<VDeptModel> list = VDeptCache.getSubDepartmentList(parentId);
			if (list != null) {
				for (int i = 0; i < list.size(); i++) {
					VDeptModel model = list.get(i);
					if ((GradeSecurityUtil.checkSeeForVDepartment(uid, model.getId())) || GradeSecurityUtil.isGlobalMaster(uid))
						jsonStr.add(OrgTreeJsonUtil.getVDeptJsonObject(getContext(), model, pid));
				}
			}
			// After the visible sub-departments, every virtual user of the department is appended
			// without a permission filter.
			List<VUserModel> userList = VUserCache.getUserListOfDepartment(parentId);
			if (userList != null) {
				for (int i = 0; i < userList.size(); i++) {
					VUserModel vu = userList.get(i);
					jsonStr.add(OrgTreeJsonUtil.getVUserJsonObject(getContext(), vu, pid));
				}
			}
		}
		// Serializes the collected nodes as a JSON array string.
		return jsonStr.toString();
	}

	/**
	 * Appends user nodes in a fixed order: managers, part-time managers, other users, a "more
	 * users" node, other part-time entries, then a "more part-time" node. Both lists must be
	 * non-null, because their sizes are read before the loops' null checks. Returns the full
	 * user-list size, not the number of nodes emitted.
	 */
	private int buildUserJSONArray(JSONArray userJsonStr, boolean isMaster, int limitUser, int limitUserMap, String parentId, List<UserModel> userlist, List<UserMapModel> userMaplist) {
		// 构造用户列表
		boolean userMore = false;
		boolean more = false;
		int maxUser = 0;
		// Caps users at limitUser; for example, 620 users with a limit of 500 emits the first 500
		// and sets userMore.
		if (userlist.size() > limitUser) {
			maxUser = limitUser;
			userMore = true;
		} else {
			maxUser = userlist.size();
		}
		JSONObject userJson = new JSONObject();
		UserModel userModel;
		// Takes the first user in the list, even a closed one, as the template for the "more
		// users" placeholder.
		UserModelImpl _userModel = new UserModelImpl();
		for (int i = 0; (userlist != null) && (i < maxUser); i++) {
			userModel = userlist.get(i);

			if (i == 0) {
				_userModel.setModel(userModel);
			}
			if (userModel.isClosed()) {
				continue;
			}
			// First pass: managers only, so they appear at the top of the department.
			if (userModel.isManager()) {
				userJsonStr.add(OrgTreeJsonUtil.getUserJsonObject(userModel, isMaster, parentId));
				userJson.put(userModel.getUID(), 1);
			}
		}
		// 构造兼职列表
		int maxUserMap = 0;
		if (userMaplist.size() > limitUserMap) {
			maxUserMap = limitUserMap;
			more = true;
		} else {
			maxUserMap = userMaplist.size();
		}

		UserMapModelImpl _userMapModel = new UserMapModelImpl();
		for (int i = 0; (userMaplist != null) && (i < maxUserMap); i++) {
			UserMapModel userMapModel = userMaplist.get(i);
			// A part-time entry whose user is missing from the cache or closed is skipped.
			userModel = UserCache.getModel(userMapModel.getUID());
			if (userModel == null) {
				continue;
			}
			if (userModel.isClosed()) {
				continue;
			}

			// Part-time entries appear only while the isDisplayUserMapOnTree property (default
			// true) is on; the node builder may return null, and then nothing is added.
			if ((SDK.getAppAPI().getPropertyBooleanValue("_bpm.platform", "isDisplayUserMapOnTree", true)) && (userMapModel.isManager())) {
				JSONObject obj = OrgTreeJsonUtil.getUserMapJsonObject(userModel, userMapModel, parentId);
				if (obj != null) {
					userJsonStr.add(obj);
				}
				userJson.put(userModel.getUID(), 1);
			}
		}

		// Second pass over the same capped range: non-managers, after all manager entries.
		for (int i = 0; (userlist != null) && (i < maxUser); i++) {
			userModel = userlist.get(i);
			if (userModel.isClosed()) {
				continue;
			}
			if (!(userModel.isManager())) {
				userJsonStr.add(OrgTreeJsonUtil.getUserJsonObject(userModel, isMaster, parentId));
				userJson.put(userModel.getUID(), 1);
			}
		}
		if (userMore) {
			// The placeholder gets an empty unique id and uses its label as both name and UID, so
			// it cannot collide with a real account.
			_userModel.setUniqueId("");
			_userModel.setUserName("更多账户...");
			_userModel.setUID(_userModel.getUserName());
			userJsonStr.add(OrgTreeJsonUtil.getUserJsonObject(_userModel, isMaster, parentId));
		}
		for (int i = 0; (userMaplist != null) && (i < maxUserMap); i++) {
			UserMapModel userMapModel = userMaplist.get(i);
			userModel = UserCache.getModel(userMapModel.getUID());
			if (userModel == null) {
				continue;
			}
			if (userModel.isClosed()) {
				continue;
			}
			if ((SDK.getAppAPI().getPropertyBooleanValue("_bpm.platform", "isDisplayUserMapOnTree", true)) && (!(userMapModel.isManager()))) {
				JSONObject obj = OrgTreeJsonUtil.getUserMapJsonObject(userModel, userMapModel, parentId);
				if (obj != null) {
					userJsonStr.add(obj);
				}
			}
		}
		// The part-time placeholder pairs the renamed user template with an empty user-map model
		// and appears only when part-time display is on.
		if ((SDK.getAppAPI().getPropertyBooleanValue("_bpm.platform", "isDisplayUserMapOnTree", true)) && (more)) {
			_userModel.setUniqueId("");
			_userModel.setUserName("更多兼职账户...");
			_userModel.setUID(_userModel.getUserName());
			JSONObject obj = OrgTreeJsonUtil.getUserMapJsonObject(_userModel, _userMapModel, parentId);
			if (obj != null) {
				userJsonStr.add(obj);
			}
		}
		return userlist.size();
	}

	public String getCompanyList(int boxType) {
		ResponseObject res = ResponseObject.newOkResponse();
		// Datasheet renders the list page and datatree the tree page; the response created above
		// is used only for the error case.
		if (boxType == BOX_TYPE_DATASHEET) {
			return getCompanyList();
		}

		if (boxType == BOX_TYPE_DATATREE) {
			return getCompanyTree();
		}

		res.err();
		res.msg("Not find this tab!");

		return res.toString();
	}

	private String getCompanyTree() {
		String cgi = "./w";
		String sid = super.getContext().getSessionId();

		// The tree page loads its content from the CONSOLE_M_ORG_TREE_OPEN command.
		String pageUrl = "" + cgi + "?sid=" + sid + "&cmd=CONSOLE_M_ORG_TREE_OPEN";
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("page_title", "组织单元");
		macroLibraries.put("sid", super.getSIDFlag());
		macroLibraries.put("boxType", Integer.toString(BOX_TYPE_DATATREE));
		macroLibraries.put("pageUrl", pageUrl);

		return HtmlPageTemplate.merge("_bpm.platform", "console.m.org.company.tree.htm", macroLibraries);
	}

	/**
	 * Returns a fixed notice text instead of a tree frame.
	 */
	public String getDataTreeFrame() {
		return "暂时关闭";
	}

	/**
	 * 获取组织单元列表JSON数据
	 * 
	 * @param currentPage
	 * @param limit
	 * @return
	 */
	public String getCompanyJson(String currentPage, String limit) {
		// Returns one page of company rows with ready-made HTML cells, plus the total count over
		// all visible companies. Both arguments must parse as integers.
		ResponseObject responseObject = ResponseObject.newOkResponse();

		int start = 0; // 开始位置
		int end = 0; // 每页需要展示的个数
		// Page 0 is treated as page 1; for example, page 3 with limit 20 gives start 40, so rows
		// 40 to 59 are returned.
		start = Integer.parseInt(currentPage) == 0 ? 1 : Integer.parseInt(currentPage);
		end = Integer.parseInt(limit);
		start = (start - 1) * end;

		Map<String, Object> newJson = new HashMap<String, Object>();
		JSONArray companyJson = new JSONArray();
		JSONObject comJson = null;

		int rowNumber = 0;
		// Every row is built for every visible company before the page is cut out, so row numbers
		// and move buttons depend on the whole list.
		List<CompanyModel> companys = CompanyCache.getCompanyByUser(getContext());
		for (CompanyModel model : companys) {
			comJson = new JSONObject();
			rowNumber++;
			boolean isManager = true;
			// 操作命令 【上移一个位置】 【下移一个位置】 【设置二级管理员】 【编辑】
			// 列项根据权限动态展示
			Iterator<AccessControlModel> ac = AccessControlCache.getACList(CompanyACCM.resourceType, model.getId());
			boolean hasAc = ac.hasNext();
			String acStr = "&nbsp;&nbsp;<a href='#' " + "onclick=\"openAc(frmMain,'" + model.getId() + "','" + CompanyACCM.resourceType + "'); return false;\"><span "
					+ UtilQTip.getString(I18nRes.findValue("_bpm.platform", hasAc ? "有二级管理员" : "设置二级管理员"))
					+ "><i class='awsui-iconfont' style='font-size:14px;color:" + (hasAc ? "#E8574E" : "#f9a9a9") + ";cursor:pointer;'>&#59212;</i></span></a>";
			String buttonUp = "&nbsp;<a href='#'  onClick=\"execMyCommand2(frmMain,'" + model.getId()
					+ "','CONSOLE_M_ORG_COMPANY_ARRORUP');return false;\"><span " + UtilQTip.getString(I18nRes.findValue("_bpm.platform", I18nRes.findValue("_bpm.platform", "上移一个位置")))
					+ "><i class='awsui-iconfont' style='font-size:15px;font-weight: bold;color:#52c0aa;cursor:pointer;'>&#xe70f;</i></span></a>";
			String buttonDown = "&nbsp;<a href='#'  onClick=\"execMyCommand2(frmMain,'" + model.getId()
					+ "','CONSOLE_M_ORG_COMPANY_ARRORDOWN');return false;\"><span " + UtilQTip.getString(I18nRes.findValue("_bpm.platform", I18nRes.findValue("_bpm.platform", "下移一个位置")))
					+ " ><i class='awsui-iconfont' style='font-size:15px;font-weight: bold;color:#52c0aa;cursor:pointer;'>&#xe707;</i></span></a>";
			// Only super masters and system masters get the move buttons.
			if (!GradeSecurityUtil.isSuperMaster(getContext().getUID()) && !GradeSecurityUtil.isSystemMaster(getContext().getUID())) {
				buttonUp = "";
				buttonDown = "";
			}
			String detailBtnTitle = "修改";
			String detailBtnIcon = "&#58934;";
			// Users who are neither super nor system master nor company manager get a details
			// icon, no administrator link, and isManager false.
			if (!GradeSecurityUtil.isSuperMaster(getContext().getUID()) && !GradeSecurityUtil.isSystemMaster(getContext().getUID())
					&& !SecurityUtil.isCompanyManager(getContext(), model.getId())) {
				acStr = "";
				detailBtnTitle = "详情";
				detailBtnIcon = "&#xe72f;";
				isManager = false;
			}
			String operatecommand = "  <a href='#' " + "onclick=\"execMyCommand2(frmMain,'" + model.getId() + "','CONSOLE_M_ORG_COMPANY_OPEN','" + Html.encodeForJavaScript(model.getName())
					+ "'); return false;\"><span " + UtilQTip.getString(I18nRes.findValue("_bpm.platform", I18nRes.findValue("_bpm.platform", detailBtnTitle)))
					+ "><i class='awsui-iconfont' style='font-size:15px;color:#e69b43;cursor:pointer;'>" + detailBtnIcon + "</i></span></a>";

			StringBuilder orderby = new StringBuilder();
			String uuid = "<span class='monospaced'>" + model.getId() + "</span>";
			// rowNumber counts from 1, so the first row has no up button and the last has no down
			// button; with 3 companies, row 1 shows down only, row 2 both, and row 3 up only.
			orderby.append(rowNumber > 1 ? buttonUp : "").append(rowNumber < companys.size() ? buttonDown : "");

			// The name is HTML-escaped and its spaces become non-breaking; invalid companies get a
			// red cancelled marker.
			comJson.put("name", Html.escape(I18nRes.findValue("_bpm.platform", model.getName())).replace(" ", "&nbsp;") + (model.isValid() ? "" : "<font color=red>[" +I18nRes.findValue("_bpm.platform", "已注销") + "]</font>"));
			comJson.put("companyNo", model.getNo());
			comJson.put("originname", model.getName());
			comJson.put("operatecommand", operatecommand + acStr);
			comJson.put("orderby", orderby.toString());
			comJson.put("id", model.getId());
			comJson.put("uuid", uuid);
			comJson.put("isManager", isManager);
			companyJson.add(comJson);
		}

		JSONArray returnJson = new JSONArray();
		// Copies at most limit rows from start and stops at the end; for example, 45 rows, page 3,
		// limit 20 returns rows 40 to 44.
		for (int i = start; i < start + end; i++) {
			if (i > (companyJson.size() - 1))
				break;
			returnJson.add(companyJson.get(i));
		}
		// 构造前端需要数据格式
		newJson.put("totalRecords", companyJson.size());
		newJson.put("curPage", currentPage);
		newJson.put("data", returnJson);
		// The map passes through a JSON string to become a JSONObject for the response.
		responseObject.put("data", JSONObject.parseObject(JSON.toJSONString(newJson)));
		return responseObject.toString();
	}

	/**
	 * Renders the list page shell; its rows come from getCompanyJson.
	 */
	private String getCompanyList() {
		boolean manager = GradeSecurityUtil.isSuperMaster(getContext().getUID()) || GradeSecurityUtil.isSystemMaster(getContext().getUID());
		Map<String, Object> macroLibraries = new HashMap<String, Object>(5);
		// 当该配置项为 true 时不显示新建和删除按钮，默认该值为 false
		boolean orgIdentityManagedByThird = SDK.getAppAPI().getPropertyBooleanValue("_bpm.platform", "orgIdentityManagedByThird", false);
		macroLibraries.put("manager", String.valueOf(manager));
		macroLibraries.put("sid", super.getSIDFlag());
		macroLibraries.put("boxType", Integer.toString(BOX_TYPE_DATASHEET));

		// The create and delete buttons exist only for super and system masters, and only while
		// identities are not managed by a third party.
		macroLibraries.put("addbtn", manager && !orgIdentityManagedByThird
				? "<span class='awsui-btn awsui-btn-blue' type='button' id='add' onclick='addCompany();' style='margin-right:0px' ><i class='awsui-iconfont' style='font-size:12px;'>&#xe623;</i>&nbsp;&nbsp;"
						+ I18nRes.findValue("_bpm.platform", "新建") + "</span>"
				: "");
		macroLibraries.put("delbtn", manager && !orgIdentityManagedByThird ? "<span class='awsui-btn awsui-btn-danger' type='button' id='remove' onclick='delCompany();' style='display:none;margin-right:0px'>"
				+ I18nRes.findValue("_bpm.platform", "删除") + "</span>" : "");
		// The batch access-control reset button is always present but starts hidden.
		macroLibraries.put("batchsetacbtn", "<span class='awsui-btn' type='button' id='batchsetac' onclick=openBatchAc('" + CompanyACCM.resourceType
				+ "'); style='margin-right:0px;display:none'>" + I18nRes.findValue("_bpm.platform", "权限批量重设") + "</span>");
		// 系统管理员或配置的用户可以导出用户信息
		String exportBtn = "";
		// The export button appears only with high security on: for system masters, or for users
		// named in the high-security app's exportUsers property while that app is installed and
		// active.
		if (HighSecurity.isON()) {
			if (GradeSecurityUtil.isSystemMaster(getContext().getUID())) {
				exportBtn = "<span id=\"exportUsers\" onClick=\"exportUsers();return false;\" type='button' class='awsui-btn' style='margin-right:0px'>"
						+ I18nRes.findValue("_bpm.platform", "导出用户信息") + "</span>";
			} else {
				AppAPI appApi = SDK.getAppAPI();
				AppContext appContext = appApi.getAppContext("com.evvalio.apps.high.security");
				if (appContext != null) {
					boolean isActiv = SDK.getAppAPI().isActive(appContext);
					if (isActiv) {
						String users = appApi.getProperty("com.evvalio.apps.high.security", "exportUsers");
						if (!UtilString.isEmpty(users)) {
							// Matching is exact on comma-split entries with no trimming, so in "a,
							// b" the second entry is " b".
							List<String> ls = Arrays.asList(users.split(","));
							if (ls.contains(getContext().getUID())) {
								exportBtn = "<span id=\"exportUsers\" onClick=\"exportUsers();return false;\" type='button' class='awsui-btn' style='margin-right:0px'>"
										+ I18nRes.findValue("_bpm.platform", "导出用户信息") + "</span>";
							}
						}
					}
				}
			}
		}
		macroLibraries.put("exportBtn", exportBtn);
		macroLibraries.put("resourceType", CompanyACCM.resourceType);
		return HtmlPageTemplate.merge("_bpm.platform", "console.m.org.company.list.htm", macroLibraries);
	}

	public String getCompanyCard(String companyId) {
		CompanyModel model = CompanyCache.getModel(companyId);
		StringBuilder js = new StringBuilder();
		// The company id is encoded for JavaScript because it is placed in a quoted script
		// literal.
		js.append("var companyId='" + Html.encodeForJavaScript(companyId) + "';\n");
		js.append("var sessionId='" + getContext().getSessionId() + "';\n");

		// An unknown or empty company id shows the card titled as new.
		if (model == null) {
			js.append("var cardTitle='新增';\n");
		} else {
			js.append("var cardTitle=\"" + Html.encodeForJavaScript(model.getName()) + "\";\n");
		}
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		boolean isShowExtendorg = SDK.getAppAPI().isActive("com.evvalio.apps.extendorg");
		macroLibraries.put("isShowExtendorg", isShowExtendorg);
		macroLibraries.put("js", js.toString());
		macroLibraries.put("sid", super.getSIDFlag());
		return HtmlPageTemplate.merge("_bpm.platform", "console.m.org.company.create.page.htm", macroLibraries);
	}

	public String getCompanyForm(String companyId) {
		return getCompanyForm(companyId, 0);
	}

	/**
	 * An empty companyId opens the form in create mode ("1") on a blank model; otherwise it opens
	 * in edit mode ("0") on the cached company, which must exist because its fields are read
	 * directly.
	 */
	public String getCompanyForm(String companyId, int active) {
		StringBuilder button1 = new StringBuilder("");
		StringBuilder button2 = new StringBuilder("");
		CompanyModel model = new CompanyModelImpl();
		String openstyle = ""; // 0:编辑, 1:创建
		String companyName = "";
		if (UtilString.isEmpty(companyId)) {
			openstyle = "1";
			// The name input is disabled for one fixed company id, in both create and edit mode.
			companyName = "<input type='text' name='companyName'  class ='txt'   value=\"" + Html.encodeForHTMLAttribute(model.getName()) + "\" "
					+ ("8911e732-b42a-4556-853f-ad32761bcbee".equals(model.getId()) ? "disabled" : "") + ">";
		} else {
			openstyle = "0";
			model = CompanyCache.getModel(companyId);
			companyName = "<input type='text' name='companyName'  class ='txt'  i18n=\"{'appId':'_bpm.platform','metadataType':'COMPANY_NAME_','keyID':'" + model.getId() + "'}\" value=\""
					+ Html.encodeForHTMLAttribute(model.getName()) + "\" " + ("8911e732-b42a-4556-853f-ad32761bcbee".equals(model.getId()) ? "disabled" : "") + ">";
		}

		// Every field value is encoded for an HTML attribute, since it sits inside a quoted value.
		String companyNo = "<input type='text' name='companyNo'  class ='txt' value=\"" + Html.encodeForHTMLAttribute(model.getNo()) + "\">";
		String companyDesc = "<input type='text' name='companyDesc'  class ='txt'  value='" + Html.encodeForHTMLAttribute(model.getDesc()) + "'>";
		String companyType = "<input type='text' name='companyType' id='companyType'  class ='txt' value='" + Html.encodeForHTMLAttribute(model.getType()) + "'/>";
		String status = "";

		// active 1 and 2 show the insert or update success notice after a save; any other value
		// shows none.
		if (active == 1) {
			status = "&nbsp;&nbsp;<font color=red>"+ I18nRes.findValue("_bpm.platform", "状态数据新增已经成功") + "</font>";
		} else if (active == 2) {
			status = "&nbsp;&nbsp;<font color=red>" + I18nRes.findValue("_bpm.platform", "状态数据修改已经成功") + "</font>";
		}
		// With the work-calendar app active, the form gets a combobox and its option data;
		// otherwise it gets an explanatory note and an empty option list.
		boolean isActive = SDK.getAppAPI().isActive("com.evvalio.apps.addons.workcalendar");
		String workcanlendar = null;
		Map<String, Object> macroLibraries = new HashMap<String, Object>(12);
		if (isActive) {
			workcanlendar = "<input  id='workcanlendar' name='workcanlendar' class='awsui-combobox'>";
			macroLibraries.put("datas", OrgUtil.getWorkcalendarJsonValue());
		} else {
			workcanlendar = "<font color='#b3b3b3'>" + I18nRes.findValue("_bpm.platform", "工作日历未安装效率统计以24小时计算不区分工作时间和节假日") + "</font>";
			macroLibraries.put("datas", "[]");
		}
		// Super and system masters and company managers can edit; everyone else gets the save
		// button hidden.
		boolean isComManager = true;
		if ((!GradeSecurityUtil.isSuperMaster(getContext().getUID())) && (!GradeSecurityUtil.isSystemMaster(getContext().getUID()))) {
			if (!SecurityUtil.isCompanyManager(getContext(), model.getId())) {
				isComManager = false;
			}
		}
		macroLibraries.put("defaultValue", model.getWorkCalendar() != null ? model.getWorkCalendar() : "");
		macroLibraries.put("button1", button1.toString());
		macroLibraries.put("button2", button2.toString() + status);
		macroLibraries.put("sid", super.getSIDFlag());
		macroLibraries.put("openstyle", openstyle);
		macroLibraries.put("companyNo", companyNo);
		macroLibraries.put("companyName", companyName);
		macroLibraries.put("companyType", companyType);
		macroLibraries.put("companyDesc", companyDesc);
		macroLibraries.put("companyId", companyId);
		macroLibraries.put("workcanlendar", workcanlendar);
		macroLibraries.put("workcalendarAppDiv", isActive);
		macroLibraries.put("language", getContext().getLanguage());
		macroLibraries.put("isComManager", isComManager);
		macroLibraries.put("saveBtnDisplay", isComManager ? "" : "none");

		// The third argument is true only in create mode.
		macroLibraries.put("orgExtendParams", OrgWeb.getDictData("company", getContext(), "1".equals(openstyle)));

		Map<String, Object> map = new HashMap<String, Object>();
		// The model is passed under the key "company" so that initCommonProperties can add its
		// shared macros.
		map.put("company", model);
		initCommonProperties("company", map, macroLibraries);
		return HtmlPageTemplate.merge("_bpm.platform", "console.m.org.company.form.htm", macroLibraries);
	}

	/**
	 * 向上移动组织单元
	 */
	public String upIndex(int boxType, String companyId) {
		// Moves the company one place up through the DAO and reports success; boxType plays no
		// part.
		ResponseObject object = ResponseObject.newOkResponse();
		OrgDaoFactory.createCompany().upIndex(companyId);
		object.msg("向上移动成功");
		return object.toString();
	}

	/**
	 * 向下移动组织单元
	 */
	public String downIndex(int boxType, String companyId) {
		// Moves the company one place down through the DAO and reports success; boxType plays no
		// part.
		ResponseObject object = ResponseObject.newOkResponse();
		OrgDaoFactory.createCompany().downIndex(companyId);
		object.msg("向下移动成功");
		return object.toString();
	}

	/**
	 * 保存组织单元信息
	 * 
	 * @param model
	 * @param paramStr
	 * @return
	 */
	public String saveCompany(CompanyModel model, String paramStr) {
		// Starts as a warning response; both the insert and update paths switch it to OK. The
		// model must be a CompanyModelImpl, because it is cast, and companyModel and model are the
		// same object.
		ResponseObject object = ResponseObject.newWarnResponse();
		JSONObject param = UtilSerialize.parseObject(paramStr);
		CompanyModelImpl companyModel = (CompanyModelImpl) model;
		// BeginDate and EndDate are set only when present in the parameters, so absent keys leave
		// the existing values.
		if (param.containsKey("BeginDate")) {
			companyModel.setBeginDate(UtilDate.parseTsFromDate(param.getString("BeginDate")));
		}
		if (param.containsKey("EndDate")) {
			companyModel.setEndDate(UtilDate.parseTsFromDate(param.getString("EndDate")));
		}
		for (int i = 1; i <= 5; i++) {
			if (param.containsKey("Ext" + i)) {
				Method method;
				try {
					// Ext1 to Ext5 are set by reflection through getDeclaredMethod, so each setter
					// must be declared on the runtime class itself; a failure is printed and that
					// field is skipped.
					method = companyModel.getClass().getDeclaredMethod("setExt" + i, String.class);
					method.invoke(companyModel, param.getString("Ext" + i));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		boolean closed = false;
		// An empty id means a new company; the steps after the insert read model.getId(), so they
		// depend on the insert leaving the new id on the model.
		if (UtilString.isEmpty(model.getId())) {
			OrgDaoFactory.createCompany().insert(companyModel);
			// 添加三员到公司管理员
			HighSecurity.addCompanyAdministrator(getContext(), model.getId());
			((CompanyModelImpl) model).setModel(CompanyCache.getModel(model.getId()));
			// A creator other than "admin" gets a manager access entry on the new company, so they
			// can keep managing it.
			if (!getContext().getUID().equals("admin")) {
				AccessControlModel accessModel = new AccessControlModel();
				accessModel._resourceId = model.getId();
				accessModel._resourceType = CompanyACCM.resourceType;
				accessModel._accessModel = CompanyACCM.MANAGER.getType();
				accessModel._assignmentId = getContext().getUID();
				accessModel._assignmentType = "user";
				AccessControlDaoFactory.creatAccessControl().insert(accessModel);
			}

			object.msg("保存成功");
			object.ok();
			// Returns the new company's tree-node JSON, so the page can add the node without
			// reloading.
			object.put("data", JSONArray.parseObject(OrgTreeJsonUtil.getCompanyJson(getContext(), model)));
		} else {
			// When Closed is sent: the close date is set on the first close and kept on repeated
			// closes, and reopening clears it.
			if (param.containsKey("Closed")) {
				closed = param.getBooleanValue("Closed");
				companyModel.setClosed(closed);
				if (closed) {
					if (companyModel.getCloseDate() == null) {
						companyModel.setCloseDate(new Timestamp(System.currentTimeMillis()));
					}
				} else {
					companyModel.setCloseDate(null);
				}
			}
			OrgDaoFactory.createCompany().update(companyModel);

			object.ok();
			object.msg("修改成功");
		}
		// closeDate is filled only when this call closed the company; new companies and reopened
		// ones get an empty string.
		object.put("updateDate", UtilDate.datetimeFormat(companyModel.getUpdateDate(), "yyyy-MM-dd HH:mm"));
		if (closed) {
			object.put("closeDate", UtilDate.datetimeFormat(companyModel.getCloseDate(), "yyyy-MM-dd HH:mm"));
		} else {
			object.put("closeDate", "");
		}
		return object.toString();
	}

	/**
	 * 删除组织单元列表
	 * 
	 * @param boxType
	 * @param companyIds
	 * @return
	 */
	public String removeCompany(int boxType, String companyIds) {
		// Ids are separated by spaces; each is deleted on its own, so one failure does not stop
		// the rest.
		UtilString myStr = new UtilString(companyIds.trim());
		List<String> myArray = myStr.split(" ");
		String err = "";
		for (int i = 0; i < myArray.size(); i++) {
			try {
				OrgDaoFactory.createCompany().delete(myArray.get(i).toString());
			} catch (Exception e) {
				// Only the last failure message is kept; for example, "a b c" with b failing
				// returns b's error unless c fails too.
				err = ExceptionUtil.getMessage(e);
			}
		}
		if (UtilString.isNotEmpty(err)) {
			return ResponseObject.newErrResponse(err).toString();
		} else {
			return ResponseObject.newOkResponse().toString();
		}
	}

	/**
	 * 保存组织树排序信息
	 * 
	 * @param me
	 * @param sourceCompanyId 拖拽的组织ID
	 * @param targetCompanyId 拖拽的目标组织ID
	 * @param point           above：排在目标之前，其他：排在目标之后
	 */
	public String saveCompanyTreeOrder(UserContext me, String sourceCompanyId, String targetCompanyId, String point) {
		// Looks up both companies from the cache and lets TreeOrderUtil reorder them; any point
		// other than "above" places the source after the target.
		ResponseObject responseObject = ResponseObject.newOkResponse();
		CompanyModel sourceCompany = CompanyCache.getModel(sourceCompanyId);
		CompanyModel targetCompany = CompanyCache.getModel(targetCompanyId);
		TreeOrderUtil.sortCompany(sourceCompany, targetCompany, "above".equals(point));
		responseObject.msg("移动成功");
		return responseObject.toString();
	}

	/**
	 * 批量新增资源对应的二级管理员信息
	 * 
	 * @param resourceType
	 * @param resourceIds
	 * @param data
	 * @return
	 */
	public String batchAddAC(String resourceType, String resourceIds, String data) {
		// resourceIds is comma-separated. For each resource, every existing access entry is
		// removed first; then, if data is non-empty, the entries listed in data are appended, so
		// empty data leaves each resource with no second-level administrators.
		ResponseObject responseObject = ResponseObject.newOkResponse();
		String[] resourceIdArr = resourceIds.split(",");
		for (int i = 0; i < resourceIdArr.length; i++) {
			// 1. 清除原数据的二级管理员权限
			Iterator<AccessControlModel> accessControlList = AccessControlCache.getACList(resourceType, resourceIdArr[i]);
			while (accessControlList.hasNext()) {
				AccessControlModel ac = accessControlList.next();
				AccessControlAPI.getInstance().removeACResource(ac._id);
			}
			if (UtilString.isNotEmpty(data)) {
				// 2. 重新设置二级管理员权限
				JSONObject dataJ = JSONObject.parseObject(data);
				JSONArray acList = dataJ.getJSONArray("list");
				int accessMode = 0;
				List<AccessControlModel> acModelList = new ArrayList<AccessControlModel>();
				for (int j = 0; j < acList.size(); j++) {
					JSONObject item = acList.getJSONObject(j);
					accessMode = item.getIntValue("accessMode");
					JSONArray assignments = item.getJSONArray("assignments");
					for (int m = 0; m < assignments.size(); m++) {
						JSONObject assignment = (JSONObject) assignments.get(m);
						String assignmentType = assignment.getString("assignmentType");
						String assignmentId = assignment.getString("assignmentId");

						// Only assignments not already found in the cache for this resource, mode
						// and assignee are appended, and only those are passed to the callback.
						if (AccessControlCache.getACModel(resourceType, resourceIdArr[i], assignmentType, assignmentId, accessMode) == null) {
							AccessControlAPI.getInstance().appendACResource(resourceIdArr[i], resourceType, accessMode, assignmentId, assignmentType);
							AccessControlModel model = new AccessControlModel();
							model._resourceId = resourceIdArr[i];
							model._resourceType = resourceType;
							model._accessModel = accessMode;
							model._assignmentId = assignmentId;
							model._assignmentType = assignmentType;
							acModelList.add(model);
						}
					}
				}
				// 统一发起回调
				ACPluginProfile acProfile = ACProfileManager.getProfile(resourceType);
				acProfile.appendCallBack(acProfile.getAppContext().getId(), acModelList);

			}
		}
		return responseObject.toString();
	}

}
