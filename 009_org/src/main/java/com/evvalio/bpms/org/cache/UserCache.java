/*
 * Keeps the in-memory set of user models, keyed by user id, and answers organisation queries over
 * it. It looks users up by id, unique id or outer id, and lists the users of a department, role or
 * department role, the managers, and space-separated performer address strings. Every static
 * method goes through getCache(), which returns the design-version cache or the runtime cache
 * depending on isDesignVersion(). Department lookups use the UserDepartmentIndex registered in the
 * constructor, while role, manager and id lookups scan the whole cache. Role and manager queries
 * can also draw in user mappings from UserMapCache and, given a process instance id, record each
 * mapping used through TaskInstanceExec.setRouteORGMapping.
 */
package com.evvalio.bpms.org.cache;

import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.bpmn.engine.dao.ProcessRuntimeDaoFactory;
import com.evvalio.bpms.bpmn.engine.dao.TaskInstanceExec;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.CacheManager;
import com.evvalio.bpms.commons.performer.util.PerformerUtil;
import com.evvalio.bpms.commons.security.high.HighSecurity;
import com.evvalio.bpms.commons.security.high.model.HighSecurityModel;
import com.evvalio.bpms.commons.security.mgtgrade.util.GradeSecurityUtil;
import com.evvalio.bpms.org.cache.version.UserDesignCache;
import com.evvalio.bpms.org.dao.OrgDaoFactory;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.DepartmentRoleModel;
import com.evvalio.bpms.org.model.RoleModel;
import com.evvalio.bpms.org.model.UserMapModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.org.model.VDeptModel;
import com.evvalio.bpms.org.model.VUserModel;
import com.evvalio.bpms.org.model.impl.UserModelImpl;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.ConsolePrinter;
import com.evvalio.bpms.util.ThreadMgr;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jodd.util.StringUtil;

@SuppressWarnings("unchecked")
public class UserCache extends OrgCache<String, UserModel> {
	
	/**
	 * Builds a new comparator on each call, so the userSortField platform property is read once
	 * per comparator, when it is created.
	 */
	public static Comparator<UserModel> getComparator() {
		return new Comparator<UserModel>() {
			
			private String userSortField=SDK.getAppAPI().getProperty("_bpm.platform", "userSortField");
			  
				@Override
				public int compare(UserModel o1, UserModel o2) {
					
					// When userSortField names a public no-argument method of UserModelImpl
					// returning a numeric String, users sort by that number, for example "3"
					// against "10" gives 3-10 = -7. Any failure (no such method, a non-String
					// result, a non-numeric value, an argument that is not a UserModelImpl) or an
					// empty value on either side falls through to orderIndex.
					if(!UtilString.isEmpty(userSortField)){

						try {
							Method method=UserModelImpl.class.getMethod(userSortField);
							String s1=(String)method.invoke(o1);
							String s2=(String)method.invoke(o2);
							if(!UtilString.isEmpty(s1) && !UtilString.isEmpty(s2)) {
								int v1=Integer.parseInt(s1);
								int v2=Integer.parseInt(s2);
								return v1-v2;
							}
						} catch (Exception e) { }
					}
		      return o1.getOrderIndex() - o2.getOrderIndex();
			  }
		};
    }
	
	public UserCache(CachePluginProfile cacheConfiguration) {
		super(cacheConfiguration);
		// The department index is what getByIndex(UserDepartmentIndex.class, ...) reads in the
		// department queries below.
		registeIndex(UserDepartmentIndex.class,new UserDepartmentIndex());
	}
	
	@Override
	public void destroy(boolean notifyCluster) {
		destroy(notifyCluster, false);
	}
	
	/**
	 * For the runtime cache the "admin" model is taken out before the cache is cleared and put
	 * back afterwards, so it survives a destroy. The design cache is cleared with no exception.
	 */
	protected void destroy(boolean notifyCluster, boolean isDesign){
		UserModel user = null;
		if(!isDesign){ 
			user = getModel("admin");//保护用户admin
		}
		super.destroy(notifyCluster);
		if(!isDesign){
			putModel(user);
		}
	}
	
