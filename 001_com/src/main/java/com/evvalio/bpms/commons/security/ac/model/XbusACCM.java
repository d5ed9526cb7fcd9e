/*
 * Describes the xmt maintenance permission resource for the ACCM contract, with two access modes,
 * R and W, company isolation off and org admin security on, each getter returning a field fixed at
 * initialisation.
 */
package com.evvalio.bpms.commons.security.ac.model;

/**
 * <b>功能描述：</b>
 * <p>
 * xmt维护权限的授权控制元
 * </p>
 *
 *
 */
public class XbusACCM extends ACCM {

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
     * R is 0 and W is 1, matching their indexes in accessModes, which must follow them in the
     * source so its initialiser does not capture null.
     */
    public static ACAccessMode R = new ACAccessMode("授权为只读", 0);
    public static ACAccessMode W = new ACAccessMode("授权为读写", 1);
    public static String resourceType = "platform.xbusDirAdmin";
    private String resourceName = "xmt维护权限";
    private String[] assignmentTypes;
    private static ACAccessMode[] accessModes = new ACAccessMode[]{R, W};
    private boolean isolationCompany = false;
    private boolean orgAdminSecurity = true;
    private String callBack;
}
