/*
 * Keeps virtual user models keyed by their id in the cache instance that CacheManager registers
 * for this class, and every static helper reaches that instance through getCache. load fills the
 * cache from the DAO's map of models. The list queries scan all entries in ascending orderIndex
 * and filter by UID, role, department or the departments of a virtual company. The address queries
 * scan without sorting and return sets of UIDs. getUpUserModelOfRole climbs the department chain
 * through VDeptCache and resolves users through UserCache.
 */
package com.evvalio.bpms.org.cache;

import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.CacheManager;
import com.evvalio.bpms.org.dao.VOrgDaoFactory;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.org.model.VDeptModel;
import com.evvalio.bpms.org.model.VUnitModel;
import com.evvalio.bpms.org.model.VUserModel;
import com.evvalio.bpms.util.ConsolePrinter;
import com.evvalio.bpms.util.UtilString;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 虚拟用户Cache
 */
public class VUserCache extends Cache<String, VUserModel> {
	public VUserCache(CachePluginProfile configuration) {
		super(configuration);
	}
	// 对Cache中的数据进行排序
	 public  final static Comparator<VUserModel> SORT_ORDERINDEX =new Comparator<VUserModel>(){  
		 @Override
		 public int compare(VUserModel o1, VUserModel o2) {   
			if(o1.getOrderIndex()>o2.getOrderIndex()){
				return 1;
			}else if(o1.getOrderIndex()<o2.getOrderIndex()){
				return -1;
			}else
				return 0;
		 }  
	 };
	
	public static void putModel(VUserModel model) {
		getCache().put(model.getId(), model);
	}

	/**
	 * Update is the same operation as put: the model is stored again under its own id.
	 */
	public static void updateModel(VUserModel model) {
		putModel(model);
	}

	public static void removeModel(String id) {
		getCache().remove(id);
	}
	
	/**
	 * 根据UID取出当前用户业务域下所有虚拟账号信息
	 * @param uid
	 * @return
	 */
	public static List<VUserModel> getListOfUid(String uid){
		List<VUserModel> vUserModels = new ArrayList<VUserModel>();
		Iterator<VUserModel> it = getCache().iteratorSorted(SORT_ORDERINDEX);
		while (it.hasNext()) {
			VUserModel model = it.next();
			if (model.getUID().equals(uid)) {
				vUserModels.add(model);
			}
		}
		return vUserModels;
	}
	
	/**
	 * 根据角色ID取出虚拟账号信息
	 * @param roleId
	 * @return
	 */
	public static List<VUserModel> getVUserListOfRole(String roleId){
		// Matching is an exact equals on the role id, scanned in orderIndex order like the other
		// list queries.
		List<VUserModel> userListOfRole = new ArrayList<VUserModel>();
		Iterator<VUserModel> it = getCache().iteratorSorted(SORT_ORDERINDEX);
		while (it.hasNext()) {
			VUserModel model = it.next();
			if (model.getRoleId().equals(roleId)) {
				userListOfRole.add(model);
			}
		}
		return userListOfRole;
	}
	
	/**
	 * 根据虚拟用户ID取出虚拟账号信息
	 * @param vuserId
	 * @return
	 */
	public static VUserModel getModel(String vuserId) {
		return getCache().get(vuserId);
	}
	
	/**
	 * 根据部门ID取出虚拟账号信息
	 * @param departmentId
	 * @return
	 */
	public static List<VUserModel> getUserListOfDepartment(String departmentId){
		List<VUserModel> userListOfDept = new ArrayList<VUserModel>();
		Iterator<VUserModel> it = getCache().iteratorSorted(SORT_ORDERINDEX);
		while (it.hasNext()) {
			VUserModel model = it.next();
			if (model.getDeptId().equals(departmentId)) {
				userListOfDept.add(model);
			}
		}
		return userListOfDept;
	}
	
	
	/**
	 * 根据公司ID取出虚拟公司下的虚拟账号信息
	 * @param vCompanyId
	 * @return
	 */
	public static List<VUserModel> getUserListOfVUnit(String vCompanyId){
		List<VUserModel> userListOfVUnit = new ArrayList<VUserModel>();
		List<VDeptModel> vDeptList =  VDeptCache.getListOfCompany(vCompanyId);
		// Joins the company's department ids as "id1,id2,"; with no departments the string stays
		// empty.
		StringBuffer sb = new StringBuffer("");
		for(int i=0;i<vDeptList.size();i++){
			sb.append(vDeptList.get(i).getId()).append(",");
		}
		String deptStr = sb.toString();
		Iterator<VUserModel> it = getCache().iteratorSorted(SORT_ORDERINDEX);
		while (it.hasNext()) {
			VUserModel model = it.next();
			// Membership is tested by substring search in the joined id string, not by a set
			// lookup.
			if (deptStr.contains(model.getDeptId())) {
				userListOfVUnit.add(model);
			}
		}
		return userListOfVUnit;
	}
	
