/*
 * Cursor over a JSON array for dictionary data sources: next moves an index through the array and
 * getFiledValue reads the current element, so next must be called before the first read.
 */
package com.evvalio.bpms.commons.dictionary.core.datasource.soap;

import com.evvalio.bpms.commons.dictionary.core.base.DataResult;
import com.evvalio.bpms.commons.dictionary.model.DictFieldModel;
import com.evvalio.exception.AWSDataAccessException;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * JSON数据源的查询结果：数组中每个对象是一行，字段值按属性名读取并以字符串返回。
 * 数组元素不是对象时（如字段名列表），任何字段都返回该元素本身。
 */
public class JSONArrayResult extends DataResult {
	private JSONArray records;
	/**
	 * Starts before the first element; the first call to next moves it to 0.
	 */
	private int i = -1;

	public JSONArrayResult(JSONArray records) {
		this.records = records == null ? new JSONArray() : records;
	}

	public JSONArray getRecords() {
		return records;
	}

	@Override
	public boolean next() {
		i++;
		return i < records.size();
	}

	@Override
	public Object getFiledValue(DictFieldModel fm) throws AWSDataAccessException {
		return getFiledValue(fm.getName());
	}

	@Override
	public Object getFiledValue(String field) throws AWSDataAccessException {
		Object record = records.get(i);
		if (record instanceof JSONObject) {
			JSONObject jo = (JSONObject) record;
			// An exact key match wins; otherwise the first key that is equal ignoring case is
			// used, and a missing field reads as an empty string.
			if (jo.containsKey(field)) {
				return jo.getString(field);
			}
			for (String key : jo.keySet()) {
				if (key.equalsIgnoreCase(field)) {
					return jo.getString(key);
				}
			}
			return "";
		}
		return record == null ? "" : record.toString();
	}

	@Override
	public void close() {
	}
}
