/*
 * Builds the HTML form for creating or editing a connection record of this class. getEditWeb loads
 * the record from CCCache by id or starts a blank one for the app. It puts the common fields plus
 * host, database, username, password and maxTotal into a macro map and merges the map into the
 * mongodb info page template with type set to mongoDB.
 */
package com.evvalio.bpms.cc.web;

import com.evvalio.bpms.cc.cache.CCCache;
import com.evvalio.bpms.cc.connector.CCPropertiesWeb;
import com.evvalio.bpms.cc.model.CCModel;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.util.UtilString;
import com.mongodb.MongoClientURI;

import java.util.HashMap;
import java.util.Map;

/**
 * MongoDB连接
 *
 */
public class SparkWeb extends CCPropertiesWeb {


	@Override
	public String getCreateWeb(String appId) {
		// An empty id selects getEditWeb's blank-model branch.
		return this.getEditWeb("", appId);
	}

	@Override
	public String getEditWeb(String id, String appId) {
		CCModel ccModel = new CCModel();
		if (!UtilString.isEmpty(id)) {
			ccModel = CCCache.getInstance().getModel(id);
		} else {
			ccModel.setAppId(appId);
		}

		Map<String, Object> macroLibraries = new HashMap<>();
		macroLibraries.put("id", id);
		macroLibraries.put("name", ccModel.getName());
		macroLibraries.put("appId", ccModel.getAppId());
		macroLibraries.put("properties", ccModel.getProperties());
		macroLibraries.put("desc", ccModel.getDesc());
		macroLibraries.put("debug", this.getRadioGroup("debug", true));
		macroLibraries.put("type", "mongoDB");

		this.putTxt(macroLibraries, "host", ccModel);

		this.putTxt(macroLibraries, "database", ccModel);

		this.putTxt(macroLibraries, "username", ccModel);

		this.putTxt(macroLibraries, "password", ccModel);

		MongoClientURI mu = new MongoClientURI("mongodb://localhost");
		// maxTotal falls back to the MongoDB driver's default connections-per-host, read from a
		// URI parsed only for its options, when the record stores nothing.
		this.putTxt(macroLibraries, "maxTotal", ccModel, mu.getOptions().getConnectionsPerHost());


		this.setManagedInfo(appId, ccModel, macroLibraries);
		String ccPage = "console.i.cc.mongodb.info.page.htm";
		return HtmlPageTemplate.merge("_bpm.platform", ccPage, macroLibraries);
	}


	private void putTxt(Map<String, Object> macroLibraries, String key, CCModel ccModel) {
		macroLibraries.put(key, ccModel.optString(key));
	}

	/**
	 * Any empty value from getString is replaced by def, here the driver default.
	 */
	private void putTxt(Map<String, Object> macroLibraries, String key, CCModel ccModel, Object def) {
		String s = ccModel.getString(key);
		macroLibraries.put(key, UtilString.isEmpty(s) ? def : s);
	}
}
