/*
 * Gives the base DAO the day table, its row model and today's slot (yyyyMMdd), which marks today's
 * rows as processing when they are read.
 */
package com.evvalio.bpms.commons.log.sla.dao;

import com.evvalio.bpms.commons.log.sla.collection.util.CollectionUtil;
import com.evvalio.bpms.commons.log.sla.model.impl.SLACollectionDataDModel;

/**
 * The collected data by day slot (SYS_SLA_DIM_D)
 */
public class SLACollectionDataDDao extends AbstSLACollectionDataDao<SLACollectionDataDModel> {

	@Override
	public String entityName() {
		return "SYS_SLA_DIM_D";
	}

	@Override
	protected SLACollectionDataDModel newModel() {
		return new SLACollectionDataDModel();
	}

	@Override
	protected String currentZone() {
		// Taken at each rowMapper call, in the default time zone.
		return CollectionUtil.getDayDataZone(System.currentTimeMillis());
	}
}
