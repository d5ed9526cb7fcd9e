/*
 * Runs one command line per call and returns its output split into lines. PumpStreamHandler sends
 * both the output and the error stream of the command into one buffer, and a watchdog ends the
 * command after the timeout. Only a failure to run the command raises an error.
 */
package com.evvalio.sdk.local.api.internal.cc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteWatchdog;
import org.apache.commons.exec.PumpStreamHandler;

import com.evvalio.exception.AWSException;
import com.evvalio.sdk.local.api.cc.ExecResult;
import com.evvalio.sdk.local.api.cc.NativeCallAPI;

/**
 * Native commands of the server's operating system, run with commons-exec; the output lines are
 * read in the platform charset. A command is stopped after 60 seconds.
 */
public class NativeCallAPIImpl implements NativeCallAPI {
	/**
	 * In milliseconds, so 60000 is one minute.
	 */
	private static final long TIMEOUT = 60000;

	@Override
	public ExecResult exec(String commandLine) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DefaultExecutor executor = new DefaultExecutor();
		executor.setStreamHandler(new PumpStreamHandler(out));
		executor.setWatchdog(new ExecuteWatchdog(TIMEOUT));
		// Any exit value is accepted: a command that fails still gives its output.
		executor.setExitValues(null);
		try {
			// CommandLine.parse splits the string into arguments and honors quotes, with no shell
			// in between, so pipes and redirections reach the command as plain arguments.
			executor.execute(CommandLine.parse(commandLine));
		} catch (IOException e) {
			throw new AWSException("执行命令[" + commandLine + "]失败", e);
		}
		List<String> lines = new ArrayList<String>();
		// Both CRLF and LF end a line. String.split drops trailing empty strings, so a final
		// newline adds no empty line and an empty output gives a single empty line.
		for (String line : new String(out.toByteArray(), Charset.defaultCharset()).split("\\r?\\n")) {
			lines.add(line);
		}
		return new Result(lines);
	}

	private static final class Result implements ExecResult {
		private final List<String> output;

		Result(List<String> output) {
			// The caller gets a read-only view of the lines.
			this.output = Collections.unmodifiableList(output);
		}

		@Override
		public List<String> getOutput() {
			return output;
		}
	}
}
