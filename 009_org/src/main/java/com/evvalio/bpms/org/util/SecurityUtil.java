/*
 * Permission predicates for the organization console: each asks AccessControlAPI.havingPermission
 * whether a user holds a given access type on a company, virtual company, role group, security
 * group or arbitrary resource. Every call except the one in hasNotRestrictAC passes true as the
 * last argument, which the Javadoc here describes as including default grants. Some checks pass
 * early: own-company membership for company visits, security-master status for role groups, and
 * super-master status for departments. The class keeps no state.
 */
package com.evvalio.bpms.org.util;

import com.evvalio.bpms.commons.security.ac.AccessControlAPI;
import com.evvalio.bpms.commons.security.ac.model.CompanyACCM;
import com.evvalio.bpms.commons.security.ac.model.RoleACCM;
import com.evvalio.bpms.commons.security.ac.model.SecurityGroupACCM;
import com.evvalio.bpms.commons.security.ac.model.VCompanyACCM;
import com.evvalio.bpms.commons.security.mgtgrade.util.GradeSecurityUtil;
import com.evvalio.bpms.server.UserContext;

public class SecurityUtil {

    /**
     * 是否有公司访问权代理<br>
     * 本公司用户或拥有授权时可访问
     * 
     * @param me
     * @param companyId
     * @return
     */
    public static boolean hasCompanySec(UserContext me, String companyId) {
	// Users of the company itself pass on the equality test, which runs first, without any
	// access-control lookup.
	return me.getCompanyModel().getId().equals(companyId)
		|| AccessControlAPI.getInstance().havingPermission(me, CompanyACCM.resourceType, companyId,
		   CompanyACCM.VISIT.getType(), true);
    }

    /**
     * 公司管理权代理<br>
     * 授权权限方式 + 默认授权
     * 
     * @param me
     * @param companyId
     * @return
     */
    public static boolean isCompanyManager(UserContext me, String companyId) {
	return AccessControlAPI.getInstance().havingPermission(me, CompanyACCM.resourceType, companyId,
		CompanyACCM.MANAGER.getType(), true);
    }

    /**
     * 公司只读管理权代理<br>
     * 授权权限方式 + 默认授权
     * 
     * @param me
     * @param companyId
     * @return
     */
    public static boolean isCompanyReadonlyManager(UserContext me, String companyId) {
	return AccessControlAPI.getInstance().havingPermission(me, CompanyACCM.resourceType, companyId,
		CompanyACCM.READONLY.getType(), true);
    }

    /**
     * 判定用户对虚拟公司具有访问权限<br>
     * 授权权限方式
     * 
     * @param me
     * @param vCompanyId
     * @return
     */
    public static boolean hasVCompanySec(UserContext me, String vCompanyId) {
	// Uses the company VISIT access type against the virtual-company resource type, with
	// vCompanyId as the resource id.
	return AccessControlAPI.getInstance().havingPermission(me, VCompanyACCM.resourceType, vCompanyId,
		CompanyACCM.VISIT.getType(), true);
    }

    /**
     * 判定用户对特定权限对象是否具有特定授权方式(无默认授权)<br>
     * 
     * @param me
     * @param tableName
     * @param resourceId
     * @param accessMode
     * @return
     */
    public static boolean hasNotRestrictAC(UserContext me, String tableName, String resourceId, int accessMode) {
	// Differs from hasRestrictAC only in passing false as the last argument.
	return AccessControlAPI.getInstance().havingPermission(me, tableName, resourceId, accessMode, false);
    }

    /**
     * 判定用户对特定权限对象是否具有特定授权方式(有默认授权)
     * 
     * @param me
     * @param tableName
     * @param resourceId
     * @param accessMode
     * @return
     */
    public static boolean hasRestrictAC(UserContext me, String tableName, String resourceId, int accessMode) {
	return AccessControlAPI.getInstance().havingPermission(me, tableName, resourceId, accessMode, true);
    }

