/*
 * Sorts a list in place by one named property, read through its public no-argument getter by
 * reflection. sortAsc and sortDesc pass a fixed direction to sort. Its comparator picks a
 * comparison by the getter's declared return type: java.util.Date, java.sql.Date and Timestamp
 * compare by time, and any other type compares by its String.valueOf text under a Locale.CHINA
 * Collator.
 */
package com.evvalio.bpms.util;

import java.lang.reflect.Method;
import java.sql.Timestamp;
import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 
 * 列表排序工具类
 * 
 * @param <E>
 */
public class UtilListSort<E>{

	/**
	 * 
	 * 升序排序
	 * 
	 * @param list 列表数据
	 * @param field 属性名
	 */
	public void sortAsc(List<E> list,final String field){
		sort(list,field,"asc");
	}
	
	/**
	 *
	 * 降序排序
	 *
	 * @param list 列表数据
	 * @param field 属性名
	 */
	public void sortDesc(List<E> list,final String field){
		sort(list,field,"desc");
	}

	/**
	 * 排序方法，支持升序、降序
	 * A null date sorts first in either order; a field without a getter throws IllegalArgumentException.
	 */
	@SuppressWarnings("rawtypes")
	public void sort(List<E> list,final String field,final String sort){
		// Collections.sort reorders the given list itself, so the list must be modifiable; the
		// sort is stable, so equal elements keep their relative order.
		Collections.sort(list, new Comparator() {
			@Override
			public int compare(Object a, Object b) {
				int ret = 0;
				try {
					// The getter is looked up on each comparison from a's class and then also
					// invoked on b. For example, field "name" becomes "getName". An empty field
					// makes substring fail, and that exception is wrapped below.
					Method getter = a.getClass().getMethod("get" + toFirstUpperCase(field));
					// The match is on the exact declared type, so a getter declared as Object that
					// returns a Date falls through to the text comparison.
					if (Date.class.getName().equals(getter.getReturnType().getName())) {
						Date dateA = (Date) getter.invoke(a);
						Date dateB = (Date) getter.invoke(b);
						if (dateA == null || dateB == null)
							return (dateA == null ? 0 : 1) - (dateB == null ? 0 : 1);
						// Any direction other than "desc", in any letter case, sorts ascending,
						// and so does null.
						if (sort != null && "desc".equals(sort.toLowerCase())) {
							ret = dateB.compareTo(dateA);
						} else {
							ret = dateA.compareTo(dateB);
						}
					}else if(java.sql.Date.class.getName().equals(getter.getReturnType().getName())) {
						java.sql.Date dateA = (java.sql.Date) getter.invoke(a);
						java.sql.Date dateB = (java.sql.Date) getter.invoke(b);
						if (dateA == null || dateB == null)
							return (dateA == null ? 0 : 1) - (dateB == null ? 0 : 1);
						if (sort != null && "desc".equals(sort.toLowerCase())) {
							ret = dateB.compareTo(dateA);
						} else {
							ret = dateA.compareTo(dateB);
						}
					}else if(Timestamp.class.getName().equals(getter.getReturnType().getName())) {
						Timestamp dateA = (Timestamp) getter.invoke(a);
						Timestamp dateB = (Timestamp) getter.invoke(b);
						if (dateA == null || dateB == null)
							return (dateA == null ? 0 : 1) - (dateB == null ? 0 : 1);
						if (sort != null && "desc".equals(sort.toLowerCase())) {
							ret = dateB.compareTo(dateA);
						} else {
							ret = dateA.compareTo(dateB);
						}
					} else {
						// Nulls become the text "null", and numbers compare as text, so 10 sorts
						// before 9.
						String strA = String.valueOf(getter.invoke(a));
						String strB = String.valueOf(getter.invoke(b));
						Collator collatorChinese = Collator.getInstance(Locale.CHINA);     
						if (sort != null && "desc".equals(sort.toLowerCase())) {
							ret = collatorChinese.compare(strB, strA);
						} else {
							ret = collatorChinese.compare(strA, strB);
						}
					}
				} catch (Exception e) {
					// Reflection and cast failures reach the caller unchecked and end the sort
					// part-way.
					throw new IllegalArgumentException(e);
				}
				return ret;
			}
		});
	}
	
	/**
	 * 首字母转大写
	 * 
	 * @param str
	 * @return
	 */
	private String toFirstUpperCase(String str){
		return str.substring(0, 1).toUpperCase()+str.substring(1);
	}
}
