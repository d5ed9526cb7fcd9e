/*
 * Immutable key-value pair carried by replicated puts; it serializes only when k and v are
 * serializable too.
 */
package com.evvalio.bpms.commons.cache.replicate;

import java.io.Serializable;

/**
 * 一个缓存项，put动作复制时传递的内容
 *
 * @param <K> 键类型
 * @param <V> 值类型
 */
public class Element<K, V> implements Serializable {

	private static final long serialVersionUID = 1L;

	public final K k;

	public final V v;

	public Element(K k, V v) {
		this.k = k;
		this.v = v;
	}

	@Override
	public String toString() {
		// Only the key is shown, keeping values out of log text.
		return String.valueOf(this.k);
	}
}
