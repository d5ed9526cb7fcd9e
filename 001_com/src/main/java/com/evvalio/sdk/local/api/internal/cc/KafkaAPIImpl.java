package com.evvalio.sdk.local.api.internal.cc;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.common.Node;
import org.apache.kafka.common.serialization.Serializer;

import com.evvalio.bpms.cc.CCUtil;
import com.evvalio.bpms.cc.connector.Kafka;
import com.evvalio.bpms.cc.model.CCModel;
import com.evvalio.sdk.local.api.cc.KafkaAPI;

/**
 * A Kafka producer of the connection center: bootstrap.servers and the producer settings (sp) of
 * its model.
 */
public class KafkaAPIImpl<K, V> implements KafkaAPI {
	private final KafkaProducer<K, V> producer;

	private final Map<String, Object> configs = new HashMap<String, Object>();

	public KafkaAPIImpl(CCModel model, Serializer<K> keySerializer, Serializer<V> valueSerializer) {
		configs.putAll(CCUtil.getDiyData(model, "sp"));
		configs.put("bootstrap.servers", model.optString("bootstrap.servers"));
		producer = Kafka.createProducer(configs, keySerializer, valueSerializer);
	}

	@Override
	public void flush() {
		producer.flush();
	}

	/**
	 * The brokers of the cluster, asked of the servers of bootstrap.servers with the same settings;
	 * fails when no answer comes within five seconds.
	 */
	public Collection<Node> nodes() throws Exception {
		AdminClient admin = AdminClient.create(configs);
		try {
			return admin.describeCluster().nodes().get(5, TimeUnit.SECONDS);
		} finally {
			admin.close(0, TimeUnit.SECONDS);
		}
	}

	@Override
	public void close() {
		producer.close();
	}
}
