/*
 * Ties the shared AbstSLACollectionDataModel state to the SLACollectionDataOfDay type, adding no
 * fields or behaviour.
 */
package com.evvalio.bpms.commons.log.sla.model.impl;

import com.evvalio.bpms.commons.log.sla.model.SLACollectionDataOfDay;

public class SLACollectionDataDModel extends AbstSLACollectionDataModel implements SLACollectionDataOfDay {

	private static final long serialVersionUID = 1L;
	
}
