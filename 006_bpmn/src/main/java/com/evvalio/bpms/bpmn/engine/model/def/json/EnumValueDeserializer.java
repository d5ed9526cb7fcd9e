/*
 * Plugs into fastjson as an ObjectDeserializer that turns an already parsed JSON value into a
 * constant of the requested enum type. It takes either a number, read as an ordinal, or text, read
 * as a name.
 */
package com.evvalio.bpms.bpmn.engine.model.def.json;

import com.alibaba.fastjson.parser.DefaultJSONParser;
import com.alibaba.fastjson.parser.JSONToken;
import com.alibaba.fastjson.parser.deserializer.ObjectDeserializer;

import java.lang.reflect.Type;

/**
 * 枚举的宽松反序列化：按名称（不区分大小写）或序号取值，无法识别的值为null
 */
public class EnumValueDeserializer implements ObjectDeserializer {

	/**
	 * Reads an enum field written as its name ("Diverging", also "diverging") or as its ordinal
	 * (2). An empty, unknown or out of range value gives null instead of failing the whole parse.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public <T> T deserialze(DefaultJSONParser parser, Type type, Object fieldName) {
		Object value = parser.parse(fieldName);
		// A target type that is not a plain enum class also gives null, so this deserializer
		// leaves any other field it is registered for unset.
		if (value == null || !(type instanceof Class) || !((Class) type).isEnum()) {
			return null;
		}
		Object[] constants = ((Class) type).getEnumConstants();
		if (value instanceof Number) {
			int i = ((Number) value).intValue();
			// A JSON decimal is truncated by intValue before the bounds check, so 1.9 selects
			// ordinal 1.
			return i >= 0 && i < constants.length ? (T) constants[i] : null;
		}
		// Surrounding spaces are trimmed before matching, so " open " matches a constant named
		// OPEN.
		String name = value.toString().trim();
		for (Object c : constants) {
			if (((Enum) c).name().equalsIgnoreCase(name)) {
				return (T) c;
			}
		}
		return null;
	}

	@Override
	public int getFastMatchToken() {
		return JSONToken.LITERAL_STRING;
	}
}
