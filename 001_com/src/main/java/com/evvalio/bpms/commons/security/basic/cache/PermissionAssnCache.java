/*
 * Keeps permission-assignment records in memory, keyed by record id, and answers every lookup by
 * scanning all cached records. Each record links a permission id to an assignment id, and its
 * assignment type says what that id is: "role", "user", "dept" or "orgrole", as matched here. load
 * fills the cache from the permission DAO, and putModel, removeModel and the remove-by helpers
 * keep it in step afterwards. Every static method reaches the one instance through getCache, so
 * the cache must be registered with CacheManager before any of them is called.
 */
package com.evvalio.bpms.commons.security.basic.cache;

import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.CacheManager;
import com.evvalio.bpms.commons.security.basic.dao.PermissionDaoFactory;
import com.evvalio.bpms.commons.security.basic.model.PermissionAssnModel;
import com.evvalio.bpms.commons.security.basic.util.PermUtil;
import com.evvalio.bpms.org.cache.DepartmentCache;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.util.ConsolePrinter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class PermissionAssnCache extends Cache<String, PermissionAssnModel>{

	public PermissionAssnCache(CachePluginProfile configuration) {
		super(configuration);
	}

	/**
	 * Stores the record under its own id, so a model whose id is already cached takes that key's
	 * place.
	 */
	public static void putModel(PermissionAssnModel model) {
		getCache().put(model.getId(), model);
	}

	public static void removeModel(String id) {
		getCache().remove(id);
	}

	/**
	 * Keeps records whose assignment id equals roleId and whose type is "role". The result is
	 * read-only and is empty when nothing matches. The type check is null-safe, but the assignment
	 * id is not, so every cached record needs a non-null assignment id.
	 */
	public static List<PermissionAssnModel> getRolePermissionAssnListByRoleId(String roleId) {
		List<PermissionAssnModel> list = new ArrayList<>();
		Iterator<PermissionAssnModel> it = getCache().iterator();
		while (it.hasNext()) {
			PermissionAssnModel model = it.next();
			if (model.getAssignmentId().equals(roleId) && "role".equals(model.getAssignmentType())) {
				list.add(model);
			}
		}
		return Collections.unmodifiableList(list);
	}

	/**
	 * Unlike the exact id match above, a role reaches an orgrole record through
	 * PermUtil.roleInOrgrole. That call decides, record by record, whether roleId belongs to the
	 * orgrole named by the assignment id.
	 */
	public static List<PermissionAssnModel> getOrgrolePermissionAssnListByRole(String roleId) {
		List<PermissionAssnModel> list = new ArrayList<>();
		Iterator<PermissionAssnModel> it = getCache().iterator();
		while (it.hasNext()) {
			PermissionAssnModel model = it.next();
			if ("orgrole".equals(model.getAssignmentType())) {
				if (PermUtil.roleInOrgrole(roleId, model.getAssignmentId())) {
					list.add(model);
				}
			}
		}
		return Collections.unmodifiableList(list);
	}

	/**
	 * The user's department is looked up once, before the scan, and the same department is handed
	 * to PermUtil.userIsOrgrole for each orgrole record.
	 */
	public static List<PermissionAssnModel> getOrgrolePermissionAssnList(UserModel user) {
		DepartmentModel userDepartment = DepartmentCache.getModel(user.getDepartmentId());
		List<PermissionAssnModel> list = new ArrayList<>();
		Iterator<PermissionAssnModel> it = getCache().iterator();
		while (it.hasNext()) {
			PermissionAssnModel model = it.next();
			if ("orgrole".equals(model.getAssignmentType())) {
				if (PermUtil.userIsOrgrole(user,model.getAssignmentId(),userDepartment)) {
					list.add(model);
				}
			}
		}
		return Collections.unmodifiableList(list);
	}

	/**
	 * Drops every assignment of the permission whatever its type, removing each one by record id
	 * through removeModel.
	 */
	public static void removeByPermissionId(String permissionId) {
		Iterator<PermissionAssnModel> it = getCache().iterator();
		while (it.hasNext()) {
			PermissionAssnModel model = it.next();
			if (model.getPermissionId().equals(permissionId))
				removeModel(model.getId());
		}
	}

	/**
	 * Only role-type records are removed; a user or dept record that shares the same assignment id
	 * stays in the cache.
	 */
	public static void removeByRoleId(String roleId) {
		Iterator<PermissionAssnModel> it = getCache().iterator();
		while (it.hasNext()) {
			PermissionAssnModel model = it.next();
			if (model.getAssignmentId().equals(roleId) && model.getAssignmentType().equals("role"))
				removeModel(model.getId());
		}
	}

	public static void removeByUserId(String userId) {
		Iterator<PermissionAssnModel> it = getCache().iterator();
		while (it.hasNext()) {
			PermissionAssnModel model = it.next();
			if (model.getAssignmentId().equals(userId) && model.getAssignmentType().equals("user"))
				removeModel(model.getId());
		}
	}

	/**
	 * This method and the three list-by-permission methods below differ only in the assignment
	 * type they keep. Each returns a read-only list in cache iteration order.
	 */
	public static List<PermissionAssnModel> getRolePermissionAssnList(String permissionId) {
		List<PermissionAssnModel> list = new ArrayList<>();
		Iterator<PermissionAssnModel> it = getCache().iterator();
		while (it.hasNext()) {
			PermissionAssnModel model = it.next();
			if (model.getPermissionId().equals(permissionId) && model.getAssignmentType().equals("role")) {
				list.add(model);
			}
		}
		return Collections.unmodifiableList(list);
	}

	/**
	 * Returns the first role record matching both ids in iteration order, or null when there is
	 * none. The user and dept variants below work the same way.
	 */
	public static PermissionAssnModel getRolePermissionAssnModel(String roleId, String permissionId) {
		Iterator<PermissionAssnModel> it = getCache().iterator();
		while (it.hasNext()) {
			PermissionAssnModel model = it.next();
			if (model.getPermissionId().equals(permissionId) && model.getAssignmentId().equals(roleId) && model.getAssignmentType().equals("role")) {
				return model;
			}
		}
		return null;
	}

	public static PermissionAssnModel getUserPermissionAssnModel(String userId, String permissionId) {
		Iterator<PermissionAssnModel> it = getCache().iterator();
		while (it.hasNext()) {
			PermissionAssnModel model = it.next();
			if (model.getPermissionId().equals(permissionId) && model.getAssignmentId().equals(userId) && model.getAssignmentType().equals("user")) {
				return model;
			}
		}
		return null;
	}

	public static PermissionAssnModel getDeptPermissionAssnModel(String deptId, String permissionId) {
		Iterator<PermissionAssnModel> it = getCache().iterator();
		while (it.hasNext()) {
			PermissionAssnModel model = it.next();
			if (model.getPermissionId().equals(permissionId) && model.getAssignmentId().equals(deptId) && model.getAssignmentType().equals("dept")) {
				return model;
			}
		}
		return null;
	}

	public static List<PermissionAssnModel> getUserPermissionAssnList(String permissionId) {
		List<PermissionAssnModel> list = new ArrayList<>();
		Iterator<PermissionAssnModel> it = getCache().iterator();
		while (it.hasNext()) {
			PermissionAssnModel model = it.next();
			if (model.getPermissionId().equals(permissionId) && model.getAssignmentType().equals("user")) {
				list.add(model);
			}
		}
		return Collections.unmodifiableList(list);
	}

	public static List<PermissionAssnModel> getDeptPermissionAssnList(String permissionId) {
		List<PermissionAssnModel> list = new ArrayList<>();
		Iterator<PermissionAssnModel> it = getCache().iterator();
		while (it.hasNext()) {
			PermissionAssnModel model = it.next();
			if (model.getPermissionId().equals(permissionId) && model.getAssignmentType().equals("dept")) {
				list.add(model);
			}
		}
		return Collections.unmodifiableList(list);
	}

	public static List<PermissionAssnModel> getOrgrolePermissionAssnList(String permissionId) {
		List<PermissionAssnModel> list = new ArrayList<>();
		Iterator<PermissionAssnModel> it = getCache().iterator();
		while (it.hasNext()) {
			PermissionAssnModel model = it.next();
			if (model.getPermissionId().equals(permissionId) && model.getAssignmentType().equals("orgrole")) {
				list.add(model);
			}
		}
		return Collections.unmodifiableList(list);
	}

	/**
	 * Returns true at the first record of any type that refers to the permission; an empty cache
	 * gives false.
	 */
	public static boolean existAssn(String permissionId) {
		Iterator<PermissionAssnModel> it = getCache().iterator();
		while (it.hasNext()) {
			PermissionAssnModel model = it.next();
			if (model.getPermissionId().equals(permissionId))
				return true;
		}
		return false;
	}

	/**
	 * Each record is added at most once because the inner loop breaks on the first matching id:
	 * with ids [p1, p1], a p1 record appears once. The work grows with records times ids, and
	 * unlike the other lookups this one returns a modifiable list.
	 */
	public static List<PermissionAssnModel> getListByPermission(Collection<String> permissionIds) {
		List<PermissionAssnModel> list = new ArrayList<>();
		Iterator<PermissionAssnModel> it = getCache().iterator();
		while (it.hasNext()) {
			PermissionAssnModel model = it.next();
			for (String permissionId : permissionIds) {
				if (model.getPermissionId().equals(permissionId)) {
					list.add(model);
					break;
				}
			}
		}
		return list;
	}
	
	/**
	 * i always equals the list size, so add(i++, model) appends and keeps cache iteration order.
	 */
	public static List<PermissionAssnModel> getUserPermissionAssnListByUID(String userId) {
		List<PermissionAssnModel> list = new ArrayList<>();
		Iterator<PermissionAssnModel> it = getCache().iterator();
		int i = 0;
		while (it.hasNext()) {
			PermissionAssnModel model = it.next();
			if (model.getAssignmentId().equals(userId) && model.getAssignmentType().equals("user")) {
				list.add(i++, model);
			}
		}
		return Collections.unmodifiableList(list);
	}
	
	/**
	 * An unknown deptId returns the shared empty list before any scan is made.
	 */
	public static List<PermissionAssnModel> getDeptPermissionAssnListByDeptId(String deptId) {
		DepartmentModel dp = DepartmentCache.getModel(deptId);
		if(dp == null)return Collections.EMPTY_LIST;
		List<PermissionAssnModel> list = new ArrayList<>();
		Iterator<PermissionAssnModel> it = getCache().iterator();
		int i = 0;
		while (it.hasNext()) {
			// Both the path and the candidate id are wrapped in slashes so that only whole
			// segments match. For a path "a/b/c", "/a/b/c/" contains "/b/" and the b record is
			// kept, while an id "bc" looks for "/bc/" and is skipped.
			PermissionAssnModel model = it.next();
			// assignments on the department itself or on any department in its path
			if (model.getAssignmentType().equals("dept")&& (model.getAssignmentId().equals(deptId) || (String.valueOf('/') +dp.getPathIdOfCache()+'/')
					.contains(String.valueOf('/') +model.getAssignmentId()+'/'))) {
					list.add(i++, model);
			}
		}
		return Collections.unmodifiableList(list);
	}
	
	@Override
	public void load() {
		 String pmpt = "Cache加载权限组分配实例";
		List<PermissionAssnModel> permissionAssns = PermissionDaoFactory.createPermissionAssn().getList();
		if (permissionAssns != null) {
			Iterator<PermissionAssnModel> assnsIt = permissionAssns.iterator();
			while (assnsIt.hasNext()) {
				PermissionAssnModel model = assnsIt.next();
				getCache().put(model.getId(), model, false);
			}
		}
		pmpt += " [" + (permissionAssns == null ? 0 : permissionAssns.size()) + "个][成功]";
		ConsolePrinter.info(pmpt);
	}
	
		
	public static PermissionAssnCache getCache() {
		return CacheManager.getCache(PermissionAssnCache.class);
	}
}
