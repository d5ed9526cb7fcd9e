/*
 * Abstract base for these fastjson property filters: subclasses implement apply, and the
 * compensation, message, signal and timer filters just return isApply, which drops all properties
 * of an object whose toString contains "ProcessDefinition", drops fields declared exactly as
 * Collection or Set and fields named source or target.
 */
package com.evvalio.bpms.bpmn.modeler.util.json.filters.base;

import com.evvalio.bpms.bpmn.modeler.util.json.util.ReflectUtil;
import com.alibaba.fastjson.serializer.PropertyFilter;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Set;

public abstract class BasePropertyFilter implements PropertyFilter {

	/**
	 * 元素过滤器
	 */
	public abstract boolean apply(Object source, String propertyName, Object propertyValue);
	
	/**
	 * 判断当前属性字段是否有被过滤
	 * 如果是流程，被过滤
	 * 如果是Collection或Set集合，被过滤
	 * 如果是跟连接线的两个关联关系属性字段，被过滤
	 * 否则，不被过滤
	 * @param source 当前属性对象所有的类
	 * @param propertyName 属性字段名称
	 * @return 不被过滤时返回true
	 */
	protected boolean isApply(Object source, String propertyName){
		//如果是流程，被过滤
		if(source.toString().indexOf("ProcessDefinition")>-1) return false;
		Field declaredField = null;
		try {
			//获取属性字段
			declaredField = ReflectUtil.getClassField(source.getClass(), propertyName);
			// 如果是null,不被忽略
			if(declaredField==null) return true;
			// 如果是Collection或Set,被忽略
			if(declaredField.getType()==Collection.class || declaredField.getType()==Set.class){
				// A field declared as List or Map does not equal Collection.class or Set.class, so
				// it is kept.
				return false;
			}
			// 如果是source或者target属性,被忽略
			if(declaredField.getName().equals("source") || declaredField.getName().equals("target")){
				return false;
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			// Lookup failures keep the property.
			return true;
		}
	}
}
