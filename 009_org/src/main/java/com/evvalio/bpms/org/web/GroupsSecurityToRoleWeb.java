/*
 * Builds the console page that lists roles which can still be attached to a permission group, and
 * saves the roles the user picks. getRoleSecurityGroup limits the list to role categories the
 * current user may assign, unless the user is a security master. It also filters by category and
 * name, and leaves out roles already linked to the group. It fills a template with the category
 * options and the table rows. saveSecurity takes the chosen role ids as one space-separated
 * string, inserts one role assignment per id, and then reloads the permission cache.
 */
package com.evvalio.bpms.org.web;

import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.security.basic.PermAPIManager;
import com.evvalio.bpms.commons.security.basic.cache.PermissionCache;
import com.evvalio.bpms.commons.security.basic.dao.PermissionDaoFactory;
import com.evvalio.bpms.commons.security.basic.model.PermissionAssnModel;
import com.evvalio.bpms.commons.security.basic.model.PermissionModel;
import com.evvalio.bpms.commons.security.mgtgrade.util.GradeSecurityUtil;
import com.evvalio.bpms.org.cache.RoleCache;
import com.evvalio.bpms.org.model.RoleModel;
import com.evvalio.bpms.org.util.SecurityUtil;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.Html;
import com.evvalio.bpms.util.UtilString;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GroupsSecurityToRoleWeb extends ActionWeb
{
  public GroupsSecurityToRoleWeb(UserContext uc)
  {
    super(uc);
  }	

	public String getRoleSecurityGroup(String groupid, String roleName,
			String roleGroupName) {
		String sid = "<input type=hidden name=sid value="
				+ getContext().getSessionId() + ">\n";
		StringBuilder htmlList = new StringBuilder();
		String checked = "";
		String[] groupNames = RoleCache.getCategoryNames();
		// Starts with a space, and every accepted name adds a trailing space, so categories A and
		// B give " A B ". This is the form handed to RoleCache.getListOfGroups.
		String accessGroups = " ";
		StringBuilder options = new StringBuilder();
		options.append("<option value=''>请选择分类</option>");
		for (int i = 0; i < groupNames.length; i++) {
			// A category is offered when the user has role-assign rights on it or is a security
			// master.
			if (SecurityUtil.hasRoleAssignSec(this.getContext(),
					groupNames[i])
					|| GradeSecurityUtil.isSecurityMaster(this.getContext().getUID())) {
				String selected = "";
				// Tabs are removed before the comparison and display, so roleGroupName only
				// matches the tab-free form of a name.
				groupNames[i] = groupNames[i].replaceAll("	", "");
				if (groupNames[i].equals(roleGroupName))
					selected = "selected";
				options.append("<option " + selected + " value='"
						+ Html.escape(groupNames[i]) + "'>"
						+ Html.escape(groupNames[i]).replace(" ", "&nbsp;")
						+ "</option>");
				accessGroups += groupNames[i] + " ";
			}
		}
		List<RoleModel> roleLists = RoleCache.getListOfGroups(accessGroups);
		if (roleLists != null) {
			int rowId = 1;
			for (int i = 0; i < roleLists.size(); i++) {
				RoleModel roleModel = roleLists.get(Integer
						.valueOf(i));
				PermAPIManager pam = PermAPIManager.getInstance();
				// Roles already linked to this group are skipped, so the list only offers new
				// assignments.
				boolean isCheck = pam.havingRoleInPermissionAssnList(
						roleModel.getId(), groupid);
				if (isCheck == true)
					continue;
				// An empty roleGroupName shows every accessible category, and an empty roleName
				// matches every role, since contains("") is true.
				if ((roleGroupName.equals(""))
						|| (roleGroupName.equals(roleModel.getCategoryName()))) {
					if (roleModel.getName().contains(roleName)) {
						htmlList.append("<tr>");

						htmlList.append("<td align='center' class='tb-overflow'>"
								+ rowId + "</td>");
						// The id counts only shown rows, while the name uses the position in the
						// full list. If role 0 is skipped, the next shown role gets id chk_1 but
						// name chk_2. The checked value is always empty, so every box starts
						// unchecked.
						htmlList.append(
								"<td align='center' class='tb-overflow'><input class='awsui-checkbox' group='all1' type=checkbox ")
								.append(checked)
								.append(" id='chk_"
										+ rowId
										+ "' name='chk_"
										+ (i + 1)
										+ "' value ="
										+ roleModel.getId()
										+ " ></td>");
						htmlList.append(
								"<td class='tb-overflow'><span><i class='awsui-iconfont' style='font-size:15px;color:#555'>&#59048;</i></span>&nbsp;")
								.append(Html.escape(roleModel.getName()))
								.append("</td>");
						htmlList.append("<td class='tb-overflow'>"
								+ Html.escape(roleModel.getCategoryName())
										.replace(" ", "&nbsp;") + "</td>");

						htmlList.append("</tr>");
						rowId++;
					}
				}
			}
		}
		PermissionModel model = PermissionCache.getModel(groupid);
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("groupId", Html.escape(groupid));
		macroLibraries.put("options", options.toString());
		macroLibraries.put("roleName", Html.escape(roleName));
		macroLibraries.put("list", htmlList.toString());
		macroLibraries.put("page_title",
				model.getPermissionName() + "/" + model.getPermissionDesc());
		macroLibraries.put("sid", sid);
		return HtmlPageTemplate.merge("_bpm.platform",
				"console.m.sec.group.securityrole.htm", macroLibraries);
	}

	public String saveSecurity(String groupid, String securityList) {
		ResponseObject r = ResponseObject.newOkResponse();
		// Trimming keeps leading and trailing spaces from producing empty tokens. Any empty tokens
		// that remain are skipped inside the loop.
		securityList = securityList.trim();
		UtilString myStr = new UtilString(securityList);
		List<String> myArray = myStr.split(" ");
		try {
			for (int i = 0; i < myArray.size(); i++) {
				PermissionAssnModel model = new PermissionAssnModel();
				if (!myArray.get(i).toString().equals("")) {
					model.setPermissionId(groupid);
					model.setAssignmentId(myArray.get(i).toString());
					model.setAssignmentType("role");
					PermissionDaoFactory.createPermissionAssn().insert(model);
				}
			}
			// Runs once after all inserts, so the cache reflects the whole batch. If any insert
			// throws, the reload is skipped and an error response is returned instead.
			PermissionCache.getCache().reload(true);
			r.msg("保存成功");
		} catch (Exception e) {
			r.err("保存失败，详情请参看错误日志");
			e.printStackTrace(System.err);
		}
		return r.toString();
	}
	
}
