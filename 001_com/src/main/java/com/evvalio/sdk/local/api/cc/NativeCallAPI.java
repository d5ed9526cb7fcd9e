package com.evvalio.sdk.local.api.cc;

/**
 * Native commands of the operating system.
 */
public interface NativeCallAPI {

	/**
	 * Runs a command line and waits for it.
	 */
	public ExecResult exec(String commandLine);
}
