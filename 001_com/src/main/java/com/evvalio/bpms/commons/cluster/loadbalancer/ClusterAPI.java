/*
 * Reports cluster membership as a one-node list, rebuilt on every call from the server
 * configuration. As a result, isCluster is false and getWEBS lists only this node. sendClusterOp
 * turns its key-value array into a map and counts the nodes after the first. It then appends a
 * timestamped line to a bounded in-memory log, which printClusterInfos prints newest first.
 */
package com.evvalio.bpms.commons.cluster.loadbalancer;

import com.evvalio.bpms.server.conf.server.AWSServerConf;
import com.evvalio.bpms.util.ConsolePrinter;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 集群节点信息与节点间的操作通知。
 * <p>
 * 本服务以单节点运行：节点表中只有本节点，isCluster()为false；缓存等修改只作用于本地，
 * 发给其它节点的操作因没有其它节点而只记录在本节点的操作日志中
 */
public final class ClusterAPI {

	private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault());

	/**
	 * Captured when the class initializes and reported as this node's start time.
	 */
	private static final long START_TIME = System.currentTimeMillis();

	private static final int MAX_OPS = 50;

	private static final List<String> OPS = new ArrayList<String>();

	private ClusterAPI() {
	}

	/**
	 * The node of this server.
	 */
	private static NodeModel localNode() {
		return new NodeModel(AWSServerConf.getInstanceName(), AWSServerConf.getIp(), AWSServerConf.getMainServerPort(), START_TIME, NodeModel.STATUS_ONLINE);
	}

	/**
	 * 是否运行在多节点集群中
	 */
	public static boolean isCluster() {
		// getSERVERS returns one node here, so 1 > 1 makes this false.
		return getSERVERS().size() > 1;
	}

	/**
	 * 集群中的全部服务节点，本节点在前
	 */
	public static List<NodeModel> getSERVERS() {
		List<NodeModel> list = new ArrayList<NodeModel>();
		list.add(localNode());
		return list;
	}

	/**
	 * 在线服务节点的Web地址(ip:port)
	 */
	public static List<String> getWEBS() {
		List<String> list = new ArrayList<String>();
		for (NodeModel n : getSERVERS()) {
			if (n.getStatus() == NodeModel.STATUS_ONLINE) {
				list.add(n.getAddress());
			}
		}
		return list;
	}

	/**
	 * 通知集群中的其它节点执行一个操作
	 *
	 * @param kv 操作内容，键值交替排列，例如{"type","op_cc","id",id}
	 */
	public static void sendClusterOp(String[] kv) {
		Map<String, String> op = new LinkedHashMap<String, String>();
		// Pairs are read two at a time, and an odd trailing key is dropped; e.g.
		// {"type","op_cc","id"} yields {type=op_cc}.
		for (int i = 0; i + 1 < kv.length; i += 2) {
			op.put(kv[i], kv[i + 1]);
		}
		List<NodeModel> targets = new ArrayList<NodeModel>(getSERVERS());
		// The local node is always first, so removing index 0 leaves only the other nodes. With a
		// single node, the line reads -> 0 node(s).
		targets.remove(0);
		String line = TIME_FORMAT.format(Instant.now()) + " " + op + " -> " + targets.size() + " node(s)";
		synchronized (OPS) {
			OPS.add(line);
			// Keeps at most 50 lines by dropping the oldest.
			if (OPS.size() > MAX_OPS) {
				OPS.remove(0);
			}
		}
		if (AWSServerConf.isDebugCache()) {
			ConsolePrinter.info("[cluster op]" + line);
		}
	}

	/**
	 * 在控制台打印集群节点与最近的操作
	 */
	public static void printClusterInfos() {
		StringBuilder sb = new StringBuilder();
		sb.append("cluster: ").append(isCluster() ? "on" : "off (single node)").append("\n");
		for (NodeModel n : getSERVERS()) {
			sb.append("  ").append(n.getId()).append("  ").append(n.getAddress()).append("  ").append(n.getStatus() == NodeModel.STATUS_ONLINE ? "online" : "offline(" + n.getStatus() + ")");
			sb.append("  since ").append(TIME_FORMAT.format(Instant.ofEpochMilli(n.getStartTime()))).append("\n");
		}
		List<String> ops;
		synchronized (OPS) {
			// Copies under the lock, so building and printing the text does not block
			// sendClusterOp.
			ops = new ArrayList<String>(OPS);
		}
		Collections.reverse(ops);
		sb.append("recent ops: ").append(ops.size()).append("\n");
		for (String s : ops) {
			sb.append("  ").append(s).append("\n");
		}
		System.out.print(sb.toString());
	}
}
