/*
 * Answers permission questions for users, roles and org roles, and maintains the permission tables
 * behind them. Writes go through the PermissionDaoFactory DAOs. Reads come from
 * PermissionAssnCache, which records who holds a permission, and PermissionListCache, which
 * records the resources a permission covers; these are joined with the user, department and
 * user-mapping caches. Most checks walk a user's grants in a fixed order, test each granted
 * permission's resource list for the target, and return true on the first hit, some falling back
 * to AccessControlAPI. The BO model checks run the other way: a matching grant can deny, and
 * access is allowed by default.
 */
package com.evvalio.bpms.commons.security.basic;

import com.evvalio.bpms.commons.security.ac.AccessControlAPI;
import com.evvalio.bpms.commons.security.ac.model.AccessControlModel;
import com.evvalio.bpms.commons.security.ac.model.NavFunctionACCM;
import com.evvalio.bpms.commons.security.ac.model.ProcessStartACCM;
import com.evvalio.bpms.commons.security.basic.cache.PermissionAssnCache;
import com.evvalio.bpms.commons.security.basic.cache.PermissionListCache;
import com.evvalio.bpms.commons.security.basic.dao.PermissionDaoFactory;
import com.evvalio.bpms.commons.security.basic.model.PermissionAssnModel;
import com.evvalio.bpms.commons.security.basic.model.PermissionListModel;
import com.evvalio.bpms.commons.security.basic.model.PermissionModel;
import com.evvalio.bpms.commons.security.basic.util.PermUtil;
import com.evvalio.bpms.commons.security.high.HighSecurity;
import com.evvalio.bpms.org.cache.DepartmentCache;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.cache.UserMapCache;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.TeamMemberModel;
import com.evvalio.bpms.org.model.UserMapModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSException;
import com.evvalio.exception.AWSIllegalArgumentException;
import com.evvalio.sdk.local.SDK;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stateless facade reached through getInstance; every method reads or writes shared caches and
 * DAOs rather than fields of its own.
 */
public class PermAPIManager {
	/**
	 * The single instance, created lazily on the first getInstance call.
	 */
	private static PermAPIManager _permAPIManager = null;

	private PermAPIManager() {

	}

	/**
	 * 获取实例对象
	 */
	public static PermAPIManager getInstance() {
		// The first call creates the instance, and later calls return that same object.
		if (_permAPIManager == null) {
			_permAPIManager = new PermAPIManager();
		}
		return _permAPIManager;
	}

	/**
	 * 创建一个权限
	 * 
	 * @param name
	 * @param desc
	 * @param categoryName
	 */
	final public String createPermission(String name,
			String desc, String categoryName) {
		// The model is filled from the arguments, then inserted; the id returned is whatever the
		// model holds after the insert.
		PermissionModel model = new PermissionModel();
		model.setPermissionName(name);
		model.setPermissionDesc(desc);
		model.setCategoryName(categoryName);
		PermissionDaoFactory.createPermission().insert(model);
		return model.getId();
	}

	/**
	 * 为权限添加一个资源
	 * 
	 * @param permissionId
	 * @param resourceType
	 * @param resourceId
	 */
	final public String createPermissionList(String permissionId,
			String resourceType, String resourceId) {
		PermissionListModel model = new PermissionListModel();
		model.setPermissionId(permissionId);
		model.setResourceId(resourceId);
		model.setResourceType(resourceType);
		// Every resource row created here gets access mode "0"; no caller-supplied mode is taken.
		model.setAccessMode("0");
		PermissionDaoFactory.createPermissionList().insert(model);
		return model.getId();
	}

	/**
	 * 将一种权限赋予一个角色或用户
	 * 
	 * @param assignmentType
	 * @param assignmentId
	 * @param permissionId
	 */
	final public String createPermissionAssn(String assignmentType,
			String assignmentId, String permissionId) {
		PermissionAssnModel model = new PermissionAssnModel();
		model.setAssignmentType(assignmentType);
		model.setAssignmentId(assignmentId);
		model.setPermissionId(permissionId);
		PermissionDaoFactory.createPermissionAssn().insert(model);
		return model.getId();
	}

	/**
	 * 根据权限编号从权限表中删除掉这个权限
	 * 
	 * @param permissionId
	 */
	final public void removePermission(String permissionId) {
		PermissionDaoFactory.createPermission().delete(permissionId);
	}

	/**
	 * Deletes a single resource row by its own id, whereas removePermissionListByPerm below clears
	 * every row of one permission.
	 */
	final public void removePermissionList(String permissionListId) {
		PermissionDaoFactory.createPermissionList().delete(permissionListId);
	}

	final public void removePermissionListByPerm(String permissionId) {
		PermissionDaoFactory.createPermissionList().removeByPermissionId(
				permissionId);
	}

	/**
	 * 根据权限编号从权限关系表中删除掉对应这个权限的关系数据
	 * 
	 * @param permissionId
	 */
	final public void removePermissionAssnByPerm(String permissionId) {
		PermissionDaoFactory.createPermissionAssn().removeByPermissionId(
				permissionId);
	}

