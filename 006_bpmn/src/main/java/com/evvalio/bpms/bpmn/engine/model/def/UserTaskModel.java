/*
 * Holds every setting of one user task as plain fields, plus a JSON object of route settings that
 * several derived getters read. Scalar fields start at false, 0 or the empty string, the two
 * performer models start null and each list starts empty, so a new instance is usable before any
 * setter runs. The route helpers all go through routeTxt: setRouteType writes into it, while
 * getRouteClazzName, isHistoryRoute, getRefActivityDefId and getRoleIds read keys from it and fall
 * back when the object or the key is missing. Those derived getters are kept out of fastjson
 * output, so only routeTxt itself is written.
 */
package com.evvalio.bpms.bpmn.engine.model.def;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;
import com.evvalio.bpms.bpmn.engine.model.def.ext.ButtonModel;
import com.evvalio.bpms.bpmn.engine.model.def.ext.CommentModel;
import com.evvalio.bpms.bpmn.engine.model.def.ext.FormImpExpModel;
import com.evvalio.bpms.bpmn.engine.model.def.ext.FormSetModel;
import java.util.ArrayList;
import java.util.List;

/**
 * A user task: who performs it (route, performers, multi-instance), its forms, buttons, comments, notifications and limits.
 */
public class UserTaskModel extends ActivityModel {
	/**
	 * Free-form configuration strings such as this one are stored verbatim; nothing in this class
	 * parses or validates them.
	 */
	private String addressConfig = "";
	/**
	 * Boolean switches default to false, so a task built with the no-argument constructor has
	 * every optional behavior off until a setter turns it on.
	 */
	private boolean batchComplete;
	private boolean CCTask;
	private String ccTaskButtonLabel = "";
	private boolean claimTask;
	/**
	 * Integer settings such as this one default to 0 and accept any int; no range is checked here.
	 */
	private int commentPosition;
	private String commentsCycleCoverRule = "";
	private boolean commentsLib;
	private String commentsLibFilter = "";
	private String commentsStyle = "";
	private String completeButtonLabel = "";
	/**
	 * The only double field; it defaults to 0.0 and is stored as given, with no range check.
	 */
	private double completionCondition;
	private boolean delegateTask;
	private String delegateTaskButtonLabel = "";
	private String dwAppSchemaPolicy = "";
	private String dynamicBehaviorType = "";
	private boolean dynamicJump;
	private String dynamicJumpNums = "";
	private boolean dynamicTask;
	private String emailNotifyTemplate = "";
	private int emailNotifyType;
	private String formToKMSOption = "";
	private boolean ignoreTask;
	/**
	 * loopCardinality and sequential are plain ints. Nothing in this class ties them to each other
	 * or to completionCondition, or checks their values.
	 */
	private int loopCardinality;
	private String notifyConfig = "";
	private String notifyMessageTpl = "";
	private String operatingAuthorization = "";
	private int opinionOption;
	private boolean printForm;
	private String printConfig = "";
	private int printFormMaxTimes;
	private String rendering = "";
	private boolean addUser;
	private boolean removeUser;
	private String routeRef = "";
	private int sequential;
	private boolean shareOpinion;
	private boolean shortMessageNotify;
	private boolean supplyComment;
	private boolean supplyUnusualTransfer;
	/**
	 * timeDuration and timeDurationText are set independently, and setting one never updates the
	 * other. A caller that changes the number must also change the text if both are read.
	 */
	private int timeDuration;
	private String timeDurationText = "";
	private boolean traceOpinion;
	private String transferRestriction = "";
	private int transferRestrictionType;
	/**
	 * Same pairing for wariningTimeDuration and its text; the two are kept separately.
	 */
	private int wariningTimeDuration;
	private String wariningTimeDurationText = "";
	/**
	 * The id and name strings below are separate from the humanPerformer and potentialOwnerModel
	 * objects. Setting an id or a name does not touch the model objects, and setting a model does
	 * not fill the strings.
	 */
	private String performerOwner = "";
	private String potentialOwnerId = "";
	private String potentialOwnerName = "";
	private String humanPerformerId = "";
	private String humanPerformerName = "";
	/**
	 * Both performer models start null, unlike the string fields, so callers must check for null
	 * before reading them.
	 */
	private HumanPerformerModel humanPerformer;
	private PotentialOwnerModel potentialOwnerModel;
	/**
	 * Lists start empty and their getters hand out the live list, so adding to a returned list
	 * changes this task directly. A setter replaces the whole list and may replace it with null.
	 */
	private List<ButtonModel> buttons = new ArrayList<ButtonModel>();
	private List<CommentModel> commentModels = new ArrayList<CommentModel>();
	private List<FormSetModel> formSets = new ArrayList<FormSetModel>();
	private List<FormImpExpModel> formImpExps = new ArrayList<FormImpExpModel>();
	private List<MonitoringModel> monitorings = new ArrayList<MonitoringModel>();
	/**
	 * Source for all the route helpers below. It starts as an empty object, but setRouteTxt may
	 * store null, which is why each helper checks for null first.
	 */
	private JSONObject routeTxt = new JSONObject();

