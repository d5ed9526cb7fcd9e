/*
 * Holds the identifier of the SOAP connector app.
 */
package com.evvalio.apps.cc.connector.constant;

public interface SoapConstant {
	static final String APP_SOAP = "com.evvalio.apps.cc.connector.soap";
}
