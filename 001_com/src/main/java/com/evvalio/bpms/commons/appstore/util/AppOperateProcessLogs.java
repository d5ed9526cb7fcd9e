/*
 * Shared, thread-safe map from product id to the AppDownLog of its operation. Entries stay until
 * remove is called, so finished operations remain readable.
 */
package com.evvalio.bpms.commons.appstore.util;

import com.evvalio.bpms.commons.appstore.model.AppDownLog;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The running and finished app store operations, by product id.
 */
public final class AppOperateProcessLogs {

	private static final Map<String, AppDownLog> LOGS = new ConcurrentHashMap<String, AppDownLog>();

	private AppOperateProcessLogs() {
	}

	public static AppDownLog get(String productId) {
		// ConcurrentHashMap rejects null keys, so a null id is answered with null instead of an
		// exception.
		return productId == null ? null : LOGS.get(productId);
	}

	public static void put(String productId, AppDownLog log) {
		LOGS.put(productId, log);
	}

	public static void remove(String productId) {
		LOGS.remove(productId);
	}

	public static Set<Map.Entry<String, AppDownLog>> entrySet() {
		// Returns the live entry view of the map, not a copy.
		return LOGS.entrySet();
	}
}
