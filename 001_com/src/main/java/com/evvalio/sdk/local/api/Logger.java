/*
 * Writes plain messages, and errors with their Throwable, to a named log.
 */
package com.evvalio.sdk.local.api;

/**
 * The log of a class, written to the server log.
 */
public interface Logger {

	public void info(String msg);

	public void error(String msg, Throwable e);
}
