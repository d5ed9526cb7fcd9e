/*
 * Per-key, non-blocking lock kept in a concurrent map. tryLock claims a key atomically with
 * putIfAbsent and stores the claim time; unlock removes the key.
 */
package com.evvalio.bpms.commons.cluster;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * 按键加锁，防止同一对象(如同一个任务)被并发处理。锁不可重入，tryLock不等待。
 * 单节点运行时锁保存在本节点内存中
 */
public final class GloabLock {

	private static final ConcurrentMap<String, Long> LOCKS = new ConcurrentHashMap<String, Long>();

	private GloabLock() {
	}

	/**
	 * 尝试取得锁
	 *
	 * @param key 锁的键
	 * @return 取得时返回true；该键已被锁定时返回false
	 */
	public static boolean tryLock(String key) {
		return LOCKS.putIfAbsent(key, Long.valueOf(System.currentTimeMillis())) == null;
	}

	/**
	 * 释放锁
	 */
	public static void unlock(String key) {
		// Releases the key whoever holds it, so call it only after a successful tryLock, usually
		// in finally.
		LOCKS.remove(key);
	}
}
