/*
 * Builds the JSON nodes of the organisation-management tree for companies, departments, roles and
 * role groups, permission groups, virtual units, departments and users, teams and users. Most
 * builders form a node id from a fixed type prefix plus the model id, a pid naming the parent
 * node's id, a display name passed through I18nRes and Html.escape, an iconFont object and a type
 * tag. Each String method only serializes its JSONObject counterpart. Parent links line up because
 * children rebuild the parent's prefix, and role groups are keyed by an MD5 digest of the group
 * name in both the group and role builders. getRolesToJSON and getDeptToJSON build whole lists in
 * one call, the latter as comma-joined object literals rather than an array.
 */
package com.evvalio.bpms.org.util;

import com.evvalio.bpms.commons.security.basic.cache.PermissionAssnCache;
import com.evvalio.bpms.commons.security.basic.model.PermissionModel;
import com.evvalio.bpms.commons.security.high.HighSecurity;
import com.evvalio.bpms.commons.security.mgtgrade.util.GradeSecurityUtil;
import com.evvalio.bpms.org.cache.DepartmentCache;
import com.evvalio.bpms.org.cache.RoleCache;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.cache.VCompanyCache;
import com.evvalio.bpms.org.cache.VDeptCache;
import com.evvalio.bpms.org.model.CompanyModel;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.RoleModel;
import com.evvalio.bpms.org.model.TeamMemberModel;
import com.evvalio.bpms.org.model.TeamModel;
import com.evvalio.bpms.org.model.UserMapModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.org.model.VDeptModel;
import com.evvalio.bpms.org.model.VUnitModel;
import com.evvalio.bpms.org.model.VUserModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.Html;
import com.evvalio.bpms.util.MD5;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nMetadataUtil;
import com.evvalio.i18n.I18nRes;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;

/**
 * All members are static and no fields are kept, so calls need no set-up and no particular order.
 */
public class OrgTreeJsonUtil {
	

	/**
	 * Serializes the object from getCompanyJsonObject; the other String builders below pair with
	 * their JSONObject builders the same way.
	 */
	public static String getCompanyJson(UserContext _me, CompanyModel companyModel) {
		return getCompanyJsonObject(_me, companyModel).toString();
	}

	/**
	 * The caller counts as master if it is a full or a read-only manager of the company; a
	 * non-master still gets the node, only marked with cls 'disable'.
	 */
	public static JSONObject getCompanyJsonObject(UserContext _me, CompanyModel companyModel) {
		boolean isMaster = SecurityUtil.isCompanyManager(_me, companyModel.getId())||SecurityUtil.isCompanyReadonlyManager(_me, companyModel.getId());
		JSONObject companyJson = new JSONObject();
		if (!isMaster) {
			companyJson.put("cls", "disable");
		}
		// Department nodes whose parent is '0' build their pid from this same prefix plus the
		// company id, so the two must stay in step.
		companyJson.put("id", "AWS_NODE_OC_ID_" + companyModel.getId());
		companyJson.put("pid", "AWS_NODE_RT_ID_Org");
		// The company name is used as the i18n key, and a fixed bracketed suffix is appended when
		// isValid() is false.
		companyJson.put("name", I18nRes.findValue("_bpm.platform", companyModel.getName()) + (companyModel.isValid() ? "" : "[注销]"));
		companyJson.put("requestType", "Company");

		// Only param1 carries a value, the company id; param2 and param3 are present but empty.
		companyJson.put("param1", companyModel.getId());
		companyJson.put("param2", "");
		companyJson.put("param3", "");
		JSONObject com1 = new JSONObject();
		com1.put("code", "&#59128;");
		com1.put("color", "#1296db");
		companyJson.put("iconFont", com1);
		companyJson.put("type", "Company");
		companyJson.put("isMaster", isMaster);
		companyJson.put("open", false);
		return companyJson;
	}

	public static String getDepartmentJson(UserContext me, DepartmentModel model, boolean isMaster, boolean isSetSecurity, String pid) {
		return getDepartmentJsonObject(me, model, isMaster, isSetSecurity, pid).toString();
	}

