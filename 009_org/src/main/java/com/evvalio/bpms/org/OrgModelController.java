/*
 * Maps console and client command keys to handler methods for companies, departments, users,
 * roles, teams, virtual organisations, security groups, org versions and reporting lines. Each
 * handler builds a fresh web helper from the UserContext, adjusts a few request values and returns
 * what the helper renders. The class holds no fields, so handlers share no state and can be called
 * in any order. Save handlers share one pattern: build an empty model, copy the cached record when
 * an id is given, then apply the request fields before the helper saves it. Several CLIENT_ keys
 * forward to their CONSOLE_ counterparts.
 */
package com.evvalio.bpms.org;

import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.security.basic.model.PermissionModel;
import com.evvalio.bpms.commons.security.basic.web.CommonSecurityWeb;
import com.evvalio.bpms.commons.security.basic.web.SecurityGroupAppModelTabWeb;
import com.evvalio.bpms.commons.security.basic.web.SecurityGroupBPAOrgTabWeb;
import com.evvalio.bpms.commons.security.basic.web.SecurityGroupBaseDataTabWeb;
import com.evvalio.bpms.commons.security.basic.web.SecurityGroupCardWeb;
import com.evvalio.bpms.commons.security.basic.web.SecurityGroupDataTabWeb;
import com.evvalio.bpms.commons.security.basic.web.SecurityGroupDocumentLayerTabWeb;
import com.evvalio.bpms.commons.security.basic.web.SecurityGroupMobileAppsWeb;
import com.evvalio.bpms.commons.security.basic.web.SecurityGroupProcessTabWeb;
import com.evvalio.bpms.commons.security.basic.web.SecurityGroupRoleSecurityTabWeb;
import com.evvalio.bpms.commons.security.basic.web.SecurityGroupUserTabWeb;
import com.evvalio.bpms.commons.security.basic.web.SecurityPortalWeb;
import com.evvalio.bpms.commons.security.basic.web.UserSecurityTabWeb;
import com.evvalio.bpms.commons.security.high.web.HighSecurityWeb;
import com.evvalio.bpms.commons.security.mgtgrade.util.GradeSecurityUtil;
import com.evvalio.bpms.commons.security.mgtgrade.web.GradeSecurityWeb;
import com.evvalio.bpms.org.cache.CompanyCache;
import com.evvalio.bpms.org.cache.DepartmentCache;
import com.evvalio.bpms.org.cache.RoleCache;
import com.evvalio.bpms.org.cache.TeamCache;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.cache.VCompanyCache;
import com.evvalio.bpms.org.cache.VDeptCache;
import com.evvalio.bpms.org.cache.VUserCache;
import com.evvalio.bpms.org.constant.TeamConst;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.org.model.impl.CompanyModelImpl;
import com.evvalio.bpms.org.model.impl.DepartmentModelImpl;
import com.evvalio.bpms.org.model.impl.RoleModelImpl;
import com.evvalio.bpms.org.model.impl.TeamModelImpl;
import com.evvalio.bpms.org.model.impl.UserModelImpl;
import com.evvalio.bpms.org.model.impl.VDeptModelImpl;
import com.evvalio.bpms.org.model.impl.VUnitModelImpl;
import com.evvalio.bpms.org.model.impl.VUserModelImpl;
import com.evvalio.bpms.org.util.ExtendOrgFormExtUtil;
import com.evvalio.bpms.org.util.SecurityUtil;
import com.evvalio.bpms.org.web.CompanyWeb;
import com.evvalio.bpms.org.web.DepartmentWeb;
import com.evvalio.bpms.org.web.GroupsSecurityToRoleWeb;
import com.evvalio.bpms.org.web.OrgDataViewPortalWeb;
import com.evvalio.bpms.org.web.OrgGroupsSecurityToWorkFlowGroupWeb;
import com.evvalio.bpms.org.web.OrgWeb;
import com.evvalio.bpms.org.web.RoleWeb;
import com.evvalio.bpms.org.web.SearchOrgObjectWeb;
import com.evvalio.bpms.org.web.SearchSecObjectWeb;
import com.evvalio.bpms.org.web.TeamPrivateWeb;
import com.evvalio.bpms.org.web.TeamWeb;
import com.evvalio.bpms.org.web.TreeDepartmentWeb;
import com.evvalio.bpms.org.web.UserModelViewWeb;
import com.evvalio.bpms.org.web.UserPowerViewWeb;
import com.evvalio.bpms.org.web.UserWeb;
import com.evvalio.bpms.org.web.VCompanyWeb;
import com.evvalio.bpms.org.web.VDepartmentWeb;
import com.evvalio.bpms.org.web.VUserWeb;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.bind.annotation.Controller;
import com.evvalio.bpms.server.bind.annotation.Mapping;
import com.evvalio.bpms.server.bind.annotation.Param;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSDuplicatedException;
import com.alibaba.fastjson.JSONObject;

@Controller
public class OrgModelController {
	@Mapping("CONSOLE_M_ORGANIZATION")
	public String getOrganizationPortal(UserContext me) {
		// The UserContext is passed twice: once to the CompanyWeb constructor and again to
		// getOrganizationPortal.
		CompanyWeb web = new CompanyWeb(me);
		return web.getOrganizationPortal(me);
	}

	@Mapping("CONSOLE_M_SECURITY")
	public String getSecurityPortal(UserContext me) {
		// Unlike the organisation portal, SecurityPortalWeb gets the context only through its
		// constructor, and getSecurityPortal takes no arguments.
		SecurityPortalWeb web = new SecurityPortalWeb(me);

		return web.getSecurityPortal();
	}

	@Mapping("CONSOLE_M_TREEDICT_DEPARTMENT")
	public String getDictionaryDepartmentTreePage(UserContext me, String grid, String idField, String nameField, String entityName, String valueType) {
		// grid arrives as text and goes through Boolean.valueOf, so only "true" in any letter case
		// gives true. Null, "" and "1" all give false. valueType is last in the parameter list but
		// is passed first to getTree.
		return new TreeDepartmentWeb(me).getTree(valueType, Boolean.valueOf(grid), idField, nameField, entityName);
	}

	@Mapping("CONSOLE_M_TREEDICT_DEPARTMENT_SEARCH")
	public String searchDepartment(UserContext me, String condition) {
		// condition is passed on without trimming or a null check, so TreeDepartmentWeb decides
		// what an empty search means.
		return new TreeDepartmentWeb(me).searchDepartment(condition);
	}

	@Mapping("CLIENT_M_XMLDICT_PUBLIC_TREE_JSON")
	public String getDictionaryPublicTreeLoaderJSONDATE(UserContext me, String requestType, String param1, String param2, String param3) {
		TreeDepartmentWeb web = new TreeDepartmentWeb(me);
		// Generic tree loader. requestType and the three positional parameters are passed
		// unchanged, and getJsonTreeOfORG decides what each param means for the given request
		// type.
		return web.getJsonTreeOfORG(requestType, param1, param2, param3);
	}

	@Mapping("CONSOLE_M_ORG_COMPANY_LIST")
	public String getCompanyList(UserContext me, @Param(defaultValue = "0") int boxType) {
		// boxType is bound as an int with a framework default of 0 through @Param. The
		// String-typed boxType handlers below need their own empty-to-"0" step before parseInt.
		CompanyWeb web = new CompanyWeb(me);
		return web.getCompanyList(boxType);
	}

	@Mapping("CONSOLE_M_ORG_COMPANY_DATA_JSON")
	public String getCompanyJson(UserContext me, String start, String limit) {
		// start and limit stay strings here, so CompanyWeb.getCompanyJson parses them and handles
		// empty or bad paging values.
		CompanyWeb web = new CompanyWeb(me);
		return web.getCompanyJson(start, limit);
	}

	@Mapping("CONSOLE_M_ORG_V_ROLE_MEMBER_LIST")
	public String getVRoleUserList(UserContext me, String roleId) {
		// Lists members of a role in the virtual organisation. roleId is passed through without
		// checks.
		RoleWeb web = new RoleWeb(me);
		return web.getVRoleUserList(roleId);
	}

	@Mapping("CONSOLE_M_ORG_V_USER_ARRORUP")
	public String upUserIndex(String departmentId, String user_id) {
		// VUserWeb is built with no arguments, and this mapping takes no UserContext, so moving a
		// user up in the virtual department list does not see the caller's context.
		VUserWeb web = new VUserWeb();
		return web.upUserIndex(departmentId, user_id);
	}

	@Mapping("CONSOLE_M_ORG_V_COMPANY_GROUP")
	public String listGroupOfJson(UserContext me) {
		// Returns the virtual-company group list as JSON. Only the UserContext is supplied.
		VCompanyWeb web = new VCompanyWeb(me);
		return web.listGroupOfJson();
	}

	@Mapping("CONSOLE_M_ORG_V_USER_ARRORDOWN")
	public String downUserIndex(String departmentId, String user_id) {
		// Counterpart of the virtual user up-move. It likewise takes no context and calls
		// downUserIndex with the same two ids.
		VUserWeb web = new VUserWeb();
		return web.downUserIndex(departmentId, user_id);
	}

	@Mapping("CONSOLE_M_ORG_V_DEPARTMENT_ARRORUP")
	public String upIndex(UserContext me, String boxType, String companyId, String departmentId) {
		VDepartmentWeb web = new VDepartmentWeb(me);
		// A null or empty boxType becomes "0" before Integer.parseInt. For example, "" gives 0 and
		// "2" gives 2. Any other non-numeric text, such as "x", makes parseInt throw
		// NumberFormatException.
		if ((boxType == null) || (boxType.equals("")))
			boxType = "0";
		return web.upIndex(Integer.parseInt(boxType), companyId, departmentId);
	}

	@Mapping("CONSOLE_M_ORG_V_DEPARTMENT_ARRORDOWN")
	public String downIndex(UserContext me, String boxType, String companyId, String departmentId) {
		// Same boxType defaulting as the up-move just above. Keep the two in step so both
		// directions read the same list type.
		VDepartmentWeb web = new VDepartmentWeb(me);
		if ((boxType == null) || (boxType.equals("")))
			boxType = "0";
		return web.downIndex(Integer.parseInt(boxType), companyId, departmentId);
	}

	@Mapping("CONSOLE_M_ORG_V_USER_REMOVE")
	public String removeUser(UserContext me, String companyId, String departmentId, String user_id) {
		// VUserWeb has no context constructor, so the UserContext goes into removeUser together
		// with company, department and user ids.
		VUserWeb web = new VUserWeb();
		return web.removeUser(me, companyId, departmentId, user_id);
	}

	@Mapping("CONSOLE_M_ORG_V_USER_BATCH_REG_SAVE")
	public String saveUserBatchRegData(UserContext me, String companyId, String departmentId, String data) {
		// data is the batch-registration payload. It is passed as raw text and VUserWeb parses it.
		VUserWeb web = new VUserWeb();
		return web.saveUserBatchRegData(me, companyId, departmentId, data);
	}

	@Mapping("CONSOLE_M_ORG_V_DEPARTMENT_MOVE_SAVE")
	public String saveDepartmentMoveAction(UserContext me, String companyId, String departmentId, String targetId, String point) {
		// The UserContext goes both to the VDepartmentWeb constructor and to
		// saveDepartmentMoveAction. targetId and point are passed unchanged and describe where the
		// department lands.
		VDepartmentWeb web = new VDepartmentWeb(me);
		return web.saveDepartmentMoveAction(me, companyId, departmentId, targetId, point);
	}

	@Mapping("CONSOLE_M_ORG_V_USER_BATCH_REG_PAGE")
	public String getUserBatchRegPage(UserContext me, String companyId, String departmentId) {
		// Renders the virtual user batch-registration page for the given company and department.
		// The context is passed because VUserWeb is built without one.
		VUserWeb web = new VUserWeb();
		return web.getUserBatchRegPage(me, companyId, departmentId);
	}

	@Mapping("CONSOLE_M_ORG_V_DEPARTMENT_REMOVE")
	public String removeDept(UserContext me, String companyId, String departmentId) {
		VDepartmentWeb web = new VDepartmentWeb(me);
		// removeDept always gets 0 as its first argument. This key has no boxType parameter, and 0
		// equals the default the up/down handlers use when boxType is empty.
		return web.removeDept(0, companyId, departmentId);
	}

	@Mapping("CONSOLE_M_ORG_V_DEPARTMENT_BATCH_REG_SAVE")
	public String saveDepartmentBatchRegData(UserContext me, String companyId, String departmentId, String data) {
		VDepartmentWeb web = new VDepartmentWeb(me);

		// Unlike the virtual user batch save, this call passes no UserContext. VDepartmentWeb
		// already holds it from its constructor.
		return web.saveDepartmentBatchRegData(companyId, departmentId, data);
	}

