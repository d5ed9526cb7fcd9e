/*
 * Immutable, serializable description of one server node, exposing its id, start time, status and
 * an ip:port address built on each call.
 */
package com.evvalio.bpms.commons.cluster.loadbalancer;

import java.io.Serializable;

/**
 * 集群中的一个服务节点
 */
public class NodeModel implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * 节点状态：在线
	 */
	public static final int STATUS_ONLINE = 0;

	private final String id;

	private final String ip;

	private final int port;

	private final long startTime;

	private final int status;

	public NodeModel(String id, String ip, int port, long startTime, int status) {
		this.id = id;
		this.ip = ip;
		this.port = port;
		this.startTime = startTime;
		this.status = status;
	}

	/**
	 * 节点ID，即实例名
	 */
	public String getId() {
		return this.id;
	}

	public long getStartTime() {
		return this.startTime;
	}

	/**
	 * 0在线，1离线
	 */
	public int getStatus() {
		// ClusterAPI compares this with STATUS_ONLINE to pick online nodes and to label the rest
		// offline.
		return this.status;
	}

	/**
	 * 节点的Web地址，ip:port
	 */
	public String getAddress() {
		return this.ip + ":" + this.port;
	}
}
