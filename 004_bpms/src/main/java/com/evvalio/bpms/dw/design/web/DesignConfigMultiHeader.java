/*
 * Renders the multi-header designer page from a template that receives only the current session
 * id.
 */
package com.evvalio.bpms.dw.design.web;

import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.server.UserContext;

import java.util.HashMap;
import java.util.Map;

public class DesignConfigMultiHeader extends DesignConfig {
	public DesignConfigMultiHeader(UserContext user, String appId, String processGroupName, String processGroupId){
		super(user, appId, processGroupName, processGroupId);
	}
	/**
	 * dwViewId is not passed on. The sid value is the raw session id, not the hidden-input markup
	 * that sibling classes build.
	 */
	public String getMultiHeader(String dwViewId){
	 	Map<String, Object> macroLibraries=new HashMap<>();
		macroLibraries.put("sid", getContext().getSessionId());
		return HtmlPageTemplate.merge("_bpm.platform",
				"console.m.dw.design.multiheader.htm", macroLibraries);  
	}

}