	@Mapping("CONSOLE_M_ORG_V_BATCH_REG_DATA_JSON")
	public String getBatchRegAjaxSheetXML(UserContext me, String batchRegType, String data, String result) {
		VUserWeb web = new VUserWeb();
		// batchRegType selects the kind of batch sheet, and data and result are passed as raw text
		// to getBatchRegAjaxData.
		return web.getBatchRegAjaxData(me, batchRegType, data, result);
	}

	@Mapping("CONSOLE_M_ORG_V_DEPARTMENT_BATCH_REG_PAGE")
	public String getDepartmentBatchRegPage(UserContext me, String companyId, String departmentId) {
		VDepartmentWeb web = new VDepartmentWeb(me);
		// Renders the virtual department batch-registration page. companyId and departmentId pass
		// straight through.
		return web.getDepartmentBatchRegPage(companyId, departmentId);
	}

	@Mapping("CONSOLE_M_ORG_V_USER_SAVE")
	public String saveUser(UserContext me, String companyId, String departmentId, String user_id, String uid, String roleId, String isManager, String ext1, String ext2, String ext3, String ext4, String ext5) {
		VUserWeb web = new VUserWeb();
		// Save pattern: set the id first, then, only when it is non-empty, copy the cached virtual
		// user via setModel, then apply request fields. The setters run after setModel, so request
		// values are applied last whatever setModel copies. An empty user_id skips the cache and
		// the model carries only request values.
		VUserModelImpl model = new VUserModelImpl();
		model.setId(user_id);
		if (!UtilString.isEmpty(model.getId())) {
			model.setModel(VUserCache.getModel(model.getId()));
		}
		model.setDeptId(departmentId);
		model.setUID(uid);
		model.setRoleId(roleId);
		// isManager must not be null, because equals is called on it. Only exactly "1" makes the
		// user a manager. "0", "true" and "" all give false.
		model.setManager(isManager.equals("1"));
		model.setExt1(ext1);
		model.setExt2(ext2);
		model.setExt3(ext3);
		model.setExt4(ext4);
		model.setExt5(ext5);
		// companyId is not stored on the model. It is passed beside it to saveUser.
		return web.saveUser(me, companyId, model);
	}

	@Mapping("CONSOLE_M_ORG_V_USER_OPEN")
	public String getUserForm(UserContext me, String select_company, String select_dept, String user_id) {
		VUserWeb web = new VUserWeb();
		// Each of the three selectors is set to "" when null or empty, so getUserForm never
		// receives null for them. Non-empty values pass unchanged and untrimmed.
		if ((select_company == null) || ("".equals(select_company))) {
			select_company = "";
		}
		if ((select_dept == null) || ("".equals(select_dept))) {
			select_dept = "";
		}
		if ((user_id == null) || ("".equals(user_id))) {
			user_id = "";
		}
		return web.getUserForm(me, select_company, select_dept, user_id);
	}

	@Mapping("CONSOLE_M_ORG_V_COMPANY_LIST")
	public String getCompanyList(UserContext me, String groupName) {
		// Overload of getCompanyList under the virtual-company key. It filters by groupName, which
		// is passed without checks, instead of by an int box type.
		VCompanyWeb web = new VCompanyWeb(me);
		return web.getCompanyList(groupName);
	}

	@Mapping("CONSOLE_M_ORG_V_COMPANY_JSON")
	public String getCompanyJson(UserContext me, String start, String limit, String groupName) {
		VCompanyWeb web = new VCompanyWeb(me);
		// getVCompanyJson receives the context again besides the constructor. start, limit and
		// groupName stay strings.
		return web.getVCompanyJson(me, start, limit, groupName);
	}

	@Mapping("CONSOLE_M_ORG_V_DEPARTMENT_LIST")
	public String getDepartmentList(UserContext me, String companyId, String parentId) {
		// companyId must not be null, because equals is called on it. A null or empty parentId
		// becomes "" before getDepartmentList.
		VDepartmentWeb web = new VDepartmentWeb(me);
		if (companyId.equals("")) {
			companyId = "";
		}
		if ((parentId == null) || (parentId.equals(""))) {
			parentId = "";
		}
		return web.getDepartmentList(companyId, parentId);
	}

	@Mapping("CONSOLE_M_ORG_V_DEPARTMENT_OPEN")
	public String getDeptForm(UserContext me, String companyId, String parentId, String departmentId) {
		VDepartmentWeb web = new VDepartmentWeb(me);
		// Opens the virtual department form. parentId and departmentId may be empty, and the web
		// class decides between a new and an existing department.
		return web.getDeptForm(companyId, parentId, departmentId);
	}

	@Mapping("CONSOLE_M_ORG_V_DEPARTMENT_SAVE")
	public String saveDepartment(UserContext me, String departmentId, String companyId, String departmentName, String parentDepartmentId, String departmentNo, String ext1, String ext2, String ext3, String ext4, String ext5) {
		VDepartmentWeb web = new VDepartmentWeb(me);
		// Same save order as virtual users: set the id, copy the VDeptCache entry when the id is
		// non-empty, then overwrite. companyId goes into setUnitId and parentDepartmentId into
		// setParentId, with no blank-to-"0" step like the real department save has.
		VDeptModelImpl model = new VDeptModelImpl();
		model.setId(departmentId);
		if (!UtilString.isEmpty(model.getId())) {
			model.setModel(VDeptCache.getModel(model.getId()));
		}
		model.setUnitId(companyId);
		model.setName(departmentName);
		model.setParentId(parentDepartmentId);
		model.setNo(departmentNo);
		model.setExt1(ext1);
		model.setExt2(ext2);
		model.setExt3(ext3);
		model.setExt4(ext4);
		model.setExt5(ext5);
		return web.saveDept(model);
	}

	@Mapping("CONSOLE_M_ORG_V_COMPANY_OPEN")
	public String getCompanyForm(UserContext me, String companyId, String companyGroup) {
		// companyGroup is passed with companyId so the form can pre-select a group. Both may be
		// empty.
		VCompanyWeb web = new VCompanyWeb(me);
		return web.getCompanyForm(companyId, companyGroup);
	}

	@Mapping("CONSOLE_M_ORG_V_COMPANY_SETSTATUS")
	public String getSetStatus(UserContext me, String companyId) {
		// Loads the status-setting view for one virtual company.
		VCompanyWeb web = new VCompanyWeb(me);
		return web.getSetStatus(companyId);
	}

	@Mapping("CONSOLE_M_ORG_V_COMPANY_SAVE")
	public String saveCompany(UserContext me, String companyId, String status, String rDeptId, String companyName, String companyGroup, String companyMaster, String companyDesc, String ext1, String ext2, String ext3, String ext4, String ext5) {
		VCompanyWeb web = new VCompanyWeb(me);
		// Virtual company save: set the id, load VCompanyCache when it is non-empty, then apply
		// the request fields. companyMaster goes into setAdministrators and rDeptId into
		// setrDeptId.
		VUnitModelImpl model = new VUnitModelImpl();
		model.setId(companyId);
		if (!UtilString.isEmpty(model.getId())) {
			model.setModel(VCompanyCache.getModel(model.getId()));
		}
		model.setrDeptId(rDeptId);
		model.setName(companyName);
		model.setGroup(companyGroup);
		model.setAdministrators(companyMaster);
		model.setDesc(companyDesc);
		// status has no default: null makes parseInt throw NumberFormatException, and so do "" or
		// non-numeric text. For example, "1" gives 1.
		model.setStatus(Integer.parseInt(status));
		model.setExt1(ext1);
		model.setExt2(ext2);
		model.setExt3(ext3);
		model.setExt4(ext4);
		model.setExt5(ext5);
		return web.saveCompany(model);
	}

	@Mapping("CONSOLE_M_ORG_V_COMPANY_REMOVE")
	public String removeCompany(UserContext me, String companyId) {
		VCompanyWeb web = new VCompanyWeb(me);
		// Deletes one virtual company. Unlike the real company removal, no box type is involved.
		return web.removeCompany(companyId);
	}

	@Mapping("CONSOLE_M_ORG_V_DEPTLISTANDUSERLIST_DATA_JSON")
	public String getDeptListAndUserListAjaxSheetXML(UserContext me, String companyId, String parentId, String start, String limit) {
		VDepartmentWeb web = new VDepartmentWeb(me);
		// An empty start or limit becomes "0" before parsing. For example, start "" and limit "20"
		// reach getDeptAndUserJson as 0 and 20. Both must not be null, because length() is called
		// on them.
		if (start.length() == 0) {
			start = "0";
		}if(limit.length()==0){
			limit = "0";
		}
		return web.getDeptAndUserJson(companyId, parentId, Integer.parseInt(start), Integer.parseInt(limit));
	}

	@Mapping("CONSOLE_M_ORG_V_USER_MOVE_SAVE")
	public String saveUserMoveAction(UserContext me, String companyId, String userId, String targetId, String point) {
		VUserWeb web = new VUserWeb();
		// userId, targetId and point are passed unchanged. The context goes both to the call and,
		// through VUserWeb's no-arg constructor, nowhere else.
		return web.saveUserMoveAction(me, companyId, userId, targetId, point);
	}

	@Mapping("CONSOLE_M_ORG_V_USER_MAP_LIST")
	public String getVorgMapList(UserContext me, String user_id) {
		VUserWeb web = new VUserWeb();
		// user_id is trimmed only for the test. A value of "   " becomes "", but " u1 " is passed
		// untrimmed. A null user_id throws NullPointerException.
		if (user_id.trim().length() == 0) {
			user_id = "";
		}
		return web.getVorgMapList(me, user_id);
	}

	@Mapping("CONSOLE_M_ORG_V_USER_MAP_JSON")
	public String getVorgMapJson(UserContext me, String start, String limit, String user_id) {
		VUserWeb web = new VUserWeb();
		// Same blank-to-empty rule for user_id as the map list. start and limit stay strings for
		// getVorgMapJSON to parse.
		if (user_id.trim().length() == 0) {
			user_id = "";
		}
		return web.getVorgMapJSON(me, start, limit, user_id);
	}

	@Mapping("CONSOLE_M_ORG_COMPANY_OPEN")
	public String getCompanyCard(UserContext me, String companyId) {
		CompanyWeb web = new CompanyWeb(me);
		// Opens the tabbed company card. The separate base and extension forms below load its
		// tabs.
		return web.getCompanyCard(companyId);
	}

	@Mapping("CONSOLE_M_ORG_COMPANY_OPENBASEFORM")
	public String getCompanyInfo(UserContext me, String companyId) {
		CompanyWeb web = new CompanyWeb(me);
		// Calls getCompanyForm with only companyId. The context comes from the CompanyWeb
		// constructor.
		return web.getCompanyForm(companyId);
	}

	@Mapping("CONSOLE_M_ORG_COMPANY_OPENEXTFORM")
	public String getCompanyFormExt(UserContext me, String companyId) {
		// isComManager stays true when the UID is a super master, a system master, or a manager of
		// companyId, and becomes false only when all three fail. The checks short-circuit, so
		// isCompanyManager runs only for callers who are neither master.
		boolean isComManager = true;
		if ((!GradeSecurityUtil.isSuperMaster(me.getUID())) && (!GradeSecurityUtil.isSystemMaster(me.getUID())) && 
				(!SecurityUtil.isCompanyManager(me, companyId))) {
			isComManager = false;
		}

		// The flag is inverted into a read-only string: managers get "false" and others "true".
		// "BO_ACT_ORG_EXT_COMPANY" selects the company extension form, as the _DEPT, _USER, _ROLE
		// and _TEAM keys do elsewhere.
		return ExtendOrgFormExtUtil.getFormExt(me, "BO_ACT_ORG_EXT_COMPANY", companyId,
				isComManager ? "false" : "true");
	}

	@Mapping("CONSOLE_M_ORG_TREE_OPEN")
	public String getDataTreeFrame(UserContext me) {
		// Loads the organisation tree frame. No request parameters are used.
		CompanyWeb web = new CompanyWeb(me);
		return web.getDataTreeFrame();
	}

	@Mapping("CONSOLE_M_ORG_COMPANY_SAVE")
	public String saveCompany(UserContext me, String companyId, String companyName, String companyDesc, String companyType, String companyNo, String t1, String workcanlendar, String param) {
		CompanyWeb web = new CompanyWeb(me);
		// Overload of saveCompany for real companies. It uses the same empty-model, cache-copy,
		// overwrite order with CompanyCache. workcanlendar lands in setWorkCalendar, and param is
		// not stored on the model but passed beside it to saveCompany.
		CompanyModelImpl model = new CompanyModelImpl();
		model.setId(companyId);
		if (!UtilString.isEmpty(model.getId())) {
			model.setModel(CompanyCache.getModel(model.getId()));
		}
		model.setDesc(companyDesc);
		model.setName(companyName);
		model.setType(companyType);
		model.setLookAndFeel(t1);
		model.setNo(companyNo);
		model.setWorkCalendar(workcanlendar);
		return web.saveCompany(model,param);
	}

