/*
 * A Redis connection handle. serializer returns the same RedisAPI, so setting the encoding can be
 * chained before other calls. getExpire reports a key's remaining lifetime, and close releases the
 * connection.
 */
package com.evvalio.sdk.local.api.cc;

import com.evvalio.sdk.local.api.cc.jedis.serializer.RedisSerializer;

/**
 * A Redis connection of the connection center.
 */
public interface RedisAPI {

	/**
	 * Sets how keys and values are turned into bytes.
	 */
	public RedisAPI serializer(RedisSerializer<?> serializer);

	/**
	 * The seconds a key has left to live, -1 for no expiry, -2 if the key does not exist.
	 */
	public long getExpire(String key);

	public void close();
}
