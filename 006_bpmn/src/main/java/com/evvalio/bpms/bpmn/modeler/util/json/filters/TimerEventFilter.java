/*
 * Property filter for timer events that applies the shared isApply rule of BasePropertyFilter to
 * each property, ignoring its value.
 */
package com.evvalio.bpms.bpmn.modeler.util.json.filters;

import com.evvalio.bpms.bpmn.modeler.util.json.filters.base.BasePropertyFilter;

/**
 * 定时器事件过滤器
 * @ClassName TimerEventFilter
 */
public class TimerEventFilter extends BasePropertyFilter {

	@Override
	public boolean apply(Object source, String propertyName, Object propertyValue) {
		return isApply(source, propertyName);
	}

}
