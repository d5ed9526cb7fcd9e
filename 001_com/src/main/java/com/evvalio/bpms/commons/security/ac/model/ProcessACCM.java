/*
 * Describes the process model access resource for the ACCM contract: the getters return fields
 * fixed at initialisation, exposing the single mode VISIT, no company isolation and org admin
 * security enabled.
 */
package com.evvalio.bpms.commons.security.ac.model;

/**
 * <b>功能描述：</b>
 * <p>
 * 流程授权
 * </p>
 *
 *
 */
public class ProcessACCM extends ACCM {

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

    public static ACAccessMode VISIT = new ACAccessMode("可访问", 0);
    /**
     * Public and static so callers can name the resource type without an instance; getResourceType
     * returns this same string.
     */
    public static String resourceType = "platform.process";
    private String resourceName = "流程模型访问权限";
    private String[] assignmentTypes;
    private static ACAccessMode[] accessModes = new ACAccessMode[]{VISIT};
    private boolean isolationCompany = false;
    private boolean orgAdminSecurity = true;
    private String callBack;
}
