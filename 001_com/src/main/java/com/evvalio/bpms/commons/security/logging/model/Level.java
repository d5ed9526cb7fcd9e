/*
 * Holds no numbers itself; OFF is the one constant without a stored number.
 */
package com.evvalio.bpms.commons.security.logging.model;

/**
 * The level of an audit record; stored as 5 (info), 7 (warning), 9 (error)
 */
public enum Level {
	INFO, WARN, ERROR, OFF
}
