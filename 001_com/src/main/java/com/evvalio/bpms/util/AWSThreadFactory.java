/*
 * Creates threads for executors. Each factory takes its own number from a static counter and
 * numbers its threads from 1, so the first factory's threads are named aws-pool1-1, aws-pool1-2,
 * and the second factory's start at aws-pool2-1. The threads are daemons, so they do not keep the
 * JVM alive.
 */
package com.evvalio.bpms.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes the threads of the platform's pool: daemon threads named "aws-pool-N" of normal priority,
 * whose uncaught errors are printed
 */
public class AWSThreadFactory implements ThreadFactory {

	private static final AtomicInteger POOL_NUMBER = new AtomicInteger(1);

	private final AtomicInteger threadNumber = new AtomicInteger(1);
	private final String namePrefix;
	private final ThreadGroup group;

	public AWSThreadFactory() {
		// The group is taken from the thread that builds the factory, not from the one that later
		// calls newThread.
		this.group = Thread.currentThread().getThreadGroup();
		this.namePrefix = "aws-pool" + POOL_NUMBER.getAndIncrement() + "-";
	}

	@Override
	public Thread newThread(Runnable r) {
		Thread t = new Thread(group, r, namePrefix + threadNumber.getAndIncrement(), 0);
		t.setDaemon(true);
		t.setPriority(Thread.NORM_PRIORITY);
		t.setUncaughtExceptionHandler((th, e) -> {
			System.err.println("Uncaught error in " + th.getName() + ": " + e);
			e.printStackTrace(System.err);
		});
		return t;
	}
}
