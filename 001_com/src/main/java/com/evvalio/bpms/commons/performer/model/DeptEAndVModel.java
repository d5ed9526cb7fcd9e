/*
 * Looks a department id up first in the organisation cache and, only when it is not found there,
 * in the virtual one. The constructor fills the list of the kind found and records the path of
 * ids. getUpUserModelOfRole then asks the matching user cache for role holders. An id present in
 * both caches is treated as an organisation department.
 */
package com.evvalio.bpms.commons.performer.model;

import com.evvalio.bpms.org.cache.DepartmentCache;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.cache.VDeptCache;
import com.evvalio.bpms.org.cache.VUserCache;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.VDeptModel;

import java.util.ArrayList;
import java.util.List;

/**
 * A department id of a performer rule, which may name a department of the organisation (entity)
 * or of the virtual organisation: the list of its kind holds the department (callers append its
 * sub-departments), the list of the other kind is null.
 */
public class DeptEAndVModel {
	private List<DepartmentModel> entityDeptList;
	private List<VDeptModel> virtualDeptList;
	/**
	 * Stays "" for an empty or unknown id; getPathOfId also turns a null cache path into "".
	 */
	private String pathOfId = "";
	private String departmentId;

	public DeptEAndVModel(String departmentId) {
		this.departmentId = departmentId;
		// A null or empty id leaves both lists null, so isNoData is true.
		if (departmentId == null || departmentId.length() == 0) {
			return;
		}
		DepartmentModel dept = DepartmentCache.getModel(departmentId);
		if (dept != null) {
			entityDeptList = new ArrayList<DepartmentModel>();
			entityDeptList.add(dept);
			pathOfId = dept.getPathIdOfCache();
			return;
		}
		VDeptModel vdept = VDeptCache.getModel(departmentId);
		if (vdept != null) {
			virtualDeptList = new ArrayList<VDeptModel>();
			virtualDeptList.add(vdept);
			pathOfId = vdept.getPathId();
		}
	}

	/**
	 * true if the id names no department
	 */
	public boolean isNoData() {
		return entityDeptList == null && virtualDeptList == null;
	}

	public List<DepartmentModel> getEntityDeptList() {
		return entityDeptList;
	}

	public List<VDeptModel> getVirtualDeptList() {
		return virtualDeptList;
	}

	/**
	 * The ids from the root department down to this one, separated by "/"
	 */
	public String getPathOfId() {
		return pathOfId == null ? "" : pathOfId;
	}

	/**
	 * The users holding one of the roles, from this department up its ancestors (the first role's
	 * users first); the organisation's UserModels or the virtual organisation's users
	 *
	 * @param isAll true: all ancestors, false: up to the nearest department that has such users
	 */
	public List<Object> getUpUserModelOfRole(String[] roleId, boolean isAll, String processInstId, boolean isSupportMap) {
		if (entityDeptList != null) {
			// Only the organisation lookup uses processInstId and isSupportMap; the virtual one
			// ignores them.
			return UserCache.getUpUserModelOfRole(roleId, departmentId, isAll, processInstId, isSupportMap);
		}
		if (virtualDeptList != null) {
			return VUserCache.getUpUserModelOfRole(roleId, departmentId, isAll);
		}
		// An unknown id gives a new empty list, never null.
		return new ArrayList<Object>();
	}
}
