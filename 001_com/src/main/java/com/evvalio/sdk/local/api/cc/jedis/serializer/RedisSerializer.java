/*
 * The encoding strategy handed to RedisAPI.serializer; each implementation chooses its own byte
 * format.
 */
package com.evvalio.sdk.local.api.cc.jedis.serializer;

/**
 * Turns objects into the bytes stored in Redis.
 */
public interface RedisSerializer<T> {

	public byte[] serialize(T t);
}
