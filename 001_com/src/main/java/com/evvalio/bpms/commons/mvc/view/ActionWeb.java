/*
 * Gives page builders the user and the app of the page they answer. Built without a user, it reads
 * the current one from DispatcherRequest on each call. The app always comes from the current
 * request, with the platform app as the fallback.
 */
package com.evvalio.bpms.commons.mvc.view;

import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.server.DispatcherRequest;
import com.evvalio.bpms.server.RequestContext;
import com.evvalio.bpms.server.UserContext;

/**
 * Base of the classes that build the pages and data of web commands for one user
 */
public class ActionWeb {

	/**
	 * The app of the platform's own pages
	 */
	public static final String PLATFORM_APP_ID = "_bpm.platform";

	private UserContext context;

	public ActionWeb() {
	}

	public ActionWeb(UserContext context) {
		this.context = context;
	}

	/**
	 * The user the page is built for
	 */
	public UserContext getContext() {
		// A page built with the no-argument constructor serves the user of the current request.
		if (context == null) {
			return DispatcherRequest.getUserContext();
		}
		return context;
	}

	/**
	 * The hidden form field that passes the session id back with the requests of the page
	 * (the sid macro of a template): <code>&lt;input type=hidden name=sid value=SID&gt;</code>
	 * and a line break; the field is empty without session
	 */
	public String getSIDFlag() {
		UserContext me = getContext();
		// Without a user or session the field still appears, with an empty value; the sid is
		// written unquoted.
		String sid = me == null || me.getSessionId() == null ? "" : me.getSessionId();
		return "<input type=hidden name=sid value=" + sid + ">\n";
	}

	/**
	 * The app whose command the page answers, the platform's app outside a request
	 */
	public AppContext getAppContext() {
		RequestContext request = DispatcherRequest.getContext();
		// A request without an app also falls back to the platform app.
		if (request != null && request.getAppContext() != null) {
			return request.getAppContext();
		}
		return AppsAPIManager.getInstance().getAppContext(PLATFORM_APP_ID);
	}

	/**
	 * The id of the app whose command the page answers, the platform's app outside a request
	 */
	public String getAppId() {
		// Makes the same choice as getAppContext but returns the platform id without looking the
		// app up.
		RequestContext request = DispatcherRequest.getContext();
		if (request != null && request.getAppContext() != null) {
			return request.getAppContext().getId();
		}
		return PLATFORM_APP_ID;
	}
}
