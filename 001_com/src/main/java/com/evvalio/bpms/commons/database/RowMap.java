/*
 * A LinkedHashMap of column name to value that keeps names as written but looks them up without
 * regard to case. A second map from lower-cased name to stored name is kept in step by put, remove
 * and clear, and get, containsKey and getOrDefault look names up through it. The typed getters
 * convert the value and return a default instead of throwing.
 */
package com.evvalio.bpms.commons.database;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 一条查询记录，键为字段名，值为字段值。
 * <p>
 * 字段名保持结果集中的写法与顺序，读取时不区分大小写，例如put("Name", v)后get("NAME")也能取到v
 */
public class RowMap extends LinkedHashMap<String, Object> {

	private static final long serialVersionUID = 1L;

	/**
	 * Lower-cased name to the name as stored, so that a lookup in any case finds the stored key.
	 */
	private final Map<String, String> caseInsensitiveKeys = new HashMap<String, String>();

	public RowMap() {
		super();
	}

	public RowMap(int initialCapacity) {
		super(initialCapacity);
	}

	private String convertKey(Object key) {
		// Locale.ENGLISH makes lower-casing of a name such as "ID" independent of the default
		// locale.
		return key == null ? null : key.toString().toLowerCase(Locale.ENGLISH);
	}

	@Override
	public Object put(String key, Object value) {
		// A key that differs from a stored one only in case replaces that entry.
		String oldKey = this.caseInsensitiveKeys.put(convertKey(key), key);
		Object oldValue = null;
		// Example: put("Name", 1) then put("NAME", 2) removes the "Name" entry and adds "NAME" at
		// the end of the order, returning 1.
		if (oldKey != null && !oldKey.equals(key)) {
			oldValue = super.remove(oldKey);
		}
		Object r = super.put(key, value);
		// Returns the value replaced under a differently cased key; otherwise it returns what the
		// plain put returned.
		return oldValue != null ? oldValue : r;
	}

	@Override
	public void putAll(Map<? extends String, ? extends Object> map) {
		for (Map.Entry<? extends String, ? extends Object> entry : map.entrySet()) {
			// Each entry goes through put so that the lower-case index stays in step.
			put(entry.getKey(), entry.getValue());
		}
	}

	@Override
	public boolean containsKey(Object key) {
		// Answered from the index alone, so "name" and "NAME" both match a stored "Name".
		return this.caseInsensitiveKeys.containsKey(convertKey(key));
	}

	@Override
	public Object get(Object key) {
		String realKey = this.caseInsensitiveKeys.get(convertKey(key));
		return realKey == null ? null : super.get(realKey);
	}

	@Override
	public Object getOrDefault(Object key, Object defaultValue) {
		String realKey = this.caseInsensitiveKeys.get(convertKey(key));
		// A stored null is returned as null rather than defaultValue; only an absent name gives
		// the default.
		return realKey == null ? defaultValue : super.get(realKey);
	}

	@Override
	public Object remove(Object key) {
		String realKey = this.caseInsensitiveKeys.remove(convertKey(key));
		// The index entry is removed first, and its stored spelling selects the entry to remove.
		return realKey == null ? null : super.remove(realKey);
	}

	@Override
	public void clear() {
		this.caseInsensitiveKeys.clear();
		super.clear();
	}

	/**
	 * 字符串值，字段值为null时返回空字符串
	 */
	public String getString(String name) {
		Object v = get(name);
		if (v == null) {
			return "";
		}
		if (v instanceof byte[]) {
			// Binary column values are decoded as UTF-8 text.
			return new String((byte[]) v, java.nio.charset.StandardCharsets.UTF_8);
		}
		return v.toString();
	}

	/**
	 * 整数值，字段值为null或不能转换时返回0
	 */
	public int getInt(String name) {
		Object v = get(name);
		if (v instanceof Number) {
			return ((Number) v).intValue();
		}
		if (v instanceof Boolean) {
			return ((Boolean) v) ? 1 : 0;
		}
		if (v == null) {
			return 0;
		}
		try {
			// Text goes through BigDecimal, so "12.7" gives 12 and " 5 " gives 5; anything that
			// does not parse gives 0.
			return new BigDecimal(v.toString().trim()).intValue();
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * 浮点值，字段值为null或不能转换时返回0
	 */
	public double getDouble(String name) {
		Object v = get(name);
		if (v instanceof Number) {
			return ((Number) v).doubleValue();
		}
		if (v == null) {
			return 0;
		}
		try {
			// Booleans get no special case here, so a Boolean true fails to parse and gives 0.
			return Double.parseDouble(v.toString().trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * 日期值。日期与时间类型的字段原样返回，数值按毫秒数转换，其它值返回null
	 */
	public Date getDate(String name) {
		Object v = get(name);
		// java.sql.Date and Timestamp are subclasses of Date and come back unchanged.
		if (v instanceof Date) {
			return (Date) v;
		}
		if (v instanceof java.time.LocalDateTime) {
			return java.sql.Timestamp.valueOf((java.time.LocalDateTime) v);
		}
		if (v instanceof java.time.LocalDate) {
			return java.sql.Date.valueOf((java.time.LocalDate) v);
		}
		if (v instanceof Number) {
			// A number is taken as milliseconds since the epoch.
			return new Date(((Number) v).longValue());
		}
		return null;
	}
}
