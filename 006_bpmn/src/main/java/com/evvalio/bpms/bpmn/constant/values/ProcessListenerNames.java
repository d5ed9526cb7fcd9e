/*
 * Lists process-level listener events as type/name pairs in one table. Two static methods turn the
 * table into parallel read-only lists of types and names. The lists are rebuilt on each call in
 * row order, so a row added to the table shows up in both at the same index.
 */
package com.evvalio.bpms.bpmn.constant.values;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 流程级监听事件
 *
 * The listener events (types) and their names, in the order the designer lists them; the names
 * are keys of their texts in the "_bpm.platform" resources.
 */
public final class ProcessListenerNames {

	/**
	 * Each row is {type, name}. Among the type strings here are the ones ProcessAPIManager passes
	 * to EventBus, such as PROCESS_BEFORE_CREATE and PROCESS_AFTER_DELETE.
	 */
	private static final String[][] EVENTS = {
		{ "PROCESS_BEFORE_CREATE", "流程创建前" },
		{ "PROCESS_AFTER_CREATE", "流程创建后" },
		{ "PROCESS_START", "流程启动" },
		{ "PROCESS_SUSPEND", "流程挂起" },
		{ "PROCESS_RESUME", "流程恢复" },
		{ "PROCESS_BEFORE_COMPLETE", "流程结束前" },
		{ "PROCESS_AFTER_COMPLETE", "流程结束后" },
		{ "PROCESS_BEFORE_TERMINATE", "流程终止前" },
		{ "PROCESS_AFTER_TERMINATE", "流程终止后" },
		{ "PROCESS_BEFORE_CANCEL", "流程取消前" },
		{ "PROCESS_AFTER_CANCEL", "流程取消后" },
		{ "PROCESS_BEFORE_DELETE", "流程删除前" },
		{ "PROCESS_AFTER_DELETE", "流程删除后" },
		{ "PROCESS_BEFORE_RESTART", "流程重启前" },
		{ "PROCESS_AFTER_RESTART", "流程重启后" },
		{ "PROCESS_BEFORE_REACTIVATE", "流程复活前" },
		{ "PROCESS_AFTER_REACTIVATE", "流程复活后" },
		{ "PROCESS_FORM_BEFORE_LOAD", "表单加载前" },
		{ "PROCESS_FORM_AFTER_LOAD", "表单加载后" },
		{ "PROCESS_FORM_GRID_FILTER", "子表数据过滤" },
		{ "PROCESS_ACTIVITY_ADHOC_BRANCH", "加签分支" }
	};

	/**
	 * The private constructor means the class is only used through its static methods.
	 */
	private ProcessListenerNames() {
	}

	/**
	 * The event types, e.g. PROCESS_BEFORE_CREATE.
	 */
	public static List<String> getListenerTypes() {
		// A new list per call, wrapped unmodifiable, so callers cannot change the table.
		List<String> list = new ArrayList<String>();
		for (String[] e : EVENTS) {
			list.add(e[0]);
		}
		return Collections.unmodifiableList(list);
	}

	/**
	 * The names of the events, at the same index as their types.
	 */
	public static List<String> getListenerNames() {
		// Same rows, column 1, so the name at index i belongs to the type at index i.
		List<String> list = new ArrayList<String>();
		for (String[] e : EVENTS) {
			list.add(e[1]);
		}
		return Collections.unmodifiableList(list);
	}
}
