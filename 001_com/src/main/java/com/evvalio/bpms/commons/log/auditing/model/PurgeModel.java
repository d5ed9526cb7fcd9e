/*
 * Holds one purge element read by JAXB from its attributes. A missing fieldtype gives "date" and a
 * missing expire gives 12, while a missing table or field stays null.
 */
package com.evvalio.bpms.commons.log.auditing.model;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * A table the data purge job clears: the rows whose field (a date, or epoch ms for fieldtype
 * "long") is older than expire months
 */
public class PurgeModel {
	private String table;
	private String field;
	private String fieldtype = "date";
	private int expire = 12;

	@XmlAttribute
	public String getTable() {
		return table;
	}

	public void setTable(String table) {
		this.table = table;
	}

	@XmlAttribute
	public String getField() {
		return field;
	}

	public void setField(String field) {
		this.field = field;
	}

	@XmlAttribute
	public String getFieldtype() {
		return fieldtype;
	}

	public void setFieldtype(String fieldtype) {
		this.fieldtype = fieldtype;
	}

	@XmlAttribute
	public int getExpire() {
		return expire;
	}

	public void setExpire(int expire) {
		this.expire = expire;
	}
}
