/*
 * Hands out a new AccessControl DAO on every call; no instance is shared.
 */
package com.evvalio.bpms.commons.security.ac.dao;

/**
 * The DAO of the access control list
 */
public final class AccessControlDaoFactory {

	private AccessControlDaoFactory() {
	}

	public static AccessControl creatAccessControl() {
		return new AccessControl();
	}
}