	/**
	 * Both master branches give the same result, so isSetSecurity does not change the output; only
	 * a non-master caller gets cls 'disable'. The name is HTML-escaped before the i18n lookup.
	 */
	public static JSONObject getDepartmentJsonObject(UserContext me, DepartmentModel model, boolean isMaster, boolean isSetSecurity, String pid) {
		String qtip = "";
		String text = "";
		String cls = "";
		if (isMaster && !isSetSecurity) {
			text = model.getName();
		} else if (isMaster && isSetSecurity) {
			text = model.getName();
		} else {
			qtip = "";
			cls = "disable";
			text = model.getName();
		}

		JSONObject departmentJson = new JSONObject();
		// A department with an empty id still gets a node id, but from a random UUID, so it
		// differs on every call and no other node can name it as pid.
		departmentJson.put("id", "AWS_NODE_OD_ID_" + (UtilString.isEmpty(model.getId()) ? UUIDGener.getUUID() : model.getId()));
		departmentJson.put("name", I18nRes.findValue("_bpm.platform", Html.escape(text)) + (model.isValid() ? "" : "[注销]"));
		departmentJson.put("parentId", model.getParentDepartmentId());

		// An already prefixed company or department pid is used as is; a bare id is prefixed
		// according to this department's own parent. Example: pid 'c1' with parent '0' gives
		// 'AWS_NODE_OC_ID_c1', while pid 'd7' with parent 'd7' gives 'AWS_NODE_OD_ID_d7'.
		if(pid.startsWith("AWS_NODE_OC_ID_")||pid.startsWith("AWS_NODE_OD_ID_")) {
			departmentJson.put("pid", pid);
		}else {
			// On this path the parent id must be non-null, since equals is called on it; '0' marks
			// a top-level department.
			String parentId=model.getParentDepartmentId();
			if(!parentId.equals("0")) {
				departmentJson.put("pid", "AWS_NODE_OD_ID_"+pid);
			}else {
				departmentJson.put("pid", "AWS_NODE_OC_ID_"+pid);
			}
		}
		departmentJson.put("companyId", model.getCompanyId());
		departmentJson.put("boxType", "0");
		departmentJson.put("param1", model.getId());
		departmentJson.put("param2", "");
		departmentJson.put("param3", "");

		departmentJson.put("menu", true);
		departmentJson.put("cls", cls);
		JSONObject dept=new JSONObject();
		dept.put("code", "&#59318;");
		dept.put("color", "#555");
		
		departmentJson.put("iconFont", dept);
		departmentJson.put("open",false);
		departmentJson.put("isMaster",isMaster);
		departmentJson.put("oindex",model.getOrderIndex());
		// Only the count of direct sub-departments is sent; a null list from the cache counts as
		// 0.
		List<DepartmentModel> subdeptlist = DepartmentCache.getSubDepartments(model.getId());
		departmentJson.put("type", "Department");
		departmentJson.put("subdeptcount", (subdeptlist!=null?subdeptlist.size():0));
		return departmentJson;
	}

	
	public static String getRoleGroupJson(UserContext me, String groupName) {
		return getRoleGroupJsonObject(me, groupName).toString();
	}

	/**
	 * The group id is the MD5 digest of the group name, so the same group always yields the same
	 * id; getRoleJsonObject recomputes this digest from a role's category name to point at it.
	 */
	public static JSONObject getRoleGroupJsonObject(UserContext me, String groupName) {

		// id=<ID_PREFIX>|<岗位分组MD5>
		String id = "";
		String text = "";
		MD5 md5 = new MD5();
		id = "AWS_NODE_RG_ID_"+ md5.toDigest(groupName);
		// Text is resolved for the caller's language through I18nMetadataUtil; param1 below still
		// carries the untranslated group name.
		text = I18nMetadataUtil.findValue("_bpm.platform", "ROLE_GROUPNAME_",
				groupName, me.getLanguage(), groupName);
		JSONObject roleGroupJson = new JSONObject();
		roleGroupJson.put("id", id);
		roleGroupJson.put("pid", "AWS_NODE_RT_ID_Role");
		roleGroupJson.put("name", I18nRes.findValue("_bpm.platform", Html.escape(text)));
		roleGroupJson.put("groupName", Html.escape(groupName));
		roleGroupJson.put("open", false);
		roleGroupJson.put("type", "RoleGroup");
		roleGroupJson.put("param1", groupName);
		roleGroupJson.put("param2", "");
		roleGroupJson.put("param3", "");
		JSONObject role=new JSONObject();
		role.put("code", "&#58995;");
		role.put("color", "rgb(230, 155, 67)");
		roleGroupJson.put("iconFont",role);
		return roleGroupJson;
	}

	
	public static String getRoleJson(UserContext me, RoleModel model, String groupName) {
		return getRoleJsonObject(me, model, groupName).toString();
	}
	