	@Mapping("CONSOLE_M_ORG_COMPANY_REMOVE")
	public String removeCompany(UserContext me, String boxType, String companyId) {
		CompanyWeb web = new CompanyWeb(me);
		// Real company removal uses boxType, with the usual null-or-empty to "0" step before
		// parseInt. Non-numeric text throws NumberFormatException.
		if ((boxType == null) || (boxType.equals("")))
			boxType = "0";
		return web.removeCompany(Integer.parseInt(boxType), companyId);
	}

	@Mapping("CONSOLE_M_ORG_COMPANY_ARRORUP")
	public String upIndex(UserContext me,String boxType, String companyId) {
		CompanyWeb web = new CompanyWeb(me);
		// Company reorder up. boxType defaults to "0" here too, and the resulting int is passed
		// first to upIndex.
		if ((boxType == null) || (boxType.equals(""))) {
			boxType = "0";
		}
		return web.upIndex(Integer.parseInt(boxType), companyId);
	}

	@Mapping("CONSOLE_M_ORG_COMPANY_ARRORDOWN")
	public String downIndex(UserContext me, String boxType, String companyId) {
		CompanyWeb web = new CompanyWeb(me);
		// Company reorder down, with the same boxType defaulting as the up-move.
		if ((boxType == null) || (boxType.equals(""))) {
			boxType = "0";
		}
		return web.downIndex(Integer.parseInt(boxType), companyId);
	}

	@Mapping("CONSOLE_M_ORG_DEPT_LIST")
	public String getDepartmentList(UserContext me, String boxType, String companyId, String parentId, String roleId) {
		// A null or empty boxType becomes "0". An empty companyId becomes "0", while a null one
		// throws. A null or empty parentId becomes "". roleId passes through untouched. For
		// example, ("", "", null) gives box 0, company "0", parent "".
		DepartmentWeb web = new DepartmentWeb(me);
		if ((boxType == null) || (boxType.equals("")))
			boxType = "0";
		if (companyId.equals("")) {
			companyId = "0";
		}
		if ((parentId == null) || (parentId.equals(""))) {
			parentId = "";
		}
		return web.getDeptList(Integer.parseInt(boxType), companyId, parentId, roleId);
	}

	@Mapping("CONSOLE_M_ORG_DEPT_ARRORUP")
	public String orderByDepartmentUp(UserContext me, String boxType, String companyId, String departmentId) {
		// Department reorder up in the real organisation. boxType is defaulted the same way as the
		// company handlers.
		DepartmentWeb web = new DepartmentWeb(me);
		if ((boxType == null) || (boxType.equals("")))
			boxType = "0";
		return web.upIndex(Integer.parseInt(boxType), companyId, departmentId);
	}

	@Mapping("CONSOLE_M_ORG_DEPT_ARRORDOWN")
	public String orderByDepartmentDown(UserContext me, String boxType, String companyId, String departmentId) {
		// Department reorder down, mirroring the up-move's boxType handling.
		DepartmentWeb web = new DepartmentWeb(me);
		if ((boxType == null) || (boxType.equals("")))
			boxType = "0";
		return web.downIndex(Integer.parseInt(boxType), companyId, departmentId);
	}

	@Mapping("CONSOLE_M_ORG_DEPT_OPEN")
	public String getDeptCard(UserContext me, String companyId, String parentId, String departmentId) {
		// Opens the department card. Empty ids are passed as they are.
		DepartmentWeb web = new DepartmentWeb(me);
		return web.getDeptCard(companyId, parentId, departmentId);
	}

	@Mapping("CONSOLE_M_ORG_DEPT_OPENBASEFORM")
	public String openDeptForm(UserContext me, String companyId, String parentId, String departmentId) {
		// Loads the department base form with the same three ids as the card.
		DepartmentWeb web = new DepartmentWeb(me);
		return web.getDeptForm(companyId, parentId, departmentId);
	}

	@Mapping("CONSOLE_M_ORG_DEPT_OPENEXTFORM")
	public String getDeptFormExt(UserContext me, String departmentId, String isReadOnly) {
		// isReadOnly is taken straight from the request here. The company and role extension forms
		// instead work it out from the caller's rights.
		return ExtendOrgFormExtUtil.getFormExt(me, "BO_ACT_ORG_EXT_DEPT", departmentId, isReadOnly);
	}

	@Mapping("CONSOLE_M_ORG_DEPT_REMOVE")
	public String removeDepartment(UserContext me, String companyId, String departmentId) {
		DepartmentWeb web = new DepartmentWeb(me);
		// Like the virtual removal, this always passes 0 as the first argument to removeDept.
		return web.removeDept(0, companyId, departmentId);
	}

	@Mapping("CONSOLE_M_ORG_DEPT_SAVE")
	public String saveDepartment(UserContext me, String departmentId, String workcalendar, String companyId, String departmentName, String parentDepartmentId, String departmentNo, String departmentZone, String param) {
		DepartmentWeb web = new DepartmentWeb(me);
		// Department save: set the id, copy the DepartmentCache entry when the id is non-empty,
		// then apply request fields. param is passed next to the model, not stored in it.
		DepartmentModelImpl model = new DepartmentModelImpl();
		model.setId(departmentId);
		if (!UtilString.isEmpty(model.getId())) {
			model.setModel(DepartmentCache.getModel(model.getId()));
		}
		model.setCompanyId(companyId);
		model.setName(departmentName);
		// A blank parent id (after trim) becomes "0". For example, "  " gives "0", while "d1" is
		// kept as "d1". A null parentDepartmentId throws NullPointerException.
		if (parentDepartmentId.trim().length() == 0) {
			parentDepartmentId = "0";
		}
		model.setParentDepartmentId(parentDepartmentId);
		model.setNo(departmentNo);
		model.setZone(departmentZone);
		model.setWorkCalendar(workcalendar);
		return web.saveDept(model,param);
	}

	@Mapping("CONSOLE_M_ORG_USER_LIST")
	public String getUserList(UserContext me, String companyId, String departmentId, String isSetSecurity) {
		// An empty companyId or departmentId becomes "0", and only isSetSecurity "1" gives true.
		// All three must not be null, because equals is called on each.
		UserWeb web = new UserWeb(me);
		if (companyId.equals("")) {
			companyId = "0";
		}
		if (departmentId.equals("")) {
			departmentId = "0";
		}
		return web.getUserList(me, companyId, departmentId, isSetSecurity.equals("1"));
	}

	@Mapping("CONSOLE_M_ORG_USER_OPEN")
	public String getUserCard(UserContext me, String select_company, String select_dept, String user_id, String roleId) {
		// Opens the user card. roleId is passed with the selectors and user id.
		UserWeb web = new UserWeb(me);
		return web.getUserCard(me, select_company, select_dept, user_id, roleId);
	}

	@Mapping("CONSOLE_M_ORG_USER_OPENBASEFORM")
	public String getUserInfo(UserContext me, String select_company, String select_dept, String user_id, String roleId) {
		UserWeb web = new UserWeb(me);
		// Loads the user base form with the same arguments as the user card.
		return web.getUserForm(me, select_company, select_dept, user_id, roleId);
	}

	@Mapping("CLIENT_ORG_USER_PROFILE")
	public String getUserProfile(UserContext me, String uid) {
		UserWeb web = new UserWeb(me);
		// Only uid is passed. UserWeb already holds the context from its constructor.
		return web.getUserProfile(uid);
	}

	@Mapping("CLIENT_ORG_USER_PHOTO")
	public String getPhotoUrl(UserContext me, String uid) {
		UserWeb web = new UserWeb(me);
		// Unlike the profile, getPhotoUrl also receives the context directly.
		return web.getPhotoUrl(me, uid);
	}

	@Mapping("CLIENT_ORG_USER_EXPORT_USERS")
	public String exportUsers(UserContext me) {
		UserWeb web = new UserWeb(me);
		// Exports users with no request parameters. Any filtering comes from the context given to
		// UserWeb.
		return web.exportUsers();
	}

	@Mapping("CLIENT_ORG_USER_PHOTO_SAVE")
	public String getPhotoSave(UserContext me, String uid, int x, int y, int w, int h) {
		UserWeb web = new UserWeb(me);
		// The four int arguments are bound from the request and passed in order. savePhoto also
		// gets the context, which cutUserPhoto below does not.
		return web.savePhoto(me, uid, x, y, w, h);
	}

	@Mapping("CLIENT_ORG_USER_PHOTO_CUT")
	public String cutUserPhoto(UserContext me, String uid, int x, int y, int w, int h, double ratio) {
		UserWeb web = new UserWeb(me);
		// Same four ints as the photo save, plus a double ratio, passed unchanged to cutUserPhoto.
		return web.cutUserPhoto(uid, x, y, w, h, ratio);
	}

	@Mapping("CLIENT_PICTURE_CUT")
	public String cutPicture(UserContext me, String srcFileName, String descFileName, String appId, String groupValue, String fileValue, String repositoryName, int x, int y, int w, int h, int showWidth, int showHeight, double ratio) {
		UserWeb web = new UserWeb(me);
		// Every request value is passed to cutPicture in the same order it is declared. Nothing is
		// checked or defaulted here.
		return web.cutPicture(srcFileName, descFileName, appId, groupValue, fileValue, repositoryName, x, y, w, h, showWidth, showHeight, ratio);
	}

	@Mapping("CONSOLE_M_ORG_USER_OPENEXTFORM")
	public String getUserFormExt(UserContext me, String userId, String isReadOnly) {
		// As with departments, the read-only flag comes from the request and is not computed from
		// rights.
		return ExtendOrgFormExtUtil.getFormExt(me, "BO_ACT_ORG_EXT_USER", userId, isReadOnly);
	}

	@Mapping("CONSOLE_M_ORG_USER_SAVE")
	public String saveUser(UserContext me, String companyId, String departmentId, String user_id, String uid, String userName, String roleId, String isManager, String userNo, String officeTel, String officeFax, String mobile, String email, String userIp, String isSingleLogin, String extend1, String extend2, String positionName, String positionNo, String positionLayer, String extend3, String extend4, String extend5, String workcanlendar, String reportTo, int securityLevel) {
		UserWeb web = new UserWeb(me);
		// Unlike the other saves, this looks up the cache by uid, not by id. When uid is non-empty
		// and a cached user with that uid has a different unique id, it throws
		// AWSDuplicatedException with a message saying the account exists. Example: uid "a" cached
		// as "u1" with user_id "u2" throws, while user_id "u1" copies the cached user.
		UserModelImpl model = new UserModelImpl();
		model.setUniqueId(user_id);
		if (!UtilString.isEmpty(uid)) {
			UserModel userModel = UserCache.getModel(uid);
			if ((userModel != null) && !userModel.getUniqueId().equals(user_id)) {
				throw new AWSDuplicatedException("账户已经存在，UID:" + uid);
			}
			// setModel runs only after the duplicate check passes and only when a cached user
			// exists. An empty uid or an unknown uid leaves a model carrying just the unique id
			// before the setters.
			if (userModel != null) {
				model.setModel(userModel);
			}
		}
		model.setDepartmentId(departmentId);
		model.setUID(uid);
		model.setUserName(userName);
		model.setUserNo(userNo);
		model.setRoleId(roleId);
		model.setEmail(email);
		model.setMobile(mobile);
		model.setOfficeFax(officeFax);
		model.setOfficeTel(officeTel);
		model.setUserIp(userIp);
		model.setExt1(extend1);
		model.setExt2(extend2);
		model.setExt3(extend3);
		model.setExt4(extend4);
		model.setExt5(extend5);
		model.setPositionNo(positionNo);
		model.setPositionName(positionName);
		model.setPositionLayer(positionLayer);
		model.setWorkCalendar(workcanlendar);
		model.setReportTo(reportTo);
		// securityLevel is bound as an int, so a missing value uses the binder's handling rather
		// than a string default here.
		model.setSecurityLevel(securityLevel);
		// isSingleLogin and isManager must not be null. Only "1" sets either flag to true, and any
		// other text sets it to false.
		if (isSingleLogin.equals("1")) {
			model.setSingleLogin(true);
		} else {
			model.setSingleLogin(false);
		}
		if (isManager.equals("1")) {
			model.setManager(true);
		} else {
			model.setManager(false);
		}
		return web.saveUser(me, companyId, model);
	}

	@Mapping("CONSOLE_M_ORG_USER_MAP_LIST")
	public String getUserMapList(UserContext me, String user_id, String companyId) {
		// Lists the department mappings of one user within a company.
		UserWeb web = new UserWeb(me);
		return web.getUserMapList(me, user_id, companyId);
	}

	@Mapping("CONSOLE_M_ORG_USER_MAP_CREATE")
	public String saveUserMap(UserContext me, String user_id, String departmentIds, String roleId, String isManager, String isShow) {
		UserWeb web = new UserWeb(me);
		// The argument order changes: departmentIds moves from second to last when passed to
		// saveUserMap.
		return web.saveUserMap(me, user_id, roleId, isManager, isShow, departmentIds);
	}

