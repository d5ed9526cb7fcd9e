/*
 * Holds the state of one task instance: process links, the activity and its type, owner and target
 * assignment, claim data, priority, state codes, timestamps, flags and extension columns.
 * HistoryTaskInstanceModel extends it and only sets historyTask, so open and done tasks share
 * every field. The only derived answer is isEAITask, which reads activityType to tell engine-run
 * tasks from user tasks; HistoryTaskInstanceModel.toEAITask builds on it.
 */
package com.evvalio.bpms.bpmn.engine.model.run;

import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import java.sql.Timestamp;

/**
 * A task instance: one row of WFC_TASK (a task to do); a done task is a HistoryTaskInstanceModel.
 */
public class TaskInstanceModel implements TaskInstance {
	/**
	 * All string fields start empty rather than null, so equals checks on them work before
	 * anything is set, unless a setter stores null.
	 */
	private String id = "";
	private String title = "";
	private String processDefId = "";
	/**
	 * processDefVerId is stored separately from processDefId, and this class never derives one
	 * from the other.
	 */
	private String processDefVerId = "";
	private String processInstId = "";
	private String processGroupId = "";
	private String activityDefId = "";
	/**
	 * Defaults to "userTask", so a task built without setting its type reports isEAITask as false.
	 */
	private String activityType = "userTask";
	private String parentTaskInstId = "";
	private String dispatchId = "";
	private String scopeId = "";
	/**
	 * owner and target are separate strings, each with its own department, company or role ids,
	 * and this class never copies one into the other.
	 */
	private String owner = "";
	private String ownerDepartmentId = "";
	private String target = "";
	private String targetCompanyId = "";
	private String targetDepartmentId = "";
	private String targetRoleId = "";
	private String delegateUser = "";
	/**
	 * claimType is an int code starting at 0, and claimResourceId is its companion string; this
	 * class does not check what either means.
	 */
	private int claimType;
	private String claimResourceId = "";
	private int priority;
	/**
	 * state starts at 1 while the other ints start at 0, so a task built without calling setState
	 * reports 1.
	 */
	private int state = 1;
	/**
	 * Starts as "active", the same default that ProcessInstanceModel uses for its control state.
	 */
	private String controlState = "active";
	/**
	 * These timestamps start null and change only through their setters.
	 */
	private Timestamp beginTime;
	private Timestamp endTime;
	private Timestamp readTime;
	/**
	 * remindTimes starts at 0 and has no increment method here, so callers must set the new count
	 * themselves.
	 */
	private int remindTimes;
	/**
	 * False for a plain TaskInstanceModel; the HistoryTaskInstanceModel constructor sets it to
	 * true.
	 */
	private boolean historyTask;
	private boolean undo;
	/**
	 * undo and async are plain flags that start false.
	 */
	private boolean async;
	private String taskInfo = "";
	private String actionParameter = "";
	/**
	 * IOBD, IOR, IOS, IOC and ext1 to ext8 share their names with fields of ProcessInstanceModel
	 * and also start empty.
	 */
	private String IOBD = "";
	private String IOR = "";
	private String IOS = "";
	private String IOC = "";
	private String ext1 = "";
	private String ext2 = "";
	private String ext3 = "";
	private String ext4 = "";
	private String ext5 = "";
	private String ext6 = "";
	private String ext7 = "";
	private String ext8 = "";

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getProcessDefId() {
		return processDefId;
	}

	public void setProcessDefId(String processDefId) {
		this.processDefId = processDefId;
	}

	public String getProcessDefVerId() {
		return processDefVerId;
	}

	public void setProcessDefVerId(String processDefVerId) {
		this.processDefVerId = processDefVerId;
	}

	public String getProcessInstId() {
		return processInstId;
	}

	public void setProcessInstId(String processInstId) {
		this.processInstId = processInstId;
	}

	public String getProcessGroupId() {
		return processGroupId;
	}

	public void setProcessGroupId(String processGroupId) {
		this.processGroupId = processGroupId;
	}

	public String getActivityDefId() {
		return activityDefId;
	}

	public void setActivityDefId(String activityDefId) {
		this.activityDefId = activityDefId;
	}

	public String getActivityType() {
		return activityType;
	}

	public void setActivityType(String activityType) {
		this.activityType = activityType;
	}

	public String getParentTaskInstId() {
		return parentTaskInstId;
	}

	public void setParentTaskInstId(String parentTaskInstId) {
		this.parentTaskInstId = parentTaskInstId;
	}

	public String getDispatchId() {
		return dispatchId;
	}

	public void setDispatchId(String dispatchId) {
		this.dispatchId = dispatchId;
	}

	public String getScopeId() {
		return scopeId;
	}

