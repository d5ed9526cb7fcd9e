/*
 * Each kind carries a dotted id, such as "model.wf", which AuditLogger.toString prints after the
 * channel and catalog ids.
 */
package com.evvalio.bpms.commons.security.logging.model;

/**
 * The kinds of audited objects (LOG_OBJECT prefix) of the model catalog
 */
public enum AuditObj {
	MODEL_WF("model.wf"), MODEL_UVW("model.uvw"), MODEL_ORG_DEPARTMENT_AUTH("model.org.department.auth");

	private final String id;

	private AuditObj(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
}
