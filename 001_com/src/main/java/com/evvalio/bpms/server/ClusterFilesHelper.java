/*
 * Resolves the apps and conf directory paths. When the cluster.master.path system property is set
 * it serves as the master root; otherwise relative defaults are used.
 */
package com.evvalio.bpms.server;

import com.evvalio.bpms.util.UtilString;

public class ClusterFilesHelper {
	private static String APPS_ROOT = "../apps/";
	private static String DIR_CONFIG_ROOT = "conf/";
	private static String KEY="cluster.master.path";

	/**
	 * 获取本地apps文件夹路径
	 *
	 * @return
	 */
	public static String getAppLocal() {
		return APPS_ROOT;
	}

	/**
	 * 获取conf/文件夹路径
	 *
	 * @return
	 */
	public static String getConfMaster() {
		String path = System.getProperty(KEY);
		if (!UtilString.isEmpty(path)) {
			// Adds a trailing slash so "/opt/m" and "/opt/m/" both give "/opt/m/bin/conf/", and
			// "/opt/m/apps/" in getAppMaster.
			if (!path.endsWith("/")) {
				path = path + "/";
			}
			return path + "bin/" + DIR_CONFIG_ROOT;
		}
		return DIR_CONFIG_ROOT;
	}

	/**
	 * Master apps文件夹路径
	 *
	 * @return
	 */
	public static String getAppMaster() {
		String path = System.getProperty(KEY);
		if (!UtilString.isEmpty(path)) {
			if (!path.endsWith("/")) {
				path = path + "/";
			}
			return path + "apps/";
		}
		return APPS_ROOT;
	}
}
