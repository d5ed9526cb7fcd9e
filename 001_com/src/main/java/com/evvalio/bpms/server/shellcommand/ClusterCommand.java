/*
 * Handles the exact command "cluster" by having ClusterAPI print the cluster information; any
 * other input returns false so another handler can try it.
 */
package com.evvalio.bpms.server.shellcommand;

import com.evvalio.bpms.commons.cluster.loadbalancer.ClusterAPI;

public class ClusterCommand implements BaseCommand {

	@Override
	public boolean executeCommand(String cmd) {
		if(cmd.equals("cluster")){
			ClusterAPI.printClusterInfos();
			return true;
		}
		return false;
	}

	public String help() {
		StringBuilder sb = new StringBuilder();
		sb.append("[cluster]\n");
		sb.append("-----------------------------------\n");
		sb.append("启动或停止SLA监控服务\n");
		return sb.toString();
	}
}
