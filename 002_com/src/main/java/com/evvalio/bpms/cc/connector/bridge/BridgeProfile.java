/*
 * Serves the console for a login-bridge connector. save reads form settings from a JSON profile
 * into a LoginBridgeModel and stores it, and the create and edit methods fill HTML templates. The
 * id argument alone decides insert or update, and an edit starts from the model in
 * LoginBridgeCache, so fields the profile does not set keep their cached values.
 */
package com.evvalio.bpms.cc.connector.bridge;

import com.evvalio.bpms.cc.connector.CCPropertiesWeb;
import com.evvalio.bpms.cc.loginbridge.cache.LoginBridgeCache;
import com.evvalio.bpms.cc.loginbridge.dao.LoginBridgeDaoFactory;
import com.evvalio.bpms.cc.loginbridge.model.LoginBridgeModel;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.server.UserContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class BridgeProfile extends CCPropertiesWeb {
	public String save(UserContext me, String id, String name,
			boolean logEnable, String profile) {
		LoginBridgeModel model = new LoginBridgeModel();
		JSONObject jo = JSONObject.fromObject(profile);
		// A null, empty or zero id means a new bridge, which keeps the blank model; any other id
		// edits the cached model.
		if (id == null || "".equals(id) || Integer.parseInt(id) == 0) {
		} else {
			model = LoginBridgeCache.getModel(id);
		}
		model._formMethod = jo.getString("formMethod");
		model._formAction = jo.getString("formAction");
		model._title = name;
		if (id == null || "".equals(id) || Integer.parseInt(id) == 0) {
			LoginBridgeDaoFactory.createLoginBridge().insert(model);
		} else {
			LoginBridgeDaoFactory.createLoginBridge().update(model);
		}
		// Insert sets model._id, so the reply carries the new id: id abc gives
		// OK:{id:'B_abc',type:'login'}.
		return "OK:{id:'B_" + model._id + "',type:'" + "login" + "'}";
	}
	
	/**
	 * Each tab entry is a label and a command name split by '|', and the list goes to the template
	 * as a JSON array string.
	 */
	private String getTab(String loginBridgeId, String appId) {
		List tabs = new ArrayList();
		tabs.add("基本信息|CONSOLE_I_CC_LOGINBRIDGE_BASEDATA_OPEN");
		tabs.add("应用接口|CONSOLE_I_CC_LOGINBRIDGE_MAP_OPEN");
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("tabArray", JSONArray.fromObject(tabs).toString());
		macroLibraries.put("id", loginBridgeId);
		macroLibraries.put("appId", appId);
		return HtmlPageTemplate.merge("_bpm.platform",
				"console.i.cc.bridge.open.htm", macroLibraries);
	}

	@Override
	public String getCreateWeb(String appId) {
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("type", "login");
		macroLibraries.put("id", "");
		macroLibraries.put("appId", appId);
		return HtmlPageTemplate.merge("_bpm.platform",
				"console.i.cc.bridge.create.page.htm", macroLibraries);
	}

	@Override
	public String getEditWeb(String id, String appId) {
		return getTab(id, appId);
	}

}
