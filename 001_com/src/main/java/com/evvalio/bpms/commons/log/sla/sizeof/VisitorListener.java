/*
 * Callback that receives each visited object together with a computed size.
 */
package com.evvalio.bpms.commons.log.sla.sizeof;

public interface VisitorListener {
    void visited(Object obj, long size);
}
