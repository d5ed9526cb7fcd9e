/*
 * A connection handle: check isConnected before use and call close when done.
 */
package com.evvalio.sdk.local.api.cc;

/**
 * A ZooKeeper connection of the connection center.
 */
public interface ZooKeeperAPI {

	public boolean isConnected();

	public void close();
}
