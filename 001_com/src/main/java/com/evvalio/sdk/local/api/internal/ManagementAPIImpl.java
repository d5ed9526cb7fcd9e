/*
 * Lists the cluster's server nodes as ServerNode views.
 */
package com.evvalio.sdk.local.api.internal;

import java.util.ArrayList;
import java.util.List;

import com.evvalio.bpms.commons.cluster.loadbalancer.ClusterAPI;
import com.evvalio.bpms.commons.cluster.loadbalancer.NodeModel;
import com.evvalio.sdk.local.api.ManagementAPI;

/**
 * The management API on the nodes the cluster knows.
 */
public class ManagementAPIImpl implements ManagementAPI {

	@Override
	public List<ServerNode> getServerNodes() {
		// A new list on each call; each entry's name is the node id, read from the captured
		// NodeModel when getName is called.
		List<ServerNode> list = new ArrayList<ServerNode>();
		for (final NodeModel node : ClusterAPI.getSERVERS()) {
			list.add(new ServerNode() {
				@Override
				public String getName() {
					return node.getId();
				}
			});
		}
		return list;
	}
}