	public static void putModel(UserModel model) {
		UserCache.getCache().put(model.getUID(), model);
	}
	
	public static void updateModel(UserModel model) {
		putModel(model);
	}
	
	public static void removeModel(String uid) {
		UserCache.getCache().remove(uid);
	}

	/**
	 * Linear scan over the whole cache that returns the first exact match, or null when none
	 * matches.
	 */
	public static UserModel getModelOfUniqueId(String uniqueId) {
		Iterator<UserModel> it=UserCache.getCache().iterator();
		while(it.hasNext()){
			UserModel model=it.next();
			if(model.getUniqueId().equals(uniqueId))
				return model;
		}
		return null;
	}
	
	
	public static UserModel getModel(String uid, boolean isDesign) {
		return UserCache.getCache(isDesign).get(uid);
	}

	public static UserModel getModel(String uid) {
		return UserCache.getCache().get(uid);
	}
	/**
	 * 通过外部ID获取一个用户
	 * @param outerId
	 * @return
	 */
	public static UserModel getModelByOuterId(String outerId) {
		// Linear scan with a case-insensitive comparison. Users whose outer id is empty are never
		// matched.
		Iterator<UserModel> iterator = UserCache.getCache().iterator();
		while(iterator.hasNext()){
			UserModel userModel = iterator.next();
			if(!UtilString.isEmpty(userModel.getOuterId()) && userModel.getOuterId().equalsIgnoreCase(outerId)){
				return userModel;
			}
		}
		return null;
	}
	/**
	 * 获取指定部门下的人员
	 * @param departmentId 部门ID
	 * @return Iterator列表
	 */
	public static Iterator<UserModel> getUserListOfDepartment(String departmentId) {
		return UserCache.getCache().getByIndex(UserDepartmentIndex.class, departmentId, getComparator());
	}
	
	public static Iterator<UserModel> getUserListOfDepartment(String departmentId, Comparator<UserModel> c) {
		return UserCache.getCache().getByIndex(UserDepartmentIndex.class, departmentId, c);
	}
	/**
	 * 获取部门的人员数量
	 * @param departmentId 部门ID
	 * @return 人员数量
	 */
	public static int getUserSizeOfDepartment(String departmentId) {
		// Counts by walking the index iterator, so the cost grows with the department's size.
		Iterator<UserModel> users = UserCache.getCache().getByIndex(UserDepartmentIndex.class, departmentId);
		int i = 0 ;
		while(users.hasNext()){
			users.next();
			i++;
		}
		return i;
	}
	/**
	 * 
	 * @param departmentRoleModel 为空时返回null
	 * @return
	 */
	public static List<UserModel> getUserListOfDepartmentRole(DepartmentRoleModel departmentRoleModel) {
		if(departmentRoleModel==null)return null;
		// Passes an empty uid, so the result depends only on the department and role ids.
		return getUserListOfDepartmentRole(departmentRoleModel.getDepartmentId(), departmentRoleModel.getRoleId(), "");
	}
	/**
	 * 获取部门中指定角色的用户列表
	 * @param departmentId  部门ID
	 * @param roleId  角色ID
	 * @return
	 */
	public static List<UserModel> getUserListOfDepartmentRole(String departmentId, String roleId, String uid) {
		List<UserModel> lum=new ArrayList<UserModel>();
		// Starts from the department list that has the system-management accounts already filtered
		// out, then keeps exact role id matches.
		List<UserModel>lumDept=getUserListOfDepartment(departmentId,uid);
		for(UserModel um:lumDept){
			if(um.getRoleId().equals(roleId))
				lum.add(um);
		}
		return lum;
	}
	
