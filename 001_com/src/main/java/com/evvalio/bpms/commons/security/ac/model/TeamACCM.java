/*
 * Describes the shared team resource for the ACCM contract: one access mode, VISIT, no company
 * isolation and org admin security on, each returned by a getter from a field fixed at
 * initialisation.
 */
package com.evvalio.bpms.commons.security.ac.model;

/**
 * <b>功能描述：</b>
 * <p>
 * 共享团队的授权控制元
 * </p>
 *
 *
 */
public class TeamACCM extends ACCM {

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

    public static ACAccessMode VISIT = new ACAccessMode("可共享", 0);
    public static String resourceType = "platform.shareTeam";
    private String resourceName = "共享团队";
    private String[] assignmentTypes;
    /**
     * Static and built after VISIT is initialised, so all instances return this one array holding
     * that mode.
     */
    private static ACAccessMode[] accessModes = new ACAccessMode[]{VISIT};
    private boolean isolationCompany = false;
    private boolean orgAdminSecurity = true;
    private String callBack;
}
