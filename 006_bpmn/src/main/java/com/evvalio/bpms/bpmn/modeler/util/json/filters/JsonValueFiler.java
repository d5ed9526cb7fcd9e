/*
 * fastjson value filter that rewrites values as they are serialized: null becomes an empty string,
 * a java.sql.Timestamp becomes text in yyyy-MM-dd HH:mm:ss form, and any other value passes
 * through unchanged.
 */
package com.evvalio.bpms.bpmn.modeler.util.json.filters;

import com.alibaba.fastjson.serializer.ValueFilter;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;

/*
 * @Description:此filter解析是将属性值进行处理。
 * */
public class JsonValueFiler implements ValueFilter {

	public Object process(Object object, String propertyName, Object propertyValue) {
		
		 // 对象属性值为空时，将null替换为空字符串
		if (propertyValue == null) {
			return "";
		}

		// 将Timestamp类型，转换为yyyy-MM-dd HH:mm:ss格式返回
		if (propertyValue instanceof Timestamp) {
			try {
				Timestamp timeStamp = (Timestamp) propertyValue;
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				return dateFormat.format((Date) propertyValue);
			} catch (Exception e) {
				// A formatting failure yields an empty string instead of throwing.
				return "";
			}
		}

		return propertyValue;
	}
}
