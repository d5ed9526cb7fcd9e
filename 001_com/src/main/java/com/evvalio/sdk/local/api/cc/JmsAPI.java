package com.evvalio.sdk.local.api.cc;

/**
 * A JMS connection of the connection center.
 */
public interface JmsAPI {

	/**
	 * Closes the connections opened through the API.
	 */
	public void close();
}