	@Mapping("CONSOLE_M_ORG_USER_MAP_REMOVE")
	public String removeUserMap(UserContext me, String user_id, String companyId, String mapId) {
		UserWeb web = new UserWeb(me);
		// Removes one mapping, identified by mapId, from the user.
		return web.removeUserMap(me, user_id, companyId, mapId);
	}

	@Mapping("CONSOLE_M_ORG_USER_REMOVE")
	public String removeUserInfo(UserContext me, String companyId, String departmentId, String user_id) {
		UserWeb web = new UserWeb(me);
		// Deletes a user. The context is passed along with company, department and user ids.
		return web.removeUser(me, companyId, departmentId, user_id);
	}

	@Mapping("CONSOLE_M_ORG_USER_PASSWORD_INIT")
	public String iniUserPassWord(UserContext me, String companyId, String departmentId, String user_id) {
		UserWeb web = new UserWeb(me);
		// Resets the user's password through UserWeb with the same four arguments as removal.
		return web.iniUserPassWord(me, companyId, departmentId, user_id);
	}

	@Mapping("CONSOLE_M_ORG_USER_UNFREEZE_USER")
	public String unfreezeUser(UserContext me, String user_id) {
		UserWeb web = new UserWeb(me);
		// Unfreezes an account by user_id alone.
		return web.unfreezeUser(user_id);
	}

	@Mapping("CONSOLE_M_ORG_USER_VIEWSYSTEMRELATED")
	public String viewSystemRelated(UserContext me, String userId) {
		UserWeb web = new UserWeb(me);
		// Shows what other system objects refer to this user.
		return web.viewSystemRelated(userId);
	}

	@Mapping("CONSOLE_M_ORG_DEPT_VIEWROLEINFO")
	public String viewRoleInfo(UserContext me, String deptId, String toPage, String filter) {
		DepartmentWeb web = new DepartmentWeb(me);
		// filter is trimmed before use, so a null filter throws NullPointerException. The plain
		// and AJAX variants below do the same.
		return web.viewRoleInfo(deptId, toPage, filter.trim());
	}

	@Mapping("CONSOLE_M_ORG_DEPT_VIEWROLEINFOAJAX")
	public String viewRoleInfoAjax(UserContext me, String deptId, String toPage, String filter) {
		DepartmentWeb web = new DepartmentWeb(me);
		// Same trimming as viewRoleInfo, but it calls the AJAX variant that returns only data for
		// the page.
		return web.viewRoleInfoAjax(deptId, toPage, filter.trim());
	}

	@Mapping("CONSOLE_M_ORG_DEPT_ACTIVE")
	public String activeDeptments(UserContext me, String companyId, String dept_id) {
		DepartmentWeb web = new DepartmentWeb(me);
		// Activation and disabling share disableAccount. false here means re-enable the
		// department.
		return web.disableAccount(me, companyId, dept_id, false);
	}

	@Mapping("CONSOLE_M_ORG_DEPT_DISABLE")
	public String disableDeptments(UserContext me, String companyId, String dept_id) {
		DepartmentWeb web = new DepartmentWeb(me);
		// Passing true disables the department through the same method used for activation.
		return web.disableAccount(me, companyId, dept_id, true);
	}

	@Mapping("CONSOLE_M_ORG_ROLE_VIEWSYSTEMRELATED")
	public String viewSystemRelated(UserContext me, String appId, String role_id) {
		RoleWeb web = new RoleWeb(me);
		// The role overload of viewSystemRelated also needs appId to scope the search.
		return web.viewSystemRelated(appId, role_id);
	}

	@Mapping("CONSOLE_M_ORG_USER_UNDISABLE")
	public String unDisableAccount(UserContext me, String companyId, String departmentId, String user_id) {
		UserWeb web = new UserWeb(me);
		// Users follow the same rule as departments: false re-enables the account.
		return web.disableAccount(me, companyId, departmentId, user_id, false);
	}

	@Mapping("CONSOLE_M_ORG_USER_DISABLE")
	public String disableAccount(UserContext me, String companyId, String departmentId, String user_id) {
		UserWeb web = new UserWeb(me);
		// true disables the user account.
		return web.disableAccount(me, companyId, departmentId, user_id, true);
	}

	@Mapping("CONSOLE_M_ORG_USER_ARRORUP")
	public String orderByUserUp(UserContext me, String companyId, String departmentId, String user_id, String isSetSecurity, String portal) {
		UserWeb web = new UserWeb(me);
		// portal must not be null. Only "deptList" chooses upUserIndex, and any other value uses
		// upIndex. Both get isSetSecurity compared with "1".
		if (portal.equals("deptList")) {
			return web.upUserIndex(me, companyId, departmentId, user_id, isSetSecurity.equals("1"));
		}
		return web.upIndex(me, companyId, departmentId, user_id, isSetSecurity.equals("1"));
	}

	@Mapping("CONSOLE_M_ORG_USER_TREE_ORDER")
	public String saveUserTreeOrder(UserContext me, String departmentId, String sourceUserId, String targetUserId, String point) {
		UserWeb web = new UserWeb(me);

		// Tree drag-drop reorder. The source user is placed relative to the target according to
		// point.
		return web.saveUserTreeOrder(me, departmentId, sourceUserId, targetUserId, point);
	}

	@Mapping("CONSOLE_M_ORG_USER_ARRORDOWN")
	public String orderByUserDown(UserContext me, String companyId, String departmentId, String user_id, String isSetSecurity, String portal) {
		UserWeb web = new UserWeb(me);
		// Same portal switch as the up-move: "deptList" calls downUserIndex and anything else
		// calls downIndex.
		if (portal.equals("deptList")) {
			return web.downUserIndex(me, companyId, departmentId, user_id, isSetSecurity.equals("1"));
		}
		return web.downIndex(me, companyId, departmentId, user_id, isSetSecurity.equals("1"));
	}

	@Mapping("CONSOLE_M_ORG_ROLE_GROUP_LIST")
	public String getRoleRootList(UserContext me) {
		RoleWeb web = new RoleWeb(me);
		// Lists role groups with no parameters.
		return web.getRoleRootList();
	}

	@Mapping("CONSOLE_M_ORG_ROLEGROUP_USER_JSON")
	public String getRoleGroupJson(UserContext me, String start, String limit) {
		RoleWeb web = new RoleWeb(me);
		// Unlike the other role JSON calls, getRoleGroupJson also receives the context.
		return web.getRoleGroupJson(me,start, limit);
	}

	@Mapping("CONSOLE_M_ORG_ROLE_USER_JSON")
	public String getRoleUserJson(UserContext me, String roleId, String start, String limit) {
		RoleWeb web = new RoleWeb(me);
		// Members of one role as JSON, with paging values left as strings.
		return web.getRoleUserJson(roleId, start, limit);
	}

	@Mapping("CONSOLE_M_ORG_ROLE_VUSER_JSON")
	public String getRoleVUserJson(UserContext me, String roleId, String start, String limit) {
		RoleWeb web = new RoleWeb(me);
		// Virtual-organisation members of one role as JSON.
		return web.getRoleVUserJson(roleId, start, limit);
	}

	@Mapping("CONSOLE_M_ORG_ROLE_DATA_JSON")
	public String getRoleJson(UserContext me, String groupName, String start, String limit, String searchKey) {
		RoleWeb web = new RoleWeb(me);
		// searchKey and groupName both narrow the role list. Nothing is trimmed here.
		return web.getRoleJson(groupName, start, limit, searchKey);
	}

	@Mapping("CONSOLE_M_ORG_ROLE_GROUP_MODIFY")
	public String modifyGroupName(UserContext me, String groupName, String newGroupName) {
		RoleWeb web = new RoleWeb(me);
		// Renames a role group from groupName to newGroupName.
		return web.modifyGroupName(groupName, newGroupName);
	}

	@Mapping("CONSOLE_M_ORG_ROLE_GROUP_MERGE")
	public String mergeGroupName(UserContext me, String newGroupName, String groupName) {
		RoleWeb web = new RoleWeb(me);
		// The parameters are declared as (newGroupName, groupName) but passed to mergeGroupName as
		// (groupName, newGroupName), so the request names decide which group merges into which.
		return web.mergeGroupName(groupName, newGroupName);
	}

	@Mapping("CONSOLE_M_ORG_ROLE_LIST")
	public String getRoleList(UserContext me, String groupName, String searchKey) {
		RoleWeb web = new RoleWeb(me);
		// Role list page filtered by group and search key.
		return web.getRoleList(groupName, searchKey);
	}

	@Mapping("CONSOLE_M_ORG_ROLE_OPEN")
	public String getRoleCard(UserContext me, String role_id, String groupName) {
		RoleWeb web = new RoleWeb(me);
		// Opens the role card for a role inside a group.
		return web.getRoleCard(role_id, groupName);
	}

	@Mapping("CONSOLE_M_ORG_ROLE_OPENBASEFORM")
	public String getRoleForm(UserContext me, String role_id, String groupName) {
		RoleWeb web = new RoleWeb(me);
		// getRoleForm always receives 0 as its middle argument from this handler.
		return web.getRoleForm(role_id, 0, groupName);
	}

	@Mapping("CONSOLE_M_ORG_ROLE_OPENEXTFORM")
	public String getRoleFormExt(UserContext me, String roleId, String groupName) {
		// The extension form is editable only when the caller has the role-group manager right for
		// groupName. With the right, isReadOnly is "false", and without it, "true".
		boolean hasRoleGroupManagerACSec = SecurityUtil.hasRoleGroupManagerACSec(me, groupName);
		String isReadOnly = hasRoleGroupManagerACSec ? "false" : "true";
		return ExtendOrgFormExtUtil.getFormExt(me, "BO_ACT_ORG_EXT_ROLE", roleId, isReadOnly);
	}

	@Mapping("CONSOLE_M_ORG_ROLE_SAVE")
	public String saveRole(UserContext me, String role_id, String roleName, String groupName, String roleNo, String roleDesc, String t1, String t2, String t3, String t4, String t5) {
		RoleWeb web = new RoleWeb(me);
		// Role save follows the same id, RoleCache copy, overwrite order. groupName is stored as
		// the category name, and the five trailing text fields go in order into ext1 through ext5.
		RoleModelImpl model = new RoleModelImpl();
		model.setId(role_id);
		if (!UtilString.isEmpty(model.getId())) {
			model.setModel(RoleCache.getModel(model.getId()));
		}
		model.setName(roleName);
		model.setNo(roleNo);
		model.setExt1(t1);
		model.setExt2(t2);
		model.setExt3(t3);
		model.setExt4(t4);
		model.setExt5(t5);
		model.setDesc(roleDesc);
		model.setCategoryName(groupName);
		return web.saveRole(model);
	}

	@Mapping("CONSOLE_M_ORG_ROLE_REMOVE")
	public String removeRole(UserContext me, String role_id, String groupName) {
		RoleWeb web = new RoleWeb(me);
		// groupName is trimmed, so a null value throws NullPointerException before removeRole
		// runs.
		return web.removeRole(role_id, groupName.trim());
	}

	@Mapping("CONSOLE_M_ORG_ROLE_ARRORUP")
	public String orderByRoleUp(UserContext me, String role_id, String groupName) {
		RoleWeb web = new RoleWeb(me);
		// Moves a role up within its group. The context is passed into upIndex.
		return web.upIndex(me, role_id, groupName);
	}

	@Mapping("CONSOLE_M_ORG_ROLE_ARRORDOWN")
	public String orderByRoleDown(UserContext me, String role_id, String groupName) {
		RoleWeb web = new RoleWeb(me);
		// Moves a role down within its group, mirroring the up-move.
		return web.downIndex(me, role_id, groupName);
	}

	@Mapping("CONSOLE_M_ORG_ROLE_MEMBER_LIST")
	public String getRoleUserList(UserContext me, String roleId) {
		RoleWeb web = new RoleWeb(me);
		// Lists members of a role in the real organisation, next to the virtual variant near the
		// top.
		return web.getRoleUserList(roleId);
	}

	@Mapping("CONSOLE_M_SEC_GROUP_ROLELIST")
	public String getRoleList(UserContext me, String groupId, String roleName, String roleGroupName) {
		GroupsSecurityToRoleWeb web = new GroupsSecurityToRoleWeb(me);
		// Shows which roles a security group covers, filtered by role name and role group name.
		return web.getRoleSecurityGroup(groupId, roleName, roleGroupName);
	}

	@Mapping("CONSOLE_M_SEC_GROUP_SECURITYROLE_SAVE")
	public String saveSecurityRole(UserContext me, String groupId, String securityList) {
		GroupsSecurityToRoleWeb web = new GroupsSecurityToRoleWeb(me);
		// securityList is passed as raw text and GroupsSecurityToRoleWeb interprets it.
		return web.saveSecurity(groupId, securityList);
	}

