/*
 * Names the JSON keys of a user task's route (performer) settings and parses the stored route text
 * into a JSONObject. Blank text, text that parses to null and text whose parsing throws a runtime
 * exception all give a fresh empty object. Readers can therefore look up any of these keys on the
 * result and get null instead of handling a parse failure.
 */
package com.evvalio.bpms.bpmn.engine.cache.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * 人工任务参与者（路由）设置的键名与读取
 */
public class UserTaskPropertiesActorUtil {

	/** how many department levels up the performer rule looks */
	public static final String KEY_dLayer = "dLayer";

	/** whether the user who sends the task may choose himself */
	public static final String KEY_INCLUDESELF = "includeSelf";

	/** whether several performers may be chosen */
	public static final String KEY_multiSelect = "multiSelect";

	/** whether a click on a name chooses the performer without the check box */
	public static final String KEY_multiSelectDisabledCheckBox = "multiSelectDisabledCheckBox";

	/** the options of leaving out performers (e.g. those who did the task before) */
	public static final String KEY_IGNOREOPTIONS = "ignoreOptions";

	/** how the left-out performers are chosen: auto or by the user */
	public static final String KEY_IGNOREOPTIONVAL = "ignoreOptionVal";

	/**
	 * The route settings of a user task as JSON; empty or unreadable text gives an empty object.
	 */
	public static JSONObject getDesignData(String routeText) {
		// A trim makes text of blanks only count as empty, so it is not handed to the parser.
		if (routeText == null || routeText.trim().length() == 0) {
			return new JSONObject();
		}
		try {
			JSONObject jo = JSON.parseObject(routeText);
			return jo == null ? new JSONObject() : jo;
		} catch (RuntimeException e) {
			return new JSONObject();
		}
	}
}
