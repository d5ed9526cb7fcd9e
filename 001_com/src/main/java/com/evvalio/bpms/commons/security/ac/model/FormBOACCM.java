/*
 * Access control model for form fields, under the resource type key platform.formBO. It has two
 * modes, where a grant either hides a field or makes it read only. Every getter returns a field
 * fixed at class or object creation.
 */
package com.evvalio.bpms.commons.security.ac.model;

/**
 * <b>功能描述：</b>
 * <p>
 * 表单字段的授权控制元
 * </p>
 */
public class FormBOACCM extends ACCM {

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
        // Returns the shared static array itself.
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
    public static ACAccessMode HIDE = new ACAccessMode("隐藏该字段", 0);
    public static ACAccessMode R = new ACAccessMode("只读该字段", 1);
    /**
     * Public and not final, so assigning it changes the key all instances report.
     */
    public static String resourceType = "platform.formBO";
    private String resourceName = "表单字段授权";
    /**
     * Never assigned, so getAssignmentTypes returns null, meaning every assignee kind is allowed.
     */
    private String[] assignmentTypes;
    private static ACAccessMode[] accessModes = new ACAccessMode[]{HIDE, R};
    private boolean isolationCompany = false;
    private boolean orgAdminSecurity = true;
}
