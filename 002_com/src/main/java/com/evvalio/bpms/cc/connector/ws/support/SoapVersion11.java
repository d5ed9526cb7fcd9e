/*
 * Supplies the SOAP 1.1 envelope and encoding namespace URIs through one shared instance; the
 * private constructor allows no other.
 */
package com.evvalio.bpms.cc.connector.ws.support;

/**
 * SOAP 1.1
 */
public class SoapVersion11 implements SoapVersion {

	public static final SoapVersion11 instance = new SoapVersion11();

	private SoapVersion11() {
	}

	public String getEnvelopeNamespace() {
		return "http://schemas.xmlsoap.org/soap/envelope/";
	}

	public String getEncodingNamespace() {
		return "http://schemas.xmlsoap.org/soap/encoding/";
	}
}
