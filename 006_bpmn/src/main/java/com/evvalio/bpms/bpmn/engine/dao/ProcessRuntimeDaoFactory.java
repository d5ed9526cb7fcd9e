/*
 * Hands out the data access objects of the process runtime. Every call builds a new object, so
 * callers share nothing through the factory itself.
 */
package com.evvalio.bpms.bpmn.engine.dao;

/**
 * 流程运行时数据访问对象工厂
 *
 * The DAOs of the process runtime tables: instances (WFC_PROCESS), tasks (WFC_TASK to do,
 * WFH_TASK done), comments (WFC_COMMENT and their drafts), multi-instance performers waiting
 * their turn, the sequence flows taken (WFC_TRANSITION) and the form snapshots.
 */
public final class ProcessRuntimeDaoFactory {

	/**
	 * Private, so the factory is used only through its static methods.
	 */
	private ProcessRuntimeDaoFactory() {
	}

	/**
	 * A new ProcessInstanceExec each time; its cache work goes through the static
	 * ProcessInstanceCache, so separate instances still see the same cached entries.
	 */
	public static ProcessInstanceExec createProcessInstance() {
		return new ProcessInstanceExec();
	}

	public static TaskInstanceExec createTaskInstance() {
		return new TaskInstanceExec();
	}

	public static TaskCommentExec createTaskComment() {
		return new TaskCommentExec();
	}

	public static TaskCommentTempExec createTaskCommentTemp() {
		return new TaskCommentTempExec();
	}

	public static TaskMIDExec createTaskMID() {
		return new TaskMIDExec();
	}

	public static TransitionInstanceExec createTransitionInstance() {
		return new TransitionInstanceExec();
	}

	public static FormDataSnapshot createFormSnapshot() {
		return new FormDataSnapshot();
	}
}
