/*
 * Lists, adds and removes the mobile-app permissions of a security group. getMobileAppList reads
 * the group's rows from PermissionListCache.getMobileAppList and keeps only those whose resource
 * id resolves to at least one MobileAppProfile. It draws a checkbox table from the first profile's
 * icon and name, then merges it into a page template with an isnull flag. addSecurityMobileApp
 * inserts one MobileApp row per space-separated app id and returns the re-rendered list.
 * removeMobilApp deletes rows by id, reloading the permission-list cache after each delete. The
 * static isSecurityGroupUsed reports whether any cached user is assigned to the group.
 */
package com.evvalio.bpms.commons.security.basic.web;

import com.evvalio.bpms.commons.amc.util.AMCUtil;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.security.ac.AccessControlAPI;
import com.evvalio.bpms.commons.security.ac.model.SecurityGroupACCM;
import com.evvalio.bpms.commons.security.basic.cache.PermissionAssnCache;
import com.evvalio.bpms.commons.security.basic.cache.PermissionCache;
import com.evvalio.bpms.commons.security.basic.cache.PermissionListCache;
import com.evvalio.bpms.commons.security.basic.dao.PermissionDaoFactory;
import com.evvalio.bpms.commons.security.basic.model.PermissionAssnModel;
import com.evvalio.bpms.commons.security.basic.model.PermissionListModel;
import com.evvalio.bpms.commons.security.basic.model.PermissionModel;
import com.evvalio.bpms.commons.security.high.HighSecurity;
import com.evvalio.bpms.commons.security.logging.model.Level;
import com.evvalio.bpms.commons.security.mgtgrade.util.GradeSecurityUtil;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.emm.mam.apps.MobileAppProfile;
import com.evvalio.emm.mam.apps.MobileAppsResource;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SecurityGroupMobileAppsWeb {
	private UserContext _me;

	public SecurityGroupMobileAppsWeb(UserContext me) {
		this._me = me;
	}

	public String getMobileAppList(String groupId) {
		String sid = new StringBuilder("<input type=hidden name=sid value=").append(this._me.getSessionId()).append(">\n").toString();
		PermissionModel sercurityGroupmodel = PermissionCache.getModel(groupId);
		// Admin flag for the template: super master, security master, or MANAGER of
		// platform.secGroupAdmin on the group's category.
		boolean isSuperMaster = (GradeSecurityUtil.isSuperMaster(this._me.getUID())) || (GradeSecurityUtil.isSecurityMaster(this._me.getUID())) || (AccessControlAPI.getInstance()
				.havingPermission(this._me, "platform.secGroupAdmin", sercurityGroupmodel.getCategoryName(), SecurityGroupACCM.MANAGER.getType()));
		StringBuilder sb = new StringBuilder();

		sb.append("<table class='table' >");
		// Stays true when the cached list is null or when no row maps to a profile; a non-null
		// list with no matching app yields an empty table without the "no data" row.
		boolean isnull = true;
		List<PermissionListModel> mobilAppSecurityList = PermissionListCache.getMobileAppList(groupId);
		if (mobilAppSecurityList != null) {
			int size = mobilAppSecurityList.size();
			int count = 0;
			for (int i = 0; i < size; i++) {
				PermissionListModel model = mobilAppSecurityList.get(Integer.valueOf(i));
				// Only the first profile is used for the icon and label; rows whose app has no
				// profile are skipped.
				List<MobileAppProfile> list = MobileAppsResource.getListByApp(model.getResourceId());
				if (list.size() > 0) {
					isnull = false;
					count++;
					// The name uses the position i in the cached list, while the id uses count,
					// which rises only for rendered rows. If rows 0 and 2 render, they get names
					// chk0 and chk2 and ids chk1 and chk2.
					sb.append("<tr><td class='check'><input class='awsui-checkbox' type=checkbox name='chk");
					// The value is the permission row id rather than the app id; removeMobilApp
					// deletes by this id.
					sb.append(i).append("' id='chk").append(count).append("' value ='").append(model.getId());
					sb.append("'></td><td class='list'>");
					sb.append(AMCUtil.getListAppIcon(list.get(0).getAppContext().getId()));
					sb.append("<label class='awsui-checkbox-label' for='chk").append(count).append("'>");
					sb.append(list.get(0).getAppContext().getName());
					sb.append("</label></td></tr>");
				}
			}
		} else {
			sb.append("<tr><td align='center' style='font-size:14px;'><br/><br/><br/>暂无权限信息！");
			sb.append("</td></tr>\n");
		}

		sb.append("</table>");
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("isSuperMaster", String.valueOf(isSuperMaster));
		macroLibraries.put("security", sb.toString());
		macroLibraries.put("isnull", isnull);
		macroLibraries.put("sid", sid);
		macroLibraries.put("groupId", groupId);
		return HtmlPageTemplate.merge("_bpm.platform", "console.m.sec.group.page.mobileapp.htm", macroLibraries);
	}

	public String addSecurityMobileApp(String groupId, String mobileAppIds) {
		mobileAppIds = mobileAppIds.trim();
		// Ids are split on single spaces after trimming; each one becomes its own insert with the
		// group as permission id and type MobileApp.
		List<String> myArray = new UtilString(mobileAppIds).split(" ");
		if (myArray != null) {
			for (int i = 0; i < myArray.size(); i++) {
				PermissionListModel model = new PermissionListModel();
				model.setPermissionId(groupId);
				model.setResourceId(myArray.get(i).toString());
				model.setResourceType("MobileApp");
				PermissionDaoFactory.createPermissionList().insert(model);
			}
		}
		// Returns the full rendered page rather than a ResponseObject.
		return getMobileAppList(groupId);
	}

	public String removeMobilApp(String groupId, String list) {
		ResponseObject responseObject = ResponseObject.newOkResponse();
		list = list.trim();
		UtilString myStr = new UtilString(list);
		List<String> myArray = myStr.split(" ");
		int i = 0;
		while (i < myArray.size()) {
			try {
				// Rows are deleted one by one by permission row id, and the cache is reloaded
				// after each delete.
				PermissionDaoFactory.createPermissionList().delete(myArray.get(i).toString());
				PermissionListCache.getCache().reload(true);
			} catch (Exception e) {
				e.printStackTrace();
				// Stops at the first failing id and names it in the error. Rows deleted before it
				// stay deleted, and no audit entry is written.
				responseObject.err(new StringBuilder("[").append(myArray.get(i).toString()).append("]导致数据不能全部删除").toString());
				return responseObject.toString();
			}
			i++;
		}

		responseObject.msg("删除成功");
		// The audit entry is recorded only after every id has been deleted.
		HighSecurity.auditLog(this._me, "access", "删除", groupId, "删除移动应用权限", Level.INFO);
		return responseObject.toString();
	}

	/**
	 * Returns true as soon as any assignment id in the group equals the UID of a user in
	 * UserCache; a null assignment list returns false.
	 */
	public static boolean isSecurityGroupUsed(String groupId) {
		List<PermissionAssnModel> userSecurityList = PermissionAssnCache.getUserPermissionAssnList(groupId);
		if (userSecurityList != null) {
			Iterator<UserModel> userList = UserCache.getCache().iterator();
			while (userList.hasNext()) {
				UserModel currentUser = userList.next();
				for (int j = 0; j < userSecurityList.size(); j++) {
					PermissionAssnModel model = userSecurityList.get(Integer.valueOf(j));
					if (model.getAssignmentId().equals(currentUser.getUID())) {
						return true;
					}
				}
			}
		}

		return false;
	}
}