	@Mapping("CONSOLE_M_SEC_GROUP_WORKFLOWLIST")
	public String getSecGroupSceurity(UserContext me, String groupId) {
		OrgGroupsSecurityToWorkFlowGroupWeb web = new OrgGroupsSecurityToWorkFlowGroupWeb(me);
		// Lists the workflow-group security entries of one security group.
		return web.getSecGroupSceurity(groupId);
	}

	@Mapping("CONSOLE_M_SEC_GROUP_WORKFLOWLIST_ADDDLG_OPEN")
	public String openSecGroupSceurityAddPage(UserContext me, String groupId) {
		OrgGroupsSecurityToWorkFlowGroupWeb web = new OrgGroupsSecurityToWorkFlowGroupWeb(me);
		// Opens the dialog used to add workflow entries to the group.
		return web.openSecGroupSceurityAddPage(groupId);
	}

	@Mapping("CONSOLE_M_SEC_GROUP_SECURITYWORKFLOW_SAVE")
	public String saveSecurityWorkflow(UserContext me, String groupId, String securityList) {
		OrgGroupsSecurityToWorkFlowGroupWeb web = new OrgGroupsSecurityToWorkFlowGroupWeb(me);
		// Saves workflow security for the group from the raw securityList text.
		return web.saveSecurity(groupId, securityList);
	}

	@Mapping("CONSOLE_M_ORG_TEAM_LIST")
	public String getTeamList(UserContext me, String pid) {
		TeamWeb web = new TeamWeb(me);
		// Team list under parent pid.
		return web.getTeamList(me, pid);
	}

	@Mapping("CONSOLE_M_ORG_TEAM_DATA_JSON")
	public String getTeamJson(UserContext me, String start, String limit, String pid) {
		TeamWeb web = new TeamWeb(me);
		// Team list JSON with paging strings and the parent pid.
		return web.getTeamListJson(me,start, limit, pid);
	}

	@Mapping("CONSOLE_M_ORG_TEAM_OPEN")
	public String getTeamCard(UserContext me, String team_id, String opType, String teamType) {
		TeamWeb web = new TeamWeb(me);
		// Console team card. The client mapping below runs the identical call.
		return web.getTeamCard(me, team_id, opType, teamType);
	}

	@Mapping("CLIENT_M_ORG_TEAM_OPEN")
	public String getTeamCardClient(UserContext me, String team_id, String opType, String teamType) {
		TeamWeb web = new TeamWeb(me);
		// Same call as the console team card, exposed under a client key.
		return web.getTeamCard(me, team_id, opType, teamType);
	}

	@Mapping("CONSOLE_M_ORG_TEAM_OPENBASEFORM")
	public String getTeamForm(UserContext me, String team_id) {
		TeamWeb web = new TeamWeb(me);

		// Loads the team base form for one team.
		return web.getTeamForm(me, team_id);
	}

	@Mapping("CONSOLE_M_ORG_TEAM_OPENEXTFORM")
	public String getTeamFormExt(UserContext me, String teamId) {
		// This overload of getFormExt takes no read-only argument, unlike the company, department,
		// user and role extension forms.
		return ExtendOrgFormExtUtil.getFormExt(me, "BO_ACT_ORG_EXT_TEAM", teamId);
	}

	@Mapping("CONSOLE_M_ORG_TEAM_ARRORUP")
	public String upTeamIndex(UserContext me, String team_id, String pid, String targetid) {
		TeamWeb web = new TeamWeb(me);
		// targetid says which neighbour the team swaps with when moved up.
		return web.upTeamIndex(me, team_id, pid, targetid);
	}

	@Mapping("CONSOLE_M_ORG_TEAM_ARRORDOWN")
	public String downTeamIndex(UserContext me, String team_id, String pid, String targetid) {
		TeamWeb web = new TeamWeb(me);
		// Moves a team down, with the same team, parent and target arguments.
		return web.downTeamIndex(me, team_id, pid, targetid);
	}

	@Mapping("CONSOLE_M_ORG_TEAM_SAVE")
	public String saveTeam(UserContext me, String team_id, String team_name, String pid, String teamDesc, String ext1, String ext2, String ext3, String ext4, String ext5) {
		TeamWeb web = new TeamWeb(me);
		// createUser is set before the cache copy, so on an edit whatever setModel copies is
		// applied after it. pid reaches the model only for a new team (empty id), so an edit
		// ignores the requested parent.
		TeamModelImpl model = new TeamModelImpl();
		model.setId(team_id);
		model.setCreateUser(me.getUID());
		if (!UtilString.isEmpty(model.getId())) {
			model.setModel(TeamCache.getModel(model.getId()));
		} else {
			model.setParentId(pid);
		}
		model.setDesc(teamDesc);
		model.setExt1(ext1);
		model.setExt2(ext2);
		model.setExt3(ext3);
		model.setExt4(ext4);
		model.setExt5(ext5);
		model.setName(team_name);
		return web.saveTeam(me, model);
	}

	@Mapping("CONSOLE_M_ORG_TEAM_REMOVE")
	public String removeTeam(UserContext me, String team_id) {
		TeamWeb web = new TeamWeb(me);
		// Removes one team.
		return web.removeTeam(me, team_id);
	}

	@Mapping("CONSOLE_M_ORG_TEAM_MEMBER_LIST")
	public String getTeamUserList(UserContext me, String team_id) {
		TeamWeb web = new TeamWeb(me);
		// Lists members of one team.
		return web.getTeamUserList(me, team_id);
	}

	@Mapping("CONSOLE_M_ORG_TEAMMEMBER_DATA_JSON")
	public String getTeamList(UserContext me, String teamId, String start, String limit) {
		TeamWeb web = new TeamWeb(me);
		// Overload of getTeamList under the member JSON key. It returns team members, not teams.
		return web.getTeamUserJson(me, teamId, start, limit);
	}

	@Mapping("CLIENT_M_ORG_TEAM_MEMBER_ARRORUP")
	public String upTeamMemberIndex(UserContext me, String team_id, String teamMemberId) {
		TeamWeb web = new TeamWeb(me);
		// Moves a member up within the team's member order.
		return web.upTeamMemberIndex(me, team_id, teamMemberId);
	}

	@Mapping("CLIENT_M_ORG_TEAM_MEMBER_ARRORDOWN")
	public String downTeamMemberIndex(UserContext me, String team_id, String teamMemberId) {
		TeamWeb web = new TeamWeb(me);
		// Moves a member down within the team's member order.
		return web.downTeamMemberIndex(me, team_id, teamMemberId);
	}

	@Mapping("CONSOLE_M_ORG_TEAM_MEMBER_APPEND")
	public String appendTeamUser(UserContext me, String team_id, String member_user) {
		TeamWeb web = new TeamWeb(me);
		// member_user is passed as raw text to addTeamUser.
		return web.addTeamUser(me, team_id, member_user);
	}

	@Mapping("CLIENT_M_ORG_TEAM_MEMBER_REMOVE")
	public String removeTeamUser(UserContext me, String team_id, String user_id) {
		TeamWeb web = new TeamWeb(me);
		// Removes one user from a team.
		return web.removeTeamUser(me, team_id, user_id);
	}

	@Mapping("CONSOLE_M_SEC_GROUP_CATEGORY_LIST")
	public String getSecurityCategoryList(UserContext me) {
		SecurityGroupCardWeb web = new SecurityGroupCardWeb(me);
		// Lists the security group categories.
		return web.getSecurityCategoryList();
	}

	@Mapping("CONSOLE_M_SEC_GROUP_CATEGORY_MODIFY")
	public String modifyCategory(UserContext me, String categoryName, String newCategoryName) {
		SecurityGroupCardWeb web = new SecurityGroupCardWeb(me);
		// Renames a category.
		return web.modifyCategory(categoryName, newCategoryName);
	}

	@Mapping("CONSOLE_M_SEC_GROUP_CATEGORY_MERGE")
	public String mergeCategory(UserContext me, String categoryName, String newCategoryName) {
		SecurityGroupCardWeb web = new SecurityGroupCardWeb(me);
		// Merges categoryName into newCategoryName, passed in the order declared.
		return web.mergeCategory(categoryName, newCategoryName);
	}

	@Mapping("CONSOLE_M_SEC_GROUP_LIST")
	public String getSecurityGroupList(UserContext me, String categoryName) {
		SecurityGroupCardWeb web = new SecurityGroupCardWeb(me);
		// Lists the security groups in one category.
		return web.getSecurityGroupList(categoryName);
	}

	@Mapping("CONSOLE_M_SEC_GROUP_JSON_DATA")
	public String getSecurityGroupJsonData(UserContext me, String categoryName,  String start, String limit) {
		SecurityGroupCardWeb web = new SecurityGroupCardWeb(me);
		// Security groups of one category as JSON, with paging strings.
		return web.getSecurityGroupJsonData(categoryName, start, limit);
	}

	@Mapping("CONSOLE_M_SEC_GROUP_REMOVE")
	public String removeSecurityGroup(UserContext me, String groupId, String categoryName) {
		SecurityGroupCardWeb web = new SecurityGroupCardWeb(me);
		// Removes a group from a category.
		return web.removeSecurityGroup(groupId, categoryName);
	}

	//新建组
	@Mapping("CONSOLE_M_SEC_GROUP_CREATE")
	public String saveBaseData(UserContext me, String groupName, String perminssionDesc, String categoryName) {
		// Creating a group sets no id and explicitly marks it as non-system with setSystem(false).
		// The five-parameter saveBaseData below sets the id and leaves the system flag alone.
		SecurityGroupBaseDataTabWeb web = new SecurityGroupBaseDataTabWeb(me);
		PermissionModel model = new PermissionModel();
		model.setPermissionName(groupName);
		model.setCategoryName(categoryName);
		model.setPermissionDesc(perminssionDesc);
		model.setSystem(false);
		return web.saveBaseData(model);
	}

	@Mapping("CONSOLE_M_SEC_GROUP_OPEN")
	public String getSecurityGroupForm(UserContext me, String groupId, String pageType) {
		SecurityGroupCardWeb web = new SecurityGroupCardWeb(me);
		// pageType defaults to "1", not "0" like boxType elsewhere. Non-numeric text makes
		// parseInt throw.
		if ((pageType == null) || (pageType.equals("")))
			pageType = "1";
		return web.getSecurityGroupForm(groupId, Integer.parseInt(pageType));
	}

	@Mapping("CONSOLE_M_SEC_GROUP_BASE_OPEN")
	public String getBaseDataForm(UserContext me, String groupId) {
		SecurityGroupBaseDataTabWeb web = new SecurityGroupBaseDataTabWeb(me);
		// Loads the base data tab of one group.
		return web.getBaseDataForm(groupId);
	}

	@Mapping("CONSOLE_M_SEC_GROUP_BASE_SAVE")
	public String saveBaseData(UserContext me, String groupId, String groupName, String groupDesc, String categoryName) {
		SecurityGroupBaseDataTabWeb web = new SecurityGroupBaseDataTabWeb(me);
		// Editing carries groupId, so saveBaseData gets an existing id where the create handler
		// above leaves it unset.
		PermissionModel model = new PermissionModel();
		model.setPermissionName(groupName);
		model.setCategoryName(categoryName);
		model.setPermissionDesc(groupDesc);
		model.setId(groupId);
		return web.saveBaseData(model);
	}

	@Mapping("CONSOLE_M_SEC_GROUP_CATEGORY_CREATE")
	public String createSecGroupCategory(UserContext me, String categoryName, String perminssionName, String perminssionDesc) {
		SecurityGroupCardWeb web = new SecurityGroupCardWeb(me);
		// Creates a category together with an initial permission name and description.
		return web.createSecGroupCategory(categoryName, perminssionName, perminssionDesc);
	}

	@Mapping("CONSOLE_M_SEC_GROUP_CATEGORY_REMOVE")
	public String removeSecGroupCategory(UserContext me, String categoryNames) {
		SecurityGroupCardWeb web = new SecurityGroupCardWeb(me);
		// categoryNames may name several categories in one string, and SecurityGroupCardWeb splits
		// it.
		return web.removeSecGroupCategory(categoryNames);
	}

	@Mapping("CONSOLE_M_SEC_GROUP_APPMODEL_OPEN")
	public String getSecurityTree(UserContext me, String groupId) {
		SecurityGroupAppModelTabWeb web = new SecurityGroupAppModelTabWeb(me);
		// Application-model security tree for the group.
		return web.getSecurityTree(groupId);
	}

	@Mapping("CONSOLE_M_SEC_GROUP_APPMODEL_ADDSYSDLG_OPEN")
	public String openSystemNavPage(UserContext me, String groupId) {
		SecurityGroupAppModelTabWeb web = new SecurityGroupAppModelTabWeb(me);
		// Opens the dialog that adds system navigation entries to the group.
		return web.openSystemNavPage(groupId);
	}

