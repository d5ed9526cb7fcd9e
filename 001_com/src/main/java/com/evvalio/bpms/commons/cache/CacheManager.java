/*
 * Keeps one live instance per cache class in a static concurrent map keyed by the class's full
 * name. Callers reach a cache through getCache by class or by name, or through initCache with a
 * declared profile. On a miss, all three paths end in the synchronized create. create builds the
 * cache reflectively from a CachePluginProfile, registers it and then runs load. setCache lets a
 * cache swap a replacement instance in under the same key.
 */
package com.evvalio.bpms.commons.cache;

import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.util.ConsolePrinter;
import com.evvalio.exception.AWSException;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 缓存注册表，以缓存类的全名登记每个缓存的当前实例。
 * <p>
 * 应用加载时用initCache注册声明的缓存；取一个尚未注册的缓存类时，按类名建立声明并创建、加载它。
 * 缓存先登记再加载，加载过程中可以通过getCache取到自己
 */
public final class CacheManager {

	/**
	 * Keyed by Class.getName(), so each class has at most one registered instance and setCache
	 * overwrites it.
	 */
	private static final Map<String, Cache<?, ?>> CACHES = new ConcurrentHashMap<String, Cache<?, ?>>();

	private CacheManager() {
	}

	/**
	 * 取缓存实例，尚未注册时创建并加载
	 *
	 * @param clazz 缓存类
	 * @return 缓存实例，创建失败时返回null
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Cache<?, ?>> T getCache(Class<T> clazz) {
		// This read takes no lock, so only a miss pays for the synchronized create.
		Cache<?, ?> c = CACHES.get(clazz.getName());
		if (c == null) {
			c = create(clazz, null);
		}
		return (T) c;
	}

	/**
	 * 按缓存类全名或声明的名称取缓存实例。按类名找不到时创建并加载该类的缓存
	 *
	 * @param name 缓存类全名，或CachePluginProfile的名称
	 * @return 缓存实例，没有该缓存时返回null
	 */
	public static Cache<?, ?> getCache(String name) {
		if (name == null) {
			return null;
		}
		Cache<?, ?> c = CACHES.get(name);
		if (c != null) {
			return c;
		}
		// Second lookup is a linear scan on the profile name, for caches declared under a name
		// other than their class name.
		for (Cache<?, ?> cache : CACHES.values()) {
			CachePluginProfile p = cache.getConfiguration();
			if (p != null && name.equals(p.getName())) {
				return cache;
			}
		}
		Class<?> clazz;
		try {
			// initialize=true runs the class's static initializer. A class that fails to link is
			// treated like a missing one and yields null.
			clazz = Class.forName(name, true, CacheManager.class.getClassLoader());
		} catch (ClassNotFoundException | LinkageError e) {
			return null;
		}
		if (!Cache.class.isAssignableFrom(clazz)) {
			return null;
		}
		return create(clazz, null);
	}

	/**
	 * 登记缓存实例，替换同一缓存类的旧实例(例如重新加载时先在新实例中装好数据再替换)
	 */
	public static void setCache(Cache<?, ?> cache) {
		// Keyed by the instance's runtime class, so a subclass instance registers under the
		// subclass name, not the parent's.
		CACHES.put(cache.getClass().getName(), cache);
	}

	/**
	 * 按应用声明的缓存创建、登记并加载缓存；已登记的缓存不再创建
	 *
	 * @param profile 缓存声明，clazzName为缓存类全名
	 * @return 缓存实例
	 */
	public static Cache<?, ?> initCache(CachePluginProfile profile) {
		Cache<?, ?> c = CACHES.get(profile.getClazzName());
		if (c != null) {
			return c;
		}
		Class<?> clazz;
		try {
			clazz = Class.forName(profile.getClazzName(), true, CacheManager.class.getClassLoader());
		} catch (ClassNotFoundException e) {
			// Unlike getCache(String), which returns null, a declared class that is missing fails
			// with AWSException.
			throw new AWSException("缓存类不存在[" + profile.getClazzName() + "]", e);
		}
		return create(clazz, profile);
	}

	/**
	 * Builds, registers and loads one cache. Creation is serialised, so two threads never build the
	 * same cache; a load that asks for its own cache finds the registered instance.
	 */
	private static synchronized Cache<?, ?> create(Class<?> clazz, CachePluginProfile profile) {
		Cache<?, ?> c = CACHES.get(clazz.getName());
		if (c != null) {
			return c;
		}
		// An abstract class cannot be instantiated, so the caller gets null and nothing is
		// registered.
		if (Modifier.isAbstract(clazz.getModifiers())) {
			return null;
		}
		if (profile == null) {
			// A cache reached without a declaration gets a profile built from its full class name
			// and simple name.
			profile = new CachePluginProfile(clazz.getName(), clazz.getSimpleName());
		}
		long t = System.currentTimeMillis();
		try {
			// Every cache class must declare a constructor taking exactly one CachePluginProfile.
			// setAccessible lets that constructor be private.
			Constructor<?> ct = clazz.getDeclaredConstructor(CachePluginProfile.class);
			ct.setAccessible(true);
			c = (Cache<?, ?>) ct.newInstance(profile);
		} catch (InvocationTargetException e) {
			ConsolePrinter.err("Cache创建失败[" + clazz.getName() + "]" + e.getTargetException());
			e.getTargetException().printStackTrace();
			return null;
		} catch (ReflectiveOperationException e) {
			ConsolePrinter.err("Cache创建失败[" + clazz.getName() + "]" + e);
			return null;
		}
		CACHES.put(clazz.getName(), c);
		try {
			c.load();
		} catch (RuntimeException e) {
			// A failed load leaves the cache registered with what it holds so far; reload retries.
			ConsolePrinter.err("Cache加载失败[" + clazz.getName() + "]" + e);
			e.printStackTrace();
		}
		// The instance is read back rather than returning c, because load may have called setCache
		// to swap in a new instance; both the caller and the log line then see that one.
		Cache<?, ?> current = CACHES.get(clazz.getName());
		ConsolePrinter.info("Cache[" + clazz.getName() + "][" + (current == null ? 0 : current.size()) + "][" + (System.currentTimeMillis() - t) + "ms]");
		return current;
	}
}
