/*
 * Encodes strings as UTF-8, so the bytes do not depend on the platform's default charset.
 */
package com.evvalio.sdk.local.api.cc.jedis.serializer;

import java.nio.charset.StandardCharsets;

/**
 * Text as UTF-8 bytes.
 */
public class StringSerializer implements RedisSerializer<String> {

	@Override
	public byte[] serialize(String t) {
		// A null string gives a null array, not an empty one.
		return t == null ? null : t.getBytes(StandardCharsets.UTF_8);
	}
}
