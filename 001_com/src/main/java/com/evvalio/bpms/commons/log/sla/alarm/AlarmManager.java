package com.evvalio.bpms.commons.log.sla.alarm;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public final class AlarmManager {
	private static AlarmManager alarms = new AlarmManager();
	/**
	 * Shared static list. register does not check duplicates, so registering twice fires twice.
	 */
	private static List<AlarmListener> list = new Vector<AlarmListener>();

	private AlarmManager() {

	}

	public static AlarmManager getInstance() {
		return alarms;
	}

	/**
	 * 注册告警监听器
	 * listener
	 * @return void
	 */
	public void register(AlarmListener listener) {
		list.add(listener);
	}

	/**
	 * 反注册告警监听器
	 * listener
	 * AlarmListener
	 */
	public void unRegister(AlarmListener listener) {
		String clazz = listener.getClass().getName();
		// iterate over a copy so removing does not break the iteration
		for (AlarmListener obj : new ArrayList<AlarmListener>(list)) {
			if (obj.getClass().getName().equals(clazz)) {
				list.remove(obj);
			}
		}
	}
	
	/**
	 * 获取全部告警监听器
	 * @return List<AlarmListener>
	 */
	public List<AlarmListener> getListeners(){
		// Returns the live list itself, which AlarmExec iterates directly.
		return list;
	}
}
