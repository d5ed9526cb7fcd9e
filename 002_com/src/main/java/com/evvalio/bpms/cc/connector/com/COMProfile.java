/*
 * Builds the HTML forms for creating and editing a COM connection profile. Each form fills a macro
 * map and merges it with the same template. The create form gets fixed defaults (local host, port
 * 135, a preset clsid, debug on). The edit form reads the values back from the model cached under
 * the given id. The PROFILE_* constants are the property keys that COMHandler also reads.
 */
package com.evvalio.bpms.cc.connector.com;

import com.evvalio.bpms.cc.cache.CCCache;
import com.evvalio.bpms.cc.connector.CCPropertiesWeb;
import com.evvalio.bpms.cc.model.CCModel;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.util.UtilString;

import java.util.HashMap;
import java.util.Map;

public class COMProfile extends CCPropertiesWeb{
	/**
	 * These are keys into the model's property set, so changing one breaks profiles that were
	 * saved under the old key.
	 */
	public static final String PROFILE_HOST = "host";
	public static final String PROFILE_DOMAIN = "domain";
	public static final String PROFILE_PORT = "port";
	public static final String PROFILE_CLSID = "clsid";

	public COMProfile() {

	}

	public String getCreateWeb(String appId) {
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		// 基本信息
		macroLibraries.put("name", "");
		macroLibraries.put("user", "");
		macroLibraries.put("password", "");
		macroLibraries.put("diyData", "[]");

		// COM
		macroLibraries.put("host", "127.0.0.1");
		macroLibraries.put("domain", "127.0.0.1");
		macroLibraries.put("port", "135");
		macroLibraries.put("clsid", "6fba474b-43ac-11ce-9a0e-00aa0062bb4c");
		macroLibraries.put("group", "");
		macroLibraries.put("debug", true);
		macroLibraries.put("id", "");
		
		macroLibraries.put("type", "com");
		macroLibraries.put("appId", appId);
		return HtmlPageTemplate.merge("_bpm.platform",
				"console.i.cc.com.create.page.htm", macroLibraries);
	}

	public String getEditWeb(String id,String appId) {
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		// Every field below comes from this cached model, so the form shows the values as they
		// were last stored.
		CCModel model = CCCache.getInstance().getModel(id);
		macroLibraries.put("name", model.getName());
		macroLibraries.put("user", model.optString("user"));
		macroLibraries.put("password", model.optString("password"));
		macroLibraries.put("domain", model.optString("domain"));
		String dd = model.optString("diyData");
		// An empty diyData is replaced by "[]", so the template always receives a JSON array
		// literal, the same value the create form uses.
		if(UtilString.isEmpty(dd)) {
			dd = "[]";
		}
		macroLibraries.put("diyData", dd);
		// COM
		macroLibraries.put("host", model.optString("host"));
		macroLibraries.put("port", model.optString("port"));
		macroLibraries.put("clsid", model.optString("clsid"));
		macroLibraries.put("group", model.getGroup());
		macroLibraries.put("debug", model.isLog());
		macroLibraries.put("id", id);
		
		macroLibraries.put("appId", appId);
		macroLibraries.put("type", "com");
		// Both forms use one template and differ only in their values; for example, id is empty on
		// create and set on edit.
		return HtmlPageTemplate.merge("_bpm.platform",
				"console.i.cc.com.create.page.htm", macroLibraries);
				
	}
}
