package com.evvalio.bpms.server.shellcommand;

/**
 * A command typed at the server console. The console offers each line to every registered
 * command in turn until one claims it.
 */
public interface BaseCommand {

	/**
	 * @param cmd the line as typed
	 * @return true when this command handled the line
	 */
	public boolean executeCommand(String cmd);

	/**
	 * Usage text shown by the console's help.
	 */
	public String help();
}
