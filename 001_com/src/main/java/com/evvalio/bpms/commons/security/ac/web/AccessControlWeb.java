/*
 * Builds and serves the access-control assignment screens for a resource type, and applies changes
 * to the stored assignments. getWeb reads the resource type's ACPluginProfile, fixes the access
 * mode, and builds a tree of companies/departments/users, roles or teams. It then merges the tree,
 * the access-mode checkboxes from getAcType and the current assignments from getAssignList into a
 * page template. Ajax handlers (changeGroup, search, addAC, removeAC) return JSON or response
 * strings for the same page. After every add or remove they notify the profile through
 * appendCallBack. getAssignOrgRole and saveOrgRole handle org-plus-role pairs stored as permission
 * assignments of type "orgrole".
 */
package com.evvalio.bpms.commons.security.ac.web;

import com.evvalio.apps.resource.plugin.profile.ACPluginProfile;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.htmlframework.AlertWindow;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.security.ac.ACProfileManager;
import com.evvalio.bpms.commons.security.ac.AccessControlAPI;
import com.evvalio.bpms.commons.security.ac.cache.AccessControlCache;
import com.evvalio.bpms.commons.security.ac.model.ACAccessMode;
import com.evvalio.bpms.commons.security.ac.model.AccessControlModel;
import com.evvalio.bpms.commons.security.ac.model.CompanyACCM;
import com.evvalio.bpms.commons.security.ac.util.SearchUtil;
import com.evvalio.bpms.commons.security.basic.cache.PermissionAssnCache;
import com.evvalio.bpms.commons.security.basic.dao.PermissionDaoFactory;
import com.evvalio.bpms.commons.security.basic.model.PermissionAssnModel;
import com.evvalio.bpms.commons.security.high.HighSecurity;
import com.evvalio.bpms.commons.security.high.model.HighSecurityModel;
import com.evvalio.bpms.commons.security.mgtgrade.util.GradeSecurityUtil;
import com.evvalio.bpms.org.addresstree.ACAddressTreeWeb;
import com.evvalio.bpms.org.cache.CompanyCache;
import com.evvalio.bpms.org.cache.DepartmentCache;
import com.evvalio.bpms.org.cache.RoleCache;
import com.evvalio.bpms.org.cache.TeamCache;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.model.CompanyModel;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.RoleModel;
import com.evvalio.bpms.org.model.TeamModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.org.util.SecurityUtil;
import com.evvalio.bpms.server.RequestParams;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.Html;
import com.evvalio.bpms.util.UtilSpell;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Web action for the access-control pages; each instance is bound to the UserContext it is built
 * with, which supplies session id, language, UID and company.
 */
public class AccessControlWeb extends ActionWeb {
	
	/**
	 * Values of the showType argument to getWeb that choose which tree is built; changeGroup
	 * selects the same trees by the strings "org", "role" and "team" instead.
	 */
	public static final int SHOW_TYPE_ORG = 0;
	public static final int SHOW_TYPE_ROLE = 1;
	public static final int SHOW_TYPE_TEAM = 2;
	
	public AccessControlWeb(UserContext uc) {
		super(uc);
	}
	
	/**
	 * Only the exact invoke value "Console" turns off filtering, so role categories are listed
	 * without the per-category assignment permission check.
	 */
	public static boolean isConsoleInvoke(String invoke){
		return "Console".equals(invoke);
	}
	
	/**
	 * Returns accessMode if some mode in the profile has that type, otherwise the type of the
	 * first mode; e.g. mode types [1, 2] with accessMode 5 gives 1. Callers must first make sure
	 * getAccessModes() is non-null and non-empty.
	 */
	private int getDefAccessMode(ACPluginProfile pf, int accessMode){
        //下面判断当前缺省值是否在合法模式标识列表中
        boolean find = false;
        for (ACAccessMode model : pf.getAccessModes()) {
        	if (model.getType() == accessMode){
        		find = true;
        		break;
        	}
        }
        // Fallback to the first declared mode; this throws if the array is empty, which getWeb
        // rules out before calling here.
        if (!find){
        	accessMode = pf.getAccessModes()[0].getType();
        }
		return accessMode;
	}
	
