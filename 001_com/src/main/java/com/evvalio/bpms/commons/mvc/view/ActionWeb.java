package com.evvalio.bpms.commons.mvc.view;

import com.evvalio.bpms.server.UserContext;

/**
 * Base of the classes that build the pages and data of web commands for one user
 */
public class ActionWeb {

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
		return context;
	}

	public void setContext(UserContext context) {
		this.context = context;
	}

	/**
	 * The session id that the page passes back with its requests (the sid macro of a template),
	 * "" without session
	 */
	public String getSIDFlag() {
		if (context == null || context.getSessionId() == null) {
			return "";
		}
		return context.getSessionId();
	}
}
