/*
 * Builds the node maps for an authorization address-book tree of companies, departments, roles,
 * teams and users, each node a key/value map read by keys such as id, pid, name, type, iconFont
 * and nocheck. initACAddressTreeData fills a caller-supplied list for the first load or a search.
 * getSubData and getJsonTreeOfORG expand one node lazily and return the children as a JSON array
 * string. Department expansion goes to one of two helpers, chosen by an org setting that decides
 * whether people are listed before or after sub-departments. What is shown depends on
 * grade-security checks, the closed-company and closed-department flags loaded at construction,
 * and showType.
 */
package com.evvalio.bpms.org.addresstree;

import com.evvalio.apps.resource.plugin.profile.ACPluginProfile;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.security.ac.ACProfileManager;
import com.evvalio.bpms.commons.security.ac.model.ProcessStartACCM;
import com.evvalio.bpms.commons.security.ac.util.SearchUtil;
import com.evvalio.bpms.commons.security.ac.web.AccessControlWeb;
import com.evvalio.bpms.commons.security.high.HighSecurity;
import com.evvalio.bpms.commons.security.high.model.HighSecurityModel;
import com.evvalio.bpms.commons.security.mgtgrade.util.GradeSecurityUtil;
import com.evvalio.bpms.org.cache.CompanyCache;
import com.evvalio.bpms.org.cache.DepartmentCache;
import com.evvalio.bpms.org.cache.RoleCache;
import com.evvalio.bpms.org.cache.TeamCache;
import com.evvalio.bpms.org.cache.TeamMemberCache;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.model.CompanyModel;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.RoleModel;
import com.evvalio.bpms.org.model.TeamMemberModel;
import com.evvalio.bpms.org.model.TeamModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.org.util.OrgUtil;
import com.evvalio.bpms.org.util.SecurityUtil;
import com.evvalio.bpms.server.DispatcherRequest;
import com.evvalio.bpms.server.RequestParams;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilSerialize;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.framework.io.Exchange;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.xml.bind.v2.schemagen.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 构建权限授权地址簿树的节点数据
 */
public class ACAddressTreeWeb extends ActionWeb {
	/**
	 * Defaults to 0. Only the value 3 matters: it makes isOrgRole true, which suppresses user
	 * nodes in the search fallback and in department expansion.
	 */
	private int showType = 0;
	/**
	 * The constructor always overwrites this initial value from a platform property.
	 */
	private boolean showClosedCompany = true;
	private boolean showClosedDept = false;
	public ACAddressTreeWeb(UserContext me) {
		super(me);
		// Only the exact string "true" enables either flag; any other property value leaves closed
		// companies or departments hidden.
		this.showClosedCompany = SDK.getAppAPI().getProperty("_bpm.platform", "showClosedCompany").equals("true");
		this.showClosedDept = SDK.getAppAPI().getProperty("_bpm.platform", "showClosedDept").equals("true");
	}
	
	/**
	 * Calls this(me) first so the platform flags are loaded before showType is set.
	 */
	public ACAddressTreeWeb(UserContext me , int showType) {
		this(me);
		this.showType = showType;
	}
	
	private boolean isOrgRole(){
		return this.showType == 3;
	}
	
