/*
 * Property filter that looks for the property as a field declared on the source's own class, first
 * by its name and then by "is" plus the capitalised name, and drops it when neither exists or when
 * the field's type is exactly Set or Map.
 */
package com.evvalio.bpms.bpmn.modeler.util.json.filters;

import com.evvalio.bpms.bpmn.modeler.util.json.filters.base.BasePropertyFilter;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.Set;

/**
 * 流程过滤器，忽略集合类型元素属性
 * @ClassName ProcessFilter
 */
public class ProcessFilter extends BasePropertyFilter {

	@Override
	public boolean apply(Object source, String propertyName, Object propertyValue) {

		Field declaredField = null;
		try {
			String methodName = propertyName.substring(0, 1).toUpperCase()
					+ propertyName.substring(1);
			// 获取属性
			try {
				declaredField = source.getClass().getDeclaredField(
						propertyName);
			} catch (NoSuchFieldException nsme) {
				// For propertyName "active" this tries the field "isActive".
				String isFieldName = "is" + methodName;
				try {
					declaredField = source.getClass().getDeclaredField(
							isFieldName);
				} catch (NoSuchFieldException ne) {
					// getDeclaredField does not search superclasses, so a property backed only by
					// an inherited field is dropped here.
					return false;
				}
			}
			// 判断属性是不是为null，如果是null，不过滤
			if (declaredField != null) {
				// 如果是Map或Set,被忽略
				if (declaredField.getType() == Set.class || declaredField.getType() == Map.class) {
					return false;
				} else {
					return true;
				}
			} else {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			// An empty propertyName makes substring throw, which ends here and keeps the property.
			return true;
		}
	}

}
