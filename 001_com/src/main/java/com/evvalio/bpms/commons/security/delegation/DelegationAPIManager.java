/*
 * Singleton facade for delegation records, where one user hands work to one or more delegate
 * users. Writes go to DelegationDaoUtil, which persists the record and updates DelegationCache,
 * and reads are served from DelegationCache. A static check decides whether a delegate may still
 * act for a post. It compares the post with the user's main department and role and then with the
 * user's concurrent mappings from UserMapCache.
 */
package com.evvalio.bpms.commons.security.delegation;

import com.evvalio.bpms.commons.security.delegation.model.DelegationModel;
import com.evvalio.bpms.commons.security.delegation.util.DelegationDaoUtil;
import com.evvalio.bpms.org.cache.DepartmentCache;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.cache.UserMapCache;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.UserMapModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.util.UtilString;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DelegationAPIManager {
	/**
	 * Created eagerly; the private constructor makes this the only instance.
	 */
	private static DelegationAPIManager _api = new DelegationAPIManager();

	private DelegationAPIManager() {
	}

	public static DelegationAPIManager getInstance() {
		return _api;
	}

	/**
	 * Validation, id assignment and caching all happen inside the DAO.
	 */
	public void create(DelegationModel delegationModel) {
		DelegationDaoUtil.getInstance().create(delegationModel);
	}

	public void remove(String id) {
		DelegationDaoUtil.getInstance().remove(id);
	}

	public void changeDelegateUser(String id, String userIds) {
		DelegationDaoUtil.getInstance().changeDelegateUser(id, userIds);
	}

	public void changeEndtime(String id, Date endTime) {
		// A null end time passes through as null, and the DAO then rejects it with an
		// illegal-argument exception.
		Timestamp tims = endTime == null ? null : new Timestamp(endTime.getTime());
		DelegationDaoUtil.getInstance().changeEndtime(id, tims);
	}

	public DelegationModel getModel(String id) {
		return DelegationCache.getModel(id);
	}

	public List<DelegationModel> getListByApplicantUser(String userId) {
		return DelegationCache.getListByApplicantUser(userId);
	}

	/**
	 * Keeps delegations whose end time is strictly later than now, so one ending exactly at the
	 * current millisecond is dropped. The begin time is not checked, so a delegation that has not
	 * started yet is still returned.
	 */
	public List<DelegationModel> getListOfValidByDelegateUser(String userId) {
		List<DelegationModel> list = new ArrayList<DelegationModel>();
		List<DelegationModel> listAll = DelegationCache.getListByDelegateUser(userId);
		long currentTime = System.currentTimeMillis();
		for (DelegationModel model : listAll) {
			if (model.getEndTime().getTime() > currentTime) {
				list.add(model);
			}
		}
		return list;
	}

	/**
	 * Whether the delegate may still act: the account exists and is not closed, and if the
	 * delegation names a post, the user still holds it (main post or a concurrent post) in that
	 * company
	 *
	 * @param delegateUser uid, or uid&lt;departmentId|roleId&gt;
	 * @param companyId the company of the post, may be empty
	 * @param deptId the department of the post, empty for any post
	 * @param roleId the role of the post, empty for any role
	 */
	public static boolean checkDelegateUserIdentity(String delegateUser, String companyId, String deptId, String roleId) {
		if (UtilString.isEmpty(delegateUser)) {
			return false;
		}
		// Strips a "<...>" post suffix, so " u1<d1|r1> " becomes "u1".
		String uid = delegateUser.trim();
		if (uid.indexOf('<') > -1) {
			uid = uid.substring(0, uid.indexOf('<')).trim();
		}
		UserModel user = UserCache.getModel(uid);
		if (user == null || user.isClosed()) {
			return false;
		}
		// When no post is named, an existing open account is enough.
		if (UtilString.isEmpty(deptId) && UtilString.isEmpty(roleId)) {
			return true;
		}
		// A named department must exist and, if a company is given, belong to that company.
		if (UtilString.isNotEmpty(deptId)) {
			DepartmentModel dept = DepartmentCache.getModel(deptId);
			if (dept == null) {
				return false;
			}
			if (UtilString.isNotEmpty(companyId) && !companyId.equals(dept.getCompanyId())) {
				return false;
			}
		}
		// The main post is tried first, then each concurrent post; the first match wins.
		if (holdsPost(user.getDepartmentId(), user.getRoleId(), deptId, roleId) && inCompany(user.getDepartmentId(), companyId, deptId)) {
			return true;
		}
		List<UserMapModel> maps = UserMapCache.getMapListOfUser(uid);
		if (maps != null) {
			for (UserMapModel map : maps) {
				if (holdsPost(map.getDepartmentId(), map.getRoleId(), deptId, roleId) && inCompany(map.getDepartmentId(), companyId, deptId)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Company filter for a candidate post. When deptId is set, the company was already checked
	 * against that department above, and an empty companyId means any company. Otherwise the
	 * candidate's own department must be in the company: with companyId c1 and user department d2
	 * in c2, the result is false.
	 */
	private static boolean inCompany(String userDeptId, String companyId, String deptId) {
		if (UtilString.isNotEmpty(deptId) || UtilString.isEmpty(companyId)) {
			return true;
		}
		DepartmentModel userDept = UtilString.isEmpty(userDeptId) ? null : DepartmentCache.getModel(userDeptId);
		return userDept != null && companyId.equals(userDept.getCompanyId());
	}

	/**
	 * Empty deptId or roleId acts as a wildcard. For example, deptId d1 with an empty roleId
	 * accepts a post in d1 with any role.
	 */
	private static boolean holdsPost(String userDeptId, String userRoleId, String deptId, String roleId) {
		if (UtilString.isNotEmpty(deptId) && !deptId.equals(userDeptId)) {
			return false;
		}
		return UtilString.isEmpty(roleId) || roleId.equals(userRoleId);
	}

}
