/*
 * Holds one process definition: many flat settings plus maps that index its nodes and declarations
 * by key. Nodes live in three separate maps (tasks, events, gateways) keyed by node id, and
 * findProcessNode searches them in that order. Messages and signals are keyed by name and process
 * variables by variable name, so adding a second entry with the same key replaces the first. The
 * derived list getters build fresh lists on each call and are left out of fastjson output. The
 * managed flag can be turned off only through setManagedNoCheck.
 */
package com.evvalio.bpms.bpmn.engine.model.def;

import com.alibaba.fastjson.annotation.JSONField;
import com.evvalio.bpms.bpmn.engine.model.def.ext.ListenerModel;
import com.evvalio.bpms.commons.xmetadata.XCacheModel;
import com.evvalio.exception.AWSForbiddenException;
import com.evvalio.i18n.I18nRes;
import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A process definition (one version of a process) as the engine uses it: its properties and its tasks, events, gateways and sequence flows by id. Built from the BPMN 2.0 file of the process and kept in ProcessDefCache. Unlike the other design models it keeps its times as Timestamps, so it carries id, app, author and managed flag itself.
 */
public class ProcessDefinition implements XCacheModel, Serializable {
	/**
	 * Returned by toString together with name, and read by each node's getProcessDefId.
	 */
	private String id = "";
	/**
	 * Used as the i18n resource scope by getNameI18N, getProcessGroupNameI18N and
	 * ProcessNode.getNameI18N; when it is null those return the raw text.
	 */
	private String appId = "";
	private String name = "";
	private String description = "";
	private String categoryName = "";
	private String versionId = "";
	/**
	 * Int settings such as this one start at 0 and have no named values or range checks here.
	 */
	private int versionNo;
	private int versionStatus;
	private int historyMaxVersion;
	private int engineType;
	private int processLevelType;
	private int accessSecurityType;
	/**
	 * An int initSecurityLayer and a boolean securityLayer sit side by side, and nothing here ties
	 * one to the other.
	 */
	private int initSecurityLayer;
	private boolean securityLayer;
	private String processGroupId = "";
	private String processGroupName = "";
	private String processAccessPerm = "";
	private String processAdministrator = "";
	private String defaultInstanceTitle = "";
	private String taskOpenType = "";
	private String trackDiagramType = "";
	private String mailNotifyTemplate = "";
	private String shortMessageNotifyTemplate = "";
	private String notifyConfig = "";
	/**
	 * Stored as given; this class never computes or checks the digest.
	 */
	private String messageDigest = "";
	/**
	 * Kept as one opaque string, with no parsing done here.
	 */
	private String extendProperty = "";
	private String iconFontCode = "";
	private String iconFontColor = "";
	private String leanStandard = "";
	/**
	 * IOBD, IOR, IOS and IOC are kept as plain strings with no logic attached.
	 */
	private String IOBD = "";
	private String IOR = "";
	private String IOS = "";
	private String IOC = "";
	/**
	 * Two related strings kept as raw text; nothing here splits or applies them.
	 */
	private String cancelProcessExclusiveActivities = "";
	private String cancelProcessExclusiveRule = "";
	/**
	 * Text fields read alongside the tpl flag; none of them is checked against it here.
	 */
	private String tplSource = "";
	private String tplUpdateLog = "";
	private String tplLockedInfo = "";
	/**
	 * Stored both as an int and, in timeDurationText, as text; each setter changes only its own
	 * field.
	 */
	private int timeDuration;
	private String timeDurationText = "";
	/**
	 * Same int-plus-text pairing as timeDuration, used for the warning duration.
	 */
	private int wariningTimeDuration;
	private String wariningTimeDurationText = "";
	private boolean cancelProcess;
	private boolean cancelTask;
	private boolean closed;
	private boolean dataShare;
	private boolean draftRemove;
	/**
	 * The only boolean that starts true; all the others start false.
	 */
	private boolean executable = true;
	private boolean ignoreMapRoleSelect;
	private boolean mapRoleSelectAtStart;
	private boolean matrixDistributed;
	private boolean mobileStart;
	private boolean quickStart;
	private boolean resetLostHistory;
	private boolean tpl;
	private boolean trackForm;
	private boolean transferPriority;
	private boolean worklistPopMini;
	/**
	 * Audit pairs of user and time: the strings default to empty and the times to null, and no
	 * setter stamps a time automatically.
	 */
	private String createUser = "";
	private Timestamp createTime;
	private String updateUser = "";
	private Timestamp updateTime;
	private String releaseUser = "";
	private Timestamp releaseTime;
	/**
	 * Starts as ProcessType.None rather than null.
	 */
	private ProcessType processType = ProcessType.None;
	/**
	 * Keyed by activity id through addTask; getTaskList and getUserTaskList read its values.
	 */
	private Map<String,ActivityModel> tasks = new HashMap<String,ActivityModel>();
	/**
	 * Keyed by event id; getStartEvents and getEndEvents filter its values by type.
	 */
	private Map<String,EventModel> events = new HashMap<String,EventModel>();
	private Map<String,GatewayModel> gateways = new HashMap<String,GatewayModel>();
	private Map<String,SequenceFlowModel> sequenceFlows = new HashMap<String,SequenceFlowModel>();
	private Map<String,ArtifactModel> groups = new HashMap<String,ArtifactModel>();
	/**
	 * Keyed by variable name through addProcessVar, not by an id.
	 */
	private Map<String,ProcessVarModel> processVars = new HashMap<String,ProcessVarModel>();
	private Map<String,MessageModel> messages = new HashMap<String,MessageModel>();
	private Map<String,SignalModel> signals = new HashMap<String,SignalModel>();
	private Map<String,ProcessDocumentModel> documentationModels = new HashMap<String,ProcessDocumentModel>();
	/**
	 * Unlike the other maps, this one is tolerated as null by its accessors below.
	 */
	private Map<String,ListenerModel> executionListeners = new HashMap<String,ListenerModel>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	public String getVersionId() {
		return versionId;
	}