	/**
	 * 获取指定部门下的人员，不含系统管理类账户
	 * @param departmentId 部门ID
	 * @return 用户列表
	 */
	public static List<UserModel> getUserListOfDepartment(String departmentId, String uid) {
		List<UserModel> userList=new ArrayList<UserModel>();
		Iterator<UserModel>users= getCache().getByIndex(UserDepartmentIndex.class, departmentId, getComparator());
		int i = 0 ;
		// Read on every call. With high security on, "true" keeps the security, system and auditor
		// master accounts in the list, while the admin account is always dropped.
		boolean show3PUser=HighSecurityModel.getProperty("show3PUser").equals("true");
		while(users.hasNext()){
			UserModel user=users.next();
			if(HighSecurity.isON()){
				if(GradeSecurityUtil.isAdmin(user.getUID())||(!show3PUser && (GradeSecurityUtil.isSecurityMaster(user.getUID())||GradeSecurityUtil.isSystemMaster(user.getUID())||GradeSecurityUtil.isAuditorMaster(user.getUID())))){
				} else {
					userList.add(user);
				}
			} else {
				// With high security off, the three original system, security and auditor
				// administrator accounts are dropped instead.
				String userid =  user.getUID();
				if(HighSecurity.isOriginalSysAdmin(userid)||HighSecurity.isOriginalSecAdmin(userid)||HighSecurity.isOriginalAuditor(userid)){
				} else {
					userList.add(user);
				}
			}
		}
		return userList;
	}

	/**
	 * 获取上级指定角色人员,以Model列表模式,上级任何部门都包含
	 * @param roleId 角色ID数组
	 * @param departmentId 部门ID
	 * @param isAll 如果超过上一级部门，是否继续向上找
	 * @return 用户（UserModel）列表
	 */
	
	public static List<Object> getUpUserModelOfRole(String[] roleId, String departmentId, boolean isAll, String processInstId,boolean isSupportMap) {
		// Users matching roleId[0] go into tmpList1, the primary list. Users matching any later
		// role go into tmpList2, the fallback list. The result mixes UserModel and UserMapModel
		// entries.
		List<Object> tmpList1 = new ArrayList<Object>();
		List<Object> tmpList2 = new ArrayList<Object>();
		UserModel userModel = null;
		DepartmentModel departmentModel = DepartmentCache.getModel((departmentId));
		if(departmentModel==null){
			return tmpList1;
		}
		do{
			Iterator<UserModel> users = getUserListOfDepartment(departmentModel.getId());
			while (users.hasNext()) {
				UserModel tmpModel = users.next();
				for(int roleIndex = 0;roleIndex<roleId.length;roleIndex++){
					// Once a primary match exists, only roleId[0] is checked, so fallback roles
					// are collected only while no primary user has been found.
					if(tmpList1.size() <= 0 || roleIndex == 0){
						if(tmpModel.getRoleId().equals(roleId[roleIndex])){
							userModel = tmpModel;
							if(!userModel.isClosed()){
								//加入到正式的列表
								if(roleIndex==0){
									tmpList1.add(userModel);
								}else{
									tmpList2.add(userModel);
								}
							}
						}
					}
				}
			}
			if(isSupportMap){
				List mapList = UserMapCache.getMapListOfDepartment(departmentModel.getId());
				for (int i = 0; i < mapList.size(); i++) {
					UserMapModel mapModel = (UserMapModel) mapList.get(new Integer(i));
					//tmpList1为空，或者有正式的，进行roleid的过滤为一个role
					for(int roleIndex = 0;roleIndex<roleId.length;roleIndex++){
						if(tmpList1.size() <= 0 || roleIndex == 0){
							if (mapModel.getRoleId().equals(roleId[roleIndex])) {
								UserModel userModelEntry = getModel(mapModel.getUID());
								if(getModel(mapModel.getUID()) != null && userModelEntry != null && !userModelEntry.isClosed()){
									//加入到正式的列表
									if(roleIndex==0){
										tmpList1.add(mapModel);
									}else{
										tmpList2.add(mapModel);
									}
									// Each mapping taken into a list is recorded against the
									// process instance, using the mapping's own department and
									// role.
									if(!UtilString.isEmpty(processInstId)){
										ProcessRuntimeDaoFactory.createTaskInstance();
										TaskInstanceExec.setRouteORGMapping(userModelEntry.getUID(),processInstId,"",mapModel.getDepartmentId(),mapModel.getRoleId());
									}
								}
							}
						}
					}
				}
			} 
			//向上一级
			departmentModel = DepartmentCache.getModel((departmentModel.getParentDepartmentId()));
		}while((isAll || tmpList1.size()<=0 && tmpList2.size()<=0) && departmentModel!=null);
		//如果有正式用户，则只返回正式用户
		if(tmpList1.size()>0){
			return tmpList1;
		}
		return tmpList2;
	}
	/**
	 * 获取指定角色的人员列表
	 * @param roleId 角色ID
	 * @return 用户（UserModel）列表
	 */
	
