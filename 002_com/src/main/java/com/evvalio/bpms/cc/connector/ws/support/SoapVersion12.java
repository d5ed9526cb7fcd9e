/*
 * Supplies the SOAP 1.2 envelope and encoding namespace URIs through one shared instance; the
 * private constructor allows no other.
 */
package com.evvalio.bpms.cc.connector.ws.support;

/**
 * SOAP 1.2
 */
public class SoapVersion12 implements SoapVersion {

	public static final SoapVersion12 instance = new SoapVersion12();

	private SoapVersion12() {
	}

	public String getEnvelopeNamespace() {
		return "http://www.w3.org/2003/05/soap-envelope";
	}

	public String getEncodingNamespace() {
		return "http://www.w3.org/2003/05/soap-encoding";
	}
}
