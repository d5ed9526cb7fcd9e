/*
 * Runs external commands and collects what they print. excuteLinuxShell passes each command to
 * /bin/sh -c, and excuteVBShell writes a temporary script and runs it with cscript. Both go
 * through run, which merges error output into the output, drains it on a reader thread and waits
 * up to 60 seconds. Any failure or timeout turns the whole call into null.
 */
package com.evvalio.bpms.commons.log.sla.sys;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs the shell commands and scripts that read the performance of the host, and gives their
 * output lines; null when the command cannot run or does not end within a minute
 */
public class PerformanceShellUtil {
	private static final long TIMEOUT_SECONDS = 60;

	/**
	 * Runs each command with sh -c and gives the output lines of all of them
	 *
	 * @param name the name the commands run under (for the error output)
	 */
	public String[] excuteLinuxShell(String[] commands, String name) {
		// Collects the output of all commands in command order; a single failed command discards
		// the lines already gathered.
		List<String> lines = new ArrayList<String>();
		for (String command : commands) {
			List<String> out = run(new String[] { "/bin/sh", "-c", command }, name);
			if (out == null) {
				return null;
			}
			lines.addAll(out);
		}
		return lines.toArray(new String[0]);
	}

	/**
	 * Writes the lines into a VBScript file of the temp folder and runs it with cscript
	 *
	 * @param name the name of the script file
	 */
	public String[] excuteVBShell(String[] scriptLines, String name) {
		File script = null;
		try {
			script = File.createTempFile(name, ".vbs");
			Files.write(script.toPath(), Arrays.asList(scriptLines), Charset.defaultCharset());
			List<String> out = run(new String[] { "cscript", "//nologo", script.getAbsolutePath() }, name);
			return out == null ? null : out.toArray(new String[0]);
		} catch (IOException e) {
			System.err.println("[" + name + "] " + e);
			return null;
		} finally {
			if (script != null) {
				// The script is deleted after the run, whether it succeeded, failed or timed out.
				script.delete();
			}
		}
	}

	private List<String> run(String[] command, String name) {
		Process p = null;
		try {
			p = new ProcessBuilder(command).redirectErrorStream(true).start();
			final Process proc = p;
			final List<String> lines = Collections.synchronizedList(new ArrayList<String>());
			final IOException[] failure = new IOException[1];
			// Reading on a separate thread keeps the child from blocking on a full output pipe
			// while waitFor waits.
			Thread reader = new Thread(() -> {
				try (BufferedReader r = new BufferedReader(new InputStreamReader(proc.getInputStream(), Charset.defaultCharset()))) {
					String line;
					while ((line = r.readLine()) != null) {
						lines.add(line);
					}
				} catch (IOException e) {
					failure[0] = e;
				}
			});
			reader.setDaemon(true);
			reader.start();
			long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(TIMEOUT_SECONDS);
			if (!p.waitFor(TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
				return null;
			}
			// The join gets what is left of the same 60-second deadline, and at least 1 ms,
			// because join(0) would wait without limit.
			reader.join(Math.max(1, TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime())));
			if (reader.isAlive()) {
				return null;
			}
			if (failure[0] != null) {
				// A read error of the reader thread is rethrown here, so the IOException handling
				// below prints it and returns null.
				throw failure[0];
			}
			return lines;
		} catch (IOException e) {
			System.err.println("[" + name + "] " + e);
			return null;
		} catch (InterruptedException e) {
			// Restores the interrupt flag for the caller.
			Thread.currentThread().interrupt();
			return null;
		} finally {
			if (p != null && p.isAlive()) {
				// Kills a child still running after a timeout or an error.
				p.destroyForcibly();
			}
		}
	}
}
