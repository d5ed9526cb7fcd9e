/*
 * Plain bean for one scope entry of a delegation. The meaning of resourceId depends on the
 * delegation's scope type, and every field starts as null.
 */
package com.evvalio.bpms.commons.security.delegation.model;

import java.io.Serializable;

/**
 * One entry of the scope of a delegation (SYS_DELEGATIONSCOPE): by scope type 1 a process
 * definition version id, by type 2 a department id, by type 3 "processDefId|activityDefId"
 */
public class DelegationScopeModel implements Serializable {
	private static final long serialVersionUID = 1L;

	private String id;
	private String resourceType;
	/**
	 * For scope type 3, a process definition id and an activity definition id joined by "|".
	 */
	private String resourceId;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getResourceType() {
		return resourceType;
	}

	public void setResourceType(String resourceType) {
		this.resourceType = resourceType;
	}

	public String getResourceId() {
		return resourceId;
	}

	public void setResourceId(String resourceId) {
		this.resourceId = resourceId;
	}
}