	/**
	 * Renders the full access-control page; returns an error page instead when the profile is
	 * missing or has no access modes.
	 */
	public String getWeb(String resourceId,String resourceType,int accessMode,boolean isRead,String companyId,String remindContent,int showType,String search,String invoke) {
		// This invoke value short-circuits to a bare OK response without reading the profile or
		// building any page.
		if("ajaxDeleteOrgAC".equals(invoke)){
			ResponseObject ro = ResponseObject.newOkResponse();
			ro.ok();
			return ro.toString();
		}

		ACPluginProfile pf = ACProfileManager.getProfile(resourceType);
		List<String> assignmentTypesList = null;
		// When the profile names no assignment types, all five types are offered: company,
		// department, role, team and user.
		if (pf != null) {
			String[] assignmentTypes = pf.getAssignmentTypes();
			if (assignmentTypes != null && assignmentTypes.length != 0) {
				assignmentTypesList = Arrays.asList(assignmentTypes);
			} else {
				String[] defaultAssignmentTypes = { ACPluginProfile.ASSN_TYPE_COMPANY, ACPluginProfile.ASSN_TYPE_DEPARTMENT, ACPluginProfile.ASSN_TYPE_ROLE, ACPluginProfile.ASSN_TYPE_TEAM, ACPluginProfile.ASSN_TYPE_USER };
				assignmentTypesList = Arrays.asList(defaultAssignmentTypes);
			}
			// Checked before getDefAccessMode and getAssignList, which both read the access-mode
			// array.
			if (pf.getAccessModes() == null || pf.getAccessModes().length == 0) {
				return AlertWindow.getNotFoundMessagePage("访问模式未定义", "[resourceType=" + resourceType + "]");
			}
		} else {
			return AlertWindow.getWarningMessagePage("参数不正确", "[resourceType=" + resourceType + "]");
		}
        // Normalized here so the template, getAcType and the checkbox state all see a mode the
        // profile actually declares.
        accessMode = getDefAccessMode(pf,accessMode);
		boolean notFilter = isConsoleInvoke(invoke);

		List<Map<String, Object>> nodes = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> nodesRole = new ArrayList<Map<String, Object>>();
		boolean searchFlag = true;
		// Any other showType leaves nodes empty, so the page shows an empty tree.
		if(showType == SHOW_TYPE_ORG){
			ACAddressTreeWeb aaw = new ACAddressTreeWeb(getContext());
			aaw.initACAddressTreeData(assignmentTypesList, nodes, search, notFilter, companyId, resourceType, searchFlag, resourceType);
		}else if(showType == SHOW_TYPE_ROLE){
			initRoleData(nodes, notFilter, searchFlag, search);
		}else if(showType == SHOW_TYPE_TEAM){
			initTeamData(nodes);
		}

		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("sid", getContext().getSessionId());
		// The node list is serialized and reparsed to give the template a JSON array string.
		macroLibraries.put("treeList", com.alibaba.fastjson.JSONArray.parseArray(com.alibaba.fastjson.JSONObject.toJSONString(nodes)).toString());
		macroLibraries.put("accessMode", accessMode);
		macroLibraries.put("assignmentType", showType);
		macroLibraries.put("resourceId", resourceId);
		macroLibraries.put("resourceType", resourceType);
		macroLibraries.put("invoke", invoke);
		// Checkbox list of all the profile's access modes; addAC later reads their values from the
		// "acTypeNameOpt" field.
		macroLibraries.put("acTypeList", getAcType(accessMode,resourceType));
		macroLibraries.put("isRead", isRead);
		macroLibraries.put("companyId", companyId);
		macroLibraries.put("assignmentTypesList", assignmentTypesList.toString());
		// HTML of the assignments already stored for this resource, grouped by access mode.
		String acList = getAssignList(pf,resourceId,resourceType);
		macroLibraries.put("acList", acList);
		macroLibraries.put("ACAddress", false);
		macroLibraries.put("lang", getContext().getLanguage());
		return HtmlPageTemplate.merge("_bpm.platform", "client.common.ac.htm", macroLibraries);
	}
	
	//切换tab页，切换组织、切换分类
	public String changeGroup(RequestParams params){
		// Rebuilds only the tree nodes when the user switches tabs and returns them as a JSON
		// array string. groupType must be present, since equals is called on it directly.
		List<Map<String, Object>> nodes = new ArrayList<Map<String, Object>>();
		String groupType = params.get("groupType");		
		String resourceType = params.get("resourceType");
		String companyId = params.get("companyId");
		
		String invoke = params.get("invoke");
		// Unlike getWeb, a missing profile is not rejected here; assignmentTypesList stays null
		// and is passed on as is.
		if(groupType.equals("org")){
			ACPluginProfile pf = ACProfileManager.getProfile(resourceType);
			List<String> assignmentTypesList = null;
			if (pf != null) {
				String[] assignmentTypes = pf.getAssignmentTypes();
				if (assignmentTypes != null && assignmentTypes.length != 0) {
					assignmentTypesList = Arrays.asList(assignmentTypes);
				} else {
					String[] defaultAssignmentTypes = { ACPluginProfile.ASSN_TYPE_COMPANY, ACPluginProfile.ASSN_TYPE_DEPARTMENT, ACPluginProfile.ASSN_TYPE_ROLE, ACPluginProfile.ASSN_TYPE_TEAM, ACPluginProfile.ASSN_TYPE_USER };
					assignmentTypesList = Arrays.asList(defaultAssignmentTypes);
				}
				if (pf.getAccessModes() == null || pf.getAccessModes().length == 0) {
					return AlertWindow.getNotFoundMessagePage("访问模式未定义", "[resourceType=" + resourceType + "]");
				}
			}
			boolean notFilter = isConsoleInvoke(invoke);
			ACAddressTreeWeb aaw = new ACAddressTreeWeb(getContext());
			// Tab switches always load an unsearched tree, with searchFlag false.
			aaw.initACAddressTreeData(assignmentTypesList, nodes, "", notFilter, companyId, resourceType, false, resourceType);
		}else if(groupType.equals("role")){
			// Role tab: always unfiltered and unsearched, so every category appears without the
			// permission check.
			initRoleData(nodes, true, false, "");
		}else if(groupType.equals("team")){
			initTeamData(nodes);
		}
		return JSON.toJSONString(nodes);
	}
	
