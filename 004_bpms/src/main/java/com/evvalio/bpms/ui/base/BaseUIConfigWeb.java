/*
 * Abstract base for component configuration pages, holding the component id and group that select
 * the page's HTML template.
 */
package com.evvalio.bpms.ui.base;

import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.server.UserContext;

/**
 * 组件操作基类
 * 
 */
public abstract class BaseUIConfigWeb extends ActionWeb {

	private String uiId;
	private String uiGroup;
	/**
	 * Set only through setAppId; getAppId returns null until then.
	 */
	private String appId;

	public BaseUIConfigWeb(String uiId, String uiGroup, UserContext me) {
		super(me);
		this.uiId = uiId;
		this.uiGroup = uiGroup;
	}

	public abstract String getConfigWebPage(String selectedList);

	public String getTemplateName() {
		String htmTemplateRootName = "console.m.ui.design.";
		String htmlTemplate = "";
		// The first six characters, the "AWSUI." prefix, are dropped and the rest is lowercased.
		// For example, id "AWSUI.XCode" in group "adv" gives "console.m.ui.design.adv.xcode.htm".
		// An id shorter than six characters throws.
		htmlTemplate = htmTemplateRootName + this.uiGroup + "." + this.uiId.substring("AWSUI.".length()).toLowerCase()
				+ ".htm";
		return htmlTemplate;
	}

	@Override
	public String getAppId() {
		return this.appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}
	

}