	/**
	 * 重建树的结构数据
	 * 
	 * @param assignmentTypesList
	 *            典型的是COMPANY/DEPARTMENT/ROLE/TEAM/USER
	 * @param nodes
	 *            数组对象
	 * @param search
	 *            搜索时,筛判关键字
	 */
	public void initACAddressTreeData(List<String> assignmentTypesList , List<Map<String , Object>> nodes, String search, boolean notFilter, String companyId, String resourceName,
			boolean searchFlag, String resourceType) {
		// When true, the per-department and per-company master checks below are bypassed. A
		// missing profile counts as true, and for the process-start resource type a platform
		// property (default true) overrides the profile's value.
		boolean isOrgAdminSecurity = false;
		ACPluginProfile pf = ACProfileManager.getProfile(resourceType);
		if (pf != null) {
			isOrgAdminSecurity = pf.isOrgAdminSecurity();
			if(pf.getResourceType().equals(ProcessStartACCM.resourceType)){
				isOrgAdminSecurity = SDK.getAppAPI().getPropertyBooleanValue("_bpm.platform", "processStartACOrgAdminSecurity", true);
			}
		} else {
			isOrgAdminSecurity = true;
		}
		
		// A null list means all five assignment types. The fixed-size list from Arrays.asList is
		// only read with contains here.
		if(assignmentTypesList == null){
			String[] defaultAssignmentTypes = new String[]{ACPluginProfile.ASSN_TYPE_COMPANY,ACPluginProfile.ASSN_TYPE_DEPARTMENT,ACPluginProfile.ASSN_TYPE_ROLE,ACPluginProfile.ASSN_TYPE_TEAM,ACPluginProfile.ASSN_TYPE_USER};
			assignmentTypesList = Arrays.asList(defaultAssignmentTypes);
		}
		
		// Counts nodes added in this call, so the "no match" placeholder is added only when
		// nothing else was.
		int count = 0;
		if (!UtilString.isEmpty(companyId)) {
			CompanyModel companyModel = CompanyCache.getModel(companyId);
			boolean showComp = true;
			//增加安全管理员对公司的管理权限
			UserModel userModel = getContext().getUserModel();
			// The current company is hidden unless org-admin security is on, the user is a super
			// master, or the user has security rights on that company.
			if (!isOrgAdminSecurity && !GradeSecurityUtil.isSuperMaster(userModel.getUID()) &&!SecurityUtil.hasCompanySec(getContext(), companyId)) {
				showComp = false;
			}
			if (!this.showClosedCompany && companyModel.isClosed()) {
				showComp  = false;
			}
			//显示当前默认公司
			if (search.trim().length() == 0 && showComp) {
				Map<String , Object> node = new HashMap<String, Object>();
				node.put("id", companyModel.getId());
				node.put("name", companyModel.getNameI18N());
				node.put("open", true);
				node.put("type", "company");
				node.put("iconCls", "company");
				node.put("iconFont", "&#xe6ff;");
				// nocheck true makes the node a container without a checkbox when companies are
				// not assignable.
				if(!assignmentTypesList.contains(ACPluginProfile.ASSN_TYPE_COMPANY)){
					node.put("nocheck", true);
				}
				nodes.add(node);	
				count++;
			}
		}
		
		if(assignmentTypesList.contains(ACPluginProfile.ASSN_TYPE_DEPARTMENT) && !(assignmentTypesList.contains(ACPluginProfile.ASSN_TYPE_USER))){
		}
		//显示当前默认公司中的顶级部门
		if (!UtilString.isEmpty(companyId)) {
			// Top-level departments are those whose parent id is "0".
			List<DepartmentModel> rootDepartmentList = DepartmentCache.getListOfParentDepartment(companyId, "0");
			if (rootDepartmentList != null) {
				// A non-blank search first matches department names; users are matched only if no
				// department matched.
				if (search.trim().length() != 0) {
					for (int i = 0; i < rootDepartmentList.size(); i++) {
						DepartmentModel rootModel = rootDepartmentList.get(i);
						if (!this.showClosedDept && rootModel.isClosed()) {
							continue;
						}
						// In this branch isAccess means "blocked": true when filtering is on and
						// the user cannot see the department. notFilter forces it to false, which
						// is the reverse of the browse branch's meaning.
						boolean isAccess = notFilter ? false : !GradeSecurityUtil.checkSeeForDepartment(getContext().getUID(), rootModel.getId());
						//console应用访问的alias规则判断
						if(isNotRestrictACResourceName(resourceName)){
							isAccess = false;
						}
						// A root is searched only if org-admin security is on or the user is
						// master of it, and it is not blocked.
						if ((isOrgAdminSecurity || GradeSecurityUtil.checkMasterForDepartment(getContext().getUID(), rootModel.getId())) && !isAccess) {
							// A matching root name adds the root with its whole subtree collapsed
							// and skips the descendant scan. Clearing searchFlag prevents the user
							// fallback later.
							if (SearchUtil.matches(rootModel.getName(), search)) {// 搜索部门名称如果找到，则无论任何子部门下面达成匹配的都显示
								searchFlag = false;
								nodes.add(getDepartment(companyId, rootModel, search, resourceName, assignmentTypesList));
								count++;
								continue;
							} else {
								List<DepartmentModel> departList = new ArrayList<DepartmentModel>();
								// Otherwise every descendant of the root is collected. The first
								// descendant whose direct children match adds the root once
								// (break), here with the root's own id as pid.
								departList = DepartmentCache.getAllDepartmentList(rootModel.getId(), departList);
								if (departList != null) {
									for (int ii = 0; ii < departList.size(); ii++) {
										DepartmentModel departModel = departList.get(ii);
										if (!this.showClosedDept && departModel.isClosed()) {
											continue;
										}
										boolean isAcc = true;
										if (!isOrgAdminSecurity && !GradeSecurityUtil.checkMasterForDepartment(getContext().getUID(), departModel.getId())) {
											isAcc = false;
										}

										// isAcc drops descendants the user is not master of,
										// unless org-admin security is on.
										if (isAcc && isSubDepartment(search, departModel)) {
											searchFlag = false;
											nodes.add(getDepartment(rootModel.getId(), rootModel, search, resourceName,  assignmentTypesList));
											count++;
											break;
										}
									}
								}
							}
						}
					}
					// searchFlag comes from the caller and is cleared only by a department match.
					// So users are scanned only when no department matched and showType is not 3.
					if (searchFlag&&!isOrgRole()) {
						 //搜索的主组织下面找不到部门匹配的数据 ，进人员搜索数据的匹配
						Iterator<UserModel> userHash = UserCache.getCache().iterator();
						while (userHash.hasNext()) {
							UserModel userModel = userHash.next();
							if (userModel.isClosed()) {
								continue;
							}
							// Blocked unless the user is master of the user's department.
							// notFilter or a listed resource name clears the block, but the next
							// check blocks again whenever org-admin security is off and the master
							// check fails.
							boolean isAccess = notFilter ? false : !GradeSecurityUtil.checkMasterForDepartment(getContext().getUID(), userModel.getDepartmentId());
							//console应用访问的alias规则判断
							if(isNotRestrictACResourceName(resourceName)){
								isAccess = false;
							}
							if (!isOrgAdminSecurity && !GradeSecurityUtil.checkMasterForDepartment(getContext().getUID(), userModel.getDepartmentId())) {
								isAccess = true;
							}
							if (!isAccess) {
								boolean depflag = false;
								String depId = userModel.getDepartmentId();
								DepartmentModel depModel = DepartmentCache.getModel(depId);
								String compId = "";
								// depflag keeps only users whose department exists and belongs to
								// the requested company.
								if (!UtilString.isEmpty(depModel)) {
									compId = depModel.getCompanyId();
									if (Util.equal(compId, companyId)) {
										depflag = true;
									}
								}
								// A user matches on UID or user name, and only when USER is an
								// allowed type. Such nodes get an empty pid, so they sit at the
								// top level.
								if (assignmentTypesList.contains(ACPluginProfile.ASSN_TYPE_USER) && (SearchUtil.matches(userModel.getUID(), search) || SearchUtil.matches(userModel.getUserName(), search)) && depflag) {
									nodes.add(getJsonOfUser("", userModel));
									count++;
								} 
							}
						}

					}
				} else {
					// Blank search: list the visible top-level departments. Here isAccess means
					// "allowed", which is the reverse of the search branch.
					for (int i = 0; i < rootDepartmentList.size(); i++) {
						DepartmentModel rootModel = rootDepartmentList.get(i);
						boolean isAccess = notFilter?true : GradeSecurityUtil.checkSeeForDepartment(getContext().getUID(), rootModel.getId());
						//console应用访问的alias规则判断
						if(isNotRestrictACResourceName(resourceName)){
							isAccess = true;
						}
						
						// Without org-admin security, being able to see the department is not
						// enough; the user must also be its master.
						if(!isOrgAdminSecurity){
							if(isAccess){
								isAccess = GradeSecurityUtil.checkMasterForDepartment(getContext().getUID(), rootModel.getId());
							}else{
								isAccess = false;
							}
						}
						// Checked last, so a closed root is hidden whatever the access result,
						// unless showClosedDept is on.
						if (!this.showClosedDept && rootModel.isClosed()) {
							isAccess = false;
						}
						if (isAccess) {
							nodes.add(getDepartment(companyId, rootModel, search, resourceName,  assignmentTypesList));
							count++;
						}
					}

				}

				// count includes the company node added above. So in browse mode with the company
				// shown the placeholder never appears; in search mode count reflects only matches.
				// Example: search "fin" with no department and no user hits leaves count at 0 and
				// adds the placeholder.
				if (count == 0) {
					Map<String,Object> notfind = new HashMap<String,Object>();
					notfind.put("id", "AWS_NODE_RG_ID");
					notfind.put("name", I18nRes.findValue("_bpm.platform", getContext().getLanguage(), "没有相匹配的信息"));
					notfind.put("iconCls", "x-tree-node-not");
					notfind.put("nocheck", true);
					nodes.add(notfind);
				}
			}
		}

		// Without a profile, company isolation is assumed, so no other companies are listed.
		boolean isolationCompany = pf == null ? true : pf.isIsolationCompany();// 是否隔离公司数据，隔离为true

		List<CompanyModel> companyList = CompanyCache.getList();
		// Other companies are listed only outside SaaS mode and when data is not isolated. Each is
		// collapsed (open false), so its departments load later through the "company" expansion
		// type.
		if (companyList != null && !getContext().isSaaSModel() && !isolationCompany) {
			boolean nocheck = false;
			if(!assignmentTypesList.contains(ACPluginProfile.ASSN_TYPE_COMPANY)){
				nocheck = true;
			}
			for (int i = 0; i < companyList.size(); i++) {
				CompanyModel model = companyList.get(i);
				boolean showComp = true;
				if (!isOrgAdminSecurity && !SecurityUtil.hasCompanySec(getContext(), model.getId())) {
					showComp = false;
				}
				if (showComp) {
					// Skips the current company, already emitted above. companyId must be non-null
					// on this path.
					if (!companyId.equals(model.getId())) {
						if (this.showClosedCompany || !model.isClosed()) {
							Map<String , Object> node = new HashMap<String, Object>();
							node.put("id", model.getId());
							node.put("name", model.getNameI18N());
							node.put("open", false);
							node.put("type", "company");
							node.put("iconCls", "company");
							node.put("iconFont", "&#xe6ff;");
							node.put("nocheck", nocheck);
							nodes.add(node);
						}
					}
				}
			}
		}
	}

