/*
 * Gives the base DAO the hour table, its row model and the current hour slot (yyyyMMddHH), which
 * marks that slot's rows as processing when they are read.
 */
package com.evvalio.bpms.commons.log.sla.dao;

import com.evvalio.bpms.commons.log.sla.collection.util.CollectionUtil;
import com.evvalio.bpms.commons.log.sla.model.impl.SLACollectionDataHModel;

/**
 * The collected data by hour slot (SYS_SLA_DIM_H)
 */
public class SLACollectionDataHDao extends AbstSLACollectionDataDao<SLACollectionDataHModel> {

	@Override
	public String entityName() {
		return "SYS_SLA_DIM_H";
	}

	@Override
	protected SLACollectionDataHModel newModel() {
		return new SLACollectionDataHModel();
	}

	@Override
	protected String currentZone() {
		// At 10:37, only the rows of the 10 o'clock slot read as processing.
		return CollectionUtil.getHourDataZone(System.currentTimeMillis());
	}
}
