package com.evvalio.sdk.local.api.internal;

import org.apache.logging.log4j.LogManager;

import com.evvalio.sdk.local.api.Logger;

/**
 * A class log written through log4j2 under the name of the class.
 */
public class LoggerImpl implements Logger {
	private final org.apache.logging.log4j.Logger logger;

	public LoggerImpl(Class<?> clazz) {
		this.logger = LogManager.getLogger(clazz);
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
