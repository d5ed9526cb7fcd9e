/*
 * Offers one static call that writes engine messages at info level to the logger named for the
 * engine package; the class cannot be instantiated.
 */
package com.evvalio.bpms.bpmn.engine.core;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 引擎调试日志
 */
public final class EngineDebug {

	private static final Logger LOG = LogManager.getLogger("com.evvalio.bpms.bpmn.engine");

	private EngineDebug() {
	}

	/**
	 * Writes the message to the engine's log at info level.
	 */
	public static void info(String message) {
		LOG.info(message);
	}
}
