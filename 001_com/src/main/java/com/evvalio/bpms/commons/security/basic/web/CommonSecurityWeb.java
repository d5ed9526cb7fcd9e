/*
 * Builds the console pages and JSON data for viewing, adding and removing permission-group
 * assignments on users, roles, navigation functions, processes, mobile apps and mobile policies.
 * The page methods merge HTML templates with the caller's session id.
 * getCommonSecurityGroupJsonData reads assignments from the permission caches and resolves them to
 * PermissionModel entries. It then lists either the groups already assigned or, in SECURITY_ADD
 * mode, the unassigned groups the current user may grant, and for processes and navigation
 * functions it appends organisation-level access-control rows built by getOrgACData.
 * saveCommonSecurityGroup and removeCommonSecurityGroup write through the permission DAOs,
 * choosing the table and resource type from permissionType, and a save on a navigation function
 * also copies its permission list up to its parent directory and system.
 */
package com.evvalio.bpms.commons.security.basic.web;

import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.security.ac.cache.AccessControlCache;
import com.evvalio.bpms.commons.security.ac.model.AccessControlModel;
import com.evvalio.bpms.commons.security.ac.model.ProcessStartACCM;
import com.evvalio.bpms.commons.security.basic.cache.PermissionAssnCache;
import com.evvalio.bpms.commons.security.basic.cache.PermissionCache;
import com.evvalio.bpms.commons.security.basic.cache.PermissionListCache;
import com.evvalio.bpms.commons.security.basic.dao.PermissionDaoFactory;
import com.evvalio.bpms.commons.security.basic.model.PermissionAssnModel;
import com.evvalio.bpms.commons.security.basic.model.PermissionListModel;
import com.evvalio.bpms.commons.security.basic.model.PermissionModel;
import com.evvalio.bpms.commons.security.mgtgrade.util.GradeSecurityUtil;
import com.evvalio.bpms.org.cache.CompanyCache;
import com.evvalio.bpms.org.cache.DepartmentCache;
import com.evvalio.bpms.org.cache.RoleCache;
import com.evvalio.bpms.org.cache.TeamCache;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.cache.UserMapCache;
import com.evvalio.bpms.org.model.CompanyModel;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.RoleModel;
import com.evvalio.bpms.org.model.TeamModel;
import com.evvalio.bpms.org.model.UserMapModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.org.util.SecurityUtil;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.Html;
import com.evvalio.bpms.util.UtilJson;
import com.evvalio.bpms.util.UtilSerialize;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nRes;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class CommonSecurityWeb {
	/**
	 * Context of the calling user, fixed at construction; it supplies the session id for the
	 * hidden form fields and the UID and context for the category-grant checks.
	 */
	private UserContext _me;

	public CommonSecurityWeb(UserContext uc) {
		this._me = uc;
	}

	/**
	 * Renders the group-security page for one target; the template receives the bare id, the
	 * permission type, the ProcessStartACCM resource type and the session id both as a ready-made
	 * hidden input and as a raw value.
	 */
	public String getCommonSecurityGroup(String id, String permissionType) {
		String sid = "<input type=hidden name=sid value=" + this._me.getSessionId() + ">\n";

		Map<String, Object> macroLibraries = new HashMap<String, Object>();

		// A two-character prefix s_, d_ or f_ is dropped, so "d_123" reaches the template as
		// "123"; any other id passes unchanged.
		if (id.startsWith("s_") || id.startsWith("d_") || id.startsWith("f_")) {
			id = id.substring(2, id.length());
		}
		macroLibraries.put("id", id);
		macroLibraries.put("resourceType", ProcessStartACCM.resourceType);
		macroLibraries.put("permissionType", permissionType);

		macroLibraries.put("sid", sid);
		macroLibraries.put("sessionId", this._me.getSessionId());

		return HtmlPageTemplate.merge("_bpm.platform", "console.m.common.group.security.htm", macroLibraries);
	}

	/**
	 * Returns a ResponseObject whose "data" is a JSON array of grid rows; permissionType picks the
	 * assignment source, type "SECURITY_ADD" switches from assigned groups to candidates, and
	 * permissionName and categoryName filter only the candidate list, with an empty string meaning
	 * no filter.
	 */
	public String getCommonSecurityGroupJsonData(String id, String permissionType, String type, String permissionName,
			String categoryName) {
		ResponseObject ro = ResponseObject.newOkResponse();
		// Pairs a permission id with how it was assigned; equality and hash use only those two
		// fields, so repeats of one permission through the same assignment type collapse in the
		// set, while a direct user copy and a department-inherited copy of it stay separate;
		// permissionModel is filled in later and plays no part in equality.
		class PermissionWrapper {
			private String permissionId;
			private String assignmentType;
			private PermissionModel permissionModel;

			public PermissionWrapper(String permissionId, String assignmentType) {
				this.permissionId = permissionId;
				this.assignmentType = assignmentType;
			}

			@Override
			public boolean equals(Object o) {
				if(this == o) {
					return true;
				}
				if(o == null || getClass() != o.getClass()) {
					return false;
				}
				PermissionWrapper that = (PermissionWrapper)o;
				if(Objects.equals(permissionId, that.permissionId) && Objects.equals(assignmentType,
						that.assignmentType)) {
					return true;
				} else {
					return false;
				}
			}

			@Override
			public int hashCode() {
				return Objects.hash(permissionId, assignmentType);
			}
		}
		Set<PermissionWrapper> permissionWrapperSet = new HashSet<>();
		// Ids reached through the role's direct and org-role assignments are kept apart so the
		// assigned list can mark them with icons.
		Set<String> rolePermissionIdSet = new HashSet<>();
		Set<String> orgrolePermissionIdSet = new HashSet<>();

		// For a user, the list holds direct assignments plus those inherited from the primary
		// department, the role, org-roles and every extra department and role in the user's map
		// entries.
		if ("user".equals(permissionType)) {
			List<PermissionAssnModel> userPermissionAssnList = new ArrayList<PermissionAssnModel>();
			userPermissionAssnList.addAll(PermissionAssnCache.getUserPermissionAssnListByUID(id));
			UserModel user = UserCache.getModel(id);
			// If the user is not in the cache, only the direct assignments gathered above are
			// used.
			if(user != null) {
				userPermissionAssnList.addAll(PermissionAssnCache.getDeptPermissionAssnListByDeptId(user.getDepartmentId()));
				userPermissionAssnList.addAll(PermissionAssnCache.getRolePermissionAssnListByRoleId(user.getRoleId()));
				userPermissionAssnList.addAll(PermissionAssnCache.getOrgrolePermissionAssnList(user));

				List<UserMapModel> maps = UserMapCache.getMapListOfUser(id);
				if(maps != null) {
					for(UserMapModel map : maps) {
						userPermissionAssnList.addAll(PermissionAssnCache.getDeptPermissionAssnListByDeptId(map.getDepartmentId()));
						userPermissionAssnList.addAll(PermissionAssnCache.getRolePermissionAssnListByRoleId(map.getRoleId()));
					}
				}
			}

			// The assignment type is kept so the user grid can tell direct rows from inherited
			// ones.
			for (PermissionAssnModel userPermissionAssnModel : userPermissionAssnList) {
				permissionWrapperSet.add(new PermissionWrapper(userPermissionAssnModel.getPermissionId(),
						userPermissionAssnModel.getAssignmentType()));
			}
		} else if ("role".equals(permissionType)) {
			// Role assignments carry a null type, so a permission reached both directly and
			// through an org-role yields a single wrapper but is recorded in both id sets.
			List<PermissionAssnModel> rolePermissionAssnList = PermissionAssnCache.getRolePermissionAssnListByRoleId(id);
			for (PermissionAssnModel r : rolePermissionAssnList) {
				rolePermissionIdSet.add(r.getPermissionId());
				permissionWrapperSet.add(new PermissionWrapper(r.getPermissionId(), null));
			}
			List<PermissionAssnModel> orgrolePermissionAssnList = PermissionAssnCache.getOrgrolePermissionAssnListByRole(id);
			for (PermissionAssnModel r : orgrolePermissionAssnList) {
				orgrolePermissionIdSet.add(r.getPermissionId());
				permissionWrapperSet.add(new PermissionWrapper(r.getPermissionId(), null));
			}
		} else if ("nav".equals(permissionType)) {
			// Navigation, process, mobile and mobile-policy lists are keyed by resource id and
			// always use a null assignment type.
			List<PermissionListModel> navPermissionAssnList = PermissionListCache.getNavPermissionAssnList(id);
			for (PermissionListModel navPermissionAssnModel : navPermissionAssnList) {

				String permissionId = navPermissionAssnModel.getPermissionId();
				permissionWrapperSet.add(new PermissionWrapper(permissionId, null));
			}
		} else if ("process".equals(permissionType)) {
			List<PermissionListModel> processPermissionAssnList = PermissionListCache
					.getProcessPermissionAssnListByProcessDefId(id);
			for (PermissionListModel processPermissionAssnModel : processPermissionAssnList) {

				String permissionId = processPermissionAssnModel.getPermissionId();
				permissionWrapperSet.add(new PermissionWrapper(permissionId, null));
			}
		} else if ("mobile".equals(permissionType)) {
			List<PermissionListModel> mobileAppPermissionAssnList = PermissionListCache.getMobileAppPermissionAssnList(id);

			for (PermissionListModel navPermissionAssnModel : mobileAppPermissionAssnList) {
				String permissionId = navPermissionAssnModel.getPermissionId();
				permissionWrapperSet.add(new PermissionWrapper(permissionId, null));
			}
		} else if ("mobilePolicy".equals(permissionType)) {
			List<PermissionListModel> mobilePolicyPermissionAssnList = PermissionListCache
					.getMobilePolicyPermissionAssnList(id);
			for (PermissionListModel navPermissionAssnModel : mobilePolicyPermissionAssnList) {
				String permissionId = navPermissionAssnModel.getPermissionId();
				permissionWrapperSet.add(new PermissionWrapper(permissionId, null));
			}
		}

		JSONArray ja = new JSONArray();
		PermissionModel permissionModel = null;
		int count = 0;
		// Group names are ordered with the collation rules of the China locale rather than by char
		// code; both branches below sort with this collator.
		Collator collator = Collator.getInstance(Locale.CHINA);

		Comparator<PermissionModel> comparator = (first, second) -> collator.compare(first.getPermissionName(),
				second.getPermissionName());
		// Candidate mode walks every cached permission in name order and keeps those not yet
		// assigned, in a category the caller may grant, and matching both filters.
		if ("SECURITY_ADD".equals(type)) {
			Iterator<PermissionModel> permissionModelIterator = PermissionCache.getCache().iteratorSorted(comparator);
			Map<String, Boolean> secMap = new HashMap<>();

			// Any assignment type counts as already holding a group, so the wrappers are reduced
			// to bare ids.
			Set<String> permissionIdSet = new HashSet<>();
			for (PermissionWrapper permissionWrapper : permissionWrapperSet) {
				permissionIdSet.add(permissionWrapper.permissionId);
			}

			while (permissionModelIterator.hasNext()) {
				permissionModel = permissionModelIterator.next();
				JSONObject jo = new JSONObject();
				// The grant check runs once per category and is remembered in secMap; a security
				// master gets true for every category, anyone else gets the result of
				// hasSecGroupAssignSec.
				if (secMap.get(permissionModel.getCategoryName()) == null) {
					secMap.put(permissionModel.getCategoryName(),
							GradeSecurityUtil.isSecurityMaster(this._me.getUID()) ? true
									: SecurityUtil.hasSecGroupAssignSec(this._me, permissionModel.getCategoryName()));
				}
				if (!permissionIdSet.contains(permissionModel.getId())
						&& secMap.get(permissionModel.getCategoryName())) {
					// The category must match exactly, while the name filter is a case-insensitive
					// substring test, so "fin" matches "Finance Read".
					if (("".equals(categoryName) || permissionModel.getCategoryName().equals(categoryName))
							&& ("".equals(permissionName) || permissionModel.getPermissionName().toLowerCase()
									.contains(permissionName.toLowerCase()))) {

						jo.put("secGroup", permissionModel.getPermissionName());

						jo.put("secCategory", permissionModel.getCategoryName());

						jo.put("explanation", permissionModel.getPermissionDesc());

						jo.put("id", permissionModel.getId());

						jo.put("dataType", I18nRes.findValue("_bpm.platform", "权限组"));

						ja.add(jo);
						// count tracks only candidate rows; it stays zero in the assigned-list
						// branch.
						count++;
					}
				}
			}
		} else {
			// Assigned-list mode resolves each wrapper to its cached model and drops ids that
			// PermissionCache no longer holds.
			List<PermissionWrapper> sortList = new ArrayList<>();
			for (PermissionWrapper permissionWrapper : permissionWrapperSet) {
				PermissionModel model = PermissionCache.getModel(permissionWrapper.permissionId);
				if (model == null) {
					continue;
				}
				permissionWrapper.permissionModel = model;
				sortList.add(permissionWrapper);
			}
			sortList.sort((first, second) -> collator.compare(first.permissionModel.getPermissionName(),
					second.permissionModel.getPermissionName()));
			for (PermissionWrapper permissionWrapper : sortList) {
				PermissionModel model = permissionWrapper.permissionModel;
				// Both flags can only be true for the role type, because the id sets are filled
				// only there.
				boolean role = rolePermissionIdSet.contains(model.getId());
				boolean orgrole = orgrolePermissionIdSet.contains(model.getId());
				String rolesuf = role
						? " <span><i class='awsui-iconfont' style='color:#3383da'>&#59048;</i></span>"
						: "";
				String suf = orgrole
						? " <span><i class='awsui-iconfont' style='color:#3383da'>&#58958;</i></span>"
						+ rolesuf
						: "";
				JSONObject jsonObj = new JSONObject();
				jsonObj.put("secGroup", I18nRes.findValue("_bpm.platform", "权限组"));
				// The visible label is "category/name" followed by any icon markup built above.
				jsonObj.put("secCategory", model.getCategoryName() + "/" + model.getPermissionName() + suf);
				jsonObj.put("explanation", model.getPermissionDesc());
				jsonObj.put("id", model.getId());
				jsonObj.put("dataType", I18nRes.findValue("_bpm.platform", "权限组"));

				// For users, each row reports its assignment type, and rows not assigned directly
				// to the user are flagged so the grid shows no checkbox for them.
				if ("user".equals(permissionType)) {
					jsonObj.put("assignmentType", permissionWrapper.assignmentType);
					if (!"user".equals(permissionWrapper.assignmentType)) {
						jsonObj.put("AWS_Grid_noCheckbox", true);
					}
				}
				ja.add(jsonObj);
			}
		}
		// Access-control rows are appended only when listing what is assigned (type empty) and
		// only for processes and navigation functions.
		if (UtilString.isEmpty(type) && ("process".equals(permissionType) || "nav".equals(permissionType))) {
			String data = this.getOrgACData(id, permissionType);
			JSONArray acOrg = JSONArray.parseArray(data);
			ja.addAll(acOrg);
		}

		// More than 500 candidate rows with no category filter attaches the "too many groups"
		// message to the response.
		if ((count > 500) && "".equals(categoryName)) {

			ro.put("data", "");

			ro.msg(I18nRes.findValue("_bpm.platform", "权限组数据太多"));
		}
		ro.put("data", ja);
		return ro.toString();
	}

	/**
	 * Reads the access-control entries for starting a process or opening a navigation function and
	 * returns them as a JSON array string of grid rows, one per entry, labelled by assignment
	 * type.
	 */
	public String getOrgACData(String id, String permissionType) {
		JSONArray arr = new JSONArray();
		List<AccessControlModel> acList = new ArrayList<AccessControlModel>();
		if ("process".equals(permissionType)) {
			ProcessDefinition model = ProcessDefCache.getInstance().getModel(id);
			// Process entries are keyed by the definition's version id when the definition is
			// cached; otherwise the given id is used as is.
			String resourceId = model == null ? id : model.getVersionId();
			acList = Cache.iteratorToList(AccessControlCache.getACList("platform.processStart", resourceId));
		} else {
			acList = Cache.iteratorToList(AccessControlCache.getACList("platform.navFunction", id));
		}

		for (AccessControlModel acModel : acList) {
			// Each assignment type is tested on its own; an entry whose target is missing from its
			// cache, or whose type matches none of them, still becomes a row carrying only
			// dataType.
			String assignmentType = acModel._assignmentType;
			JSONObject jsonObj = new JSONObject();
			if ("company".equals(assignmentType)) {
				CompanyModel objModel = CompanyCache.getModel(acModel._assignmentId);
				if (objModel != null) {
					jsonObj.put("secGroup", I18nRes.findValue("_bpm.platform", "单位"));

					jsonObj.put("secCategory", objModel.getName());

					jsonObj.put("explanation", "");
					jsonObj.put("id", acModel._id);
				}
			}
			if ("department".equals(assignmentType)) {
				DepartmentModel objModel = DepartmentCache.getModel(acModel._assignmentId);
				if (objModel != null) {
					jsonObj.put("secGroup", I18nRes.findValue("_bpm.platform", "部门"));

					// Departments are shown by their cached path name rather than a single name.
					jsonObj.put("secCategory", objModel.getPathNameOfCache());

					jsonObj.put("explanation", "");
					jsonObj.put("id", acModel._id);
				}
			}
			if ("role".equals(assignmentType)) {
				RoleModel objModel = RoleCache.getModel(acModel._assignmentId);
				if (objModel != null) {
					jsonObj.put("secGroup", I18nRes.findValue("_bpm.platform", "角色"));

					jsonObj.put("secCategory", objModel.getCategoryName() + "/" + objModel.getName());

					jsonObj.put("explanation", "");
					jsonObj.put("id", acModel._id);
				}
			}
			if ("team".equals(assignmentType)) {
				TeamModel objModel = TeamCache.getModel(acModel._assignmentId);
				if (objModel != null) {
					jsonObj.put("secGroup", I18nRes.findValue("_bpm.platform", "群组"));

					jsonObj.put("secCategory", objModel.getName());

					jsonObj.put("explanation", "");
					jsonObj.put("id", acModel._id);
				}
			}
			if ("user".equals(assignmentType)) {
				UserModel objModel = UserCache.getModel(acModel._assignmentId);
				if (objModel != null) {
					jsonObj.put("secGroup", I18nRes.findValue("_bpm.platform", "人员"));

					jsonObj.put("secCategory", objModel.getUserName());

					jsonObj.put("explanation", "");
					jsonObj.put("id", acModel._id);
				}
			}
			// An org-role is an organisation plus a role, so the label combines both parts of the
			// split id.
			if ("orgrole".equals(assignmentType)) {
				// assignmentId format: orgId|orgType|roleId
				String[] s = acModel._assignmentId.split("\\|");
				String t = "";
				if (s[1].equals("company")) {
					CompanyModel c = CompanyCache.getModel(s[0]);
					// A company that is no longer cached falls back to showing its raw id.
					t = "<I18N#" + I18nRes.findValue("_bpm.platform", "公司") + ">：" + (c == null ? s[0] : c.getName());
				} else if (s[1].equals("department")) {
					DepartmentModel d = DepartmentCache.getModel(s[0]);
					CompanyModel c = null;
					if (d != null) {
						c = CompanyCache.getModel(d.getCompanyId());
					}
					// The department part is written only when both the department and its company
					// resolve; otherwise the label starts with the role part.
					if (c != null) {
						t = "<I18N#部门>：" + c.getName() + "//" + d.getPathNameOfCache();
					}
				}
				RoleModel r = RoleCache.getModel(s[2]);
				if (r != null) {
					// Category and role name are HTML-escaped together because the role name is
					// wrapped in angle brackets.
					t += "，<I18N#角色>：" + Html.escape(r.getCategoryName() + "<" + r.getName() + ">");
				}

				jsonObj.put("secGroup", I18nRes.findValue("_bpm.platform", "组织角色"));
				jsonObj.put("secCategory", t);
				jsonObj.put("explanation", "");
				jsonObj.put("id", acModel._id);
			}

			jsonObj.put("dataType", I18nRes.findValue("_bpm.platform", "AC授权组织"));
			arr.add(jsonObj);
		}
		return arr.toString();

	}

	/**
	 * Renders the add dialog with a category drop-down limited to the categories the caller may
	 * grant; the leading option has value '', which getCommonSecurityGroupJsonData reads as no
	 * category filter.
	 */
	public String getCommonSecurityGroupAdd(String id, String permissionType) {
		String sid = "<input type=hidden name=sid value=" + this._me.getSessionId() + ">\n";

		StringBuilder options = new StringBuilder();
		// categories the current user may assign

		options.append("<option value=''>" + I18nRes.findValue("_bpm.platform", "请选择分类") + "</option>");

		String[] list = PermissionCache.getCategorys();
		for (int i = 0; i < list.length; i++) {
			String categoryName = list[i];
			if (SecurityUtil.hasSecGroupAssignSec(this._me, categoryName)) {
				options.append("<option value='" + categoryName + "'>" + categoryName + "</option>");
			}
		}
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("id", id);
		macroLibraries.put("permissionType", permissionType);
		macroLibraries.put("sid", sid);
		macroLibraries.put("options", options.toString());
		return HtmlPageTemplate.merge("_bpm.platform", "console.m.common.group.security.add.htm", macroLibraries);
	}

	/**
	 * securityList holds space-separated permission ids and one row is inserted per id; user and
	 * role targets get PermissionAssnModel rows with that assignment type, all others get
	 * PermissionListModel rows whose resource type matches the one removeCommonSecurityGroup
	 * deletes by.
	 */
	public String saveCommonSecurityGroup(String id, String pid, String securityList, String permissionType) {
		ResponseObject ro = ResponseObject.newOkResponse();
		// Trimming keeps leading and trailing spaces from producing empty tokens at the ends of
		// the split.
		securityList = securityList.trim();
		UtilString myStr = new UtilString(securityList);

		List<String> myArray = myStr.split(" ");

		if ("user".equals(permissionType)) {
			for (int i = 0; i < myArray.size(); i++) {
				PermissionAssnModel model = new PermissionAssnModel();
				if (!myArray.get(i).toString().equals("")) {
					model.setPermissionId(myArray.get(i).toString());
					model.setAssignmentId(id);
					model.setAssignmentType("user");
					PermissionDaoFactory.createPermissionAssn().insert(model);
				}
			}
		} else if ("role".equals(permissionType)) {
			for (int i = 0; i < myArray.size(); i++) {
				PermissionAssnModel model = new PermissionAssnModel();
				if (!myArray.get(i).toString().equals("")) {
					model.setPermissionId(myArray.get(i).toString());
					model.setAssignmentId(id);
					model.setAssignmentType("role");
					PermissionDaoFactory.createPermissionAssn().insert(model);
				}
			}
		} else if ("nav".equals(permissionType)) {
			// Each id is stored against the function with resource type FunctionObject, then
			// propagated to the parents named in pid.
			for (int i = 0; i < myArray.size(); i++) {
				PermissionListModel model = new PermissionListModel();
				model.setPermissionId(myArray.get(i).toString());
				model.setResourceId(id);
				model.setResourceType("FunctionObject");
				PermissionDaoFactory.createPermissionList().insert(model);
				// set parent auto Permission
				this.setAutoPermissionListIfNot(pid, id, myArray.get(i).toString());
			}
		} else if ("process".equals(permissionType)) {
			for (int i = 0; i < myArray.size(); i++) {
				if (!myArray.get(i).toString().equals("")) {
					PermissionListModel model = new PermissionListModel();
					model.setPermissionId(myArray.get(i).toString());
					model.setResourceId(id);
					model.setResourceType("process");
					PermissionDaoFactory.createPermissionList().insert(model);
				}
			}
		} else if ("mobile".equals(permissionType)) {
			for (int i = 0; i < myArray.size(); i++) {
				PermissionListModel model = new PermissionListModel();
				model.setPermissionId(myArray.get(i).toString());
				model.setResourceId(id);
				model.setResourceType("MobileApp");
				PermissionDaoFactory.createPermissionList().insert(model);
			}
		} else if ("mobilePolicy".equals(permissionType)) {
			for (int i = 0; i < myArray.size(); i++) {
				PermissionListModel model = new PermissionListModel();
				model.setPermissionId(myArray.get(i).toString());
				model.setResourceId(id);
				model.setResourceType("MobilePolicy");
				PermissionDaoFactory.createPermissionList().insert(model);
			}
		}

		return ro.toString();
	}

	/**
	 * pid is a JSON object with sysId and dirId; an empty pid skips everything, and nothing is
	 * copied when the function itself has no navigation permissions.
	 */
	private void setAutoPermissionListIfNot(String pid, String id, String permissionId) {
		// copies the function's permissions onto its parent directory and system
		if (!"".equals(pid)) {
			JSONObject jo = UtilSerialize.parseObject(pid);
			String sysId = UtilJson.optString(jo, "sysId");
			String dirId = UtilJson.optString(jo, "dirId");
			List<PermissionListModel> funList = PermissionListCache.getNavPermissionAssnList(id);
			if (!UtilString.isEmpty(funList)) {
				// For the directory and then for the system, existing entries for the same
				// permission id are deleted before the function's whole list is copied onto that
				// parent.
				if (!UtilString.isEmpty(dirId)) {
					List<PermissionListModel> dirList = PermissionListCache.getNavPermissionAssnList(dirId);
					if (!UtilString.isEmpty(dirList)) {
						for (PermissionListModel d : dirList) {
							if (d.getPermissionId().equals(permissionId)) {
								PermissionDaoFactory.createPermissionList().delete(d.getId());
							}
						}
					}
					this.copyPermissionList(funList, dirId);
				}
				if (!UtilString.isEmpty(sysId)) {
					List<PermissionListModel> sysList = PermissionListCache.getNavPermissionAssnList(sysId);
					if (!UtilString.isEmpty(sysList)) {
						for (PermissionListModel d : sysList) {
							if (d.getPermissionId().equals(permissionId)) {
								PermissionDaoFactory.createPermissionList().delete(d.getId());
							}
						}
					}
					this.copyPermissionList(funList, sysId);
				}
			}
		}
	}

	/**
	 * Copies each permission row of a function onto navId, skipping any permission navId already
	 * holds, so repeated calls add no duplicate for the same permission.
	 */
	private void copyPermissionList(List<PermissionListModel> funList, String navId) {
		for (PermissionListModel permissionListModel : funList) {
			PermissionListModel cacheModel = PermissionListCache
					.getPermissionByPermissionIdAndResourceId(permissionListModel.getPermissionId(), navId);
			if (cacheModel != null) {
				continue;
			}
			PermissionListModel model = new PermissionListModel();
			// The copy takes all fields from the source row, then gets an empty id and the new
			// resource id so it is inserted as a separate row for the parent.
			model.setModel(permissionListModel);
			model.setId("");
			model.setResourceId(navId);
			PermissionDaoFactory.createPermissionList().insert(model);
		}
	}

	/**
	 * The trimmed securityList is passed whole to the DAO, with the same resource types used when
	 * saving; an unknown permissionType removes nothing and still answers OK.
	 */
	public String removeCommonSecurityGroup(String id, String securityList, String permissionType) {
		ResponseObject ro = ResponseObject.newOkResponse();
		securityList = securityList.trim();
		try {
			if ("user".equals(permissionType)) {

				PermissionDaoFactory.createPermissionAssn().removePermAssn(id, "user", securityList);
			} else if ("role".equals(permissionType)) {

				PermissionDaoFactory.createPermissionAssn().removePermAssn(id, "role", securityList);
			} else if ("nav".equals(permissionType)) {

				PermissionDaoFactory.createPermissionList().removeFromPermissions(id, "FunctionObject", securityList);
			} else if ("process".equals(permissionType)) {

				PermissionDaoFactory.createPermissionList().removeFromPermissions(id, "process", securityList);
			} else if ("mobile".equals(permissionType)) {

				PermissionDaoFactory.createPermissionList().removeFromPermissions(id, "MobileApp", securityList);
			} else if ("mobilePolicy".equals(permissionType)) {

				PermissionDaoFactory.createPermissionList().removeFromPermissions(id, "MobilePolicy", securityList);
			}

		} catch (Exception e) {
			ro.err(I18nRes.findValue("_bpm.platform", "操作失败详情请查看错误日志"));
			e.printStackTrace(System.err);
			return ro.toString();
		}

		return ro.toString();
	}

	public String removeNavSecurityGroup(String id, String permissionType) {
		ResponseObject ro = ResponseObject.newOkResponse();

		return ro.toString();
	}

	public String updateNavSecurityGroup(String navId) {
		ResponseObject ro = ResponseObject.newOkResponse();

		return ro.toString();
	}
}
