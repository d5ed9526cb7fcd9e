/*
 * Default fastjson property filter that hands every keep-or-drop decision to FilterUtil.apply, so
 * changing that helper changes what this filter keeps.
 */
package com.evvalio.bpms.bpmn.modeler.util.json.filters;

import com.evvalio.bpms.bpmn.modeler.util.json.filters.base.BasePropertyFilter;
import com.evvalio.bpms.bpmn.modeler.util.json.util.FilterUtil;

/**
 * 表单元素过滤器
 * @ClassName CommonFilter
 */
public class CommonFilter extends BasePropertyFilter{

	@Override
	public boolean apply(Object source, String propertyName, Object propertyValue) {
		
		return FilterUtil.apply(source, propertyName, propertyValue);	
	}

}