	/**
	 * 根据角色编号从权限关系表中删除掉对应这个角色的关系数据
	 * 
	 * @param roleId
	 */
	final public void removePermissionAssnByRole(String roleId) {
		PermissionDaoFactory.createPermissionAssn().removeByRoleId(roleId);
	}

	/**
	 * 根据用户编号从权限关系表中删除掉对应这个用户的关系数据
	 * 
	 * @param userId
	 */
	final public void removePermissionAssnByUser(String userId) {
		PermissionDaoFactory.createPermissionAssn().removeByUserId(userId);
	}

	/**
	 * 是否有权限访问该左侧栏目
	 * 
	 * @param uid
	 *            用户
	 * @param resourceId
	 *            导览菜单模型名称
	 */
	final public boolean havingModelPermission(String uid, String resourceId) {
		// The single-check form uses a fresh Query1Model, so no lookups are shared between calls;
		// batch callers should pass one Query1Model to reuse its cached assignment lists.
		boolean acc = false;
		Query1Model q1Model = new Query1Model();
		acc = havingModelPermission(uid, resourceId, q1Model);
		return acc;
	}

	/**
	 * 是否有权限访问该左侧栏目
	 * 
	 * @param uid
	 *            用户
	 * @param resourceId
	 *            导览菜单模型名称
	 * @param list
	 *            进行批量判定的临时缓存器
	 */
	final public boolean havingModelPermission(String uid, String resourceId,
			Query1Model list) {
		// An unknown uid is refused before any high-security or permission lookup is made.
		UserModel currentUserModel = UserCache.getModel(uid);
		if (currentUserModel == null) {
			return false;
		}

		// 高安全模式下的三方菜单由高安全模块判定
		if (HighSecurity.isON()) {
			// With high security on, a menu that HighSecurity classes as third-party is decided by
			// it alone, and the permission tables and access-control lists are never consulted for
			// it.
			if (HighSecurity.is3pMenu(resourceId)) {
				return HighSecurity.checkBPMMenuAccess(uid, resourceId);
			}

		}

		return havingPermission(uid, resourceId, list);
	}

	/**
	 * 判断用户是否有访问该左侧栏目的权限
	 * 
	 * @param uid
	 *            用户
	 * @param resourceId
	 *            导览菜单模型名称
	 * @param q1Model
	 *            缓存器
	 * @return boolean
	 */
	final private boolean havingPermission(String uid, String resourceId,
			Query1Model q1Model) {
		// Only reached through havingModelPermission, which has already rejected unknown users;
		// the model is fetched again here for its department, role and org-role data.
		UserModel currentUserModel = UserCache.getModel(uid);
		if (currentUserModel == null) {
			return false;
		}
		// 首先判断用户本身的权限
		List<PermissionAssnModel> ulist = q1Model.getUserPermissionAssnListByUID(uid);
		for (int i = 0, size = ulist.size(); i < size; i++) {
			PermissionAssnModel userPermissionAssnModel = ulist.get(i);
			if (isPermissionHasResource(userPermissionAssnModel.getPermissionId(), resourceId)) {
				return true;
			}
		}
		// 然后判断用户本部门权限
		List<PermissionAssnModel> dlist = q1Model.getDeptPermissionAssnListByDeptId(currentUserModel.getDepartmentId());
		for (int i = 0, size = dlist.size(); i < size; i++) {
			PermissionAssnModel deptUserSecurityModel = dlist.get(i);
			if (isPermissionHasResource(deptUserSecurityModel.getPermissionId(), resourceId)) {
				return true;
			}
		}
		// 再判断用户的主角色权限
		List<PermissionAssnModel> rlist = q1Model.getRolePermissionAssnListByRoleId(currentUserModel.getRoleId());
		for (int i = 0, size = rlist.size(); i < size; i++) {
			PermissionAssnModel userSecurityModel = rlist.get(i);
			if (isPermissionHasResource(userSecurityModel.getPermissionId(), resourceId)) {
				return true;
			}
		}
		// 最后判断用户的从角色权限
		List<UserMapModel> mlist = UserMapCache.getMapListOfUser(uid);
		for (int i = 0, size = mlist.size(); i < size; i++) {
			UserMapModel m = mlist.get(i);
			// 从机构角色
			rlist = q1Model.getRolePermissionAssnListByRoleId(m.getRoleId());
			for (int j = 0; j < rlist.size(); j++) {
				PermissionAssnModel e = rlist.get(j);
				if (isPermissionHasResource(e.getPermissionId(), resourceId)) {
					return true;
				}
			}
			// 从机构部门
			dlist = q1Model.getDeptPermissionAssnListByDeptId(m.getDepartmentId());
			for (int j = 0; j < dlist.size(); j++) {
				PermissionAssnModel deptUserSecurityModel = dlist.get(j);
				if (isPermissionHasResource(deptUserSecurityModel.getPermissionId(), resourceId)) {
					return true;
				}
			}
		}

		// 判断是否被授予虚拟角色的权限
		List<PermissionAssnModel> orolelist = q1Model.getOrgrolePermissionAssnList(currentUserModel);
		for (PermissionAssnModel per : orolelist) {
			if (isPermissionHasResource(per.getPermissionId(), resourceId)) {
				return true;
			}
		}

		// The fallback asks AccessControlAPI for VISIT access on the navigation-function resource,
		// using the AC list that Query1Model supplies for this resource; its answer is returned as
		// is.
		boolean isAc = AccessControlAPI
				.getInstance()
				.havingPermission(
						uid,
						q1Model.getACList(NavFunctionACCM.resourceType,
								resourceId).iterator(),
						NavFunctionACCM.VISIT.getType());
		return isAc;
	}

