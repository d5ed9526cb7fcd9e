/*
 * Gives access to one Redis deployment described by a connection-center model and opens the client
 * lazily, on the first call that needs it. The smode setting picks the path: cluster uses a
 * JedisCluster, sentinel borrows one connection from a sentinel pool, and any other value connects
 * to a single server. Keys are encoded through the chosen serializer, as UTF-8 by default. close
 * releases whichever clients were opened, so a later call connects again.
 */
package com.evvalio.sdk.local.api.internal.cc;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisSentinelPool;

import com.evvalio.bpms.cc.model.CCModel;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.api.cc.RedisAPI;
import com.evvalio.sdk.local.api.cc.jedis.serializer.RedisSerializer;
import com.evvalio.sdk.local.api.cc.jedis.serializer.StringSerializer;

/**
 * A Redis connection of the connection center: a single server (ip, port, password, dbIndex,
 * useSsl), a sentinel group (smode sentinel: masterName, sentinels "host port,host port") or a
 * cluster (smode cluster: clusterNodes "host port,host port", maxRedirects). The connection opens
 * on first use.
 */
public class RedisAPIImpl implements RedisAPI {
	/**
	 * In milliseconds; used as both connect timeout and socket timeout in every mode.
	 */
	private static final int TIMEOUT = 2000;

	private final CCModel model;
	/**
	 * Replaced by serializer(). Later keys are encoded with the new serializer, while connections
	 * that are already open are kept.
	 */
	private RedisSerializer<?> serializer = new StringSerializer();
	private Jedis jedis;
	private JedisSentinelPool sentinelPool;
	private JedisCluster cluster;

	public RedisAPIImpl(CCModel model) {
		this.model = model;
	}

	@Override
	public RedisAPI serializer(RedisSerializer<?> serializer) {
		this.serializer = serializer;
		return this;
	}

	private String opt(String key) {
		return model.optString(key);
	}

	/**
	 * Each comma-separated entry is "host port" or "host:port", so "a 7000, b:7001" gives two
	 * nodes. An entry that does not split into exactly two parts is skipped without notice.
	 */
	private static Set<HostAndPort> nodes(String list) {
		Set<HostAndPort> nodes = new HashSet<HostAndPort>();
		for (String n : list.split(",")) {
			String[] hp = n.trim().split("[\\s:]+");
			if (hp.length == 2) {
				nodes.add(new HostAndPort(hp[0], Integer.parseInt(hp[1])));
			}
		}
		return nodes;
	}

	@SuppressWarnings("unchecked")
	private byte[] keyBytes(String key) {
		// For the default StringSerializer the key is turned into plain UTF-8 bytes; any other
		// serializer receives the key as an Object.
		if (serializer instanceof StringSerializer) {
			return key.getBytes(StandardCharsets.UTF_8);
		}
		return ((RedisSerializer<Object>) serializer).serialize(key);
	}

	/**
	 * synchronized so that concurrent first calls open only one connection; the single Jedis is
	 * kept and reused by all later calls.
	 */
	private synchronized Jedis single() {
		if (jedis == null) {
			String mode = opt("smode");
			String password = opt("password");
			if ("sentinel".equals(mode)) {
				Set<String> sentinels = new HashSet<String>();
				for (HostAndPort hp : nodes(opt("sentinels"))) {
					sentinels.add(hp.toString());
				}
				sentinelPool = new JedisSentinelPool(opt("masterName"), sentinels, new org.apache.commons.pool2.impl.GenericObjectPoolConfig<Jedis>(), TIMEOUT, UtilString.isEmpty(password) ? null : password);
				// In sentinel mode one pooled connection is taken and held as jedis. The password
				// is given to the pool, so no separate auth call follows.
				jedis = sentinelPool.getResource();
			} else {
				// The port defaults to 6379, and SSL is on only for "true" or "1".
				int port = UtilString.isEmpty(opt("port")) ? 6379 : Integer.parseInt(opt("port"));
				jedis = new Jedis(opt("ip"), port, TIMEOUT, "true".equals(opt("useSsl")) || "1".equals(opt("useSsl")));
				if (!UtilString.isEmpty(password)) {
					jedis.auth(password);
				}
			}
			// dbIndex applies in both sentinel and single-server mode, after authentication.
			if (!UtilString.isEmpty(opt("dbIndex"))) {
				jedis.select(Integer.parseInt(opt("dbIndex")));
			}
		}
		return jedis;
	}

	private synchronized JedisCluster cluster() {
		if (cluster == null) {
			// maxRedirects defaults to 5.
			int redirects = UtilString.isEmpty(opt("maxRedirects")) ? 5 : Integer.parseInt(opt("maxRedirects"));
			String password = opt("password");
			cluster = new JedisCluster(nodes(opt("clusterNodes")), TIMEOUT, TIMEOUT, redirects, UtilString.isEmpty(password) ? null : password, new org.apache.commons.pool2.impl.GenericObjectPoolConfig<Jedis>());
		}
		return cluster;
	}

	@Override
	public long getExpire(String key) {
		byte[] k = keyBytes(key);
		// smode is read on each call, so every command of a cluster model goes to the cluster
		// client and all others go to the single connection.
		if ("cluster".equals(opt("smode"))) {
			return cluster().ttl(k);
		}
		// A Jedis connection serves only one caller at a time, so the command runs while the lock
		// is held.
		synchronized (this) {
			return single().ttl(k);
		}
	}

	@Override
	public synchronized void close() {
		// Each client is set to null after it is closed, so close can be called twice and a later
		// command opens a fresh connection.
		if (jedis != null) {
			jedis.close();
			jedis = null;
		}
		if (sentinelPool != null) {
			sentinelPool.close();
			sentinelPool = null;
		}
		if (cluster != null) {
			cluster.close();
			cluster = null;
		}
	}
}