	/**
	 * Adds assignments from a JSON array of {assignmentType, assignmentId, acTypeNameOpt} items
	 * and returns the refreshed assignment HTML.
	 */
	public String addAC(RequestParams params){
		JSONArray acList = com.alibaba.fastjson.JSONArray.parseArray(params.get("acList"));
		String resourceType = params.get("resourceType");
		String resourceId = params.get("resourceId");
		int accessMode = 0;
		List<AccessControlModel> acModelList = new ArrayList<AccessControlModel>();
		for(int i=0;i<acList.size();i++){
			JSONObject item = acList.getJSONObject(i);			
			String assignmentType = item.getString("assignmentType");
			String assignmentId = item.getString("assignmentId");
			String acTypeNameOpt = item.getString("acTypeNameOpt");
			// A non-numeric acTypeNameOpt is ignored and accessMode keeps the value from the
			// previous item, or 0 for the first item.
			try{
				accessMode = Integer.parseInt(acTypeNameOpt);
			}catch(Exception e){}
			
			// An identical resource/assignee/mode entry already in the cache is skipped, so only
			// new entries are stored and reported.
			if (AccessControlCache.getACModel(resourceType,resourceId,assignmentType,assignmentId,accessMode) == null) {
				AccessControlAPI.getInstance().appendACResource(resourceId,resourceType,accessMode,assignmentId, assignmentType);
				AccessControlModel model = new AccessControlModel();
				model._resourceId = resourceId;
				model._resourceType = resourceType;
				model._accessModel = accessMode;
				model._assignmentId = assignmentId;
				model._assignmentType = assignmentType;
				acModelList.add(model);
			}
		}
		ACPluginProfile acProfile = ACProfileManager.getProfile(resourceType);
		// The profile's callback receives only the newly created models; it may receive an empty
		// list when every item already existed.
		acProfile.appendCallBack(acProfile.getAppContext().getId(), acModelList);
		ACPluginProfile pf = ACProfileManager.getProfile(resourceType);
        ResponseObject response = ResponseObject.newOkResponse();
        response.put("acList", getAssignList(pf,resourceId,resourceType));
		return response.toString();
	}
	
	/**
	 * Builds one titled <ul> per access mode, in the profile's declared order, listing each
	 * assignee with an icon glyph keyed by assignment type, a name, and a remove control.
	 */
	private String getAssignList(ACPluginProfile pf,String resourceId,String resourceType){
		JSONObject iconJSON = new JSONObject();
		iconJSON.put("company", "&#xe6ff;");
		iconJSON.put("department", "&#59318;");
		iconJSON.put("user", "&#58939;");
		iconJSON.put("role", "&#59048;");
		iconJSON.put("team", "&#xe6f9;");		
		    	
		StringBuilder html = new StringBuilder();
		List<AccessControlModel> acList = Cache.iteratorToList(AccessControlCache.getACList(resourceType, resourceId));
		
		// Sorts by assignment type, then by spelled name (see ACComparator), so each mode's list
		// comes out in that order.
		Collections.sort(acList, new ACComparator());
		
		// Modes are visited in profile order; an assignment whose mode is not declared in the
		// profile is never rendered.
		for (ACAccessMode acType : pf.getAccessModes()) {
			StringBuilder ul = new StringBuilder();
			for(AccessControlModel acModel : acList){
				if (acType.getType() == acModel._accessModel) {
					ul.append("<li id='").append(acModel._id).append("'><div class='awsui-iconfont'>").append(iconJSON.getString(acModel._assignmentType)).append("</div>");
					String name = "";
					
					// When the assignee is no longer in its cache, the raw assignment id is shown
					// instead of a name; an unknown type leaves the name empty.
					switch(acModel._assignmentType){
						case("user") :{
							UserModel user = UserCache.getModel(acModel._assignmentId);
							name =  user == null?acModel._assignmentId:user.getUserNameI18N();
							break;
						}
						case("department") :{
							DepartmentModel dept = DepartmentCache.getModel(acModel._assignmentId);
							name =  dept == null?acModel._assignmentId:dept.getNameI18N();
							break;
						}
						case("company") :{
							CompanyModel company = CompanyCache.getModel(acModel._assignmentId);
							name =  company == null?acModel._assignmentId:company.getNameI18N();
							break;
						}
						case("role") :{
							RoleModel role = RoleCache.getModel(acModel._assignmentId);
							name =  role == null?acModel._assignmentId:role.getNameI18N();
							break;
						}
						case("team") :{
							TeamModel team = TeamCache.getModel(acModel._assignmentId);
							name =  team == null?acModel._assignmentId:team.getNameI18N();
							break;
						}
					}										
					// The name is HTML-escaped because it is concatenated into markup; the id and
					// icon values are appended as they are.
					ul.append("<span class='text'>").append(Html.escape(name)).append("</span>");
					ul.append("<div class='awsui-iconfont del' onclick='removeAC(this);'>&#58918;</div></li>");			
				}
			}
			// Modes with no matching assignments produce no title or list at all.
			if(ul.length() > 0){
				String acTypeName = I18nRes.findValue("_bpm.platform", acType.getName());
				html.append("<div class='typeTitle'>").append(acTypeName).append("</div>").append("<ul>");					
				html.append(ul.toString());	
				html.append("</ul>");				
			}
		}
		return html.toString();
	}
	
	/**
	 * Deletes one assignment by acId and notifies the profile. The response is OK even when the
	 * removal or the callback throws.
	 */
	public String removeAC(RequestParams params){
		params.get("resourceId");
		String resourceType = params.get("resourceType");
		// The value is not kept, but parsing still throws NumberFormatException if accessMode is
		// missing or not an integer, before anything is removed.
		Integer.parseInt(params.get("accessMode"));
		params.get("invoke");
		String acId = params.get("acId");
		// The model is read from the cache before removal, so it can still be passed to the
		// callback afterwards.
		AccessControlModel model = AccessControlCache.getModel(acId);
		try {
			AccessControlAPI.getInstance().removeACResource(acId);
			// The id is replaced with "--" on the model handed to the callback; a null model here
			// throws and lands in the catch below.
			model._id = "--";
			ACPluginProfile acProfile = ACProfileManager.getProfile(resourceType);
			ArrayList<AccessControlModel> list = new ArrayList<AccessControlModel>();
			list.add(model);
			acProfile.appendCallBack(acProfile.getAppContext().getId(), list);
		} catch (Exception e) {
			e.printStackTrace(System.err);
		}
		ResponseObject response = ResponseObject.newOkResponse();
		return response.toString();
	}
	
