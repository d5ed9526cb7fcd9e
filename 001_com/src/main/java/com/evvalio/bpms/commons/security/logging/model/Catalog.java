/*
 * Wraps the model catalog id of AuditConst so that loggers can name a catalog by enum; getId
 * returns the stored constant.
 */
package com.evvalio.bpms.commons.security.logging.model;

import com.evvalio.bpms.commons.log.auditing.constant.AuditConst;

/**
 * The catalogs of the audit log (LOG_CATALOG) that the loggers of the code name
 */
public enum Catalog {
	MODEL(AuditConst.CATALOG_MODEL);

	private final String id;

	private Catalog(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
}
