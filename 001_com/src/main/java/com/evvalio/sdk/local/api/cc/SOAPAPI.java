/*
 * A SOAP client handle: typed proxies come from getPort, and close releases the client once its
 * ports are no longer used.
 */
package com.evvalio.sdk.local.api.cc;

import javax.xml.ws.WebServiceFeature;

/**
 * A SOAP client of a web-service connection of the connection center.
 */
public interface SOAPAPI {

	/**
	 * A port (proxy) of the service for a service endpoint interface.
	 */
	public <T> T getPort(Class<T> sei, WebServiceFeature... features);

	public void close();
}
