/*
 * Grants and grant checks go through the same cache. appendACResource and removeACResource write
 * through the DAO. Every check reads the grants of a resource from AccessControlCache, keeps those
 * in the wanted access mode, and asks holds whether the user matches one of them. The public
 * havingPermission overloads differ only in how the user or the grants are given.
 */
package com.evvalio.bpms.commons.security.ac;

import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.security.ac.cache.AccessControlCache;
import com.evvalio.bpms.commons.security.ac.dao.AccessControlDaoFactory;
import com.evvalio.bpms.commons.security.ac.model.AccessControlModel;
import com.evvalio.bpms.org.cache.DepartmentCache;
import com.evvalio.bpms.org.cache.TeamMemberCache;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.cache.UserMapCache;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.UserMapModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilString;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Grants resources through the access control list and answers whether a user holds a grant. A
 * user holds a grant made to him, to his department or its company, to his role (in his main post
 * or another post he holds), or to a team he is member of.
 */
public final class AccessControlAPI {
	/**
	 * A stateless singleton; every answer comes from the caches it reads.
	 */
	private static final AccessControlAPI instance = new AccessControlAPI();

	/**
	 * getAccessModelListByResource: the grants of all access modes
	 */
	public static final int ALL_ACCESS_MODES = -1;

	private AccessControlAPI() {
	}

	public static AccessControlAPI getInstance() {
		return instance;
	}

	/**
	 * Grants the resource in the access mode to the assignee; an existing same grant is kept
	 *
	 * @param assignmentType company, department, role, team or user
	 * @return the grant
	 */
	public AccessControlModel appendACResource(String resourceId, String resourceType, int accessMode, String assignmentId, String assignmentType) {
		// The cache is checked first, so appending the same grant twice stores it only once.
		AccessControlModel model = AccessControlCache.getACModel(resourceType, resourceId, assignmentType, assignmentId, accessMode);
		if (model != null) {
			return model;
		}
		model = new AccessControlModel();
		model._resourceId = resourceId;
		model._resourceType = resourceType;
		model._accessModel = accessMode;
		model._assignmentId = assignmentId;
		model._assignmentType = assignmentType;
		AccessControlDaoFactory.creatAccessControl().insert(model);
		return model;
	}

	/**
	 * Withdraws the grant of the id
	 */
	public int removeACResource(String acId) {
		return AccessControlDaoFactory.creatAccessControl().delete(acId);
	}

	/**
	 * The grants of the resource
	 */
	public Iterator<AccessControlModel> getListByResource(String resourceType, String resourceId) {
		return AccessControlCache.getACList(resourceType, resourceId);
	}

	/**
	 * The grants of the resource in the access mode, all grants with {@link #ALL_ACCESS_MODES}
	 */
	public List<AccessControlModel> getAccessModelListByResource(String resourceType, String resourceId, int accessMode) {
		List<AccessControlModel> list = new ArrayList<AccessControlModel>();
		// For example, with grants in modes 0, 1 and 1, mode 1 gives two grants and
		// ALL_ACCESS_MODES gives all three.
		for (AccessControlModel model : Cache.iteratorToList(AccessControlCache.getACList(resourceType, resourceId))) {
			if (accessMode == ALL_ACCESS_MODES || model._accessModel == accessMode) {
				list.add(model);
			}
		}
		return list;
	}

	/**
	 * true if the user holds the grant; false when the resource has no grant in this mode
	 */
	public boolean havingPermission(UserContext me, String resourceType, String resourceId, int accessMode) {
		return havingPermission(me, resourceType, resourceId, accessMode, false);
	}

	/**
	 * true if the user holds the grant
	 *
	 * @param defaultValue the answer when nobody is granted the resource in this mode
	 */
	public boolean havingPermission(UserContext me, String resourceType, String resourceId, int accessMode, boolean defaultValue) {
		// A missing context is never granted, whatever defaultValue says.
		if (me == null) {
			return false;
		}
		return havingPermission(me.getUserModel(), resourceType, resourceId, accessMode, defaultValue);
	}