	/**
	 * 判断移动应用是否在权限列表中
	 * 
	 * @param permissionId
	 * @param resourceId
	 * @return boolean
	 */
	final public boolean isAccessMobileAppPermission(String permissionId, String resourceId) {
		// 检查所有的移动应用是否存在
		List<PermissionListModel> list = PermissionListCache.getMobileAppUnit(permissionId);
		for (int ii = 0, size = list.size(); ii < size; ii++) {
			PermissionListModel e = list.get(ii);
			if (e.getResourceId().equals(resourceId)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 判断资源是否在权限列表中
	 * 
	 * @param permissionId
	 * @param resourceId
	 * @return boolean
	 */
	final public boolean isAccessMobilePolicyPermission(String permissionId, String resourceId) {
		// 检查所有的移动应用策略是否存在
		List<PermissionListModel> list = PermissionListCache.getMobilePolicyUnit(permissionId);
		for (int ii = 0, size = list.size(); ii < size; ii++) {
			PermissionListModel e = list.get(ii);
			if (e.getResourceId().equals(resourceId)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 判断资源是否在该权限列表中
	 * 
	 * @param permissionId
	 *            权限
	 * @param resourceId
	 *            资源
	 */
	final private boolean isPermissionHasResource(String permissionId,
			String resourceId) {
		// Matches on resource id alone, across every resource row of the permission whatever its
		// type; isPermissionHasResourceByType adds the type test.
		Iterator<PermissionListModel> list = PermissionListCache.getListOfPermission(permissionId);
		while (list.hasNext()) {
			PermissionListModel e = list.next();
			if (e.getResourceId().equals(resourceId)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 判断资源是否在该权限列表中
	 * 
	 * @param permissionId
	 *            权限
	 * @param resourceId
	 *            资源
	 */
	final public boolean isAccessMenuPermission(String permissionId,
			String resourceId) {
		// 检查所有的左侧栏目模型是否存在
		List<PermissionListModel> list = PermissionListCache.getAWFModelUnit(permissionId);
		for (int ii = 0; ii < list.size(); ii++) {
			PermissionListModel e = list.get(ii);
			if (e.getResourceId().equals(resourceId)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 判断用户是否有访问该文件桌面的访问权限
	 * 
	 * @param uid
	 * @param resourceId
	 * @return boolean
	 */
	final public boolean havingDocumentLayerPermission(String uid,
			String resourceId) {
		// Checks direct user grants, then the main role, then secondary roles only; department,
		// org-role and access-control grants are not considered here. uid must name a cached user,
		// because the role lookup reads the model without a null check.
		List<PermissionAssnModel> list = PermissionAssnCache.getUserPermissionAssnListByUID(uid);
		for (int i = 0, size = list.size(); i < size; i++) {
			PermissionAssnModel userSecurityModel = list.get(i);
			if (isAccessDocumentLayerPermission(
					userSecurityModel.getPermissionId(), resourceId)) {
				return true;
			}
		}
		// 角色权限
		UserModel currentUserModel = UserCache.getModel(uid);
		List<PermissionAssnModel> rlist = PermissionAssnCache.getRolePermissionAssnListByRoleId(currentUserModel.getRoleId());
		for (int i = 0, size = rlist.size(); i < size; i++) {
			PermissionAssnModel assn = rlist.get(i);
			if (isAccessDocumentLayerPermission(assn.getPermissionId(), resourceId)) {
				return true;
			}
		}
		// Secondary mappings contribute only their roles in this check, not their departments.
		List<UserMapModel> roles = UserMapCache.getMapListOfUser(uid);
		for (int i = 0; i < roles.size(); i++) {
			UserMapModel m = roles.get(i);
			// 从机构角色
			rlist = PermissionAssnCache.getRolePermissionAssnListByRoleId(m.getRoleId());
			for (int j = 0; j < rlist.size(); j++) {
				PermissionAssnModel assn = rlist.get(j);
				if (isAccessDocumentLayerPermission(assn.getPermissionId(), resourceId)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 判断资源是否为允许
	 * 
	 * @param permissionId
	 * @param resourceId
	 * @return boolean
	 */
	final public boolean isAccessDocumentLayerPermission(String permissionId,
			String resourceId) {
		// 检查所有的文件桌面是否存在
		List<PermissionListModel> list = PermissionListCache.getAWFDocumentLayerUnit(permissionId);
		// Only file-desktop rows of the permission are scanned, with an exact string match on the
		// resource id.
		for (int ii = 0, size = list.size(); ii < size; ii++) {
			PermissionListModel e = list.get(ii);
			if (e.getResourceId().equals(resourceId)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 判断用户是否有访问该功能角色的权限
	 * 
	 * @param uid
	 * @param resourceId
	 * @return boolean
	 */
	final public boolean havingFunctionRolePermission(String uid, String resourceId) {
		// Uses the same grant order as havingDocumentLayerPermission (user, main role, secondary
		// roles), but tests function-role resources; uid must name a cached user.
		List<PermissionAssnModel> list = PermissionAssnCache.getUserPermissionAssnListByUID(uid);
		for (int i = 0, size = list.size(); i < size; i++) {
			PermissionAssnModel userSecurityModel = list.get(i);
			if (isAccessFunctionRolePermission(
					userSecurityModel.getPermissionId(), resourceId)) {
				return true;
			}
		}
		// 角色权限
		UserModel currentUserModel = UserCache.getModel(uid);
		List<PermissionAssnModel> rlist = PermissionAssnCache.getRolePermissionAssnListByRoleId(currentUserModel.getRoleId());
		for (int i = 0, size = rlist.size(); i < size; i++) {
			PermissionAssnModel assn = rlist.get(i);
			if (isAccessFunctionRolePermission(assn.getPermissionId(), resourceId)) {
				return true;
			}
		}
		List<UserMapModel> roles = UserMapCache.getMapListOfUser(uid);
		for (int i = 0, size = roles.size(); i < size; i++) {
			UserMapModel m = roles.get(i);
			// 从机构角色
			rlist = PermissionAssnCache.getRolePermissionAssnListByRoleId(m.getRoleId());
			for (int j = 0; j < rlist.size(); j++) {
				PermissionAssnModel assn = rlist.get(j);
				if (isAccessFunctionRolePermission(assn.getPermissionId(), resourceId)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 判断资源是否为允许
	 * 
	 * @param permissionId
	 * @param resourceId
	 * @return boolean
	 */
	final private boolean isAccessFunctionRolePermission(String permissionId,
			String resourceId) {
		// 检查所有的功能角色是否存在
		List<PermissionListModel> list = PermissionListCache.getAWFRoleUnit(permissionId);
		for (int ii = 0; ii < list.size(); ii++) {
			PermissionListModel e = list.get(ii);
			// Null rows and rows without a resource id are skipped here, so a malformed
			// function-role row cannot abort the scan.
			if (e != null && e.getResourceId() != null) {
				if (e.getResourceId().equals(resourceId)) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * 判断用户是否拥有指定权限
	 * @param uid      用户ID和uniqueId均可
	 * @param permissionId 权限ID
	 */
	final public boolean havingUserInPermission(String uid, String permissionId) {
		// 兼容用户uniqueId
		UserModel um = UserCache.getModel(uid);
		// uid is tried first as a login id and then as a unique id. Once resolved, uid is
		// rewritten to the login id so that "user" assignments compare against it; an id matching
		// neither lookup throws instead of returning false.
		if( um == null ) {
			um = UserCache.getModelOfUniqueId(uid);
			if( um ==null ) {
				throw new AWSIllegalArgumentException("uid:"+uid+"不是合法的系统账户"); 
			}
			uid = um.getUID();
		}
		
		DepartmentModel dept = null;
		// Every assignment of this one permission is fetched once and matched by assignment type.
		// Types other than role, user, dept and orgrole are ignored, and the loop stops at the
		// first match.
		List<PermissionAssnModel> assns = PermissionAssnCache.getListByPermission(Collections.singletonList(permissionId));
		Set<String> roleMaps=null;
		for( PermissionAssnModel assn : assns ) {
			if( "role".equals(assn.getAssignmentType())){
				if( um.getRoleId().equals(assn.getAssignmentId())){
					return true;
				}else{
					//从角色
					if(roleMaps==null){
						roleMaps=new HashSet<String>();
						roleMaps.add(um.getRoleId());
						//从角色
						List<UserMapModel> mapRoles = UserMapCache
								.getMapListOfUser(um.getUID());
						for (UserMapModel map : mapRoles) {
							roleMaps.add(map.getRoleId());
						}
					}
					if(roleMaps.contains(assn.getAssignmentId())){
						return true;
					}
				}
			}else if( "user".equals(assn.getAssignmentType())) {
				if( uid.equals(assn.getAssignmentId())) {
					return true;
				}
			}else if( "dept".equals(assn.getAssignmentType())){
				// The main department is re-read for each dept assignment. If it is missing from
				// the cache the assignment is skipped entirely, so secondary departments are not
				// tried for it either.
				final UserModel model = UserCache.getModel(uid);
				dept = DepartmentCache.getModel(model.getDepartmentId());
				if( dept == null ) {
					continue;
				}
				if( assn.getAssignmentId().equals(dept.getId()) ) {
					return true;
				}else{
					//从部门
					List<UserMapModel> mapRoles = UserMapCache
							.getMapListOfUser(um.getUID());
					for (UserMapModel map : mapRoles) {
						if(assn.getAssignmentId().equals(map.getDepartmentId())){
							return true; 
						}
					}
				}
			}else if( "orgrole".equals(assn.getAssignmentType())) {
				// Reuses the department already loaded by a dept branch when there is one, and
				// otherwise loads the main department; PermUtil.userIsOrgrole decides the match
				// using it.
				if( dept == null ) {
					dept = DepartmentCache.getModel(um.getDepartmentId());
				}
				if( PermUtil.userIsOrgrole(um, assn.getAssignmentId(), dept) ) {
					return true;
				}
			}
		}
		
		return false;
	}

	/**
	 * 判断该权限列表中是否含有此角色编号的权限
	 * 
	 * @param roleId
	 * @param permissionId
	 */
	final public boolean havingRoleInPermissionAssnList(String roleId,
			String permissionId) {

		// The role-filtered list is checked again on both permission id and assignment id, so only
		// an exact role-to-permission assignment returns true.
		List<PermissionAssnModel> list = PermissionAssnCache.getRolePermissionAssnListByRoleId(roleId);
		for (int i = 0, size = list.size(); i < size; i++) {
			PermissionAssnModel model = list.get(i);
			if (model.getPermissionId().equals(permissionId)
					&& model.getAssignmentId().equals(roleId)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 判断流程表单是否在权限列表中
	 * 
	 * @param processDefId
	 * @param permissionId
	 * @return boolean
	 */
	final public boolean havingPorcessInPermissionList(String processDefId, String permissionId) {
		// 检查所有的流程表单是否存在
		List<PermissionListModel> list = PermissionListCache.getProcessPermissionList(permissionId);
		for (int i = 0; i < list.size(); i++) {
			PermissionListModel e = list.get(i);
			if (e.getPermissionId().equals(permissionId)
					&& e.getResourceId().equals(processDefId)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 判断用户是否有发起该流程的权限
	 * 
	 * @param userId
	 * @param processDefVersionId
	 */
	final public boolean checkProcessStartOfUser(final String userId,
			String processDefVersionId) {
		boolean isAc;
		// A null list means no permission rows reference this process version, and the decision
		// goes straight to the access-control list. Otherwise any listed permission the user holds
		// grants start rights; if none does, the same access-control check still runs.
		List<PermissionListModel> list = PermissionListCache.getProcessPermissionAssnListByProcessDefId(processDefVersionId);
		if (list != null) {
			for (PermissionListModel permissionListModel : list) {
				if (havingUserInPermission(userId, permissionListModel.getPermissionId())) {
					return true;
				}
			}
		} else {
			isAc = AccessControlAPI.getInstance().havingPermission(
					userId,
					ProcessStartACCM.resourceType,
					processDefVersionId,
					ProcessStartACCM.VISIT.getType());
			return isAc;
		}

		// Reached when the permission rows exist but none is held by the user, so the
		// access-control list has the last word.
		isAc = AccessControlAPI.getInstance().havingPermission(
				userId,
				ProcessStartACCM.resourceType,
				processDefVersionId,
				ProcessStartACCM.VISIT.getType());
		return isAc;
	}

	/**
	 * 判断角色是否有发起该流程的权限
	 * 
	 * @param roleId
	 * @param processDefId
	 */
	final public boolean checkProcessStartOfRole(String roleId,
			String processDefId) {
		// Only direct role-to-permission assignments count here: secondary mappings, org roles and
		// access-control lists are not consulted, and a null list yields false.
		List<PermissionListModel> list = PermissionListCache.getProcessPermissionAssnListByProcessDefId(processDefId);
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				PermissionListModel permissionListModel = list.get(i);
				if (havingRoleInPermissionAssnList(roleId, permissionListModel.getPermissionId())) {
					return true;
				}
			}
		} else {
			return false;
		}
		return false;
	}

	/**
	 * True when the process may be started in the post of the role in the department: one of the
	 * process's permissions is granted to an org role ("orgId|orgType|roleId") of this role whose
	 * company ("c") holds the department or whose department ("d") is the department or above it.
	 */
	final public boolean checkProcessStartOfOrgRole(String departmentId, String roleId, String processDefId) {
		List<PermissionListModel> list = PermissionListCache.getProcessPermissionAssnListByProcessDefId(processDefId);
		// Both the process's permission rows and the department must exist, or the start is
		// refused.
		DepartmentModel department = DepartmentCache.getModel(departmentId);
		if (list == null || department == null) {
			return false;
		}
		// Only the org-role assignments of this role are loaded; each is then paired with every
		// permission of the process, and pairs whose permission ids differ are skipped.
		List<PermissionAssnModel> orgroles = PermissionAssnCache.getOrgrolePermissionAssnListByRole(roleId);
		for (PermissionListModel permissionListModel : list) {
			for (PermissionAssnModel assn : orgroles) {
				if (!assn.getPermissionId().equals(permissionListModel.getPermissionId())) {
					continue;
				}
				// The assignment id is split on "|"; for example "D7|d|R1" gives org[0] = "D7" as
				// the org unit id and org[1] = "d" as its kind.
				String[] org = assn.getAssignmentId().split("\\|");
				if ("c".equals(org[1]) && department.getCompanyId().equals(org[0])) {
					return true;
				}
				if ("d".equals(org[1])) {
					// For a "d" assignment the assigned department must exist in the cache; its
					// isAncestor test then decides whether the target department falls under it.
					DepartmentModel assigned = DepartmentCache.getModel(org[0]);
					if (assigned != null && assigned.isAncestor(department)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * 根据导览菜单模型名称获取用户列表
	 * 
	 * @param navId
	 */
	public List<UserModel> getUserListByNavMenu(String navId) {
		List<UserModel> vctUserList = new ArrayList<UserModel>();
		// All cached users are visited in ascending order index, so the returned list keeps that
		// order.
		Iterator<UserModel> htUserList = UserCache.getCache().iteratorSorted(
				new Comparator<UserModel>() {
					@Override
					public int compare(UserModel o1, UserModel o2) {
						return o1.getOrderIndex() - o2.getOrderIndex();
					}
				});
		while (htUserList.hasNext()) {
			UserModel userModel = htUserList.next();
			// Closed users are skipped without any permission check.
			if (userModel.isClosed()) {
				// 忽略
			} else {
				String uid = userModel.getUID();
				// Each user is checked through the single-user form, which builds a fresh
				// Query1Model every time, so no lookups are shared across users.
				if (havingModelPermission(uid, navId)) {
					vctUserList.add(userModel);
				}
			}
		}
		return vctUserList;
	}

	/**
	 * 根据Ac权限列表获取用户列表
	 * 
	 * @param resourceId
	 * @param resourceType
	 */
	public List<UserModel> getUserListByAC(String resourceId,
			String resourceType) {
		// -1 is the sentinel for all access modes.
		return getUserListByAC(resourceId, resourceType, -1);
	}

	/**
	 * 根据Ac权限列表获取用户列表
	 * 
	 * @param resourceId
	 * @param resourceType
	 * @param acAccessMode
	 *            权限访问方式，-1 表示全部
	 */
	public List<UserModel> getUserListByAC(String resourceId, String resourceType, int acAccessMode) {
		// Users are gathered in a set, so someone reached through several assignments is added
		// once; the returned list has no defined order.
		Set<UserModel> hpSet = new HashSet<UserModel>();
		// 获取AC权限列表
		List<AccessControlModel> accessControlModels = SDK.getPermAPI().getACListByResource(resourceType, resourceId);
		for (AccessControlModel accessControlModel : accessControlModels) {
			// With a specific mode, only access-control rows whose _accessModel equals it are
			// expanded.
			if (acAccessMode != -1 && acAccessMode != accessControlModel._accessModel) {
				continue;
			}
			if ("department".equals(accessControlModel._assignmentType)) {
				String departmentId = accessControlModel._assignmentId;
				List<UserModel> userModels = SDK.getORGAPI().getAllUsersByDepartment(departmentId);
				hpSet.addAll(userModels);
			} else if ("company".equals(accessControlModel._assignmentType)) {
				String companyId = accessControlModel._assignmentId;
				// A company grant expands to the users of its layer-1 departments, each fetched
				// through getAllUsersByDepartment.
				List<DepartmentModel> departmentModels = DepartmentCache.getDepartmentListOfLayer(1, companyId);
				for (DepartmentModel departmentModel : departmentModels) {
					List<UserModel> userModels = SDK.getORGAPI().getAllUsersByDepartment(departmentModel.getId());
					hpSet.addAll(userModels);
				}
			} else if ("role".equals(accessControlModel._assignmentType)) {
				String roleId = accessControlModel._assignmentId;
				List<UserModel> userModels = SDK.getORGAPI().getUsersByRoleWithMap(roleId);
				hpSet.addAll(userModels);
			} else if ("team".equals(accessControlModel._assignmentType)) {
				String teamId = accessControlModel._assignmentId;
				Iterator<TeamMemberModel> teamMemberModels = SDK.getORGAPI().getTeamMembers(teamId);
				while (teamMemberModels.hasNext()) {
					TeamMemberModel teamMemberModel = teamMemberModels.next();
					// Team members and user grants are resolved through UserCache, which can yield
					// null for unknown ids; those nulls are removed before returning.
					hpSet.add(UserCache.getModel(teamMemberModel.getUserId()));
				}
			} else if ("user".equals(accessControlModel._assignmentType)) {
				hpSet.add(UserCache.getModel(accessControlModel._assignmentId));
			} else {
				// An unrecognized assignment type aborts the whole lookup instead of being
				// skipped.
				throw new AWSException("错误的ac权限类型：" + accessControlModel._assignmentType);
			}
		}
		hpSet.remove(null);
		return new ArrayList<UserModel>(hpSet);
	}

	/**
	 * 判断用户是否拥有指定BO模型的指定操作权限
	 * 
	 * @param userContext
	 * @param boModelId
	 *            BO模型编码
	 * @param permType
	 *            操作类型（C、R、U、D）
	 * @param bufferData
	 */
	final public boolean havingBoModelPermission(UserContext userContext, String boModelId, String permType, com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance processInst,
			com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance taskInst, Map<String, List<PermissionListModel>> bufferData) {

		// The caller's id may be a login id or a unique id. If it matches neither, um stays null
		// and the call fails, so the context must carry a known user.
		String uid = userContext.getUID();
		// 兼容用户uniqueId
		UserModel um = UserCache.getModel(uid);
		if (um == null) {
			um = UserCache.getModelOfUniqueId(uid);
			uid = um.getUID();
		}
		// The resource key is the model id and operation joined by "|"; for example model M1 and
		// type R give "M1|R". bufferData is handed to the cache for reuse across calls.
		List<PermissionListModel> plist = PermissionListCache.getPermissionsListByResourceId(boModelId + "|" + permType, bufferData);
		// Access defaults to true; only a permission the user holds can deny it, through its ext1
		// value. A literal "true" denies at once, "false" is skipped, and a value containing "@"
		// is run as an at-script whose lowercased "true" denies.
		for (PermissionListModel permission : plist) {
			if (havingUserInPermission(uid, permission.getPermissionId())) {
				String pext = permission.getExt1();
				// This first switch is case-sensitive, so ext1 "TRUE" matches neither case and,
				// having no "@", is skipped rather than denying.
				switch (pext == null ? "" : pext) {
				case "true":
					return false;
				case "false":
					continue;
				}
				// Values that are not the two literals and contain no "@" are treated as no
				// restriction.
				if (UtilString.isEmpty(pext) || pext.indexOf("@") <= -1) {
					continue;
				}

				String pextAt = SDK.getRuleAPI().executeAtScript(pext, userContext, processInst, taskInst, null);
				// The script result is lowercased before comparison, so "TRUE" from a script does
				// deny; a null result or any value other than "true" moves on to the next
				// permission.
				pextAt = pextAt != null ? pextAt.toLowerCase() : pextAt;
				if (pextAt == null) {
					continue;
				}
				switch (pextAt) {
				case "true":
					return false;
				case "false":
					continue;
				}

			}
		}

		return true;
	}

	/**
	 * 判断用户是否拥有指定BO模型元素的指定操作权限
	 * 
	 * @param userContext
	 * @param boItemId
	 *            BO模型元素ID（这里的boItemId为不带boModelId前缀的其他信息）<br>
	 *            例如：BPM/DHF/user01@Sheet0uuid9999@A1
	 * @param permType
	 *            操作类型（C、R、U、D）
	 * @param bufferData
	 */
	final public boolean havingBoItemModelPermission(UserContext userContext, String boItemId,
			String permType, com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance processInst,
			com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance taskInst, Map<String, List<PermissionListModel>> bufferData) {
		// Passing a null model id makes the full form use a like-search on the item key instead of
		// an exact key.
		return havingBoItemModelPermission(userContext, null, boItemId, permType, processInst, taskInst, bufferData);
	}

	/**
	 * 判断用户是否拥有指定BO模型元素的指定操作权限
	 * 
	 * @param userContext
	 * @param boModelId
	 *            BO模型编码
	 * @param boItemId
	 *            BO模型元素ID（这里的boItemId为不带boModelId前缀的其他信息）例如：BPM/DHF/user01@Sheet0uuid9999@A1
	 * @param permType
	 *            操作类型（C、R、U、D）
	 * @param bufferData
	 */
	final public boolean havingBoItemModelPermission(UserContext userContext, String boModelId, String boItemId,
			String permType, com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance processInst,
			com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance taskInst, Map<String, List<PermissionListModel>> bufferData) {

		String uid = userContext.getUID();
		// 兼容用户uniqueId
		UserModel um = UserCache.getModel(uid);
		if (um == null) {
			um = UserCache.getModelOfUniqueId(uid);
			uid = um.getUID();
		}
		List<PermissionListModel> plist = null;
		// With a model id the exact key is model|item|type, for example "M1|A1|U". Without one,
		// "item|type" is searched by likeness, so grants on that item under any model can apply.
		if (boModelId != null) {
			plist = PermissionListCache.getPermissionsListByResourceId(boModelId + "|" + boItemId + "|" + permType, bufferData);
		} else {
			plist = PermissionListCache.getPermissionsListLikeByResourceId(boItemId + "|" + permType, bufferData);
		}
		// Evaluates each grant exactly as havingBoModelPermission does: any held permission whose
		// ext1, or whose at-script result, reads "true" denies, and otherwise access is allowed.
		for (PermissionListModel permission : plist) {
			if (havingUserInPermission(uid, permission.getPermissionId())) {
				String pext = permission.getExt1();
				switch (pext == null ? "" : pext) {
				case "true":
					return false;
				case "false":
					continue;
				}
				if (UtilString.isEmpty(pext) || pext.indexOf("@") <= -1) {
					continue;
				}

				String pextAt = SDK.getRuleAPI().executeAtScript(pext, userContext, processInst, taskInst, null);
				pextAt = pextAt != null ? pextAt.toLowerCase() : pextAt;
				if (pextAt == null) {
					continue;
				}
				switch (pextAt) {
				case "true":
					return false;
				case "false":
					continue;
				}

			}
		}

		return true;
	}

	/**
	 * 判断用户是否拥有指定子流程模型的操作权限
	 * 
	 * @param uid
	 * @param resourceId
	 *            子流程ID
	 * @param resourceType
	 *            资源类型（C：创建权限，V：查看权限）
	 */
	final public boolean havingBPAProcessModelPermission(String uid, String resourceId, String resourceType) {

		// Follows the user, main department, main role and secondary-role order of
		// havingPermission, but reads the caches directly. It skips secondary departments, org
		// roles and access control, and needs both the resource id and the type to match.
		UserModel currentUserModel = UserCache.getModel(uid);
		if (currentUserModel == null) {
			return false;
		}
		// 首先判断用户本身的权限
		List<PermissionAssnModel> ulist = PermissionAssnCache.getUserPermissionAssnListByUID(uid);
		for (int i = 0, size = ulist.size(); i < size; i++) {
			PermissionAssnModel userPermissionAssnModel = ulist.get(i);
			if (isPermissionHasResourceByType(userPermissionAssnModel.getPermissionId(), resourceId, resourceType)) {
				return true;
			}
		}
		// 然后判断用户本部门权限
		List<PermissionAssnModel> dlist = PermissionAssnCache.getDeptPermissionAssnListByDeptId(currentUserModel.getDepartmentId());
		for (int i = 0, size = dlist.size(); i < size; i++) {
			PermissionAssnModel deptUserSecurityModel = dlist.get(i);
			if (isPermissionHasResourceByType(deptUserSecurityModel.getPermissionId(), resourceId, resourceType)) {
				return true;
			}
		}
		// 再判断用户的主角色权限
		List<PermissionAssnModel> rlist = PermissionAssnCache.getRolePermissionAssnListByRoleId(currentUserModel.getRoleId());
		for (int i = 0, size = rlist.size(); i < size; i++) {
			PermissionAssnModel userSecurityModel = rlist.get(i);
			if (isPermissionHasResourceByType(userSecurityModel.getPermissionId(), resourceId, resourceType)) {
				return true;
			}
		}
		// 最后判断用户的从角色权限
		List<UserMapModel> mlist = UserMapCache.getMapListOfUser(uid);
		for (int i = 0, size = mlist.size(); i < size; i++) {
			UserMapModel m = mlist.get(i);
			// 从机构角色
			rlist = PermissionAssnCache.getRolePermissionAssnListByRoleId(m.getRoleId());
			for (int j = 0; j < rlist.size(); j++) {
				PermissionAssnModel e = rlist.get(j);
				if (isPermissionHasResourceByType(e.getPermissionId(), resourceId, resourceType)) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * 判断用户是否拥有指定组织模型的操作权限
	 * 
	 * @param uid
	 * @param resourceId
	 *            组织模型ID
	 * @param resourceType
	 *            资源类型（V：查看权限）
	 */
	final public boolean havingBPAOrgModelPermission(String uid, String resourceId, String resourceType) {

		// Same grant order and matching as havingBPAProcessModelPermission, applied to org model
		// ids.
		UserModel currentUserModel = UserCache.getModel(uid);
		if (currentUserModel == null) {
			return false;
		}
		// 首先判断用户本身的权限
		List<PermissionAssnModel> ulist = PermissionAssnCache.getUserPermissionAssnListByUID(uid);
		for (int i = 0, size = ulist.size(); i < size; i++) {
			PermissionAssnModel userPermissionAssnModel = ulist.get(i);
			if (isPermissionHasResourceByType(userPermissionAssnModel.getPermissionId(), resourceId, resourceType)) {
				return true;
			}
		}
		// 然后判断用户本部门权限
		List<PermissionAssnModel> dlist = PermissionAssnCache.getDeptPermissionAssnListByDeptId(currentUserModel.getDepartmentId());
		for (int i = 0, size = dlist.size(); i < size; i++) {
			PermissionAssnModel deptUserSecurityModel = dlist.get(i);
			if (isPermissionHasResourceByType(deptUserSecurityModel.getPermissionId(), resourceId, resourceType)) {
				return true;
			}
		}
		// 再判断用户的主角色权限
		List<PermissionAssnModel> rlist = PermissionAssnCache.getRolePermissionAssnListByRoleId(currentUserModel.getRoleId());
		for (int i = 0, size = rlist.size(); i < size; i++) {
			PermissionAssnModel userSecurityModel = rlist.get(i);
			if (isPermissionHasResourceByType(userSecurityModel.getPermissionId(), resourceId, resourceType)) {
				return true;
			}
		}
		// 最后判断用户的从角色权限
		List<UserMapModel> mlist = UserMapCache.getMapListOfUser(uid);
		for (int i = 0, size = mlist.size(); i < size; i++) {
			UserMapModel m = mlist.get(i);
			// 从机构角色
			rlist = PermissionAssnCache.getRolePermissionAssnListByRoleId(m.getRoleId());
			for (int j = 0; j < rlist.size(); j++) {
				PermissionAssnModel e = rlist.get(j);
				if (isPermissionHasResourceByType(e.getPermissionId(), resourceId, resourceType)) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * 判断资源、资源类型是否在该权限列表中
	 * 
	 * @param permissionId
	 * @param resourceId
	 * @param resourceType
	 */
	final private boolean isPermissionHasResourceByType(String permissionId, String resourceId, String resourceType) {
		// A row counts only when both its resource id and its resource type equal the arguments;
		// for example a row for resource P1 with type V does not satisfy a C request on P1.
		Iterator<PermissionListModel> list = PermissionListCache.getListOfPermission(permissionId);
		while (list.hasNext()) {
			PermissionListModel e = list.next();
			if (e.getResourceId().equals(resourceId) && e.getResourceType().equals(resourceType)) {
				return true;
			}
		}
		return false;
	}
}
