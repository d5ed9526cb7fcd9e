/*
 * Access control model for company administration, offering three modes numbered 0 to 2. Every
 * getter returns a field fixed at class or object creation, and the grants are kept under the
 * resource type key platform.companyAdmin.
 */
package com.evvalio.bpms.commons.security.ac.model;

/**
 * <b>功能描述：</b>
 * <p>
 * 单位管理的授权控制元
 * </p>
 */
public class CompanyACCM extends ACCM {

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
        // Returns the shared static array itself, so every instance hands out the same array.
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
     * The modes stay above accessModes: static fields are set in source order.
     */
    public static ACAccessMode MANAGER = new ACAccessMode("可管理该单位", 0);
    public static ACAccessMode VISIT = new ACAccessMode("可访问该单位", 1);
    public static ACAccessMode READONLY = new ACAccessMode("可查看该单位", 2);
    /**
     * Public and not final: assigning it changes the key every instance reports.
     */
    public static String resourceType = "platform.companyAdmin";
    private String resourceName = "单位管理";
    /**
     * Never assigned, so getAssignmentTypes returns null, which means every assignee kind may be
     * granted.
     */
    private String[] assignmentTypes;
    private static ACAccessMode[] accessModes = new ACAccessMode[]{MANAGER, VISIT, READONLY};
    private boolean isolationCompany = false;
    private boolean orgAdminSecurity = true;
}
