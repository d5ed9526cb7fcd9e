/*
 * Builds a JAX-WS Service from a connection model's WSDL address and service name, hands out ports
 * of it, and records each one so that close can shut them all. getPort and close share the port
 * list under the object's lock.
 */
package com.evvalio.sdk.local.api.internal.cc;

import java.io.Closeable;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebServiceFeature;

import com.evvalio.bpms.cc.connector.ws.WSConfUtil;
import com.evvalio.bpms.cc.connector.ws.WsdlUtils;
import com.evvalio.bpms.cc.model.CCModel;
import com.evvalio.sdk.local.api.cc.SOAPAPI;

/**
 * A SOAP client of a web-service connection of the connection center: the service of its WSDL and
 * service name (serviceName). The ports it made are closed with it.
 */
public class SOAPAPIImpl implements SOAPAPI {
	private final Service service;
	private final List<Object> ports = new ArrayList<Object>();

	public SOAPAPIImpl(CCModel model) {
		// WsdlUtils first takes the WSDL address from the model, and WSConfUtil then turns it into
		// a URL.
		URL wsdl = WSConfUtil.getWsdlUrl(WsdlUtils.getUrl(model));
		service = Service.create(wsdl, QName.valueOf(model.optString("serviceName")));
	}

	@Override
	public synchronized <T> T getPort(Class<T> sei, WebServiceFeature... features) {
		T port = service.getPort(sei, features);
		// Every port made is kept until close, so it is closed even if the caller never closes it.
		ports.add(port);
		return port;
	}

	@Override
	public synchronized void close() {
		// Only ports that implement Closeable are closed. A failing close is printed and the loop
		// goes on, and the list is emptied afterwards either way.
		for (Object port : ports) {
			if (port instanceof Closeable) {
				try {
					((Closeable) port).close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		ports.clear();
	}
}