	/**
	 * The id joins role id and department id, so one role shown under several departments gives
	 * distinct nodes. Example: role 'r1' in 'd2' becomes 'AWS_NODE_DR_ID_r1_d2' with pid
	 * 'AWS_NODE_OD_ID_d2'; param2 and param3 carry the department and company ids.
	 */
	public static JSONObject getDepartmentRoleJsonObject(RoleModel model, String deptId, String companyId) {
		String id = "AWS_NODE_DR_ID_" + model.getId() + "_"+deptId;
		String pid = "";
		JSONObject roleJson = new JSONObject();
		roleJson.put("id", id);
		roleJson.put("open", false);
		roleJson.put("menu", true);
		roleJson.put("name", model.getNameI18N());
		roleJson.put("type", "departmentRole");
		roleJson.put("param1", model.getId());
		
		roleJson.put("param2", deptId);
		roleJson.put("param3", companyId);
		pid = "AWS_NODE_OD_ID_" + deptId;
		roleJson.put("pid", pid);
		JSONObject role = new JSONObject();
		role.put("code", "&#xec78");
		role.put("color", "#555");
		roleJson.put("iconFont", role);
		return roleJson;
	}
	
	/**
	 * A groupName equal to the role root id places the role directly under that root. Any other
	 * value puts it under its role-group node, whose id is rebuilt from the role's category name,
	 * not from groupName. Only the root branch sets open.
	 */
	public static JSONObject getRoleJsonObject(UserContext me, RoleModel model, String groupName) {
		// id=<ID_PREFIX>|<岗位唯一标识符>
		String id = "AWS_NODE_OR_ID_" + model.getId();
		MD5 md5 = new MD5();

		String pid = "";
		JSONObject roleJson = new JSONObject();
		roleJson.put("id", id);

		roleJson.put("name", model.getNameI18N());

		roleJson.put("type", "Role");
		roleJson.put("param1", groupName);
		if ("AWS_NODE_RT_ID_Role".equals(groupName)) {
			pid = "AWS_NODE_RT_ID_Role";
			roleJson.put("open", false);
			roleJson.put("pid", pid);
			JSONObject role=new JSONObject();
			role.put("code", "&#59209;");
			role.put("color", "#555");
			roleJson.put("iconFont", role);
		} else {
			pid = "AWS_NODE_RG_ID_"+ md5.toDigest(model.getCategoryName());
			roleJson.put("pid", pid);
			JSONObject role=new JSONObject();
			role.put("code", "&#xec78");
			role.put("color", "#555");
			roleJson.put("iconFont", role);
		}
		return roleJson;
	}

	
	public static String getSecurityCategoryJson(UserContext me, String securityGroupCategoryName) {
		return getSecurityCategoryJsonObject(me, securityGroupCategoryName).toString();
	}

	public static JSONObject getSecurityCategoryJsonObject(UserContext me, String securityGroupCategoryName) {
		JSONObject securityJson = new JSONObject();
		String id = "";
		String text = "";
		// A fresh object id is drawn on every call, so a category node has no stable id between
		// requests; any spaces in it are then replaced by underscores.
		id = "AWS_NODE_SC_ID_"+UUIDGener.getObjectId();
		text = securityGroupCategoryName;
		id = id.contains(" ") ? id.replace(" ", "_") : id;
		securityJson.put("id", id);
		securityJson.put("pid", "AWS_NODE_RT_ID_Org");
		String url = "";
		// The category name is URL-encoded as UTF-8 for the query string; Java requires every
		// platform to support UTF-8, so the catch branch that uses the raw name is not expected to
		// run.
		try {
			url = "./w?sid=" + me.getSessionId() + "&cmd=CONSOLE_M_SEC_GROUP_LIST" + "&categoryName="
					+ URLEncoder.encode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			url = "./w?sid=" + me.getSessionId() + "&cmd=CONSOLE_M_SEC_GROUP_LIST" + "&categoryName="
					+ text;
		}
		securityJson.put("url",url);
		securityJson.put("name", I18nRes.findValue("_bpm.platform", Html.escape(text)));
		securityJson.put("open", false);
		JSONObject sec=new JSONObject();
		sec.put("code", "&#58995;");
		sec.put("color", "#e69b43");
		securityJson.put("iconFont", sec);
		return securityJson;
	}

	
	public static String getSecurityGroupJson(UserContext me, PermissionModel model, String param) {

		return getSecurityGroupJsonObject(me, model, param).toString();
	}

	

