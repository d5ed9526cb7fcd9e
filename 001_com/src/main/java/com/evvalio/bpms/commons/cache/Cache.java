/*
 * Keeps an app-declared key/value map in insertion order behind one read-write lock, together with
 * registered one-to-many indexes that every put, remove and clear update in step. Reads copy
 * values out under the read lock, so callers iterate a snapshot. Writes take the write lock,
 * record the time and an OpsTrace entry, then, after releasing the lock, may send a replicate
 * message to the other cluster nodes. doReload calls load under the write lock, so readers wait
 * for a full reload instead of seeing a half-filled map.
 */
package com.evvalio.bpms.commons.cache;

import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.commons.cache.replicate.DefReplicateActionPut;
import com.evvalio.bpms.commons.cache.replicate.DefReplicateActionRemove;
import com.evvalio.bpms.commons.cluster.loadbalancer.ClusterAPI;
import com.evvalio.bpms.server.conf.server.AWSServerConf;
import com.evvalio.bpms.util.ConsolePrinter;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Stream;

/**
 * 内存中的键值缓存，由各应用声明(CachePluginProfile)并在CacheManager中注册。
 * <p>
 * 缓存项保持放入的顺序；子类可以注册一对多索引(ListValueIndex)，put与remove时自动维护。
 * iterator等读取方法返回调用时刻的快照，遍历期间的修改不影响遍历。
 * 带notifyCluster参数的修改在集群中以复制动作(put、remove)通知其它节点，单节点时只修改本地
 *
 * @param <K> 键类型
 * @param <V> 值类型
 */
public abstract class Cache<K, V> {