	public void setVersionId(String versionId) {
		this.versionId = versionId;
	}

	public int getVersionNo() {
		return versionNo;
	}

	public void setVersionNo(int versionNo) {
		this.versionNo = versionNo;
	}

	public int getVersionStatus() {
		return versionStatus;
	}

	public void setVersionStatus(int versionStatus) {
		this.versionStatus = versionStatus;
	}

	public int getHistoryMaxVersion() {
		return historyMaxVersion;
	}

	public void setHistoryMaxVersion(int historyMaxVersion) {
		this.historyMaxVersion = historyMaxVersion;
	}

	public int getEngineType() {
		return engineType;
	}

	public void setEngineType(int engineType) {
		this.engineType = engineType;
	}

	public int getProcessLevelType() {
		return processLevelType;
	}

	public void setProcessLevelType(int processLevelType) {
		this.processLevelType = processLevelType;
	}

	public int getAccessSecurityType() {
		return accessSecurityType;
	}

	public void setAccessSecurityType(int accessSecurityType) {
		this.accessSecurityType = accessSecurityType;
	}

	public int getInitSecurityLayer() {
		return initSecurityLayer;
	}

	public void setInitSecurityLayer(int initSecurityLayer) {
		this.initSecurityLayer = initSecurityLayer;
	}

	public boolean isSecurityLayer() {
		return securityLayer;
	}

	public void setSecurityLayer(boolean securityLayer) {
		this.securityLayer = securityLayer;
	}

	public String getProcessGroupId() {
		return processGroupId;
	}

	public void setProcessGroupId(String processGroupId) {
		this.processGroupId = processGroupId;
	}

	public String getProcessGroupName() {
		return processGroupName;
	}

	public void setProcessGroupName(String processGroupName) {
		this.processGroupName = processGroupName;
	}

	public String getProcessAccessPerm() {
		return processAccessPerm;
	}

	public void setProcessAccessPerm(String processAccessPerm) {
		this.processAccessPerm = processAccessPerm;
	}

	public String getProcessAdministrator() {
		return processAdministrator;
	}

	public void setProcessAdministrator(String processAdministrator) {
		this.processAdministrator = processAdministrator;
	}

	public String getDefaultInstanceTitle() {
		return defaultInstanceTitle;
	}

	public void setDefaultInstanceTitle(String defaultInstanceTitle) {
		this.defaultInstanceTitle = defaultInstanceTitle;
	}