	/**
	 * Keyword search for the picker, returning one page of up to 12 items of type
	 * company/department/user, role or team, plus totalPageNum.
	 */
	public String search(RequestParams params){
		boolean searchShowUserId = SDK.getAppAPI().getPropertyBooleanValue("_bpm.portal", "searchShowUserId", false); //是否搜索时显示用户id
		ResponseObject response = ResponseObject.newOkResponse();
		boolean isSaasModel = getContext().isSaaSModel();
		JSONArray array = new JSONArray();
		String uid = getContext().getUID();
		String companyId = params.get("companyId");
		String type = params.get("type");
		String keyWord = params.get("keyWord");
		int limit = 12;
		String page = params.get("page").toString();
		// Pages are 1-based: page 3 gives start 24 and covers items 24 to 35. The page parameter
		// must be present and numeric.
		int start = limit * (Integer.parseInt(page) - 1);
		int listSize = 0;
		List<Serializable> orgList = new ArrayList<Serializable>();
		// For "org", the selected company comes first if its name contains the keyword. The other
		// companies follow, then departments, then users, all in one list that is paged together.
		if("org".equals(type)){			
			CompanyModel company = CompanyCache.getModel(companyId);
			if (company.getName().contains(keyWord)) {
				orgList.add(company);
			}
			// In SaaS mode only the selected company is searched, and departments and users of
			// other companies are dropped below.
			if(!isSaasModel){
				for(Iterator<CompanyModel> cit = CompanyCache.getCache().iterator();cit.hasNext();) {
		            company = cit.next();
		            if (company.getId().equals(companyId)) {
		                continue;
		            }
		            if (company.getName().contains(keyWord)) {
		            	orgList.add(company);
		            }
		        }
			}
			
            for(Iterator<DepartmentModel> dit = DepartmentCache.getCache().iterator();dit.hasNext();){
                DepartmentModel dept = dit.next();
                if (dept == null || dept.isClosed()) {
                    continue;
                }
                // Closed departments are always skipped; in SaaS mode, departments outside
                // companyId are skipped too.
                if (isSaasModel) {
                    if (!dept.getCompanyId().equals(companyId)) {
                        continue;
                    }
                }
                if (dept.getName().contains(keyWord)) {
                	orgList.add(dept);
                }
            }
            
            // All matches are fetched with no limit, because paging happens only after the
            // combined list is built.
            List<UserModel> list = SDK.getORGAPI().liveSearchUser(uid, keyWord, Integer.MAX_VALUE);
            String show3PUser = HighSecurityModel.getProperty("show3PUser");
			for (UserModel user : list) {
				if (user.isClosed()) {
					continue;
				}
				// With high security on, auditor, security and system master users are hidden
				// unless show3PUser is "true"; with it off, the 3P admin users are always hidden.
				if (HighSecurity.isON()) {
					if (show3PUser.equals("true")) {// 三员用户可见时不过滤
					} else {
						if (GradeSecurityUtil.isAuditorMaster(user.getUID()) || GradeSecurityUtil.isSecurityMaster(user.getUID()) || GradeSecurityUtil.isSystemMaster(user.getUID())) {
							continue;
						}
					}
            	} else {
					if (HighSecurity.is3PSecAdmin(user.getUID()) || HighSecurity.is3PSysAdmin(user.getUID()) || HighSecurity.is3PAuditor(user.getUID())) {
						continue;
					}
				}
				DepartmentModel dept = DepartmentCache.getModel(user.getDepartmentId());
				// A user whose department is not cached is kept even in SaaS mode, since the
				// company check needs the department.
				if (dept != null && isSaasModel) {
					if (!dept.getCompanyId().equals(companyId)) {
						continue;
					}
				}
				orgList.add(user);
			}
			
			listSize = orgList.size();
			// The end index is capped at listSize, but start is not: a page past the last one
			// makes subList throw.
			orgList = orgList.subList(start, start+limit > listSize ? listSize : start+limit);
			
			for(Serializable model : orgList){
				JSONObject item = new JSONObject();
				if(model instanceof CompanyModel){
					CompanyModel c = (CompanyModel) model;
					item.put("type", "company");
					item.put("id", c.getId());
					item.put("text", c.getName());					
				}else if(model instanceof DepartmentModel){
					DepartmentModel dept = (DepartmentModel) model;
					item.put("type", "department");
					item.put("id", dept.getId());
					item.put("text", dept.getName());
					CompanyModel companyModel = CompanyCache.getModel(dept.getCompanyId());
					if (companyModel != null) {
						item.put("showtextsuffix", companyModel.getName());
					}
				}else if(model instanceof UserModel){
					UserModel user = (UserModel) model;
					item.put("type", "user");
					item.put("id", user.getUID());
					item.put("text", user.getUserName());

					// Users get their department path as a suffix, with the UID in parentheses
					// prepended when the searchShowUserId property is true.
					DepartmentModel deptModel = SDK.getORGAPI().getDepartmentById(user.getDepartmentId());
					if (deptModel != null) {
						String suffix = deptModel.getPathNameI18NOfCache();
						if(searchShowUserId) {
							suffix = " (" + user.getUID() + ") " + suffix;
						}
						item.put("showtextsuffix", suffix);
					}
				}
				array.add(item);
			}
		}else if("role".equals(type)){
			List<RoleModel> roleList = new ArrayList<RoleModel>();			
			for(Iterator<RoleModel> rit = RoleCache.getCache().iterator();rit.hasNext();){
				RoleModel role = rit.next();
				if(role.getName().contains(keyWord)){
					roleList.add(role);
				}
			}
        	listSize = roleList.size();
        	roleList = roleList.subList(start, start+limit > listSize ? listSize : start+limit);

			for(RoleModel role : roleList){
				JSONObject item = new JSONObject();	
				item.put("type", "role");
				item.put("id", role.getId());
				item.put("text", role.getName());		
				array.add(item);
			}
		}else if("team".equals(type)){
			// Public teams come first, then private ones, for the current user; the combined list
			// is filtered by the keyword.
			List<TeamModel> allTeam = TeamCache.getListOfPublic(getContext().getUID());
			allTeam.addAll(TeamCache.getListOfPrivate(getContext().getUID()));
			List<TeamModel> teamList = new ArrayList<TeamModel>();
			for(TeamModel team : allTeam){
				if(team.getName().contains(keyWord)){
					teamList.add(team);				
				}
			}
			
        	listSize = teamList.size();
        	teamList = teamList.subList(start, start+limit > listSize ? listSize : start+limit);
			for(TeamModel team : teamList){
				JSONObject item = new JSONObject();			
				item.put("type", "team");
				item.put("id", team.getId());
				item.put("text", team.getName());
				array.add(item);
			}
		}
		// Ceiling division: 25 results with limit 12 gives (25 + 11) / 12 = 3 pages; 0 results
		// gives 0 pages.
		int totalPageNum = (listSize + limit - 1) / limit;
		response.put("totalPageNum", totalPageNum);
		response.put("list", array);
		return response.toString();
	}
	
