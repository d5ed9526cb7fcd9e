package com.evvalio.bpms.schedule;

import org.quartz.Job;

/**
 * A job of the platform or of an app. The job schedule (AWSScheduleEngine) runs the class a
 * schedule model names (its classz) when the model's trigger fires; the scheduler builds a new
 * instance for every run, so an implementation needs a public constructor without arguments.
 * <p>
 * The JobDataMap of the run holds "aws_schedule_model_id" (the id of the schedule model) and
 * "aws_schedule_group_id" (its group).
 */
public interface IJob extends Job {

}