	/**
	 * True when resourceName occurs as a substring of the fixed pipe-separated list, so part of a
	 * listed name also counts as a match.
	 */
	public boolean isNotRestrictACResourceName(String resourceName){
		String names = "投票管理员|参与投票者|VORGHOME";
		return names.indexOf(resourceName) != -1;
	}
	/**
	 * Lazy expansion driven by request parameters: type picks the branch and pid is the node being
	 * opened. An unrecognised type yields "[]". search is always empty here, so the department
	 * helpers run in browse mode.
	 */
	public String getSubData(RequestParams params) {
		String type = params.get("type");
		String pid = params.get("pid");
		String resourceType = params.get("resourceType");
		String search = "";
		boolean isOrgAdminSecurity = false;
		ACPluginProfile pf = ACProfileManager.getProfile(resourceType);
		if (pf != null) {
			isOrgAdminSecurity = pf.isOrgAdminSecurity();
		} else {
			isOrgAdminSecurity = true;
		}
		// Console invocation skips the see-checks, but only when org-admin security applies.
		boolean ignoreFilter = false;
		if(isOrgAdminSecurity){// 控制台调用时不过滤
			ignoreFilter = AccessControlWeb.isConsoleInvoke(params.get("invoke"));
		}
		List<Map<String , Object>> nodes = new ArrayList<Map<String , Object>>();
		if (type.equals("company")) {
			String companyId = pid;
			// Layer 1 means the company's top-level departments. Each child node gets the company
			// id as pid.
			List<DepartmentModel> rootDepartmentList = DepartmentCache.getDepartmentListOfLayer(1, companyId);
			if (rootDepartmentList != null) {
				int count = 0;
				for (int i = 0; i < rootDepartmentList.size(); i++) {
					DepartmentModel rootModel = rootDepartmentList.get(i);
					if(!this.showClosedDept && rootModel.isClosed()){
						continue;
					}
					boolean isAccess = ignoreFilter?true:GradeSecurityUtil.checkSeeForDepartment(getContext().getUID(), rootModel.getId());
					if (isAccess) {
						nodes.add(this.getJsonOfDepartment(companyId, rootModel));
						count++;
					}
				}
			}
		} else if (type.equals("department")) { // 如果是部门,即显示子部门与子人员
			String rootDepartmentId = pid;
			// "low" lists sub-departments before people and "high" lists people first. Any other
			// setting value produces no children.
			if (OrgUtil.getOrgPeopleListPriority().equals("low")) {
				getPeopleListPriorityLow(nodes, rootDepartmentId, search, ignoreFilter);
			} else if (OrgUtil.getOrgPeopleListPriority().equals("high")) {
				getPeopleListPriorityHigh(nodes, rootDepartmentId, search, ignoreFilter);
			}
			
		} else if (type.equals("role")) {// 如果是角色,即显示子人员
			String rootRoleId = pid;
			// Role children are the role's active users, each with the role id as pid.
			List<UserModel> userList = UserCache.getUserListOfRole(rootRoleId);
			for (int p = 0; p < userList.size(); p++) {
				UserModel userModel = userList.get(p);
				if(!userModel.isClosed()){// 过滤离职用户
					nodes.add(getJsonOfUser(pid, userModel));
				}
			}
		} else if (type.equals("team")) {// 小组
			// An empty UID falls back to "admin" for the team lookups.
			String uid = this.getContext().getUID();
			if(UtilString.isEmpty(uid)){
				uid = "admin";
			}
			String teamRootId = pid;
			// "public" and "private" are fixed folder ids. Only root teams (parent "0") are
			// listed, and their pid is set to the folder id so they attach under that folder.
			if (teamRootId.equals("public")) {// 公共的小组
				List<TeamModel> teamList = TeamCache.getListOfPublic(uid);
				for(TeamModel team : teamList){// 公共小组的根目录
					if(team.getParentId().equals("0")){
						nodes.add(getTeamJson(team, "public"));
					}
				}
			} else if (teamRootId.equals("private")) {// 私有的小组
				List<TeamModel> teamList = TeamCache.getListOfPrivate(uid);
				for(TeamModel team : teamList){// 私有小组的根目录
					if(team.getParentId().equals("0")){
						nodes.add(getTeamJson(team, "private"));
					}
				}
			}else{
				// For a real team id, its child teams are picked from the teams the user belongs
				// to. A null pid makes getTeamJson use each team's own parent id.
				List<TeamModel> teamList = TeamCache.getListByUser(uid);
				for(TeamModel team : teamList){// 指定小组的子小组
					if(team.getParentId().equals(teamRootId)){
						nodes.add(getTeamJson(team, null));
					}
				}
			}
		} else if (type.equals("RoleGroup")) { // 组别如果是二级节点角色的话走这段代码
			// Roles are sorted by name and kept when their category equals the nodeid parameter.
			// The group node's pid becomes each role's pid.
			List<RoleModel> roleList = Cache.iteratorToList(RoleCache.getCache().iteratorSorted(RoleCache.SORT_ROLENAME));
			String groupName = params.get("nodeid");
			for (RoleModel roleModel : roleList) {
				if (roleModel.getCategoryName().equals(groupName)) {
					nodes.add(getNodeObjectOfRole(pid, roleModel));
				}
			}
		}
		// Serializing and reparsing through fastjson yields the JSON array text.
		return JSONArray.parseArray(JSON.toJSONString(nodes)).toString();
	}

