/*
 * Hands out a new HttpClient for each binding, all over one static multi-threaded connection
 * manager. Connections are therefore pooled across all http models: up to 20 per host and 200 in
 * total, with a 30-second connect timeout and a 120-second read timeout. test() uses a separate
 * client with its own manager and 10-second timeouts, so a check never takes connections from the
 * shared pool.
 */
package com.evvalio.bpms.cc.connector.http;

import com.evvalio.bpms.cc.connector.HandlerAbst;
import com.evvalio.bpms.cc.model.CCModel;
import com.evvalio.bpms.util.UtilString;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;

/**
 * Gives each binding of an http model a client over one shared, thread-safe connection manager.
 */
public class HTTPHandler extends HandlerAbst {

	private static HTTPHandler handler = new HTTPHandler();

	private static MultiThreadedHttpConnectionManager manager = new MultiThreadedHttpConnectionManager();

	static {
		// The limits are set in a static block, before any client uses the manager.
		manager.getParams().setDefaultMaxConnectionsPerHost(20);
		manager.getParams().setMaxTotalConnections(200);
		manager.getParams().setConnectionTimeout(30000);
		manager.getParams().setSoTimeout(120000);
	}

	private HTTPHandler() {
	}

	public static HTTPHandler getInstance() {
		return handler;
	}

	@Override
	protected Object fromInner(CCModel model) {
		HttpClient client = new HttpClient(manager);
		String encoding = model.optString(HTTPProfile.PROFILE_ENCODING);
		if (!UtilString.isEmpty(encoding)) {
			// Applies only to this client's content charset; the shared manager is not touched.
			client.getParams().setContentCharset(encoding);
		}
		return client;
	}

	/**
	 * A GET of the configured address; any answer below 500 means the server is reachable.
	 */
	@Override
	public boolean test(String id, String properties) throws Exception {
		CCModel model = new CCModel();
		model.setProperties(properties);
		HttpClient client = new HttpClient();
		client.getHttpConnectionManager().getParams().setConnectionTimeout(10000);
		client.getHttpConnectionManager().getParams().setSoTimeout(10000);
		GetMethod get = new GetMethod(getString(model, HTTPProfile.PROFILE_HTTPURL));
		// Authentication is switched on when idcheck is "1" or "true" in any case. The credentials
		// are then sent preemptively for any host, without waiting for a challenge.
		if ("1".equals(model.optString("idcheck")) || "true".equalsIgnoreCase(model.optString("idcheck"))) {
			client.getParams().setAuthenticationPreemptive(true);
			client.getState().setCredentials(AuthScope.ANY,
					new UsernamePasswordCredentials(getString(model, "user"), getString(model, "password")));
		}
		try {
			int status = client.executeMethod(get);
			// Example: 401 or 404 still count as reachable (true), while 503 gives false. A
			// connect failure throws instead of returning false.
			return status < 500;
		} finally {
			// Returns the connection even when the status read throws.
			get.releaseConnection();
		}
	}
}
