/*
 * Copies each map entry onto the same-named property of a bean through Commons
 * BeanUtils.setProperty, which converts values to the property's type.
 */
package com.evvalio.bpms.cc.util;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.beanutils.BeanUtils;

/**
 *
 * java Bean封装工具类
 *
 */

public class BeanUtil {

	public static void populateBean(Object bean, Map pval)
			throws java.lang.IllegalAccessException,
			java.lang.reflect.InvocationTargetException,
			java.lang.NoSuchMethodException, java.io.IOException {
		// A null map leaves the bean untouched; keys must be Strings or the cast throws, and a
		// failing setProperty stops the loop with earlier properties already set.
		if (pval != null) {
			Set appliedProperties = new HashSet();
			Iterator iter = pval.keySet().iterator();
			while (iter.hasNext()) {
				String property = (String) iter.next();
				if (!appliedProperties.contains(property)) {
					org.apache.commons.beanutils.BeanUtils.setProperty(bean,
							property, pval.get(property));
					appliedProperties.add(property);
				} else {
					iter.remove();
				}
			}
		}
	}
}
