package com.evvalio.bpms.commons.security.ac.model;

/**
 * An access control model: a kind of resource whose access is granted by the access control list
 * (SYS_AC), with its access modes and the kinds of assignees (company, department, role, team,
 * user) it may be granted to. Apps declare their models as AC plugins; the subclasses need a
 * public constructor without arguments.
 */
public abstract class ACCM {

	/**
	 * The resource type, the key of the model in the access control list
	 */
	public abstract String getResourceType();

	/**
	 * The name of the resource type shown to the administrator
	 */
	public abstract String getResourceName();

	/**
	 * The kinds of assignees the resource may be granted to, null for all
	 */
	public abstract String[] getAssignmentTypes();

	public abstract ACAccessMode[] getAccessModes();

	/**
	 * true if an administrator sees only the assignees of his own company
	 */
	public abstract boolean isIsolationCompany();

	/**
	 * true if the organisation administrators manage the grants of this resource type
	 */
	public abstract boolean isOrgAdminSecurity();
}
