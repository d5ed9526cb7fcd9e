/*
 * Adds a monotonic start point to the collection context, so push collectors measure elapsed time
 * without being affected by changes to the wall clock.
 */
package com.evvalio.bpms.commons.log.sla.collection.core;

/**
 * A collection context that measures the time an operation takes: it is made when the operation
 * begins, and the push collector reads the elapsed time when the operation ends.
 */
public class SLATimeCollectionContext extends SLACollectionContext {
	private final long startNanos;

	public SLATimeCollectionContext() {
		super();
		this.startNanos = System.nanoTime();
	}

	/**
	 * Milliseconds elapsed since the context was made
	 */
	public long getCostTime() {
		// Integer division truncates: 1,999,999 ns elapsed reads as 1 ms.
		return (System.nanoTime() - startNanos) / 1000000L;
	}
}
