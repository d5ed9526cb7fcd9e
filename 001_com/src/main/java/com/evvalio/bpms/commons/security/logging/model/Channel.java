/*
 * Wraps the four channel ids of AuditConst; AuditLogger keys its map by these constant names and
 * prints getId in toString.
 */
package com.evvalio.bpms.commons.security.logging.model;

import com.evvalio.bpms.commons.log.auditing.constant.AuditConst;

/**
 * The channels of the audit log (LOG_CHANNEL)
 */
public enum Channel {
	SYSTEM(AuditConst.CHANNEL_SYSTEM), SECURITY(AuditConst.CHANNEL_SECURITY), CLIENT(AuditConst.CHANNEL_CLIENT), INTEGERAT(AuditConst.CHANNEL_INTEGERAT);

	private final String id;

	private Channel(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
}
