/*
 * Reflection-based helpers for metadata DAOs: a new model id and a shallow field copy between two
 * models.
 */
package com.evvalio.bpms.commons.xmetadata;

import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.exception.AWSException;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * 元数据(XML文件存储的模型)DAO的辅助方法
 */
public final class XDaoUtil {

	private XDaoUtil() {
	}

	/**
	 * 新模型的ID
	 */
	public static String uuid() {
		return UUIDGener.getUUID();
	}

	/**
	 * 把源模型的全部字段值复制到目标模型(浅复制)。
	 * <p>
	 * 复制两者共同的类层次中声明的实例字段，静态字段与final字段除外；源为null时不复制
	 *
	 * @param dest 目标模型
	 * @param orig 源模型
	 */
	public static void copyProperties(Object dest, Object orig) {
		if (dest == null || orig == null || dest == orig) {
			return;
		}
		Class<?> c = orig.getClass();
		// Walk up from the source's class to the first class the destination also is.
		while (c != null && !c.isInstance(dest)) {
			c = c.getSuperclass();
		}
		// E.g. with a source of class B extends A and a destination of class A, copying starts at
		// A, so fields declared only in B are skipped; if the two share no class but Object,
		// nothing is copied.
		for (; c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				int m = f.getModifiers();
				if (Modifier.isStatic(m) || Modifier.isFinal(m) || f.isSynthetic()) {
					continue;
				}
				try {
					f.setAccessible(true);
					// Shallow: a list field of the destination ends up pointing at the same list
					// as the source.
					f.set(dest, f.get(orig));
				} catch (IllegalAccessException | RuntimeException e) {
					throw new AWSException("复制模型属性失败[" + c.getName() + "." + f.getName() + "]", e);
				}
			}
		}
	}
}