	public static JSONObject getSecurityGroupJsonObject(UserContext me, PermissionModel model, String param) {
		JSONObject securityGroupJson = new JSONObject();
		String css1 = "";
		String css2 = "";
		// Groups with no association in PermissionAssnCache get a tooltip title and cls
		// 'titleColor'; groups in use get neither.
		if (!PermissionAssnCache.existAssn(model.getId())) {
			securityGroupJson.put("title","该权限组未被使用");
			securityGroupJson.put("cls","titleColor");

		}
		String id = "";
		String text = "";

		id =  "AWS_NODE_SG_ID_" + model.getId();

		text = css1 + model.getPermissionName() + css2;
		// The prefix 'AWS_NODE_SG_ID_' is 15 characters long, so substring(15) recovers the raw
		// group id for the URL; for example, 'AWS_NODE_SG_ID_g5' gives 'g5'.
		String paramId=id.substring(15);
		securityGroupJson.put("id", id);
		securityGroupJson.put("name", I18nRes.findValue("_bpm.platform", Html.escape(text)));
		// param is used as the pid verbatim; no prefix is added.
		securityGroupJson.put("pid", param);
		securityGroupJson.put("url", "./w?sid=" + me.getSessionId()
				+ "&cmd=CONSOLE_M_SEC_GROUP_OPEN" + "&groupId=" + paramId);
		JSONObject sec=new JSONObject();
		sec.put("code", "&#58894;");
		sec.put("color", "#c07608");
		securityGroupJson.put("iconFont", sec);
		return securityGroupJson;
	}

	

	
	public static String getVUserJson(UserContext _me, VUserModel vu, String pid) {
		return getVUserJsonObject(_me, vu, pid).toString();
	}

	/**
	 * The virtual department and then its unit are resolved from the caches; both must exist,
	 * because their getters are called without null checks. The display name comes from UserCache
	 * by the virtual user's UID.
	 */
	public static JSONObject getVUserJsonObject(UserContext _me, VUserModel vu, String pid) {
		VDeptModel vDeptModel = VDeptCache.getModel(vu.getDeptId());
		VUnitModel vCompanyModel = VCompanyCache.getModel(vDeptModel.getUnitId());
		
		JSONObject vUserJson = new JSONObject();
		vUserJson.put("id", "AWS_NODE_VU_ID_" + vu.getId());
		vUserJson.put("name", I18nRes.findValue("_bpm.platform", Html.escape(UserCache.getModel(vu.getUID())
				.getUserName())));
		// Managers differ from other users only in the icon colour.
		if(vu.isManager()) {
			JSONObject vU=new JSONObject();
			vU.put("code", "&#58939;");
			vU.put("color", "#E8574E");
			vUserJson.put("iconFont", vU);
		}else {
			JSONObject vU=new JSONObject();
			vU.put("code", "&#58939;");
			vU.put("color", "#555");
			vUserJson.put("iconFont", vU);
		}
		vUserJson.put("type", "VU");
		vUserJson.put("pid",pid);
		vUserJson.put("uid", vu.getUID());
		vUserJson.put("userId",vu.getId());
		vUserJson.put("companyId", vCompanyModel.getId());
		vUserJson.put("deptId", vDeptModel.getId());
		vUserJson.put("oindex","vDeptModel._orderIndex");
		// Manage rights are judged on the whole virtual unit, not on the department.
		vUserJson.put("isMaster",ACUtil.canManager(_me, vCompanyModel));
		return vUserJson;
	}
	
	public static String getVDeptJson(UserContext _me, VDeptModel vd, String pid) {
		return getVDeptJsonObject(_me, vd, pid).toString();
	}

	/**
	 * isMaster is computed from the department's unit, so it agrees with the virtual users of the
	 * same unit.
	 */
	public static JSONObject getVDeptJsonObject(UserContext _me, VDeptModel vd, String pid) {
		VUnitModel vc=VCompanyCache.getModel(vd.getUnitId());
		JSONObject m = new JSONObject();
		m.put("id", "AWS_NODE_VD_ID_" + vd.getId());
		m.put("name", I18nRes.findValue("_bpm.platform", Html.escape(vd.getName())));
		m.put("param1", "AWS_NODE_VD_ID_" + vd.getId());
		m.put("pid",pid);
		JSONObject vD=new JSONObject();
		vD.put("code", "&#59318;");
		vD.put("color", "#555");
		m.put("iconFont", vD);
		m.put("open",false);
		m.put("type","VD");
		m.put("isMaster", ACUtil.canManager(_me, vc));
		return m;
	}

	
	public static String getVCompanyJson(UserContext _me, VUnitModel vc, String pid) {
		return getVCompanyJsonObject(_me, vc, pid).toString();
	}