	/**
	 * Adds only the non-selectable "public" and "private" root nodes, and only for groups that
	 * have at least one team; the teams themselves are not added here.
	 */
	@SuppressWarnings("unchecked")
	private void initTeamData(List<Map<String, Object>> nodes){
		String _me = getContext().getUID();
		// With no UID in the context, the team lists are looked up for "admin".
		if (UtilString.isEmpty(_me)) {
			_me = "admin";
		}
		List<TeamModel> publicTeamList = TeamCache.getListOfPublic(_me);
		if (publicTeamList.size() > 0) {
			Map<String, Object> publicRoot = new HashMap<String, Object>();
			publicRoot.put("id", "public");
			publicRoot.put("name", I18nRes.findValue("_bpm.platform", "公共群组"));
			publicRoot.put("iconFont", "&#xe621;");
			publicRoot.put("type", "team");
			publicRoot.put("open", false);
			publicRoot.put("nocheck", true);
			nodes.add(publicRoot);
		}
		List<TeamModel> privateTeamList = TeamCache.getListOfPrivate(_me);
		if (privateTeamList.size() > 0) {
			Map<String, Object> privateRoot = new HashMap<String, Object>();
			privateRoot.put("id", "private");
			privateRoot.put("name", I18nRes.findValue("_bpm.platform", "私有群组"));
			privateRoot.put("iconFont", "&#xe621;");
			privateRoot.put("type", "team");
			privateRoot.put("open", false);
			privateRoot.put("nocheck", true);
			nodes.add(privateRoot);
		}
		// When the user has no teams at all, a single non-selectable placeholder node is added so
		// the tree is not empty.
		if (publicTeamList.size() == 0 && privateTeamList.size() == 0) {
			Map<String, Object> node = new HashMap<String, Object>();
			node.put("id", 1);
			node.put("name", I18nRes.findValue("_bpm.platform", "没有相匹配的信息"));
			node.put("type", "team");
			node.put("iconCls", "x-tree-node-not");
			node.put("nocheck", true);
			nodes.add(node);
		}
	}
	