	public String getTaskOpenType() {
		return taskOpenType;
	}

	public void setTaskOpenType(String taskOpenType) {
		this.taskOpenType = taskOpenType;
	}

	public String getTrackDiagramType() {
		return trackDiagramType;
	}

	public void setTrackDiagramType(String trackDiagramType) {
		this.trackDiagramType = trackDiagramType;
	}

	public String getMailNotifyTemplate() {
		return mailNotifyTemplate;
	}

	public void setMailNotifyTemplate(String mailNotifyTemplate) {
		this.mailNotifyTemplate = mailNotifyTemplate;
	}

	public String getShortMessageNotifyTemplate() {
		return shortMessageNotifyTemplate;
	}

	public void setShortMessageNotifyTemplate(String shortMessageNotifyTemplate) {
		this.shortMessageNotifyTemplate = shortMessageNotifyTemplate;
	}

	public String getNotifyConfig() {
		return notifyConfig;
	}

	public void setNotifyConfig(String notifyConfig) {
		this.notifyConfig = notifyConfig;
	}

	public String getMessageDigest() {
		return messageDigest;
	}

	public void setMessageDigest(String messageDigest) {
		this.messageDigest = messageDigest;
	}

	public String getExtendProperty() {
		return extendProperty;
	}

	public void setExtendProperty(String extendProperty) {
		this.extendProperty = extendProperty;
	}

	public String getIconFontCode() {
		return iconFontCode;
	}

	public void setIconFontCode(String iconFontCode) {
		this.iconFontCode = iconFontCode;
	}

	public String getIconFontColor() {
		return iconFontColor;
	}

	public void setIconFontColor(String iconFontColor) {
		this.iconFontColor = iconFontColor;
	}

	public String getLeanStandard() {
		return leanStandard;
	}

