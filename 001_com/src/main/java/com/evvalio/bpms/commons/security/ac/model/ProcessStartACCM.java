/*
 * Describes the process start permission resource for the ACCM contract, with the single mode
 * VISIT and company isolation off; unlike the fixed flags of the other control classes here, org
 * admin security comes from a platform property.
 */
package com.evvalio.bpms.commons.security.ac.model;

import com.evvalio.sdk.local.SDK;

/**
 * <b>功能描述：</b>
 * <p>
 * 流程授权
 * </p>
 *
 *
 */
public class ProcessStartACCM extends ACCM {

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

    public static ACAccessMode VISIT = new ACAccessMode("流程可启动", 0);
    public static String resourceType = "platform.processStart";
    private String resourceName = "流程模型启动权限";
    private String[] assignmentTypes;
    private static ACAccessMode[] accessModes = new ACAccessMode[]{VISIT};
    private boolean isolationCompany = false;
    /**
     * Read once per instance from property processStartACOrgAdminSecurity of _bpm.platform with
     * true passed as the default, so a changed setting only shows in instances created afterwards.
     */
    private boolean orgAdminSecurity = SDK.getAppAPI().getPropertyBooleanValue("_bpm.platform", "processStartACOrgAdminSecurity", true);
    private String callBack;
}
