/*
 * Walks from the given class up through its superclasses, stopping before Object, and returns the
 * first declared field with that name, private ones included; a null class or name gives null.
 */
package com.evvalio.bpms.bpmn.modeler.util.json.util;

import java.lang.reflect.Field;

/**
 * 反射工具：查找类或其父类中声明的属性
 */
public class ReflectUtil {

	/**
	 * The field with this name declared by the class or by the nearest superclass that declares
	 * it, or null when none does.
	 */
	public static Field getClassField(Class<?> clazz, String fieldName) {
		if (fieldName == null) {
			return null;
		}
		for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
			try {
				return c.getDeclaredField(fieldName);
			} catch (NoSuchFieldException e) {
				// not declared here, look in the superclass
			}
		}
		return null;
	}
}
