/*
 * Subtype of SLACollectionData that adds no methods and only separates implementations by type.
 */
package com.evvalio.bpms.commons.log.sla.model;

public interface SLACollectionDataOfDay extends SLACollectionData {

}
