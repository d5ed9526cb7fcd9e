/*
 * Answers job run-log queries by creating a schedule-log DAO per call; the class is a stateless
 * singleton.
 */
package com.evvalio.bpms.bpmn.engine;

import com.evvalio.bpms.commons.log.auditing.model.LogModel;
import com.evvalio.bpms.schedule.dao.AWSScheduleJobLogDao;

import java.util.List;

/**
 * 作业（定时器、计划任务）的查询
 */
public final class JobAPIManager {

	private static final JobAPIManager INSTANCE = new JobAPIManager();

	private JobAPIManager() {
	}

	public static JobAPIManager getInstance() {
		return INSTANCE;
	}

	/**
	 * The run logs of a job, newest first, from start to end.
	 */
	public List<LogModel> getJobLogs(String jobId, String jobGroup, int start, int end) {
		// start and end go to the DAO unchanged; this class does no bounds checks.
		return new AWSScheduleJobLogDao().getJobLogs(jobId, jobGroup, start, end);
	}
}
