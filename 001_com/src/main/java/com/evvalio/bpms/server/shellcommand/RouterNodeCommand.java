/*
 * On "node", prints how this server is reached and what state it is in: instance name, IP with
 * main port, file server port, cluster flag, and the status of the AWSServer singleton. Other
 * lines return false.
 */
package com.evvalio.bpms.server.shellcommand;

import com.evvalio.bpms.server.AWSServer;
import com.evvalio.bpms.server.conf.server.AWSServerConf;

public class RouterNodeCommand implements BaseCommand {

	@Override
	public boolean executeCommand(String cmd) {
		if (cmd.equals("node")) {
			AWSServer server = AWSServer.getInstance();
			System.out.println("Instance=[" + AWSServerConf.getInstanceName() + "]");
			System.out.println("Address=[" + AWSServerConf.getIp() + ":" + AWSServerConf.getMainServerPort() + "]");
			System.out.println("FileServer=[" + AWSServerConf.getFileServerPort() + "]");
			System.out.println("Cluster=[" + AWSServerConf.isClusterService() + "]");
			// The status is read when the command runs, so it reflects the server at that moment.
			System.out.println("Status=[" + server.getStatus() + "]");
			return true;
		}
		return false;
	}

	public String help() {
		StringBuilder sb = new StringBuilder();
		sb.append("[node]\n");
		sb.append("-----------------------------------\n");
		sb.append("显示本节点的路由地址和状态\n");
		return sb.toString();
	}
}