	/**
	 * Fills nodes with role category nodes and role nodes; category nodes use the category's array
	 * index as their id, and role nodes point to it through pid.
	 */
	@SuppressWarnings("unchecked")
	private void initRoleData(List<Map<String, Object>> nodes,boolean notFilter,boolean searchFlag,String search){
		String[] groupNames = RoleCache.getCategoryNames();
			// Without a search, every permitted category is added; only the first category (index
			// 0) is opened and given its roles, sorted by role name.
			if (search.trim().length() == 0) {//没有查询任务角色分类
				List<RoleModel> roleList = Cache.iteratorToList(RoleCache.getCache().iteratorSorted(RoleCache.SORT_ROLENAME));
				for (int i = 0; i < groupNames.length; i++) {
					String groupName = groupNames[i];
					if (notFilter || SecurityUtil.hasRoleAssignSec(getContext(), groupName)) {
						Map<String, Object> node = new HashMap<String, Object>();
						String gid = i + "";
						node.put("id", gid);
						node.put("name", I18nRes.findValue("_bpm.platform", groupName));
						node.put("type", "RoleGroup");
						node.put("iconCls", "roleGroup");
						node.put("iconFont", "&#xe749;"); //图标
						node.put("nocheck", true);
						// Roles of categories after the first are not added in this branch; their
						// nodes carry only the category id.
						node.put("open", i == 0);
						nodes.add(node);
						if (i == 0) {
							for(RoleModel roleModel : roleList){
								if (roleModel.getCategoryName().equals(groupName)){
									nodes.add(getNodeObjectOfRole(gid,roleModel));
								}
							}
						}
					}
				}
			} else {//有搜索内容
				// With a search, categories whose names match are added open, each with all of its
				// roles. count tracks how many role nodes were produced.
				int count = 0;
				String roleGroupNames[] = RoleCache.getCategoryNames();
				for (int i = 0; i < roleGroupNames.length; i++) {//搜索分类
					if (!SearchUtil.matches(roleGroupNames[i], search)) {
						continue;
					}
					// The permission check applies here unless notFilter is set, just as in the
					// unsearched branch.
					if (!notFilter && !SecurityUtil.hasRoleAssignSec(getContext(), roleGroupNames[i])) {
						continue;
					}
					// groupNames and roleGroupNames come from separate getCategoryNames calls and
					// are indexed with the same i, so both calls must return the same order.
					String groupName = groupNames[i];
					Map<String, Object> node = new HashMap<String, Object>();
					String id = i + "";
					node.put("id",id);
					node.put("name",I18nRes.findValue("_bpm.platform", groupName));
					node.put("type", "RoleGroup");
					node.put("iconCls", "roleGroup");
					node.put("iconFont", "&#xe749;"); //图标
					node.put("open", true);
					nodes.add(node);

					Iterator<RoleModel> roleList = RoleCache.getCache().iterator();
					while (roleList.hasNext()) {
						RoleModel roleModel = roleList.next();
						if (roleModel.getCategoryName().equals(groupName)) {
							nodes.add(getNodeObjectOfRole(id,roleModel));
							// Once any role is added through a matching category, searchFlag turns
							// false and the role-name search below is skipped.
							searchFlag = false;
							count++;
						}
					}
				}
				
				// Role-name matches are added with an empty pid, so they sit at the root of the
				// tree rather than under a category.
				if (searchFlag) {//搜索角色名称
					Iterator<RoleModel> roleHash = RoleCache.getCache().iterator();
					while (roleHash.hasNext()) {
						RoleModel roleModel = roleHash.next();

						if (SearchUtil.matches(roleModel.getName(), search)) {
							nodes.add(getNodeObjectOfRole("",roleModel));
							count++;
						}
					}
				}

				// No role nodes matched, so a non-selectable placeholder node is added; matched
				// categories with no roles also end up here.
				if (count == 0) {//没有相匹配的信息
					Map<String, Object> node = new HashMap<String, Object>();
					node.put("id", "AWS_NODE_RG_ID");
					node.put("name", I18nRes.findValue("_bpm.platform",
							super.getContext().getLanguage(), "没有相匹配的信息"));
					node.put("type", "RoleGroup");
					node.put("iconCls", "x-tree-node-not");
					node.put("nocheck", true);
					nodes.add(node);
				}
			}
	}


	/**
	 * Renders one unchecked checkbox per access mode of the profile, with value and id built from
	 * the mode type; returns an empty string for an unknown type or a null mode array.
	 */
	private String getAcType(int accessMode,String resourceType) {
		ACPluginProfile profile = ACProfileManager.getProfile(resourceType);
		StringBuilder typeHtml = new StringBuilder();
		if (profile != null) {
			ACAccessMode ams[] = profile.getAccessModes();
			if (ams != null) {
				int selectedIndex = 0;
				for (int i = 0; i < ams.length; i++) {
					if (ams[i].getType() == accessMode) {
						selectedIndex = i;
					}
				}
				for (int i = 0; i < ams.length; i++) {
					ACAccessMode am = ams[i];
					int nAcType = am.getType();
					String nAcTypeName = am.getName();
					nAcTypeName = I18nRes.findValue("_bpm.platform", nAcTypeName);
					// The field name acTypeNameOpt and the numeric value are what addAC parses
					// back into an access mode.
					typeHtml.append("<li><input type='checkbox' name='acTypeNameOpt' id='accessModes"+ nAcType + "' class='awsui-checkbox' value='" + nAcType + "' >");
					typeHtml.append("<label class='awsui-checkbox-label' for=\"accessModes" + nAcType + "\">" + nAcTypeName +"</label></li>");
				}
			}
		}
		return typeHtml.toString();
	}
	
