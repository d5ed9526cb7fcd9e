/*
 * Reads a timer event's settings from its definition's extension JSON. The constructor copies the
 * name, type, start and end times and flags, cycle type, cycle value, and the daily, weekly and
 * monthly flags into fields once, so their getters do not see later JSON changes. getDelay,
 * getInterval, getExecutionCount, getCron and getDateTime read the JSON on each call. getCron
 * turns an hour and minute, plus a day-of-week or day-of-month list, into a cron string whose
 * first field is seconds, or returns a stored expression.
 */
package com.evvalio.bpms.bpmn.modeler.util;

import com.evvalio.bpms.bpmn.engine.model.def.TimerEventDefModel;
import com.evvalio.bpms.util.UtilJson;
import com.alibaba.fastjson.JSONObject;

public class TimerEventUtil {
	public static final String SIMPLECYCLE = "0";
	public static final String PERIOTCYCLE = "1";
	public static final String CYCLETIME = "2";
	/**
	 * String forms of the cycleType values getCron branches on: 0 builds a daily cron, 1 weekly, 2
	 * monthly, and any other value uses cronExp.
	 */
	public static final String PERIOTCYCLE_EVERYDAY = "0";
	public static final String PERIOTCYCLE_WEEKLY = "1";
	public static final String PERIOTCYCLE_MONTHLY = "2";
	public static final String PERIOTCYCLE_CUSTOM = "3";
	JSONObject jsonObject = null;
	private String timerName;
	private String timerType;
	private String startTime;
	private String endTime;
	private boolean isStartTime;
	private boolean isEndTime;
	private String cycleType;
	private boolean isEveryDay;
	private boolean isWeekly;
	private boolean isMonthly;
	private String cycleTypeValue;

	/**
	 * The day flags use mixed key case: dc_everyDay, dc_weekly and dc_Monthly.
	 */
	public TimerEventUtil(TimerEventDefModel eventDefModel) {
		this.jsonObject = eventDefModel.getExtension();
		if (this.jsonObject == null) {
			this.jsonObject = new JSONObject();
		}
		setTimerName(UtilJson.optString(this.jsonObject, "timerName"));

		setTimerType(UtilJson.optString(this.jsonObject, "timerType"));

		setIsStartTime(this.jsonObject.getBooleanValue("isStartTime"));

		setIsEndTime(this.jsonObject.getBooleanValue("isEndTime"));

		setStartTime(UtilJson.optString(this.jsonObject, "startTime"));

		setEndTime(UtilJson.optString(this.jsonObject, "endTime"));

		setCycleType(UtilJson.optString(this.jsonObject, "cycleType"));

		setIsEveryDay(this.jsonObject.getBooleanValue("dc_everyDay"));

		setIsMonthly(this.jsonObject.getBooleanValue("dc_Monthly"));

		setIsWeekly(this.jsonObject.getBooleanValue("dc_weekly"));

		setCycleTypeValue(UtilJson.optString(this.jsonObject, "cycleTypeValue"));
	}

	public String getDelay() {
		return UtilJson.optString(this.jsonObject, "delay");
	}

	public String getCycleTypeValue() {
		return this.cycleTypeValue;
	}

	private void setCycleTypeValue(String cycleTypeValue) {
		this.cycleTypeValue = cycleTypeValue;
	}

	public String getTimerName() {
		return this.timerName;
	}

	private void setTimerName(String timerName) {
		this.timerName = timerName;
	}

	public String getTimerType() {
		return this.timerType;
	}

	/**
	 * When executionCount is "2", the count comes from executionCount_at instead. For example,
	 * executionCount "2" with executionCount_at "5" gives "5", while executionCount "3" gives "3".
	 */
	public String getExecutionCount() {
		return UtilJson.optString(this.jsonObject, "executionCount").equals("2")
				? UtilJson.optString(this.jsonObject, "executionCount_at")
				: UtilJson.optString(this.jsonObject, "executionCount");
	}

	private void setTimerType(String timerType) {
		this.timerType = timerType;
	}

	public String getInterval() {
		return UtilJson.optString(this.jsonObject, "executionInterval");
	}

	public String getStartTime() {
		return this.startTime;
	}

	private void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getEndTime() {
		return this.endTime;
	}

	private void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public boolean getIsStartTime() {
		return this.isStartTime;
	}

	private void setIsStartTime(boolean isStartTime) {
		this.isStartTime = isStartTime;
	}

	public boolean getIsEndTime() {
		return this.isEndTime;
	}

	private void setIsEndTime(boolean isEndTime) {
		this.isEndTime = isEndTime;
	}

	public String getCycleType() {
		return this.cycleType;
	}

	private void setCycleType(String cycleType) {
		this.cycleType = cycleType;
	}

	public boolean isEveryDay() {
		return this.isEveryDay;
	}

	private void setIsEveryDay(boolean isEveryDay) {
		this.isEveryDay = isEveryDay;
	}

	public boolean isWeekly() {
		return this.isWeekly;
	}

	private void setIsWeekly(boolean isWeekly) {
		this.isWeekly = isWeekly;
	}

	public boolean isMonthly() {
		return this.isMonthly;
	}

	private void setIsMonthly(boolean isMonthly) {
		this.isMonthly = isMonthly;
	}

	public String getCron() {
		// getIntValue yields 0 for a missing key, so an unset cycle type, hour and minute build a
		// daily cron at midnight. Example: hours 9 and minutes 30 give "0 30 9 ? * *".
		int type = this.jsonObject.getIntValue("cycleType");
		if (type == 0) {
			int hours = this.jsonObject.getIntValue("dataOfHours");
			int minutes = this.jsonObject.getIntValue("dataOfMinutes");
			return "0 " + minutes + " " + hours + " ? * *";
		}
		if (type == 1) {
			String weeks = UtilJson.optString(this.jsonObject, "daysOfWeek");
			int hours = this.jsonObject.getIntValue("dataOfHours");
			int minutes = this.jsonObject.getIntValue("dataOfMinutes");
			// daysOfWeek goes in verbatim as the last field: "MON,FRI" gives "0 30 9 ? * MON,FRI".
			return "0 " + minutes + " " + hours + " ? * " + weeks;
		}
		if (type == 2) {
			String months = UtilJson.optString(this.jsonObject, "daysOfMonth");
			int hours = this.jsonObject.getIntValue("dataOfHours");
			int minutes = this.jsonObject.getIntValue("dataOfMinutes");
			// daysOfMonth fills the day-of-month field and day-of-week becomes ?: "1,15" gives "0
			// 30 9 1,15 * ?".
			return "0 " + minutes + " " + hours + " " + months + " * ?";
		}
		// Any other type falls back to the stored cronExp text.
		return UtilJson.optString(this.jsonObject, "cronExp");
	}

	public String getDateTime() {
		// Reads the key spelled dataTime.
		return UtilJson.optString(this.jsonObject, "dataTime") + "";
	}
}