	/**
	 * The role's name is used as the i18n lookup key.
	 */
	private Map<String,Object> getNodeObjectOfRole(String pid, RoleModel model) {
		Map<String,Object> node = new HashMap<String, Object>();
		node.put("id", model.getId());
		node.put("pid", pid);
		node.put("name", I18nRes.findValue("_bpm.platform", model.getName()));
		node.put("type", "role");
		node.put("iconCls", "role");
		node.put("iconFont", "&#59048;");
		return node;
	}

	/**
	 * 刷新后获取异步树的子级数据
	 * 
	 * @param param1
	 *            第一参数，按requestType分别为公司id、部门id、角色id、角色组名或小组id
	 * @param param2
	 *            第二参数，角色组节点中作为角色的父节点id
	 * @param param3
	 *            第三参数，未使用
	 * @return
	 */
	public String getJsonTreeOfORG(String requestType, String param1, String param2, String param3, String search, boolean ignoreFilter){
		List<Map<String , Object>> nodes = new ArrayList<Map<String , Object>>();
		
		if (requestType.equals("company")) {
			String companyId = param1;
			List<DepartmentModel> rootDepartmentList = DepartmentCache.getDepartmentListOfLayer(1, companyId);
			if (rootDepartmentList != null) {
				int count = 0;
				for (int i = 0; i < rootDepartmentList.size(); i++) {
					DepartmentModel rootModel = rootDepartmentList.get(i);
					if(!this.showClosedDept && rootModel.isClosed()){
						continue;
					}
					boolean isAccess = ignoreFilter?true:GradeSecurityUtil.checkSeeForDepartment(getContext().getUID(), rootModel.getId());
					if (isAccess) {
						nodes.add(this.getJsonOfDepartment(companyId, rootModel));
						count++;
					}
				}
			}
		} else if (requestType.equals("department")) { // 如果是部门,即显示子部门与子人员
			String rootDepartmentId = param1;
			if (OrgUtil.getOrgPeopleListPriority().equals("low")) {
				getPeopleListPriorityLow(nodes, rootDepartmentId, search, ignoreFilter);
			} else if (OrgUtil.getOrgPeopleListPriority().equals("high")) {
				getPeopleListPriorityHigh(nodes, rootDepartmentId, search, ignoreFilter);
			}
			
		} else if (requestType.equals("role")) {// 如果是角色,即显示子人员
			String rootRoleId = param1;
			List<UserModel> userList = UserCache.getUserListOfRole(rootRoleId);
			
			for (int p = 0; p < userList.size(); p++) {
				UserModel userModel = userList.get(p);
				if(!userModel.isClosed()){// 过滤离职用户
					nodes.add(getJsonOfUser(param1, userModel));
				}
			}
			
		} else if (requestType.equals("RoleGroup")) { // 组别如果是二级节点角色的话走这段代码
			String groupName = param1;
			// No name sort or category filter here; the group lookup decides which roles appear.
			List<RoleModel> roleList = RoleCache.getListOfGroup(groupName);
			for (int i = 0; i < roleList.size(); i++) {
				RoleModel model = roleList.get(i);
				JSONObject node = new JSONObject();
				node.put("id", model.getId());
				node.put("pid", param2);
				node.put("name", I18nRes.findValue("_bpm.platform", model.getName()));
				node.put("type", "role");
				node.put("iconCls", "role");
				node.put("iconFont", "&#59048;");
				nodes.add(node);
			}
		} else if (requestType.equals("TeamRoot")) {// 小组
			String uid = this.getContext().getUID();
			if(UtilString.isEmpty(uid)){
				uid = "admin";
			}
			String teamRootId = param1;
			if (teamRootId.equals("public")) {// 公共的小组
				List<TeamModel> teamList = TeamCache.getListOfPublic(uid);
				for(TeamModel team : teamList){// 公共小组的根目录
					if(team.getParentId().equals("0")){
						nodes.add(getTeamJson(team, "public"));
					}
				}
			} else if (teamRootId.equals("private")) {// 私有的小组
				List<TeamModel> teamList = TeamCache.getListOfPrivate(uid);
				for(TeamModel team : teamList){// 私有小组的根目录
					if(team.getParentId().equals("0")){
						nodes.add(getTeamJson(team, "private"));
					}
				}
			}else{
				List<TeamModel> teamList = TeamCache.getListByUser(uid);
				for(TeamModel team : teamList){// 指定小组的子小组
					if(team.getParentId().equals(teamRootId)){
						nodes.add(getTeamJson(team, null));
					}
				}
				//获取每个team下的组员
				Iterator<TeamMemberModel> teamMemberList = TeamMemberCache.getListOfMember(teamRootId);
				while(teamMemberList.hasNext()){
					TeamMemberModel teamMemberModel = teamMemberList.next();
					UserModel userModel = UserCache.getModel(teamMemberModel.getUserId());
					if(userModel != null && !userModel.isClosed()){
						String pid = param1;
						Map<String , Object> userMap = getJsonOfUser(pid, userModel);
						nodes.add(userMap);
					}
				}
			}
		} 
		
		return JSONArray.parseArray(JSON.toJSONString(nodes)).toString();
	}

