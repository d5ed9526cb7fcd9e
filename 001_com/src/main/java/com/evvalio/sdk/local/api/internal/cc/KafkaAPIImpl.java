/*
 * Creates a Kafka producer from a connection-center model and checks, during construction, that
 * the cluster answers. The sp settings go in first and bootstrap.servers is set last, so it wins
 * over an sp entry of the same name. The same config map feeds both the producer and a short-lived
 * admin client that is used only for this check; flush and close act on the producer.
 */
package com.evvalio.sdk.local.api.internal.cc;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.common.serialization.Serializer;

import com.evvalio.bpms.cc.CCUtil;
import com.evvalio.bpms.cc.connector.Kafka;
import com.evvalio.bpms.cc.model.CCModel;
import com.evvalio.exception.CCException;
import com.evvalio.sdk.local.api.cc.KafkaAPI;

/**
 * A Kafka producer of the connection center: bootstrap.servers and the producer settings (sp) of
 * its model.
 */
public class KafkaAPIImpl<K, V> implements KafkaAPI {
	private final KafkaProducer<K, V> producer;

	public KafkaAPIImpl(CCModel model, Serializer<K> keySerializer, Serializer<V> valueSerializer) {
		Map<String, Object> configs = new HashMap<String, Object>();
		configs.putAll(CCUtil.getDiyData(model, "sp"));
		configs.put("bootstrap.servers", model.optString("bootstrap.servers"));
		producer = Kafka.createProducer(configs, keySerializer, valueSerializer);
		// the brokers are asked for the cluster at once, so an unreachable cluster fails here
		AdminClient admin = AdminClient.create(configs);
		try {
			// Waits at most five seconds for the broker list. A timeout or any other failure
			// closes the producer, so a failed constructor leaves nothing open, and the failure is
			// rethrown as CCException.
			admin.describeCluster().nodes().get(5, TimeUnit.SECONDS);
		} catch (Exception e) {
			producer.close();
			throw new CCException(e);
		} finally {
			// The admin client is closed in every case, without waiting.
			admin.close(0, TimeUnit.SECONDS);
		}
	}

	@Override
	public void flush() {
		producer.flush();
	}

	@Override
	public void close() {
		producer.close();
	}
}
