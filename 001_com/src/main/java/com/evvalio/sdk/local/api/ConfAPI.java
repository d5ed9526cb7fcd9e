package com.evvalio.sdk.local.api;

/**
 * The server configuration.
 */
public interface ConfAPI {

	/**
	 * The name of this server instance.
	 */
	public String getInstanceName();

	/**
	 * The address of the portal.
	 */
	public String getPortalUrl();

	/**
	 * The address of the portal for mobile devices.
	 */
	public String getMobileUrl();

	/**
	 * A property of the server configuration, null if it is not set.
	 */
	public String getServerProperty(String name);
}
