/*
 * Access control model for data windows, with one mode, number 0, under the resource type key
 * platform.dw. Every getter returns a field fixed at class or object creation.
 */
package com.evvalio.bpms.commons.security.ac.model;

/**
 * <b>功能描述：</b>
 * <p>
 * 数据窗口访问的授权控制元
 * </p>
 */
public class DWACCM extends ACCM {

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
        // Returns the shared static single-entry array itself.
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
    public static ACAccessMode VISIT = new ACAccessMode("可访问该数据窗口", 0);
    /**
     * Public and not final, so assigning it changes the key all instances report.
     */
    public static String resourceType = "platform.dw";
    private String resourceName = "数据窗口访问授权";
    /**
     * Never assigned, so getAssignmentTypes returns null, which means every assignee kind is
     * allowed.
     */
    private String[] assignmentTypes;
    private static ACAccessMode[] accessModes = new ACAccessMode[]{VISIT};
    private boolean isolationCompany = false;
    private boolean orgAdminSecurity = true;
}
