/*
 * Prints a snapshot of the running JVM to standard output when the console line is exactly "jvm".
 * The snapshot covers the VM name, version and vendor, Java home, processors, heap, threads,
 * uptime and start arguments. Any other line, even "jvm " or "JVM", returns false, so the console
 * offers it to the next command.
 */
package com.evvalio.bpms.server.shellcommand;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;

public class JVMCommand implements BaseCommand {

	@Override
	public boolean executeCommand(String cmd) {
		if (cmd.equals("jvm")) {
			Runtime rt = Runtime.getRuntime();
			RuntimeMXBean mx = ManagementFactory.getRuntimeMXBean();
			long mb = 1024 * 1024;
			System.out.println("JVM=" + mx.getVmName() + " " + mx.getVmVersion() + " (" + mx.getVmVendor() + ")");
			System.out.println("Java Home=" + System.getProperty("java.home"));
			System.out.println("Processors=" + rt.availableProcessors());
			// Each figure is whole megabytes, cut down by integer division, and Used is total
			// minus free; for example, a total of 512MB and 200MB free give Used=312MB.
			System.out.println("Memory Max=" + rt.maxMemory() / mb + "MB,Total=" + rt.totalMemory() / mb + "MB,Free=" + rt.freeMemory() / mb + "MB,Used=" + (rt.totalMemory() - rt.freeMemory()) / mb + "MB");
			System.out.println("All Thread:" + Thread.activeCount());
			System.out.println("Uptime=" + mx.getUptime() / 1000 + "s");
			System.out.println("Arguments=" + mx.getInputArguments());
			return true;
		}
		return false;
	}

	public String help() {
		StringBuilder sb = new StringBuilder();
		sb.append("[jvm]\n");
		sb.append("-----------------------------------\n");
		sb.append("显示JVM内存、线程和启动参数\n");
		return sb.toString();
	}
}