	public static JSONObject getVCompanyJsonObject(UserContext _me, VUnitModel vc, String pid) {
		String text = vc.getName();
		if (vc.getStatus() == 1) {
			text = vc.getName() ;
		}
		
		JSONObject m = new JSONObject();
		m.put("id", "AWS_NODE_VC_ID_" + vc.getId());

		m.put("name", I18nRes.findValue("_bpm.platform", Html.escape(text)));
		
		JSONObject vC=new JSONObject();
		vC.put("code", "&#59128;");
		vC.put("color", "#1296db");
		m.put("iconFont", vC);
		m.put("pid", pid);
		// param1 carries the unit's rDeptId as a string, param2 the unit id, and param3 repeats
		// pid.
		m.put("param1", String.valueOf(vc.getrDeptId()));
		m.put("param2", vc.getId());
		m.put("param3", pid);
		
		m.put("open",false);
		m.put("type","VC");
		m.put("isMaster",ACUtil.canManager(_me, vc));
		return m;
	}

	
	public static String getVCategoryJson(Object o, String pid) {
		return getVCategoryJsonObject(o, pid).toString();
	}

	/**
	 * The object is used only through toString(). Its MD5 digest forms the id, so equal strings
	 * give equal ids, and the same text becomes both the name and param1.
	 */
	public static JSONObject getVCategoryJsonObject(Object o, String pid) {
		MD5 md5 = new MD5();
		JSONObject m = new JSONObject();
		m.put("id", "AWS_NODE_VG_ID_"
				+ md5.toDigest(o.toString()));

		m.put("name", I18nRes.findValue("_bpm.platform", Html.escape(o.toString())));
		m.put("open", false);
		// pid must be non-null; the literal string 'undefined' is replaced by the virtual
		// organisation root.
		if (pid.equals("undefined")){
			pid = "AWS_NODE_VRT_ID_VOrg";
		}
		m.put("pid",pid);
		m.put("param1", o.toString());
		JSONObject vt=new JSONObject();
		vt.put("code", "&#58995;");
		vt.put("color", "rgb(230, 155, 67)");
		m.put("iconFont", vt);
		m.put("type","VG");
		return m;
	}

	
	
    public static String getTeamJson(TeamModel model,String pid,String hasleaf) {
		return getTeamJsonObject(model, pid, hasleaf).toString();
	}

	public static JSONObject getTeamJsonObject(TeamModel model,String pid,String hasleaf) {
		JSONObject teamJson = new JSONObject();
		teamJson.put("id", "AWS_NODE_OT_ID_" + model.getId());
		teamJson.put("name", model.getNameI18N());
		// Only the literal 'undefined' is changed, to the team root; every other pid, prefixed or
		// not, is kept as given. hasleaf is stored unchanged as a string.
		if(pid.startsWith("AWS_NODE_OT_ID_")) {
			teamJson.put("pid", pid);
		}else if(pid.equals("undefined")) {
			teamJson.put("pid", "AWS_NODE_RT_ID_Team");
		}else {
			teamJson.put("pid", pid);
		}
		
		teamJson.put("open", false);
		teamJson.put("param1", model.getId());
		teamJson.put("param2", "");
		teamJson.put("param3", "");
		teamJson.put("hasleaf", hasleaf);
		JSONObject t=new JSONObject();
		t.put("code", "&#58958;");
		t.put("color", "#555");
		teamJson.put("iconFont", t);
		teamJson.put("type", "Team");
		return teamJson;
	}

	
	/**
	 * Overload for a user outside any team: it passes a null team member, which selects the plain
	 * user id form.
	 */
	public static String getUserJson(UserModel model,boolean isMaster,String pid) {
		TeamMemberModel teamMemberModel = null;
		return getUserJson(model, teamMemberModel, isMaster, pid);
	}
	
	public static String getUserJson(UserModel model,TeamMemberModel teamMemberModel,boolean isMaster,String pid) {		
		return getUserJsonObject(model, teamMemberModel, isMaster, pid).toString();
	}
	
	public static JSONObject getUserJsonObject(UserModel model,boolean isMaster,String pid) {
		TeamMemberModel teamMemberModel = null;
		return getUserJsonObject(model, teamMemberModel, isMaster, pid);
	}
	
