/*
 * Supplies AWSDW instances through the shared DaoFactory.
 */
package com.evvalio.bpms.dw.design.dao;

import com.evvalio.bpms.commons.database.DaoFactory;

public class AWSDWDaoFactory extends DaoFactory{
	public static AWSDW createAwsDw() {
		return (AWSDW) create(AWSDW.class);
	}
}