	public void setLeanStandard(String leanStandard) {
		this.leanStandard = leanStandard;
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

	public String getCancelProcessExclusiveActivities() {
		return cancelProcessExclusiveActivities;
	}

	public void setCancelProcessExclusiveActivities(String cancelProcessExclusiveActivities) {
		this.cancelProcessExclusiveActivities = cancelProcessExclusiveActivities;
	}

	public String getCancelProcessExclusiveRule() {
		return cancelProcessExclusiveRule;
	}

	public void setCancelProcessExclusiveRule(String cancelProcessExclusiveRule) {
		this.cancelProcessExclusiveRule = cancelProcessExclusiveRule;
	}

	public String getTplSource() {
		return tplSource;
	}

	public void setTplSource(String tplSource) {
		this.tplSource = tplSource;
	}

	public String getTplUpdateLog() {
		return tplUpdateLog;
	}

	public void setTplUpdateLog(String tplUpdateLog) {
		this.tplUpdateLog = tplUpdateLog;
	}

	public String getTplLockedInfo() {
		return tplLockedInfo;
	}

	public void setTplLockedInfo(String tplLockedInfo) {
		this.tplLockedInfo = tplLockedInfo;
	}

	public int getTimeDuration() {
		return timeDuration;
	}

	public void setTimeDuration(int timeDuration) {
		this.timeDuration = timeDuration;
	}

	public String getTimeDurationText() {
		return timeDurationText;
	}

	public void setTimeDurationText(String timeDurationText) {
		this.timeDurationText = timeDurationText;
	}

	public int getWariningTimeDuration() {
		return wariningTimeDuration;
	}

	public void setWariningTimeDuration(int wariningTimeDuration) {
		this.wariningTimeDuration = wariningTimeDuration;
	}

	public String getWariningTimeDurationText() {
		return wariningTimeDurationText;
	}

	public void setWariningTimeDurationText(String wariningTimeDurationText) {
		this.wariningTimeDurationText = wariningTimeDurationText;
	}

	public boolean isCancelProcess() {
		return cancelProcess;
	}

	public void setCancelProcess(boolean cancelProcess) {
		this.cancelProcess = cancelProcess;
	}

	public boolean isCancelTask() {
		return cancelTask;
	}

	public void setCancelTask(boolean cancelTask) {
		this.cancelTask = cancelTask;
	}

	public boolean isClosed() {
		return closed;
	}

	public void setClosed(boolean closed) {
		this.closed = closed;
	}

	public boolean isDataShare() {
		return dataShare;
	}

	public void setDataShare(boolean dataShare) {
		this.dataShare = dataShare;
	}

	public boolean isDraftRemove() {
		return draftRemove;
	}

	public void setDraftRemove(boolean draftRemove) {
		this.draftRemove = draftRemove;
	}

	public boolean isExecutable() {
		return executable;
	}

	public void setExecutable(boolean executable) {
		this.executable = executable;
	}

	public boolean isIgnoreMapRoleSelect() {
		return ignoreMapRoleSelect;
	}

	public void setIgnoreMapRoleSelect(boolean ignoreMapRoleSelect) {
		this.ignoreMapRoleSelect = ignoreMapRoleSelect;
	}

	public boolean isMapRoleSelectAtStart() {
		return mapRoleSelectAtStart;
	}

	public void setMapRoleSelectAtStart(boolean mapRoleSelectAtStart) {
		this.mapRoleSelectAtStart = mapRoleSelectAtStart;
	}

	public boolean isMatrixDistributed() {
		return matrixDistributed;
	}

	public void setMatrixDistributed(boolean matrixDistributed) {
		this.matrixDistributed = matrixDistributed;
	}

	public boolean isMobileStart() {
		return mobileStart;
	}

	public void setMobileStart(boolean mobileStart) {
		this.mobileStart = mobileStart;
	}

	public boolean isQuickStart() {
		return quickStart;
	}

	public void setQuickStart(boolean quickStart) {
		this.quickStart = quickStart;
	}

	public boolean isResetLostHistory() {
		return resetLostHistory;
	}

	public void setResetLostHistory(boolean resetLostHistory) {
		this.resetLostHistory = resetLostHistory;
	}

	public boolean isTpl() {
		return tpl;
	}

	public void setTpl(boolean tpl) {
		this.tpl = tpl;
	}

	public boolean isTrackForm() {
		return trackForm;
	}

	public void setTrackForm(boolean trackForm) {
		this.trackForm = trackForm;
	}

	public boolean isTransferPriority() {
		return transferPriority;
	}

	public void setTransferPriority(boolean transferPriority) {
		this.transferPriority = transferPriority;
	}

	public boolean isWorklistPopMini() {
		return worklistPopMini;
	}

	public void setWorklistPopMini(boolean worklistPopMini) {
		this.worklistPopMini = worklistPopMini;
	}

	public String getCreateUser() {
		return createUser;
	}

	public void setCreateUser(String createUser) {
		this.createUser = createUser;
	}

	public Timestamp getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Timestamp createTime) {
		this.createTime = createTime;
	}

	public String getUpdateUser() {
		return updateUser;
	}

	public void setUpdateUser(String updateUser) {
		this.updateUser = updateUser;
	}

	public Timestamp getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(Timestamp updateTime) {
		this.updateTime = updateTime;
	}

	public String getReleaseUser() {
		return releaseUser;
	}

	public void setReleaseUser(String releaseUser) {
		this.releaseUser = releaseUser;
	}

	public Timestamp getReleaseTime() {
		return releaseTime;
	}

	public void setReleaseTime(Timestamp releaseTime) {
		this.releaseTime = releaseTime;
	}

	public ProcessType getProcessType() {
		return processType;
	}

	public void setProcessType(ProcessType processType) {
		this.processType = processType;
	}

	/**
	 * Returns the live map, not a copy, so changes the caller makes alter this definition.
	 */
	public Map<String,ActivityModel> getTasks() {
		return tasks;
	}

	/**
	 * Stores the caller's map instance as it is; addTask then writes into that same instance.
	 */
	public void setTasks(Map<String,ActivityModel> tasks) {
		this.tasks = tasks;
	}

	public Map<String,EventModel> getEvents() {
		return events;
	}

	public void setEvents(Map<String,EventModel> events) {
		this.events = events;
	}

	public Map<String,GatewayModel> getGateways() {
		return gateways;
	}

	public void setGateways(Map<String,GatewayModel> gateways) {
		this.gateways = gateways;
	}