	public static JSONObject getUserJsonObject(UserModel model, TeamMemberModel teamMemberModel, boolean isMaster,String pid) {
		JSONObject userJson = new JSONObject();
		String qtip = "<br/>可直接拖动该用户到其他部门";
		if (UtilString.isEmpty(model.getUniqueId())) {
			qtip = "更多帐户请在数据列表中进行管理";
		}
		// The department must be in the cache, since its company id is read below without a null
		// check.
		DepartmentModel deptModel = DepartmentCache.getModel(model.getDepartmentId());
		// 用户节点id：前缀 + 父节点标识 + "_" + 用户唯一标识
		String id = "AWS_NODE_OU_ID_";
		// A pid longer than 15 characters is taken to carry a 15-character prefix such as
		// 'AWS_NODE_OD_ID_', which is dropped so the id becomes prefix, parent id, '_' and user
		// id. Example: pid 'AWS_NODE_OD_ID_d1' with uniqueId 'u9' gives 'AWS_NODE_OU_ID_d1_u9'.
		// Including the parent keeps ids distinct when one user appears under several parents. An
		// empty uniqueId is replaced by a random UUID.
		if(pid.length()>15) {
			id+= pid.substring(15, pid.length()) + "_"+ (UtilString.isEmpty(model.getUniqueId())?UUIDGener.getUUID():(model.getUniqueId()+""));
		}else {
			// A pid of 15 characters or fewer is left out, so the id is the prefix plus uniqueId
			// alone.
			id+=model.getUniqueId();
		}
		// Team members get a 'TU' id instead, built the same way, except that a short pid is kept
		// whole; for example, pid 't3' with 'u9' gives 'AWS_NODE_TU_ID_t3_u9'.
		if (teamMemberModel != null) {
			if(pid.length()>15) {
				id  = "AWS_NODE_TU_ID_" + pid.substring(15, pid.length())  + "_"  + model.getUniqueId();
			}else {
				id  = "AWS_NODE_TU_ID_" + pid  + "_"  + model.getUniqueId();
			}
			
		}

		userJson.put("id", id);
		userJson.put("name", I18nRes.findValue("_bpm.platform", Html.escape(model.getUserName())));
		JSONObject tU=new JSONObject();
		if(model.isManager()) {
			tU.put("code", "&#58939;");
			tU.put("color", "#E8574E");
			userJson.put("iconFont", tU);
		}else {
			tU.put("code", "&#58939;");
			tU.put("color", "#555");
			userJson.put("iconFont", tU);
		}
		
		// Department, department-role and team parents are kept as given; any other pid is treated
		// as a bare department id and prefixed.
		if (pid.startsWith("AWS_NODE_OD_ID_")
				|| pid.startsWith("AWS_NODE_DR_ID_")
				|| pid.startsWith("AWS_NODE_OT_ID_")) {
			userJson.put("pid", pid);
		} else {
			userJson.put("pid", "AWS_NODE_OD_ID_"+pid);
		}
		userJson.put("userId", model.getUniqueId());
		userJson.put("uid", model.getUID());
		userJson.put("deptId", model.getDepartmentId());
		userJson.put("companyId", deptModel.getCompanyId());
		userJson.put("isMaster",isMaster);
		
		// teamId appears only on team-member nodes.
		if (teamMemberModel != null) {
			userJson.put("teamId", teamMemberModel.getTeamId());
		}
		userJson.put("type", "User");
		userJson.put("oindex", model.getOrderIndex());
		return userJson;
	}

	
	public static String getUserMapJson(UserModel model, UserMapModel userMapMpdel, String pid) {
		JSONObject obj = getUserMapJsonObject(model, userMapMpdel, pid);
		return obj == null ? "" : obj.toString();
	}

