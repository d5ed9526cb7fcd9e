/*
 * Applies a replicated put by unpacking the Element and writing its key and value into the wrapped
 * cache, with the flag argument false.
 */
package com.evvalio.bpms.commons.cache.replicate;

import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.ReplicateActionListener;

/**
 * 默认的put复制动作：把复制过来的缓存项放入本地缓存，不再向集群通知
 */
public class DefReplicateActionPut<K, V> implements ReplicateActionListener {

	public static final String NAME = "put";

	private final Cache<K, V> cache;

	public DefReplicateActionPut(Cache<K, V> cache) {
		this.cache = cache;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onReplicate(Object param) {
		// A param that is not an Element fails here with ClassCastException.
		Element<K, V> e = (Element<K, V>) param;
		this.cache.put(e.k, e.v, false);
	}

	@Override
	public String getName() {
		return NAME;
	}
}
