/*
 * Builds the full-screen SQL console page by merging a platform template with the SQL text and a
 * read-only flag.
 */
package com.evvalio.bpms.ui.awsfullsql;

import com.evvalio.bpms.commons.amc.AMCAPIManager;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilString;

import java.util.HashMap;
import java.util.Map;

public class SqlFullScreenWeb  extends ActionWeb {
	
	public SqlFullScreenWeb() {
		super();
	}

	public SqlFullScreenWeb(UserContext userContext) {
		super(userContext);
	}
	
	public String getFullScreenPage(UserContext me, String sqlVal, String appId) {
		Map<String, Object> macroLibraries = new HashMap<String, Object>();		
		boolean isReadOnlyAppAuth = false;
		// The flag is set only when an app id is given and the user holds just read-only access to
		// that app; a blank app id leaves it false.
		if (!UtilString.isEmpty(appId) && AMCAPIManager.isJustReadonlyAppAuth(appId, me.getUID())) {
			isReadOnlyAppAuth = true;
		}
		macroLibraries.put("sqlVal", sqlVal);
		macroLibraries.put("isReadOnlyAppAuth", isReadOnlyAppAuth);
		return HtmlPageTemplate.merge("_bpm.platform","console.fullscreen.page.htm", macroLibraries);
	}

}
