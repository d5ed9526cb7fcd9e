/*
 * Decides which users administer or may see real and virtual departments, and edits the
 * administrator strings stored on them. A department's administrators are a space-separated list
 * of "account|power" entries, where power "W" counts as write. A full id is a "/"-separated path
 * of department ids, which the checks walk to cover the departments above one.
 * getMasterOfDepartment builds the administrator map most checks consult, seeded with the super
 * masters and, when HighSecurity is on, its administrator users. The add and remove helpers take
 * and return strings and touch no cache or model.
 */
package com.evvalio.bpms.commons.security.mgtgrade.util;

import com.evvalio.bpms.commons.security.high.HighSecurity;
import com.evvalio.bpms.commons.security.mgtgrade.web.GradeSecurityWeb;
import com.evvalio.bpms.org.cache.DepartmentCache;
import com.evvalio.bpms.org.cache.VDeptCache;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.VDeptModel;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * BPM平台分级授权管理-工具类，超级管理员的定义在此类
 */
public class GradeSecurityUtil {
	/**
	 * 超级管理员模型
	 */
	public static final String[] SUPER_MASTER = {"admin"};
	
	/**
	 * 校验指定用户是否为超级管理员
	 * @param uid 用户账号
	 * @return
	 */
	public static boolean isAdmin(String uid) {
		// Looks only at SUPER_MASTER and ignores HighSecurity, unlike isSuperMaster; uid must not
		// be null, since equals is called on it.
		for (int i = 0; i < SUPER_MASTER.length; i++) {
			if (uid.equals(SUPER_MASTER[i])) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 判断指定用户是否为超级管理员
	 * @param uid 检查用户账号
	 * @return
	 */
	public static boolean isSuperMaster(String uid) {
		// With HighSecurity on, SUPER_MASTER is not consulted at all, so "admin" counts only if
		// HighSecurity reports it as a system administrator.
		if (HighSecurity.isON()) {
			return isSystemMaster(uid);
		}
		for (int i = 0; i < SUPER_MASTER.length; i++) {
			if (uid.equals(SUPER_MASTER[i])) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * [高安]
	 * <br>判断是否为系统管理员
	 * @param uid
	 * @return
	 */
	public static boolean isSystemMaster(String uid) {
		// False whenever HighSecurity is off, whatever the uid; the next two checks follow the
		// same rule for their own roles.
		if (HighSecurity.isON()) {
			if (HighSecurity.is3PSysAdmin(uid)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * [高安]
	 * <br>判断是否为安全保密管理员
	 * @param uid
	 * @return
	 */
	public static boolean isSecurityMaster(String uid) {
		if (HighSecurity.isON()) {
			if (HighSecurity.is3PSecAdmin(uid)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * [高安]
	 * <br>判断是否为安全审计员
	 * @param uid
	 * @return
	 */
	public static boolean isAuditorMaster(String uid) {
		if (HighSecurity.isON()) {
			if (HighSecurity.is3PAuditor(uid)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 判断指定用户是否为指定组织下某部门的管理员
	 * @param uid 检查用户账号
	 * @param departmentId 部门编号
	 * @return
	 */
	public static boolean checkMasterForDepartment(String uid, String departmentId){
		if (isSuperMaster(uid)) {
			//超级管理员默认拥有所有部门的管理员权限
			return true;
		}
		// Each id on the full path is checked with parents included. For "root/sales/east" the map
		// is built for root, sales and east in that order, and the first match returns.
		String fullId = DepartmentCache.getFullID(departmentId);
		// A department with no full id grants nothing.
		if(fullId!=null&&!"".equals(fullId)){
			String[] departmentIds = fullId.split("\\/");
			for(int i=0;i<departmentIds.length;i++){
				Map<String, String> administrators = getMasterOfDepartment(departmentIds[i], true);
				if(administrators.containsKey(uid)){
					return true;
				}
			}
			return false;
		}
		return false;
	}
	
	/**
	 * True when the user administers the department: listed among its administrators, or with
	 * isExtendParent among those of a department above it (super masters always are).
	 */
	public static boolean hasPermissionOfDepartment(String uid, String departmentId, boolean isExtendParent) {
		// Rejects an empty uid or an unknown department before the map is built; the map always
		// holds the super masters, so they pass here.
		if (UtilString.isEmpty(uid) || DepartmentCache.getModel(departmentId) == null) {
			return false;
		}
		return getMasterOfDepartment(departmentId, isExtendParent).containsKey(uid);
	}

	/**
	 * As hasPermissionOfDepartment, for a virtual department.
	 */
	public static boolean hasPermissionOfVDepartment(String uid, String departmentId, boolean isExtendParent) {
		// The virtual map reads the model without a null check of its own, so an unknown id is
		// stopped at this point.
		if (UtilString.isEmpty(uid) || VDeptCache.getModel(departmentId) == null) {
			return false;
		}
		return getMasterOfVDepartment(departmentId, isExtendParent).containsKey(uid);
	}

	/**
	 * 判断是否对部门有查看权限。
	 * <br>当用户拥有该部门管理员权限，则拥有查看权限
	 * <br>当满足
	 *  {@link GradeSecurityUtil#canSeeNotMasterOfDepartment(String, String)}，则拥有查看权限
	 * @param uid
	 * @param departmentId
	 * @return
	 */
	public static boolean checkSeeForDepartment(String uid, String departmentId){
		// Unlike checkMasterForDepartment there is no super-master shortcut, but the seeded map
		// still lets super masters through.
		String fullId = DepartmentCache.getFullID(departmentId);
		if(fullId!=null&&!"".equals(fullId)){
			String[] departmentIds = fullId.split("\\/");
			for(int i=0;i<departmentIds.length;i++){
				Map<String, String> administrators = getMasterOfDepartment(departmentIds[i], true);
				if(administrators.containsKey(uid)){
					return true;
				}
			}
			// Administrators of every department on the path failed, so the parent-list walk on
			// the original department decides.
			return canSeeNotMasterOfDepartment(uid, departmentId);
		}
		return false;
	}
	
	/**
	 * 判断是否对虚拟部门有查看权限。
	 * <br>当用户拥有该部门管理员权限，则拥有查看权限
	 * <br>当满足
	 *  {@link GradeSecurityUtil#canSeeNotMasterOfVDepartment(String, String)}，则拥有查看权限
	 * @param uid
	 * @param departmentId
	 * @return
	 */
	public static boolean checkSeeForVDepartment(String uid, String departmentId){
		String fullId = VDeptCache.getFullID(departmentId);
		if(fullId!=null&&!"".equals(fullId)){
			String[] departmentIds = fullId.split("\\/");
			for(int i=0;i<departmentIds.length;i++){
				Map<String, String> administrators = getMasterOfVDepartment(departmentIds[i], true);
				if(administrators.containsKey(uid)){
					return true;
				}
			}
			return canSeeNotMasterOfVDepartment(uid, departmentId);
		}
		return false;
	}
	
	public static boolean isVirtual(String type){
		// Null or empty type is not virtual; any other value must equal
		// GradeSecurityWeb.DEPT_VIRTUAL exactly.
		if(!UtilString.isEmpty(type)&&type.equals(GradeSecurityWeb.DEPT_VIRTUAL)){
			return true;
		}
		return false;
	}
	
	/**
	 * The accounts of a space-separated "account|power" list, without their powers.
	 */
	private static List<String> accountsOf(String administrators) {
		// Strips each "|power" suffix, then splits on whitespace. For "a|W b|R c" this gives [a,
		// b, c]. The list is fixed-size and compares raw accounts, not resolved user ids.
		return Arrays.asList(administrators.replaceAll("\\|\\S*", "").split("\\s+"));
	}

	private static boolean canSeeNotMasterOfVDepartment(String uid,String departmentId){
			// The id must be in the cache, as its model is dereferenced at once.
			VDeptModel model = VDeptCache.getModel(departmentId);
			List<VDeptModel> modelList = VDeptCache.getParentDepartmentList(departmentId, model.getUnitId());
			for(VDeptModel m:modelList){
				if(accountsOf(m.getAdministrators()).contains(uid)){
					return true;
				}
				// Goes on to the parents of each parent; the walk returns false once a parent list
				// is empty.
				if(canSeeNotMasterOfVDepartment(uid, m.getId())){
					return true;
				}
			}
			return false;
	}

	/**
	 * 判断用户是否可以查看指定部门
	 * <br>1、获取指定组织下的指定部门对象
	 * <br>2、获得该部门的上级部门列表
	 * <br>3、检查是否包括该用户的身份
	 * <br>4、不包括则进行递归
	 * @param uid 用户编号
	 * @param departmentId 部门编号
	 * @return
	 */
	public static boolean canSeeNotMasterOfDepartment(String uid, String departmentId) {
		DepartmentModel model = DepartmentCache.getModel(departmentId);
		// Parents are looked up within the department's company; the department must exist, since
		// its model is used without a check.
		List<DepartmentModel> modelList = DepartmentCache.getListOfParentDepartment(model.getCompanyId(), departmentId);
		for (DepartmentModel m : modelList) {
			if (accountsOf(m.getAdministrators()).contains(uid)) {
				return true;
			}
			if(canSeeNotMasterOfDepartment(uid,m.getId())){
				return true;
			}
		}		
		return false;
	}
	
	/**
	 * 获取部门的管理人员列表
	 * @param departmentId 部门编号
	 * @param isExtendParent true :扩张查询并包括父部门 ，false：仅限当前节点
	 * @return 管理的用户列表 , key为userId
	 */
	public static Map<String, String> getMasterOfDepartment(String departmentId, boolean isExtendParent) {
		return getMasterOfDepartment(departmentId, isExtendParent, false);
	}
	
	public static Map<String, String> getMasterOfVDepartment(String departmentId, boolean isExtendParent) {
		return getMasterOfDepartment(departmentId, isExtendParent, true);
	}
	
	private static Map<String, String> getMasterOfDepartment(String departmentId, boolean isExtendParent, boolean isVirtualDept) {
		// Keyed by user id; the LinkedHashMap keeps super masters first, then HighSecurity users,
		// then department entries.
		Map<String, String> result = new LinkedHashMap<String, String>();
		for (int i = 0; i < SUPER_MASTER.length; i++) {
			result.put(SUPER_MASTER[i], SUPER_MASTER[i]);
		}
		if (HighSecurity.isON()) {
			// 三员用户加入
			String[] sysAdmins = HighSecurity.getSecModel().getSysAdmin().split(" ");
			for (String user : sysAdmins) {
				result.put(user, user);
			}
			String[] derivativeSysAdmins = HighSecurity.getSecModel().getDerivativeSysAdmin().split(" ");
			for (String user : derivativeSysAdmins) {
				result.put(user, user);
			}
			String[] secAdmins = HighSecurity.getSecModel().getSecAdmin().split(" ");
			for (String user : secAdmins) {
				result.put(user, user);
			}
			String[] derivativeSecAdmins = HighSecurity.getSecModel().getDerivativeSecAdmin().split(" ");
			for (String user : derivativeSecAdmins) {
				result.put(user, user);
			}
		}
		
		if (isVirtualDept) {
			// No null check here, so callers must pass a known virtual department.
			VDeptModel departmentModel = VDeptCache.getModel(departmentId);
			String admins = departmentModel.getAdministrators();
			if (admins != null && !"".equals(admins)) {
				String[] administrators = admins.split("\\s");
				for (int j = 0; j < administrators.length; j++) {
					String account = administrators[j];
					if (account.contains("|")) {
						account = account.substring(0, account.indexOf("|"));
					}
					// The key is resolved from the account alone, the value from the whole entry
					// including any power suffix.
					result.put(SDK.getORGAPI().getUserId(account), SDK.getORGAPI().getUserId(administrators[j]));
				}
			}
			// A root department, or a call without isExtendParent, yields only its own
			// administrators.
			if (!departmentModel.isRoot()) {
				if (isExtendParent) {
					String fullId = VDeptCache.getFullID(departmentId);
					if(fullId!=null&&!"".equals(fullId)){
						String[] departmentIds = fullId.split("\\/");
						for(int i=0;i<departmentIds.length;i++){
							// Each path id is merged with isExtendParent false, so no deeper
							// recursion happens. The path includes the department itself, whose
							// entries are simply put again.
							Map<String,String> administrators= getMasterOfDepartment(departmentIds[i],false, true);
							result.putAll(administrators);
						}
						return result;
					}
				}
			}
		} else {
			DepartmentModel departmentModel = DepartmentCache.getModel(departmentId);
			// An unknown department still returns the seeded map of super masters and HighSecurity
			// users.
			if (UtilString.isEmpty(departmentModel)) {
				return result;
			}
			String admins = departmentModel.getAdministrators();
			if (admins != null && !"".equals(admins)) {
				String[] administrators = admins.split("\\s");
				for (int j = 0; j < administrators.length; j++) {
					String account = administrators[j];
					if (account.contains("|")) {
						account = account.substring(0, account.indexOf("|"));
					}
					result.put(SDK.getORGAPI().getUserId(account), SDK.getORGAPI().getUserId(administrators[j]));
				}
			}
			if (!departmentModel.isRoot()) {
				if (isExtendParent) {
					String fullId = DepartmentCache.getFullID(departmentId);
					if(fullId!=null&&!"".equals(fullId)){
						String[] departmentIds = fullId.split("\\/");
						for(int i=0;i<departmentIds.length;i++){
							// The public two-argument call resolves to the real-department
							// variant, matching this branch.
							Map<String,String> administrators= getMasterOfDepartment(departmentIds[i],false);
							result.putAll(administrators);
						}
						return result;
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * 从部门管理员身份中删除指定用户
	 * @param administrators 部门的管理员身份
	 * @param master 要删除的管理员
	 * @return 返回删除后的结果
	 */
	public static String removeGradeUser(String administrators,String master){
		String s = "";
		if(administrators!=null&&!"".equals(administrators)){
			// Entries whose account (the part before "|") is the master's are dropped, the others
			// stay as stored. Removing "b" or "b|R" from "a b|R c" gives "a c". Null or empty
			// input gives "".
			String[] admins = administrators.trim().split("\\s+");
			// Only the account part of master is compared, so any power it carries is ignored.
			String account = master.split("\\|")[0];
			for(int i=0;i<admins.length;i++){
				if(!admins[i].split("\\|")[0].equals(account)){
					s += (admins[i]+" ");
				}
			}
		}
		return s.trim();
	}
	
	/**
	 * 添加普通管理员行政角色
	 */
	public static String addGradeUser(String administrators,String uid){
		String s = "";
		if(administrators!=null){
			// Existing entries are rewritten as the resolved id of the whole entry, any power
			// suffix included.
			String[] admins = administrators.split("\\s");
			for(int i=0;i<admins.length;i++){
				// An existing id equal to uid is skipped, so uid is added only once, at the end.
				// Null administrators gives just uid.
				if(!uid.equals(SDK.getORGAPI().getUserId(admins[i]))){
					s += (SDK.getORGAPI().getUserId(admins[i])+" ");
				}
			}
		}
		// uid is always appended, even when administrators is null.
		s += uid;
		return s.trim();
	}
	
	/**
	 * 追加管理员
	 * @param administrators 原有的管理员
	 * @param masters 通过该参数对administrators参数进行追加
	 * @return
	 */
	public static String addGradeMaster(String administrators,String masters){
		// The configured default power, or "W" when unset, fills in kept entries that have no
		// power.
		String defaultPower = SDK.getAppAPI().getProperty("_bpm.platform", "deptAdminDefaultPower");
		if (UtilString.isEmpty(defaultPower)) {
			defaultPower = "W";
		}
		String s="";
		if(administrators!=null){
			String[] admins = administrators.split("\\s");
			// Needed only when administrators is given, and masters must then be non-null. Its raw
			// accounts are compared with resolved ids of existing entries.
			List<String> masterIds = accountsOf(masters);
			for(int i=0;i<admins.length;i++){
				String[] idAndPower = admins[i].split("\\|");
				// Existing entries whose id is one of the ids in masters are dropped, so the new
				// entry replaces them. Kept entries are normalised to "id|power", using the
				// configured default when no power is set.
				if (!masterIds.contains(SDK.getORGAPI().getUserId(idAndPower[0]))) {
					// With default "W", ids equal to accounts, administrators "a b|R" and masters
					// "b|W c", this keeps just "a|W ".
					s+= (idAndPower[0] + "|" + (idAndPower.length == 2 ? idAndPower[1] : defaultPower) + " ");
				}
			}
		}
		if (!UtilString.isEmpty(masters)) {
			String[] arr = masters.split("\\s");
			for (int i = 0; i < arr.length; i++) {
				String[] master = arr[i].split("\\|");
				if (!Arrays.asList(SUPER_MASTER).contains(SDK.getORGAPI().getUserId(master[0]))) {
					// New entries without a power get a fixed "W", not the configured default;
					// super masters are never added. The example ends as "a|W b|W c|W".
					s+=(SDK.getORGAPI().getUserId(master[0]) + "|" + (master.length == 2 ? master[1] : "W") + " ");
				}
			}
		}
		return s.trim();
	}
	
	/**
	 * 判断指定用户是否为虚拟部门（含其上级部门）的写权限管理员，未单独设置权限时采用后台配置的默认管理员权限
	 * @param departmentId 部门编号
	 * @param uid 要进行判断的用户
	 * @return
	 */
	public static boolean isVirtualDeptWriteMaster(String departmentId, String uid) {
		if (isSuperMaster(uid)) {
			return true;
		}
		String defaultPower = SDK.getAppAPI().getProperty("_bpm.platform", "deptAdminDefaultPower");
		if (UtilString.isEmpty(defaultPower)) {
			defaultPower = "W";
		}
		// Departments are tried in path order, and the first one holding an exact entry for uid
		// decides, even if a later one grants something else.
		String fullId = VDeptCache.getFullID(departmentId);
		if (fullId != null && !"".equals(fullId)) {
			String[] departmentIds = fullId.split("\\/");
			for (int i = 0; i < departmentIds.length; i++) {
				String id = departmentIds[i];
				// Every id on the path must be in the cache.
				VDeptModel model = VDeptCache.getModel(id);
				String masters = model.getAdministrators();
				// contains is only a substring pre-filter. "ab" matches uid "b" here, but the loop
				// below needs an exact account match, else the next department is tried.
				if (!UtilString.isEmpty(masters) && masters.contains(uid)) {
					// 管理员以空格分隔，未带权限的使用默认权限，否则按"账号|权限"格式取该用户的权限
					String[] arr = masters.split(" ");
					for (int j = 0; j < arr.length; j++) {
						if (!arr[j].contains("|")) {
							if (uid.equals(arr[j])) {
								// A bare account takes the default power; with masters "a b|R" and
								// uid "b", "b|R" gives false.
								return defaultPower.equals("W");
							}
						}else{
							String[] idAndPower = arr[j].split("\\|");
							if (uid.equals(idAndPower[0])) {
								return idAndPower[1].equals("W");
							}
						}
					}
				}
			}
			return false;
		} else {
			return false;
		}
	}
	
	public static boolean isDeptWriteMaster(String departmentId, String uid) {
		// These checks come first, so super masters and original system administrators always
		// write, and security administrators never do.
		if(isSuperMaster(uid)||HighSecurity.isOriginalSysAdmin(uid)){
			return true;
		}
		if(isSecurityMaster(uid)){
			return false;
		}
		String defaultPower = SDK.getAppAPI().getProperty("_bpm.platform", "deptAdminDefaultPower");
		if (UtilString.isEmpty(defaultPower)) {
			defaultPower = "W";
		}
		// From here on it matches isVirtualDeptWriteMaster, on real departments.
		String fullId = DepartmentCache.getFullID(departmentId);
		if (fullId != null && !"".equals(fullId)) {
			String[] departmentIds = fullId.split("\\/");
			for (int i = 0; i < departmentIds.length; i++) {
				String id = departmentIds[i];
				DepartmentModel model = DepartmentCache.getModel(id);
				String masters = model.getAdministrators();
				if (!UtilString.isEmpty(masters) && masters.contains(uid)) {
					String[] arr = masters.split(" ");
					for (int j = 0; j < arr.length; j++) {
						if (!arr[j].contains("|")) {
							if (uid.equals(arr[j])) {
								return defaultPower.equals("W");
							}
						}else{
							String[] idAndPower = arr[j].split("\\|");
							if (uid.equals(idAndPower[0])) {
								return idAndPower[1].equals("W");
							}
						}
					}
				}
			}
			return false;
		} else {
			return false;
		}
	}
	
	/**
	 * 判断是否为流程优化管理员
	 * @param uid
	 * @return
	 */
	public static boolean isGlobalMaster(String uid){
		// Super masters are excluded from this role, as is an empty uid.
		if(UtilString.isEmpty(uid)||isSuperMaster(uid)){
			return false;
		}
		//判断是否在二级管理员范围之内
		String secondMasterStr = SDK.getAppAPI().getProperty("_bpm.platform", "modelMaster");
		// The configured modelMaster value is resolved to space-separated user ids, and uid must
		// equal one exactly.
		String uids = SDK.getORGAPI().getUserIds(secondMasterStr);
		String[] array = uids.trim().split(" ");
		for(int i=0;i<array.length;i++){
			if(uid.equals(array[i])){
				return true;
			}
		}
		return false;
	}
}