	@Mapping("CONSOLE_M_SEC_GROUP_APPMODEL_SAVE")
	public String saveSecurityGroup(UserContext me, String groupId, String securityList) {
		SecurityGroupAppModelTabWeb web = new SecurityGroupAppModelTabWeb(me);
		// Saves application-model security from raw securityList text.
		return web.saveSecurity(groupId, securityList);
	}

	@Mapping("CONSOLE_M_SEC_GROUP_DATA_OPEN")
	public String getSecurityData(UserContext me, String groupId) {
		SecurityGroupDataTabWeb web = new SecurityGroupDataTabWeb(me);
		// Data security tab for one group.
		return web.getSecurityData(groupId);
	}

	@Mapping("CONSOLE_M_SEC_GROUP_DATA_TREE_OPEN")
	public String getBoDataTree(UserContext me) {
		SecurityGroupDataTabWeb web = new SecurityGroupDataTabWeb(me);
		// Business-object data tree. It needs only the context.
		return web.getBoDataTree();
	}

	@Mapping("CONSOLE_M_SEC_GROUP_DATA_TREE_AJAXDATA_OPEN")
	public String getBoDataTreeAjaxData(UserContext me, String domData, @Param(defaultValue = "_bpm.platform") String appId, String requestType, String param1, String param2, String param3, String param4, String bizType, String boDefId) {
		// appId defaults to "_bpm.platform" through @Param when the request omits it.
		// getBoDataTreeAjaxData receives only appId, requestType and param1 to param4.
		SecurityGroupDataTabWeb web = new SecurityGroupDataTabWeb(me);
		return web.getBoDataTreeAjaxData(appId, requestType, param1, param2, param3, param4);
	}

	@Mapping("CONSOLE_M_SEC_GROUP_DATA_SAVE")
	public String saveSecurityDataGroup(UserContext me, String groupId, String securityData) {
		SecurityGroupDataTabWeb web = new SecurityGroupDataTabWeb(me);
		// Saves the data-security entries sent as raw text.
		return web.saveSecurityData(groupId, securityData);
	}

	@Mapping("CONSOLE_M_SEC_GROUP_DATA_DELETE")
	public String delSecurityDataGroup(UserContext me, String groupId, String delData) {
		SecurityGroupDataTabWeb web = new SecurityGroupDataTabWeb(me);
		// Deletes the data-security entries named in delData.
		return web.delSecurityData(groupId, delData);
	}

	@Mapping("CONSOLE_M_SEC_GROUP_MOBILEAPP_OPEN")
	public String getSecGroupMobileApps(UserContext me, String groupId) {
		SecurityGroupMobileAppsWeb web = new SecurityGroupMobileAppsWeb(me);
		// Lists the mobile apps granted to a group.
		return web.getMobileAppList(groupId);
	}

	@Mapping("CONSOLE_M_SEC_GROUP_MOBILEAPP_REMOVE")
	public String removeMobileApps(UserContext me, String groupId, String securityList) {
		SecurityGroupMobileAppsWeb web = new SecurityGroupMobileAppsWeb(me);
		// Removes mobile apps named in securityList from the group.
		return web.removeMobilApp(groupId, securityList);
	}

	@Mapping("CONSOLE_M_SEC_GROUP_DOCUMENTLAYER_OPEN")
	public String openSecurityGroup(UserContext me, String groupId) {
		SecurityGroupDocumentLayerTabWeb web = new SecurityGroupDocumentLayerTabWeb(me);
		// Document-layer security tree. The helper method shares its name with the
		// application-model tab.
		return web.getSecurityTree(groupId);
	}

	@Mapping("CONSOLE_M_SEC_GROUP_DOCUMENTLAYER_SAVE")
	public String saveSecurityGroupDocumentLayer(UserContext me, String groupId, String securityList) {
		SecurityGroupDocumentLayerTabWeb web = new SecurityGroupDocumentLayerTabWeb(me);
		// Saves document-layer security.
		return web.saveSecurity(groupId, securityList);
	}

	@Mapping("CONSOLE_M_SEC_GROUP_ROLESECURITY_OPEN")
	public String openRoleSecurity(UserContext me, String groupId) {
		SecurityGroupRoleSecurityTabWeb web = new SecurityGroupRoleSecurityTabWeb(me);
		// Role-security tab list for the group.
		return web.getList(groupId);
	}

	@Mapping("CONSOLE_M_SEC_GROUP_ROLESECURITY_REMOVE")
	public String removeSecurityRole(UserContext me, String groupId, String securityList) {
		SecurityGroupRoleSecurityTabWeb web = new SecurityGroupRoleSecurityTabWeb(me);
		// Removes roles named in securityList from the group.
		return web.removeRole(groupId, securityList);
	}

	@Mapping("CONSOLE_M_SEC_GROUP_USER_OPEN")
	public String getUserList(UserContext me, String groupId) {
		SecurityGroupUserTabWeb web = new SecurityGroupUserTabWeb(me);
		// Overload of getUserList for security-group members, unlike the org user list of the same
		// Java name.
		return web.getUserList(groupId);
	}

	@Mapping("CONSOLE_M_SEC_GROUP_ADDUSER")
	public String addSecurityUser(UserContext me, String groupId, String userList) {
		SecurityGroupUserTabWeb web = new SecurityGroupUserTabWeb(me);
		// Adds users from the raw userList text to the group.
		return web.addSecurityUser(groupId, userList);
	}

	@Mapping("CONSOLE_M_SEC_GROUP_USER_REMOVE")
	public String removeUser(UserContext me, String groupId, String securityList) {
		SecurityGroupUserTabWeb web = new SecurityGroupUserTabWeb(me);
		// Overload named removeUser. It takes a user list out of a security group and does not
		// delete users.
		return web.removeUser(groupId, securityList);
	}

	@Mapping("CONSOLE_M_SEC_GROUP_PROCESS_OPEN")
	public String getBPAProcessList(UserContext me, String groupId) {
		SecurityGroupProcessTabWeb web = new SecurityGroupProcessTabWeb(me);
		// Process (BPA) list for the group.
		return web.getBPAProcessList(groupId);
	}

	@Mapping("CONSOLE_M_SEC_GROUP_PROCESS_SAVE")
	public String saveBPAProcessList(UserContext me, String groupId, String securityList) {
		SecurityGroupProcessTabWeb web = new SecurityGroupProcessTabWeb(me);
		// Saves the group's process list.
		return web.saveBPAProcessList(groupId, securityList);
	}

	@Mapping("CONSOLE_M_SEC_GROUP_BPAORG_OPEN")
	public String getBPAOrgList(UserContext me, String groupId) {
		SecurityGroupBPAOrgTabWeb web = new SecurityGroupBPAOrgTabWeb(me);
		// BPA organisation list for the group.
		return web.getBPAOrgList(groupId);
	}

	@Mapping("CONSOLE_M_SEC_GROUP_BPAORG_SAVE")
	public String saveBPAORGList(UserContext me, String groupId, String securityList) {
		SecurityGroupBPAOrgTabWeb web = new SecurityGroupBPAOrgTabWeb(me);
		// Saves the group's BPA organisation list.
		return web.saveBPAORGList(groupId, securityList);
	}

	@Mapping("CONSOLE_M_ORG_DEPT_GRADESECURITY_OPEN")
	public String getDepartmentGardeSecurity(UserContext me, String departmentId, String type, String isBatch, String refresh, boolean modify) {
		GradeSecurityWeb web = new GradeSecurityWeb(me);
		// GradeSecurityUtil.isVirtual(type) chooses the virtual-department grade security view.
		// Every other type uses the real department view, with the same isBatch, refresh and
		// modify values.
		if (GradeSecurityUtil.isVirtual(type)) {
			return web.getVirtualDepartmentGardeSecurity(departmentId, isBatch, refresh, modify);
		}
		return web.getDepartmentGardeSecurity(departmentId, isBatch, refresh, modify);
	}

	@Mapping("CONSOLE_M_ORG_DEPT_GRADESECURITY_CREATE")
	public String createDepartmentGardeSecurity(UserContext me, String departmentId, String departmentMaster, String type, String isBatch, String originAdministators) {
		GradeSecurityWeb web = new GradeSecurityWeb(me);
		if (GradeSecurityUtil.isVirtual(type)) {
			// departmentMaster is trimmed in both branches, so a null value throws
			// NullPointerException before either create call.
			return web.createVirtualDepartmentGardeSecurity(departmentMaster.trim(), departmentId, isBatch, originAdministators);
		}
		return web.createDepartmentGardeSecurity(departmentMaster.trim(), departmentId, isBatch, originAdministators);
	}

	@Mapping("CONSOLE_M_ORG_DEPT_GRADESECURITY_REMOVE")
	public String removeDepartmentGardeSecurity(UserContext me, String departmentId, String departmentMaster, String type, String isBatch) {
		GradeSecurityWeb web = new GradeSecurityWeb(me);
		// Removal does not branch on isVirtual here. type is passed to
		// removeDepartmentGardeSecurity, with the master first and the department second.
		return web.removeDepartmentGardeSecurity(departmentMaster, departmentId, type, isBatch);
	}

	@Mapping("CONSOLE_M_ORG_OBJECT_SEARCH")
	public String searchOrg(UserContext me, String filterName, String companyObject, String departmentObject, String userObject, String roleObject, String query, String limit, int currentPage) {
		SearchOrgObjectWeb web = new SearchOrgObjectWeb(me);
		// limit is parsed with Integer.parseInt, so an empty or non-numeric value throws. Only
		// query, limit and currentPage reach the search.
		return web.getOrganizationSearchResultToJSON(query, Integer.parseInt(limit), currentPage);
	}

	@Mapping("CONSOLE_M_ORG_VERSIONMANAGER_PAGE")
	public String openVersionManagerPage(UserContext me, String config) {
		OrgWeb web = new OrgWeb(me);
		// Opens the version manager page, with config passed as raw text.
		return web.openVersionManagerPage(config);
	}

	@Mapping("CONSOLE_M_ORG_CHECKRELEASEDATA_JSON")
	public String checkReleaseData(UserContext me) {
		OrgWeb web = new OrgWeb(me);
		// Checks release data, with no parameters.
		return web.checkReleaseData();
	}

	@Deprecated
	@Mapping("CONSOLE_M_ORG_EXEC_SYNC")
	public String syncReleaseData(UserContext me, String config) {
		new OrgWeb(me);
		return null;
	}

	@Mapping("CONSOLE_M_ORG_EXEC_RELEASE")
	public String releaseVersion(UserContext me, String config) {
		OrgWeb web = new OrgWeb(me);
		JSONObject configObj = null;
		// An empty config becomes an empty JSONObject. Otherwise fastjson's parseObject parses it,
		// and malformed JSON throws from the parser. For example, "" gives {}, and {"a":1} gives
		// an object with key a.
		if(UtilString.isEmpty(config)){
			configObj = new JSONObject();
		}else{
			configObj = JSONObject.parseObject(config);
		}
		return web.releaseDesignVersion(configObj);
	}

	@Mapping("CONSOLE_M_ORG_EXEC_CREATEDESIGN")
	public String createDesign(UserContext me, String config) {
		OrgWeb web = new OrgWeb(me);
		return web.createDesignVersion(null);
	}

	@Mapping("CONSOLE_M_ORG_CHECK_VERSIONMANAGER_TASK")
	public String checkVersionTask(UserContext me, String config) {
		OrgWeb web = new OrgWeb(me);
		// Reports the state of a running version change.
		return web.checkVersionChangeState();
	}

	@Mapping("CONSOLE_M_ORG_CHANGEORGVERSION")
	public String changeOrgVersion(UserContext me, String config) {
		OrgWeb web = new OrgWeb(me);

		// config is passed as text, unlike release, which parses it first.
		return web.changeOrgVersion(config);
	}

	@Mapping("CONSOLE_M_ORG_DELETE_VERSION")
	public String deleteVersion(UserContext me, String id) {
		OrgWeb web = new OrgWeb(me);
		// Deletes the org version with the given id.
		return web.deleteVersion(id);
	}

	@Mapping("CLIENT_P_USER_OBJECT_SEARCH")
	public String searchUser(UserContext me, String companyId, String query, int limit, int currentPage) {
		SearchOrgObjectWeb web = new SearchOrgObjectWeb(me);
		// limit and currentPage are bound as ints here, whereas the console search parses limit
		// from text.
		return web.getUserSearchResultToJson(companyId, query, limit, currentPage);
	}


	@Mapping("CONSOLE_M_ORG_USERSECURITY_SECURITYLIST_OPEN")
	public String getUserSecurityTree(UserContext me, String userId) {
		UserSecurityTabWeb web = new UserSecurityTabWeb(me);
		// Security tree for one user.
		return web.getSecurityTree(userId);
	}

	@Mapping("CONSOLE_M_ORG_USERPOWER_WEB_LIST")
	public String getUserPowerMainPage(UserContext me, String select_company) {
		UserPowerViewWeb web = new UserPowerViewWeb(me);
		// User-permission main page for the selected company.
		return web.getUserPowerMainPage(select_company);
	}

