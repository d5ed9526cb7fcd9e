/*
 * Handles the exact command "aws online" by resuming the AWS server singleton's service and
 * printing a confirmation; any other input returns false.
 */
package com.evvalio.bpms.server.shellcommand;

import com.evvalio.bpms.server.AWSServer;

public class AWSOnlineCommand implements BaseCommand {

	@Override
	public boolean executeCommand(String cmd) {
		if (cmd.equals("aws online")) {
			AWSServer.getInstance().resumeService();
			System.out.println("AWS Service Online!");			
			return true;
		}
		return false;
	}

	public String help() {
		StringBuilder sb = new StringBuilder();
		sb.append("[aws online]\n");
		sb.append("-----------------------------------\n");
		sb.append("恢复AWS服务，继续响应客户端请求\n");
		return sb.toString();
	}
	
}
