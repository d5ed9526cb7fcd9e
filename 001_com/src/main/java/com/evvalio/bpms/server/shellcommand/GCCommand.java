/*
 * On the exact command "gc", requests garbage collection, prints the active thread count for the
 * current thread's group, and reports completion.
 */
package com.evvalio.bpms.server.shellcommand;

public class GCCommand implements BaseCommand {

	public boolean executeCommand(String cmd) {
		if (cmd.equals("gc")) {
			System.gc();
			System.out.println("All Thread:" + Thread.activeCount());
			System.out.println("gc ok!");
			return true;
		}
		return false;
	}

	public String help() {
		StringBuilder sb = new StringBuilder();
		sb.append("[gc]\n");
		sb.append("-----------------------------------\n");
		sb.append("垃圾回收\n");
		return sb.toString();
	}
}