	public static List<UserModel> getUserListOfRole(String roleId) {//此处仅返回未离岗用户
		List<UserModel> userListOfRole=new ArrayList<UserModel>(); 
		Iterator<UserModel> it=UserCache.getCache().iterator();
		while(it.hasNext()){
			UserModel model=it.next();
			if(model.getRoleId().equals(roleId)){
				if(!model.isClosed()){
					userListOfRole.add(model);
				}
			}
			
		}
		return userListOfRole;
	}
	
	public static List<UserModel> getUserListOfRoleWithClosed(String roleId) {
		List<UserModel> userListOfRole=new ArrayList<UserModel>(); 
		Iterator<UserModel> it=UserCache.getCache().iterator();
		while(it.hasNext()){
			UserModel model=it.next();
			if(model.getRoleId().equals(roleId)){
				userListOfRole.add(model);
			}
			
		}
		return userListOfRole;
	}
	/**
	 * 获取指定角色的人员地址栏，多个用户ID间以空格隔开
	 * @param roleId 角色ID
	 * @return 用户地址栏
	 */
	
	public static String getUserAddressOfRole(String roleId,String processInstId,boolean isSupportMap) {
		List<UserModel>userModels=UserCache.getUserListOfRole(roleId);
		// The map is keyed by uid, so a user reached both directly and through a mapping appears
		// once. HashMap order is not fixed, so the order of ids in the address is not fixed
		// either.
		Map<String, String>uidMap=new HashMap<String,String>();
		for(int i=0;i<userModels.size();i++){
			UserModel model=userModels.get(new Integer(i));
			if(!model.isClosed()){
				uidMap.put(model.getUID(),model.getUID());
			}
		}

		if(isSupportMap){
			for(UserMapModel mapModel:UserMapCache.getMapListOfRole(roleId)) {
					UserModel userModel=getModel(mapModel.getUID());
					if(userModel!=null&&!userModel.isClosed()){
						uidMap.put(userModel.getUID(),userModel.getUID());
						if(!UtilString.isEmpty(processInstId)){
							ProcessRuntimeDaoFactory.createTaskInstance();
							TaskInstanceExec.setRouteORGMapping(userModel.getUID(),processInstId,"",mapModel.getDepartmentId(),mapModel.getRoleId());
						}
					}

			}
		}

		if(uidMap.isEmpty())
			return "";
		StringBuilder sb=new StringBuilder();
		for(String uid:uidMap.values())
			sb.append(uid).append(" ");
		// Drops the trailing space, so two users give "u1 u2".
		sb.setLength(sb.length()-1);
		return sb.toString();
	}
	
	
	public static String getUserAddressOfRole(List<String> roleIds,UserContext me,ProcessInstance processInst, TaskInstance taskInst, boolean isSupportMap,List<Map<String,String>> filterRangeList) {
		// Each rangeId is replaced in place by its @-script evaluation, so the caller's maps are
		// changed by this call.
		for(Map<String,String> mps : filterRangeList){
			mps.put("rangeId", SDK.getRuleAPI().executeAtScript(mps.get("rangeId"), me, processInst, taskInst, null));
		}
		// Insertion-ordered set, so an address is listed once and in the order it was first added.
		Set addressEntries=new LinkedHashSet();
		boolean hasVirtual = false;
		Map<String,String> mapVDtOrCy=null;
		for (Map<String, String> mp : filterRangeList) {
			// The virtual-range map is built once from the whole filter list, as soon as any
			// virtual range type appears.
			if("vcompany".equals(mp.get("rangeType")) || "vdepartment".equals(mp.get("rangeType"))){
				hasVirtual = true;
				mapVDtOrCy = getVDepartmentsByRange(filterRangeList);
				break;
			}
		}
		if(roleIds!=null){
			// Only users whose department or company is in this map survive removeByMap. With an
			// empty filter list the map is empty, every user is removed, and the result holds only
			// virtual users, if any.
			Map<String,String> mapDtOrCy = getDepartmentsByRange(filterRangeList);
			for(String roleId:roleIds){
				roleId = roleId.trim();
				// Blank role ids and ids unknown to RoleCache are skipped.
				if(roleId.trim().length()==0){
					continue;
				}
				RoleModel roleModel=RoleCache.getModel(roleId);
				if(roleModel==null){
					continue;
				}
				List<Object>userAndMapUser = new ArrayList<Object>();
				userAndMapUser.addAll(getUserListOfRole(roleId));
	
				if(isSupportMap){
					for(UserMapModel mapModel:UserMapCache.getMapListOfRole(roleId)){
						
						UserModel userModel=getModel(mapModel.getUID());
						if(userModel!=null&&!userModel.isClosed()){
							userAndMapUser.add(mapModel);
							// processInst must be non-null here, since its id is read for every
							// mapping that is kept.
							if(!UtilString.isEmpty(processInst.getId())){
								ProcessRuntimeDaoFactory.createTaskInstance();
								TaskInstanceExec.setRouteORGMapping(userModel.getUID(),processInst.getId(),"",mapModel.getDepartmentId(),mapModel.getRoleId());
							}
						}
					}
				}
				removeByMap(userAndMapUser,mapDtOrCy,roleId);
				PerformerUtil.buildMapByList(addressEntries,userAndMapUser);
				if(hasVirtual){
					List<VUserModel> vUserModels = VUserCache.getVUserListOfRole(roleId);
					removeVByMap(vUserModels,mapVDtOrCy);
					for(int i=0;i<vUserModels.size();i++){
						VUserModel model=vUserModels.get(new Integer(i));
						addressEntries.add(PerformerUtil.getModelStr(model));
					}
				}
			}
			return StringUtil.join(addressEntries.toArray(), " ");
		}
		return "";
	}
	
