/*
 * Bundles one request's exchange, caller and app. The session id and the client IP come from the
 * exchange first and fall back to the UserContext. The params map is a plain, unsynchronized
 * HashMap. It holds values that one step of handling leaves for a later step.
 */
package com.evvalio.bpms.server;

import java.util.HashMap;
import java.util.Map;

import com.evvalio.apps.resource.AppContext;
import com.evvalio.framework.io.Exchange;

/**
 * The request a command runs for: the exchange that brought it (command, sid, parameters,
 * headers), the caller's UserContext (null for a command without session), the app whose
 * command it is, and values that the code handling the request passes on to later steps
 */
public class RequestContext {

	private final Exchange exchange;
	private final UserContext userContext;
	private final AppContext appContext;
	private final Map<String, Object> params = new HashMap<String, Object>();

	public RequestContext(Exchange exchange, UserContext userContext, AppContext appContext) {
		this.exchange = exchange;
		this.userContext = userContext;
		this.appContext = appContext;
	}

	public Exchange getExchange() {
		return exchange;
	}

	public UserContext getUserContext() {
		return userContext;
	}

	public AppContext getAppContext() {
		return appContext;
	}

	/**
	 * The session id of the request, null if it has none
	 */
	public String getSid() {
		if (exchange != null && exchange.getSid() != null) {
			return exchange.getSid();
		}
		// A request that carried no sid falls back to the user context's session. That is null for
		// a context built without a session.
		return userContext == null ? null : userContext.getSessionId();
	}

	/**
	 * The IP address of the client
	 */
	public String getIp() {
		if (exchange != null && exchange.getClientIp() != null) {
			return exchange.getClientIp();
		}
		// With neither source, an IP comes back as "", unlike getSid, which gives null.
		return userContext == null ? "" : userContext.getClientIP();
	}

	/**
	 * The User-Agent header of an HTTP request, "" if there is none
	 */
	public String getUserAgent() {
		if (exchange == null) {
			return "";
		}
		// Header names are matched ignoring case, since HTTP header names are case-insensitive.
		// The first match wins.
		for (Map.Entry<String, String> e : exchange.getHeader().entrySet()) {
			if ("User-Agent".equalsIgnoreCase(e.getKey())) {
				return e.getValue() == null ? "" : e.getValue();
			}
		}
		return "";
	}

	public void setParam(String key, Object value) {
		params.put(key, value);
	}

	public Object getParam(String key) {
		return params.get(key);
	}
}
