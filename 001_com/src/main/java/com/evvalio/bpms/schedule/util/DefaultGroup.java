/*
 * The group of custom jobs; its key has no system executor, so each model runs its own classz.
 */
package com.evvalio.bpms.schedule.util;

/**
 * Custom jobs: the model names a class of its app (classz) that implements org.quartz.Job.
 */
public class DefaultGroup extends JobGroup {

	@Override
	public String getGroupName() {
		return "Custom Job";
	}

	@Override
	public String getJobType() {
		return "DEFAULT";
	}
}
