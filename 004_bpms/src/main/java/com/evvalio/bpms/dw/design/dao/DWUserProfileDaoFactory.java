/*
 * Returns DWUserProfileDao instances created through the shared DaoFactory create method.
 */
package com.evvalio.bpms.dw.design.dao;

import com.evvalio.bpms.commons.database.DaoFactory;

public class DWUserProfileDaoFactory extends DaoFactory{
	public static DWUserProfileDao createDWUserProfileDao(){
		return (DWUserProfileDao) create(DWUserProfileDao.class);
	}
}