    /**
     * 是否拥有角色管理权或只读权（用于可见）<br>
     * 安全管理员始终拥有
     * 
     * @param me
     * @param groupName
     * @return
     */
    public static boolean hasRoleGroupACSec(UserContext me, String groupName) {
	if (GradeSecurityUtil.isSecurityMaster(me.getUID())) {
	    return true;
	}
	// Either MANAGER or READONLY on the group grants visibility; MANAGER is tried first and a
	// success stops the second lookup.
	return AccessControlAPI.getInstance().havingPermission(me, RoleACCM.resourceType, groupName,
		RoleACCM.MANAGER.getType(), true)
		|| AccessControlAPI.getInstance().havingPermission(me, RoleACCM.resourceType, groupName,
			RoleACCM.READONLY.getType(), true);
    }

    /**
     * 是否拥有角色管理权<br>
     * 安全管理员始终拥有
     * 
     * @param me
     * @param groupName
     * @return
     */
    public static boolean hasRoleGroupManagerACSec(UserContext me, String groupName) {
	if (GradeSecurityUtil.isSecurityMaster(me.getUID())) {
	    return true;
	}
	return AccessControlAPI.getInstance().havingPermission(me, RoleACCM.resourceType, groupName,
		RoleACCM.MANAGER.getType(), true);
    }

    /**
     * 是否拥有角色指派管理权（用于角色指派管理）<br>
     * 指派权、安全管理员或角色管理权均可
     * 
     * @param me
     * @param groupName 
     * @return
     */
    public static boolean hasRoleAssignSec(UserContext me, String groupName) {

        // Checks run left to right and stop at the first success: ASSIGN, then security-master
        // status, then MANAGER. Holding MANAGER alone is therefore enough to assign.
        return AccessControlAPI.getInstance().havingPermission(me, RoleACCM.resourceType, groupName,
                RoleACCM.ASSIGN.getType(), true)
                || GradeSecurityUtil.isSecurityMaster(me.getUID())
                || AccessControlAPI.getInstance().havingPermission(me, RoleACCM.resourceType, groupName,
                        RoleACCM.MANAGER.getType(), true);

    }

    /**
     * 判定用户是否拥有安全组管理权(安全组单位)</br>
     * 
     * @param me
     * @param groupName
     * @return
     */
    public static boolean hasSecGroupManagerSec(UserContext me, String groupName) {
	// Security-group checks use the fixed resource type platform.secGroupAdmin with groupName as
	// the resource id.
	return AccessControlAPI.getInstance().havingPermission(me, "platform.secGroupAdmin", groupName,
		SecurityGroupACCM.MANAGER.getType(), true);
    }

    /**
     * 判定用户是否拥有安全组访问权(安全组单位)</br>
     * 
     * @param me
     * @param groupName
     * @return
     */
    public static boolean hasSecGroupReadOnlySec(UserContext me, String groupName) {
	return AccessControlAPI.getInstance().havingPermission(me, "platform.secGroupAdmin", groupName,
		SecurityGroupACCM.READONLY.getType(), true);
    }

    /**
     * 判定用户是否拥有安全组指派权(安全组单位)</br>
     * 
     * @param me
     * @param groupName
     * @return
     */
    public static boolean hasSecGroupAssignSec(UserContext me, String groupName) {
	// An ASSIGN grant is enough; otherwise this falls back to hasSecGroupManagerSec, so a group
	// manager can also assign.
	if (AccessControlAPI.getInstance().havingPermission(me, "platform.secGroupAdmin", groupName,
		SecurityGroupACCM.ASSIGN.getType(), true)) {
	    return true;
	}
	return hasSecGroupManagerSec(me, groupName);
    }

    /**
     * 是否是部门主管
     * 
     * @param deptId
     * @return
     */
    public static boolean isDeptMaster(UserContext me, String deptId) {
	boolean isMaster = false;
	// Super masters pass for every department; everyone else depends on
	// GradeSecurityUtil.hasPermissionOfDepartment with true as its last argument.
	if (GradeSecurityUtil.isSuperMaster(me.getUID())) {
	    isMaster = true;
	} else {
	    isMaster = GradeSecurityUtil.hasPermissionOfDepartment(me.getUID(), deptId, true);
	}
	return isMaster;
    }

}
