/*
 * Builds the HTML form for creating or editing a ZooKeeper connection record. getEditWeb loads the
 * record from CCCache by id or starts a blank one for the app. It adds the common fields plus
 * connectString and authInfo to a macro map and merges that map into the zookeeper info page
 * template.
 */
package com.evvalio.bpms.cc.web;

import com.evvalio.bpms.cc.cache.CCCache;
import com.evvalio.bpms.cc.connector.CCPropertiesWeb;
import com.evvalio.bpms.cc.model.CCModel;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.util.UtilString;

import java.util.HashMap;
import java.util.Map;

/**
 * ZooKeeper 连接
 *
 */
public class ZooKeeperWeb extends CCPropertiesWeb {
	public static final String CONNECT_STR = "connectString";//连接地址
	public static final String AUTH = "authInfo";//授权 digest:uname:password

	@Override
	public String getCreateWeb(String appId) {
		// An empty id sends creation through getEditWeb's blank-model branch.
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
		// This type string equals HBaseWeb.Zookeeper, the type HBaseWeb lists to fill its
		// ZooKeeper select.
		macroLibraries.put("type", "zookeeper");

		// Map keys match the stored property keys, so the template reads connectString and
		// authInfo under the record's own names.
		this.putTxt(macroLibraries, ZooKeeperWeb.CONNECT_STR, ccModel);
		this.putTxt(macroLibraries, ZooKeeperWeb.AUTH, ccModel);

		this.setManagedInfo(appId, ccModel, macroLibraries);
		String ccPage = "console.i.cc.zookeeper.info.page.htm";
		return HtmlPageTemplate.merge("_bpm.platform", ccPage, macroLibraries);
	}


	private void putTxt(Map<String, Object> macroLibraries, String key, CCModel ccModel) {
		macroLibraries.put(key, ccModel.optString(key));
	}
}
