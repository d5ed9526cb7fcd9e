/*
 * Static shortcuts that get the unit, department and user DAOs from the inherited create method
 * and cast them to their concrete types.
 */
package com.evvalio.bpms.org.dao;

import com.evvalio.bpms.commons.database.DaoFactory;

public class VOrgDaoFactory extends DaoFactory {

	public static VUnit createUnit() {
		return (VUnit) create(VUnit.class);
	}

	public static VDept createDepartment() {
		return (VDept) create(VDept.class);
	}

	public static VUser createUser() {
		return (VUser) create(VUser.class);
	}
}