	/**
	 * Orders assignments by type rank (company 1, department 2, user 3, role 4, team 5), then by
	 * the UtilSpell spelling of the assignee's cached name.
	 */
	class ACComparator implements Comparator<AccessControlModel> {
		public int compare(AccessControlModel ac1, AccessControlModel ac2) {
			if(ac1 != null && ac2 != null){
				JSONObject json = new JSONObject();
				json.put("company", 1);
				json.put("department", 2);
				json.put("user", 3);
				json.put("role", 4);
				json.put("team", 5);
				String t1 = ac1._assignmentType;
				String t2 = ac2._assignmentType;
				String name1 = "", name2 = "";
				try {
					if(!t1.equals(t2)){
						// Different types compare by rank difference; e.g. department (2) against
						// role (4) gives -2.
						return json.getInteger(t1) - json.getInteger(t2);
					}
					if(t1.equals("company")){
						name1 = CompanyCache.getModel(ac1._assignmentId).getName();
						name2 = CompanyCache.getModel(ac2._assignmentId).getName();
					}else if(t1.equals("department")){
						name1 = DepartmentCache.getModel(ac1._assignmentId).getName();
						name2 = DepartmentCache.getModel(ac2._assignmentId).getName();
					}else if(t1.equals("role")){
						name1 = RoleCache.getModel(ac1._assignmentId).getName();
						name2 = RoleCache.getModel(ac2._assignmentId).getName();
					}else if(t1.equals("team")){
						name1 = TeamCache.getModel(ac1._assignmentId).getName();
						name2 = TeamCache.getModel(ac2._assignmentId).getName();
					}else if(t1.equals("user")){
						name1 = UserCache.getModel(ac1._assignmentId).getUserName();
						name2 = UserCache.getModel(ac2._assignmentId).getUserName();
					}
					name1 = UtilSpell.getSpell(name1);
					name2 = UtilSpell.getSpell(name2);
					// Compares character by character over the shorter length only, so a name that
					// is a prefix of the other compares equal; e.g. "ab" and "abc" give 0.
					int length = name1.length() < name2.length() ? name1.length() : name2.length();
					for(int i = 0; i < length; i++){
						char c1 = name1.charAt(i);
						char c2 = name2.charAt(i);
						if (!(c1 == c2)){
							return c1 - c2;
						}
					}				
					return 0;
				}catch(Exception ex){
					return 0;
				}				
			}
			return 0;
		}
	}
	
	/**
	 * Deletes the assignment with the given id, then re-renders the whole page through getWeb with
	 * isRead false and no search.
	 */
	public String removeACResource(String resourceId,String resourceType,int accessMode,boolean isRead,String companyId,String remindContent,int orgType,String id,String invoke) {
		AccessControlAPI.getInstance().removeACResource(id);
		return getWeb(resourceId,resourceType,accessMode,false, companyId, "",orgType,"",invoke);
	}
	
	/**
	 * Role leaf node for the tree; pid links it to its category node, or is empty for search hits
	 * shown at the root.
	 */
	private Map<String,Object> getNodeObjectOfRole(String pid,RoleModel model){
		Map<String,Object> node = new HashMap<String,Object>();
		node.put("id",model.getId());
		node.put("pid",pid);
		node.put("name",I18nRes.findValue("_bpm.platform", model.getName()));
		node.put("type","role");
		node.put("iconCls", "role");
		node.put("iconFont", "&#59048;");
		return node;
	}
	
	/**
	 * Adds assignments given as space-separated "assignmentId|assignmentType" tokens, e.g.
	 * "u1|user d7|department", under one access mode, then re-renders the page.
	 */
	public String appendACResource(String resourceId,String resourceType,String acOrgTypeList,int accessMode,String companyId,int showType,String invoke){
		String acOrgList = acOrgTypeList.trim();
		UtilString myStr = new UtilString(acOrgList);
		List<String> myArray = myStr.split(" ");
		int i;
		String fileName = "";
		String assignmentType = "", assignmentId = "";
		String remindContent = "";
		List<AccessControlModel> acModelList = new ArrayList<AccessControlModel>();
		// An empty or blank list stores nothing, but the callback still runs with an empty list
		// and the page is still rendered.
		if(myArray != null && (!myArray.get(0).toString().equals(""))){
			boolean overlap = false;
			for( i=0;i < myArray.size();i++){
				fileName = myArray.get(i).toString();
				if (fileName.trim().length() == 0) {
					continue;
				}
				// Splits at the first "|"; a non-blank token with no "|" makes substring throw
				// StringIndexOutOfBoundsException.
				assignmentId = fileName.substring(0,fileName.indexOf("|"));
				assignmentType = fileName.substring(fileName.indexOf("|") + 1, fileName.length());
				// Existing identical entries are skipped, so re-submitting the same tokens adds
				// nothing.
				if (AccessControlCache.getACModel(resourceType,resourceId,assignmentType,assignmentId,accessMode) == null) {
					AccessControlAPI.getInstance().appendACResource(resourceId,resourceType,accessMode,assignmentId, assignmentType);
					AccessControlModel model = new AccessControlModel();
					model._resourceId = resourceId;
					model._resourceType = resourceType;
					model._accessModel = accessMode;
					model._assignmentId = assignmentId;
					model._assignmentType = assignmentType;
					acModelList.add(model);
					remindContent = "<img src='../apps/_bpm.platform/img/model/nondynamic.gif' border='0' > <I18N#授权成功！>";
				}else{
					overlap = true;
				}
			}
		}
		ACPluginProfile acProfile = ACProfileManager.getProfile(resourceType);
		// The profile is notified of the new models before the page is rebuilt; a resource type
		// without a profile throws here.
		acProfile.appendCallBack(acProfile.getAppContext().getId(), acModelList);
		return getWeb(resourceId,resourceType,accessMode, false, companyId, remindContent,showType, "",invoke);
	}
	
