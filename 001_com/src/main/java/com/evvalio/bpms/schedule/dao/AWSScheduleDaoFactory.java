/*
 * Gives callers the schedule model DAO, made by DaoFactory.create and cast to AWSSchedule.
 */
package com.evvalio.bpms.schedule.dao;

import com.evvalio.bpms.commons.database.DaoFactory;

public class AWSScheduleDaoFactory extends DaoFactory {

	/**
	 * The DAO of the schedule models
	 */
	public static AWSSchedule creatAWSSchedule() {
		return (AWSSchedule) create(AWSSchedule.class);
	}
}