	public UserTaskModel() {
	}

	/**
	 * Sets only the id; this constructor attaches no process definition.
	 */
	public UserTaskModel(String id) {
		setId(id);
	}

	/** a new element with this id in the given process definition */
	public UserTaskModel(String id, ProcessDefinition processDefinition) {
		// The id is stored before the definition is attached; both setters are inherited.
		setId(id);
		setProcessDefinition(processDefinition);
	}

	public String getAddressConfig() {
		return addressConfig;
	}

	public void setAddressConfig(String addressConfig) {
		this.addressConfig = addressConfig;
	}

	public boolean isBatchComplete() {
		return batchComplete;
	}

	public void setBatchComplete(boolean batchComplete) {
		this.batchComplete = batchComplete;
	}

	public boolean isCCTask() {
		return CCTask;
	}

	public void setCCTask(boolean CCTask) {
		this.CCTask = CCTask;
	}

	public String getCcTaskButtonLabel() {
		return ccTaskButtonLabel;
	}

	public void setCcTaskButtonLabel(String ccTaskButtonLabel) {
		this.ccTaskButtonLabel = ccTaskButtonLabel;
	}

	public boolean isClaimTask() {
		return claimTask;
	}

	public void setClaimTask(boolean claimTask) {
		this.claimTask = claimTask;
	}

	public int getCommentPosition() {
		return commentPosition;
	}

	public void setCommentPosition(int commentPosition) {
		this.commentPosition = commentPosition;
	}

	public String getCommentsCycleCoverRule() {
		return commentsCycleCoverRule;
	}

	public void setCommentsCycleCoverRule(String commentsCycleCoverRule) {
		this.commentsCycleCoverRule = commentsCycleCoverRule;
	}

	public boolean isCommentsLib() {
		return commentsLib;
	}

	public void setCommentsLib(boolean commentsLib) {
		this.commentsLib = commentsLib;
	}

	public String getCommentsLibFilter() {
		return commentsLibFilter;
	}

	public void setCommentsLibFilter(String commentsLibFilter) {
		this.commentsLibFilter = commentsLibFilter;
	}

	public String getCommentsStyle() {
		return commentsStyle;
	}

	public void setCommentsStyle(String commentsStyle) {
		this.commentsStyle = commentsStyle;
	}

	public String getCompleteButtonLabel() {
		return completeButtonLabel;
	}

	public void setCompleteButtonLabel(String completeButtonLabel) {
		this.completeButtonLabel = completeButtonLabel;
	}

	public double getCompletionCondition() {
		return completionCondition;
	}

	public void setCompletionCondition(double completionCondition) {
		this.completionCondition = completionCondition;
	}

	public boolean isDelegateTask() {
		return delegateTask;
	}

	public void setDelegateTask(boolean delegateTask) {
		this.delegateTask = delegateTask;
	}

