/*
 * Reflection helpers that sort parameter types into kinds and find fields by name across a class
 * hierarchy.
 */
package com.evvalio.bpms.bpmn.engine.servicetask.util;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Map;

/**
 * 服务参数注入用的反射工具
 */
public class InjectionUtil {

	/**
	 * The field with this name declared by the class or one of its superclasses, or null.
	 */
	public static Field getField(String name, Class<?> clazz) {
		// Climbs from the class through its superclasses and stops before Object. getDeclaredField
		// also sees private fields, so the nearest declaration wins when a name is shadowed. A
		// null class returns null.
		for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
			try {
				return c.getDeclaredField(name);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		return null;
	}

	/**
	 * Whether values of the type are written as one text: primitives, their wrappers, String,
	 * numbers, characters, booleans and enums.
	 */
	public static boolean isPrimitive(Class<?> type) {
		// Number covers BigDecimal as well as the boxed numbers. Dates and other objects do not
		// count as single-text values.
		return type.isPrimitive() || type == String.class || Number.class.isAssignableFrom(type) || type == Boolean.class || type == Character.class || type.isEnum();
	}

	/**
	 * Whether the type holds several values: an array, a collection or a map.
	 */
	public static boolean isCollectionOrArray(Class<?> type) {
		return type.isArray() || Collection.class.isAssignableFrom(type) || Map.class.isAssignableFrom(type);
	}
}
