/*
 * Holds one day of a work calendar sync as three strings that start empty; the setters store any
 * value, null included, and nothing checks the date format or the work type.
 */
package com.evvalio.bpms.client.appinterface.workcalendar;

/**
 * 工作日历同步的一天：日期、名称和工作日类型。
 * 自定义同步规则（WorkCalendarRuleInterface）通过workType标记公休日（WTYPE_HOLIDAYDAY）
 * 或工休日（WTYPE_WORKINSHIFTSDAY）。
 */
public class WorkCalendarHolidayModel {

	// 日期，格式yyyy-MM-dd
	private String date = "";

	// 节假日名称
	private String name = "";

	// 工作日类型
	private String workType = "";

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getWorkType() {
		return workType;
	}

	public void setWorkType(String workType) {
		this.workType = workType;
	}
}
