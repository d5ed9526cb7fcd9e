package com.evvalio.sdk.local.api;

import java.util.List;

/**
 * The management of the server nodes.
 */
public interface ManagementAPI {

	/**
	 * The nodes of the cluster (this server alone when it runs on its own).
	 */
	public List<ServerNode> getServerNodes();

	/**
	 * A server node.
	 */
	public interface ServerNode {

		/**
		 * The instance name of the node.
		 */
		public String getName();
	}
}
