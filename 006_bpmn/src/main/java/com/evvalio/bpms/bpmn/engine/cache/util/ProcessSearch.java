/*
 * Scans every cached process definition and puts into the caller's map those whose name, category
 * or group name contains the trimmed, lower-cased query. A non-empty uid adds the AMC model-access
 * check for each hit. Results are keyed by definition id, so repeated calls into one map overwrite
 * rather than duplicate.
 */
package com.evvalio.bpms.bpmn.engine.cache.util;

import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.commons.amc.AMCAPIManager;
import com.evvalio.bpms.util.UtilString;

import java.util.Iterator;
import java.util.Map;

/**
 * 流程模型检索
 */
public class ProcessSearch {

	/**
	 * Puts into result (by id) each definition whose name, category or group name holds the
	 * query text (case ignored) and that the user may see. An empty query matches none.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static void getSearchProcessDefResult(String query, Map result, String uid) {
		if (UtilString.isEmpty(query)) {
			return;
		}
		// Lower-casing the query here and each text in contains makes the match case-insensitive.
		String q = query.trim().toLowerCase();
		Iterator<ProcessDefinition> it = ProcessDefCache.getInstance().iterator();
		while (it.hasNext()) {
			ProcessDefinition pd = it.next();
			if (contains(pd.getName(), q) || contains(pd.getCategoryName(), q) || contains(pd.getProcessGroupName(), q)) {
				if (UtilString.isEmpty(uid) || AMCAPIManager.isXModelAccess(pd, uid)) {
					result.put(pd.getId(), pd);
				}
			}
		}
	}

	private static boolean contains(String text, String q) {
		// A null field simply does not match, so a definition without a category can still match
		// by name.
		return text != null && text.toLowerCase().indexOf(q) > -1;
	}
}
