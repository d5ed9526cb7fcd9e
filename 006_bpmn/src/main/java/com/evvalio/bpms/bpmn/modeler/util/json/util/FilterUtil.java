/*
 * Decision behind CommonFilter: drops all properties of an object whose toString contains
 * "ProcessDefinition", drops fields declared exactly as Map or Set, and drops source and target
 * only on SequenceFlowModel objects, keeping everything else.
 */
package com.evvalio.bpms.bpmn.modeler.util.json.util;

import com.evvalio.bpms.bpmn.engine.model.def.SequenceFlowModel;
import com.evvalio.bpms.bpmn.engine.model.def.ext.ButtonModel;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.Set;

/**
 * 表单元素过滤器
 * 如果是流程，被过滤
 * 如果是Map或Set集合，被过滤
 * 如果是跟连接线的两个关联关系属性字段，被过滤
 * 否则，不被过滤
 */
public class FilterUtil {

	public static boolean apply(Object source, String propertyName, Object propertyValue) {
		if(source.toString().indexOf("ProcessDefinition")>-1) return false;
		Field declaredField = null;
		try {
				//获取属性字段
				declaredField = ReflectUtil.getClassField(source.getClass(), propertyName);
				// 如果是null,不被忽略
				if(declaredField==null) return true;
				// 如果是Map或Set,被忽略
				if(declaredField.getType()==Map.class || declaredField.getType()==Set.class){
					return false;
				}
				// ButtonModel objects keep every remaining property, so the source and target rule
				// below never reaches them.
				if(source instanceof ButtonModel){
					return true;
				}
				// 如果是sequenceflow的source或者target属性,被忽略
				if(source.getClass()==SequenceFlowModel.class){
					if(declaredField.getName().equals("source") || declaredField.getName().equals("target")){
						return false;
					}
				}
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				// Reflection errors keep the property.
				return true;
		}
	}
}
