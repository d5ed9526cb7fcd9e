/*
 * Builds CC instances through DaoFactory.create, cast to CC.
 */
package com.evvalio.bpms.cc.dao;

import com.evvalio.bpms.commons.database.DaoFactory;

public class CCDaoFactory extends DaoFactory {

	public static CC createCC() {
		return (CC) create(CC.class);
	}
}
