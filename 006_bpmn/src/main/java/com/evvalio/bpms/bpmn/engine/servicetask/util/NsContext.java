/*
 * Gives XPath fixed prefix bindings for SOAP envelopes and XML Schema. The map is filled once in
 * the constructor and only read after that.
 */
package com.evvalio.bpms.bpmn.engine.servicetask.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;

/**
 * XPath命名空间上下文：SOAP 1.1/1.2、XML Schema的常用前缀
 */
public class NsContext implements NamespaceContext {

	private final Map<String, String> prefixes = new HashMap<String, String>();

	public NsContext() {
		prefixes.put("soap", "http://schemas.xmlsoap.org/soap/envelope/");
		// soap and soapenv bind the same URI, so either prefix resolves the SOAP 1.1 envelope.
		prefixes.put("soapenv", "http://schemas.xmlsoap.org/soap/envelope/");
		prefixes.put("soap12", "http://www.w3.org/2003/05/soap-envelope");
		prefixes.put("xsd", XMLConstants.W3C_XML_SCHEMA_NS_URI);
		prefixes.put("xsi", XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI);
		prefixes.put(XMLConstants.XML_NS_PREFIX, XMLConstants.XML_NS_URI);
		prefixes.put(XMLConstants.XMLNS_ATTRIBUTE, XMLConstants.XMLNS_ATTRIBUTE_NS_URI);
	}

	public String getNamespaceURI(String prefix) {
		if (prefix == null) {
			throw new IllegalArgumentException("prefix is null");
		}
		String ns = prefixes.get(prefix);
		// An unknown prefix maps to the null-namespace constant rather than to null, as the
		// NamespaceContext contract requires.
		return ns == null ? XMLConstants.NULL_NS_URI : ns;
	}

	public String getPrefix(String namespaceURI) {
		for (Map.Entry<String, String> e : prefixes.entrySet()) {
			// The first matching entry wins. For the SOAP 1.1 URI, HashMap order decides between
			// soap and soapenv, so getPrefixes returns at most one prefix.
			if (e.getValue().equals(namespaceURI)) {
				return e.getKey();
			}
		}
		return null;
	}

	public Iterator<String> getPrefixes(String namespaceURI) {
		String p = getPrefix(namespaceURI);
		return p == null ? Collections.<String>emptyIterator() : Collections.singletonList(p).iterator();
	}
}
