/*
 * Builds the HTML form for creating or editing a Redis connection record. getEditWeb loads the
 * record from CCCache by id or starts a blank pooled one for the app. It then puts the common
 * fields and the single-node, sentinel, cluster and pool settings into a macro map. Numeric fields
 * left empty fall back to Jedis defaults, and the map is merged into the redis info page template.
 */
package com.evvalio.bpms.cc.web;

import com.evvalio.bpms.cc.cache.CCCache;
import com.evvalio.bpms.cc.connector.CCPropertiesWeb;
import com.evvalio.bpms.cc.connector.JedisFactory;
import com.evvalio.bpms.cc.model.CCModel;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.util.UtilString;

import java.util.HashMap;
import java.util.Map;

import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.JedisShardInfo;

/**
 * Redis 连接
 *
 */
public class RedisWeb extends CCPropertiesWeb {
	public static final String IP = "ip";
	public static final String POOL = "usePool";
	public static final String DB_INDEX = "dbIndex";
	public static final String MASTER_NAME = "masterName";
	public static final String SENTINELS = "sentinels";
	public static final String MAX_REDIRECTS = "maxRedirects";
	public static final String CLUSTER_NODES = "clusterNodes";
	public static final String MODE = "smode";

	public static final String MODE_SENTINEL = "sentinel";
	public static final String MODE_CLUSTER = "cluster";

	/**
	 * 密文传输
	 */
	public static final String SSL = "useSsl";

	@Override
	public String getCreateWeb(String appId) {
		return this.getEditWeb("", appId);
	}

	@Override
	public String getEditWeb(String id, String appId) {
		CCModel ccModel = new CCModel();
		if (!UtilString.isEmpty(id)) {
			ccModel = CCCache.getInstance().getModel(id);
		} else {
			ccModel.setAppId(appId);
			// Only a new record gets usePool set to true, so the form opens with pooling on;
			// stored records keep whatever they hold.
			ccModel.put(RedisWeb.POOL, "true");
		}

		Map<String, Object> macroLibraries = new HashMap<>();
		macroLibraries.put("id", id);
		macroLibraries.put("name", ccModel.getName());
		macroLibraries.put("appId", ccModel.getAppId());
		macroLibraries.put("properties", ccModel.getProperties());
		macroLibraries.put("desc", ccModel.getDesc());
		macroLibraries.put("debug", this.getRadioGroup("debug", true));
		macroLibraries.put("type", "redis");

		//IP 端口
		this.putTxt(macroLibraries, RedisWeb.IP, ccModel);
		// A shard info for localhost is built only to read the Jedis default port and database
		// index. An empty stored port shows that default, while a stored 6380 shows 6380.
		JedisShardInfo js = new JedisShardInfo("localhost");
		this.putTxt(macroLibraries, "port", ccModel, js.getPort());
		this.putTxt(macroLibraries, RedisWeb.DB_INDEX, ccModel, js.getDb());

		this.putTxt(macroLibraries, "password", ccModel);

		//普通 sentinel
		this.putTxt(macroLibraries, RedisWeb.MASTER_NAME, ccModel);//mymaster
		this.putTxt(macroLibraries, RedisWeb.SENTINELS, ccModel);//127.0.0.1 26379,127.0.0.1 26380,127.0.0.1 26381

		// Max redirects falls back to JedisFactory.DEFAULT_MAX_REDIRECTIONS when the record stores
		// none.
		this.putTxt(macroLibraries, RedisWeb.MAX_REDIRECTS, ccModel, JedisFactory.DEFAULT_MAX_REDIRECTIONS);

		//Cluster
		this.putTxt(macroLibraries, RedisWeb.CLUSTER_NODES, ccModel);

		// A fresh JedisPoolConfig supplies the pool-size defaults, so maxTotal, maxIdle and
		// minIdle show the library's values until the record sets its own.
		JedisPoolConfig jp = new JedisPoolConfig();
		this.putTxt(macroLibraries, "maxTotal", ccModel, jp.getMaxTotal());
		this.putTxt(macroLibraries, "maxIdle", ccModel, jp.getMaxIdle());
		this.putTxt(macroLibraries, "minIdle", ccModel, jp.getMinIdle());

		this.setManagedInfo(appId, ccModel, macroLibraries);
		String ccPage = "console.i.cc.redis.info.page.htm";
		return HtmlPageTemplate.merge("_bpm.platform", ccPage, macroLibraries);
	}

	private void putTxt(Map<String, Object> macroLibraries, String key, CCModel ccModel) {
		macroLibraries.put(key, ccModel.optString(key));
	}

	/**
	 * Substitutes def whenever getString returns an empty value, so fallbacks can be numbers while
	 * stored values stay strings.
	 */
	private void putTxt(Map<String, Object> macroLibraries, String key, CCModel ccModel, Object def) {
		String s = ccModel.getString(key);
		macroLibraries.put(key, UtilString.isEmpty(s) ? def : s);
	}
}
