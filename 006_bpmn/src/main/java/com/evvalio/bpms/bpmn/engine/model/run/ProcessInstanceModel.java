/*
 * Holds the state of one process instance: its ids, creator details, timestamps, parent links for
 * sub instances, control state and extension columns. Start, end and sub-instance status are
 * derived from the data rather than stored as flags. isStart and isEnd test whether startTime and
 * endTime are set, and isSubProcess tests for a parent process instance id. isExistSubProcess is
 * the only member that reaches outside the object: it asks the process instance DAO for a count of
 * child instances on every call.
 */
package com.evvalio.bpms.bpmn.engine.model.run;

import com.evvalio.bpms.bpmn.engine.dao.ProcessRuntimeDaoFactory;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import java.sql.Timestamp;

/**
 * A process instance: one row of WFC_PROCESS.
 */
public class ProcessInstanceModel implements ProcessInstance {
	private String id = "";
	private String title = "";
	private String processDefId = "";
	private String processGroupId = "";
	private String processProfileId = "";
	private String createUser = "";
	private String createUserDeptId = "";
	private String createUserOrgId = "";
	private String createUserRoleId = "";
	/**
	 * createTime is kept apart from startTime, so an instance can exist while isStart is still
	 * false.
	 */
	private Timestamp createTime;
	/**
	 * These timestamps start null. Whether they are null is exactly what isStart and isEnd report,
	 * so clearing one changes that answer.
	 */
	private Timestamp startTime;
	private Timestamp endTime;
	private String startActivityId = "";
	private String startTaskInstId = "";
	/**
	 * A non-empty value here is what makes isSubProcess true; the empty default marks a top-level
	 * instance.
	 */
	private String parentProcessInstId = "";
	private String parentTaskInstId = "";
	private int subInstType;
	/**
	 * Starts as "active"; within this class only setControlState changes it.
	 */
	private String controlState = "active";
	private int securityLayer;
	private long executeCostTime;
	private boolean overtime;
	/**
	 * The only boolean here that starts true, so a new instance reports isProcess true until it is
	 * set otherwise.
	 */
	private boolean process = true;
	/**
	 * IOBD, IOR, IOS and IOC are free strings with plain accessors, and they start empty.
	 */
	private String IOBD = "";
	private String IOR = "";
	private String IOS = "";
	private String IOC = "";
	/**
	 * ext1 to ext8 are spare string columns. businessKey sits among them in declaration order but
	 * is a separate field.
	 */
	private String ext1 = "";
	private String ext2 = "";
	private String ext3 = "";
	private String ext4 = "";
	private String ext5 = "";
	private String businessKey = "";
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

	public String getProcessGroupId() {
		return processGroupId;
	}

	public void setProcessGroupId(String processGroupId) {
		this.processGroupId = processGroupId;
	}

	public String getProcessProfileId() {
		return processProfileId;
	}

	public void setProcessProfileId(String processProfileId) {
		this.processProfileId = processProfileId;
	}

	public String getCreateUser() {
		return createUser;
	}

	public void setCreateUser(String createUser) {
		this.createUser = createUser;
	}

	public String getCreateUserDeptId() {
		return createUserDeptId;
	}

	public void setCreateUserDeptId(String createUserDeptId) {
		this.createUserDeptId = createUserDeptId;
	}

	public String getCreateUserOrgId() {
		return createUserOrgId;
	}

	public void setCreateUserOrgId(String createUserOrgId) {
		this.createUserOrgId = createUserOrgId;
	}

	public String getCreateUserRoleId() {
		return createUserRoleId;
	}

	public void setCreateUserRoleId(String createUserRoleId) {
		this.createUserRoleId = createUserRoleId;
	}

	public Timestamp getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Timestamp createTime) {
		this.createTime = createTime;
	}

	public Timestamp getStartTime() {
		return startTime;
	}

	public void setStartTime(Timestamp startTime) {
		this.startTime = startTime;
	}

	public Timestamp getEndTime() {
		return endTime;
	}

	public void setEndTime(Timestamp endTime) {
		this.endTime = endTime;
	}

	public String getStartActivityId() {
		return startActivityId;
	}

	public void setStartActivityId(String startActivityId) {
		this.startActivityId = startActivityId;
	}

	public String getStartTaskInstId() {
		return startTaskInstId;
	}

	public void setStartTaskInstId(String startTaskInstId) {
		this.startTaskInstId = startTaskInstId;
	}

	public String getParentProcessInstId() {
		return parentProcessInstId;
	}

	public void setParentProcessInstId(String parentProcessInstId) {
		this.parentProcessInstId = parentProcessInstId;
	}

	public String getParentTaskInstId() {
		return parentTaskInstId;
	}

	public void setParentTaskInstId(String parentTaskInstId) {
		this.parentTaskInstId = parentTaskInstId;
	}

	public int getSubInstType() {
		return subInstType;
	}

	public void setSubInstType(int subInstType) {
		this.subInstType = subInstType;
	}

	public String getControlState() {
		return controlState;
	}

	public void setControlState(String controlState) {
		this.controlState = controlState;
	}

	public int getSecurityLayer() {
		return securityLayer;
	}

	public void setSecurityLayer(int securityLayer) {
		this.securityLayer = securityLayer;
	}

	public long getExecuteCostTime() {
		return executeCostTime;
	}

	public void setExecuteCostTime(long executeCostTime) {
		this.executeCostTime = executeCostTime;
	}

	public boolean isOvertime() {
		return overtime;
	}

	public void setOvertime(boolean overtime) {
		this.overtime = overtime;
	}

	public boolean isProcess() {
		return process;
	}

	public void setProcess(boolean process) {
		this.process = process;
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

	public String getBusinessKey() {
		return businessKey;
	}

	public void setBusinessKey(String businessKey) {
		this.businessKey = businessKey;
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
	 * Declared explicitly, so the serialized class id stays fixed when members are added. Removing
	 * or retyping fields still changes what old streams can restore.
	 */
	private static final long serialVersionUID = 1L;

	public boolean isStart() {
		// True once a start time is recorded, whatever createTime holds.
		return startTime != null;
	}

	public boolean isEnd() {
		// True once an end time is recorded. isStart and isEnd are checked independently, so both
		// can be true at the same time.
		return endTime != null;
	}

	public boolean isSubProcess() {
		// Checks for null as well as length because setParentProcessInstId can store null. For
		// example, "" or null give false, and "p1" gives true.
		return parentProcessInstId != null && parentProcessInstId.length() > 0;
	}

	/**
	 * Whether a call activity of this instance started sub process instances.
	 */
	public boolean isExistSubProcess() {
		// A null or empty id answers false without touching the DAO, so an instance not yet given
		// an id never queries. Otherwise it gets a DAO from ProcessRuntimeDaoFactory and needs a
		// sub instance count above 0 for this id. Nothing is cached here, so every call asks the
		// DAO again.
		return id != null && id.length() > 0 && ProcessRuntimeDaoFactory.createProcessInstance().getSubProcessInstCount(id) > 0;
	}
}
