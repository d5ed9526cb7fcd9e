/*
 * Evaluates one metric sample against each configured SLA alarm whose "when" equals the metric's
 * id, skipping alarms that are not in service. A sample fires when it is above or below the
 * alarm's numeric value, as the condition says. Alarms with continuous above 1 count consecutive
 * firing samples on the shared SLAAlarm object. A firing alarm is sent through the SDK SLA API,
 * printed to the console at a severity chosen by its level, and passed to each listener registered
 * with AlarmManager.
 */
package com.evvalio.bpms.commons.log.sla.alarm;

import com.evvalio.bpms.commons.log.sla.collection.core.data.MetricData;
import com.evvalio.bpms.commons.log.sla.model.impl.SLAAlarmEventModel;
import com.evvalio.bpms.server.conf.sla.AWSSLAConf;
import com.evvalio.bpms.server.conf.sla.SLAAlarm;
import com.evvalio.bpms.util.ConsolePrinter;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;

import java.util.ArrayList;
import java.util.List;

public final class AlarmExec {
	private static AlarmExec alarm = new AlarmExec();

	private AlarmExec() {

	}

	public static AlarmExec getInstance() {
		return alarm;
	}

	/**
	 * 执行告警判断
	 * metricData
	 * @return void
	 */
	public void evaluater(MetricData metricData){
		List<SLAAlarm> list =  getAlarms(metricData.getMetric().getId());
		if(list.isEmpty()){
			return ;
		}
		for(SLAAlarm alarm : list){
			
			if(! alarm.isService()){
				continue;
			}
			double alarmValue=0;
			try{
				// A value that is not a number throws NumberFormatException, which the outer catch
				// swallows, so that alarm is skipped without output.
				alarmValue = Double.valueOf(alarm.getValue());
				boolean isFire = false;
				//指标值大于告警
				if(alarm.getCondition().equals("is greater than")){
					if(metricData.getValue()>alarmValue){
						isFire = true;
					}
				}else if(alarm.getCondition().equals("is less than")){
					if(metricData.getValue()< alarmValue){
						isFire =true;
					}
				}
				//判断是否需要运算连续次数
				if(alarm.getContinuous()>1){
					if(!isFire){
						alarm.setEvaluateTimes(0);
						continue;
					}
					alarm.setEvaluateTimes(alarm.getEvaluateTimes()+1);
					if(alarm.getEvaluateTimes()<alarm.getContinuous()){
						continue;
					}
				}
				if(isFire){
				//触发告警
					SLAAlarmEventModel alarmModel = new SLAAlarmEventModel();
					alarmModel.setAlarmName(alarm.getName());
					alarmModel.setAlarmLevel(alarm.getLevel());
					alarmModel.setTakeDetail(metricData.getDetail());
					alarmModel.setInstName(metricData.getInstName());
					alarmModel.setMetricId(metricData.getMetric().getId());
					alarmModel.setTakeValue(metricData.getValue());
					alarmModel.setAppId(metricData.getAppId());
					alarmModel.setResourceId(metricData.getResourceId());
					//告警依据
					SDK.getSLAAPI().throwAlarm(alarm.getName(), metricData.getResourceId(), alarm.getLevel(), metricData.getMetric().getId(), metricData.getAppId(), metricData.getValue(), metricData.getDetail());
					// Level 2 prints as an error and level 1 as a warning. Any other level prints
					// as info.
					if(alarm.getLevel()==2){
						ConsolePrinter.err(metricData.getAppId()+" SLA Alarm" + alarmModel.toString());
						if(!UtilString.isEmpty(alarmModel.getTakeDetail())){
							ConsolePrinter.err(metricData.getAppId()+" "+alarmModel.getTakeDetail());
						}
					}else if(alarm.getLevel()==1){
						ConsolePrinter.warn(metricData.getAppId()+" SLA Alarm" + alarmModel.toString());
						if(!UtilString.isEmpty(alarmModel.getTakeDetail())){
							ConsolePrinter.warn(metricData.getAppId()+" "+alarmModel.getTakeDetail());
						}
					}else{
						ConsolePrinter.info(metricData.getAppId()+" SLA Alarm" + alarmModel.toString());
						if(!UtilString.isEmpty(alarmModel.getTakeDetail())){
							ConsolePrinter.info(metricData.getAppId()+" "+alarmModel.getTakeDetail());
						}
					}
					// A listener exception is caught here. It ends the loop for this alarm, but
					// the remaining alarms are still evaluated.
					try{
						//开始调用每一个listener
						List<AlarmListener>  listeners = AlarmManager.getInstance().getListeners();
						if(!listeners.isEmpty()){
							for(AlarmListener listener : listeners){
								listener.fire(alarmModel);
							}
						}
					}catch(Exception ee){
						ee.printStackTrace();
					}
				}
			}catch(Exception e){
			
			}
		}
	}
	
	/**
	 * Rescans the whole alarm list from AWSSLAConf on each call. It returns an empty list when no
	 * alarm matches, which evaluater checks first.
	 */
	private List<SLAAlarm> getAlarms(String  metricId){
		List<SLAAlarm> list = new ArrayList<SLAAlarm>();
		for(SLAAlarm alarm : AWSSLAConf.getAlarms()){
			if(alarm.getWhen().equals(metricId)){
				list.add(alarm);
			}
		}
		return list;
	}
}
