/*
 * Creates DAO instances by reflection through their no-argument constructors, from either a Class
 * or a fully qualified class name. Constructors are looked up once and kept in a shared concurrent
 * map keyed by class name. The name-based create loads the class on first use and then hands it to
 * the Class-based create, so both paths share one cache and the same error handling.
 */
package com.evvalio.bpms.commons.database;

import com.evvalio.exception.AWSDataAccessException;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * DAO工厂的基类。各模块的工厂继承它，用create按类或类名创建DAO。
 * <p>
 * 每次调用都返回一个新的实例，调用方可以放心地修改实例的状态(如设计版本标记)
 */
public class DaoFactory {

	/**
	 * Maps a class name to its accessible no-argument constructor and is filled lazily by
	 * create(Class); two threads racing on one class both store an equivalent constructor.
	 */
	private static final Map<String, Constructor<?>> CONSTRUCTORS = new ConcurrentHashMap<String, Constructor<?>>();

	/**
	 * 用无参构造方法创建一个DAO实例
	 *
	 * @param daoClass DAO类
	 * @return 新的实例
	 */
	public static Object create(Class<?> daoClass) {
		if (daoClass == null) {
			throw new AWSDataAccessException("DAO类不能为空");
		}
		Constructor<?> c = CONSTRUCTORS.get(daoClass.getName());
		if (c == null) {
			try {
				c = daoClass.getDeclaredConstructor();
				c.setAccessible(true);
			} catch (NoSuchMethodException e) {
				throw new AWSDataAccessException("DAO类[" + daoClass.getName() + "]没有无参构造方法", e);
			}
			CONSTRUCTORS.put(daoClass.getName(), c);
		}
		try {
			// Exceptions from the DAO's own constructor arrive wrapped in
			// InvocationTargetException: runtime ones are rethrown unchanged and anything else is
			// wrapped.
			return c.newInstance();
		} catch (InvocationTargetException e) {
			Throwable t = e.getTargetException();
			if (t instanceof RuntimeException) {
				throw (RuntimeException) t;
			}
			throw new AWSDataAccessException("创建DAO[" + daoClass.getName() + "]失败", t);
		} catch (InstantiationException | IllegalAccessException e) {
			throw new AWSDataAccessException("创建DAO[" + daoClass.getName() + "]失败", e);
		}
	}

	/**
	 * 按类全名创建一个DAO实例，用于按数据库类型选择适配器
	 *
	 * @param daoClassName DAO类全名，例如com.evvalio.bpms.bo.design.dao.mysql.BOAdapter
	 * @return 新的实例
	 */
	public static Object create(String daoClassName) {
		// A cached name skips class loading entirely.
		Constructor<?> c = CONSTRUCTORS.get(daoClassName);
		if (c != null) {
			return create(c.getDeclaringClass());
		}
		Class<?> clazz;
		try {
			// Tries this class's loader first and then the thread's context loader, so a DAO
			// visible only to the context loader is still found; true runs static initialisers on
			// load.
			clazz = Class.forName(daoClassName, true, DaoFactory.class.getClassLoader());
		} catch (ClassNotFoundException e) {
			try {
				clazz = Class.forName(daoClassName, true, Thread.currentThread().getContextClassLoader());
			} catch (ClassNotFoundException e1) {
				throw new AWSDataAccessException("DAO类[" + daoClassName + "]不存在", e1);
			}
		}
		return create(clazz);
	}
}
