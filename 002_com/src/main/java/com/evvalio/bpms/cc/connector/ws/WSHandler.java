/*
 * Connector handler, shared as a single instance, that caches one CXF dynamic client per "ws"
 * connector id. Each client is built from the connector's WSDL under a new child of the app's
 * bound class loader. getClient registers lazily and then reads the cache, while unregist removes
 * an entry and destroys its client. fromInner wraps a model in WSConfUtil, and test only checks
 * that the configured WSDL can be read.
 */
package com.evvalio.bpms.cc.connector.ws;

import com.evvalio.bpms.cc.connector.HandlerAbst;
import com.evvalio.bpms.cc.model.CCModel;
import com.evvalio.sdk.local.SDK;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLReader;

import org.apache.cxf.endpoint.Client;
import org.apache.cxf.jaxws.endpoint.dynamic.JaxWsDynamicClientFactory;

public class WSHandler extends HandlerAbst {

	/**
	 * Keyed by connector model id. Each entry keeps the client together with the loader it was
	 * built with.
	 */
	private static Map<String, ClientInfo> CLIENTS = new ConcurrentHashMap<String, ClientInfo>();
	private static WSHandler wsEngineHandler;

	private WSHandler() {
	}

	public static WSHandler getInstance() {
		if (wsEngineHandler == null) {
			wsEngineHandler = new WSHandler();
		}
		return wsEngineHandler;
	}

	public static void regist(final CCModel cc) {
	}

	private static void regist2(final CCModel cc) {
		// Models of any other type are ignored, so getClient returns null for them.
		if ("ws".equals(cc.getType())) {
			if (CLIENTS.containsKey(cc.getId())) {
				return;
			}
			String url = WsdlUtils.getUrl(cc);
			// The check is repeated under the lock because another thread may have created the
			// client between the first check and acquiring the lock. This keeps each id to one
			// client, while cache hits avoid locking.
			synchronized (CLIENTS) {
				if (CLIENTS.containsKey(cc.getId())) {
					return;
				}
				ClientInfo ci = new ClientInfo();
				ClassLoader parent = SDK.getAppAPI().getAppContext(cc.getAppId()).getBindClassLoader();
				// Each connector gets its own loader, so the classes the dynamic factory generates
				// for this WSDL live in a loader owned by this entry.
				ClassLoader clientLoader = new ClassLoader(parent) {

				};
				Client client = JaxWsDynamicClientFactory.newInstance().createClient(url, clientLoader);
				ci.cl = clientLoader;
				ci.client = client;
				CLIENTS.put(cc.getId(), ci);
			}
		}
	}

	public static void unregist(String id) {
		// Destroy failures are only printed, and the entry is removed before the client is
		// destroyed.
		ClientInfo ci = CLIENTS.remove(id);
		if (ci != null) {
			ci.cl = null;
			if (ci.client != null) {
				try {
					ci.client.destroy();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	public static Client getClient(CCModel cc) {
		regist2(cc);
		ClientInfo ci = CLIENTS.get(cc.getId());

		return ci == null ? null : ci.client;
	}

	@Override
	protected Object fromInner(CCModel model) throws Exception {
		return new WSConfUtil(model);
	}

	/**
	 * 通过传入配置中的WSDL地址测试能否读取WSDL
	 * 
	 * @param id
	 * @param properties
	 * @return
	 */
	@Override
	public boolean test(String id, String properties) throws Exception {
		CCModel ccModel = new CCModel();
		ccModel.setProperties(properties);
		String wsdlUrl = ccModel.optString("wsdlUrl");

		WSDLFactory factory = WSDLFactory.newInstance();
		WSDLReader reader = factory.newWSDLReader();
		// Returns true only when the WSDL parses. An unreachable or invalid WSDL surfaces as an
		// exception from readWSDL.
		reader.readWSDL(wsdlUrl);
		return true;

	}

	private static class ClientInfo {
		private Client client;
		@SuppressWarnings("unused")
		private ClassLoader cl;
	}
}
