/*
 * Renders the DevOps console page for one app by merging an HTML template with app details and the
 * teams that hold a permission on that app. getHtml gathers the app's icon, localized name,
 * version with build, release date and developer. It then walks the valid platform teams, builds
 * member and role arrays for each through getTeamMembers and getTeamRoles, and keeps a team only
 * if its app permissions name this app.
 */
package com.evvalio.bpms.commons.devops;

import com.evvalio.apps.AppPlatformConfig;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.AppTeam;
import com.evvalio.bpms.commons.amc.util.AMCUtil;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.org.cache.DepartmentCache;
import com.evvalio.bpms.org.cache.RoleCache;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.RoleModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DevOpsWeb extends ActionWeb {


	public DevOpsWeb(UserContext userContext) {
		super(userContext);
	}

	/**
	 * Passes an empty data map and an empty model type, so the page renders with modelType blank.
	 */
	public String getDevOpsWebHtml(String appId) {

		Map<String, String> data = new HashMap<String, String>();
		return getHtml(appId, data,"");
	}


	private String getHtml(String appId, Map<String, String> data,String modelType) {
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		
		AppContext app = SDK.getAppAPI().getAppContext(appId);
		
		macroLibraries.put("appIcon", app.getIcon96Url(getContext()));
		macroLibraries.put("appName", I18nRes.findValue(appId,app.getName()));
		macroLibraries.put("appId", app.getId());
		// Version and build are joined with a dot: version 1.0 and build 3 give 1.0.3.
		macroLibraries.put("appVer",app.getVersion()+"."+app.getBuildNo());
		macroLibraries.put("appPublishDate",UtilDate.dateFormat(app.getReleaseDate()));
		macroLibraries.put("appDeveloperName", I18nRes.findValue("_bpm.platform",app.getDeveloperName()));
		macroLibraries.put("modelType", modelType);

		
		Map<String, String> map = new HashMap<String, String>();
		JSONArray ja = new JSONArray();
		
		List<String> appResultList = new ArrayList<String>();
		List<AppTeam> teams=AppPlatformConfig.getTeams();
		
		for(AppTeam team:teams){
			
			if(team.isValid()){
				JSONObject obj = new JSONObject();
				obj.put("teamId", team.getId());
				obj.put("teamName", team.getName());
				// Members and roles are built for every valid team before the permission check,
				// including teams that are then dropped.
				obj.put("members", getTeamMembers(team));
				obj.put("roles", getTeamRoles(team));
			
				Map<String, String> appList = team.getAppsPermissions();
				
				// Map keys are unique, so at most one matches; the team joins the list once,
				// carrying that key's permission value as permType.
				for(String keyAppId:appList.keySet()){
					if(appId.equals(keyAppId)){
						appResultList.add(team.getId());
						obj.put("permType",appList.get(keyAppId));
						ja.add(obj);
						break;
					}
				}
			}
		}
		macroLibraries.put("appTeamList", ja);

		return HtmlPageTemplate.merge("_bpm.platform", "console.m.common.managed.devops.htm", macroLibraries);

	}

	private JSONArray getTeamMembers(AppTeam team) {
		JSONArray memberArray=new JSONArray();

		// The comma-separated uid string is split, and each uid becomes an object with name, uid
		// and deptName. For a closed or unknown user the name falls back to the uid and deptName
		// stays empty: an unknown u2 yields name u2, uid u2 and an empty deptName.
		String members=AMCUtil.getMembers2Str(team.getMembers());
		if(!members.equals("")){
			List<String> memberList = new UtilString(members).split(",");
			for(String member:memberList){
				
				String name="";
				String deptName="";
				
				UserModel userModel=UserCache.getModel(member);
				if(userModel!=null&&!userModel.isClosed()){
					name=SDK.getORGAPI().getUserNames(member);
					DepartmentModel dept=DepartmentCache.getModel(userModel.getDepartmentId());
					if(dept!=null&&!dept.isClosed()){

						deptName=dept.getName();
					}
				}else{
					name=member;
				}
				
				JSONObject obj = new JSONObject();
				obj.put("name", name);
				obj.put("uid", member);
				obj.put("deptName", deptName);
				memberArray.add(obj);

			}
		}
		return memberArray;
	}

	private JSONArray getTeamRoles(AppTeam team) {
		JSONArray rolesArray=new JSONArray();

		String roles=AMCUtil.getRoles2Str(team.getRoles());
		if(!roles.equals("")){
			List<String> roleList = new UtilString(roles).split(",");
			for(String role:roleList){
				JSONObject obj = new JSONObject();
				// Role ids not found in RoleCache are skipped, so the array can be shorter than
				// the id list; each entry holds only the role's name.
				RoleModel roleModel = RoleCache.getModel(role);
				if(roleModel==null)
					continue;
				obj.put("name", roleModel.toName());
				rolesArray.add(obj);

			}
		}
		return rolesArray;
	}
}