	public static Map<String,String> getDepartmentsByRange(List<Map<String, String>> filterRangeList){
		Map<String,String> dtOrCy = new HashMap<String, String>();
		for (Map<String, String> mp : filterRangeList) {
			String rangeType = mp.get("rangeType");
			String rangeId = mp.get("rangeId");
			String roadType = mp.get("roadType");
			// rangeType must be non-null, because a switch on a null String throws
			// NullPointerException. Types other than company and department add nothing.
			switch (rangeType) {
			case "company":
				dtOrCy.put(rangeId,"company");
				break;
			case "department":
				DepartmentModel departmentModel = DepartmentCache.getModel(rangeId);
				if(departmentModel!=null){
					String did = departmentModel.getId();
					dtOrCy.put(did,"department");
					List<DepartmentModel> listdm = new ArrayList<DepartmentModel>();
					// roadType "2" also adds the departments that getAllDepartmentList collects
					// for rangeId, and "1" adds those that getDepartmentsAbove collects. Any other
					// value adds only the department itself.
					if("2".equals(roadType)){
						DepartmentCache.getAllDepartmentList(rangeId, listdm);
					}else if("1".equals(roadType)){
						DepartmentCache.getDepartmentsAbove(departmentModel, listdm);
					}
					for (DepartmentModel dm : listdm) {
						dtOrCy.put(dm.getId(),"department");
					}
				}
				break;
			default:
				break;
			}
			
			

		}
		return dtOrCy;
	}
	
