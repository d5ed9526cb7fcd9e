/*
 * Holds one condition of a saved dictionary query as four strings, with plain getters and setters
 * and no checks.
 */
package com.evvalio.bpms.commons.dictionary.model;

/**
 * 字典查询方案中的一个条件：字段、比较符、字段类型（文本、日期、数值）和值。
 * 从查询方案的JSON转换而来，也以JSON写回字典文件。
 */
public class DictConditionModel {

	private String field = "";
	/**
	 * The operator starts as = and the other fields as empty strings, so getters return null only
	 * after a setter was given null.
	 */
	private String op = "=";
	private String type = "";
	private String value = "";

	public DictConditionModel() {
	}

	/**
	 * 条件字段名
	 */
	public String getField() {
		return field;
	}

	public void setField(String field) {
		this.field = field;
	}

	/**
	 * 比较符，如 =、like、not like、in
	 */
	public String getOp() {
		return op;
	}

	public void setOp(String op) {
		this.op = op;
	}

	/**
	 * 字段类型：文本、日期、数值
	 */
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

}
