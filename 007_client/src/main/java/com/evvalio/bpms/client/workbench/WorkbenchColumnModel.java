/*
 * Read-only after construction: the constructor stores the column id, title and value without
 * checks, so any of them may be null.
 */
package com.evvalio.bpms.client.workbench;

/**
 * 个人工作台待办的一个自定义列：列标识、列标题和该任务在此列上的值。
 */
public class WorkbenchColumnModel {

	// 列标识
	private String id = "";

	// 列标题
	private String title = "";

	// 列值
	private String value = "";

	public WorkbenchColumnModel(String id, String title, String value) {
		this.id = id;
		this.title = title;
		this.value = value;
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getValue() {
		return value;
	}
}