	/**
	 * 根据搜索值判断是否有匹配的子部门
	 * 
	 * @param search
	 *            搜索关键字
	 * @param departModel
	 *            父部门模型
	 * @return
	 */
	private boolean isSubDepartment(String search, DepartmentModel departModel) {
		// Only the direct children's names decide the result: true on the first match, false when
		// there are no children or none match.
		List<DepartmentModel> subDepartList = DepartmentCache.getSubDepartments(departModel.getId());
		if (subDepartList == null) {
			return false;
		} else {
			for (int i = 0; i < subDepartList.size(); i++) {
				DepartmentModel subDepartModel = subDepartList.get(i);
				if (SearchUtil.matches(subDepartModel.getName(),search)) {
					return true;
				}else{
					isSubDepartment(search,subDepartModel);
				}
			}
		}
		return false;
	}

	/**
	 * 获取人员的属性
	 * 
	 * @param pid
	 *            父节点的id值
	 * @param model
	 *            人员模型
	 * @return
	 */
	private Map<String , Object> getJsonOfUser(String pid, UserModel model) {
		// Reads the command and parameters of the current request. The node label therefore
		// depends on the call context, not only on the arguments.
		Exchange exchange = DispatcherRequest.getContext().getExchange();
		String cmd = exchange.getCmd();
		Map<String, String> params = exchange.getParameters();
		DepartmentModel departModel = DepartmentCache.getModel(model.getDepartmentId());
		Map<String , Object> node = new HashMap<String, Object>();
		node.put("id", model.getUID());
		node.put("pid", pid);
		// A plain localized name is used only when the command does not end with "SEARCH" and the
		// search parameter is empty. Example: cmd "X_SEARCH" gives the "alias[Department]" form
		// plus a title with the department's full name. That form needs the user's department to
		// be in the cache.
		if (!(cmd.endsWith("SEARCH")) && (!(!(UtilString.isEmpty(params.get("search"))))))// 搜索时，子级人员也用搜索的相关逻辑来处理
		{
			node.put("name", model.getUserNameI18N());
			node.put("returnname", model.getUserName());// 用于树返回真实用户名
		} else {
			node.put("name", model.getUserNameAlias() + "[" + departModel.getName() + "]");
			node.put("returnname", model.getUserName());
			String fullName = DepartmentCache.getFullName(departModel.getId());
			node.put("title", fullName);
		}
		node.put("type", "user");
		// Managers get an iconFont object with a code and a color; everyone else gets the plain
		// code string.
		if (model.isManager()) {
			node.put("iconFont", UtilSerialize.parseObject("{'code':'&#58939;','color':'#DA2912'}"));
		} else {
			node.put("iconFont", "&#58939;");
		}
		return node;
	}

	/**
	 * 获取部门的属性
	 * 
	 * @param pid
	 *            父节点的id值
	 * @param model
	 *            部门模型
	 * @param search
	 *            搜索关键字
	 * @param resourceType
	 *            授权名称
	 * @param assignmentTypesList
	 *            默认选项
	 * @return
	 */
	private Map<String , Object> getDepartment(String pid, DepartmentModel model, String search, String resourceType, List<String> assignmentTypesList) {
		SecurityUtil.isDeptMaster(this.getContext(), model.getId());
		assignmentTypesList.toString();
		Map<String , Object> node = new HashMap<String, Object>();
		node.put("id", model.getId());
		node.put("pid", pid);
		node.put("name", model.getNameI18N());
		node.put("type", "department");
		node.put("open", false);
		node.put("iconCls", "dept");
		node.put("iconFont", "&#59318;");
		// Callers pass their resourceName here. It is stored with requestType, sourceId and the
		// search keyword on the department node.
		node.put("resourceType", resourceType);
		node.put("requestType", "department");// 与其他节点区分
		node.put("sourceId", model.getId());
		node.put("search", search);
		// The node gets no checkbox when departments are not an assignable type.
		if(!assignmentTypesList.contains(ACPluginProfile.ASSN_TYPE_DEPARTMENT)){
			node.put("nocheck", true);
		}
		return node;
	}