	public String getDelegateTaskButtonLabel() {
		return delegateTaskButtonLabel;
	}

	public void setDelegateTaskButtonLabel(String delegateTaskButtonLabel) {
		this.delegateTaskButtonLabel = delegateTaskButtonLabel;
	}

	public String getDwAppSchemaPolicy() {
		return dwAppSchemaPolicy;
	}

	public void setDwAppSchemaPolicy(String dwAppSchemaPolicy) {
		this.dwAppSchemaPolicy = dwAppSchemaPolicy;
	}

	public String getDynamicBehaviorType() {
		return dynamicBehaviorType;
	}

	public void setDynamicBehaviorType(String dynamicBehaviorType) {
		this.dynamicBehaviorType = dynamicBehaviorType;
	}

	public boolean isDynamicJump() {
		return dynamicJump;
	}

	public void setDynamicJump(boolean dynamicJump) {
		this.dynamicJump = dynamicJump;
	}

	public String getDynamicJumpNums() {
		return dynamicJumpNums;
	}

	public void setDynamicJumpNums(String dynamicJumpNums) {
		this.dynamicJumpNums = dynamicJumpNums;
	}

	public boolean isDynamicTask() {
		return dynamicTask;
	}

	public void setDynamicTask(boolean dynamicTask) {
		this.dynamicTask = dynamicTask;
	}

	public String getEmailNotifyTemplate() {
		return emailNotifyTemplate;
	}

	public void setEmailNotifyTemplate(String emailNotifyTemplate) {
		this.emailNotifyTemplate = emailNotifyTemplate;
	}

	public int getEmailNotifyType() {
		return emailNotifyType;
	}

	public void setEmailNotifyType(int emailNotifyType) {
		this.emailNotifyType = emailNotifyType;
	}

	public String getFormToKMSOption() {
		return formToKMSOption;
	}

	public void setFormToKMSOption(String formToKMSOption) {
		this.formToKMSOption = formToKMSOption;
	}

	public boolean isIgnoreTask() {
		return ignoreTask;
	}

	public void setIgnoreTask(boolean ignoreTask) {
		this.ignoreTask = ignoreTask;
	}

	public int getLoopCardinality() {
		return loopCardinality;
	}

	public void setLoopCardinality(int loopCardinality) {
		this.loopCardinality = loopCardinality;
	}

	public String getNotifyConfig() {
		return notifyConfig;
	}

	public void setNotifyConfig(String notifyConfig) {
		this.notifyConfig = notifyConfig;
	}

	public String getNotifyMessageTpl() {
		return notifyMessageTpl;
	}

	public void setNotifyMessageTpl(String notifyMessageTpl) {
		this.notifyMessageTpl = notifyMessageTpl;
	}

	public String getOperatingAuthorization() {
		return operatingAuthorization;
	}

	public void setOperatingAuthorization(String operatingAuthorization) {
		this.operatingAuthorization = operatingAuthorization;
	}

	public int getOpinionOption() {
		return opinionOption;
	}

	public void setOpinionOption(int opinionOption) {
		this.opinionOption = opinionOption;
	}

	public boolean isPrintForm() {
		return printForm;
	}

	public void setPrintForm(boolean printForm) {
		this.printForm = printForm;
	}

	public String getPrintConfig() {
		return printConfig;
	}

	public void setPrintConfig(String printConfig) {
		this.printConfig = printConfig;
	}

	public int getPrintFormMaxTimes() {
		return printFormMaxTimes;
	}

	public void setPrintFormMaxTimes(int printFormMaxTimes) {
		this.printFormMaxTimes = printFormMaxTimes;
	}

	public String getRendering() {
		return rendering;
	}

	public void setRendering(String rendering) {
		this.rendering = rendering;
	}

	public boolean isAddUser() {
		return addUser;
	}

	public void setAddUser(boolean addUser) {
		this.addUser = addUser;
	}

	public boolean isRemoveUser() {
		return removeUser;
	}

	public void setRemoveUser(boolean removeUser) {
		this.removeUser = removeUser;
	}

