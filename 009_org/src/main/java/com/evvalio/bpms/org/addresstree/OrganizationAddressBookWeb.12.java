package com.evvalio.bpms.org.addresstree;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.org.cache.CompanyCache;
import com.evvalio.bpms.org.cache.DepartmentCache;
import com.evvalio.bpms.org.cache.RoleCache;
import com.evvalio.bpms.org.cache.TeamCache;
import com.evvalio.bpms.org.cache.TeamMemberCache;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.cache.UserMapCache;
import com.evvalio.bpms.org.cache.VCompanyCache;
import com.evvalio.bpms.org.cache.VDeptCache;
import com.evvalio.bpms.org.model.CompanyModel;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.TeamMemberModel;
import com.evvalio.bpms.org.model.TeamModel;
import com.evvalio.bpms.org.model.UserMapModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.org.model.VDeptModel;
import com.evvalio.bpms.org.model.VUnitModel;
import com.evvalio.bpms.org.model.VUserModel;
import com.evvalio.bpms.org.util.AddressBookUserComparator;
import com.evvalio.bpms.org.util.AddressBookUserMapComparator;
import com.evvalio.bpms.org.util.OrgUtil;
import com.evvalio.bpms.org.util.SecurityUtil;
import com.evvalio.bpms.server.DispatcherRequest;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.ui.dict.address.util.AdvancedAdrressUtil;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class OrganizationAddressBookWeb extends ActionWeb {
	UserContext _me;

	/**
	 * Builds one JSON array of tree nodes for a single expand request. An unrecognised requestType
	 * returns "[]".
	 */
	public String getJsonTreeOfORG(String requestType, String rootId, String companyId, String pid, String addressType) {
		StringBuilder jsonStr = new StringBuilder("[");
		switch (requestType) {
		case "Department":
			String rootDepartmentId = rootId;
			// "low" lists sub-departments before people and "high" lists people first. Any other
			// setting yields "[]".
			if (OrgUtil.getOrgPeopleListPriority().equals("low")) {
				getPeopleList(jsonStr, rootDepartmentId, pid, addressType);
			} else if (OrgUtil.getOrgPeopleListPriority().equals("high")) {
				getPeopleListPriorityHigh(jsonStr, rootDepartmentId, pid, addressType);
			}
			break;
		case "Role":
			String rootRoleId = rootId;
			String rootCompanyId;
			// An empty companyId falls back to the current user's company.
			if ("".equals(companyId)) {
				rootCompanyId = _me.getCompanyModel().getId();
			} else {
				rootCompanyId = companyId;
			}
			// Holds UIDs from both the primary and mapped passes, so each user appears at most
			// once. A primary entry wins because it is checked first.
			ArrayList<String> userListExist = new ArrayList<>();
			List<CompanyModel> companyList = CompanyCache.getList();
			List<UserModel> userList = new ArrayList<>();
			List<UserMapModel> userMapList = new ArrayList<>();
			for (CompanyModel companyModel : companyList) {
				if (companyModel.getId().equals(_me.getCompanyModel().getId())
						&& !SecurityUtil.hasCompanySec(_me, companyModel.getId())) {
					continue;
				}
				// Only the root company is scanned, and only when the current user has security on
				// it.
				if (!SecurityUtil.hasCompanySec(_me, companyModel.getId()) || !companyModel.getId().equals(rootCompanyId)) {
					continue;
				}
				List<DepartmentModel> deptList = DepartmentCache.getListOfCompany(rootCompanyId);
				for (DepartmentModel departmentModel : deptList) {
					Iterator<UserModel> it = UserCache.getUserListOfDepartment(departmentModel.getId());
					while (it.hasNext()) {
						UserModel currentUser = it.next();
						if (currentUser.getRoleId().equals(rootRoleId) && !currentUser.isClosed() && !userListExist
								.contains(currentUser.getUID())) {
							userListExist.add(currentUser.getUID());
							userList.add(currentUser);
						}
					}
					// Mapped users are matched on the role of the mapping record, not the user's
					// own role.
					List<UserMapModel> temp = UserMapCache.getMapListOfDepartment(departmentModel.getId());
					for (UserMapModel currentMapUser : temp) {
						if (currentMapUser.getRoleId().equals(rootRoleId)) {
							UserModel uModel = UserCache.getModel(currentMapUser.getUID());
							if (uModel != null && !uModel.isClosed() && !userListExist
									.contains(uModel.getUID())) {
								userListExist.add(uModel.getUID());
								userMapList.add(currentMapUser);
							}
						}
					}
				}
			}
			jsonStr.append(getUserStr(userList, userMapList, pid));
			break;
		case "Team":
			String teamRootId = rootId;
			// "public" and "private" list only top-level teams (parent "0"). Outside "team" mode,
			// a team is listed only if it has child content to show.
			if (teamRootId.equals("public")) {
				List<TeamModel> teamList = TeamCache.getListOfPublic(_me.getUID());
				for (TeamModel team : teamList) {
					if (team.getParentId().equals("0")) {
						if (addressType.equals("team") || (getSubTeamAndUser(team.getId(), addressType).length()!=0)) {
							jsonStr.append(getTeamJson(team, "public")).append(",");
						}
					}
				}
			} else if (teamRootId.equals("private")) {
				List<TeamModel> teamList = TeamCache.getListOfPrivate(_me.getUID());
				for (TeamModel team : teamList) {
					if (team.getParentId().equals("0")) {
						if (addressType.equals("team") || (getSubTeamAndUser(team.getId(), addressType).length()!=0)) {
							jsonStr.append(getTeamJson(team, "private")).append(",");
						}
					}
				}
			} else {
				// Any other rootId is taken as a team id, and that team's children are returned.
				String subTeamAndUser = getSubTeamAndUser(teamRootId, addressType);
				if(!UtilString.isEmpty(subTeamAndUser)) {
					jsonStr.append(subTeamAndUser);
				}
			}
			break;
		default:
		}
		// Every entry is appended with a trailing comma, so the last one is dropped here. With no
		// entries the builder holds only "[" and is left unchanged.
		if (jsonStr.toString().lastIndexOf(",") > -1) {
			jsonStr.setLength(jsonStr.length() - 1);
		}
		jsonStr.append(']');

		return jsonStr.toString();
	}

	/**
	 * Order is primary managers, then mapped managers, then primary non-managers, then mapped
	 * non-managers. Every entry ends with a comma. userMapList may be null, as it is on the team
	 * path.
	 */
	private String getUserStr(List<UserModel> userList, List<UserMapModel> userMapList, String pid) {
		StringBuilder jsonStr = new StringBuilder();
		Collections.sort(userList, new AddressBookUserComparator());
		if (userMapList != null) {
			Collections.sort(userMapList, new AddressBookUserMapComparator());
		}
		for (UserModel user : userList) {
			if (user.isManager()) {
				jsonStr.append(getUserJson(user, pid)).append(",");
			}
		}
		if (userMapList != null) {
			for (UserMapModel userMap : userMapList) {
				if (userMap.isManager()) {
					jsonStr.append(getJsonOfUser(UserCache.getModel(userMap.getUID()), userMap, pid, true))
							.append(',');
				}
			}
		}

		for (UserModel user : userList) {
			if (!user.isManager()) {
				jsonStr.append(getUserJson(user, pid)).append(",");
			}
		}
		if (userMapList != null) {
			for (UserMapModel userMap : userMapList) {
				if (!userMap.isManager()) {
					jsonStr.append(getJsonOfUser(UserCache.getModel(userMap.getUID()), userMap, pid, true))
							.append(',');
				}
			}
		}
		return jsonStr.toString();
	}

	/**
	 * Lists child teams of teamId from the teams visible to the current user. In "user" mode a
	 * child team needs members, and the team's own members follow under pid "AWS_NODE_OT_ID_" +
	 * teamId.
	 */
	private String getSubTeamAndUser(String teamId, String addressType) {
		StringBuilder sb = new StringBuilder();
		List<TeamModel> teamList = TeamCache.getListByUser(_me.getUID());
		for (TeamModel team : teamList) {
			if (team.getParentId().equals(teamId)) {
				if(!addressType.equals("user")){
					sb.append(getTeamJson(team, null)).append(",");
				}else if(addressType.equals("user") && hasSubUser(team)){
					sb.append(getTeamJson(team, null)).append(",");
				}
			}
		}
		if(addressType.equals("user")){
			List<UserModel> userList = getTeamMember(teamId);
			String teamUserSort = SDK.getAppAPI().getProperty("_bpm.portal", "teamUserSort");
			// With "org" the members get manager-first sorted order. Otherwise they keep
			// member-cache order.
			if("org".equals(teamUserSort)){
				sb.append(getUserStr(userList, null, "AWS_NODE_OT_ID_"+teamId));
			}else{
				for (UserModel user : userList) {
					sb.append(getUserJson(user, "AWS_NODE_OT_ID_"+teamId)).append(",");
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Drops members whose user is missing or closed.
	 */
	private List<UserModel> getTeamMember(String teamId) {
		List<UserModel> userList = new ArrayList<>();
		Iterator<TeamMemberModel> teamMemberList = TeamMemberCache.getListOfMember(teamId);
		while (teamMemberList.hasNext()) {
			TeamMemberModel teamMemberModel = teamMemberList.next();
			UserModel userModel = UserCache.getModel(teamMemberModel.getUserId());
			if (userModel == null || userModel.isClosed()) {
				continue;
			}
			DepartmentModel dm = DepartmentCache.getModel(userModel.getDepartmentId());
			if (dm.getCompanyId().equals(_me.getCompanyModel().getId())
					&& !SecurityUtil.hasCompanySec(_me, dm.getCompanyId())) {
				continue;
			}
			userList.add(userModel);
		}
		return userList;
	}

	/**
	 * True when the team has at least one member kept by getTeamMember.
	 */
	private boolean hasSubUser(TeamModel parentTeam) {
		List<UserModel> userList = getTeamMember(parentTeam.getId());
		if (userList.size() > 0) {
			return true;
		}
		List<TeamModel> teamList = TeamCache.getSubTeam(parentTeam.getId(), _me.getUID());
		for (TeamModel team : teamList) {
			return hasSubUser(team);
		}
		return false;
	}

	/**
	 * People first, then valid sub-departments. addressType "dept" suppresses people.
	 */
	public void getPeopleListPriorityHigh(StringBuilder jsonStr, String id, String pid, String addressType) {
		boolean showUser = !"dept".equals(addressType);
		if (showUser) {
			jsonStr.append(getPeopleStr(id, pid));
		}
		List<DepartmentModel> subDepartmentList = DepartmentCache.getSubDepartments(id);
		if (subDepartmentList != null) {
			for (DepartmentModel departmentModel : subDepartmentList) {
				if (departmentModel.isValid()) {
					jsonStr.append(getJsonOfDept(departmentModel, pid)).append(',');
				}
			}
		}
	}

	/**
	 * Valid sub-departments first, then people. addressType "dept" suppresses people.
	 */
	public void getPeopleList(StringBuilder jsonStr, String id, String pid, String addressType) {
		boolean showUser = !"dept".equals(addressType);
		List<DepartmentModel> subDepartmentList = DepartmentCache.getSubDepartments(id);
		if (subDepartmentList != null) {
			for (DepartmentModel departmentModel : subDepartmentList) {
				if (departmentModel.isValid()) {
					jsonStr.append(getJsonOfDept(departmentModel, pid)).append(',');
				}
			}
		}
		if (showUser) {
			jsonStr.append(getPeopleStr(id, pid));
		}
	}

	/**
	 * Same manager-first order as getUserStr. Mapped entries also need isShow to be true.
	 */
	private String getPeopleStr(String deptId, String pid) {
		StringBuilder jsonStr = new StringBuilder();
		Iterator<UserModel> userHash = UserCache.getUserListOfDepartment(deptId);
		if (userHash != null) {
			while (userHash.hasNext()) {
				UserModel userModel = userHash.next();
				if (!userModel.isClosed()) {
					if (userModel.isManager()) {
						jsonStr.append(getUserJson(userModel, pid)).append(',');
					}
				}
			}
		}
		List<UserMapModel> userMapHash = UserMapCache.getMapListOfDepartment(deptId);
		ArrayList<String> userListExist = new ArrayList<>();
		if (userMapHash != null) {
			for (UserMapModel userMapModel : userMapHash) {
				UserModel userModel = UserCache.getModel(userMapModel.getUID());
				if (userModel != null) {
					if (userModel.isClosed()) {
						continue;
					}
					if (userMapModel.isManager() && userMapModel.isShow()) {
						// Only mapped managers are recorded here. Mapped non-managers are checked
						// against this list but never added to it.
						if (!userListExist.contains(userModel.getUniqueId())) {
							userListExist.add(userModel.getUniqueId());
							jsonStr.append(getJsonOfUser(userModel, userMapModel, pid, true)).append(',');
						}
					}
				}
			}
		}
		if (userHash != null) {
			// The first pass consumed the iterator, so a fresh one is fetched before the
			// non-manager pass.
			userHash = UserCache.getUserListOfDepartment(deptId);
			while (userHash.hasNext()) {
				UserModel userModel = userHash.next();
				if (!userModel.isClosed() && !userModel.isManager()) {
					jsonStr.append(getUserJson(userModel, pid)).append(',');
				}
			}
		}
		if (userMapHash != null) {
			for (UserMapModel userMapModel : userMapHash) {
				UserModel userModel = UserCache.getModel(userMapModel.getUID());
				if ((userModel != null) && !userModel.isClosed() && !userMapModel.isManager() && userMapModel.isShow()) {
					if (!userListExist.contains(userModel.getUniqueId())) {
						jsonStr.append(getJsonOfUser(userModel, userMapModel, pid, true)).append(',');
					}
				}
			}
		}
		return jsonStr.toString();
	}

	private String getJsonOfDept(DepartmentModel model, String pid) {
		JSONObject jsonStr = new JSONObject();
		// The "AWS_NODE_OD_ID_" prefix marks department nodes. param1 and param2 carry the raw ids
		// back in the next expand request.
		jsonStr.put("id", "AWS_NODE_OD_ID_" + model.getId());
		jsonStr.put("type", "Department");
		jsonStr.put("requestType", "Department");
		jsonStr.put("open", Boolean.valueOf(false));
		jsonStr.put("param1", model.getId());
		jsonStr.put("param2", model.getCompanyId());
		jsonStr.put("pid", pid);
		jsonStr.put("name", model.getName());
		jsonStr.put("iconCls", "department");
		return jsonStr.toString();
	}

	private String getUserJson(UserModel model, String pid) {
		String deptId = model.getDepartmentId();
		DepartmentModel departmentModel = DepartmentCache.getModel(deptId);
		CompanyModel companyModel = CompanyCache.getModel(departmentModel.getCompanyId());
		JSONObject jsonStr = new JSONObject();
		// pid is part of the id so the same user under different parents gets distinct node ids,
		// e.g. unique id "u1" under pid "p" gives "AWS_NODE_OU_ID_u1_p".
		jsonStr.put("id", "AWS_NODE_OU_ID_" + model.getUniqueId() + "_" + pid);
		jsonStr.put("name", model.getUserName() + SDK.getPortalAPI().getOnlineIcon(model.getUID()));
		if (model.isManager()) {
			jsonStr.put("iconCls", "manager");
		} else {
			jsonStr.put("iconCls", "user");
		}
		jsonStr.put("pid", pid);
		jsonStr.put("requestType", "user");
		jsonStr.put("type", "user");
		// sourceField is a comma-separated list of keys copied from the table below. A key missing
		// from the table is written with a null value.
		Map<String, String> params = DispatcherRequest.getContext().getExchange().getParameters();
		String sourceField = params.get("sourceField");

		if (!UtilString.isEmpty(sourceField)) {
			String[] sourceFields = sourceField.split(",");
			JSONObject temp = new JSONObject();
			temp.put("COMPANYNAME", companyModel.getName());
			temp.put("COMPANYID", companyModel.getId());
			temp.put("COMPANYNO", companyModel.getNo());
			temp.put("EMAIL", model.getEmail());
			temp.put("USERNAME", model.getUserName());
			temp.put("DEPTID", deptId);
			DepartmentModel dept = DepartmentCache.getModel(deptId);
			temp.put("DEPTFULLPATHID", dept.getPathIdOfCache());
			temp.put("DEPTFULLPATHNAME", dept.getPathNameOfCache());
			temp.put("DEPTFULLPATHNAMEWITHCOMPNAY",
					companyModel.getName() + "//" + dept.getPathNameOfCache());
			temp.put("DEPTNAME", departmentModel.getName());
			temp.put("DEPTNO", departmentModel.getNo());
			temp.put("UID", model.getUID());
			temp.put("USERID", model.getUniqueId());
			temp.put("USERNO", model.getUserNo());
			temp.put("EMAIL", model.getEmail());
			temp.put("OFFICETEL", model.getOfficeTel());
			temp.put("MOBILE", model.getMobile());
			temp.put("OFFICEFAX", model.getOfficeFax());
			temp.put("POSITIONNAME", model.getPositionName());
			temp.put("POSITIONNO", model.getPositionNo());
			temp.put("POSITIONLAYER", model.getPositionLayer());

			temp.put("EXT1", model.getExt1());
			temp.put("EXT2", model.getExt2());
			temp.put("EXT3", model.getExt3());
			temp.put("EXT4", model.getExt4());
			temp.put("EXT5", model.getExt5());
			for (String field : sourceFields) {
				jsonStr.put(field, temp.getString(field));
			}
		}
		// Written after the sourceField copy, so these override any requested field of the same
		// name.
		jsonStr.put("UID", model.getUID());
		jsonStr.put("USERNAMEALIAS", model.getUserNameAlias());
		// The custom callback is merged last and can replace any key set above.
		jsonStr.putAll(AdvancedAdrressUtil.getCustomCallBack("user", model, null));
		return jsonStr.toString();
	}

	private String getJsonOfUser(UserModel model, UserMapModel userMapMpdel, String pid, boolean isMap) {
		JSONObject jsonStr = new JSONObject();
		String deptId = model.getDepartmentId();
		DepartmentModel departmentModel = DepartmentCache.getModel(deptId);
		CompanyCache.getModel(departmentModel.getCompanyId());
		// Mapped nodes take their id from the mapping record, so one user can appear once per
		// mapping.
		jsonStr.put("id", "AWS_NODE_OU_ID_" + userMapMpdel.getId());
		String mapStr = "(" + I18nRes.findValue("_bpm.portal", "兼") + ")";
		/**
		 * isDisplayMapText 兼用（兼职）角色文本显示 默认显示
		 */
		String isDisplayMapText = SDK.getAppAPI().getProperty("_bpm.portal", "isDisplayMapText");
		// The localized part-time marker is shown only for map entries, and the property must not
		// be "false".
		if (!isMap || "false".equals(isDisplayMapText)) {
			mapStr = "";
		}
		jsonStr.put("name", model.getUserName() + mapStr + SDK.getPortalAPI().getOnlineIcon(model.getUID()));
		if (userMapMpdel.isManager()) {
			jsonStr.put("iconCls", "manager");
		} else {
			jsonStr.put("iconCls", "user");
		}
		jsonStr.put("wasChecked", Boolean.valueOf(false));
		jsonStr.put("pid", pid);
		jsonStr.put("requestType", "user");
		jsonStr.put("type", "user");
		jsonStr.put("UID", model.getUID());
		jsonStr.put("USERNAMEALIAS", model.getUserNameAlias());
		jsonStr.putAll(AdvancedAdrressUtil.getCustomCallBack("user", model, null));
		return jsonStr.toString();
	}

	private String getJsonOfVUser(VUserModel vUser, String pid, String type) {
		VDeptModel vDept = VDeptCache.getModel(vUser.getDeptId());
		VUnitModel vCompany = VCompanyCache.getModel(vDept.getUnitId());
		UserModel uModel = UserCache.getModel(vUser.getUID());
		JSONObject json = new JSONObject();
		// A fresh UUID is included in the id, so repeated calls never produce the same id for a
		// user.
		json.put("id", "AWS_NODE_OU_ID_" + UUIDGener.getUUID() + uModel.getUniqueId() + "_" + pid);
		String fullPathName = "";
		if (type.equals("role")) {
			// In role mode the virtual department's full name is appended in full-width
			// parentheses.
			fullPathName = "（" + VDeptCache.getFullName(vDept.getId()) + "）";
		}
		json.put("name", uModel.getUserName() + fullPathName + SDK.getPortalAPI().getOnlineIcon(uModel.getUID()));
		json.put("ROLEID", vUser.getRoleId());
		if (vUser.isManager()) {
			json.put("iconCls", "manager");
		} else {
			json.put("iconCls", "user");
		}
		json.put("pid", pid);
		json.put("type", "user");
		json.put("requestType", "user");
		json.put("COMPANYNAME", vCompany.getName());
		json.put("COMPANYID", vCompany.getId());
		json.put("COMPANYNO", "");
		json.put("USERNAME", uModel.getUserName());
		json.put("USERNAMEALIAS", uModel.getUserNameAlias());
		json.put("USERID", uModel.getUniqueId());
		json.put("UID", uModel.getUID());
		json.put("DEPTID", vDept.getId());
		json.put("DEPTFULLPATHID", VDeptCache.getFullID(vDept.getId()));
		json.put("DEPTFULLPATHNAME", VDeptCache.getFullName(vDept.getId()));
		json.put("DEPTNO", vDept.getNo());
		json.put("USERNO", uModel.getUserNo());
		json.put("POSITIONNAME", uModel.getPositionName());
		json.put("POSITIONNO", uModel.getPositionNo());
		json.put("POSITIONLAYER", uModel.getPositionLayer());
		json.put("EMAIL", uModel.getEmail());
		json.put("OFFICETEL", uModel.getOfficeTel());
		json.put("MOBILE", uModel.getMobile());
		json.put("OFFICEFAX", uModel.getOfficeFax());
		json.put("DEPTNAME", vDept.getName());
		json.put("ROLE", RoleCache.getModel(vUser.getRoleId()));
		json.put("EXT1", vUser.getExt1());
		json.put("EXT2", vUser.getExt2());
		json.put("EXT3", vUser.getExt3());
		json.put("EXT4", vUser.getExt4());
		json.put("EXT5", vUser.getExt5());
		json.putAll(AdvancedAdrressUtil.getCustomCallBack("user", uModel, null));
		return json.toString();
	}

}