	/**
	 * People first, then sub-departments. Users are listed in two passes over fresh iterators, so
	 * managers always come before ordinary members.
	 */
	private void getPeopleListPriorityHigh(List<Map<String , Object>> nodes, String rootDepartmentId, String search, boolean ignoreFilter) {
		DepartmentModel departModel = DepartmentCache.getModel(rootDepartmentId);
		String pid = rootDepartmentId;
		String show3PUser = HighSecurityModel.getProperty("show3PUser");
		// With a blank search, all active users of the department are listed unless showType is 3.
		if (search.trim().length() == 0 && !isOrgRole()) {
			Iterator<UserModel> userHash = UserCache.getUserListOfDepartment(rootDepartmentId);
			// 部门下非三员的主管
			while (userHash.hasNext()) {
				UserModel userModel = userHash.next();
				if (userModel.isClosed()) {
					continue;
				}
				if (userModel.isManager())// 获取主管用户
				{
					// When three-power separation is on, auditor, security and system masters are
					// hidden unless show3PUser is "true". When it is off, the three special 3P
					// accounts are always hidden. The same rule is repeated for every user list
					// below.
					if (HighSecurity.isON()) {// 三权分立开启时
						boolean flag = show3PUser.equals("true") || !(GradeSecurityUtil.isAuditorMaster(userModel.getUID()) || GradeSecurityUtil.isSecurityMaster(userModel.getUID()) || GradeSecurityUtil.isSystemMaster(userModel.getUID()));
						if (flag) {
							nodes.add(this.getJsonOfUser(pid, userModel));
						}
					} else {
						boolean flag = !(HighSecurity.is3PSecAdmin(userModel.getUID()) || HighSecurity.is3PSysAdmin(userModel.getUID()) || HighSecurity.is3PAuditor(userModel.getUID()));
						if (flag) {
							nodes.add(this.getJsonOfUser(pid, userModel));
						}
					}
				}
			}
			userHash = UserCache.getUserListOfDepartment(rootDepartmentId);
			// 部门下非三员的部员
			while (userHash.hasNext()) {
				UserModel userModel = userHash.next();
				if (userModel.isClosed()) {
					continue;
				}
				if (!userModel.isManager())// 获取部员
				{
					if (HighSecurity.isON()) {// 三权分立开启时
						boolean flag = show3PUser.equals("true") || !(GradeSecurityUtil.isAuditorMaster(userModel.getUID()) || GradeSecurityUtil.isSecurityMaster(userModel.getUID()) || GradeSecurityUtil.isSystemMaster(userModel.getUID()));
						if (flag) {
							nodes.add(this.getJsonOfUser(pid, userModel));
						}
					} else {
						boolean flag = !(HighSecurity.is3PSecAdmin(userModel.getUID()) || HighSecurity.is3PSysAdmin(userModel.getUID()) || HighSecurity.is3PAuditor(userModel.getUID()));
						if (flag) {
							nodes.add(this.getJsonOfUser(pid, userModel));
						}
					}
				}
			}
		} else {
			// Search mode: if the department's own name contains the keyword (plain case-sensitive
			// indexOf), all its users are listed. Otherwise the global user search results are
			// listed, which are not limited to this department.
			if (departModel.getName().indexOf(search) >= 0 && !isOrgRole()) {
				Iterator<UserModel> userHash = UserCache.getUserListOfDepartment(rootDepartmentId);
				// 部门下非三员的主管
				while (userHash.hasNext()) {
					UserModel userModel = userHash.next();
					if (userModel.isClosed()) {
						continue;
					}
					if (userModel.isManager())// 获取主管用户
					{
						if (HighSecurity.isON()) {// 三权分立开启时
							boolean flag = show3PUser.equals("true") || !(GradeSecurityUtil.isAuditorMaster(userModel.getUID()) || GradeSecurityUtil.isSecurityMaster(userModel.getUID()) || GradeSecurityUtil.isSystemMaster(userModel.getUID()));
							if (flag) {
								nodes.add(this.getJsonOfUser(pid, userModel));
							}
						} else {
							boolean flag = !(HighSecurity.is3PSecAdmin(userModel.getUID()) || HighSecurity.is3PSysAdmin(userModel.getUID()) || HighSecurity.is3PAuditor(userModel.getUID()));
							if (flag) {
								nodes.add(this.getJsonOfUser(pid, userModel));
							}
						}
					}
				}
				userHash = UserCache.getUserListOfDepartment(rootDepartmentId);
				// 部门下非三员的部员
				while (userHash.hasNext()) {
					UserModel userModel = userHash.next();
					if (userModel.isClosed()) {
						continue;
					}
					if (!userModel.isManager())// 获取部员
					{
						if (HighSecurity.isON()) {// 三权分立开启时
							boolean flag = show3PUser.equals("true") || !(GradeSecurityUtil.isAuditorMaster(userModel.getUID()) || GradeSecurityUtil.isSecurityMaster(userModel.getUID()) || GradeSecurityUtil.isSystemMaster(userModel.getUID()));
							if (flag) {
								nodes.add(this.getJsonOfUser(pid, userModel));
							}
						} else {
							boolean flag = !(HighSecurity.is3PSecAdmin(userModel.getUID()) || HighSecurity.is3PSysAdmin(userModel.getUID()) || HighSecurity.is3PAuditor(userModel.getUID()));
							if (flag) {
								nodes.add(this.getJsonOfUser(pid, userModel));
							}
						}
					}
				}
			} else {
				if(!isOrgRole()){
					// getUserSearch keys its map 0..n-1, so the index loop visits every hit. It
					// returns null only for a blank search, which cannot reach here.
					Map<Integer, String> userHash = getUserSearch(search);
					if (userHash != null) {
						for (int i = 0; i < userHash.size(); i++) {
							UserModel userModel = UserCache.getModel(userHash.get(i).toString());// 获取用户model
							if (HighSecurity.isON()) {
								boolean flag = show3PUser.equals("true") || !(GradeSecurityUtil.isAuditorMaster(userModel.getUID()) || GradeSecurityUtil.isSecurityMaster(userModel.getUID()) || GradeSecurityUtil.isSystemMaster(userModel.getUID()));
								if (flag) {
									nodes.add(this.getJsonOfUser(pid, userModel));
								}
							} else {
								boolean flag = !(HighSecurity.is3PSecAdmin(userModel.getUID()) || HighSecurity.is3PSysAdmin(userModel.getUID()) || HighSecurity.is3PAuditor(userModel.getUID()));
								if (flag) {
									nodes.add(this.getJsonOfUser(pid, userModel));
								}
							}
						}
					}
				}
			}

		}
		// 获取子部门
		List<DepartmentModel> subDepartmentList = DepartmentCache.getSubDepartments(rootDepartmentId);
		// Sub-departments: all visible ones for a blank search, otherwise only those whose name
		// contains the keyword. Either way, closed ones are hidden unless showClosedDept is on.
		if (subDepartmentList != null) {
			if (search.trim().length() == 0) {
				for (int i = 0; i < subDepartmentList.size(); i++) {
					DepartmentModel departmentModel = subDepartmentList.get(i);
					boolean isAccess = ignoreFilter || GradeSecurityUtil.checkSeeForDepartment(getContext().getUID(), departmentModel.getId());
					
					if(isAccess && (this.showClosedDept || !departmentModel.isClosed())){
						nodes.add(this.getJsonOfDepartment(pid, departmentModel));
					}
				}
			} else {
				for (int i = 0; i < subDepartmentList.size(); i++) {
					DepartmentModel departmentModel = subDepartmentList.get(i);
					// 获取子部门名称
					if (departmentModel.getName().indexOf(search) >= 0) {
						boolean isAccess = ignoreFilter || GradeSecurityUtil.checkSeeForDepartment(getContext().getUID(), departmentModel.getId());
						
						if(isAccess && (this.showClosedDept || !departmentModel.isClosed())){
							nodes.add(this.getJsonOfDepartment(pid, departmentModel));
						}
					}
				}
			}
		}
	}

