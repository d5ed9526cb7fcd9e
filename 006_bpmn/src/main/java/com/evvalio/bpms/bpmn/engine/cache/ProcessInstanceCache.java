/*
 * Keeps process instances in one static concurrent map keyed by instance id, shared by every
 * caller in the JVM. Besides get, put and remove by id, getCache hands out the live map itself,
 * and removeAll empties it.
 */
package com.evvalio.bpms.bpmn.engine.cache;

import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 流程实例缓存：最近读取的流程实例，按实例ID
 *
 * The DAO puts each instance it reads or writes; code that changes instance rows with its own
 * SQL clears the cache.
 */
public final class ProcessInstanceCache {

	private static final int MAX_SIZE = 10000;

	private static final Map<String, ProcessInstance> CACHE = new ConcurrentHashMap<String, ProcessInstance>();

	private ProcessInstanceCache() {
	}

	/**
	 * The cached instances by id.
	 */
	public static Map<String, ProcessInstance> getCache() {
		return CACHE;
	}

	/**
	 * ConcurrentHashMap rejects null keys, so a null id is answered with null here instead of
	 * reaching the map.
	 */
	public static ProcessInstance get(String processInstId) {
		return processInstId == null ? null : CACHE.get(processInstId);
	}

	/**
	 * Caches the instance; a full cache is emptied first.
	 */
	public static void put(ProcessInstance processInst) {
		// An instance without an id has no key to be stored under, so it is skipped rather than
		// failing in the map.
		if (processInst == null || processInst.getId() == null) {
			return;
		}
		// The whole map is dropped rather than one entry evicted: with 10000 entries cached, the
		// next put leaves only the new instance, keeping the size at or below MAX_SIZE without
		// tracking age.
		if (CACHE.size() >= MAX_SIZE) {
			CACHE.clear();
		}
		CACHE.put(processInst.getId(), processInst);
	}

	public static void remove(String processInstId) {
		// Guards the null key for the same reason as get.
		if (processInstId != null) {
			CACHE.remove(processInstId);
		}
	}

	public static void removeAll() {
		CACHE.clear();
	}
}
