/*
 * Hands out a new client object per call for a connection defined in the connection center cache,
 * after checking that the connection id exists. The relational client gets just the resolved id.
 * The other clients get the whole model, and the native call client needs no connection at all.
 */
package com.evvalio.sdk.local.api.internal;

import org.apache.kafka.common.serialization.Serializer;

import com.evvalio.bpms.cc.cache.CCCache;
import com.evvalio.bpms.cc.model.CCModel;
import com.evvalio.exception.AWSObjectNotFindException;
import com.evvalio.sdk.local.api.CCAPI;
import com.evvalio.sdk.local.api.cc.HBaseAPI;
import com.evvalio.sdk.local.api.cc.JmsAPI;
import com.evvalio.sdk.local.api.cc.KafkaAPI;
import com.evvalio.sdk.local.api.cc.MongoDBAPI;
import com.evvalio.sdk.local.api.cc.NativeCallAPI;
import com.evvalio.sdk.local.api.cc.RDSAPI;
import com.evvalio.sdk.local.api.cc.RedisAPI;
import com.evvalio.sdk.local.api.cc.SOAPAPI;
import com.evvalio.sdk.local.api.cc.ZooKeeperAPI;
import com.evvalio.sdk.local.api.internal.cc.HBaseAPIImpl;
import com.evvalio.sdk.local.api.internal.cc.KafkaAPIImpl;
import com.evvalio.sdk.local.api.internal.cc.MongoDBAPIImpl;
import com.evvalio.sdk.local.api.internal.cc.NativeCallAPIImpl;
import com.evvalio.sdk.local.api.internal.cc.RDSAPIImpl;
import com.evvalio.sdk.local.api.internal.cc.RedisAPIImpl;
import com.evvalio.sdk.local.api.internal.cc.SOAPAPIImpl;
import com.evvalio.sdk.local.api.internal.cc.ZooKeeperAPIImpl;
import com.evvalio.sdk.local.api.internal.cc.jms.JmsAPIImpl;

/**
 * The connection center API: each connection is built from the model (properties) of the
 * connection center cache.
 */
public class CCAPIImpl implements CCAPI {

	/**
	 * The model of a connection, which must exist.
	 */
	private static CCModel model(String ccId) {
		// A null id skips the cache lookup and fails the same way as an unknown id, with
		// AWSObjectNotFindException.
		CCModel model = ccId == null ? null : CCCache.getInstance().getModel(ccId);
		if (model == null) {
			throw new AWSObjectNotFindException("连接配置不存在,id:" + ccId);
		}
		return model;
	}

	@Override
	public RDSAPI getRDSAPI(String ccId) {
		// Only the model's id reaches the database client, after the existence check.
		return new RDSAPIImpl(model(ccId).getId());
	}

	@Override
	public JmsAPI getJmsAPI(String ccId) {
		return new JmsAPIImpl(model(ccId));
	}

	@Override
	public RedisAPI getRedisAPI(String ccId) {
		return new RedisAPIImpl(model(ccId));
	}

	@Override
	public MongoDBAPI getMongoDBAPI(String ccId) {
		return new MongoDBAPIImpl(model(ccId));
	}

	@Override
	public HBaseAPI getHBaseAPI(String ccId) {
		return new HBaseAPIImpl(model(ccId));
	}

	@Override
	public ZooKeeperAPI getZooKeeperAPI(String ccId) {
		return new ZooKeeperAPIImpl(model(ccId));
	}

	@Override
	public <K, V> KafkaAPI getKafkaAPI(String ccId, Serializer<K> keySerializer, Serializer<V> valueSerializer) {
		// The key and value serializers are passed through unchanged and fix the client's type
		// parameters.
		return new KafkaAPIImpl<K, V>(model(ccId), keySerializer, valueSerializer);
	}

	@Override
	public SOAPAPI getSOAPAPI(String ccId) {
		return new SOAPAPIImpl(model(ccId));
	}

	@Override
	public NativeCallAPI getNativeCallAPI() {
		// Built with no connection id, so no cache check applies.
		return new NativeCallAPIImpl();
	}
}
