/*
 * Builds one HBase client configuration from a connection-center model and opens connections with
 * it. The constructor starts from the connector's defaults and overrides four keys only when the
 * model gives them a value. It then applies the ext entries last, so ext can override any of them.
 * Each open call creates a new connection from the same shared configuration.
 */
package com.evvalio.sdk.local.api.internal.cc;

import java.io.IOException;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;

import com.evvalio.bpms.cc.CCUtil;
import com.evvalio.bpms.cc.connector.HBase;
import com.evvalio.bpms.cc.model.CCModel;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.api.cc.HBaseAPI;

/**
 * An HBase connection of the connection center: the HBase defaults with the zookeeper quorum
 * (zookeeper), fs.defaultFS, hbase.rootdir, zookeeper.znode.parent and the extra settings (ext) of
 * its model.
 */
public class HBaseAPIImpl implements HBaseAPI {
	private final Configuration conf;

	public HBaseAPIImpl(CCModel model) {
		conf = new HBase().create();
		set("hbase.zookeeper.quorum", model.optString("zookeeper"));
		set("fs.defaultFS", model.optString("fs.defaultFS"));
		set("hbase.rootdir", model.optString("hbase.rootdir"));
		set("zookeeper.znode.parent", model.optString("zookeeper.znode.parent"));
		for (Map.Entry<String, String> e : CCUtil.getDiyData(model, "ext").entrySet()) {
			conf.set(e.getKey(), e.getValue());
		}
	}

	/**
	 * An empty value leaves the default in place instead of blanking it.
	 */
	private void set(String key, String value) {
		if (!UtilString.isEmpty(value)) {
			conf.set(key, value);
		}
	}

	/**
	 * Returns the same object that open uses, so changes made to it affect later connections.
	 */
	public Configuration getConf() {
		return conf;
	}

	/**
	 * Opens a connection with the configuration; the caller closes it.
	 */
	public Connection open() throws IOException {
		return ConnectionFactory.createConnection(conf);
	}
}