	/**
	 * Keeps an entry only when its department id, trimmed and with null read as "", or its
	 * department's company id is a key of departIds. It works for both UserModel and UserMapModel
	 * entries and removes items in place through the iterator.
	 */
	public static void removeByMap(List<Object> usermlist,Map departIds,String roId){
		Iterator iter = usermlist.iterator();
		while (iter.hasNext()) { 
			Object um = iter.next(); 
			String deptId = null;
			String companyId = null;
			if(um instanceof UserModel){
				UserModel userModel = (UserModel)um;
				deptId = userModel.getDepartmentId();
				deptId = (deptId == null)?"":deptId.trim();
				DepartmentModel deptModel = DepartmentCache.getModel(deptId);
				companyId = (deptModel == null) ? null : deptModel.getCompanyId();
			}else if(um instanceof UserMapModel){
				UserMapModel userModel = (UserMapModel)um;
				deptId = userModel.getDepartmentId();
				deptId = (deptId == null)?"":deptId.trim();
				DepartmentModel deptModel = DepartmentCache.getModel(deptId);
				companyId = (deptModel == null) ? null : deptModel.getCompanyId();
			}
			if( departIds.get(deptId) == null && departIds.get(companyId)==null){
				iter.remove();
			}
	    }  
	}
	
	/**
	 * Virtual counterpart of getDepartmentsByRange, with the same roadType meaning: "1" adds the
	 * departments above, and "2" adds those from getAllDepartmentList.
	 */
	public static Map<String,String> getVDepartmentsByRange(List<Map<String, String>> filterRangeList){
		Map<String,String> dtOrCy = new HashMap<String, String>();
		for (Map<String, String> mp : filterRangeList) {
			String rangeType = mp.get("rangeType");
			String rangeId = mp.get("rangeId");
			String roadType = mp.get("roadType");
			switch (rangeType) {
			case "vcompany":
				dtOrCy.put(rangeId,"vcompany");
				break;
			case "vdepartment":
				Object vo = VDeptCache.getModel(rangeId);
				if(vo!=null){
					VDeptModel vod=(VDeptModel)vo;
					String vdid = vod.getId();
					dtOrCy.put(vdid,"vdepartment");
					List<VDeptModel> listvdm = new ArrayList<VDeptModel>();
					if("1".equals(roadType)){
						VDeptCache.getDepartmentsAbove(vod,listvdm);
					}else if("2".equals(roadType)){
						VDeptCache.getAllDepartmentList(rangeId, listvdm);
					}
					for (VDeptModel dm : listvdm) {
						dtOrCy.put(dm.getId(),"vdepartment");
					}
				}
				break;
			default:
				break;
			}
			
			

		}
		return dtOrCy;
	}
	
	public static void removeVByMap(List<VUserModel> usermlist,Map departIds){
		Iterator iter = usermlist.iterator();
		while (iter.hasNext()) { 
			String deptId = ((VUserModel)iter.next()).getDeptId(); 
			VDeptModel vDeptModel = VDeptCache.getModel(deptId);
			// For virtual users the company key is the virtual department's unit id.
			String companyId = (vDeptModel == null) ? null : vDeptModel.getUnitId();
			if( departIds.get(deptId) == null && departIds.get(companyId)==null){
				iter.remove();
			}
	    }  
	}

	/**
	 * 获取部门主管(管理，主管，等不一定是领导），只返回一个
	 * @param departId
	 * @return
	 */
	
	public static UserModel getUserManager(String departId,String processInstId) {
		// Calls the four-argument form with no uid and no process instance id, so the lookup
		// starts from the department scan and no route mapping is recorded. Only the first manager
		// found is returned, or null when there is none.
		List<UserModel> list = UserCache.getUserManager(departId,null, null,true);
		if(list.isEmpty()){
			return null;
		}
		return list.get(0);
	}

