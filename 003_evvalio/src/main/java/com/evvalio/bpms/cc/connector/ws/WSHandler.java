/*
 * Singleton handler that caches one CXF dynamic client per connector id, built on the first
 * getClient and destroyed by unregist. regist2 uses double-checked locking on the shared map, so
 * concurrent first calls build the client once. Each client gets its own class loader whose parent
 * is the app's bind class loader. fromInner wraps a model in a WSConfUtil, and test only checks
 * that the WSDL at the given properties' wsdlUrl can be read.
 */
package com.evvalio.bpms.cc.connector.ws;

import com.evvalio.bpms.cc.connector.HandlerAbst;
import com.evvalio.bpms.cc.model.CCModel;
import com.evvalio.sdk.local.SDK;

import java.util.concurrent.ConcurrentHashMap;
import java.util.Map;

import javax.wsdl.factory.WSDLFactory;

import org.apache.cxf.endpoint.Client;
import org.apache.cxf.jaxws.endpoint.dynamic.JaxWsDynamicClientFactory;

public class WSHandler extends HandlerAbst {

	/**
	 * Keyed by model id; entries are only added for "ws"-type models.
	 */
	private static Map<String, ClientInfo> CLIENTS = new ConcurrentHashMap<String, ClientInfo>();

	private WSHandler() {
	}

	private static WSHandler wsEngineHandler;

	public synchronized static WSHandler getInstance() {
		if (wsEngineHandler == null) {
			wsEngineHandler = new WSHandler();
		}
		return wsEngineHandler;
	}

	public static void regist(CCModel cc) {
		// clients are registered lazily by getClient
	}

	private static void regist2(CCModel cc) {
		//判断处理类型
		if ("ws".equals(cc.getType())) {
			// This is the lock-free fast path; the check repeats inside the lock because another
			// thread may add the entry in between.
			if (CLIENTS.containsKey(cc.getId())) {
				return;
			}
			String url = WsdlUtils.getUrl(cc);
			synchronized (CLIENTS) {
				if (CLIENTS.containsKey(cc.getId())) {
					return;
				}
				ClientInfo ci = new ClientInfo();

				ClassLoader parent = SDK.getAppAPI().getAppContext(cc.getAppId()).getBindClassLoader();
				// An empty anonymous subclass yields a distinct loader per client, with the app's
				// loader as parent.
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
		// Unknown ids are a no-op; destroy failures are printed, not thrown.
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
		// Returns null when the model isn't of type "ws".
		return ci == null ? null : ci.client;
	}

	@Override
	protected Object fromInner(CCModel model) throws Exception {
		return new WSConfUtil(model);
	}

	public boolean test(String id, String properties) throws Exception {
		CCModel ccModel = new CCModel();
		ccModel.setProperties(properties);

		String wsdlUrl = ccModel.optString("wsdlUrl");

		//判断wsdl是否可用
		WSDLFactory.newInstance().newWSDLReader().readWSDL(wsdlUrl);
		return true;
	}

	private static class ClientInfo {
		private Client client;
		private ClassLoader cl;
	}

}
