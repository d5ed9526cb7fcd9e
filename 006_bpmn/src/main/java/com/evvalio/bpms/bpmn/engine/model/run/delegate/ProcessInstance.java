/*
 * Read-only view of one process instance: its definition, title, creator with department and
 * organization, times, links to a parent instance and task, control state, flags and extension
 * values. The interface has getters only, so any change to an instance must go through other code.
 */
package com.evvalio.bpms.bpmn.engine.model.run.delegate;

import java.sql.Timestamp;

public interface ProcessInstance extends java.io.Serializable {
	/** instance id (WFC_PROCESS.ID) */
	public String getId();
	public String getTitle();
	public String getProcessDefId();
	public String getProcessGroupId();
	/** id of the definition element the instance was started from, e.g. the call activity of a sub process */
	public String getProcessProfileId();
	public String getCreateUser();
	public String getCreateUserDeptId();
	public String getCreateUserOrgId();
	public Timestamp getCreateTime();
	public Timestamp getStartTime();
	public Timestamp getEndTime();
	/**
	 * The start activity id and start task id give where the instance began, one as a definition
	 * element and one as a task instance.
	 */
	public String getStartActivityId();
	public String getStartTaskInstId();
	public String getParentProcessInstId();
	public String getParentTaskInstId();
	/** 0 a main process; other values the kind of sub process instance */
	public int getSubInstType();
	/** active, suspend, end, terminate or cancel */
	public String getControlState();
	public int getSecurityLayer();
	/** milliseconds the engine spent in the last call on this instance */
	public long getExecuteCostTime();
	public boolean isStart();
	public boolean isEnd();
	public boolean isSubProcess();
	/** whether a call activity of this instance started sub process instances */
	public boolean isExistSubProcess();
	public boolean isOvertime();
	/** false for the instance of a business object (data window) process */
	public boolean isProcess();
	/**
	 * The interface gives no meaning to Ext1 to Ext8 or to the IOBD, IOR, IOS and IOC values;
	 * getBusinessKey sits among them.
	 */
	public String getExt1();
	public String getExt2();
	public String getExt3();
	public String getExt4();
	public String getExt5();

	/** The key of the outside system's record bound to this instance (WFC_PROCESS.BUSINESSKEY). */
	public String getBusinessKey();
	public String getExt6();
	public String getExt7();
	public String getExt8();
	public String getIOBD();
	public String getIOR();
	public String getIOS();
	public String getIOC();
}
