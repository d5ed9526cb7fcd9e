/*
 * Describes the department access-control resource for the ACCM base: its type key, display name,
 * two access modes (read-only visit and manage) and the company-isolation and org-admin flags, all
 * read through getters.
 */
package com.evvalio.bpms.commons.security.ac.model;

public class DepartmentACCM extends ACCM {
	public static ACAccessMode VISIT = new ACAccessMode("可只读访问该部门", 0);
	public static ACAccessMode MANAGER = new ACAccessMode("可管理该部门", 1);

	public static String resourceType = "platform.departmentAdmin";

	private String resourceName = "部门访问和管理";
	private String[] assignmentTypes;
	/**
	 * getAccessModes returns this shared static array itself, so a caller changing it changes it
	 * for every instance.
	 */
	private static ACAccessMode[] accessModes = { VISIT, MANAGER };
	private boolean isolationCompany;
	/**
	 * Starts true, while isolationCompany starts false.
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