	/**
	 * Returns null when the user's department is not in the cache. getUserMapJson turns that into
	 * an empty string, so direct callers of this method must check for null.
	 */
	public static JSONObject getUserMapJsonObject(UserModel model, UserMapModel userMapMpdel, String pid) {
		DepartmentModel deptModel = DepartmentCache.getModel(model.getDepartmentId());
		if (deptModel == null) {
			return null;
		}

		JSONObject userMapJson = new JSONObject();
		// A fresh object id is placed before the user id, so every call yields a new node id, even
		// for the same user and mapping.
		String id = "AWS_NODE_OM_ID_" + UUIDGener.getObjectId()+ model.getUniqueId();
		userMapJson.put("id", id);
		// Unlike the other builders, the i18n lookup runs on the raw name, and the escaping is
		// applied after the fixed suffix is appended.
		userMapJson.put("name", Html.escape( I18nRes.findValue("_bpm.platform", model.getUserName()) + "(兼)"));

		JSONObject oM=new JSONObject();
		
		// The manager colour follows the mapping model, not the user's own manager flag.
		if(userMapMpdel.isManager()) {
			oM.put("code", "&#58939;");
			oM.put("color", "#E8574E");
			userMapJson.put("iconFont", oM);
		}else {
			oM.put("code", "&#58939;");
			oM.put("color", "#555");
			userMapJson.put("iconFont", oM);
		}
		// Only a department prefix is recognised; anything else is treated as a bare department
		// id.
		if(pid.startsWith("AWS_NODE_OD_ID_"))
			userMapJson.put("pid", pid);
		else
			userMapJson.put("pid", "AWS_NODE_OD_ID_"+pid);
		
		userMapJson.put("deptId", model.getDepartmentId());
		userMapJson.put("companyId", deptModel.getCompanyId());
		userMapJson.put("uid", model.getUID());
		userMapJson.put("userId", model.getUniqueId());
		userMapJson.put("oindex", model.getOrderIndex());
		userMapJson.put("type", "User");
		return userMapJson;
	}

	/*
	 * 获取字符串化的岗位树形结构(含有岗位分组)
	 * groupName：岗位分组名称
	 * filter：查询条件-岗位名称-不填为列出全部
	 */
	public static String getRolesToJSON(UserContext me, String groupName, String filter, String mark, String isMultiple) {
		// The mode depends on which of filter and groupName are blank, and both must be non-null
		// since trim() is called on them. Both blank gives a root plus one node per visible role
		// group; a blank filter alone gives the roles of groupName under mark; otherwise every
		// cached role whose name contains filter is listed under root. An item is visible to a
		// security master or to a caller with role-assign rights on its category.
		JSONArray roleArray = new JSONArray();
		// Boolean.valueOf gives true only for 'true' in any letter case; any other value, null
		// included, gives false. When true, the root node is marked nocheck.
		boolean isCheck = Boolean.valueOf(isMultiple);
		if ("".equals(filter.trim()) && "".equals(groupName.trim())) {
			JSONObject rootData = new JSONObject();
			if (isCheck) {
				rootData.put("nocheck", Boolean.valueOf(isCheck));
			}
			rootData.put("id", "root");
			rootData.put("open", Boolean.valueOf(true));
			rootData.put("name", I18nRes.findValue("_bpm.platform", "岗位角色"));
			
			JSONObject roleR=new JSONObject();
			roleR.put("code", "&#59209;");
			roleR.put("color", "#555");
			rootData.put("iconFont", roleR);
			
			roleArray.add(rootData);
			String[] roleGroups = RoleCache.getCategoryNames();
			for (int i = 0; i < roleGroups.length; i++) {
				if (GradeSecurityUtil.isSecurityMaster(me.getUID()) || SecurityUtil.hasRoleAssignSec(me,roleGroups[i])) {
					JSONObject childNode = new JSONObject();
					// Group ids come from the position in getCategoryNames(), so they stay stable
					// only while that order does. Positions skipped for lack of rights leave gaps,
					// e.g. Role_Group_0 then Role_Group_2.
					childNode.put("id", "Role_Group_" + i);
					childNode.put("name", Html.escape(roleGroups[i]));
					JSONObject roleG=new JSONObject();
					roleG.put("code", "&#59209;");
					roleG.put("color", "#555");
					childNode.put("iconFont", roleG);
					childNode.put("open", false);
					childNode.put("pid", "root");
					roleArray.add(childNode);
				}
			}
		}else if ("".equals(filter.trim())) {
			List<RoleModel> h = RoleCache.getListOfGroup(groupName);
			// Read once before the loop; while it is on, one fixed role id is left out of the
			// list.
			boolean openHighSecurity=HighSecurity.isON();
			for (int i = 0; i < h.size(); i++) {
				RoleModel model=h.get(i);
				if (GradeSecurityUtil.isSecurityMaster(me.getUID()) || SecurityUtil.hasRoleAssignSec(me,model.getCategoryName())) {
					if(openHighSecurity&&"d102c89d-55f3-4865-9d5c-c00b7f47b803".equals(model.getId())) {
						continue;
					}
					JSONObject childNode = new JSONObject();
					childNode.put("id", "Role_" + model.getId());
					childNode.put("name", model.getName());
					JSONObject role_=new JSONObject();
					role_.put("code", "&#xec78;");
					role_.put("color", "#555555");
					childNode.put("iconFont", role_);
					// No root node is emitted in this mode, so these nodes hang under the
					// caller-given mark.
					childNode.put("pid", mark);
					childNode.put("groupName", model.getCategoryName());

					roleArray.add(childNode);
				}
			}

		} else {
			Iterator<RoleModel> h = RoleCache.getCache().iterator();
			JSONObject rootData = new JSONObject();
			if (isCheck) {
				rootData.put("nocheck", Boolean.valueOf(isCheck));
			}
			rootData.put("id", "root");
			rootData.put("open", Boolean.valueOf(true));
			rootData.put("name", I18nRes.findValue("_bpm.platform", "岗位角色"));
			
			JSONObject roleR=new JSONObject();
			roleR.put("code", "&#59209;");
			roleR.put("color", "#555");
			rootData.put("iconFont", roleR);
			
			roleArray.add(rootData);
			while (h.hasNext()) {
				RoleModel model = h.next();
				if (GradeSecurityUtil.isSecurityMaster(me.getUID()) || SecurityUtil.hasRoleAssignSec(me,model.getCategoryName())) {
					// A case-insensitive substring match on the untranslated role name; groupName
					// plays no part in this mode.
					if (model.getName().toLowerCase().indexOf(filter.toLowerCase()) >= 0) {
						JSONObject childNode = new JSONObject();
						childNode.put("id", "Role_" + model.getId());
						childNode.put("name", I18nRes.findValue("_bpm.platform", model.getName()));
						JSONObject role_=new JSONObject();
						role_.put("code", "&#xec78;");
						role_.put("color", "#555555");
						childNode.put("iconFont", role_);
						childNode.put("groupName", model.getCategoryName());
						// roleId holds the category name, the same value as groupName.
						childNode.put("roleId", model.getCategoryName());
						childNode.put("pid", "root");
						roleArray.add(childNode);
					}
				}
			}
		}
		return roleArray.toString();
	}
	
