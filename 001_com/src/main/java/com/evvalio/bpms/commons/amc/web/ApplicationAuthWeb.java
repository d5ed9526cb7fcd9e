/*
 * Builds one HTML table row per installed app the current user may see, sorted by name, and merges
 * the rows and their count into the authorisation template. The state cell depends on the product
 * id. An app without one is private and needs no authorisation; otherwise
 * AppStoreHttpRequestUtil.isPaid chooses between authorised and unauthorised.
 */
package com.evvalio.bpms.commons.amc.web;

import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.commons.amc.AMCAPIManager;
import com.evvalio.bpms.commons.appstore.util.AppStoreHttpRequestUtil;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.Html;
import com.evvalio.bpms.util.UtilString;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The authorisation of the installed apps: which of them come from the app store (product id)
 * and whether the store reports them paid.
 */
public class ApplicationAuthWeb extends AMCWeb {

	public ApplicationAuthWeb(UserContext me) {
		super(me);
	}

	public String getApplicationAuthPage() {
		List<AppContext> apps = AMCAPIManager.getVisibleInstalledApps(getContext().getUID());
		AppsAPIManager.getInstance().sortAppByName(apps);
		StringBuilder rows = new StringBuilder();
		int count = 0;
		for (AppContext app : apps) {
			String productId = app.getProductId();
			String state;
			// isPaid is asked only for apps with a product id, once per such app and page load.
			if (UtilString.isEmpty(productId)) {
				state = "私有应用，无需授权";
			} else if (AppStoreHttpRequestUtil.isPaid(productId)) {
				state = "已授权";
			} else {
				state = "未授权";
			}
			// count numbers the rows from 1; after the loop it equals the number of apps, which
			// goes to the template as appCount.
			count++;
			// Name, id and product id pass through Html.escape. The version cell joins version and
			// build number, so 3.2 and 5 show as 3.2.5.
			rows.append("<tr><td>").append(count).append("</td><td>").append(Html.escape(app.getName())).append("</td><td>").append(Html.escape(app.getId())).append("</td><td>")
					.append(app.getVersion()).append(".").append(app.getBuildNo()).append("</td><td>").append(Html.escape(productId)).append("</td><td>").append(state).append("</td></tr>");
		}
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("sid", getContext().getSessionId());
		macroLibraries.put("appCount", count);
		macroLibraries.put("authList", rows.toString());
		return HtmlPageTemplate.merge("_bpm.platform", "console.admin.amc.appauth.htm", macroLibraries);
	}
}
