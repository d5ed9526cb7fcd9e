/*
 * Builds and edits the role tab of a security group, which is a permission id. getList renders a
 * two-column checkbox table of the role and org-role assignments linked to the permission and
 * merges it into a page template. removeRole deletes the checked assignments by id, and
 * isSecurityGroupUsed reports whether any role holds the group. All reads go through
 * PermissionAssnCache, so the cache must be reloaded after a delete for the table to show it.
 */
package com.evvalio.bpms.commons.security.basic.web;

import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.security.ac.AccessControlAPI;
import com.evvalio.bpms.commons.security.ac.model.SecurityGroupACCM;
import com.evvalio.bpms.commons.security.basic.PermAPIManager;
import com.evvalio.bpms.commons.security.basic.cache.PermissionAssnCache;
import com.evvalio.bpms.commons.security.basic.cache.PermissionCache;
import com.evvalio.bpms.commons.security.basic.dao.PermissionDaoFactory;
import com.evvalio.bpms.commons.security.basic.model.PermissionAssnModel;
import com.evvalio.bpms.commons.security.basic.model.PermissionModel;
import com.evvalio.bpms.commons.security.mgtgrade.util.GradeSecurityUtil;
import com.evvalio.bpms.org.cache.CompanyCache;
import com.evvalio.bpms.org.cache.DepartmentCache;
import com.evvalio.bpms.org.cache.RoleCache;
import com.evvalio.bpms.org.model.CompanyModel;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.RoleModel;
import com.evvalio.bpms.org.util.SecurityUtil;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.Html;
import com.evvalio.bpms.util.UtilString;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SecurityGroupRoleSecurityTabWeb {
	/**
	 * Caller's context: its session id goes into the page and its UID decides the admin flag and
	 * which role categories are listed.
	 */
	private UserContext _me;

	public SecurityGroupRoleSecurityTabWeb(UserContext me) {
		this._me = me;
	}

	public String getList(String permissionId)
	{
		// Hidden form field that carries the session id with the page's later requests.
		String sid = "<input type=hidden name=sid value=" + this._me.getSessionId() + ">\n";
		PermissionModel sercurityGroupmodel = PermissionCache.getModel(permissionId);
		// True for a super master, a security master, or a holder of the manager type on
		// platform.secGroupAdmin for this group's category; the template receives it as a string.
		boolean isSuperMaster = GradeSecurityUtil.isSuperMaster(this._me.getUID()) || GradeSecurityUtil.isSecurityMaster(this._me.getUID()) || AccessControlAPI.getInstance().havingPermission(this._me, "platform.secGroupAdmin", sercurityGroupmodel.getCategoryName(), SecurityGroupACCM.MANAGER.getType());

		StringBuilder sb = new StringBuilder();
		sb.append("<table class='table'>");
		// Stays true only while no role or org-role cell has been written, so the template can
		// show the empty case.
		boolean isnull = true;
		int size = RoleCache.getCache().size();
		if (size > 0) {
			Iterator<RoleModel> roles = RoleCache.getCache().iterator();

			// i numbers the checkboxes chk1, chk2, ... across both loops so names stay unique; j
			// counts written cells to pair them into rows.
			int i = 0;
			int j = 0;
			while (roles.hasNext()) {
				RoleModel roleModel = roles.next();

				// A role is listed only if the caller may assign roles of its category and the
				// role already has an assignment to this permission.
				if ((SecurityUtil.hasRoleAssignSec(this._me, roleModel.getCategoryName())) && (PermAPIManager.getInstance().havingRoleInPermissionAssnList(roleModel.getId(), permissionId))) {
					isnull = false;
					i++;
					PermissionAssnModel rolePermissionAssnModel = PermissionAssnCache.getRolePermissionAssnModel(roleModel.getId(), permissionId);
					sb.append("<td><input class='awsui-checkbox' type=checkbox name='chk" ).append(i).append("' id='chk").append(i);
					// The checkbox value is the assignment id, the form removeRole deletes by.
					sb.append("' value =").append(rolePermissionAssnModel.getId());
					sb.append(">&nbsp;<span><i class='awsui-iconfont' style='color:#555'>&#59048;</i></span>");
					sb.append(new StringBuilder(" <label class='awsui-checkbox-label' for='chk").append(i).toString()).append("'>");
					sb.append(new StringBuilder(String.valueOf(roleModel.getCategoryName())).append("/").append(roleModel.getName()).toString()).append("</label></td>\n");
					// Closes the row after every second cell: at j=0 one cell is written, at j=1 a
					// second one and then the row break.
					if ((j + 1) % 2 == 0) {
						sb.append("</tr><tr>\n");
					}
					j++;
				}
			}

			// Org-role assignments follow the plain roles and continue the same numbering and row
			// pairing.
			List<PermissionAssnModel> orgroles = PermissionAssnCache.getOrgrolePermissionAssnList(permissionId);
			for (PermissionAssnModel orgrole : orgroles) {
				isnull = false;
				i++;
				sb.append("<td><input class='awsui-checkbox' type=checkbox name='chk" ).append(i).append("' id='chk").append(i);
				sb.append("' value =").append(orgrole.getId());
				sb.append(">&nbsp;<span><i class='awsui-iconfont' style='color:#555'>&#58958;</i></span>");
				sb.append(new StringBuilder(" <label class='awsui-checkbox-label' for='chk").append(i).toString()).append("'>");
				sb.append(getOrgroleLable(orgrole.getAssignmentId())).append("</label></td>\n");
				if ((j + 1) % 2 == 0) {
					sb.append("</tr><tr>\n");
				}
				j++;
			}

			// An odd cell count, e.g. 3, leaves one cell in the last row, so an empty cell pads it
			// before the row is closed.
			if (i % 2 != 0)
				sb.append("<td></td>");
			sb.append("</tr>\n");
		}
		sb.append("</table>");
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("isSuperMaster", String.valueOf(isSuperMaster));
		macroLibraries.put("security", sb.toString());
		macroLibraries.put("sid", sid);
		macroLibraries.put("isnull", isnull);
		macroLibraries.put("groupId", permissionId);
		macroLibraries.put("permissionName", sercurityGroupmodel.getPermissionName());
		return HtmlPageTemplate.merge("_bpm.platform", "console.m.sec.group.page.rolesecurity.htm", macroLibraries);
	}

	// assignmentId has the form orgId|orgType|roleId
	private String getOrgroleLable(String assignmentId) {
		// Splits orgId|orgType|roleId and names the org: "c" gives the company name, "d" gives
		// company name, "//" and department path, and an uncached company falls back to a prefix
		// plus the raw org id. Any other type adds no org part. For "o1|d|r1" with everything
		// cached the label is the company name, "//", the department path, then a full-width
		// comma, the role category and "<roleName>". Fewer than three parts throws
		// ArrayIndexOutOfBoundsException.
		String[] parts = assignmentId.split("\\|");
		String orgId = parts[0];
		String orgType = parts[1];
		String roleId = parts[2];

		StringBuilder sb = new StringBuilder();
		if (orgType.equals("c")) {
			CompanyModel c = CompanyCache.getModel(orgId);
			if (c != null)
				sb.append(c.getName());
			else {
				sb.append(new StringBuilder("公司：").append(orgId).toString());
			}
		} else if (orgType.equals("d")) {
			DepartmentModel d = DepartmentCache.getModel(orgId);
			CompanyModel c = null;
			if (d != null) {
				c = CompanyCache.getModel(d.getCompanyId());
			}
			if (c != null)
				sb.append(new StringBuilder(String.valueOf(c.getName())).append("//").append(d.getPathNameOfCache()).toString());
			else {
				sb.append(new StringBuilder("单位：").append(orgId).toString());
			}
		}
		RoleModel r = RoleCache.getModel(roleId);
		if (r != null) {
			// The role suffix is added only when the role id is cached; escaping makes the angle
			// brackets show as text.
			sb.append(new StringBuilder("，").append(r.getCategoryName()).append(Html.escape(new StringBuilder("<").append(r.getName()).append(">").toString())).toString());
		}
		return sb.toString();
	}

	public String removeRole(String groupId, String list)
	{
		ResponseObject responseObject = ResponseObject.newOkResponse();
		// list holds assignment ids separated by spaces.
		list = list.trim();
		UtilString myStr = new UtilString(list);
		List<String> myArray = myStr.split(" ");
		for (int i = 0; i < myArray.size(); i++)
			try {
				PermissionDaoFactory.createPermissionAssn().delete(myArray.get(i).toString());
				// The reload follows each delete, so ids removed before a failure are already gone
				// from the cache.
				PermissionAssnCache.getCache().reload(true);
			} catch (Exception e) {
				// The first failing id ends the loop; earlier deletions stay, and the error text
				// names that id.
				responseObject.err(new StringBuilder("[").append(myArray.get(i).toString()).append("]导致数据不能全部删除").toString());
				e.printStackTrace();
				return responseObject.toString();
			}
		responseObject.msg("删除成功");
		return responseObject.toString();
	}

	public static boolean isSecurityGroupUsed(String groupId)
	{
		// True as soon as any cached role has an assignment to groupId; org-role assignments are
		// not checked.
		Iterator<RoleModel> roles = RoleCache.getCache().iterator();

		while (roles.hasNext()) {
			RoleModel roleModel = roles.next();
			if (PermAPIManager.getInstance().havingRoleInPermissionAssnList(roleModel.getId(), groupId)) {
				return true;
			}
		}
		return false;
	}
}
