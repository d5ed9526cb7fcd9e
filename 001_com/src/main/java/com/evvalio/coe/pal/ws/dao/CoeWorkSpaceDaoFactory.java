/*
 * Returns a new CoeWorkSpace on each call; the DAO has no state to share.
 */
package com.evvalio.coe.pal.ws.dao;

public final class CoeWorkSpaceDaoFactory {

	private CoeWorkSpaceDaoFactory() {
	}

	public static CoeWorkSpace createCoeWorkSpace() {
		return new CoeWorkSpace();
	}
}