	public String getRouteRef() {
		return routeRef;
	}

	public void setRouteRef(String routeRef) {
		this.routeRef = routeRef;
	}

	public int getSequential() {
		return sequential;
	}

	public void setSequential(int sequential) {
		this.sequential = sequential;
	}

	public boolean isShareOpinion() {
		return shareOpinion;
	}

	public void setShareOpinion(boolean shareOpinion) {
		this.shareOpinion = shareOpinion;
	}

	public boolean isShortMessageNotify() {
		return shortMessageNotify;
	}

	public void setShortMessageNotify(boolean shortMessageNotify) {
		this.shortMessageNotify = shortMessageNotify;
	}

	public boolean isSupplyComment() {
		return supplyComment;
	}

	public void setSupplyComment(boolean supplyComment) {
		this.supplyComment = supplyComment;
	}

	public boolean isSupplyUnusualTransfer() {
		return supplyUnusualTransfer;
	}

	public void setSupplyUnusualTransfer(boolean supplyUnusualTransfer) {
		this.supplyUnusualTransfer = supplyUnusualTransfer;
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

	public boolean isTraceOpinion() {
		return traceOpinion;
	}

	public void setTraceOpinion(boolean traceOpinion) {
		this.traceOpinion = traceOpinion;
	}

	public String getTransferRestriction() {
		return transferRestriction;
	}

	public void setTransferRestriction(String transferRestriction) {
		this.transferRestriction = transferRestriction;
	}

	public int getTransferRestrictionType() {
		return transferRestrictionType;
	}

	public void setTransferRestrictionType(int transferRestrictionType) {
		this.transferRestrictionType = transferRestrictionType;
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

	public String getPerformerOwner() {
		return performerOwner;
	}

	public void setPerformerOwner(String performerOwner) {
		this.performerOwner = performerOwner;
	}

	public String getPotentialOwnerId() {
		return potentialOwnerId;
	}

	public void setPotentialOwnerId(String potentialOwnerId) {
		this.potentialOwnerId = potentialOwnerId;
	}

	public String getPotentialOwnerName() {
		return potentialOwnerName;
	}

	public void setPotentialOwnerName(String potentialOwnerName) {
		this.potentialOwnerName = potentialOwnerName;
	}

	public String getHumanPerformerId() {
		return humanPerformerId;
	}

	public void setHumanPerformerId(String humanPerformerId) {
		this.humanPerformerId = humanPerformerId;
	}

	public String getHumanPerformerName() {
		return humanPerformerName;
	}

	public void setHumanPerformerName(String humanPerformerName) {
		this.humanPerformerName = humanPerformerName;
	}

	/**
	 * Null until setHumanPerformer is called; humanPerformerId and humanPerformerName are not
	 * derived from it.
	 */
	public HumanPerformerModel getHumanPerformer() {
		return humanPerformer;
	}

	public void setHumanPerformer(HumanPerformerModel humanPerformer) {
		this.humanPerformer = humanPerformer;
	}

	/**
	 * Null until set; potentialOwnerId and potentialOwnerName are separate fields and are not
	 * filled from it.
	 */
	public PotentialOwnerModel getPotentialOwnerModel() {
		return potentialOwnerModel;
	}

	public void setPotentialOwnerModel(PotentialOwnerModel potentialOwnerModel) {
		this.potentialOwnerModel = potentialOwnerModel;
	}

	/**
	 * Returns the list itself, not a copy, so changes made through it are kept in this task.
	 */
	public List<ButtonModel> getButtons() {
		return buttons;
	}

	/**
	 * Stores the passed list as it is, so later changes the caller makes to that list show up here
	 * too.
	 */
	public void setButtons(List<ButtonModel> buttons) {
		this.buttons = buttons;
	}

	public List<CommentModel> getCommentModels() {
		return commentModels;
	}

	public void setCommentModels(List<CommentModel> commentModels) {
		this.commentModels = commentModels;
	}

	public List<FormSetModel> getFormSets() {
		return formSets;
	}

	public void setFormSets(List<FormSetModel> formSets) {
		this.formSets = formSets;
	}

	public List<FormImpExpModel> getFormImpExps() {
		return formImpExps;
	}

	public void setFormImpExps(List<FormImpExpModel> formImpExps) {
		this.formImpExps = formImpExps;
	}

	public List<MonitoringModel> getMonitorings() {
		return monitorings;
	}

	public void setMonitorings(List<MonitoringModel> monitorings) {
		this.monitorings = monitorings;
	}

	/**
	 * Returns the stored object itself, unlike getRouteJSONObject, so changes made to the result
	 * alter the route settings.
	 */
	public JSONObject getRouteTxt() {
		return routeTxt;
	}

	/**
	 * Stores the object as given. Passing null is allowed: the helpers then fall back to their
	 * empty results, and setRouteType starts a new object.
	 */
	public void setRouteTxt(JSONObject routeTxt) {
		this.routeTxt = routeTxt;
	}

	/** the route (performer selection) settings; a copy, so a caller may add its own keys */
	@JSONField(serialize = false)
	public JSONObject getRouteJSONObject() {
		// The copy is shallow, a new top-level map over the same values. Adding or removing a key
		// on the result leaves routeTxt untouched, but a nested JSON object inside is still
		// shared. A null routeTxt yields a new empty object.
		return routeTxt == null ? new JSONObject() : new JSONObject(new java.util.HashMap<String, Object>(routeTxt));
	}

	/** the route settings as JSON text */
	@JSONField(serialize = false)
	public String getRouteText() {
		// Serializes the current route settings on every call; a null routeTxt gives the literal
		// {}, the same text an empty object produces.
		return routeTxt == null ? "{}" : routeTxt.toJSONString();
	}

	/** class name of the performer rule (routeType of the route settings) */
	@JSONField(serialize = false)
	public String getRouteClazzName() {
		// A missing routeType key and a null routeTxt both give the empty string rather than null,
		// so callers can test the result with isEmpty.
		return routeTxt == null || routeTxt.getString("routeType") == null ? "" : routeTxt.getString("routeType");
	}

	public void setRouteType(String routeType) {
		// Creates the object on first use, so this setter works even after setRouteTxt(null).
		if (routeTxt == null) {
			routeTxt = new JSONObject();
		}
		// Overwrites any earlier routeType. For example, setRouteType("a.B") makes
		// getRouteClazzName() return a.B, and setRouteType(null) makes it return the empty string
		// again.
		routeTxt.put("routeType", routeType);
	}

	/** whether the performers of an earlier run of this task are proposed again */
	@JSONField(serialize = false)
	public boolean isHistoryRoute() {
		// A missing key, or a null routeTxt, reads as false.
		return routeTxt != null && routeTxt.getBooleanValue("isHistoryRoute");
	}

	/** the task whose performers this task's route refers to (refActivityDefId of the route settings) */
	@JSONField(serialize = false)
	public String getRefActivityDefId() {
		// Unlike the other helpers, this returns null rather than the empty string when routeTxt
		// or the key is missing.
		return routeTxt == null ? null : routeTxt.getString("refActivityDefId");
	}

	/** role ids the route settings limit the participants to, separated by spaces */
	@JSONField(serialize = false)
	public String getRoleIds() {
		if (routeTxt == null) {
			return "";
		}
		// Keys are read in the fixed order roleId, roleId1, roleId2, and each value is trimmed.
		// Blank or missing values are skipped, so no stray spaces appear.
		StringBuilder ids = new StringBuilder();
		for (String key : new String[] { "roleId", "roleId1", "roleId2" }) {
			String v = routeTxt.getString(key);
			if (v != null && v.trim().length() > 0) {
				// A space is added only before the second and later ids. For example, roleId "A",
				// roleId1 "  " and roleId2 " B " give "A B"; three blank values give the empty
				// string.
				ids.append(ids.length() > 0 ? " " : "").append(v.trim());
			}
		}
		return ids.toString();
	}
}
