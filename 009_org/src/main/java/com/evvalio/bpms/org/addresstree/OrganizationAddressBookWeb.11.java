package com.evvalio.bpms.org.addresstree;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.org.cache.CompanyCache;
import com.evvalio.bpms.org.cache.DepartmentCache;
import com.evvalio.bpms.org.cache.RoleCache;
import com.evvalio.bpms.org.cache.TeamCache;
import com.evvalio.bpms.org.cache.TeamMemberCache;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.cache.UserMapCache;
import com.evvalio.bpms.org.cache.VCompanyCache;
import com.evvalio.bpms.org.cache.VDeptCache;
import com.evvalio.bpms.org.cache.VUserCache;
import com.evvalio.bpms.org.model.CompanyModel;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.RoleModel;
import com.evvalio.bpms.org.model.TeamMemberModel;
import com.evvalio.bpms.org.model.TeamModel;
import com.evvalio.bpms.org.model.UserMapModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.org.model.VDeptModel;
import com.evvalio.bpms.org.model.VUserModel;
import com.evvalio.bpms.org.util.OrgUtil;
import com.evvalio.bpms.org.util.SecurityUtil;
import com.evvalio.bpms.server.DispatcherRequest;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.ui.dict.address.base.AddressUIFilterInterface;
import com.evvalio.bpms.ui.dict.address.model.AdvancedAddressModel;
import com.evvalio.bpms.ui.dict.address.util.AddressUIUtil;
import com.evvalio.bpms.ui.dict.address.util.AdvancedAdrressUtil;
import com.evvalio.bpms.util.UtilJson;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nRes;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Builds the JSON trees for the organization address book: top-level nodes by grouping style, and
 * child nodes loaded on demand by node type.
 */