	/**
	 * Mirror of the high-priority helper with the order reversed: sub-departments first, then
	 * people.
	 */
	private void getPeopleListPriorityLow(List<Map<String , Object>> nodes, String rootDepartmentId, String search, boolean ignoreFilter) {
		List<DepartmentModel> subDepartmentList = DepartmentCache.getSubDepartments(rootDepartmentId);
		String pid = rootDepartmentId;
		String show3PUser = HighSecurityModel.getProperty("show3PUser");
		if (subDepartmentList != null) {
			if (search.trim().length() == 0) {
				for (int i = 0; i < subDepartmentList.size(); i++) {
					DepartmentModel departmentModel = subDepartmentList.get(i);
					boolean isAccess = ignoreFilter || GradeSecurityUtil.checkSeeForDepartment(getContext().getUID(), departmentModel.getId());
					
					if(isAccess && (this.showClosedDept || !departmentModel.isClosed())){
						nodes.add(this.getJsonOfDepartment(pid, departmentModel));
					}
				}
			} else {
				for (int i = 0; i < subDepartmentList.size(); i++) {
					DepartmentModel departmentModel = subDepartmentList.get(i);
					// 获取子部门名称
					if (departmentModel.getName().indexOf(search) >= 0) {
						boolean isAccess = ignoreFilter || GradeSecurityUtil.checkSeeForDepartment(getContext().getUID(), departmentModel.getId());
						
						if(isAccess && (this.showClosedDept || !departmentModel.isClosed())){
							nodes.add(this.getJsonOfDepartment(pid, departmentModel));
						}
					}
				}
			}
		}
		
		
		// Used only in search mode for its name; it must exist in the cache when search is
		// non-blank.
		DepartmentModel departModel = DepartmentCache.getModel(rootDepartmentId);
		if (search.trim().length() == 0 && !isOrgRole()) {
			Iterator<UserModel> userHash = UserCache.getUserListOfDepartment(rootDepartmentId);
			// 部门下非三员的主管
			while (userHash.hasNext()) {
				UserModel userModel = userHash.next();
				if (userModel.isClosed()) {
					continue;
				}
				if (userModel.isManager())// 获取主管用户
				{
					if (HighSecurity.isON()) {// 三权分立开启时
						boolean flag = show3PUser.equals("true") || !(GradeSecurityUtil.isAuditorMaster(userModel.getUID()) || GradeSecurityUtil.isSecurityMaster(userModel.getUID()) || GradeSecurityUtil.isSystemMaster(userModel.getUID()));
						if (flag) {
							nodes.add(getJsonOfUser(pid, userModel));
						}
					} else {
						boolean flag = !(HighSecurity.is3PSecAdmin(userModel.getUID()) || HighSecurity.is3PSysAdmin(userModel.getUID()) || HighSecurity.is3PAuditor(userModel.getUID()));
						if (flag) {
							nodes.add(getJsonOfUser(pid, userModel));
						}
					}
				}
			}
			userHash = UserCache.getUserListOfDepartment(rootDepartmentId);
			// 部门下非三员的部员
			while (userHash.hasNext()) {
				UserModel userModel = userHash.next();
				if (userModel.isClosed()) {
					continue;
				}
				if (!userModel.isManager())// 获取部员
				{
					if (HighSecurity.isON()) {// 三权分立开启时
						boolean flag = show3PUser.equals("true") || !(GradeSecurityUtil.isAuditorMaster(userModel.getUID()) || GradeSecurityUtil.isSecurityMaster(userModel.getUID()) || GradeSecurityUtil.isSystemMaster(userModel.getUID()));
						if (flag) {
							nodes.add(getJsonOfUser(pid, userModel));
						}
					} else {
						boolean flag = !(HighSecurity.is3PSecAdmin(userModel.getUID()) || HighSecurity.is3PSysAdmin(userModel.getUID()) || HighSecurity.is3PAuditor(userModel.getUID()));
						if (flag) {
							nodes.add(getJsonOfUser(pid, userModel));
						}
					}
				}
			}
		} else {
			if (departModel.getName().indexOf(search) >= 0 && !isOrgRole()) {
				Iterator<UserModel> userHash = UserCache.getUserListOfDepartment(rootDepartmentId);
				// 部门下非三员的主管
				while (userHash.hasNext()) {
					UserModel userModel = userHash.next();
					if (userModel.isClosed()) {
						continue;
					}
					if (userModel.isManager())// 获取主管用户
					{
						if (HighSecurity.isON()) {// 三权分立开启时
							boolean flag = show3PUser.equals("true") || !(GradeSecurityUtil.isAuditorMaster(userModel.getUID()) || GradeSecurityUtil.isSecurityMaster(userModel.getUID()) || GradeSecurityUtil.isSystemMaster(userModel.getUID()));
							if (flag) {
								nodes.add(getJsonOfUser(pid, userModel));
							}
						} else {
							boolean flag = !(HighSecurity.is3PSecAdmin(userModel.getUID()) || HighSecurity.is3PSysAdmin(userModel.getUID()) || HighSecurity.is3PAuditor(userModel.getUID()));
							if (flag) {
								nodes.add(getJsonOfUser(pid, userModel));
							}
						}
					}
				}
				userHash = UserCache.getUserListOfDepartment(rootDepartmentId);
				// 部门下非三员的部员
				while (userHash.hasNext()) {
					UserModel userModel = userHash.next();
					if (userModel.isClosed()) {
						continue;
					}
					if (!userModel.isManager())// 获取部员
					{
						if (HighSecurity.isON()) {// 三权分立开启时
							boolean flag = show3PUser.equals("true") || !(GradeSecurityUtil.isAuditorMaster(userModel.getUID()) || GradeSecurityUtil.isSecurityMaster(userModel.getUID()) || GradeSecurityUtil.isSystemMaster(userModel.getUID()));
							if (flag) {
								nodes.add(getJsonOfUser(pid, userModel));
							}
						} else {
							boolean flag = !(HighSecurity.is3PSecAdmin(userModel.getUID()) || HighSecurity.is3PSysAdmin(userModel.getUID()) || HighSecurity.is3PAuditor(userModel.getUID()));
							if (flag) {
								nodes.add(getJsonOfUser(pid, userModel));
							}
						}
					}
				}

			} else {
				// Unlike the high-priority variant, hits are added without repeating the 3P check;
				// they rely on getUserSearch having dropped those accounts.
				if(!isOrgRole()){
					Map<Integer, String> userHash = getUserSearch(search);
					if (userHash != null) {
						for (int i = 0; i < userHash.size(); i++) {
							UserModel userModel = UserCache.getModel(userHash.get(i));// 获取用户model
							nodes.add(getJsonOfUser(pid, userModel));
						}
					}
				}
			}
		}
		
	}

