/*
 * Asks the archive app for its partitions and for the partition that holds a process instance,
 * using ASLP calls made in the platform's app context. Both public lookups first check that the
 * app is active; if it is not, they return an empty list or null without calling it. Every call
 * that does go out passes through call, which turns a missing or error response into an exception.
 * getPartition reuses getPartitions, so each lookup by id fetches the whole list again.
 */
package com.evvalio.sdk.local.api.internal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSAPIException;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.AppAPI;
import com.evvalio.sdk.local.api.SADAPI;

/**
 * The archive API on the archive (SAD) app and its ASLP services: queryPartitions (data: the
 * partitions, each with id and subject) and queryPartitionIdByProcessInstId (parameter
 * processInstId, data: the partition id or empty). Without the app no data is archived: there are
 * no partitions and every instance is in the working tables.
 */
public class SADAPIImpl implements SADAPI {
	private static final String SAD_APP = "com.evvalio.apps.addons.sad";

	@Override
	public boolean isSupportSAD() {
		return SDK.getAppAPI().isActive(SAD_APP);
	}

	private ResponseObject call(String service, Map<String, Object> params) {
		AppAPI appAPI = SDK.getAppAPI();
		String aslp = "aslp://" + SAD_APP + "/" + service;
		ResponseObject ro = appAPI.callASLP(appAPI.getAppContext("_bpm.platform"), aslp, params);
		if (ro == null || ro.isErr()) {
			throw new AWSAPIException("调用" + aslp + "返回" + (ro == null ? "" : ro.getMsg()));
		}
		return ro;
	}

	@Override
	public List<JSONObject> getPartitions() {
		List<JSONObject> list = new ArrayList<JSONObject>();
		if (!isSupportSAD()) {
			return list;
		}
		// A null data array is treated like an empty one, and entries are copied in their order.
		JSONArray partitions = call("queryPartitions", new HashMap<String, Object>()).getData(JSONArray.class);
		if (partitions != null) {
			for (int i = 0; i < partitions.size(); i++) {
				list.add(partitions.getJSONObject(i));
			}
		}
		return list;
	}

	@Override
	public JSONObject getPartition(String partitionId) {
		for (JSONObject p : getPartitions()) {
			if (partitionId != null && partitionId.equals(p.getString("id"))) {
				return p;
			}
		}
		return null;
	}

	@Override
	public String queryPartitionIdByProcessInstId(String processInstId) {
		if (!isSupportSAD()) {
			return null;
		}
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("processInstId", processInstId);
		Object data = call("queryPartitionIdByProcessInstId", params).getData();
		// Data of any type is turned into its string form; null and the empty string both become
		// null, so callers get null whether the app is missing or no partition was returned.
		String id = data == null ? null : data.toString();
		return UtilString.isEmpty(id) ? null : id;
	}
}