	public Map<String,SequenceFlowModel> getSequenceFlows() {
		return sequenceFlows;
	}

	public void setSequenceFlows(Map<String,SequenceFlowModel> sequenceFlows) {
		this.sequenceFlows = sequenceFlows;
	}

	public Map<String,ArtifactModel> getGroups() {
		return groups;
	}

	public void setGroups(Map<String,ArtifactModel> groups) {
		this.groups = groups;
	}

	public Map<String,ProcessVarModel> getProcessVars() {
		return processVars;
	}

	public void setProcessVars(Map<String,ProcessVarModel> processVars) {
		this.processVars = processVars;
	}

	public Map<String,MessageModel> getMessages() {
		return messages;
	}

	public void setMessages(Map<String,MessageModel> messages) {
		this.messages = messages;
	}

	public Map<String,SignalModel> getSignals() {
		return signals;
	}

	public void setSignals(Map<String,SignalModel> signals) {
		this.signals = signals;
	}

	public Map<String,ProcessDocumentModel> getDocumentationModels() {
		return documentationModels;
	}

	public void setDocumentationModels(Map<String,ProcessDocumentModel> documentationModels) {
		this.documentationModels = documentationModels;
	}

	public Map<String,ListenerModel> getExecutionListeners() {
		return executionListeners;
	}

	/**
	 * May be given null: getExecutionListener then returns null, and addExecutionListener makes a
	 * new map.
	 */
	public void setExecutionListeners(Map<String,ListenerModel> executionListeners) {
		this.executionListeners = executionListeners;
	}

	/**
	 * Kept fixed so that instances serialized by Java stay readable after compatible changes to
	 * the class.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Starts false; once it is true it can only go back to false through setManagedNoCheck.
	 */
	private boolean managed = false;

	/**
	 * true if the definition is managed by a deployment (changes to it are refused)
	 */
	public boolean isManaged() {
		return managed;
	}

	/**
	 * Sets the managed flag; a managed definition stays managed.
	 *
	 * @throws AWSForbiddenException if the definition is managed and managed is false
	 */
	public void setManaged(boolean managed) {
		// Only the change from true to false is refused; false to true, true to true and false to
		// false all pass. Example: on a managed definition setManaged(false) throws and the flag
		// stays true.
		if (this.managed && !managed) {
			throw new AWSForbiddenException("模型受管，操作被拒绝");
		}
		this.managed = managed;
	}

	/**
	 * Sets the managed flag without the check of setManaged, for a copy or an import.
	 */
	public void setManagedNoCheck(boolean managed) {
		this.managed = managed;
	}

	/** namespace of the item definitions that name a Java class (service task interfaces) */
	public static final String LANG_JAVA_NS = "http://www.java.com/javaTypes";

	/**
	 * Keys the task by its current id, so a task with the same id replaces the one stored before.
	 * A later id change leaves the task under its old key, and a null task throws
	 * NullPointerException.
	 */
	public void addTask(ActivityModel task) {
		tasks.put(task.getId(), task);
	}

	/**
	 * Same keying and replacement as addTask, applied to events.
	 */
	public void addEvent(EventModel event) {
		events.put(event.getId(), event);
	}

	/**
	 * Same keying and replacement as addTask, applied to gateways.
	 */
	public void addGateway(GatewayModel gateway) {
		gateways.put(gateway.getId(), gateway);
	}

	/**
	 * Keyed by variable name, so a second variable with the same name replaces the first.
	 */
	public void addProcessVar(ProcessVarModel processVar) {
		processVars.put(processVar.getVariableName(), processVar);
	}

	/**
	 * A second message with the same name replaces the first one.
	 */
	public void addMessageModel(MessageModel message) {
		messages.put(message.getName(), message);
	}

	/**
	 * A second signal with the same name replaces the first one.
	 */
	public void addSignalModel(SignalModel signal) {
		signals.put(signal.getName(), signal);
	}

	/**
	 * Returns null both when no listeners were ever registered and when none is set for this
	 * event.
	 */
	public ListenerModel getExecutionListener(String event) {
		return executionListeners == null ? null : executionListeners.get(event);
	}

