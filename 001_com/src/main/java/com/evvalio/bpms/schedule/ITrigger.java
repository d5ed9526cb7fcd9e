package com.evvalio.bpms.schedule;

import com.evvalio.bpms.schedule.model.AWSScheduleModel;

import org.quartz.Trigger;

/**
 * A trigger written by an app, for a schedule model whose trigger rule is "7:className". The
 * engine asks it for the quartz trigger of the model and gives that trigger the identity of the
 * model's job (name = model id, group = model group), so an implementation only sets the times
 * (start, end, schedule).
 */
public interface ITrigger {

	/**
	 * The trigger that fires the job of the model
	 *
	 * @param scheduleModel the schedule model
	 * @return a quartz trigger, e.g. built with TriggerBuilder
	 */
	Trigger getTrigger(AWSScheduleModel scheduleModel);
}
