/*
 * Keeps one process-wide table of operation locks in a ConcurrentHashMap. lock polls every 50 ms
 * until it can insert its key, and unLock deletes the key. Each lock should be paired with an
 * unLock; otherwise the lock stays until its lease runs out, or forever with lease 0.
 */
package com.evvalio.bpms.bpmn.engine.locked;

import com.evvalio.exception.AWSLockedException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 操作锁：同一对象的同一操作同时只允许一个请求执行
 *
 * A lock is held by the object id and the operation; a second request waits up to its wait time
 * and is then refused. A lease (milliseconds, 0 none) frees a lock its holder never released.
 */
public final class EventLockedUtil {

	private static final EventLockedUtil INSTANCE = new EventLockedUtil();

	/**
	 * Maps "objectId|operation" to the time in milliseconds when the lease ends, or to 0 for a
	 * lock without a lease.
	 */
	private final Map<String, Long> locks = new ConcurrentHashMap<String, Long>();

	private EventLockedUtil() {
	}

	public static EventLockedUtil getInstance() {
		return INSTANCE;
	}

	/**
	 * Takes the lock of the object's operation, waiting up to waitMillis.
	 *
	 * @param leaseMillis after how long the lock counts as released, 0 for never
	 * @param cluster whether the lock spans the cluster; this server holds its locks in memory,
	 *            so a cluster lock is held the same way
	 * @throws AWSLockedException when the lock is still held after the wait
	 */
	public void lock(String objectId, String operation, long waitMillis, long leaseMillis, boolean cluster) throws AWSLockedException {
		String key = objectId + "|" + operation;
		long until = System.currentTimeMillis() + waitMillis;
		while (true) {
			long now = System.currentTimeMillis();
			Long expires = locks.get(key);
			// An expired lease is dropped only if the entry still holds the same expiry, so a lock
			// just taken by another thread is not removed. For example, a 5000 ms lease taken at
			// 1000 stores 6000, and the lock can be taken over from 6001 on.
			if (expires != null && expires.longValue() > 0 && expires.longValue() < now) {
				locks.remove(key, expires);
			}
			if (locks.putIfAbsent(key, leaseMillis > 0 ? now + leaseMillis : 0L) == null) {
				return;
			}
			// With waitMillis 0 the caller gets exactly one attempt and then the exception.
			if (now >= until) {
				throw new AWSLockedException("对象[" + objectId + "]正在执行操作[" + operation + "]，请稍候");
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new AWSLockedException("等待锁时被中断", e);
			}
		}
	}

	/**
	 * Releases the lock of the object's operation.
	 */
	public void unLock(String objectId, String operation, boolean cluster) {
		locks.remove(objectId + "|" + operation);
	}
}
