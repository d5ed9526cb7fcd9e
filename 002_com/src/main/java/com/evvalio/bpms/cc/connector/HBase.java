/*
 * Gives small wrappers that build HBase client Configuration objects. Each one passes its
 * arguments straight to HBaseConfiguration.
 */
package com.evvalio.bpms.cc.connector;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;

public class HBase {

	public Configuration create() {
		// Returns a configuration loaded from the HBase default and site resources on the
		// classpath.
		return HBaseConfiguration.create();
	}

	// 在已有配置的基础上按集群键创建配置
	public Configuration createCluster(Configuration baseConf, String clusterKey) throws IOException {
		// Passes a null override prefix.
		return createCluster(baseConf, clusterKey, null);
	}
	
	// 在已有配置的基础上按集群键创建配置，可指定覆盖前缀
	public Configuration createCluster(Configuration baseConf, String clusterKey, String overridePrefix) throws IOException {
		// Applies clusterKey on top of baseConf; an unparsable key raises IOException.
		return HBaseConfiguration.createClusterConf(baseConf, clusterKey, overridePrefix);
	}
}
