/*
 * Maps each administrator kind to the LogModel role number written to the audit record; NONE
 * writes 0.
 */
package com.evvalio.bpms.commons.security.logging.model;

import com.evvalio.bpms.commons.log.auditing.model.LogModel;

/**
 * Which of the three administrators (high security mode) wrote an audit record (AUDIT_ROLE)
 */
public enum ADMINType {
	NONE(0), SECADMIN(LogModel.ROLE_SECURITY), AUDITOR(LogModel.ROLE_AUDITOR);

	private final int type;

	private ADMINType(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}
}
