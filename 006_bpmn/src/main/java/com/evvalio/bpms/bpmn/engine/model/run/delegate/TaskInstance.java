/*
 * Read-only view of one task instance: where it sits in the definition and the instance, who owns
 * it and who it is sent to, claim and priority data, state and times, and extension values.
 * HistoryTaskInstance and EAITaskInstance extend it with data for finished and engine-run tasks.
 */
package com.evvalio.bpms.bpmn.engine.model.run.delegate;

import java.sql.Timestamp;

public interface TaskInstance extends java.io.Serializable {
	/** task id (WFC_TASK.ID) */
	public String getId();
	public String getTitle();
	public String getProcessDefId();
	public String getProcessInstId();
	/** id of the activity of the process definition */
	public String getActivityDefId();
	/** userTask, serviceTask, callActivity, throwEvent, catchEvent ... */
	public String getActivityType();
	public String getParentTaskInstId();
	/** the task this one was dispatched (sent on) from; empty for a task the engine created */
	public String getDispatchId();
	public String getScopeId();
	public String getOwner();
	/**
	 * Target, target company, target department and target role together name the performer.
	 * HumanPerformerUserModel(TaskInstance) reads target, department and role as one performer and
	 * treats null as empty.
	 */
	public String getTarget();
	public String getTargetCompanyId();
	public String getTargetDepartmentId();
	public String getTargetRoleId();
	public String getDelegateUser();
	/** claim type of a task pool: -1 or 0 no claim, else the kind of resource that may claim it */
	public int getClaimType();
	public String getClaimResourceId();
	public int getPriority();
	/** task state: 1 a task to do, 2 a CC (read) task, 11 a suspended task ... */
	public int getState();
	/** active, suspend, complete, delete or error */
	public String getControlState();
	public Timestamp getBeginTime();
	public Timestamp getEndTime();
	public Timestamp getReadTime();
	/** whether the task was run by the engine itself (service, script, business rule task) */
	public boolean isEAITask();
	/** whether the task is done (read from WFH_TASK) */
	public boolean isHistoryTask();
	/** whether the engine runs the task outside the request that created it */
	public boolean isAsync();
	/** the log of the control state changes of the task */
	public String getTaskInfo();
	/**
	 * As on ProcessInstance, the Ext and IO values carry no meaning in the interface itself.
	 */
	public String getExt1();
	public String getExt2();
	public String getExt3();
	public String getExt4();
	public String getExt5();
	public String getExt6();
	public String getExt7();
	public String getExt8();
	public String getIOBD();
	public String getIOR();
	public String getIOS();
	public String getIOC();
	public String getOwnerDepartmentId();
	public String getProcessDefVerId();
}
