/*
 * Lists call-activity listener events as type/name pairs in one table, exposed as two parallel
 * read-only lists rebuilt on each call in row order.
 */
package com.evvalio.bpms.bpmn.constant.values;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 调用活动（子流程）级监听事件
 *
 * The listener events (types) and their names, in the order the designer lists them; the names
 * are keys of their texts in the "_bpm.platform" resources.
 */
public final class CallActivityListenerNames {

	/**
	 * Rows are {type, name}; the two ACTIVITY_ events are the same types that
	 * ActivityListenerNames also lists.
	 */
	private static final String[][] EVENTS = {
		{ "CALLACTIVITY_BEFORE_SUBPROCESS_START", "子流程启动前" },
		{ "CALLACTIVITY_AFTER_SUBPROCESS_COMPLETE", "子流程结束后" },
		{ "ACTIVITY_BEFORE_LEAVE", "离开节点前" },
		{ "ACTIVITY_AFTER_LEAVE", "离开节点后" }
	};

	private CallActivityListenerNames() {
	}

	/**
	 * The event types, e.g. CALLACTIVITY_BEFORE_SUBPROCESS_START.
	 */
	public static List<String> getListenerTypes() {
		// A new unmodifiable list per call; index i pairs with index i of getListenerNames.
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
		List<String> list = new ArrayList<String>();
		for (String[] e : EVENTS) {
			list.add(e[1]);
		}
		return Collections.unmodifiableList(list);
	}
}
