/*
 * Property filter for compensation boundary events that applies the shared isApply rule of
 * BasePropertyFilter to each property, never looking at its value.
 */
package com.evvalio.bpms.bpmn.modeler.util.json.filters;

import com.evvalio.bpms.bpmn.modeler.util.json.filters.base.BasePropertyFilter;

/**
 * 补偿边界事件过滤器，忽略二级属性
 * @ClassName CompensationEventFilter
 */
public class CompensationEventFilter extends BasePropertyFilter {

	@Override
	public boolean apply(Object source, String propertyName, Object propertyValue) {
		return isApply(source, propertyName);
	}

}
