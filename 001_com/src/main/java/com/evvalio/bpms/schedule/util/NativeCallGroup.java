/*
 * The group of native call jobs: its key "NativeCall" selects SYS_NativeCallExecute in
 * JobGroupFactory, and the tip on the edit page asks for the binding id.
 */
package com.evvalio.bpms.schedule.util;

/**
 * Native call jobs: the class field of the model holds the CC native call binding that
 * SYS_NativeCallExecute runs.
 */
public class NativeCallGroup extends JobGroup {

	@Override
	public String getGroupName() {
		return "NativeCall Job";
	}

	@Override
	public String getJobType() {
		return "NativeCall";
	}

	@Override
	protected String getClasszTip() {
		return "CC本地调用(NativeCall)服务ID";
	}
}
