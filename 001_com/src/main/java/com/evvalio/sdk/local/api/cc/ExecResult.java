package com.evvalio.sdk.local.api.cc;

import java.util.List;

/**
 * The outcome of a native command.
 */
public interface ExecResult {

	/**
	 * The lines the command printed.
	 */
	public List<String> getOutput();
}
