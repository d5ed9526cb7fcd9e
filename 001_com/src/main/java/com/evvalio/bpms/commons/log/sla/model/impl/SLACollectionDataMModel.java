/*
 * Binds AbstSLACollectionDataModel to the SLACollectionDataOfMinute type, without any fields or
 * methods of its own.
 */
package com.evvalio.bpms.commons.log.sla.model.impl;

import com.evvalio.bpms.commons.log.sla.model.SLACollectionDataOfMinute;

public class SLACollectionDataMModel extends AbstSLACollectionDataModel implements SLACollectionDataOfMinute {

	private static final long serialVersionUID = 1L;

}
