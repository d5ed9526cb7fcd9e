/*
 * A mixin for query interfaces, typed by Q so that partition and supportUnion return the concrete
 * query and keep the call chain going. isPartition and count are read after that choice has been
 * made.
 */
package com.evvalio.sdk.local.api;

/**
 * A query that can read the archived (SAD) partitions of the runtime data as well as the working
 * tables.
 *
 * @param <Q> the query type
 */
public interface SADSupport<Q> {

	/**
	 * Reads the given archive partitions instead of the working tables; no partition (null or
	 * empty) leaves the working tables.
	 */
	public Q partition(String... partitionIds);

	/**
	 * Whether the query reads archive partitions.
	 */
	public boolean isPartition();

	/**
	 * Reads the working tables and all archive partitions together.
	 */
	public Q supportUnion();

	public long count();
}