	public boolean havingPermission(String uid, String resourceType, String resourceId, int accessMode) {
		return havingPermission(uid, resourceType, resourceId, accessMode, false);
	}

	public boolean havingPermission(String uid, String resourceType, String resourceId, int accessMode, boolean defaultValue) {
		// An empty uid is denied before defaultValue is looked at.
		if (UtilString.isEmpty(uid)) {
			return false;
		}
		return havingPermission(UserCache.getModel(uid), resourceType, resourceId, accessMode, defaultValue);
	}

	/**
	 * true if the user holds one of the grants of the list (as AccessControlCache.getACList gives
	 * them) in the access mode; false for an empty list
	 */
	public boolean havingPermission(String uid, Iterator<AccessControlModel> acList, int accessMode) {
		// This overload has no default: an empty list, or one without grants in the mode, answers
		// false.
		if (UtilString.isEmpty(uid) || acList == null) {
			return false;
		}
		List<AccessControlModel> grants = new ArrayList<AccessControlModel>();
		while (acList.hasNext()) {
			AccessControlModel grant = acList.next();
			if (grant._accessModel == accessMode) {
				grants.add(grant);
			}
		}
		return holds(UserCache.getModel(uid), grants);
	}

	/**
	 * defaultValue applies only when the resource has no grant in the mode; once one exists, the
	 * user must match it. For example, a resource nobody is granted answers true when the default
	 * is true.
	 */
	private boolean havingPermission(UserModel user, String resourceType, String resourceId, int accessMode, boolean defaultValue) {
		List<AccessControlModel> grants = getAccessModelListByResource(resourceType, resourceId, accessMode);
		if (grants.isEmpty()) {
			return defaultValue;
		}
		return holds(user, grants);
	}

	private boolean holds(UserModel user, List<AccessControlModel> grants) {
		// A null user is denied.
		if (user == null) {
			return false;
		}
		// The main department and role are gathered together with those of every other post of the
		// user, so a grant to any of his posts counts.
		List<String> depts = new ArrayList<String>();
		List<String> roles = new ArrayList<String>();
		depts.add(user.getDepartmentId());
		roles.add(user.getRoleId());
		for (UserMapModel map : UserMapCache.getMapListOfUser(user.getUID())) {
			depts.add(map.getDepartmentId());
			roles.add(map.getRoleId());
		}
		// The first matching grant decides, so the order of the grants does not change the answer.
		for (AccessControlModel grant : grants) {
			if (in(grant, user.getUID(), depts, roles)) {
				return true;
			}
		}
		return false;
	}

	private boolean in(AccessControlModel grant, String uid, List<String> depts, List<String> roles) {
		String id = grant._assignmentId;
		// A grant without an assignee matches nobody.
		if (UtilString.isEmpty(id)) {
			return false;
		}
		// A null type is mapped to an empty string, because a switch on a null string throws; it
		// then falls to default.
		switch (grant._assignmentType == null ? "" : grant._assignmentType) {
		case "user":
			if (id.equals(uid)) {
				return true;
			}
			// a batch of users kept in a table of its own: prefix|table suffix|resource id
			return id.split("\\|").length >= 3 && DBAssignmentFetcher.getInstance().in(id, uid);
		case "department":
			// Only the user's own departments match; the code walks no department hierarchy.
			return depts.contains(id);
		case "company":
			// A company grant matches when any of the user's departments belongs to that company.
			// Null department ids, and lookups that return null, are skipped.
			for (String deptId : depts) {
				DepartmentModel dept = deptId == null ? null : DepartmentCache.getModel(deptId);
				if (dept != null && id.equals(dept.getCompanyId())) {
					return true;
				}
			}
			return false;
		case "role":
			return roles.contains(id);
		case "team":
			// Team grants are checked by team id and uid, independent of department or role.
			return TeamMemberCache.isExistMemeber(id, uid);
		// Unknown assignment types match nobody.
		default:
			return false;
		}
	}
}
