/*
 * Binds AbstSLACollectionDataModel to the SLACollectionDataOfHour type; all state and accessors
 * come from the parent.
 */
package com.evvalio.bpms.commons.log.sla.model.impl;

import com.evvalio.bpms.commons.log.sla.model.SLACollectionDataOfHour;

public class SLACollectionDataHModel extends AbstSLACollectionDataModel implements  SLACollectionDataOfHour {

	private static final long serialVersionUID = 1L;
	
}
