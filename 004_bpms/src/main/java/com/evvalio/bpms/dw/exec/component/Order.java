/*
 * Holds one sort field and direction for an OrderGroup and renders them as a SQL sort item. The
 * direction is trimmed and compared ignoring case, so " Desc " gives DESC, while null or any other
 * text gives ASC.
 */
package com.evvalio.bpms.dw.exec.component;

import com.evvalio.bpms.server.UserContext;

/**
 * One field of an order group: the field to sort by and its direction (asc or desc).
 */
public class Order extends AbstractComponent {

	private String field = "";
	private String sort = "asc";
	private int handleType = 0;

	public Order(UserContext me) {
		super(me);
	}

	public String getField() {
		return field;
	}

	public void setField(String field) {
		// A null field is stored as empty, and OrderGroup.toSqlString skips it.
		this.field = field == null ? "" : field;
	}

	public String getSort() {
		return sort;
	}

	public void setSort(String sort) {
		this.sort = sort;
	}

	public int getHandleType() {
		return handleType;
	}

	public void setHandleType(int handleType) {
		this.handleType = handleType;
	}

	/**
	 * field plus its direction, e.g. "NAME DESC". Anything but desc sorts ascending.
	 */
	@Override
	public String toString() {
		return field + ("desc".equalsIgnoreCase(sort == null ? "" : sort.trim()) ? " DESC" : " ASC");
	}
}
