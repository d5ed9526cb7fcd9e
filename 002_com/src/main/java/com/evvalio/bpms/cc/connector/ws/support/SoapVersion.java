/*
 * Lets SOAP-building code get the envelope and encoding namespace URIs of one SOAP version.
 */
package com.evvalio.bpms.cc.connector.ws.support;

/**
 * The SOAP version of a binding: the namespaces of its envelope and of its encoding.
 */
public interface SoapVersion {

	public String getEnvelopeNamespace();

	public String getEncodingNamespace();
}
