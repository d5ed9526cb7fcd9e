/*
 * Builds the HTML form for creating or editing a Kafka connection record. getEditWeb loads the
 * record from CCCache by id, or starts a blank one carrying only appId, puts its common fields and
 * three Kafka properties into a macro map, and merges the map into the kafka info page template.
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
 * Kafka 连接
 *
 */
public class KafkaWeb extends CCPropertiesWeb {
	public static final String BTServers = "bootstrap.servers";

	public static final String PEXT = "sp";
	public static final String CEXT = "rp";

	@Override
	public String getCreateWeb(String appId) {
		// Passing an empty id routes creation through the blank-model branch of getEditWeb.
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
		macroLibraries.put("type", "kafka");

		// Each map key equals the stored property key, so the template reads bootstrap.servers, sp
		// and rp under the same names the record uses.
		this.putTxt(macroLibraries, KafkaWeb.BTServers, ccModel);
		this.putTxt(macroLibraries, KafkaWeb.PEXT, ccModel);
		this.putTxt(macroLibraries, KafkaWeb.CEXT, ccModel);

		this.setManagedInfo(appId, ccModel, macroLibraries);
		String ccPage = "console.i.cc.kafka.info.page.htm";
		return HtmlPageTemplate.merge("_bpm.platform", ccPage, macroLibraries);
	}


	private void putTxt(Map<String, Object> macroLibraries, String key, CCModel ccModel) {
		macroLibraries.put(key, ccModel.optString(key));
	}
}
