/*
 * Applies a replicated remove by passing the received key to the wrapped cache's remove, with the
 * flag argument false.
 */
package com.evvalio.bpms.commons.cache.replicate;

import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.ReplicateActionListener;

/**
 * 默认的remove复制动作：从本地缓存中删除复制过来的键，不再向集群通知
 */
public class DefReplicateActionRemove<K, V> implements ReplicateActionListener {

	public static final String NAME = "remove";

	private final Cache<K, V> cache;

	public DefReplicateActionRemove(Cache<K, V> cache) {
		this.cache = cache;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onReplicate(Object param) {
		// The cast to K is unchecked and erased, so no type check happens here.
		this.cache.remove((K) param, false);
	}

	@Override
	public String getName() {
		return NAME;
	}
}
