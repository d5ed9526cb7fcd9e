/*
 * Hands info and error messages to a log4j2 logger looked up once by name when the object is made;
 * the error form also records the throwable.
 */
package com.evvalio.sdk.local.api.internal;

import org.apache.logging.log4j.LogManager;

import com.evvalio.sdk.local.api.Logger;

/**
 * A log written through log4j2 under a name (the name of a class, or another).
 */
public class LoggerImpl implements Logger {
	private final org.apache.logging.log4j.Logger logger;

	public LoggerImpl(String name) {
		this.logger = LogManager.getLogger(name);
	}

	@Override
	public void info(String msg) {
		logger.info(msg);
	}

	@Override
	public void error(String msg, Throwable e) {
		logger.error(msg, e);
	}
}
