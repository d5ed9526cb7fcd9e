/*
 * Holds the exit code of the process, which AWSServer.main sets to 1 when the start fails.
 */
package com.evvalio.bpms.server;

/**
 * The state of the server process towards the operating system.
 */
public final class Console {

	/**
	 * The code the process ends with: 0 after a regular stop, 1 when the server could not start.
	 */
	public static int _exitCode = 0;

	private Console() {
	}
}
