/*
 * The group of HTTP jobs: its key "http" selects SYS_HttpExecute in JobGroupFactory, and the tip
 * on the edit page shows the JSON shape of the user parameter.
 */
package com.evvalio.bpms.schedule.util;

/**
 * HTTP jobs: the user parameter is JSON {"id": CC HTTP binding, "startCondition": @formula,
 * "reqArgs": JSON object of the request parameters}, run by SYS_HttpExecute.
 */
public class HttpGroup extends JobGroup {

	@Override
	public String getGroupName() {
		return "HTTP Job";
	}

	@Override
	public String getJobType() {
		return "http";
	}

	@Override
	protected String getClasszTip() {
		return "用户参数：{\"id\":\"CC HTTP服务ID\",\"startCondition\":\"\",\"reqArgs\":\"{}\"}";
	}
}