	/**
	 * 搜索人员
	 * 
	 * @param search
	 *            搜索关键字符
	 * @return 返回人员ID
	 */
	private Map<Integer,String> getUserSearch(String search) {
		// Returns null for a blank keyword. Otherwise it scans every cached active user, applies
		// the same 3P visibility rule, and matches the keyword as a substring of the UID or user
		// name.
		if (search.trim().length() == 0) {
			return null;
		}
		Iterator<UserModel> hash = UserCache.getCache().iterator();
		Map<Integer,String> userHash = new HashMap<Integer, String>();
		String show3PUser = HighSecurityModel.getProperty("show3PUser");
		while (hash.hasNext())
		{
			UserModel userModel = hash.next();
			if (userModel.isClosed()) {
				continue;
			}
			// 是否显示三员账户，三权开启时需要判断，如果关闭此功能不用去判断配置文件
			if (HighSecurity.isON()) {
				if (!(show3PUser.equals("true") || !(GradeSecurityUtil.isAuditorMaster(userModel.getUID()) || GradeSecurityUtil.isSecurityMaster(userModel.getUID()) || GradeSecurityUtil.isSystemMaster(userModel.getUID())))) {
					continue;
				}
			} else {
				if (HighSecurity.is3PSecAdmin(userModel.getUID()) || HighSecurity.is3PSysAdmin(userModel.getUID()) || HighSecurity.is3PAuditor(userModel.getUID())) {
					continue;
				}
			}

			if ((userModel.getUID().indexOf(search) >= 0) || (userModel.getUserName().indexOf(search) >= 0)) { // 筛选出搜索关键字对应的用户
				// The key is the map size before insertion, so keys are consecutive from 0.
				// Example: three hits give {0:a, 1:b, 2:c}, which callers walk with an index loop.
				userHash.put(userHash.size(), userModel.getUID()); // 将筛选出来的用户存入userHash中以备后用
			}
		}
		return userHash;
	}

	/**
	 * A collapsed department node for lazy children. returnname carries the raw name next to the
	 * localized display name.
	 */
	private Map<String,Object> getJsonOfDepartment(String pid, DepartmentModel model) {
		Map<String,Object> department = new HashMap<String, Object>();
		department.put("id", model.getId());
		department.put("pid", pid);
		department.put("name", model.getNameI18N());
		department.put("returnname", model.getName());
		department.put("iconCls", "dept");
		department.put("iconFont", "&#59318;");
		department.put("open", false);
		department.put("type", "department");
		return department;
	}
	
	/**
	 * pid falls back to the team's own parent id when none is given. TEAMID and TEAMNAME repeat
	 * the id and the raw name under separate keys.
	 */
	private Map<String,Object> getTeamJson(TeamModel team, String pid){
		Map<String,Object> teamMap = new HashMap<String, Object>();
		teamMap.put("id", team.getId());
		teamMap.put("pid", UtilString.isEmpty(pid) ? team.getParentId() : pid);
		teamMap.put("name", team.getNameI18N());
		teamMap.put("iconFont", "&#xe6f9;");
		teamMap.put("type", "team");
		teamMap.put("open", false);
		teamMap.put("TEAMID", team.getId());
		teamMap.put("TEAMNAME", team.getName());
		return teamMap;
	}
}
