package com.evvalio.bpms.client.worklist.model;

/**
 * UI常量
 */
public class WorklistUIConst {
	/**
	 * (开始发起)
	 */
	public static final int TAB_PROCESS_START = 1;
	/**
	 * (待办任务)
	 */
	public static final int TAB_TASK_ACTIVE = 2;
	/**
	 * (我的文档)
	 */
	public static final int TAB_DOCUMENT = 10;
	/**
	 * (办结任务)
	 */
	public static final int TAB_TASK_HISTORY = 5;

}
