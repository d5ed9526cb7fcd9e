/*
 * Turns a dictionary data-source setting into reader options. read accepts either JSON object text
 * or a plain string: a plain string becomes the record source with every other option at its
 * default, while JSON supplies named keys and must carry a non-empty dataRecords. Each successful
 * call assigns all ten fields, so calling it again replaces every earlier value, and the getters
 * give meaningful values only after a read.
 */
package com.evvalio.bpms.commons.dictionary.core.base;

import com.evvalio.exception.AWSDataAccessException;
import com.evvalio.exception.AWSException;
import com.alibaba.fastjson.JSONObject;

public class DataReaderConfig {
	public static final String DATA_JSON = "json";
	public static final String DATA_XML = "xml";
	/**
	 * Evaluates to "xml/json".
	 */
	public static final String DATA_XMLJSON = DATA_XML+"/"+DATA_JSON;

	private String dataType;
	private String dataRecords;
	private String totalProperty;
	private String errorProperty;
	private String pageNowProperty;
	private String pageSizeProperty;
	private String filterProperty;
	private boolean usePaging;
	private boolean filterLocal;
	private String xmlRecord;

	/**
	 * Only text that both starts with an opening brace and ends with a closing brace is parsed as
	 * JSON; a null argument fails on startsWith with a NullPointerException. For example, "select
	 * id,name from t" is stored whole as dataRecords, with usePaging false and filterLocal true.
	 */
	public void read(String sql) throws AWSDataAccessException {
		JSONObject jo = new JSONObject();
		if (sql.startsWith("{") && sql.endsWith("}")) {
			jo = JSONObject.parseObject(sql);
			// A missing or empty dataRecords key stops the read with an exception before any field
			// is assigned, so the object keeps its earlier settings.
			if (!jo.containsKey("dataRecords") || "".equals(jo.getString("dataRecords"))) {
				throw new AWSException("字典配置错误，应配置dataRecords属性指定数据");
			}
		} else {
			jo.put("dataRecords", sql);
		}
		String dataType = jo.containsKey("dataType") ? jo.getString("dataType") : "";
		setDataRecords(jo.getString("dataRecords"));
		setDataType(dataType);
		setXmlRecord(jo.containsKey("xmlRecord") ? jo.getString("xmlRecord") : "");
		setTotalProperty(jo.containsKey("totalProperty") ? jo.getString("totalProperty") : "");
		setTotalProperty(jo.containsKey("totalProperty") ? jo.getString("totalProperty") : "");
		setErrorProperty(jo.containsKey("errorProperty") ? jo.getString("errorProperty") : "");
		// The three context property names fall back to CTX.PageNow, CTX.Filter and CTX.PageSize
		// when absent, whereas the other text options fall back to an empty string.
		setPageNowProperty(jo.containsKey("pageNowProperty") ?jo.getString("pageNowProperty"):"CTX.PageNow");
		setFilterProperty(jo.containsKey("filterProperty") ?jo.getString("filterProperty"):"CTX.Filter");
		setPageSizeProperty(jo.containsKey("pageSizeProperty") ?jo.getString("pageSizeProperty"):"CTX.PageSize");

		// Paging is off and local filtering is on unless the JSON sets them.
		setUsePaging(jo.containsKey("usePaging") ? jo.getBoolean("usePaging") : false);
		setFilterLocal(jo.containsKey("filterLocal") ? jo.getBoolean("filterLocal") : true);
	}

	public String getXmlRecord() {
		return xmlRecord;
	}

	public void setXmlRecord(String xmlRecord) {
		this.xmlRecord = xmlRecord;
	}

	public boolean isFilterLocal() {
		return filterLocal;
	}

	public void setFilterLocal(boolean filterLocal) {
		this.filterLocal = filterLocal;
	}

	public boolean getUsePaging() {
		return usePaging;
	}

	public void setUsePaging(boolean usePaging) {
		this.usePaging = usePaging;
	}

	public String getPageSizeProperty() {
		return pageSizeProperty;
	}

	public void setPageSizeProperty(String pageSizeProperty) {
		this.pageSizeProperty = pageSizeProperty;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public String getDataRecords() {
		return dataRecords;
	}

	public void setDataRecords(String dataRecords) {
		this.dataRecords = dataRecords;
	}

	public String getTotalProperty() {
		return totalProperty;
	}

	public void setTotalProperty(String totalProperty) {
		this.totalProperty = totalProperty;
	}

	public String getErrorProperty() {
		return errorProperty;
	}

	public void setErrorProperty(String errorProperty) {
		this.errorProperty = errorProperty;
	}

	public String getPageNowProperty() {
		return pageNowProperty;
	}

	public void setPageNowProperty(String pageNowProperty) {
		this.pageNowProperty = pageNowProperty;
	}

	public String getFilterProperty() {
		return filterProperty;
	}

	public void setFilterProperty(String filterProperty) {
		this.filterProperty = filterProperty;
	}

}
