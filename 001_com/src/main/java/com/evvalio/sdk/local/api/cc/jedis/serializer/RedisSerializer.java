package com.evvalio.sdk.local.api.cc.jedis.serializer;

/**
 * Turns objects into the bytes stored in Redis and back.
 */
public interface RedisSerializer<T> {

	public byte[] serialize(T t);

	public T deserialize(byte[] bytes);
}
