/*
 * Describes the navigation menu access resource through the ACCM getters, each returning a field
 * fixed at initialisation; it offers the single access mode VISIT, with company isolation off and
 * org admin security on.
 */
package com.evvalio.bpms.commons.security.ac.model;

/**
 * <b>功能描述：</b>
 * <p>
 * 导航菜单的授权控制元
 * </p>
 *
 *
 */
public class NavFunctionACCM extends ACCM {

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

    public static ACAccessMode VISIT = new ACAccessMode("可访问该导航", 0);
    public static String resourceType = "platform.navFunction";
    private String resourceName = "导航菜单访问授权";
    private String[] assignmentTypes;
    /**
     * Static, so every instance hands out this same array from getAccessModes; declared after
     * VISIT so it holds that object and not null.
     */
    private static ACAccessMode[] accessModes = new ACAccessMode[]{VISIT};
    private boolean isolationCompany = false;
    private boolean orgAdminSecurity = true;
    private String callBack;
}
