/*
 * Builds the HTML form for creating or editing a MongoDB connection record. getEditWeb loads the
 * record from CCCache by id or starts a blank one for the app, then fills a macro map with the
 * common fields and connection properties, giving authdb and maxTotal defaults when the record has
 * none. The map is merged into the mongodb info page template.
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
public class MongoDBWeb extends CCPropertiesWeb {

	public static final String DATABASE = "database";
	public static final String HOST = "host";
	public static final String AUTHDB = "authdb";
	public static final String MAXTOTAL = "maxTotal";
	public static final String SSL = "useSsl";
	/**
	 * 副本集合
	 */
	public static final String REPLSET = "replSet";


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

		//IP 端口
		this.putTxt(macroLibraries, MongoDBWeb.HOST, ccModel);

		this.putTxt(macroLibraries, MongoDBWeb.DATABASE, ccModel);

		this.putTxt(macroLibraries, "user", ccModel);

		this.putTxt(macroLibraries, "password", ccModel);
		// A record with an empty authdb value shows admin as the authentication database.
		this.putTxt(macroLibraries, MongoDBWeb.AUTHDB, ccModel, "admin");

		this.putTxt(macroLibraries, MongoDBWeb.REPLSET, ccModel);

		// The URI is parsed only to read the driver's default connections-per-host, which becomes
		// the maxTotal shown when the record stores none; a record storing 50 shows 50.
		MongoClientURI mu = new MongoClientURI("mongodb://localhost");
		this.putTxt(macroLibraries, MongoDBWeb.MAXTOTAL, ccModel, mu.getOptions().getConnectionsPerHost());


		this.setManagedInfo(appId, ccModel, macroLibraries);
		String ccPage = "console.i.cc.mongodb.info.page.htm";
		return HtmlPageTemplate.merge("_bpm.platform", ccPage, macroLibraries);
	}


	private void putTxt(Map<String, Object> macroLibraries, String key, CCModel ccModel) {
		macroLibraries.put(key, ccModel.optString(key));
	}

	/**
	 * Unlike the three-argument helper, this one reads getString and substitutes def whenever that
	 * value is empty, so the template may receive a number rather than a string.
	 */
	private void putTxt(Map<String, Object> macroLibraries, String key, CCModel ccModel, Object def) {
		String s = ccModel.getString(key);
		macroLibraries.put(key, UtilString.isEmpty(s) ? def : s);
	}
}
