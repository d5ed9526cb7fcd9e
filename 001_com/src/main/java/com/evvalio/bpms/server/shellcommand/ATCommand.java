/*
 * Runs shell input that begins with "@" as an @ script through the SDK rule API and prints the
 * result.
 */
package com.evvalio.bpms.server.shellcommand;

import com.evvalio.sdk.local.SDK;

public class ATCommand implements BaseCommand {

	@Override
	public boolean executeCommand(String cmd) {
		// The check runs before trimming, so leading spaces prevent a match.
		if (cmd.startsWith("@")) {
			try {
				cmd = cmd.trim();
				Object o = SDK.getRuleAPI().executeAtScript(cmd);
				System.out.println("Result=" + o);
			} catch (Exception e) {
				System.out.println(e.toString());
			}
			return true;
		}
		return false;
	}

	public String help() {
		StringBuilder sb = new StringBuilder();
		sb.append("[@]\n");
		sb.append("-----------------------------------\n");
		sb.append("执行@公式\n");
		return sb.toString();
	}
}
