/*
 * Builds the console create and edit pages for a system identity connector by filling a map of
 * template values and merging it into the shared identity template.
 */
package com.evvalio.bpms.cc.wscenter;

import com.evvalio.bpms.cc.cache.CCCache;
import com.evvalio.bpms.cc.connector.CCPropertiesWeb;
import com.evvalio.bpms.cc.model.CCModel;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;

import java.util.HashMap;
import java.util.Map;

public class WsSysIdentityProfile extends CCPropertiesWeb {
	
	/**
	 * Property keys inside the connector's JSON properties.
	 */
	public static final String KEY_ut_pwd="ut_pwd";
	public static final String KEY_keypass="keypass";

	@Override
	public String getCreateWeb(String appId) {
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("appId", appId);
		macroLibraries.put("properties", "{}");
		macroLibraries.put("id", "");
		macroLibraries.put("name", "");
		macroLibraries.put("desc", "");
		// The template gets an empty JSON array for rules on both pages.
		macroLibraries.put("rules", "[]");
		// New identities start with debug on, while the edit page uses the stored log flag
		// instead.
		macroLibraries.put("debug", true);
		macroLibraries.put("type", "sysidentity");
		setManagedInfo(appId, null, macroLibraries);
		String ccPage ="console.i.cc.identity.info.page.htm";
		return HtmlPageTemplate.merge("_bpm.platform", ccPage, macroLibraries);
	}
	
	@Override
	public String getEditWeb(String id,String appId) {
		Map<String,Object> macroLibraries =new HashMap<String,Object>();
		CCModel ccModel=CCCache.getInstance().getModel(id);
		macroLibraries.put("appId",appId);
		macroLibraries.put("id",id);
		macroLibraries.put("desc",ccModel.getDesc());
		macroLibraries.put("properties", ccModel.getProperties());
		macroLibraries.put("debug", ccModel.isLog());
		// Rules are never loaded from the model, so the edit page also starts from an empty list.
		macroLibraries.put("rules", "[]");
		macroLibraries.put("name", ccModel.getName());
		macroLibraries.put("type", "sysidentity");
		setManagedInfo(appId, ccModel, macroLibraries);
		String ccPage ="console.i.cc.identity.info.page.htm";
		return HtmlPageTemplate.merge("_bpm.platform", ccPage, macroLibraries);
	}
	
}
