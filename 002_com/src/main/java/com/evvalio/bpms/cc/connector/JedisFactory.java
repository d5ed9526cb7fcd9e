/*
 * Holds a constant for the Redis connections of the connection center and nothing else.
 */
package com.evvalio.bpms.cc.connector;

/**
 * Defaults of the Redis connections of the connection center.
 */
public class JedisFactory {

	/**
	 * How often a cluster command follows a MOVED/ASK redirection before it fails (the Jedis
	 * default).
	 */
	public static final int DEFAULT_MAX_REDIRECTIONS = 5;

	/**
	 * Not meant to be instantiated.
	 */
	private JedisFactory() {
	}
}