	/** registers the listener class of a process event, replacing the one set before for that event */
	public void addExecutionListener(String event, ListenerModel listener) {
		// Recreates the map if setExecutionListeners(null) cleared it, so registering never fails
		// on a null map.
		if (executionListeners == null) {
			executionListeners = new HashMap<String, ListenerModel>();
		}
		executionListeners.put(event, listener);
	}

	/**
	 * The task, event or gateway with this id, or null.
	 */
	public ProcessNode findProcessNode(String id) {
		// A null id returns at once instead of probing the maps, which as HashMaps would accept
		// null as a key.
		if (id == null) {
			return null;
		}
		// Search order is tasks, then events, then gateways, so if the same id sits in two maps
		// the earlier map wins. Example: an id present in both tasks and gateways gives the task.
		ProcessNode node = tasks.get(id);
		if (node == null) {
			node = events.get(id);
		}
		if (node == null) {
			node = gateways.get(id);
		}
		return node;
	}

	/** the start events; a process without a start event gives an empty list */
	@JSONField(serialize = false)
	public List<StartEventModel> getStartEvents() {
		// Builds a fresh list on every call, so the caller may change it freely; its order follows
		// HashMap iteration and is not fixed.
		List<StartEventModel> list = new ArrayList<StartEventModel>();
		// The type test uses instanceof, so subclasses of StartEventModel are included too.
		for (EventModel e : events.values()) {
			if (e instanceof StartEventModel) {
				list.add((StartEventModel) e);
			}
		}
		return list;
	}

	/**
	 * Filters end events the same way getStartEvents filters start events, also in no fixed order,
	 * and gives an empty list when the process has none.
	 */
	@JSONField(serialize = false)
	public List<EndEventModel> getEndEvents() {
		List<EndEventModel> list = new ArrayList<EndEventModel>();
		for (EventModel e : events.values()) {
			if (e instanceof EndEventModel) {
				list.add((EndEventModel) e);
			}
		}
		return list;
	}

	/**
	 * Orders activities by no ascending, then by id, so activities that share a number still get a
	 * fixed order. Example: (no 2, id b), (no 1, id z), (no 2, id a) sort as z, a, b.
	 */
	private static final Comparator<ActivityModel> NO_ORDER = new Comparator<ActivityModel>() {
		public int compare(ActivityModel a, ActivityModel b) {
			// Compares with explicit tests instead of subtracting the numbers, which avoids int
			// overflow for values far apart; when the numbers tie, a null id throws
			// NullPointerException.
			return a.getNo() != b.getNo() ? (a.getNo() < b.getNo() ? -1 : 1) : a.getId().compareTo(b.getId());
		}
	};

	/** all activities, ordered by their number */
	@JSONField(serialize = false)
	public List<ActivityModel> getTaskList() {
		// Copies the values first so that sorting never touches the tasks map.
		List<ActivityModel> list = new ArrayList<ActivityModel>(tasks.values());
		Collections.sort(list, NO_ORDER);
		return list;
	}

	/** the user tasks, ordered by their number */
	@JSONField(serialize = false)
	public List<UserTaskModel> getUserTaskList() {
		// Filters the list that is already sorted, so user tasks keep the order of their numbers.
		List<UserTaskModel> list = new ArrayList<UserTaskModel>();
		for (ActivityModel a : getTaskList()) {
			// instanceof also keeps subclasses of UserTaskModel.
			if (a instanceof UserTaskModel) {
				list.add((UserTaskModel) a);
			}
		}
		return list;
	}

	/**
	 * Looks up name in the app's i18n resources when appId is set; with a null appId it returns
	 * the raw name.
	 */
	@JSONField(serialize = false)
	public String getNameI18N() {
		return getAppId() == null ? name : I18nRes.findValue(getAppId(), name);
	}

	/**
	 * Same lookup as getNameI18N, applied to processGroupName.
	 */
	@JSONField(serialize = false)
	public String getProcessGroupNameI18N() {
		return getAppId() == null ? processGroupName : I18nRes.findValue(getAppId(), processGroupName);
	}

	/**
	 * Prints the name followed by the id in brackets; a definition named Leave with id p1 prints
	 * Leave(p1), and an empty name prints (p1).
	 */
	@Override
	public String toString() {
		return name + "(" + getId() + ")";
	}
}
