/*
 * Turns process definitions and their elements into JSON and back with fastjson. Each call builds
 * its own ParserConfig or SerializeConfig, so the custom map, enum and event-definition handlers
 * apply only to that call and never to fastjson's global settings. Map values are read with
 * MapValueDeserializer and HashMap values are written with MapValueSerializer, so the read and
 * write paths are meant to be used as a pair.
 */
package com.evvalio.bpms.bpmn.modeler.util;

import com.evvalio.bpms.bpmn.engine.model.def.BaseElement;
import com.evvalio.bpms.bpmn.engine.model.def.EventDefModel;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.def.json.EnumValueDeserializer;
import com.evvalio.bpms.bpmn.engine.model.def.json.MapValueDeserializer;
import com.evvalio.bpms.bpmn.engine.model.def.json.MapValueSerializer;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.parser.deserializer.JavaBeanDeserializer;
import com.alibaba.fastjson.serializer.SerializeConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.HashMap;
import java.util.Map;

public class BPMNJSONUtil {
	
	/**
	 * 对流程定义进行反序列化
	 */
	public final static ProcessDefinition parseProcessDefinition(String processProperties){
		ParserConfig pc=new ParserConfig();
		// Every field typed as Map is read by MapValueDeserializer instead of fastjson's default
		// map handling.
		pc.putDeserializer(Map.class, new MapValueDeserializer());
		return JSON.parseObject(processProperties,ProcessDefinition.class,pc,new Feature[0]);
	}
	
	/**
	 * 对元素进行反序列化，classMap中eventDefinitions指定事件定义的实现类
	 */
	public final static BaseElement parseEngineModel(String elementProperties,Class beanClass,Map<String,Class> classMap){
		ParserConfig pc=new ParserConfig();
		pc.putDeserializer(Map.class, new MapValueDeserializer());
		// Enum fields go through EnumValueDeserializer, which the process-level parser does not
		// register.
		pc.putDeserializer(Enum.class, new EnumValueDeserializer());
		// The "eventDefinitions" entry picks the concrete class used wherever an EventDefModel is
		// expected. If it is absent, EventDefModel fields use fastjson's default handling.
		Class bc=classMap.get("eventDefinitions");
		if(bc!=null){
			pc.putDeserializer(EventDefModel.class, new JavaBeanDeserializer(pc,bc));
		}
		
		// The cast needs beanClass to be a BaseElement subtype. Otherwise a ClassCastException is
		// thrown.
		return (BaseElement) JSON.parseObject(elementProperties,beanClass,pc,new Feature[0]);
	}
	
	/**
	 * 对元素进行反序列化
	 */
	public final static BaseElement parseEngineModel(String elementProperties, Class beanClass) {
		// Same as the classMap overload but with no event-definition mapping.
		ParserConfig pc = new ParserConfig();
		pc.putDeserializer(Map.class, new MapValueDeserializer());
		pc.putDeserializer(Enum.class, new EnumValueDeserializer());
		return (BaseElement) JSON.parseObject(elementProperties, beanClass, pc, new Feature[0]);
	}
	
	/**
	 * 序列化流程定义，HashMap使用自定义序列化器
	 */
	public final static String toJSONString(ProcessDefinition processDefinition){
		SerializeConfig sc=new SerializeConfig();
		// The serializer is registered under HashMap.class to mirror the Map deserializer used
		// when parsing.
		sc.put(HashMap.class, new MapValueSerializer());
		return JSON.toJSONString(processDefinition,sc,new SerializerFeature[0]);
	}
	
	/**
	 * 序列化元素，HashMap使用自定义序列化器
	 */
	public final static String toJSONString(BaseElement baseElement){
		SerializeConfig sc=new SerializeConfig();
		sc.put(HashMap.class, new MapValueSerializer());
		return JSON.toJSONString(baseElement,sc,new SerializerFeature[0]);
	}
}