public class OrganizationAddressBookWeb extends ActionWeb{
	UserContext _me;
	/**
	 * groupStyle 0 lists departments, 1 role categories, 2 teams, 3 the user's own and mapped
	 * departments, 4 first-layer virtual departments. Any other value yields "[]".
	 */
	public String getAddressList(String companyId,int groupStyle,AdvancedAddressModel am)
	{
		String winId = "";
		if(DispatcherRequest.getContext() != null && DispatcherRequest.getContext().getAppContext() != null)
			winId = DispatcherRequest.getContext().getAppContext().getId();
		List<Map<String,Object>> tree =  new ArrayList<Map<String,Object>>();
		if(am != null && groupStyle == 0){
			AddressUIUtil util = AddressUIUtil.getInstance();
			List<DepartmentModel> rootDepartmentList = util.getRootDepartmentList(am, companyId, getContext());
			if(rootDepartmentList != null)
			{
				String ownerDepartmentRootId = "0";
				AddressUIFilterInterface addressUIFlexFilterInterface = null;
				// If the configured filter class cannot be created, an error response is returned
				// instead of a tree.
				try {
					addressUIFlexFilterInterface = AddressUIUtil.getAddressUIFlexFilterInstance(am.getFilterClass());
				} catch (Exception e) {
					ResponseObject responseObject = ResponseObject.newErrResponse(e.getMessage());
					return responseObject.toString();
				}
				for(DepartmentModel rootModel:rootDepartmentList)
				{
					if(addressUIFlexFilterInterface != null){
						if(!addressUIFlexFilterInterface.addressUIFlexDepartmentFilter(super.getContext(), rootModel,am)){
							continue;
						}
					}
					if(addressUIFlexFilterInterface == null)
					{
						if(am.getFilterClass().trim().length()>0){
							System.err.println("");
						}
					}
					// Only a root whose id is "0" is built with false as the last argument. Every
					// other root gets true.
					if(rootModel.getId().equals(ownerDepartmentRootId))
					{
						tree.add(getNodeObjectOfDept("root",rootModel,false));
					}
					else 
					{
						tree.add(getNodeObjectOfDept("root",rootModel,true));
					}
				}
				// A mapped department is added only if it is in another company and hasCompanySec
				// returns false for that company.
				if(am.isDisplayOtherMap()){
					List<UserMapModel> map = UserMapCache.getMapListOfUser(getContext().getUID());
					if(map != null)
						for(UserMapModel userMapModel : map)
						{
							String ownCompanyId = getContext().getCompanyModel().getId();
							DepartmentModel departmentModel = DepartmentCache.getModel(userMapModel.getDepartmentId());
							if(departmentModel.getCompanyId().equals(ownCompanyId))
							{
								continue;
							}
							if(SecurityUtil.hasCompanySec(_me, departmentModel.getCompanyId()))
							{
								continue;
							}
							tree.add(getNodeObjectOfDept("root",departmentModel,true));
						}
				}
			}
		}
		// The else-if chain hangs off this test, so styles 1 to 4 run whether or not am is set.
		// Style 0 with am set was handled above.
		if(groupStyle == 0 && am == null){
			List<DepartmentModel> rootDepartmentList = DepartmentCache.getListOfCompany(companyId);
			if(rootDepartmentList != null)
			{
				for(DepartmentModel rootModel:rootDepartmentList)
				{
					// Only valid departments whose parent is "0" count as top-level here.
					if(rootModel != null && rootModel.getParentDepartmentId().equals("0") && rootModel.isValid())
					{
						tree.add(getNodeObjectOfDept("root",rootModel,true));
					}
				}
			}
		}else if(groupStyle == 1){
			// Category nodes are identified by their index, e.g. "AWS_NODE_RG_ID_2" for the third
			// name. getUserTreeFulId builds the same ids, so getCategoryNames must return a stable
			// order.
			String[] groupNames = RoleCache.getCategoryNames();
			for(int i = 0;i<groupNames.length;i++){
				String groupName = groupNames[i];
				Map<String,Object> roleGroupJson = new HashMap<String,Object>();
				roleGroupJson.put("id", "AWS_NODE_RG_ID_" + i);
				roleGroupJson.put("name", groupName);
				roleGroupJson.put("param1", groupName);
				roleGroupJson.put("requestType", "RoleGroup");
				roleGroupJson.put("iconCls", "roleGroup");
				roleGroupJson.put("type", "RoleGroup");
				roleGroupJson.put("open", false);
				roleGroupJson.put("nocheck", true);
				tree.add(roleGroupJson);
				// The whole role cache is scanned once per category, and each matching role is
				// placed under that category's node.
				Iterator<RoleModel> roleList = RoleCache.getCache().iterator();
				while (roleList.hasNext()) {
					RoleModel roleModel = roleList.next();
					if(roleModel.getCategoryName().equals(groupName)){
						tree.add(getNodeObjectOfRole("AWS_NODE_RG_ID_" + i, roleModel, "AWS_NODE_RG_ID_" + i, companyId));
					}
				}
			}
			
		}else if(groupStyle == 2){
			Iterator<TeamModel> teamHash = TeamCache.getInstance().iterator();
			while (teamHash.hasNext()) {
				TeamModel teamModel = teamHash.next();
					Map<String,Object> teamJson = new HashMap<String,Object>();
					teamJson.put("id", "AWS_NODE_OT_ID_" + teamModel.getId());
					teamJson.put("name", teamModel.getName());
					teamJson.put("param1", teamModel.getId());
					teamJson.put("requestType", "Team");
					teamJson.put("iconCls", "Team");
					teamJson.put("type", "Team");
					teamJson.put("open", false);
					tree.add(teamJson);
			}
		}else if(groupStyle == 3){
			// Style 3 lists the user's own department first, then mapped departments in the same
			// company.
			DepartmentModel model = getContext().getDepartmentModel();
			Map<String,Object> departmentJon = new HashMap<String,Object>();
			departmentJon.put("id", "AWS_NODE_OD_ID_" + model.getId());
			departmentJon.put("iconCls", "department");
			departmentJon.put("open", false);
			departmentJon.put("name", model.getName());
			departmentJon.put("type", "Department");
			departmentJon.put("requestType", "Department");
			departmentJon.put("param1", String.valueOf(model.getId()));
			tree.add(departmentJon);
			List<UserMapModel> userMap = UserMapCache.getMapListOfUser(getContext().getUID());
			for(UserMapModel mapModel:userMap){
				DepartmentModel departmentModel = DepartmentCache.getModel(mapModel.getDepartmentId());
				Map<String,Object> departmentJson = new HashMap<String,Object>();
				if(departmentModel.getCompanyId().equals(getContext().getCompanyModel().getId())){
					departmentJson.put("id", "AWS_NODE_OD_ID_" + departmentModel.getId());
					departmentJson.put("iconCls", "department");
					departmentJson.put("open", false);
					departmentJson.put("name", departmentModel.getName());
					departmentJson.put("type", "Department");
					departmentJson.put("requestType", "Department");
					departmentJson.put("param1", String.valueOf(departmentModel.getId()));
					tree.add(departmentJson);
				}
			}
		}else if(groupStyle == 4){
			// Only layer 1 is read here. Deeper virtual departments come through getAdvancedJson
			// with type "VD".
			List<VDeptModel> vDMap = VDeptCache.getDepartmentListOfLayer(1, companyId);
			if(vDMap != null && vDMap.size() > 0)
			{
				for(VDeptModel model : vDMap){
					Map<String,Object> vDparment = new HashMap<String,Object>();
					vDparment.put("id", "AWS_NODE_VD_ID_" + model.getId());
					vDparment.put("name", model.getName());
					vDparment.put("type", "VD");
					// param1 holds the prefixed id here, unlike the other node kinds, which pass
					// the bare id.
					vDparment.put("param1", "AWS_NODE_VD_ID_" +model.getId());
					vDparment.put("pid", "root");
					vDparment.put("icon", "../apps/_bpm.platform/img/model/org-1.gif");
					tree.add(vDparment);
				}
				
			}
			else
			{
				// With no virtual departments, a single placeholder node is returned so the tree
				// is not empty.
				Map<String,Object> vDparment = new HashMap<String,Object>();
				vDparment.put("icon", "../apps/_bpm.platform/img/model/org-1.gif");
				vDparment.put("name", I18nRes.findValue("_bpm.portal","暂无数据"));
				vDparment.put("open", true);
				vDparment.put("id", "AWS_NODE_VD_ID_" + "ROOT");
				
				tree.add(vDparment);
			}
			
		}
		// The list of maps is serialized and re-parsed to produce the JSON array text.
		return JSONArray.parseArray(JSON.toJSONString(tree)).toString();
	}
	/**
	 * Returns the children of one node as a JSON array string. param1 is the node's id, param3 the
	 * parent id for the new nodes, and param4 the team listing mode. configJson must contain a
	 * "filter" object with an "addressSetting" object.
	 */
	public String getAdvancedJson(final String requestType,final String param1,final String param2,final String param3,final String param4,final String configJson)
	{
		AdvancedAddressModel am = new AdvancedAddressModel();
		JSONObject json = JSONArray.parseObject(configJson);
		JSONObject filter =   json.getJSONObject("filter");
		JSONObject addressSetting = filter.getJSONObject("addressSetting");
		String choiceType = UtilJson.optString(addressSetting,"choiceType");
		boolean isDisplayOtherMap = addressSetting.getBooleanValue("isDisplayOtherMap");
		boolean isDisplayMap = addressSetting.getBooleanValue("isDisplayMap");
		am.setChoiceType(choiceType);
		am.setDisplayMap(isDisplayMap);
		am.setDisplayOtherMap(isDisplayOtherMap);
		am.setDelimiter(UtilJson.optString(addressSetting,"delimiter"));
		am.setRange(UtilJson.optString(addressSetting,"range"));
		am.setFilterClass(UtilJson.optString(addressSetting,"filterClass"));
		am.setLayerFrom(UtilJson.optString(addressSetting,"layerFrom"));
		am.setLayerTo(UtilJson.optString(addressSetting,"layerTo"));
		am.setRootDetpId(UtilJson.optString(addressSetting,"rootDetpId"));
		am.setHideSubDeptAsCompany(addressSetting.getBooleanValue("hideSubDeptAsCompany"));
		am.setRootHide(addressSetting.getBooleanValue("rootHide"));
		am.setSourceField(UtilJson.optString(filter,"sourceField"));
		am.setLeafType(UtilJson.optString(addressSetting,"leafType"));
		am.setTargetField(UtilJson.optString(filter,"targetField",""));
		am.setExcludeUser(UtilJson.optString(addressSetting,"excludeUser"));
		am.setTransType(UtilJson.optString(filter,"transType"));
		if(filter.containsKey("processInstId"))
		{
			am.setInstanceId(filter.getString("processInstId"));
		}
		if(filter.containsKey("taskInstId"))
		{
			am.setTaskId(filter.getString("taskInstId"));
		}
		// sourceField is written into the request parameters, so helpers that read the exchange
		// see the current field.
		Map<String,String> params = DispatcherRequest.getContext().getExchange().getParameters();
		params.put("sourceField", am.getSourceField());
		DispatcherRequest.getContext().getExchange().setParameters(params);
		
		// Every branch appends items followed by a comma. The trailing one is removed before the
		// closing bracket.
		StringBuilder jsonStr = new StringBuilder("[");
		AddressUIUtil util = AddressUIUtil.getInstance();
		String nodeType = requestType;
		String pid = param3;
		switch(nodeType)
		{
			case "Department":
				String rootDepartmentId = param1;
				AdvancedAdrressUtil util2 = new AdvancedAdrressUtil();
				// With a priority other than "low" or "high", nothing is appended.
				if(OrgUtil.getOrgPeopleListPriority().equals("low")){
					util2.getPeopleListPriorityLow(getContext(), jsonStr, rootDepartmentId, util, am, param2, pid);
				}else if(OrgUtil.getOrgPeopleListPriority().equals("high")){
					util2.getPeopleListPriorityHigh(getContext(), jsonStr, rootDepartmentId, util, am, param2, pid);
				}
				break;
			case "Role":
				String rootRoleId = param1;
				String rootCompanyId = "";
				// An empty param2 or "0" means the current user's company.
				if("".equals(param2) || param2.equals("0")){
				rootCompanyId = getContext().getCompanyModel().getId();
				}else{
					rootCompanyId = param2;
				}
				CompanyModel model = CompanyCache.getModel(rootCompanyId);
				if(model != null)
				{
					boolean hasCompanySec = SecurityUtil.hasCompanySec(_me, rootCompanyId);
					if(hasCompanySec)
					{
						// Collects UIDs already handled, so a user found through several
						// departments or role mappings appears once. A UID is recorded before the
						// filter runs, so a rejected user is not retried.
						ArrayList<String> userListExist = new ArrayList<String>();
						List<DepartmentModel> deptList = DepartmentCache.getListOfCompany(rootCompanyId);
						AddressUIFilterInterface addressUIFlexFilterInterface = null;
						try {
							addressUIFlexFilterInterface = AddressUIUtil.getAddressUIFlexFilterInstance(am.getFilterClass());
						} catch (Exception e) {
							ResponseObject responseObject = ResponseObject.newErrResponse(e.getMessage());
							return responseObject.toString();
						}
						for(DepartmentModel departmentModel : deptList)
						{
							if(!departmentModel.isValid())continue;
							Iterator<UserModel> userList = UserCache.getUserListOfDepartment(departmentModel.getId());
							while (userList.hasNext()) {
								final UserModel currentUser = userList.next();
								if(currentUser.getRoleId().equals(rootRoleId)){
									if(!currentUser.isClosed())
									{
										if(!userListExist.contains(currentUser.getUID())){
											userListExist.add(currentUser.getUID());
											if(addressUIFlexFilterInterface != null){
												if(!addressUIFlexFilterInterface.addressUIFlexUserFilter(super.getContext(), currentUser,am)){
													continue;
												}
											}
											jsonStr.append(getUserJson(currentUser, pid)).append(",");
										}
									}
								}
							}
							// The role mappings do not depend on the department, yet they are
							// reloaded for each valid department. userListExist keeps repeats out.
							List<UserMapModel> userMapList = UserMapCache.getMapListOfRole(rootRoleId);
							for (UserMapModel currentMapUser : userMapList) {
								if(currentMapUser.getRoleId().equals(rootRoleId)){
									UserModel uModel = UserCache.getModel(currentMapUser.getUID());
									if(uModel != null && !uModel.isClosed())
									{
										if(!userListExist.contains(uModel.getUID())){
											userListExist.add(uModel.getUID());
											if(addressUIFlexFilterInterface != null){
												if(!addressUIFlexFilterInterface.addressUIFlexUserFilter(super.getContext(), uModel,am)){
													continue;
												}
											}
											jsonStr.append(getUserJson(uModel, param3)).append(",");
										}
									}
								}
							}
						}
					}
				}else{
					// An id that is not a real company is tried as a virtual company.
					if(VCompanyCache.getModel(rootCompanyId) != null){
						boolean hasCompanySec = SecurityUtil.hasVCompanySec(_me, rootCompanyId);
						if(hasCompanySec)
						{
							List<VUserModel> vUserList = VUserCache.getUserListOfVUnit(rootCompanyId);
							StringBuilder names = new StringBuilder(" ");
							String item;
							for(VUserModel vUser: vUserList)
							{
								if(vUser.getRoleId().equals(rootRoleId))
								{
									item = getJsonOfVUser(vUser, param3,"role");
									jsonStr.append(item).append(",");
									names.append(vUser.getUID()).append(" ");
								}
							}
						}
					}
				}
				break;
			case "Team":
				String teamRootId = param1;
				// "public" and "private" list only top-level teams, those whose parent is "0".
				// When param4 is not "team", a team is shown only if it has sub-teams or users.
				if(teamRootId.equals("public"))
				{
					List<TeamModel> teamList = TeamCache.getListOfPublic(_me.getUID());
					for(TeamModel team:teamList)
					{
						if(team.getParentId().equals("0")){
							if(param4.equals("team"))
							{
								jsonStr.append(getTeamJson(team, "public")).append(",");
							}
							else 
							{
								String subJson = getSubTeamAndUser(team.getId(), param4);
								if(subJson.length()!=0)
								{
									jsonStr.append(getTeamJson(team, "public")).append(",");
								}
							}
						}
					}
				}
				else if(teamRootId.equals("private"))
				{
					List<TeamModel> teamList = TeamCache.getListOfPrivate(_me.getUID());
					for(TeamModel team:teamList)
					{
						if(team.getParentId().equals("0")){
							if(param4.equals("team"))
							{
								jsonStr.append(getTeamJson(team, "private")).append(",");
							}
							else
							{
								String subJson = getSubTeamAndUser(team.getId(), param4);
								if(subJson.length()!=0)
								{
									jsonStr.append(getTeamJson(team, "private")).append(",");
								}
							}
						}
					}
				}
				else 
				{
					// Any other root id is taken as a team id, and its sub-teams and users are
					// appended as returned.
					String subTeamAndUser = getSubTeamAndUser(teamRootId, param4);
					if(!UtilString.isEmpty(subTeamAndUser))
					{
						jsonStr.append(subTeamAndUser);
					}
				}
				break;
			case "VD":
				String rootVDepartmentId = param1;
				AdvancedAdrressUtil vUtil = new AdvancedAdrressUtil();
				if(OrgUtil.getOrgPeopleListPriority().equals("low")){
					vUtil.getVListLow(getContext(), jsonStr, rootVDepartmentId, util, am, param2, pid);
				}else if(OrgUtil.getOrgPeopleListPriority().equals("high")){
					vUtil.getVListHigh(getContext(), jsonStr, rootVDepartmentId, util, am, param2, pid);
				}
				break;
		}
		// This drops the final character whenever any comma is in the buffer. Every appended
		// fragment must therefore end with a comma, or real content is cut.
		if(jsonStr.toString().lastIndexOf(",")>-1) {
			jsonStr.setLength(jsonStr.length() - 1);
		}

		jsonStr.append("]");
		return jsonStr.toString();
	}
	/**
	 * An empty pid falls back to the team's parent. Either way the prefix is added, e.g. pid
	 * "public" gives "AWS_NODE_OT_ID_public".
	 */
	private String getTeamJson(TeamModel team,String pid)
	{
		JSONObject teamJson = new JSONObject();
		teamJson.put("id", "AWS_NODE_OT_ID_"+team.getId());
		teamJson.put("pid", "AWS_NODE_OT_ID_"+(UtilString.isEmpty(pid)?team.getParentId():pid));
		teamJson.put("name", team.getName());
		teamJson.put("param1", team.getId());
		teamJson.put("requestType", "Team");
		teamJson.put("icon","../apps/_bpm.platform/img/model/org_unit.gif");
		teamJson.put("type", "Team");
		teamJson.put("open", false);
		teamJson.put("TEAMID", team.getId());
		teamJson.put("TEAMNAME", team.getName());
		return teamJson.toString();
	}
	/**
	 * Builds the '|'-separated node ids on the way to the current user, matching the ids created
	 * by getAddressList for the same style.
	 */
	private String getUserTreeFulId(int groupStyle){
		StringBuilder full = new StringBuilder();
		UserModel model = UserCache.getModel(_me.getUID());
		if(groupStyle == 0){
			DepartmentModel departModel = DepartmentCache.getModel(model.getDepartmentId());
			// Blank segments from the leading or trailing '/' are skipped, e.g. "/a/b/" gives
			// "AWS_NODE_OD_ID_a|AWS_NODE_OD_ID_b".
			String[] fullId = departModel.getPathIdOfCache().split("/");
			for(String aFullId : fullId){
				if(aFullId!= null && aFullId.trim().length() != 0){
					full.append("AWS_NODE_OD_ID_")
							.append(aFullId)
							.append("|");
				}
			}
			// Removes the '|' left after the last segment.
			if(fullId.length>0)
				full.setLength(full.length()-1);
		}else if(groupStyle==1){
			String[] groupNames = RoleCache.getCategoryNames();
			for(int i = 0;i<groupNames.length;i++){
				String groupName = groupNames[i];
				Iterator<RoleModel> roleList = RoleCache.getCache().iterator();
				while (roleList.hasNext()) {
					RoleModel roleModel = roleList.next();
					if(roleModel.getCategoryName().equals(groupName) && roleModel.getId().equals(model.getRoleId())){
						full.append("AWS_NODE_RG_ID_").append(i).append("|");
						// The role id is appended with no trailing '|', unlike the category id
						// before it.
						full.append("AWS_NODE_OR_ID_").append(roleModel.getId());
					}
				}
			}
		}else if(groupStyle==2){
			Iterator<TeamModel> teamHash = TeamCache.getInstance().iterator();
			while (teamHash.hasNext()) {
				TeamModel teamModel = teamHash.next();
				Iterator<TeamMemberModel> teamMemberList = TeamMemberCache.getListOfMember(teamModel.getId());
				while(teamMemberList.hasNext()){
					TeamMemberModel teamMemberModel = teamMemberList.next();
					if(teamMemberModel.getUserId().equals(model.getUID())){
						// One entry is added for each team containing the user, and each keeps its
						// trailing '|'.
						full.append("AWS_NODE_OT_ID_").append(teamModel.getId()).append("|");
					}
				}
			}
		}
		return full.toString();
	}
}
