/*
 * Property filter that drops every property of an object whose toString contains
 * "ProcessDefinition", drops fields declared exactly as Map or Set and fields named source or
 * target, and keeps everything else.
 */
package com.evvalio.bpms.bpmn.modeler.util.json.filters;

import com.evvalio.bpms.bpmn.modeler.util.json.filters.base.BasePropertyFilter;
import com.evvalio.bpms.bpmn.modeler.util.json.util.ReflectUtil;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.Set;

/**
 * 错误边界事件过滤器,忽略二级属性
 * @ClassName ErrorEventFilter
 */
public class ErrorEventFilter extends BasePropertyFilter {

	@Override
	public boolean apply(Object source, String propertyName, Object propertyValue) {
		
		//如果是流程,被忽略
		if(source.toString().indexOf("ProcessDefinition")>-1) return false;
		Field declaredField = null;
		try {
			//获取属性字段
			declaredField = ReflectUtil.getClassField(source.getClass(), propertyName);
			// 如果是null,不被忽略
			if(declaredField==null) return true;
			// 如果是Map或Set,被忽略
			if(declaredField.getType()==Map.class || declaredField.getType()==Set.class){
				// The comparison is by exact declared type, so a field declared as HashMap or List
				// is kept.
				return false;
			}
			// 如果是source或者target属性,被忽略
			if(declaredField.getName().equals("source") || declaredField.getName().equals("target")){
				return false;
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			// Reflection failures keep the property rather than drop it.
			return true;
		}
	}

}
