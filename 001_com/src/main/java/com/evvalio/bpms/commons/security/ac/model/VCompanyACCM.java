/*
 * Describes the virtual company access and management resource for the ACCM contract, with two
 * access modes, visit and manage, company isolation off and org admin security on; each getter
 * returns a field fixed at initialisation.
 */
package com.evvalio.bpms.commons.security.ac.model;

/**
 * <b>功能描述：</b>
 * <p>
 * 虚拟单位访问和管理的授权控制元
 * </p>
 *
 *
 */
public class VCompanyACCM extends ACCM {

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
     * VISIT is 0 and MANAGER 1, the same as their indexes in accessModes, which is declared after
     * both so neither slot is null.
     */
    public static ACAccessMode VISIT = new ACAccessMode("可访问该单位", 0);
    public static ACAccessMode MANAGER = new ACAccessMode("可管理该单位", 1);
    public static String resourceType = "platform.vCompanyAdmin";
    private String resourceName = "虚拟单位访问和管理";
    private String[] assignmentTypes;
    private static ACAccessMode[] accessModes = new ACAccessMode[]{VISIT, MANAGER};
    private boolean isolationCompany = false;
    private boolean orgAdminSecurity = true;
    private String callBack;
}
