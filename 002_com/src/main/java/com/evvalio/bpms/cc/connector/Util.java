/*
 * Holds static helpers for reading a CCModel and for building HTML select lists from
 * value-to-label maps.
 */
package com.evvalio.bpms.cc.connector;

import com.evvalio.bpms.cc.connector.ws.StringUtils;
import com.evvalio.bpms.cc.model.CCModel;

import java.util.Iterator;
import java.util.Map;

public class Util {

	/**
	 * Returns true when the key is absent, maps to null, or maps to an empty string.
	 */
	public static boolean isBlank(CCModel jo, Object key){
		if(!jo.containsKey(key)
			|| "".equals(jo.get(key))
			|| jo.get(key) == null){
			return true;
		}
		return false;
	}
	
	public static String buildSelect(Map val2label, String name, String value, String effect){
		StringBuffer sb = new StringBuffer();
		sb.append("<select id = '"+name+"' name = '"+name+"' class='awsui-select awsui-select-nofit' value = '" + (value == null ? "" : value) +
				"' " +  ">");
		// An empty or null value gives a plain list with the blank prompt first.
		if(StringUtils.isNullOrEmpty(value)){
			sb.append("<option value = ''>请选择...</option>");
		}else if(val2label.containsKey(value)){
			sb.append("<option value = '" + value +"'>"+val2label.get(value)+"</option>");
			sb.append("<option value = ''>请选择...</option>");
		}
		Iterator it = val2label.keySet().iterator();
		while(it.hasNext()){
			Object key = it.next();
			// Skips the current value so that it is not listed twice. If the value is not a key,
			// no prompt is added and every key is listed.
			if(!StringUtils.isNullOrEmpty(value) && value.equals(key)){
				continue;
			}
			sb.append("<option value = '"+key+"'>"+val2label.get(key)+"</option>");
		}
		sb.append("</select>");
		return sb.toString();
	}
	
	/**
	 * Always puts the blank prompt first and marks no option selected, whatever value is given.
	 */
	public static String buildForSelect2(Map val2label, String name, String value, String effect){
		StringBuffer sb = new StringBuffer();
		sb.append("<select id = '"+name+"' name = '"+name+"' value = '" + (value == null ? "" : value) +
				"' " +  ">");
		sb.append("<option value = ''>请选择...</option>");
		Iterator it = val2label.keySet().iterator();
		while(it.hasNext()){
			Object key = it.next();
			sb.append("<option value = '"+key+"'>"+val2label.get(key)+"</option>");
		}
		sb.append("</select>");
		return sb.toString();
	}
}
