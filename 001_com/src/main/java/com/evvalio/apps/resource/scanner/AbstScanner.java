/*
 * Lets a subclass set a name and an interval, then start and stop one background loop. The field
 * thread marks the current loop, so a second start is ignored and a stopped loop exits.
 */
package com.evvalio.apps.resource.scanner;

import com.evvalio.bpms.util.ConsolePrinter;
import com.evvalio.exception.ExceptionUtil;

/**
 * Runs {@link IScanner#scan()} of the subclass every interval milliseconds in a daemon thread,
 * from {@link #start()} until {@link #stop()}.
 */
public abstract class AbstScanner implements IScanner {

	private String name = getClass().getSimpleName();
	private long interval = 10000L;
	private volatile Thread thread;

	protected void setName(String name) {
		this.name = name;
	}

	protected void setInterval(long interval) {
		this.interval = interval;
	}


	public synchronized void start() {
		if (thread != null) {
			return;
		}
		Thread t = new Thread(() -> {
			// Runs only while this is still the current thread, so after stop, or stop then start,
			// the old thread leaves at its next check.
			while (thread == Thread.currentThread()) {
				try {
					// Sleeping first means the first scan comes one interval after start, 10 s by
					// default.
					Thread.sleep(interval);
					scan();
				} catch (InterruptedException e) {
					// The interrupt sent by stop ends the loop during a sleep.
					return;
				} catch (RuntimeException e) {
					// A failing scan is logged under the scanner's name, and the loop goes on.
					ConsolePrinter.err("[" + name + "]" + ExceptionUtil.getMessage(e));
				}
			}
		}, name);
		t.setDaemon(true);
		thread = t;
		t.start();
	}

	public synchronized void stop() {
		Thread t = thread;
		thread = null;
		if (t != null) {
			t.interrupt();
		}
	}
}
