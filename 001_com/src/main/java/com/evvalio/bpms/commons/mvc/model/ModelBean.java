/*
 * Marks the database row models as serializable; it adds no fields or behaviour.
 */
package com.evvalio.bpms.commons.mvc.model;

import java.io.Serializable;

/**
 * Base of the models that the DAOs read from and write to database rows
 */
public abstract class ModelBean implements Serializable {

	private static final long serialVersionUID = 1L;
}
