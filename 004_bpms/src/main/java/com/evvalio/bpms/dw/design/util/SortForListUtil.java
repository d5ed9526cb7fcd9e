/*
 * Orders a list through Collections.sort with a comparator that reads each element's value by
 * reflection, looking the getter up again on every comparison.
 */
package com.evvalio.bpms.dw.design.util;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Sorts a list of models in place by the integer value of one of their getters, e.g.
 * sortInteger(buttons, "getOrderindex", null). The sort is stable; null values sort last.
 */
public class SortForListUtil<T> {

	/**
	 * @param list the list to sort in place
	 * @param methodName a public no-argument getter returning int or Integer
	 * @param sort "desc" for descending; anything else (or null) for ascending
	 */
	public void sortInteger(List<T> list, final String methodName, final String sort) {
		if (list == null || list.size() < 2) {
			return;
		}
		// Only the comparison of non-null values is reversed, so nulls stay last in both
		// directions.
		final boolean desc = "desc".equalsIgnoreCase(sort);
		Collections.sort(list, new Comparator<T>() {
			@Override
			public int compare(T o1, T o2) {
				Integer v1 = value(o1, methodName);
				Integer v2 = value(o2, methodName);
				if (v1 == null && v2 == null) {
					return 0;
				}
				if (v1 == null) {
					return 1;
				}
				if (v2 == null) {
					return -1;
				}
				return desc ? v2.compareTo(v1) : v1.compareTo(v2);
			}
		});
	}

	private Integer value(T o, String methodName) {
		// A null element counts as a null value and so sorts last.
		if (o == null) {
			return null;
		}
		try {
			Method m = o.getClass().getMethod(methodName);
			Object v = m.invoke(o);
			if (v instanceof Number) {
				// Any Number is cut to int, so a getter returning 2.9 sorts as 2.
				return ((Number) v).intValue();
			}
			if (v != null && v.toString().trim().length() > 0) {
				// Other values are parsed from their trimmed text, so ' 12 ' gives 12, and blank
				// text counts as null.
				return Integer.valueOf(v.toString().trim());
			}
			return null;
		} catch (ReflectiveOperationException | NumberFormatException e) {
			// A missing or failing getter, or text that is not an integer, ends the sort with this
			// exception.
			throw new IllegalArgumentException("cannot sort " + o.getClass().getName() + " by " + methodName, e);
		}
	}
}
