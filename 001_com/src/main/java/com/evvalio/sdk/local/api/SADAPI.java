package com.evvalio.sdk.local.api;

import java.util.List;

import com.alibaba.fastjson.JSONObject;

/**
 * The archive (SAD) partitions that finished process data is moved to, served by the archive app.
 */
public interface SADAPI {

	/**
	 * Whether the archive app is installed and running.
	 */
	public boolean isSupportSAD();

	/**
	 * All partitions (id, subject ...), oldest first; empty when the archive app does not run.
	 */
	public List<JSONObject> getPartitions();

	/**
	 * A partition (id, subject ...), null if there is none of this id.
	 */
	public JSONObject getPartition(String partitionId);

	/**
	 * The partition that holds a process instance, null if it is in the working tables.
	 */
	public String queryPartitionIdByProcessInstId(String processInstId);
}
