/*
 * Describes the desktop inheritance policy resource through the ACCM getters, each of which
 * returns a field fixed at initialisation; it offers one access mode, with company isolation off
 * and org admin security on.
 */
package com.evvalio.bpms.commons.security.ac.model;

/**
 * <b>功能描述：</b>
 * <p>
 * 系统桌面继承授权控制元
 * </p>
 *
 *
 */
public class NavExtACCM extends ACCM {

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
     * Must stay above accessModes: static initialisers run in textual order, so the array would
     * otherwise hold null instead of this mode.
     */
    public static ACAccessMode MANAGER = new ACAccessMode("授权为子系统桌面继承策略", 0);
    public static String resourceType = "platform.portalExtend";
    private String resourceName = "门户继承策略";
    private String[] assignmentTypes;
    private static ACAccessMode[] accessModes = new ACAccessMode[]{MANAGER};
    private boolean isolationCompany = false;
    private boolean orgAdminSecurity = true;
    private String callBack;
}