	@Mapping("CONSOLE_M_ORG_USERPOWER_USER_LIST")
	public String getUserListPage(UserContext me, String comid) {
		UserPowerViewWeb web = new UserPowerViewWeb(me);
		// User list for the permission view of one company.
		return web.getUserListPage(comid);
	}

	@Mapping("CONSOLE_M_ORG_USERMODEL_WEB_LIST")
	public String getUserModelList(UserContext me) {
		UserModelViewWeb web = new UserModelViewWeb(me);
		// User model list.
		return web.getModelList();
	}

	@Mapping("Org_UserModel_Web_List2")
	public String getUserModelList2(UserContext me) {
		UserModelViewWeb web = new UserModelViewWeb(me);
		// Second key that renders the same model list as CONSOLE_M_ORG_USERMODEL_WEB_LIST.
		return web.getModelList();
	}

	@Mapping("CONSOLE_M_ORG_USERMODEL_MODEL_USER")
	public String getUserListOfModelPage(UserContext me, String modelname, String modelid, int start) {
		// start is lowered by one before use, so a request with start=1 reaches
		// getUserListOfModelPage as 0 and start=0 as -1.
		start--;
		UserModelViewWeb web = new UserModelViewWeb(me);
		return web.getUserListOfModelPage(modelid, modelname, start);
	}

	@Mapping("CONSOLE_M_ORG_USERMODEL_MODEL_USER_List")
	public ResponseObject getUserListOfModel(UserContext me, int start, String modelid) {
		UserModelViewWeb web = new UserModelViewWeb(me);
		// This is the only handler returning a ResponseObject rather than a String, and start is
		// passed without the decrement the page handler applies.
		return web.getUserListOfModel(modelid, start);
	}

	@Mapping("CONSOLE_M_ORG_TREE_JSON")
	public String getOrganizationTreeJson(UserContext me, String requestType, String param1, String param2, String param3, String extendParams) {
		CompanyWeb web = new CompanyWeb(me);
		// A non-empty extendParams is parsed to JSON and an empty one becomes an empty JSONObject,
		// so getOrganizationTreeJsonData never gets null for it. Malformed JSON throws from
		// parseObject.
		return web.getOrganizationTreeJsonData(requestType, param1, param2, param3, 
				UtilString.isNotEmpty(extendParams) ? JSONObject.parseObject(extendParams) : new JSONObject());
	}

	@Mapping("CONSOLE_M_ORG_DEPTLISTANDUSERLIST_DATA_JSON")
	public String getDeptListAndUserListAjaxSheetXML2(UserContext me, String companyId, String parentId, String start, String limit, String ifShowLogOffDept, String roleId) {
		DepartmentWeb web = new DepartmentWeb(me);
		// An empty start defaults to "1" and an empty limit to "0". For example, "" and "" give 1
		// and 0. Neither may be null. ifShowLogOffDept and roleId pass through as text.
		if (start.length() == 0) {
			start = "1";
		}
		if (limit.length() == 0) {
			limit = "0";
		}
		return web.getDeptListAndUserListJson(companyId, parentId, Integer.parseInt(start), Integer.parseInt(limit), ifShowLogOffDept, roleId);
	}

	@Mapping("CONSOLE_M_ORG_USERLIST_DATA_JSON")
	public String getUserListAjaxSheetXML(UserContext me, String companyId, String departmentId) {
		UserWeb web = new UserWeb(me);
		// Only company and department come from the request. Every other argument of getUserJson
		// is fixed by this handler.
		return web.getUserJson(null, me, companyId, departmentId, true, null, null, null, null);
	}

	@Mapping("CONSOLE_M_ORG_BATCH_REG_DATA_JSON")
	public String getBatchRegAjaxJson(UserContext me, String batchRegType, String data, String result) {
		UserWeb web = new UserWeb(me);
		// Real-organisation batch sheet data, with the context passed into the call.
		return web.getBatchRegAjaxJson(me, batchRegType, data, result);
	}

	@Mapping("CONSOLE_M_ORG_DEPT_BATCH_REG_PAGE")
	public String getDepartmentBatchRegPage2(UserContext me, String companyId, String departmentId) {
		DepartmentWeb web = new DepartmentWeb(me);
		// Department batch-registration page in the real organisation.
		return web.getDepartmentBatchRegPage(companyId, departmentId);
	}

	@Mapping("CONSOLE_M_ORG_DEPT_BATCH_REG_SAVE")
	public String saveDepartmentBatchRegData2(UserContext me, String companyId, String departmentId, String data) {
		DepartmentWeb web = new DepartmentWeb(me);
		// Saves the department batch payload, with no context argument.
		return web.saveDepartmentBatchRegData(companyId, departmentId, data);
	}

	@Mapping("CONSOLE_M_ORG_USER_BATCH_REG_PAGE")
	public String getUserBatchRegPage2(UserContext me, String companyId, String departmentId, String roleId) {
		UserWeb web = new UserWeb(me);
		// The user batch page also takes roleId, unlike the virtual version.
		return web.getUserBatchRegPage(me, companyId, departmentId, roleId);
	}

	@Mapping("CONSOLE_M_ORG_USER_BATCH_REG_SAVE")
	public String saveUserBatchRegData2(UserContext me, String companyId, String departmentId, String data) {
		UserWeb web = new UserWeb(me);
		// Saves the user batch payload.
		return web.saveUserBatchRegData(me, companyId, departmentId, data);
	}

	@Mapping("CONSOLE_M_ORG_ROLE_BATCH_REG_PAGE")
	public String getRoleBatchRegPage(UserContext me, String groupName) {
		RoleWeb web = new RoleWeb(me);
		// Role batch-registration page for a group.
		return web.getRoleBatchRegPage(groupName);
	}

	@Mapping("CONSOLE_M_ORG_ROLE_BATCH_REG_SAVE")
	public String saveRoleBatchRegData(UserContext me, String groupName, String data) {
		RoleWeb web = new RoleWeb(me);
		// Saves roles from the batch data into groupName.
		return web.saveRoleBatchRegData(groupName, data);
	}

	@Mapping("CONSOLE_M_ORG_USER_MOVE_PAGE")
	public String getUserMovePage(UserContext me, String companyId, String departmentId, String idList) {
		UserWeb web = new UserWeb(me);
		// idList names the users to move, and the page asks for the destination.
		return web.getUserMovePage(me, companyId, departmentId, idList);
	}

	@Mapping("CONSOLE_M_ORG_USER_MOVE_SAVE")
	public String saveUserMoveAction2(UserContext me, String companyId, String userId, String newDeptId, String point) {
		UserWeb web = new UserWeb(me);
		// newDeptId takes the place the virtual move gives to targetId, and point is passed
		// unchanged.
		return web.saveUserMoveAction(me, companyId, userId, newDeptId, point);
	}

	@Mapping("CONSOLE_M_ORG_DEPT_MERGE_PAGE")
	public String getDepartmentMergePage(UserContext me, String companyId, String departmentId, String idList) {
		DepartmentWeb web = new DepartmentWeb(me);
		// idList names the departments to merge.
		return web.getDepartmentMergePage(companyId, departmentId, idList);
	}

	@Mapping("CONSOLE_M_ORG_DEPT_MERGE_SAVE")
	public String saveDepartmentMergeAction(UserContext me, String companyId, String departmentId, String newDeptId, String idList) {
		DepartmentWeb web = new DepartmentWeb(me);
		// Merges the listed departments into newDeptId.
		return web.saveDepartmentMergeAction(companyId, departmentId, newDeptId, idList);
	}

	@Mapping("CONSOLE_M_ORG_DEPT_MOVE_PAGE")
	public String getDepartmentMovePage(UserContext me, String companyId, String departmentId, String idList) {
		DepartmentWeb web = new DepartmentWeb(me);
		// Page for moving the listed departments.
		return web.getDepartmentMovePage(companyId, departmentId, idList);
	}

	@Mapping("CONSOLE_M_ORG_COMPANY_TREE_ORDER")
	public String saveCompanyTreeOrder(UserContext me, String sourceCompanyId, String targetCompanyId, String point) {
		CompanyWeb web = new CompanyWeb(me);

		// Drag-drop company reorder. The source is placed relative to the target by point.
		return web.saveCompanyTreeOrder(me, sourceCompanyId, targetCompanyId, point);
	}

	@Mapping("CONSOLE_M_ORG_DEPT_MOVE_SAVE")
	public String saveDepartmentMoveAction2(UserContext me, String companyId, String departmentId, String newDeptId, String point) {
		DepartmentWeb web = new DepartmentWeb(me);
		// Unlike the virtual department move, no context is passed into saveDepartmentMoveAction.
		return web.saveDepartmentMoveAction(companyId, departmentId, newDeptId, point);
	}

	@Mapping("CONSOLE_M_ORG_DEPT_TREE_ORDER")
	public String saveDepartmentTreeOrder(UserContext me, String companyId, String sourceDeptId, String targetDeptId, String point) {
		DepartmentWeb web = new DepartmentWeb(me);

		// Drag-drop department reorder within companyId.
		return web.saveDepartmentTreeOrder(companyId, sourceDeptId, targetDeptId, point);
	}

	@Mapping("CONSOLE_M_ORG_SHOW_MESSAGEBOX")
	public String getMessageBox(UserContext me, String title, String info) {
		// A static helper builds the message box, so no web object is created.
		return OrgDataViewPortalWeb.getMessageBox(me, title, info);
	}

	@Mapping("CONSOLE_M_ORG_GET_DEPARTMENT_FULLNAME_NAV")
	public String getDepartmentFullNameNav(UserContext me, String companyId, String departmentId) {
		DepartmentWeb web = new DepartmentWeb(me);

		// Builds the department's full-name path.
		return web.getDepartmentFullNameNav(companyId, departmentId);
	}

	@Mapping("CONSOLE_M_ORG_DATA_VIEW_PORTAL")
	public String getOrgDataViewPortal(UserContext me, String rootNodeType, String id) {
		// OrgDataViewPortalWeb is built with no arguments, and the context goes into the call.
		OrgDataViewPortalWeb web = new OrgDataViewPortalWeb();
		return web.getOrgDataViewPortal(me, rootNodeType, id);
	}

	@Mapping("CONSOLE_M_ORG_DATA_VIEW")
	public String getOrgDataViewHtml(UserContext me, String rootNodeType, String id, @Param(defaultValue = "80") String width, @Param(defaultValue = "60") String height, @Param(defaultValue = "10") String margin, @Param(defaultValue = "10") String vHeight) {
		OrgDataViewPortalWeb web = new OrgDataViewPortalWeb();
		// The @Param defaults fill width 80, height 60, margin 10 and vHeight 10. All four go
		// through parseInt, so non-numeric text throws. The final argument is always null.
		return web.getOrgDataViewHtml(me, rootNodeType, id, Integer.parseInt(width), Integer.parseInt(height), Integer.parseInt(margin), Integer.parseInt(vHeight), null);
	}

	@Mapping("CONSOLE_M_ORG_ROLES_SELECT")
	public String getRolesToJSON(UserContext me, String filter, String mark, String groupName, String isMultiple) {

		RoleWeb web = new RoleWeb(me);
		// Only an empty mark becomes "0" and only an empty isMultiple becomes "false". A null
		// value stays null because "".equals(null) is false.
		if("".equals(mark)) {
			mark = "0";
		}
		if("".equals(isMultiple)) {
			isMultiple = "false";
		}
		return web.getRolesToJSON(me, groupName, filter, mark, isMultiple);
	}

	@Mapping("CONSOLE_M_ORG_DEPARTMENT_SELECT")
	public String getAllDepartments(UserContext me, String filter, String deptId) {

		DepartmentWeb web = new DepartmentWeb(me);
		// deptId is passed before filter, the reverse of the request order.
		return web.getAllDepartments(me, deptId, filter);

	}

	@Mapping("CONSOLE_M_ORG_VDEPT_SELECT")
	public String getAllVDepts(UserContext me, String filter, String deptId) {

		VUserWeb web = new VUserWeb();
		// Same argument order as the department selector, but on VUserWeb, which is built without
		// the context.
		return web.getAllVDepts(me, deptId, filter);

	}

	@Mapping("CONSOLE_M_SEC_TOOLS_SEC3P_CONFIG")
	public String getSetting(UserContext me) {
		HighSecurityWeb web = new HighSecurityWeb(me);
		// Loads the high-security settings.
		return web.getSetting();
	}

	@Mapping("CONSOLE_M_SEC_TOOLS_SEC3P_SAVE")
	public String saveSetting(UserContext me, String state, String sysadmin, String secadmin, String auditor, String chklist) {
		HighSecurityWeb web = new HighSecurityWeb(me);
		// The four role strings and chklist are passed in order to SaveSetting.
		return web.SaveSetting(state, sysadmin, secadmin, auditor, chklist);
	}

