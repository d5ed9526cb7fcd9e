/*
 * Renders the deploy tab of a login bridge by merging the runtime-open URL for the given numeric
 * id and the session flag into the deploy template.
 */
package com.evvalio.bpms.cc.loginbridge.web;

import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.server.UserContext;

import java.util.HashMap;
import java.util.Map;

public class LoginBridgeDeployTabWeb extends ActionWeb {

	public LoginBridgeDeployTabWeb(UserContext me) {
		super(me);
	}
	
	//取得发布Form
   public String getDeployForm (int loginBridgeId) {	
	   // Unlike the other tabs, this one takes an int id; the <#sid> token is left literal in the
	   // URL.
	   String deployUrl = "./login.wf?sid=<#sid>&cmd=CONSOLE_I_CC_LOGINBRIDGE_RUNTIME2_OPEN"
   	                  + "&loginBridgeId="+ loginBridgeId;
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("deployUrl", deployUrl);
		macroLibraries.put("sid", super.getSIDFlag());
		return HtmlPageTemplate.merge("_bpm.platform", "console.i.service.loginbridge.deploy.htm", macroLibraries);
	}
}
