/*
 * Gives the database-kept metadata models a common serializable type; it declares no fields or
 * methods.
 */
package com.evvalio.bpms.commons.mvc.model;

import java.io.Serializable;

/**
 * Base of the platform's metadata models kept in database tables (the organisation: companies,
 * departments, users, roles ...)
 */
public abstract class PlatformMetaModelBean implements Serializable {

	private static final long serialVersionUID = 1L;
}
