/*
 * Describes the permission group administration resource for the ACCM contract, with manage,
 * assign and view access modes, company isolation off and org admin security on, all returned by
 * getters from fields fixed at initialisation.
 */
package com.evvalio.bpms.commons.security.ac.model;

/**
 * <b>功能描述：</b>
 * <p>
 * 权限组管理的授权控制元
 * </p>
 *
 *
 */
public class SecurityGroupACCM extends ACCM {

    @Override
    public String getResourceName() {
        return resourceName;
    }

    @Override
    public String[] getAssignmentTypes() {
        return assignmentTypes;
    }

    @Override
    public ACAccessMode[] getAccessModes() {
        return accessModes;
    }

    @Override
    public boolean isIsolationCompany() {
        return this.isolationCompany;
    }

    @Override
    public boolean isOrgAdminSecurity() {
        return this.orgAdminSecurity;
    }

    @Override
    public String getResourceType() {
        return resourceType;
    }

    /**
     * Mode numbers 0, 1 and 2 follow the order of accessModes, which is declared after these
     * fields so its initialiser sees them.
     */
    public static ACAccessMode MANAGER = new ACAccessMode("可管理该类权限组", 0);
    public static ACAccessMode ASSIGN = new ACAccessMode("可分配该类权限组", 1);
    public static ACAccessMode READONLY = new ACAccessMode("可查看该类权限组", 2);
    public static final String resourceType = "platform.secGroupAdmin";
    private String resourceName = "权限组管理";
    private String[] assignmentTypes;
    private static ACAccessMode[] accessModes = new ACAccessMode[]{MANAGER, ASSIGN, READONLY};
    private boolean isolationCompany = false;
    private boolean orgAdminSecurity = true;
    private String callBack;
}
