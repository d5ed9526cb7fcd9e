/*
 * Groups cache values by the index key that key(v) computes. Each bucket is an insertion-ordered
 * map from cache key to value. add fills buckets, remove empties them, and values reads one as a
 * copied list, optionally sorted.
 */
package com.evvalio.bpms.commons.cache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 缓存的一对多索引：按key(v)把缓存值分组，同一索引键下保持放入的顺序。
 * <p>
 * 子类只需实现key。索引由所属的Cache在put、remove时维护，并由Cache加锁
 *
 * @param <IK> 索引键类型
 * @param <V> 缓存值类型
 */
public abstract class ListValueIndex<IK, V> {

	/**
	 * Index key to the cache keys filed under it, in the order they were put.
	 */
	private final Map<IK, LinkedHashMap<Object, V>> buckets = new HashMap<IK, LinkedHashMap<Object, V>>();

	/**
	 * 缓存值的索引键，返回null的值不进入索引
	 */
	public abstract IK key(V v);

	void add(Object cacheKey, V v) {
		IK ik = key(v);
		if (ik == null) {
			return;
		}
		LinkedHashMap<Object, V> bucket = this.buckets.get(ik);
		if (bucket == null) {
			bucket = new LinkedHashMap<Object, V>();
			this.buckets.put(ik, bucket);
		}
		// The bucket is keyed by cache key, so putting the same cache key again replaces its value
		// but keeps its original position.
		bucket.put(cacheKey, v);
	}

	void remove(Object cacheKey, V v) {
		// The bucket is found from key(v), so v must yield the same index key it yielded when it
		// was added.
		IK ik = key(v);
		if (ik == null) {
			return;
		}
		LinkedHashMap<Object, V> bucket = this.buckets.get(ik);
		if (bucket != null) {
			bucket.remove(cacheKey);
			if (bucket.isEmpty()) {
				// Empty buckets are dropped, so buckets holds only index keys that have values.
				this.buckets.remove(ik);
			}
		}
	}

	void clear() {
		this.buckets.clear();
	}

	/**
	 * A copy of the values under the index key, sorted when a comparator is given.
	 */
	List<V> values(Object indexKey, Comparator<? super V> c) {
		LinkedHashMap<Object, V> bucket = this.buckets.get(indexKey);
		if (bucket == null) {
			return Collections.emptyList();
		}
		List<V> list = new ArrayList<V>(bucket.values());
		if (c != null) {
			// Collections.sort is stable, so values that compare equal keep their put order.
			Collections.sort(list, c);
		}
		return list;
	}

	Iterator<V> iterator(Object indexKey, Comparator<? super V> c) {
		return values(indexKey, c).iterator();
	}
}
