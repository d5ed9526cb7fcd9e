/*
 * Walks an object graph without recursion, using a stack and an identity set, so every object is
 * counted once and cycles end. Arrays add their slots. JDK objects that reflection cannot open are
 * estimated from their public API by sizeOfClosed. Other objects add one amount per instance field
 * found by fieldsOf, which caches the fields per class for the life of the SizeOf instance. Values
 * reached through references are pushed and walked in turn.
 */
package com.evvalio.bpms.commons.log.sla.sizeof;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Estimates the memory an object graph takes (the caches of the SLA console): each object
 * reached once through its instance fields and array slots, counted as a 16-byte header, its
 * fields (8 bytes a reference) or slots, padded to 8 bytes. Fields the JVM does not open to
 * reflection (JDK internals) are not followed.
 */
public final class SizeOf {
	private static final int HEADER = 16;
	private static final int REFERENCE = 8;
	private static final int ALIGN = 8;

	private final Map<Class<?>, List<Field>> fields = new IdentityHashMap<Class<?>, List<Field>>();

	private SizeOf() {
	}

	public static SizeOf newInstance() {
		return new SizeOf();
	}

	/**
	 * The bytes of the object and of all objects it reaches
	 */
	public long deepSizeOf(Object root) {
		if (root == null) {
			return 0;
		}
		Map<Object, Boolean> visited = new IdentityHashMap<Object, Boolean>();
		Deque<Object> todo = new ArrayDeque<Object>();
		todo.push(root);
		long total = 0;
		while (!todo.isEmpty()) {
			Object o = todo.pop();
			if (visited.put(o, Boolean.TRUE) != null) {
				continue;
			}
			Class<?> c = o.getClass();
			if (c.isArray()) {
				Class<?> type = c.getComponentType();
				int length = Array.getLength(o);
				// Header, 4 bytes of length, then the slots: an int[10] is 16+4+40=60, aligned to
				// 64, and a String[3] is 16+4+24=44, aligned to 48.
				total += align(HEADER + 4 + (long) length * sizeOfType(type));
				if (!type.isPrimitive()) {
					for (int i = 0; i < length; i++) {
						Object v = Array.get(o, i);
						if (v != null) {
							todo.push(v);
						}
					}
				}
				continue;
			}
			if (isClosed(c)) {
				total += sizeOfClosed(o, todo);
				continue;
			}
			long size = HEADER;
			for (Field f : fieldsOf(c)) {
				size += sizeOfType(f.getType());
				if (!f.getType().isPrimitive()) {
					try {
						Object v = f.get(o);
						// Class objects are not walked, so a field holding a class adds only its
						// reference.
						if (v != null && !(v instanceof Class)) {
							todo.push(v);
						}
					} catch (IllegalAccessException e) {
						// a field closed to reflection counts as its reference only
					}
				}
			}
			total += align(size);
		}
		return total;
	}

	/**
	 * true for a class of a named module that does not open its package (the JDK classes), whose
	 * fields reflection cannot read
	 */
	private static boolean isClosed(Class<?> c) {
		Module m = c.getModule();
		// Classes of unnamed modules, such as those on the class path, are never closed and go
		// through their fields.
		return m.isNamed() && c.getPackage() != null && !m.isOpen(c.getPackage().getName(), SizeOf.class.getModule());
	}

	/**
	 * A JDK object measured through its public API: a text by its characters, a map by its
	 * entries (32 bytes each), a collection by its slots, anything else by its header; the keys,
	 * values and elements are walked on
	 */
	private static long sizeOfClosed(Object o, Deque<Object> todo) {
		if (o instanceof CharSequence) {
			// Text costs the header, 24 more and 2 bytes per character, so a 3-character text
			// gives 16+24+6=46, aligned to 48.
			return align(HEADER + 24 + ((CharSequence) o).length() * 2L);
		}
		if (o instanceof Map) {
			Map<?, ?> map = (Map<?, ?>) o;
			for (Map.Entry<?, ?> e : map.entrySet()) {
				if (e.getKey() != null) {
					todo.push(e.getKey());
				}
				if (e.getValue() != null) {
					todo.push(e.getValue());
				}
			}
			// A map of 3 entries gives 16+32+96=144.
			return align(HEADER + 32 + map.size() * 32L);
		}
		if (o instanceof Collection) {
			Collection<?> col = (Collection<?>) o;
			for (Object v : col) {
				if (v != null) {
					todo.push(v);
				}
			}
			// Each element costs a reference plus 16, so a list of 2 gives 16+24+48=88.
			return align(HEADER + 24 + col.size() * (long) (REFERENCE + 16));
		}
		if (o instanceof Number || o instanceof Boolean || o instanceof Character) {
			return align(HEADER + 8);
		}
		return align(HEADER);
	}

	private List<Field> fieldsOf(Class<?> c) {
		List<Field> list = fields.get(c);
		if (list != null) {
			return list;
		}
		list = new ArrayList<Field>();
		// Walks up the superclasses so inherited fields count too.
		for (Class<?> k = c; k != null; k = k.getSuperclass()) {
			for (Field f : k.getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers())) {
					continue;
				}
				try {
					f.setAccessible(true);
				} catch (RuntimeException e) {
					// not open to reflection: only its own size counts
				}
				// A field that setAccessible refused stays in the list: its size counts, and the
				// later read throws IllegalAccessException, which deepSizeOf ignores.
				list.add(f);
			}
		}
		fields.put(c, list);
		return list;
	}

	private static int sizeOfType(Class<?> type) {
		if (type == long.class || type == double.class) {
			return 8;
		}
		if (type == int.class || type == float.class) {
			return 4;
		}
		if (type == short.class || type == char.class) {
			return 2;
		}
		if (type == byte.class || type == boolean.class) {
			return 1;
		}
		return REFERENCE;
	}

	private static long align(long size) {
		// Rounds up to a multiple of 8: 60 gives 64, and 64 stays 64.
		return (size + ALIGN - 1) / ALIGN * ALIGN;
	}
}
