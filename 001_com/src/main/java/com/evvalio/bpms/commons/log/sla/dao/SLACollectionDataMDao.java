/*
 * Gives the base DAO the five-minute table, its row model and the current five-minute slot, which
 * marks that slot's rows as processing when they are read.
 */
package com.evvalio.bpms.commons.log.sla.dao;

import com.evvalio.bpms.commons.log.sla.collection.util.CollectionUtil;
import com.evvalio.bpms.commons.log.sla.model.impl.SLACollectionDataMModel;

/**
 * The collected data by five-minute slot (SYS_SLA_DIM_M)
 */
public class SLACollectionDataMDao extends AbstSLACollectionDataDao<SLACollectionDataMModel> {

	@Override
	public String entityName() {
		return "SYS_SLA_DIM_M";
	}

	@Override
	protected SLACollectionDataMModel newModel() {
		return new SLACollectionDataMModel();
	}

	@Override
	protected String currentZone() {
		// At 10:37, only the rows of the 1035 slot read as processing.
		return CollectionUtil.getMinuteDataZone(System.currentTimeMillis());
	}
}
