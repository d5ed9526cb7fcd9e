/*
 * Builds client ports for a SOAP web service whose settings come from the connector model cached
 * under the id given to the constructor. getPort registers the port on a JAX-WS Service and lets
 * prepare set up the underlying CXF client with MTOM, security and logging interceptors, optional
 * HTTP Basic credentials, TLS parameters, timeouts and the endpoint address. The caller receives a
 * dynamic proxy that routes calls through a WSInvokeHandler built from the model and the real
 * port. Timeout setters must be called before getPort, because prepare reads them only then.
 */
package com.evvalio.apps.cc.connector.soap;

import com.evvalio.bpms.cc.CCUtil;
import com.evvalio.bpms.cc.cache.CCCache;
import com.evvalio.bpms.cc.connector.ws.WSConfUtil;
import com.evvalio.bpms.cc.model.CCModel;
import com.evvalio.bpms.util.ClassReflect;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSIllegalArgumentException;
import com.evvalio.sdk.local.api.cc.SOAPAPI;

import java.lang.reflect.Proxy;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebServiceFeature;
import javax.xml.ws.soap.SOAPBinding;

import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.util.URIUtil;
import org.apache.cxf.configuration.jsse.TLSClientParameters;
import org.apache.cxf.configuration.security.AuthorizationPolicy;
import org.apache.cxf.endpoint.Client;
import org.apache.cxf.frontend.ClientProxy;
import org.apache.cxf.interceptor.LoggingSoapIn;
import org.apache.cxf.interceptor.LoggingSoapOut;
import org.apache.cxf.message.Message;
import org.apache.cxf.transport.http.HTTPConduit;

public class SOAPAPIImpl implements SOAPAPI {
	/**
	 * Wrapper over the connector model that supplies the service name, port, binding, address,
	 * security and credential settings.
	 */
	private WSConfUtil util;
	/**
	 * The only client tracked; each getPort call replaces it.
	 */
	private Client client;
	/**
	 * The defaults are 2 s to connect and 6 s to receive, since CXF reads these values as
	 * milliseconds.
	 */
	private int connectTimeout = 2000;
	private int readTimeout = 6000;
	
	public SOAPAPIImpl(String id) {
		CCModel cc = CCCache.getInstance().getModel(id);
		util = WSConfUtil.create(cc);
	}

	public SOAPAPI connectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
		return this;
	}

	public SOAPAPI readTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
		return this;
	}
	
	@Override
	public <T> T getPort(Class<T> serviceEndpointInterface,
			WebServiceFeature... features) {
		// The client behind a port returned earlier by this instance is destroyed before a new one
		// is built.
		if (client != null) {
			close();
		}
		// With no interface given, the class named by the model's SEI property is loaded through
		// the model's application.
		if(serviceEndpointInterface == null){
			String seiStr = util.getCcModel().getString("SEI");
			if(UtilString.isEmpty(seiStr)){
				throw new AWSIllegalArgumentException("CC服务接口SEI参数不能为空");
			}
			try {
				serviceEndpointInterface = (Class<T>) ClassReflect.forName(seiStr,util.getCcModel().getAppId());
			} catch (ClassNotFoundException e) {
				throw new RuntimeException(e);
			} 			
		}
		// This check can only fail if the class lookup returns null instead of throwing.
		if(serviceEndpointInterface == null){
			throw new IllegalArgumentException("serviceEndpointInterface不允许为空，请提供或在CC中配置");
		}
		
		Service service = Service.create(util.getServiceName());
		QName portName = util.getPort();
		// The port uses the percent-encoded address, so spaces or non-ASCII characters in the
		// configured URL do not break the endpoint.
		service.addPort(portName, util.getBindingId(), getSafeAddress());
		T port = service.getPort(util.getPort(), serviceEndpointInterface,features);
		client = ClientProxy.getClient(port);
		prepare(client);
		// Callers get a proxy over the interface rather than the CXF port itself, so every call
		// passes through the handler.
		Object proxy = Proxy.newProxyInstance(
				serviceEndpointInterface.getClassLoader(),
				new Class<?>[] { serviceEndpointInterface },
				new WSInvokeHandler(util.getCcModel(),port));
		return serviceEndpointInterface.cast(proxy);
	}

	private void prepare(Client client) {
		Object binding = client.getEndpoint().getBinding();
		// MTOM is switched only when the binding is SOAP; for any other binding the model's
		// setting is ignored.
		if (binding instanceof SOAPBinding) {
			((SOAPBinding) binding).setMTOMEnabled(util.isMotm());
		}
		client.getInInterceptors().addAll(util.getInWSSec());
		client.getOutInterceptors().addAll(util.getOutWSSec());
		client.getInInterceptors().add(new LoggingSoapIn(util.getCcModel(),true));
		client.getOutInterceptors().add(new LoggingSoapOut(util.getCcModel()));
		// Basic credentials are the system id and password of the model's client system.
		if(util.useHttpBasic()){
			HTTPConduit http = (HTTPConduit) client.getConduit();
			AuthorizationPolicy authorizationPolicy = new AuthorizationPolicy();
			authorizationPolicy.setUserName(util.getClientSysId().getSysId());
			authorizationPolicy.setPassword(util.getClientSysId().getPass());
			authorizationPolicy.setAuthorizationType("Basic");
			http.setAuthorization(authorizationPolicy);
		}
		// CN checking stays enabled; any failure is printed and ignored so the port is still
		// returned.
		try {
			HTTPConduit http = (HTTPConduit) client.getConduit();
			TLSClientParameters param = new TLSClientParameters();
			param.setDisableCNCheck(false);
			http.setTlsClientParameters(param);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
        HTTPConduit http = (HTTPConduit) client.getConduit();
		http.getClient().setConnectionTimeout(connectTimeout);
		http.getClient().setReceiveTimeout(readTimeout);
		// The encoded address is put into the request context too, so each request goes to it.
		client.getRequestContext().put(Message.ENDPOINT_ADDRESS, getSafeAddress());
	}

	private String getSafeAddress() {
		try {
			// The model-resolved address has its path and query percent-encoded; a URIException
			// becomes an unchecked exception.
			return URIUtil.encodePathQuery(CCUtil.getAt(util.getCcModel(),util.getAddress()));
		} catch (URIException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void close() {
		// Does nothing if getPort was never called.
		if(client != null){
			client.destroy();
		}
	}
}
