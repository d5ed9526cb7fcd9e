/*
 * Callback that AlarmExec calls with the event of each fired SLA alarm.
 */
package com.evvalio.bpms.commons.log.sla.alarm;

import com.evvalio.bpms.commons.log.sla.model.SLAAlarmEvent;

public interface AlarmListener {

	/**
	 * 用于实现监听器方法
	 * 消息的内容
	 * @return void
	 */
	void fire(SLAAlarmEvent event);
}
