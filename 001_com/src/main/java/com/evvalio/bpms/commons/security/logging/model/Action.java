/*
 * Two kinds of change, carrying no value beyond the constant itself.
 */
package com.evvalio.bpms.commons.security.logging.model;

/**
 * The kind of change an audited design operation made
 */
public enum Action {
	CREATE, UPDATE
}
