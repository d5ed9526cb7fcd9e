/*
 * A connection handle whose only contract is that it is closed when no longer needed.
 */
package com.evvalio.sdk.local.api.cc;

/**
 * A MongoDB connection of the connection center.
 */
public interface MongoDBAPI {

	public void close();
}
