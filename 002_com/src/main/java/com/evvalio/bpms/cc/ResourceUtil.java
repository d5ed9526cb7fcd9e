/*
 * Reads the parameter rules of a service model, whether they are stored as a parsed JSON array or
 * as JSON text.
 */
package com.evvalio.bpms.cc;

import com.evvalio.bpms.cc.model.CCModel;
import com.alibaba.fastjson.JSONArray;

/**
 * The resources a published service guards.
 */
public class ResourceUtil {

	private ResourceUtil() {
	}

	/**
	 * The parameter rules of a service (property "require"): a JSON array of
	 * {"annotation": parameter annotation class, "values": [allowed values]}; null when it has none.
	 */
	public static JSONArray getRequire(CCModel cc) {
		// A null model is treated like a model without rules.
		Object o = cc == null ? null : cc.get("require");
		if (o == null || "".equals(o)) {
			return null;
		}
		if (o instanceof JSONArray) {
			return (JSONArray) o;
		}
		// Any other stored value is parsed as JSON text, and text that is not a JSON array makes
		// fastjson throw.
		return JSONArray.parseArray(String.valueOf(o));
	}
}