	public void setScopeId(String scopeId) {
		this.scopeId = scopeId;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public String getOwnerDepartmentId() {
		return ownerDepartmentId;
	}

	public void setOwnerDepartmentId(String ownerDepartmentId) {
		this.ownerDepartmentId = ownerDepartmentId;
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public String getTargetCompanyId() {
		return targetCompanyId;
	}

	public void setTargetCompanyId(String targetCompanyId) {
		this.targetCompanyId = targetCompanyId;
	}

	public String getTargetDepartmentId() {
		return targetDepartmentId;
	}

	public void setTargetDepartmentId(String targetDepartmentId) {
		this.targetDepartmentId = targetDepartmentId;
	}

	public String getTargetRoleId() {
		return targetRoleId;
	}

	public void setTargetRoleId(String targetRoleId) {
		this.targetRoleId = targetRoleId;
	}

	public String getDelegateUser() {
		return delegateUser;
	}

	public void setDelegateUser(String delegateUser) {
		this.delegateUser = delegateUser;
	}

	public int getClaimType() {
		return claimType;
	}

	public void setClaimType(int claimType) {
		this.claimType = claimType;
	}

	public String getClaimResourceId() {
		return claimResourceId;
	}

	public void setClaimResourceId(String claimResourceId) {
		this.claimResourceId = claimResourceId;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public String getControlState() {
		return controlState;
	}

	public void setControlState(String controlState) {
		this.controlState = controlState;
	}

	public Timestamp getBeginTime() {
		return beginTime;
	}

	public void setBeginTime(Timestamp beginTime) {
		this.beginTime = beginTime;
	}

	public Timestamp getEndTime() {
		return endTime;
	}

	public void setEndTime(Timestamp endTime) {
		this.endTime = endTime;
	}

	public Timestamp getReadTime() {
		return readTime;
	}

	public void setReadTime(Timestamp readTime) {
		this.readTime = readTime;
	}

	public int getRemindTimes() {
		return remindTimes;
	}

	public void setRemindTimes(int remindTimes) {
		this.remindTimes = remindTimes;
	}

	public boolean isHistoryTask() {
		return historyTask;
	}

	public void setHistoryTask(boolean historyTask) {
		this.historyTask = historyTask;
	}

	public boolean isUndo() {
		return undo;
	}

	public void setUndo(boolean undo) {
		this.undo = undo;
	}

	public boolean isAsync() {
		return async;
	}

	public void setAsync(boolean async) {
		this.async = async;
	}

	public String getTaskInfo() {
		return taskInfo;
	}

	public void setTaskInfo(String taskInfo) {
		this.taskInfo = taskInfo;
	}

	public String getActionParameter() {
		return actionParameter;
	}

	public void setActionParameter(String actionParameter) {
		this.actionParameter = actionParameter;
	}

	public String getIOBD() {
		return IOBD;
	}

	public void setIOBD(String IOBD) {
		this.IOBD = IOBD;
	}

	public String getIOR() {
		return IOR;
	}

	public void setIOR(String IOR) {
		this.IOR = IOR;
	}

	public String getIOS() {
		return IOS;
	}

	public void setIOS(String IOS) {
		this.IOS = IOS;
	}

	public String getIOC() {
		return IOC;
	}

	public void setIOC(String IOC) {
		this.IOC = IOC;
	}

	public String getExt1() {
		return ext1;
	}

	public void setExt1(String ext1) {
		this.ext1 = ext1;
	}

	public String getExt2() {
		return ext2;
	}

	public void setExt2(String ext2) {
		this.ext2 = ext2;
	}

	public String getExt3() {
		return ext3;
	}

	public void setExt3(String ext3) {
		this.ext3 = ext3;
	}

	public String getExt4() {
		return ext4;
	}

	public void setExt4(String ext4) {
		this.ext4 = ext4;
	}

	public String getExt5() {
		return ext5;
	}

	public void setExt5(String ext5) {
		this.ext5 = ext5;
	}

	public String getExt6() {
		return ext6;
	}

	public void setExt6(String ext6) {
		this.ext6 = ext6;
	}

	public String getExt7() {
		return ext7;
	}

	public void setExt7(String ext7) {
		this.ext7 = ext7;
	}

	public String getExt8() {
		return ext8;
	}

	public void setExt8(String ext8) {
		this.ext8 = ext8;
	}

	/**
	 * Declared here for this class alone, since each Serializable class in the hierarchy has its
	 * own stream id; HistoryTaskInstanceModel declares its own.
	 */
	private static final long serialVersionUID = 1L;

	public boolean isEAITask() {
		// Calls equals on the constants, so a null activityType gives false rather than throwing.
		// The match is exact and case-sensitive: "ServiceTask" or "userTask" give false, while
		// "scriptTask" gives true.
		return "serviceTask".equals(activityType) || "scriptTask".equals(activityType) || "businessRuleTask".equals(activityType);
	}
}
