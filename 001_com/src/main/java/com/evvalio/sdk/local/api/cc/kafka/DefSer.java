/*
 * A single class plays both roles, so Kafka records are written and read in the same JSON format.
 * Nulls pass through unchanged in both directions, and neither configure nor close keeps any
 * state.
 */
package com.evvalio.sdk.local.api.cc.kafka;

import java.util.Map;

import org.apache.kafka.common.serialization.Deserializer;
import org.apache.kafka.common.serialization.Serializer;

import com.alibaba.fastjson.JSON;

/**
 * The default Kafka (de)serializer: objects as JSON text in UTF-8.
 */
public class DefSer implements Serializer<Object>, Deserializer<Object> {

	@Override
	public void configure(Map<String, ?> configs, boolean isKey) {
		// JSON in UTF-8 takes no settings
	}

	@Override
	public byte[] serialize(String topic, Object data) {
		// fastjson's toJSONBytes encodes the object with its default settings, as UTF-8 bytes.
		return data == null ? null : JSON.toJSONBytes(data);
	}

	@Override
	public Object deserialize(String topic, byte[] data) {
		// parse returns a JSONObject, JSONArray or plain value depending on the text, so the Java
		// type of the original object is not restored.
		return data == null ? null : JSON.parse(data);
	}

	@Override
	public void close() {
		// holds no resources
	}
}
