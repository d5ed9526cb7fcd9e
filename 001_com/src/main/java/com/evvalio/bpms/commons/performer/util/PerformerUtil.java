/*
 * Turns organisation and virtual-organisation users into performer text. The getModelStr overloads
 * format posts through toStr. buildMapByList sorts a mixed list into the set by the type of each
 * entry. getUserManager fetches managers from UserCache or VUserCache, and TargetPerformers passes
 * that result straight to buildMapByList.
 */
package com.evvalio.bpms.commons.performer.util;

import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.cache.VUserCache;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.UserMapModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.org.model.VDeptModel;
import com.evvalio.bpms.org.model.VUserModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Helpers of the performer rules. A performer acting in another post than his main one (a
 * part-time post or a post of the virtual organisation) is written uid&lt;departmentId|roleId&gt;,
 * the form the engine's HumanPerformerUserModel parses.
 */
public final class PerformerUtil {

	private PerformerUtil() {
	}

	public static String getModelStr(UserMapModel model) {
		return toStr(model.getUID(), model.getDepartmentId(), model.getRoleId());
	}

	/**
	 * These overloads write the given department instead of the post's own, keeping the post's
	 * role.
	 */
	public static String getModelStr(UserMapModel model, DepartmentModel department) {
		return toStr(model.getUID(), department.getId(), model.getRoleId());
	}

	public static String getModelStr(VUserModel model) {
		return toStr(model.getUID(), model.getDeptId(), model.getRoleId());
	}

	public static String getModelStr(VUserModel model, VDeptModel department) {
		return toStr(model.getUID(), department.getId(), model.getRoleId());
	}

	private static String toStr(String uid, String departmentId, String roleId) {
		// Null parts become empty, so a post without a role reads u1<d2|>.
		return uid + "<" + (departmentId == null ? "" : departmentId) + "|" + (roleId == null ? "" : roleId) + ">";
	}

	/**
	 * Adds the performer ids of the users to the set: a UserModel by its uid, a post (UserMapModel,
	 * VUserModel) by uid&lt;departmentId|roleId&gt;, a text as it is
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static void buildMapByList(Set performers, Collection<?> users) {
		if (users == null) {
			return;
		}
		// A UserModel is written as its bare uid; null and blank entries are skipped, and the set
		// absorbs duplicates.
		for (Object o : users) {
			if (o instanceof UserModel) {
				performers.add(((UserModel) o).getUID());
			} else if (o instanceof UserMapModel) {
				performers.add(getModelStr((UserMapModel) o));
			} else if (o instanceof VUserModel) {
				performers.add(getModelStr((VUserModel) o));
			} else if (o != null && o.toString().trim().length() > 0) {
				performers.add(o.toString());
			}
		}
	}

	/**
	 * The managers of a department of the organisation (the report-to user of the target first)
	 */
	public static List<Object> getUserManager(String departmentId, String target, String processInstId, boolean isSupportMap) {
		return getUserManager(departmentId, target, processInstId, isSupportMap, 0);
	}

	/**
	 * The managers of a department
	 *
	 * @param eandv 0: a department of the organisation (UserModel), 1: of the virtual organisation
	 *            (uids, the target left out)
	 */
	public static List<Object> getUserManager(String departmentId, String target, String processInstId, boolean isSupportMap, int eandv) {
		List<Object> list = new ArrayList<Object>();
		// A null or empty department returns an empty list without a cache call.
		if (departmentId == null || departmentId.length() == 0) {
			return list;
		}
		// Any eandv other than 1 is treated as the organisation; isSupportMap applies only there.
		if (eandv == 1) {
			list.addAll(VUserCache.getUserManager(departmentId, target, processInstId));
		} else {
			list.addAll(UserCache.getUserManager(departmentId, target, processInstId, isSupportMap));
		}
		return list;
	}
}
