/*
 * Property filter for signal events that applies the shared isApply rule of BasePropertyFilter to
 * each property, ignoring its value.
 */
package com.evvalio.bpms.bpmn.modeler.util.json.filters;

import com.evvalio.bpms.bpmn.modeler.util.json.filters.base.BasePropertyFilter;

/**
 * 信号事件过滤器,忽略二级属性
 * @ClassName SignalEventFilter
 */
public class SignalEventFilter extends BasePropertyFilter {

	@Override
	public boolean apply(Object source, String propertyName, Object propertyValue) {
		return isApply(source, propertyName);
	}

}
