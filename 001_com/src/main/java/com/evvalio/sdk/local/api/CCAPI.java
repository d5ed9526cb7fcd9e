/*
 * Hands out a client for each kind of connection the connection center defines: relational
 * databases, JMS, Redis, MongoDB, HBase, ZooKeeper, Kafka and SOAP. Each one is looked up by the
 * id of its model, and getNativeCallAPI is the only one that needs no id.
 */
package com.evvalio.sdk.local.api;

import org.apache.kafka.common.serialization.Serializer;

import com.evvalio.sdk.local.api.cc.HBaseAPI;
import com.evvalio.sdk.local.api.cc.JmsAPI;
import com.evvalio.sdk.local.api.cc.KafkaAPI;
import com.evvalio.sdk.local.api.cc.MongoDBAPI;
import com.evvalio.sdk.local.api.cc.NativeCallAPI;
import com.evvalio.sdk.local.api.cc.RDSAPI;
import com.evvalio.sdk.local.api.cc.RedisAPI;
import com.evvalio.sdk.local.api.cc.SOAPAPI;
import com.evvalio.sdk.local.api.cc.ZooKeeperAPI;

/**
 * The connections of the connection center, each named by the id of its model.
 */
public interface CCAPI {

	public RDSAPI getRDSAPI(String ccId);

	public JmsAPI getJmsAPI(String ccId);

	public RedisAPI getRedisAPI(String ccId);

	public MongoDBAPI getMongoDBAPI(String ccId);

	public HBaseAPI getHBaseAPI(String ccId);

	public ZooKeeperAPI getZooKeeperAPI(String ccId);

	/**
	 * The key and value serializers are Kafka Serializer instances, which turn record keys and
	 * values into bytes.
	 */
	public <K, V> KafkaAPI getKafkaAPI(String ccId, Serializer<K> keySerializer, Serializer<V> valueSerializer);

	public SOAPAPI getSOAPAPI(String ccId);

	/**
	 * Native commands of the server's operating system.
	 */
	public NativeCallAPI getNativeCallAPI();
}