	@Mapping("CONSOLE_M_COMMON_SECURITYGROUP_OPEN")
	public String getCommonSecurityGroup(UserContext me, String id, String permissionType) {
		CommonSecurityWeb web = new CommonSecurityWeb(me);
		// Common security group view by id and permission type.
		return web.getCommonSecurityGroup(id, permissionType);
	}

	@Mapping("CONSOLE_M_COMMON_SECURITYGROUP_JSON_DATA")
	public String getCommonSecurityGroupJsonData(UserContext me, String id, String permissionType, String type, String permissionName, String categoryName) {
		CommonSecurityWeb web = new CommonSecurityWeb(me);
		// All five filter values pass through unchanged.
		return web.getCommonSecurityGroupJsonData(id, permissionType, type, permissionName, categoryName);
	}

	@Mapping("CLIENT_M_COMMON_SECURITYGROUP_OPEN")
	public String getCommonSecGroup(UserContext me, String id, String permissionType) {
		// The client key calls the console handler in this class, so both share its behaviour and
		// any change there affects both.
		return getCommonSecurityGroup(me, id, permissionType);
	}

	@Mapping("CLIENT_M_COMMON_SECURITYGROUP_JSON_DATA")
	public String getCommonSecGroupJsonData(UserContext me, String id, String permissionType, String type, String permissionName, String categoryName) {
		// Forwards to the console JSON handler with the same arguments.
		return getCommonSecurityGroupJsonData(me, id, permissionType, type, permissionName, categoryName);
	}

	@Mapping("CLIENT_M_COMMON_SECURITYGROUP_ADD")
	public String getCommonSecurityGroupAdd(UserContext me, String id, String permissionType) {
		CommonSecurityWeb web = new CommonSecurityWeb(me);
		// Add page for a common security group.
		return web.getCommonSecurityGroupAdd(id, permissionType);
	}

	@Mapping("CLIENT_M_COMMON_SECURITYGROUP_SAVE")
	public String saveCommonSec(UserContext me, String id, String pid, String securityList, String permissionType) {
		// Forwards to the console save handler below with identical arguments.
		return saveCommonSecurity(me, id, pid, securityList, permissionType);
	}

	@Mapping("CONSOLE_M_COMMON_SECURITYGROUP_SAVE")
	public String saveCommonSecurity(UserContext me, String id, String pid, String securityList, String permissionType) {
		CommonSecurityWeb web = new CommonSecurityWeb(me);
		// pid and securityList are passed as raw text to saveCommonSecurityGroup.
		return web.saveCommonSecurityGroup(id, pid, securityList, permissionType);
	}

	@Mapping("CONSOLE_M_COMMON_SECURITYGROUP_REMOVE")
	public String removeCommonSecurityGroup(UserContext me, String id, String securityList, String permissionType) {
		CommonSecurityWeb web = new CommonSecurityWeb(me);
		// Removes the entries in securityList from the common group.
		return web.removeCommonSecurityGroup(id, securityList, permissionType);
	}

	@Mapping("CLIENT_M_COMMON_SECURITYGROUP_REMOVE")
	public String removeCommonSecGroup(UserContext me, String id, String securityList, String permissionType) {
		// The client removal reuses the console handler.
		return removeCommonSecurityGroup(me, id, securityList, permissionType);
	}

	@Mapping("CLIENT_M_NAV_SECURITYGROUP_REMOVE")
	public String removeNavSecurityGroup(UserContext me, String id, String permissionType) {
		CommonSecurityWeb web = new CommonSecurityWeb(me);
		// Removes a navigation security group. There is no console-side wrapper.
		return web.removeNavSecurityGroup(id, permissionType);
	}

	@Mapping("CONSOLE_M_NAV_SECURITYGROUP_UPDATE")
	public String updateNavSecurityGroup(UserContext me, String navId) {
		CommonSecurityWeb web = new CommonSecurityWeb(me);
		// Updates navigation security for navId.
		return web.updateNavSecurityGroup(navId);
	}

	@Mapping("CONSOLE_M_SEC_OBJECT_SEARCH")
	public String searchSec(UserContext me, String filterName, String companyObject, String departmentObject, String userObject, String roleObject, String query, String limit, int currentPage) {
		SearchSecObjectWeb web = new SearchSecObjectWeb(me);
		// Same shape as the org search: limit is parsed from text and only query, limit and
		// currentPage are used.
		return web.getSecSearchResultToJSON(query, Integer.parseInt(limit), currentPage);
	}

	@Mapping("CLIENT_M_ORG_TEAM_MANAGER")
	public String teamManagerPage(UserContext me) {
		TeamPrivateWeb web = new TeamPrivateWeb(me);
		// false renders the team manager page, and the address-book key below passes true to the
		// same method.
		return web.getTeamManagerPage(false);
	}

	@Mapping("CLIENT_M_ORG_TEAM_MANAGER_MEMBER_PAGE")
	public String teamPersonPage(UserContext me, String teamid) {
		TeamPrivateWeb web = new TeamPrivateWeb(me);
		// Member page of one private team.
		return web.getTeamPersonPage(teamid);
	}

	@Mapping("CLIENT_M_ORG_TEAM_MANAGER_ADDORUPDATE")
	public String teamAddOrUp(UserContext me, String teamid, String team_name, String pteam_id, String teamDesc, String ext1, String ext2, String ext3, String ext4, String ext5) {
		TeamWeb web = new TeamWeb(me);
		// Same edit order as the console team save, but a new team also gets TEAM_TYPE_PRIVATE and
		// the parent pteam_id. Edits set neither, so their type and parent come only from the
		// cached copy.
		TeamModelImpl model = new TeamModelImpl();
		model.setId(teamid);
		model.setCreateUser(me.getUID());
		if (!UtilString.isEmpty(model.getId())) {
			model.setModel(TeamCache.getModel(model.getId()));
		} else {
			model.setTeamType(TeamConst.TEAM_TYPE_PRIVATE);
			model.setParentId(pteam_id);
		}
		model.setName(team_name);
		model.setDesc(teamDesc);
		model.setExt1(ext1);
		model.setExt2(ext2);
		model.setExt3(ext3);
		model.setExt4(ext4);
		model.setExt5(ext5);
		return web.saveTeam(me, model);
	}

	@Mapping("CLIENT_M_ORG_TEAM_MANAGER_DELETE")
	public String teamDelete(UserContext me, String teamIds) {
		TeamWeb web = new TeamWeb(me);
		// teamIds goes to the same removeTeam used for one team, so any splitting of several ids
		// happens inside TeamWeb.
		return web.removeTeam(me, teamIds);
	}

	@Mapping("CLIENT_M_ORG_TEAM_MANAGER_MEMBER_ADD")
	public String teamPersonAdd(UserContext me, String team_id, String member_user) {
		TeamWeb web = new TeamWeb(me);
		// Client key that calls the same addTeamUser as the console append.
		return web.addTeamUser(me, team_id, member_user);
	}

	@Mapping("CLIENT_M_ORG_TEAM_MANAGER_MEMBER_DEL")
	public String teamPersonDel(UserContext me, String team_id, String user_id) {
		TeamWeb web = new TeamWeb(me);
		// Removes a member through the shared removeTeamUser.
		return web.removeTeamUser(me, team_id, user_id);
	}

	@Mapping("CLIENT_M_ORG_TEAM_MANAGER_MEMBER_UPORDER")
	public String upTeamPerdonOrder(UserContext me, String team_id, String teamMemberId) {
		TeamWeb web = new TeamWeb(me);
		// Reuses the member up-move of the console team screens.
		return web.upTeamMemberIndex(me, team_id, teamMemberId);
	}
	
	@Mapping("CLIENT_M_ORG_TEAM_MANAGER_MEMBER_DOWNORDER")
	public String downTeamPerdonOrder(UserContext me, String team_id, String teamMemberId) {
		TeamWeb web = new TeamWeb(me);
		// Reuses the member down-move.
		return web.downTeamMemberIndex(me, team_id, teamMemberId);
	}
	@Mapping("CLIENT_M_ORG_TEAM_ADDRESS_MANAGER")
	public String getTeamHtmlData(UserContext me) {
		TeamPrivateWeb web = new TeamPrivateWeb(me);
		// true selects the address-book form of the team manager page.
		return web.getTeamManagerPage(true);
	}

	@Mapping("CLIENT_M_ORG_TEAM_ADDRESS_OPEN")
	public String getAddressTeamCard(UserContext me, String team_id, String opType) {
		TeamWeb web = new TeamWeb(me);
		// teamType is fixed to "1" for address-book teams instead of coming from the request.
		return web.getTeamCard(me, team_id, opType, "1");
	}

	@Mapping("CLIENT_M_ORG_TEAM_ADDRESS_OPENBASEFORM")
	public String getAddressTeamForm(UserContext me, String team_id) {
		TeamWeb web = new TeamWeb(me);

		// Base form of an address-book team.
		return web.getTeamForm(me, team_id);
	}

	@Mapping("CLIENT_M_ORG_TEAM_ADDRESS_OPENEXTFORM")
	public String getAddressTeamFormExt(UserContext me, String teamId) {
		return ExtendOrgFormExtUtil.getFormExt(me, "BO_ACT_ORG_EXT_TEAM", teamId);//扩展属性通用
	}

	@Mapping("CLIENT_M_ORG_TEAMMEMBER_DATA_JSON")
	public String getClientTeamList(UserContext me, String teamId, String start, String limit) {
		// Member JSON for client screens, identical to the console member JSON call.
		TeamWeb web = new TeamWeb(me);
		return web.getTeamUserJson(me, teamId, start, limit);
	}

	@Mapping("CONSOLE_M_ORG_TREENODE_SAVE_ORDERINDEX")
	public String orgSaveOrderIndex(UserContext me, String departmentIndexArr) {
		DepartmentWeb web = new DepartmentWeb(me);
		// departmentIndexArr is passed as text, and DepartmentWeb parses the new order.
		return web.orgSaveOrderIndex(departmentIndexArr);
	}

	@Mapping("CONSOLE_M_ORG_BATCHADDAC")
	public String batchAddAC(UserContext me, String resourceType, String resourceIds, String data) {
		CompanyWeb web = new CompanyWeb(me);
		// Applies access-control data to the resources listed in resourceIds of resourceType.
		return web.batchAddAC(resourceType, resourceIds, data);
	}

	@Mapping("CONSOLE_M_ORG_USER_MREPORTER_OPEN")
	public String userLOB(UserContext me, String userId) {
		UserWeb web = new UserWeb(me);
		// Reporting-line view for a user.
		return web.getUserLOB(me, userId);
	}

	@Mapping("CONSOLE_M_ORG_USER_MREPORTER_REPORTTOME")
	public String reportToMe(UserContext me, String userId) {
		UserWeb web = new UserWeb(me);
		// Shows who reports to the user.
		return web.reportToMe(me, userId);
	}

	@Mapping("CONSOLE_M_ORG_USER_MREPORTER_REFRESH")
	public String refresh(UserContext me, String userId) {
		UserWeb web = new UserWeb(me);
		// Refreshes the reporting-line view for the user.
		return web.refresh(me, userId);
	}

	@Mapping("CONSOLE_M_ORG_USER_MREPORTER_SAVE")
	public String saveReport(UserContext me, String id, String reportName, String reporter, String reporteTo, String remark) {
		UserWeb web = new UserWeb(me);
		// id may be empty for a new report line. All fields pass to saveReport unchanged.
		return web.saveReport(me, id, reportName, reporter, reporteTo, remark);
	}

	@Mapping("CONSOLE_M_ORG_USER_MREPORTER_DELETE")
	public String delete(UserContext me, String userId, String ids) {
		UserWeb web = new UserWeb(me);
		// ids names the report lines to delete for userId.
		return web.delete(me, userId, ids);
	}

	@Mapping("CONSOLE_M_ORG_DEPARTMENTROLE_DELETE")
	public String departmentRoleDelete(UserContext me, String departmentId, String roleId) {
		OrgWeb web = new OrgWeb(me);
		// Removes roleId from the department.
		return web.departmentRoleDelete(departmentId, roleId);
	}

	@Mapping("CONSOLE_M_ORG_DEPARTMENTROLE_ADD")
	public String departmentRoleADD(UserContext me, String departmentId, String roleId) {
		OrgWeb web = new OrgWeb(me);
		// Adds roleId to the department.
		return web.departmentRoleAdd(departmentId, roleId);
	}
	
	@Mapping("CONSOLE_M_ORG_EXTEND_PARAM_OPEN")
	public String extendParamOpen(UserContext me, String config) {
		
		// Opening uses OrgWeb, while saving below goes through UserWeb.
		OrgWeb web = new OrgWeb(me);
		return web.extendParamOpen(config);
		
	}

	@Mapping("CONSOLE_M_ORG_EXTEND_PARAM_SAVE")
	public String extendParamSave(UserContext me, String config) {

		// Saves the extension parameters from raw config text through UserWeb.
		UserWeb web = new UserWeb(me);
		return web.extendParamSave(config);

	}

}