	/**
	 * Formats change times for OpsTrace in the server's default time zone; DateTimeFormatter is
	 * immutable, so one shared instance serves all threads.
	 */
	private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault());

	private final CachePluginProfile configuration;

	/**
	 * Insertion order is what iterator returns; putting a new value for an existing key keeps that
	 * key at its first position, because LinkedHashMap's order is not changed by re-insertion.
	 */
	private final LinkedHashMap<K, V> data = new LinkedHashMap<K, V>();

	/**
	 * Keyed by the class given to registeIndex, so registering the same class again replaces the
	 * index. Guarded by lock, like data.
	 */
	private final Map<Class<?>, ListValueIndex<?, V>> indexes = new LinkedHashMap<Class<?>, ListValueIndex<?, V>>();

	/**
	 * Guarded by its own monitor instead of lock, so registering a listener never waits on cache
	 * reads or writes.
	 */
	private final Map<String, ReplicateActionListener> replicateActionListeners = new HashMap<String, ReplicateActionListener>();

	private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

	private final OpsTrace opsTrace = new OpsTrace();

	/**
	 * Volatile because touch writes it under the write lock while getUpdateTime reads it without
	 * any lock.
	 */
	private volatile long updateTime = System.currentTimeMillis();

	public Cache(CachePluginProfile configuration) {
		this.configuration = configuration;
		// The default put and remove handlers are registered before a subclass constructor body
		// runs, so a subclass can replace either by registering a listener with the same name.
		registeReplicateActionListener(new DefReplicateActionPut<K, V>(this));
		registeReplicateActionListener(new DefReplicateActionRemove<K, V>(this));
	}

	/**
	 * 缓存的声明
	 */
	public CachePluginProfile getConfiguration() {
		return this.configuration;
	}

	/**
	 * 加载缓存数据，注册后和reload时调用。实现类通常用put(k, v, false)放入数据
	 */
	protected abstract void load();

	/**
	 * 注册一个索引，已有的缓存项立即编入索引
	 *
	 * @param indexClass 索引的类，getByIndex以它查找索引
	 * @param index 索引实例
	 */
	@SuppressWarnings("unchecked")
	protected void registeIndex(Class<?> indexClass, ListValueIndex<?, ? super V> index) {
		this.lock.writeLock().lock();
		try {
			ListValueIndex<?, V> idx = (ListValueIndex<?, V>) index;
			// Clearing and refilling under the write lock means no put or remove can land between
			// the two, so the new index starts in step with data.
			idx.clear();
			for (Map.Entry<K, V> e : this.data.entrySet()) {
				idx.add(e.getKey(), e.getValue());
			}
			this.indexes.put(indexClass, idx);
		} finally {
			this.lock.writeLock().unlock();
		}
	}

	/**
	 * 注册复制动作的处理者，替换同名的处理者
	 */
	protected void registeReplicateActionListener(ReplicateActionListener listener) {
		synchronized (this.replicateActionListeners) {
			this.replicateActionListeners.put(listener.getName(), listener);
		}
	}

	/**
	 * 注销指定名称的复制动作处理者
	 */
	protected void unRegisteReplicateActionListener(String name) {
		synchronized (this.replicateActionListeners) {
			this.replicateActionListeners.remove(name);
		}
	}

	/**
	 * Tells the other nodes of a cluster about a change of this cache; a single node has none to
	 * tell.
	 */
	private void replicate(String action, Object key) {
		if (ClusterAPI.isCluster()) {
			// A flat name/value array; the key is sent as String.valueOf(key), so the key type's
			// toString decides what the other nodes receive.
			ClusterAPI.sendClusterOp(new String[] { "type", "op_cache", "cache", getClass().getName(), "action", action, "key", String.valueOf(key) });
		}
	}

	/**
	 * 放入一个缓存项并通知集群
	 */
	public void put(K k, V v) {
		put(k, v, true);
	}

	/**
	 * 放入一个缓存项，同键的旧值被替换
	 *
	 * @param notifyCluster 是否通知集群中的其它节点
	 */
	public void put(K k, V v, boolean notifyCluster) {
		// Nulls are refused because get and remove return null to mean the key is absent.
		if (k == null || v == null) {
			throw new IllegalArgumentException("cache key and value are required [" + getClass().getName() + "]");
		}
		this.lock.writeLock().lock();
		try {
			V old = this.data.put(k, v);
			for (ListValueIndex<?, V> idx : this.indexes.values()) {
				// The old value leaves every index before the new one is added; otherwise the key
				// would stay listed under the index key of its previous value.
				if (old != null) {
					idx.remove(k, old);
				}
				idx.add(k, v);
			}
			touch("add", k);
		} finally {
			this.lock.writeLock().unlock();
		}
		// Replication happens after the write lock is released, so a slow cluster send does not
		// block local readers.
		if (notifyCluster) {
			replicate(DefReplicateActionPut.NAME, k);
		}
	}

	/**
	 * 删除一个缓存项并通知集群
	 *
	 * @return 被删除的值，不存在时返回null
	 */
	public V remove(K k) {
		return remove(k, true);
	}

	/**
	 * 删除一个缓存项
	 *
	 * @param notifyCluster 是否通知集群中的其它节点
	 * @return 被删除的值，不存在时返回null
	 */
	public V remove(K k, boolean notifyCluster) {
		if (k == null) {
			return null;
		}
		V old;
		this.lock.writeLock().lock();
		try {
			old = this.data.remove(k);
			// The indexes and the trace change only when a value was present, but the cluster is
			// still notified whenever notifyCluster is true.
			if (old != null) {
				for (ListValueIndex<?, V> idx : this.indexes.values()) {
					idx.remove(k, old);
				}
				touch("remove", k);
			}
		} finally {
			this.lock.writeLock().unlock();
		}
		if (notifyCluster) {
			replicate(DefReplicateActionRemove.NAME, k);
		}
		return old;
	}

	/**
	 * 按键取值，不存在时返回null
	 */
	public V get(K k) {
		if (k == null) {
			return null;
		}
		this.lock.readLock().lock();
		try {
			return this.data.get(k);
		} finally {
			this.lock.readLock().unlock();
		}
	}

	/**
	 * 缓存项数量
	 */
	public int size() {
		this.lock.readLock().lock();
		try {
			return this.data.size();
		} finally {
			this.lock.readLock().unlock();
		}
	}

	private List<V> values() {
		this.lock.readLock().lock();
		try {
			// A copy taken under the read lock lets iterator, iteratorSorted and stream walk a
			// snapshot that later writes cannot change or break with
			// ConcurrentModificationException.
			return new ArrayList<V>(this.data.values());
		} finally {
			this.lock.readLock().unlock();
		}
	}

	/**
	 * 按放入顺序遍历全部值(快照)
	 */
	public Iterator<V> iterator() {
		return values().iterator();
	}

	/**
	 * 按比较器排序后遍历全部值(快照)
	 */
	public Iterator<V> iteratorSorted(Comparator<? super V> c) {
		List<V> list = values();
		// Only the copy is sorted; insertion order in data is untouched.
		Collections.sort(list, c);
		return list.iterator();
	}

	/**
	 * 全部值的流(快照)
	 */
	public Stream<V> stream() {
		return values().stream();
	}

	/**
	 * 把遍历器中余下的元素按顺序放入一个新的列表
	 */
	public static <T> List<T> iteratorToList(Iterator<T> it) {
		List<T> list = new ArrayList<T>();
		// A null iterator gives an empty list.
		if (it != null) {
			while (it.hasNext()) {
				list.add(it.next());
			}
		}
		return list;
	}

	/**
	 * 按索引键遍历，顺序为放入顺序(快照)
	 *
	 * @param indexClass 注册索引时的类
	 * @param indexKey 索引键
	 */
	public Iterator<V> getByIndex(Class<?> indexClass, Object indexKey) {
		return getByIndex(indexClass, indexKey, null);
	}

	/**
	 * 按索引键遍历，按比较器排序(快照)
	 *
	 * @param indexClass 注册索引时的类
	 * @param indexKey 索引键
	 * @param c 比较器，为null时按放入顺序
	 */
	public Iterator<V> getByIndex(Class<?> indexClass, Object indexKey, Comparator<? super V> c) {
		this.lock.readLock().lock();
		try {
			ListValueIndex<?, V> idx = this.indexes.get(indexClass);
			// An index class never passed to registeIndex fails at once instead of quietly
			// returning no values.
			if (idx == null) {
				throw new IllegalStateException("index [" + indexClass.getName() + "] is not registered in " + getClass().getName());
			}
			return idx.iterator(indexKey, c);
		} finally {
			this.lock.readLock().unlock();
		}
	}

	/**
	 * 重新加载缓存数据并通知集群
	 */
	public void reload() {
		reload(true);
	}

	/**
	 * 重新加载缓存数据
	 *
	 * @param notifyCluster 是否通知集群中的其它节点也重新加载
	 */
	public void reload(boolean notifyCluster) {
		long t = System.currentTimeMillis();
		doReload();
		// The elapsed milliseconds are logged only when cache debugging is enabled in the server
		// configuration.
		if (AWSServerConf.isDebugCache()) {
			ConsolePrinter.info("Cache重新加载[" + getClass().getName() + "][" + (System.currentTimeMillis() - t) + "ms]");
		}
		if (notifyCluster) {
			replicate("reload", "*");
		}
	}

	/**
	 * 重新加载的过程：默认清空本地数据后调用load。子类可以改为先加载一个新实例再用CacheManager.setCache替换
	 */
	protected void doReload() {
		this.lock.writeLock().lock();
		try {
			// load runs inside this write lock. The lock is reentrant, so the put(k, v, false)
			// calls a loader usually makes take it again without deadlock. Readers block until the
			// whole data set is back.
			clearLocal();
			load();
		} finally {
			this.lock.writeLock().unlock();
		}
	}

	/**
	 * 清空缓存
	 *
	 * @param notifyCluster 是否通知集群中的其它节点也清空
	 */
	public void destroy(boolean notifyCluster) {
		this.lock.writeLock().lock();
		try {
			clearLocal();
		} finally {
			this.lock.writeLock().unlock();
		}
		if (notifyCluster) {
			replicate("destroy", "*");
		}
	}

	/**
	 * The caller must already hold the write lock; doReload and destroy take it before calling.
	 */
	private void clearLocal() {
		this.data.clear();
		for (ListValueIndex<?, V> idx : this.indexes.values()) {
			idx.clear();
		}
		touch("clear", "*");
	}

	private void touch(String op, Object k) {
		this.updateTime = System.currentTimeMillis();
		// Entries read as time|op|key, with key "*" for a clear.
		this.opsTrace.add(TIME_FORMAT.format(Instant.ofEpochMilli(this.updateTime)) + "|" + op + "|" + k);
	}

	/**
	 * 最后一次修改的时间(毫秒)
	 */
	public long getUpdateTime() {
		return this.updateTime;
	}

	/**
	 * 最近的修改记录
	 */
	public OpsTrace getOpsTrace() {
		return this.opsTrace;
	}

	/**
	 * 最近的修改记录，最多保留MAX条，每条为"时间|操作|键"，操作为add、remove或clear
	 */
	public static final class OpsTrace {

		public static final int MAX = 20;

		private final LinkedList<String> trace = new LinkedList<String>();

		private synchronized void add(String s) {
			this.trace.addLast(s);
			// At most MAX entries are kept: the 21st add drops the oldest, so get returns the
			// latest 20 in the order they happened.
			if (this.trace.size() > MAX) {
				this.trace.removeFirst();
			}
		}

		/**
		 * 按发生顺序返回修改记录的副本
		 */
		public synchronized List<String> get() {
			return new ArrayList<String>(this.trace);
		}
	}
}
