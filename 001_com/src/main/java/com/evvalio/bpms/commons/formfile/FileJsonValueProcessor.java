/*
 * fastjson value filter for serialising attachment models: null values become empty strings and
 * dates become text.
 */
package com.evvalio.bpms.commons.formfile;

import com.alibaba.fastjson.serializer.ValueFilter;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 附件模型转JSON时的值处理：时间输出为"yyyy-MM-dd HH:mm:ss"文本，null输出为空字符串
 */
public class FileJsonValueProcessor implements ValueFilter {

	@Override
	public Object process(Object object, String name, Object value) {
		if (value == null) {
			return "";
		}
		if (value instanceof Date) {
			// A new formatter is made on each call because SimpleDateFormat is not thread-safe; it
			// uses the default time zone.
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
		}
		return value;
	}
}
