/*
 * Declares a hook through which custom code revises a list of synced work-calendar rows, mainly by
 * setting each row's workType to one of the two day-type codes defined here.
 */
package com.evvalio.bpms.client.appinterface.workcalendar;

import java.util.List;
import java.util.Map;

public interface WorkCalendarRuleInterface {

	//公休日
	final String WTYPE_HOLIDAYDAY = "3";
	//工休日
	final String WTYPE_WORKINSHIFTSDAY = "4";

	
	/**
	 * 自定义同步规则
	 * @param list		同步的原始数据，这里可以对数据做二次加工，主要是标记工作日类型，也就是 workType属性
	 * 公休日标记为：WTYPE_HOLIDAYDAY，
	 * 工休日标记为：WTYPE_WORKINSHIFTSDAY
	 * @param params	扩展参数
	 */
	public void customWorkcalendarRule(List<WorkCalendarHolidayModel> list,Map<String, Object> params);
}
