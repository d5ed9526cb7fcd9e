/*
 * Source of an OSPerformance snapshot for the current operating system.
 */
package com.evvalio.bpms.commons.log.sla.sys;

public interface OSPerformanceinfoInterface {

    public OSPerformance getOSPerformance();

}
