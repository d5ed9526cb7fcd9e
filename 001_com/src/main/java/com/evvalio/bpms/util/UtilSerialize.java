/*
 * Converts objects to and from bytes, Base64 text and JSON. serialize and deserialize use Java
 * serialization through Spring's SerializationUtils. serializeObject and deserializeObject add a
 * Base64 layer on top, so the bytes can be passed around as strings. The JSON helpers call
 * fastjson, and the deprecated readJson and toJson overloads forward to parseObject and
 * toJSONString, except the collection form of readJson, which uses Jackson.
 */
package com.evvalio.bpms.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.databind.AnnotationIntrospector;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationConfig;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.module.jaxb.JaxbAnnotationIntrospector;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

import org.springframework.util.SerializationUtils;

/**
 * 序列化工具类
 * 
 */
public class UtilSerialize {
	
	public static byte[] serialize(Serializable obj){
		return SerializationUtils.serialize(obj);
	}

	public static Serializable deserialize(byte[] bs){
		return (Serializable) SerializationUtils.deserialize(bs);
	}
	
	/**
	 * A null object gives null instead of an encoded string, and deserializeObject does the same,
	 * so null survives a round trip.
	 */
	public static String serializeObject(Serializable obj){
		if(obj!=null){
			byte[] bs = serialize(obj);
			return org.apache.commons.codec.binary.Base64.encodeBase64String(bs);
		}
		return null;
	}
	
	/**
	 * The text must be Base64 of a Java-serialized object, such as the output of serializeObject;
	 * the decoded object is cast to Serializable.
	 */
	public static Serializable deserializeObject(String obj){
		if(obj!=null){
			return deserialize(org.apache.commons.codec.binary.Base64.decodeBase64(obj));
		}
		return null;
	}
	
	/**
	 * 将json转换为java对象集合
	 * 
	 * @deprecated
	 */
	@SuppressWarnings("unchecked")
	@Deprecated
	public static <T> T readJson(String json,Class<? extends Collection> collectionClass,Class<?> elementClass){ 
		    ObjectMapper mapper = new ObjectMapper(); 
		    AnnotationIntrospector introspector = new JaxbAnnotationIntrospector(mapper.getTypeFactory());  
		    SerializationConfig serializationConfig = mapper.getSerializationConfig();  
		    serializationConfig=serializationConfig.withInsertedAnnotationIntrospector(introspector);  
		    serializationConfig=serializationConfig.without(SerializationFeature.WRAP_ROOT_VALUE).with(SerializationFeature.INDENT_OUTPUT);  
		    mapper.setConfig(serializationConfig); 
		    // Builds the target type from the two classes, so ArrayList.class with Foo.class reads
		    // a JSON array into an ArrayList of Foo objects.
		    JavaType t=mapper.getTypeFactory().constructCollectionType(collectionClass, elementClass);
		    try {					 
				// Any parse or mapping failure is rethrown as an unchecked exception with the
				// original as its cause.
				return (T) mapper.readValue(json, t);
			} catch (Exception e) {
				throw new RuntimeException(e);
			} 
	}
	
	/**
	 * 将json转换为java对象
	 * 
	 * @deprecated 可替换为 {@link #parseObject(String, Class)} 
	 */
	@Deprecated
    public static <T>T readJson(String json,Class<T> t){
    	return parseObject(json, t);
    }
    
    /**
     * 将对象转换为json字符串
     * 
     * @deprecated 可替换为 {@link #toJSONString(Object)} 
     */
	@Deprecated
    public static String toJson(Object object){
		return toJSONString(object);
    }
	
	/**
	 * 将对象转换为json字符串
	 * 
	 */
	public static String toJSONString(Object object){
		return JSON.toJSONString(object);
	}
	
	/**
	 * 将json转换为JSONObject对象
	 * 
	 */
	public static JSONObject parseObject(String json){
		return JSON.parseObject(json);
	}
	
	/**
	 * 将json转换为java对象
	 * 
	 */
	public static <T>T parseObject(String json,Class<T> clazz){
		return JSON.parseObject(json, clazz);
	}
	
	/**
	 * 将json转换为java JSONArray对象
	 * 
	 */
	public static JSONArray parseArray(String json){
		return JSON.parseArray(json);
	}
	
	/**
	 * 将json转换为java对象列表
	 * 
	 */
	public static <T> List<T> parseArray(String json, Class<T> clazz){
		// Each array element is bound to clazz, giving a List of that type.
		return JSON.parseArray(json, clazz);
	}

}
