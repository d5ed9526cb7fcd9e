/*
 * Static helpers over the SADAPI from SDK: they parse partition id lists, find the partition that
 * holds a process instance or a query's data, and fill list-page macros. Each lookup first checks
 * isSupportSAD and, without archive support, acts as if only the working tables exist.
 */
package com.evvalio.sdk.local.api.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.util.Html;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.SADAPI;
import com.evvalio.sdk.local.api.SADSupport;

/**
 * Helpers for the archive (SAD) partitions in queries and list pages.
 */
public final class SADUtil {

	private SADUtil() {
	}

	/**
	 * The partitions of a list of partition ids separated by a comma; null for an empty list (the
	 * working tables).
	 */
	public static String[] toPartition(String partitionIds) {
		if (UtilString.isEmpty(partitionIds)) {
			return null;
		}
		List<String> ids = new ArrayList<String>();
		// Blank entries are skipped: " p1, ,p2" gives ["p1","p2"], and ",," gives null just as an
		// empty string does.
		for (String id : partitionIds.split(",")) {
			if (!UtilString.isEmpty(id.trim())) {
				ids.add(id.trim());
			}
		}
		return ids.isEmpty() ? null : ids.toArray(new String[ids.size()]);
	}

	/**
	 * The partition that holds a process instance, null if it is in the working tables or the
	 * archive app does not run.
	 */
	public static String getArchive(String processInstId) {
		SADAPI api = SDK.getSADAPI();
		if (!api.isSupportSAD()) {
			return null;
		}
		return api.queryPartitionIdByProcessInstId(processInstId);
	}

	/**
	 * Whether a process instance was moved to an archive partition.
	 */
	public static boolean isArchive(ProcessInstance processInst) {
		// Costs one partition lookup. A null instance is never archived.
		return processInst != null && !UtilString.isEmpty(getArchive(processInst.getId()));
	}

	/**
	 * The first partition in which the query finds data, null if none does.
	 */
	public static String getExistData(SADSupport<?> query) {
		SADAPI api = SDK.getSADAPI();
		if (!api.isSupportSAD()) {
			return null;
		}
		for (JSONObject partition : api.getPartitions()) {
			String id = partition.getString("id");
			// The query is changed in place and keeps the last partition set, even when no
			// partition has data.
			query.partition(id);
			// Partitions are tried in the order getPartitions returns them, so the first one with
			// a count above zero wins.
			if (query.count() > 0) {
				return id;
			}
		}
		return null;
	}

	/**
	 * Puts the archive choice of a list page into its macros: isSupportSAD and sadOptions (the
	 * option tags of the partitions). The claim list (useType -1) reads working tasks only, so it
	 * gets no options.
	 *
	 * @param useType 0 process instance list, 1 task list, -1 claim list, 3 worklist
	 */
	public static void setTemplate(Map<String, Object> macroLibraries, int useType) {
		SADAPI api = SDK.getSADAPI();
		// With useType -1, or without archive support, isSupportSAD is false and sadOptions is an
		// empty string; both keys are always put.
		boolean support = useType != -1 && api.isSupportSAD();
		StringBuilder options = new StringBuilder();
		if (support) {
			for (JSONObject partition : api.getPartitions()) {
				// Ids and subjects are HTML-encoded because they go straight into the page markup.
				options.append("<option value=\"").append(Html.encodeForHTML(partition.getString("id"))).append("\">");
				options.append(Html.encodeForHTML(partition.getString("subject"))).append("</option>");
			}
		}
		macroLibraries.put("isSupportSAD", support);
		macroLibraries.put("sadOptions", options.toString());
	}
}
