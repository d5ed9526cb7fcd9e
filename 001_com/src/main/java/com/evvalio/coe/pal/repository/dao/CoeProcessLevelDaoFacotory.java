/*
 * Hands out a new PALRepository on each call; nothing is cached or shared.
 */
package com.evvalio.coe.pal.repository.dao;

public final class CoeProcessLevelDaoFacotory {

	private CoeProcessLevelDaoFacotory() {
	}

	public static PALRepository createCoeProcessLevel() {
		return new PALRepository();
	}
}
