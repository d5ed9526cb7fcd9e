/*
 * Describes the role administration resource for the ACCM contract, offering three access modes,
 * manage, assign and view, with company isolation off and org admin security on; getters return
 * fields fixed at initialisation.
 */
package com.evvalio.bpms.commons.security.ac.model;

/**
 * <b>功能描述：</b>
 * <p>
 * 角色管理的授权控制元
 * </p>
 *
 *
 */
public class RoleACCM extends ACCM {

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
     * Numbers 0 to 2 of MANAGER, ASSIGN and READONLY match their positions in accessModes, which
     * is declared below them so it holds these objects, not null.
     */
    public static ACAccessMode MANAGER = new ACAccessMode("可管理该类角色", 0);
    public static ACAccessMode ASSIGN = new ACAccessMode("可分配该类角色", 1);
    public static ACAccessMode READONLY = new ACAccessMode("可查看该类角色", 2);
    public static String resourceType = "platform.roleAdmin";
    private String resourceName = "角色管理";
    private String[] assignmentTypes;
    private static ACAccessMode[] accessModes = new ACAccessMode[]{MANAGER, ASSIGN, READONLY};
    private boolean isolationCompany = false;
    private boolean orgAdminSecurity = true;
    private String callBack;
}
