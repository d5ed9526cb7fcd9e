package com.evvalio.bpms.server;

import com.evvalio.bpms.server.shellcommand.BaseCommand;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The server console: reads typed commands line by line and offers each to the registered
 * shell commands in turn until one claims it. "help" lists them, "exit" stops the server.
 */
public class WFSConsole implements Runnable {

	private static final List<BaseCommand> commands = new CopyOnWriteArrayList<BaseCommand>();

	private final InputStream in;

	/**
	 * @param in where the commands are typed; null for the process' standard input
	 */
	public WFSConsole(InputStream in) {
		this.in = in == null ? System.in : in;
	}

	public static void register(BaseCommand command) {
		commands.add(command);
	}

	/**
	 * Starts reading in a daemon thread.
	 */
	public Thread start() {
		Thread t = new Thread(this, "AWS-Console");
		t.setDaemon(true);
		t.start();
		return t;
	}

	@Override
	public void run() {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.trim().length() == 0) {
					continue;
				}
				if (!execute(line)) {
					return;
				}
			}
		} catch (IOException e) {
			e.printStackTrace(System.err);
		}
	}

	/**
	 * Runs one typed line.
	 *
	 * @return false after "exit" (the console stops reading)
	 */
	public boolean execute(String line) {
		String cmd = line.trim();
		if (cmd.equals("exit") || cmd.equals("shutdown")) {
			consoleExit();
			return false;
		}
		if (cmd.equals("help") || cmd.equals("?")) {
			for (BaseCommand c : commands) {
				System.out.println(c.help());
			}
			System.out.println("[exit]\n-----------------------------------\n关闭AWS服务\n");
			return true;
		}
		for (BaseCommand c : commands) {
			try {
				if (c.executeCommand(line)) {
					return true;
				}
			} catch (Exception e) {
				System.out.println(e.toString());
				return true;
			}
		}
		System.out.println("Unknown command [" + cmd + "], type help");
		return true;
	}

	/**
	 * Stops the server of this process and ends the process.
	 */
	public void consoleExit() {
		AWSServer server = AWSServer.getInstance();
		if (server.getStatus() != AWSServerInterface.STATUS_IDLE) {
			server.shutdown();
		}
		System.exit(Console._exitCode);
	}
}
