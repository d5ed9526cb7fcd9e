/*
 * Builds and edits the user tab of a security group. getUserList renders one checkbox row per
 * department or user assignment the caller may manage, and merges the table into a page template.
 * addSecurityUser inserts new assignments from a picker string, removeUser deletes checked
 * assignment ids, and isSecurityGroupUsed checks for user assignments. Writes go through the
 * PermissionAssn DAO and are followed by a full reload of PermissionAssnCache, which getUserList
 * reads from.
 */
package com.evvalio.bpms.commons.security.basic.web;

import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.security.ac.AccessControlAPI;
import com.evvalio.bpms.commons.security.ac.model.SecurityGroupACCM;
import com.evvalio.bpms.commons.security.basic.cache.PermissionAssnCache;
import com.evvalio.bpms.commons.security.basic.cache.PermissionCache;
import com.evvalio.bpms.commons.security.basic.dao.PermissionDaoFactory;
import com.evvalio.bpms.commons.security.basic.model.PermissionAssnModel;
import com.evvalio.bpms.commons.security.basic.model.PermissionModel;
import com.evvalio.bpms.commons.security.mgtgrade.util.GradeSecurityUtil;
import com.evvalio.bpms.org.cache.CompanyCache;
import com.evvalio.bpms.org.cache.DepartmentCache;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.model.CompanyModel;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SecurityGroupUserTabWeb {
	/**
	 * Caller's context: its UID decides which departments and users are shown and its session id
	 * is embedded in the page.
	 */
	private UserContext _me;

	public SecurityGroupUserTabWeb(UserContext me) {
		this._me = me;
	}

	/**
	 * Walks every company and department in cache order, so rows come out grouped by company and
	 * department rather than in assignment order.
	 */
	public String getUserList(String groupId) { String sid = "<input type=hidden name=sid value=" + this._me.getSessionId() + ">\n";
		PermissionModel sercurityGroupmodel = PermissionCache.getModel(groupId);
		boolean isSuperMaster = GradeSecurityUtil.isSuperMaster(this._me.getUID()) || GradeSecurityUtil.isSecurityMaster(this._me.getUID()) || AccessControlAPI.getInstance().havingPermission(this._me, "platform.secGroupAdmin", sercurityGroupmodel.getCategoryName(), SecurityGroupACCM.MANAGER.getType());
		StringBuilder sb = new StringBuilder();
		sb.append("<table class='table' >");
		List<PermissionAssnModel> userSecurityList = PermissionAssnCache.getUserPermissionAssnList(groupId);
		List<PermissionAssnModel> deptSecurityList = PermissionAssnCache.getDeptPermissionAssnList(groupId);
		int count = 0;
		// Set false whenever either assignment list is non-empty, even if the caller manages none
		// of the listed departments and no row is written.
		boolean isnull = true;
		if ((deptSecurityList != null) && (deptSecurityList.size() > 0)) {
			isnull = false;
			List<CompanyModel> companies = CompanyCache.getList();
			for (int i = 0; i < companies.size(); i++) {
				CompanyModel companyModel = companies.get(i);
				List<DepartmentModel> deptList = DepartmentCache.getListOfCompany(companyModel.getId());
				for (int ii = 0; ii < deptList.size(); ii++) {
					DepartmentModel departmentModel = deptList.get(Integer.valueOf(ii));
					boolean isCurrentMaster = false;
					// A super master sees every department. Anyone else sees a department only if
					// their UID is among the keys of that department's master map.
					if (!GradeSecurityUtil.isSuperMaster(this._me.getUID()))
					{
						Map<String, String> masters = GradeSecurityUtil.getMasterOfDepartment(departmentModel.getId(), true);
						Iterator iterator = masters.keySet().iterator();
						while (iterator.hasNext()) {
							String masterID = (String)iterator.next();
							if (masterID.equals(this._me.getUID())) {
								isCurrentMaster = true;
							}
						}
					}
					else
					{
						isCurrentMaster = true;
					}if (isCurrentMaster)
					{
						// Department assignments match when their assignment id equals the
						// department id; count continues into the user section so checkbox names
						// stay unique.
						for (int iiii = 0; iiii < deptSecurityList.size(); iiii++) {
							PermissionAssnModel model = deptSecurityList.get(Integer.valueOf(iiii));
							if (model.getAssignmentId().equals(departmentModel.getId())) {
								count++;
								sb.append("<tr><td><input class='awsui-checkbox' type=checkbox name='chk" );
								sb.append(count).append( "' id='chk").append(count).append("' value ='").append(model.getId());
								sb.append("'>&nbsp;");
								sb.append("<span><i class='awsui-iconfont' style='color:#555'>&#59318;</i></span>");
								sb.append("<label class='awsui-checkbox-label' for='chk").append(count).append("'>");

								sb.append(companyModel.getName()).append("//");
								sb.append(departmentModel.getPathNameOfCache()).append("</label></td></tr>");
							}
						}
					}
				}
			}
		}
		if (userSecurityList != null && userSecurityList.size() > 0){
			isnull = false;
			List<CompanyModel> companies = CompanyCache.getList();
			for (int i = 0; i < companies.size(); i++) {
				CompanyModel companyModel = companies.get(i);
				List<DepartmentModel> deptList = DepartmentCache.getListOfCompany(companyModel.getId());
				for (int ii = 0; ii < deptList.size(); ii++) {
					DepartmentModel departmentModel = deptList.get(Integer.valueOf(ii));
					// User rows repeat the master check, this time against each user's own
					// department.
					Iterator<UserModel> userList = UserCache.getUserListOfDepartment(departmentModel.getId());
					while (userList.hasNext()) {
						UserModel currentUser = userList.next();
						boolean isCurrentMaster = false;
						if (!GradeSecurityUtil.isSuperMaster(this._me.getUID()))
						{
							Map<String, String> masters = GradeSecurityUtil.getMasterOfDepartment(currentUser.getDepartmentId(), true);
							Iterator iterator = masters.keySet().iterator();
							while (iterator.hasNext()) {
								String masterID = (String)iterator.next();
								if (masterID.equals(this._me.getUID())) {
									isCurrentMaster = true;
								}
							}
						}
						else
						{
							isCurrentMaster = true;
						}
						if (isCurrentMaster)
						{
							for (int iiii = 0; iiii < userSecurityList.size(); iiii++) {
								PermissionAssnModel model = userSecurityList.get(Integer.valueOf(iiii));

								// A user-list assignment matches either the user's UID or the
								// department id, so a department-valued entry yields one row per
								// user in that department.
								if ((model.getAssignmentId().equals(currentUser.getUID())) || (model.getAssignmentId().equals(departmentModel.getId()))) {
									count++;
									sb.append("<tr><td>" );
									sb.append("<input class='awsui-checkbox' type=checkbox name='chk" ).append(count).append( "' id='chk").append(count).append("' value ='");
									sb.append(model.getId()).append("'>&nbsp;");
									sb.append("<span>");
									// Managers get a differently colored icon; the label is
									// company, "/", department path and the user's alias.
									if (currentUser.isManager()) {
										sb.append("<i class='awsui-iconfont' style='color:#e8574e;'>&#58939;");
									} else {
										sb.append("<i class='awsui-iconfont' style='color:#555;'>&#58939;");
									}
									sb.append("</i></span>");
									sb.append("<label class='awsui-checkbox-label' for='chk").append(count).append("'>");
									sb.append(companyModel.getName()).append("/");
									sb.append(departmentModel.getPathNameOfCache());
									sb.append(currentUser.getUserNameAlias()).append("</label></td></tr>");
								}
							}
						}
					}
				}
			}
		}
		sb.append("</table>");
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("isSuperMaster", String.valueOf(isSuperMaster));
		macroLibraries.put("security", sb.toString());
		macroLibraries.put("isnull", isnull);
		macroLibraries.put("sid", sid);
		macroLibraries.put("groupId", groupId);
		return HtmlPageTemplate.merge("_bpm.platform", "console.m.sec.group.page.user.htm", macroLibraries);
	}

	public String addSecurityUser(String groupId, String userIds) {
		// userIds is a comma-separated list of "id|type" items; type "department" makes a
		// department assignment and any other type a user assignment. Items with fewer than two
		// parts are skipped.
		userIds = userIds.trim();
		List<String> myArray = new UtilString(userIds).split(",");
		if (myArray != null) {
			for (int i = 0; i < myArray.size(); i++) {
				List<String> myItems = new UtilString(myArray.get(i)).split("\\|");
				if (myItems.size() >= 2) {
					PermissionAssnModel model = new PermissionAssnModel();
					PermissionAssnModel existModel = null;
					if ("department".equals(myItems.get(1))) {
						model.setAssignmentType("dept");
						model.setAssignmentId(myItems.get(0).toString());

						DepartmentCache.getCache();
						// An unknown department id returns an error right away; assignments
						// already inserted earlier in the loop stay.
						if (DepartmentCache.getModel(myItems.get(0)) == null) {
							return ResponseObject.newErrResponse(new StringBuilder("账户异常，depId：").append(model.getAssignmentId()).toString()).toString();
						}

						existModel = PermissionAssnCache.getDeptPermissionAssnModel(model.getAssignmentId(), groupId);
					} else {
						model.setAssignmentType("user");
						// The item's id is resolved to a user id through the org API;
						// validateUsers returning a non-empty string counts as failure.
						model.setAssignmentId(SDK.getORGAPI().getUserId(myItems.get(0).toString()));

						String success = SDK.getORGAPI().validateUsers(model.getAssignmentId());

						if ((!success.equals("")) || (userIds.length() == 0)) {
							return ResponseObject.newErrResponse(new StringBuilder("账户异常，userId：").append(model.getAssignmentId()).toString()).toString();
						}

						existModel = PermissionAssnCache.getUserPermissionAssnModel(model.getAssignmentId(), groupId);
					}

					// An assignment already in the cache for this group is not inserted again.
					if (existModel == null) {
						model.setPermissionId(groupId);
						PermissionDaoFactory.createPermissionAssn().insert(model);
					}
				}
			}
			// One reload after the loop makes all inserted assignments visible to getUserList.
			PermissionAssnCache.getCache().reload(true);
		}
		return ResponseObject.newOkResponse().toString();
	}

	public String removeUser(String groupId, String list) {
		ResponseObject responseObject = ResponseObject.newOkResponse("删除成功");
		list = list.trim();
		UtilString myStr = new UtilString(list);
		// list holds assignment ids separated by spaces; they are deleted in order.
		List<String> myArray = myStr.split(" ");
		for (int i = 0; i < myArray.size(); i++)
			try {
				PermissionDaoFactory.createPermissionAssn().delete(myArray.get(i).toString());
			} catch (Exception e) {
				// On the first failing id the cache is reloaded so earlier deletions show, and the
				// error names that id.
				PermissionAssnCache.getCache().reload(true);
				responseObject.err(new StringBuilder("[").append(myArray.get(i).toString()).append("]导致数据不能全部删除").toString());
				e.printStackTrace();
				return responseObject.toString();
			}
		PermissionAssnCache.getCache().reload(true);
		return responseObject.toString();
	}

	public static boolean isSecurityGroupUsed(String groupId)
	{
		// True only if a user-type assignment of the group matches the UID of some cached user;
		// department assignments are not counted.
		List<PermissionAssnModel> userSecurityList = PermissionAssnCache.getUserPermissionAssnList(groupId);
		if (userSecurityList != null) {
			Iterator<UserModel> userList = UserCache.getCache().iterator();
			while (userList.hasNext()) {
				UserModel currentUser = userList.next();

				for (int iiii = 0; iiii < userSecurityList.size(); iiii++) {
					PermissionAssnModel model = userSecurityList.get(Integer.valueOf(iiii));
					if (model.getAssignmentId().equals(currentUser.getUID())) {
						return true;
					}
				}
			}
		}

		return false;
	}
}
