/*
 * Builds access-control answers for data-view components from the access-control API and caches.
 * checkAC decides visibility: if any VISIT rule exists for a component, the restricted check
 * decides, otherwise any non-null user passes. getACList turns every cached rule for a resource id
 * into a '*'-separated record and joins the records with '|', resolving each assignee id to a
 * readable organisation name.
 */
package com.evvalio.bpms.dw.design.security;

import com.evvalio.bpms.commons.security.ac.AccessControlAPI;
import com.evvalio.bpms.commons.security.ac.cache.AccessControlCache;
import com.evvalio.bpms.commons.security.ac.model.AccessControlModel;
import com.evvalio.bpms.commons.security.ac.model.DWACCM;
import com.evvalio.bpms.dw.exec.component.AbstractComponent;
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
import com.evvalio.bpms.server.UserContext;

import java.util.Iterator;
import java.util.List;

public class SecurityAcUtil {
	/**
	 * 是否监听授权：否：默认允许全部；是：仅允许授权
	 * 
	 * @param me
	 * @param c: 组件模型
	 */
	public static boolean checkAC(UserContext me, AbstractComponent c) {
		// Any VISIT rule for this component, whoever it names, switches it to restricted checking:
		// only the users the rules grant may see it. A component without VISIT rules is open to
		// every signed-in user.
		List<AccessControlModel> list = AccessControlAPI.getInstance().getAccessModelListByResource(DWACCM.resourceType, c.getId(), DWACCM.VISIT.getType());
		if(list.size()>0) {
			return SecurityUtil.hasRestrictAC(me, DWACCM.resourceType, c.getId(), DWACCM.VISIT.getType());
		}else {
			// With no VISIT rules, a null user context is refused and any other user is allowed.
			return me != null;
		}
		
	}

	/**
	 * 返回授权情况：
	 * uuid*resourceType*assignmentType*assignmentName*accessModel*companyName
	 * 
	 * @param uuid
	 */
	public static String getACList(String uuid) {
		String resourecName = DWACCM.resourceType;
		// Records come from the cache keyed by the DW resource type and the given id.
		Iterator<AccessControlModel> acRecord = AccessControlCache.getACList(resourecName, uuid);
		StringBuffer ac = new StringBuffer();
		while (acRecord.hasNext()) {
			AccessControlModel acm = acRecord.next();
			// A null record discards everything built so far and the whole result becomes empty
			// text, not just that record.
			if (acm == null) {
				return "";
			}

			String orgName = "";
			CompanyModel cm = null;
			DepartmentModel dm = null;
			UserModel um = null;
			RoleModel rm = null;
			TeamModel tm = null;
			ac.append(uuid).append("*");
			ac.append(acm._resourceType).append("*");
			ac.append(acm._assignmentType).append("*");
			// Separate ifs, not else-if; an assignment type matching none of them leaves orgName
			// empty, while the record is still written.
			if (acm._assignmentType.equals("company")) {
				cm = CompanyCache.getModel(acm._assignmentId);
				orgName = cm != null ? cm.getName() : "";
			}

			if (acm._assignmentType.equals("department")) {
				dm = DepartmentCache.getModel(acm._assignmentId);
				if (dm != null) {
					cm = CompanyCache.getModel(dm.getCompanyId());
				}

				// Needs both the department and its company; the result is
				// "companyName/departmentPath", or empty if either lookup fails.
				orgName = (cm != null) && (dm != null) ? cm.getName() + "/" + dm.getPathNameOfCache() : "";
			}

			if (acm._assignmentType.equals("user")) {
				um = UserCache.getModel(acm._assignmentId);
				orgName = um != null ? um.getUID() : "";
			}

			if (acm._assignmentType.equals("role")) {
				rm = RoleCache.getModel(acm._assignmentId);
				// Roles are written as "name^categoryName", so '^' separates parts inside the
				// assignment name field.
				orgName = rm != null ? rm.getName() + "^" + rm.getCategoryName() : "";
			}

			if (acm._assignmentType.equals("team")) {
				tm = TeamCache.getModel(acm._assignmentId);
				orgName = tm != null ? tm.getName() : "";
			}

			ac.append(orgName).append("*");
			ac.append(acm._accessModel).append("*");
			// The final companyName field comes from a lookup that does not use this record, so it
			// is the same text on every record; a null result gives empty text.
			cm = CompanyCache.getModel("");
			orgName = cm != null ? cm.getName() : "";
			ac.append(orgName);

			ac.append("|");
		}

		// Drops the trailing separator; two records give "r1|r2|" and then "r1|r2", and no records
		// give "".
		if (ac.toString().endsWith("|")) {
			ac.setLength(ac.length() - 1);
		}

		return ac.toString();
	}
	
}
