/*
 * Describes the virtual-department access-control resource for the ACCM base: its type key,
 * display name, two access modes (read-only visit, and a manage mode labelled as managing the
 * unit) and two flags, all read through getters.
 */
package com.evvalio.bpms.commons.security.ac.model;

public class VDepartmentACCM extends ACCM {
	public static ACAccessMode VISIT = new ACAccessMode("可只读访问该部门", 0);
	public static ACAccessMode MANAGER = new ACAccessMode("可管理该单位", 1);

	public static String resourceType = "platform.vDepartmentAdmin";

	private String resourceName = "虚拟部门访问和管理";
	private String[] assignmentTypes;
	/**
	 * getAccessModes hands out this shared static array, so a change made through one instance
	 * affects all.
	 */
	private static ACAccessMode[] accessModes = { VISIT, MANAGER };
	private boolean isolationCompany;
	/**
	 * Starts true; isolationCompany starts false.
	 */
	private boolean orgAdminSecurity = true;

	private String callBack;

	public String getResourceName() {
		return this.resourceName;
	}

	public String[] getAssignmentTypes() {
		return this.assignmentTypes;
	}

	public ACAccessMode[] getAccessModes() {
		return accessModes;
	}

	public boolean isIsolationCompany() {
		return this.isolationCompany;
	}

	public boolean isOrgAdminSecurity() {
		return this.orgAdminSecurity;
	}

	public String getResourceType() {
		return resourceType;
	}
}
