/*
 * Base of the console's screens. Subclasses inherit the UserContext held by ActionWeb and render
 * pages by merging templates of _bpm.platform with a map of macros.
 */
package com.evvalio.bpms.commons.amc.web;

import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.server.UserContext;

import java.util.HashMap;
import java.util.Map;

/**
 * The application management console (AMC): its frame page, and the base of its screens.
 */
public class AMCWeb extends ActionWeb {

	public AMCWeb(UserContext me) {
		super(me);
	}

	/**
	 * The console frame; its menu opens the dashboard, apps, install, upgrade, uninstall,
	 * develop, message center and app store screens.
	 */
	public String getHomePage() {
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		// The frame template gets one macro, the caller's session id, under the name sid.
		macroLibraries.put("sid", getContext().getSessionId());
		return HtmlPageTemplate.merge("_bpm.platform", "console.admin.amc.htm", macroLibraries);
	}
}
