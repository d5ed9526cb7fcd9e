/*
 * Prints a message at error, warning or info level, then ends the JVM with Console._exitCode. main
 * creates a console and asks it to exit.
 */
package com.evvalio.bpms.server;

import com.evvalio.bpms.util.ConsolePrinter;

public final class ShutdownAWSServer {
	public static final void errDown(String msg) {
		ConsolePrinter.err(msg);
		down();
	}

	public static final void warnDown(String msg) {
		ConsolePrinter.warn(msg);
		down();
	}

	public static final void infoDown(String msg) {
		ConsolePrinter.info(msg);
		down();
	}

	private static final void down() {
		ConsolePrinter.info("The AWS kernel is going down for halt NOW!");
		// Ends the process at once, so nothing after a call to down runs.
		System.exit(Console._exitCode);
	}

	public static void main(String[] args) {
		WFSConsole console = new WFSConsole(null);
		console.consoleExit();
	}
}