	/**
	 * 获取部门主管(管理，主管，等不一定是领导），指定用户有汇报对象时优先返回汇报对象
	 * @param departId
	 * @param uid
	 * @param processInstId
	 * @param isSupportMap
	 * @return 用户列表
	 */
	public static List<UserModel> getUserManager(String departId,String uid, String processInstId, boolean isSupportMap) {
		List<UserModel> list = new ArrayList<UserModel>();
		// Given a uid that is unknown, the result is empty. If the user belongs to departId and
		// has a reportTo user who exists, that one user is returned in place of the department's
		// managers.
		if(!UtilString.isEmpty(uid)){
			UserModel user =  SDK.getORGAPI().getUser(uid);
			if(user==null){
				return  list;
			}
			if(!UtilString.isEmpty(user.getReportTo())&&user.getDepartmentId().equals(departId)){
				UserModel reportTo = SDK.getORGAPI().getUser(user.getReportTo());
				if(reportTo!=null){
					list.add(reportTo);
				}
				if(!list.isEmpty()){
					return list;
				}
			}
		}
		// Full-cache scan for open users of departId flagged as manager. Mapped managers from
		// UserMapCache are then appended after them.
		Iterator<UserModel> it=UserCache.getCache().iterator();
		while(it.hasNext()){
			UserModel model=it.next();
			if(model.getDepartmentId().equals(departId)){
				if(model.isManager() && !model.isClosed()){
					list.add(model);
				}
			}
		}
		if(isSupportMap){
			List<UserMapModel> userMapModels = UserMapCache.getMapListOfDepartment(departId);
			for (int i = 0; i < userMapModels.size(); i++) {
				UserMapModel mapModel = userMapModels.get(new Integer(i));
				if(mapModel.isManager()){
					UserModel userModel = getModel(mapModel.getUID());
					if(userModel != null && !userModel.isClosed()){
						list.add(userModel);
						if(!UtilString.isEmpty(processInstId)){
							ProcessRuntimeDaoFactory.createTaskInstance();
							TaskInstanceExec.setRouteORGMapping(userModel.getUID(),processInstId,"",mapModel.getDepartmentId(),mapModel.getRoleId());
						}
					}
				}
			}
		}
		return list;
	}

	/**
	 * 获取所有的用户，但不包括已经离岗的用户，返回一个队列
	 * @return
	 */
	public static List<UserModel> getActiveList() {
		List<UserModel> userListOfActive=new ArrayList<UserModel>();
		
		// When no cache is registered, the result is an empty list.
		if(UserCache.getCache()!=null){
			Iterator<UserModel> users=UserCache.getCache().iterator();
			while(users.hasNext()){
				UserModel userModel=users.next();
				if(!userModel.isClosed()){
					userListOfActive.add(userModel);
				}
			}			
		}
		return userListOfActive;
	}
	
	@Override
	protected void doReload() {
		// Loads a fresh cache and installs it through CacheManager afterwards, so the current
		// instance is not modified during the reload.
		UserCache cache = new UserCache(this.getConfiguration());
		load(cache);
		CacheManager.setCache(cache);//build User Cache
	}
	protected void load() {
		load(this);
	}
	protected void load(final Cache<String, UserModel> cache) {
		// 初始化人员
		String pmpt = "Cache加载用户对象实例";
		// The third argument of put is false for every user loaded here.
		List<UserModelImpl> users = OrgDaoFactory.createUser().query().list();
		if(users!=null){
			for (UserModel model : users) {
				cache.put(model.getUID(),model,false);
			}
		}
		// After the puts, a task handed to ThreadMgr.execute calls getSpell and getPreSpell on
		// every cached model. The cast requires every model in the cache to be a UserModelImpl.
		ThreadMgr.execute(new Runnable(){
			@Override
			public void run() {
				Iterator<UserModel> it = cache.iterator();
				while(it.hasNext()){
					UserModelImpl model = (UserModelImpl)it.next();
					model.getSpell();
					model.getPreSpell();
				}
			}
		});
		// Logs the number of users loaded, or 0 when the query returned null.
		pmpt += " ["+(users==null?0:users.size())+"个]"+"[成功]";
		ConsolePrinter.info(pmpt);
	}
	
	public static UserCache getCache() {
		return getCache(isDesignVersion());
	}
	
	public static UserCache getCache(boolean isDesign) {
		// The design cache is looked up under UserDesignCache and cast, so it must be a UserCache
		// subtype.
		return isDesign ? (UserCache) CacheManager.getCache(UserDesignCache.class) : CacheManager.getCache(UserCache.class);
	}

}