	/**
	 * 取出某一个部门上的【部门经理】，排除某个用户
	 * @param departId
	 */
	public static Set<String> getUserManager(String departId, String uid, String processInstId) {
		List<VUserModel> vUserModels = getUserListOfDepartment(departId);
		Set<String> managers = new HashSet<String>();
		if (vUserModels != null) {
			for (int i = 0; i < vUserModels.size(); i++) {
				VUserModel model = vUserModels.get(i);
				if (model.isManager() && !model.getUID().equals(uid)) {
					managers.add(model.getUID());
				}
			}
		}
		return managers;
	}
	
	/**
	 * 从当前部门起向上级部门寻找含有指定角色ID的用户，优先返回第一个角色的用户
	 * @param roleId 指定角色ID
	 * @param deptId 当前部门ID
	 * @param isAll 是否查找所有上级部门
	 */
	public static List<Object> getUpUserModelOfRole(String[] roleId,String deptId, boolean isAll) {
		List<Object> tmpList1 = new ArrayList<Object>();
		List<Object> tmpList2 = new ArrayList<Object>();
		VDeptModel departmentModel = VDeptCache.getModel(deptId);
		if (departmentModel == null) {
			return tmpList1;
		}
		do {
			List<VUserModel> deptUsers = getUserListOfDepartment(departmentModel.getId());
			for (VUserModel v : deptUsers) {
				UserModel userModel = UserCache.getModel(v.getUID());
				if (userModel != null && !userModel.isClosed()) {
					for(int roleIndex=0; roleIndex<roleId.length; roleIndex++){
						// Once any first-role user has been found, later roles are no longer
						// collected, because the first-role list will be returned anyway.
						if((tmpList1.size()>0) && (roleIndex != 0)){
							continue;
						}
						if (v.getRoleId().equals(roleId[roleIndex])) {
							if(roleIndex == 0){
								tmpList1.add(userModel);
								}
							else
								tmpList2.add(userModel);
						}
					}
				}
			}
			departmentModel = VDeptCache.getModel(departmentModel.getParentId());
		} while ((isAll || (tmpList1.size()<=0 && tmpList2.size()<=0)) && departmentModel != null);
		if(tmpList1.size()>0){
			return tmpList1;
		}
		else
		{
			return tmpList2;
		}
	}
	
	/**
	 * 根据部门ID取出指定角色的用户,返回UID
	 * @param deptId
	 */
	public static Set getUserAddressOfRole(String deptId, String roleId, String processInstId) {
		Set userAddresses = new HashSet();
		Iterator<VUserModel> it = getCache().iterator();
		while (it.hasNext()) {
			VUserModel model = it.next();
			// An empty roleId skips the role test, so every user of the department is returned;
			// otherwise the role and the department must both match.
			if ((!UtilString.isEmpty(roleId) && !model.getRoleId().equals(roleId)) ||
					!model.getDeptId().equals(deptId)) {
				continue;
			}
			userAddresses.add(model.getUID());
		}
		return userAddresses;
	}

	/**
	 * Unlike the department overload, the role must match exactly here. Departments are taken from
	 * the unit's id-keyed department map, so the membership test is a key lookup.
	 */
	public static Set getUserAddressOfRole(VUnitModel unit, String roleId, String processInstId) {
		Map<String, VDeptModel> deptIdMap = VDeptCache.getListOfCompanyKeyId(unit.getId());
		Set userAddresses = new HashSet();
		Iterator<VUserModel> it = getCache().iterator();
		while (it.hasNext()) {
			VUserModel model = it.next();
			if (model.getRoleId().equals(roleId) && deptIdMap.containsKey(model.getDeptId())) {
				userAddresses.add(model.getUID());
			}
		}
		return userAddresses;
	}

	public static VUserCache getCache() {
		return CacheManager.getCache(VUserCache.class);
	}

	@Override
	public void load() {
		String pmpt = "Cache加载虚拟用户对象实例";
		// A null map from the DAO leaves the cache empty and logs a count of 0.
		Map<Integer,VUserModel> userMap = VOrgDaoFactory.createUser().getInstance();
		if (userMap != null) {
			for (VUserModel model : userMap.values()) {
				getCache().put(model.getId(), model, false);
			}
		}
		pmpt = pmpt + " [" + (userMap == null ? 0 : userMap.size()) + "个][成功]";
		ConsolePrinter.info(pmpt);
	}
}
