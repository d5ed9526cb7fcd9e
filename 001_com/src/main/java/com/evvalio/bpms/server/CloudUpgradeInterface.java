/*
 * Forwards an upgrade action to the cloud as JSON text; a null json fails here, before requestPaaS
 * can catch anything.
 */
package com.evvalio.bpms.server;

import com.alibaba.fastjson.JSONObject;

/**
 * Upgrade actions of a PaaS cloud node (upgrade-state ...), sent to the cloud through
 * {@link CloudNodeInterface}.
 */
public final class CloudUpgradeInterface {

	private CloudUpgradeInterface() {
	}

	/**
	 * @param json {"action":..,"data":{..}}
	 * @return the cloud's answer
	 */
	public static JSONObject fireAction(JSONObject json) {
		return CloudNodeInterface.requestPaaS(json.toJSONString());
	}
}