	/**
	 * 获取某个公司下的所有部门
	 * 
	 * @param companyId
	 * @param filter
	 * @param mark
	 * @return
	 */
	public static String getDeptToJSON(String companyId, String filter, String mark) {
		StringBuilder departments = new StringBuilder();
		// Starts from the company's top-level departments (parent '0'). Each one contributes only
		// its direct sub-departments through getSubOfDepartment, not itself, and the fragments are
		// joined by commas with no enclosing brackets.
		List<DepartmentModel> departmentModels = DepartmentCache.getParentDepartmentList("0", companyId);
		for (final DepartmentModel model : departmentModels) {
			String sub = getSubOfDepartment(model.getId(), filter);
			// Empty fragments are skipped, so no leading or doubled commas appear.
			if (sub.length() > 0) {
				if (departments.length() > 0) {
					departments.append(",");
				}
				departments.append(sub);
			}
		}
		return departments.toString();
	}
	
	/**
	 * Returns the direct children of deptId as comma-separated object literals with unquoted keys
	 * and single-quoted ids. Only the name is quoted through JSON.toJSONString, after the i18n
	 * lookup and HTML escaping. The result is an empty string when the cache gives null or no
	 * child matches.
	 */
	public static String getSubOfDepartment(String deptId, String filter) {
		StringBuilder departments = new StringBuilder();
		List<DepartmentModel> depts = DepartmentCache.getSubDepartments(deptId);
		if(depts!=null){
			for (int d = 0; d < depts.size(); d++) {
				DepartmentModel model = depts.get(d);
				// A blank filter keeps every child. Otherwise the filter, compared as given, must
				// be a substring of the upper-cased name, the id, or the upper-cased department
				// number.
				if((UtilString.isEmpty(filter))||(model.getName().toUpperCase().indexOf(filter)>=0||model.getId().indexOf(filter)>=0||model.getNo().toUpperCase().indexOf(filter)>=0)){
					departments.append("{name:").append(JSON.toJSONString(Html.escape(I18nRes.findValue("_bpm.platform", model.getName())))).append(",pid:'AWS_DEPARTMENT_"+deptId+"',id:'AWS_DEPARTMENT_").append(model.getId()).append("',iconCls:'treeNodeDepartment'},");
				}
			}
		}
		// Each entry is written with a trailing comma, so the last one is cut off here.
		if (departments.toString().endsWith(",")){
			departments.setLength(departments.length()-1);
		}
		return departments.toString();
	}
	
}
