/*
 * Lists activity-level listener events as type/name pairs kept in one table. Two static methods
 * expose the types and the names as parallel read-only lists. Each list is rebuilt from the table
 * on every call, in row order, so adding a row is enough to extend both.
 */
package com.evvalio.bpms.bpmn.constant.values;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 活动（人工任务、服务任务）级监听事件
 *
 * The listener events (types) and their names, in the order the designer lists them; the names
 * are keys of their texts in the "_bpm.platform" resources.
 */
public final class ActivityListenerNames {

	/**
	 * Each row is {type, name}. Row order decides the index in both lists, so a row moved here
	 * moves in both at once.
	 */
	private static final String[][] EVENTS = {
		{ "TASK_AFTER_CREATED", "任务创建后" },
		{ "TASK_BEFORE_COMPLETE", "任务办理前" },
		{ "TASK_AFTER_COMPLETE", "任务办理后" },
		{ "TASK_SUSPEND", "任务挂起" },
		{ "TASK_RESUME", "任务恢复" },
		{ "TASK_BEFORE_UNDO", "任务收回前" },
		{ "TASK_AFTER_UNDO", "任务收回后" },
		{ "ACTIVITY_BEFORE_LEAVE", "离开节点前" },
		{ "ACTIVITY_AFTER_LEAVE", "离开节点后" },
		{ "ACTIVITY_CONFIRM_PARTICIPANTS", "确认参与者" },
		{ "ACTIVITY_ADHOC_BRANCH", "加签分支" },
		{ "FORM_BEFORE_LOAD", "表单加载前" },
		{ "FORM_AFTER_LOAD", "表单加载后" },
		{ "FORM_BEFORE_SAVE", "表单保存前" },
		{ "FORM_AFTER_SAVE", "表单保存后" },
		{ "FORM_BEFORE_REMOVE", "表单删除前" },
		{ "FORM_AFTER_REMOVE", "表单删除后" },
		{ "FORM_COMPLETE_VALIDATE", "办理时表单校验" },
		{ "FORM_TOOLBAR_BUILD", "表单工具栏构建" },
		{ "FORM_TOOLBAR_BUTTON", "表单工具栏按钮" },
		{ "FORM_GRID_FILTER", "子表数据过滤" },
		{ "FORM_GRID_EXCEL_TRANSFORM", "子表Excel转换" }
	};

	/**
	 * The private constructor means the class is only used through its static methods.
	 */
	private ActivityListenerNames() {
	}

	/**
	 * The event types, e.g. TASK_AFTER_CREATED.
	 */
	public static List<String> getListenerTypes() {
		// A fresh list is built per call and wrapped unmodifiable, so a caller can neither change
		// the table nor another caller's list.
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
		// Reads column 1 of the same rows in the same order, e.g. index 0 here is the name of
		// TASK_AFTER_CREATED.
		List<String> list = new ArrayList<String>();
		for (String[] e : EVENTS) {
			list.add(e[1]);
		}
		return Collections.unmodifiableList(list);
	}
}
