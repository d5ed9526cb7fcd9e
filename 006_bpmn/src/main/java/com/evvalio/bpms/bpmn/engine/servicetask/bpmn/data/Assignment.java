/*
 * An immutable pair of from and to expression texts, fixed at construction and kept exactly as
 * passed.
 */
package com.evvalio.bpms.bpmn.engine.servicetask.bpmn.data;

/**
 * 数据关联中的一个赋值：from表达式的值赋给to
 */
public class Assignment {

	private final String from;
	private final String to;

	public Assignment(String from, String to) {
		this.from = from;
		this.to = to;
	}

	public String getFrom() {
		return from;
	}

	public String getTo() {
		return to;
	}
}
