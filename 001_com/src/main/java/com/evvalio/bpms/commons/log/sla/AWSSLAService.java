/*
 * Static facade that starts, stops or reports the state of the pull metric collector by delegating
 * to it.
 */
package com.evvalio.bpms.commons.log.sla;

import com.evvalio.bpms.commons.log.sla.collection.core.collector.PullMetricDataCollector;

public final class AWSSLAService {

	public static void start() {
		PullMetricDataCollector.start();
	}

	public static void stop() {
		PullMetricDataCollector.stop();
	}
	
	public static boolean isStart(){
		return PullMetricDataCollector.isStart();
	}
}
