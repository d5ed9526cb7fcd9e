/*
 * Handles the exact command "aws offline" by suspending the AWS server singleton's service and
 * printing a confirmation; any other input returns false so another handler can try it.
 */
package com.evvalio.bpms.server.shellcommand;

import com.evvalio.bpms.server.AWSServer;

public class AWSOfflineCommand implements BaseCommand {

	@Override
	public boolean executeCommand(String cmd) {
		if (cmd.equals("aws offline")) {
			AWSServer.getInstance().suspendService();
			System.out.println("AWS Service Offline!");
			return true;
		}
		return false;
	}

	public String help() {
		StringBuilder sb = new StringBuilder();
		sb.append("[aws offline]\n");
		sb.append("-----------------------------------\n");
		sb.append("暂时让AWS服务停止响应客户端请求\n");
		return sb.toString();
	}
	
}
