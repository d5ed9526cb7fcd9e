/*
 * Creates a new CoeUser on each call; this is the only way to get one from outside its package.
 */
package com.evvalio.coe.team.user.dao;

public final class CoeUserDaoFactory {

	private CoeUserDaoFactory() {
	}

	public static CoeUser createUser() {
		return new CoeUser();
	}
}
