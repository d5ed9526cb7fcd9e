/*
 * Renders the security console home page: it passes the session id, a home URL for the group-list
 * command and an admin flag for super or security masters to the page template.
 */
package com.evvalio.bpms.commons.security.basic.web;

import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.security.mgtgrade.util.GradeSecurityUtil;
import com.evvalio.bpms.server.UserContext;

import java.util.HashMap;
import java.util.Map;

public class SecurityPortalWeb
{
	private UserContext _me;

	public SecurityPortalWeb(UserContext me)
	{
		this._me = me;
	}

	public String getSecurityPortal() {
		String sid = "<input type=hidden name=sid value=" + this._me.getSessionId() + ">\n";

		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("sid", sid);
		macroLibraries.put("sessionId", this._me.getSessionId());
		String homeURL = "";
		// Relative link that opens the security group list in the same session.
		homeURL = new StringBuilder("./w?sid=").append(this._me.getSessionId()).append("&cmd=CONSOLE_M_SEC_GROUP_LIST").toString();
		macroLibraries.put("homeURL", homeURL);
		macroLibraries.put("isAdmin", String.valueOf((GradeSecurityUtil.isSuperMaster(this._me.getUID())) || (GradeSecurityUtil.isSecurityMaster(this._me.getUID()))));
		return HtmlPageTemplate.merge("_bpm.platform", "console.m.sec.group.home.htm", macroLibraries);
	}
}