	/**
	 * Console page for choosing org/role pairs: an unfiltered org tree, the unfiltered role tree,
	 * and a company selector for companyId.
	 */
	public String getAssignOrgRole(String companyId){
		boolean notFilter = true;
		List<Map<String, Object>> nodes = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> nodesRole = new ArrayList<Map<String, Object>>();
		String search = "";
		boolean searchFlag = true;
		String resourceType = "x";
		// The tree builder gets no assignment-type list and the literal resource type "x".
		ACAddressTreeWeb aaw = new ACAddressTreeWeb(getContext(),3);
		aaw.initACAddressTreeData(null, nodes, search, notFilter, companyId, resourceType, searchFlag, resourceType);
		initRoleData(nodesRole, notFilter, searchFlag, search);
		StringBuilder hiddenValue = new StringBuilder();						
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("sid", getSIDFlag());
		macroLibraries.put("treeList", com.alibaba.fastjson.JSONArray.parseArray(com.alibaba.fastjson.JSONObject.toJSONString(nodes)).toString());		
		macroLibraries.put("roleTreeDatas", com.alibaba.fastjson.JSONArray.parseArray(com.alibaba.fastjson.JSONObject.toJSONString(nodesRole)).toString());
		macroLibraries.put("companyList", selectCompanyUnit(companyId,false));
		macroLibraries.put("hiddenValue", hiddenValue.toString());
		macroLibraries.put("search", search);
		return HtmlPageTemplate.merge("_bpm.platform", "console.m.sec.group.page.orgroles.htm", macroLibraries);
	}
	
	/**
	 * Builds a company <select> whose first option is the selected company, or a "please choose"
	 * option with value 0 when none is found.
	 */
	private String selectCompanyUnit(String companyId,boolean isolationCompany){
        CompanyModel companyModel = getContext().getCompanyModel();
        if (!UtilString.isEmpty(companyId)) {
			companyModel = CompanyCache.getModel(companyId);
		}
        StringBuilder selectUnit = new StringBuilder("");
        selectUnit.append("<select name='select_company'  style='width:300px;' class ='awsui-select' onchange=\"selectCompany(frmMain,'CONSOLE_COMMON_ACCESSCONTROL_COMPANY_OPEN');return false;\">");
        List<CompanyModel> companies = CompanyCache.getList();
        if(companies != null){
        	// The selected company is companyId's cached model when companyId is non-empty, else
        	// the context user's company.
        	if(companyModel == null){
        		selectUnit.append("<option value=0><I18N#请选择></option>");
        	}else{
        		selectUnit.append("<option value=").append(companyModel.getId()).append(">")
        		.append(I18nRes.findValue("_bpm.platform", super.getContext().getLanguage(), companyModel.getName()))
        		.append("</option>");
        	}
        	if(!isolationCompany){
        		for(int i = 0; i < companies.size(); i ++){
        			CompanyModel model = companies.get(i);
        			// Other companies are listed only when the user holds the CompanyACCM MANAGER
        			// access for them, and the selected company is not listed twice.
        			if(SecurityUtil.hasNotRestrictAC(getContext(), CompanyACCM.resourceType, model.getId() , CompanyACCM.MANAGER.getType()) 
        					&& (companyModel == null || !companyModel.getId().equals(model.getId()))){
        				selectUnit.append("<option value=").append(model.getId()).append(" >").append(I18nRes.findValue("_bpm.platform", super.getContext().getLanguage(), model.getName())).append("</option>");
        			}        		
        		}
        	}
        	// When CompanyCache.getList() returns null, the result is an empty string rather than
        	// an empty select.
        	selectUnit.append("</select>");
        }
        return selectUnit.toString();
    }
	
	/**
	 * Saves org/role pairs for permission id. permStr is "orgs;roles", with comma lists where each
	 * org is "orgId|c" or "orgId|d" and each role is a role id.
	 */
	public String saveOrgRole(String id,String permStr){
		ResponseObject ro = ResponseObject.newOkResponse();
		String[] pss = permStr.split(";");
		String[] orgs = pss[0].split(",");
		// Without a ";" there are no roles, so nothing is inserted and the result is the success
		// message.
		String[] roles = pss.length > 1 ? pss[1].split(",") : new String[0];
		List<PermissionAssnModel> list = PermissionAssnCache.getOrgrolePermissionAssnList(id);
		 Set <String> assigned = new HashSet<String>();
		 // Assignment ids already stored for this permission; each pair's id is org + "|" + role,
		 // e.g. "c1|c|r9".
		 for(PermissionAssnModel m:list){
		 assigned.add(m.getAssignmentId());
		 }
		 List<String> err = new ArrayList<String>();
		for(String org:orgs){
			for(String role:roles){
				String assignmentId = org+"|"+role;
				// A pair already assigned is not inserted again; a readable "org name,
				// category/role" text is collected for the warning instead.
				if(assigned.contains(assignmentId)){
					String[] orgParts = org.split("\\|");
					String orgId = orgParts[0];
					String orgType = orgParts[1];
					String t = "";
					// Companies show their name and departments their cached path name; any other
					// org type leaves the org part empty.
					if(orgType.equals("c")){
						com.evvalio.bpms.org.model.CompanyModel c = CompanyCache.getModel(orgId);
						t = c.getName();
					}else if(orgType.equals("d")){
						DepartmentModel d = DepartmentCache.getModel(orgId);
						t = d.getPathNameOfCache();
					}
					RoleModel r = RoleCache.getModel(role);
					t = t+","+r.getCategoryName()+'/'+r.getName();
					err.add(t);
					continue;
				}
				PermissionAssnModel model = new PermissionAssnModel();
				model.setAssignmentId(assignmentId);
				model.setPermissionId(id);
				model.setAssignmentType("orgrole");
				PermissionDaoFactory.createPermissionAssn().insert(model);
			}
		}
		// Success message when no duplicates were found; otherwise a warning with the duplicate
		// count and the joined list, while the non-duplicate pairs are still saved.
		if(UtilString.isEmpty(err)){
			ro.msg("分配成功");
		}else{
			ro.warn(UtilString.isEmpty(err) ? "" : ("重复分配："+err.size()+"\n"+UtilString.join(err, "，")));
		}
		return ro.toString();
	}
}
