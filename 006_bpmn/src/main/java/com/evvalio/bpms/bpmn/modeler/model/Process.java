/*
 * Gathers the contents of one process: one list per kind of flow element, plus flags, an app id, a
 * lane set, a page JSON object and extension data. Most list setters do not replace their list;
 * they feed each given element to the matching add method, which appends it only if no equal
 * element is already present, so a set call merges into the current contents. setSequenceFlows and
 * setDocumentations replace their list outright instead. getTask and getGateway look elements up
 * by id in their lists.
 */
package com.evvalio.bpms.bpmn.modeler.model;

import com.evvalio.bpms.bpmn.engine.model.def.ProcessType;
import com.evvalio.bpms.bpmn.modeler.model.artifact.Group;
import com.evvalio.bpms.bpmn.modeler.model.artifact.TextAnnotation;
import com.evvalio.bpms.bpmn.modeler.model.extension.aws.ProcessExtensionModel;
import com.evvalio.bpms.bpmn.modeler.model.extension.diagram.NodeExtension;
import com.evvalio.bpms.bpmn.modeler.model.linker.SequenceFlow;
import com.evvalio.bpms.bpmn.modeler.model.node.CallActivity;
import com.evvalio.bpms.bpmn.modeler.model.node.SubProcess;
import com.evvalio.bpms.bpmn.modeler.model.node.event.imp.BoundaryEvent;
import com.evvalio.bpms.bpmn.modeler.model.node.event.imp.EndEvent;
import com.evvalio.bpms.bpmn.modeler.model.node.event.imp.IntermediateCatchEvent;
import com.evvalio.bpms.bpmn.modeler.model.node.event.imp.IntermediateThrowEvent;
import com.evvalio.bpms.bpmn.modeler.model.node.event.imp.StartEvent;
import com.evvalio.bpms.bpmn.modeler.model.node.gateway.Gateway;
import com.evvalio.bpms.bpmn.modeler.model.node.task.Task;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Process extends BaseElement {

	/**
	 * Defaults: not closed, ProcessType.None and executable, so a freshly built process reads as
	 * an open, executable process of no particular type.
	 */
	private Boolean isClosed = false;
	private ProcessType processType = ProcessType.None;
	private Boolean isExecutable = true;
	private String appId = "";
	/**
	 * Null until setLaneSet is called, unlike the lists, which always start empty.
	 */
	private LaneSet laneSet;
	/**
	 * Starts as an empty JSONObject, so getPage never returns null unless setPage is given null.
	 */
	private JSONObject page = new JSONObject();
	private List<SequenceFlow> sequenceFlows = new ArrayList<SequenceFlow>();
	private List<Task> tasks = new ArrayList<Task>();
	private List<StartEvent> startEvents = new ArrayList<StartEvent>();
	private List<EndEvent> endEvents = new ArrayList<EndEvent>();
	private List<IntermediateThrowEvent> intermediateThrowEvents = new ArrayList<IntermediateThrowEvent>();
	private List<IntermediateCatchEvent> intermediateCatchEvents = new ArrayList<IntermediateCatchEvent>();
	private List<Gateway> gateways = new ArrayList<Gateway>();
	private List<CallActivity> callActivitys = new ArrayList<CallActivity>();
	private List<SubProcess> subProcesses = new ArrayList<SubProcess>();
	private List<TextAnnotation> textAnnotations = new ArrayList<TextAnnotation>();
	private List<BoundaryEvent> boundaryEvents = new ArrayList<BoundaryEvent>();
	private List<Group> gropus = new ArrayList<Group>();
	/**
	 * No default, so getNodeExpand returns null until set.
	 */
	private NodeExtension nodeExpand;
	/**
	 * Created eagerly so callers can read and fill it without a null check.
	 */
	private ProcessExtensionModel processExtensionModel = new ProcessExtensionModel();
	private List<Documentation> documentations = new ArrayList<Documentation>();
	
	
	

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public List<Documentation> getDocumentations() {
		return documentations;
	}

	public void setDocumentations(List<Documentation> documentations) {
		this.documentations = documentations;
	}

	public Boolean getIsClosed() {
		return isClosed;
	}

	public void setIsClosed(Boolean isClosed) {
		this.isClosed = isClosed;
	}

	public ProcessType getProcessType() {
		return processType;
	}

	public void setProcessType(ProcessType processType) {
		this.processType = processType;
	}

	public Boolean getIsExecutable() {
		return isExecutable;
	}

	public void setIsExecutable(Boolean isExecutable) {
		this.isExecutable = isExecutable;
	}

	public ProcessExtensionModel getProcessExtensionModel() {
		return processExtensionModel;
	}

	public void setProcessExtensionModel(ProcessExtensionModel processExtensionModel) {
		this.processExtensionModel = processExtensionModel;
	}

	/**
	 * Returns the live list; adding through it bypasses the duplicate check in
	 * addIntermediateThrowEvent.
	 */
	public List<IntermediateThrowEvent> getIntermediateThrowEvents() {
		return intermediateThrowEvents;
	}

	/**
	 * Merges rather than replaces: with [a] held, passing [a, b] leaves [a, b], not [a, a, b]. A
	 * null argument throws NullPointerException from the for-each loop.
	 */
	public void setIntermediateThrowEvents(List<IntermediateThrowEvent> intermediateThrowEvents) {
		for (IntermediateThrowEvent intermediateThrowEvent : intermediateThrowEvents) {
			addIntermediateThrowEvent(intermediateThrowEvent);
		}
	}

	/**
	 * Duplicates are detected with contains, that is, by the element's equals, and each call scans
	 * the whole list.
	 */
	public void addIntermediateThrowEvent(IntermediateThrowEvent intermediateThrowEvent) {
		if (!intermediateThrowEvents.contains(intermediateThrowEvent)) {
			intermediateThrowEvents.add(intermediateThrowEvent);
		}
	}

	public List<IntermediateCatchEvent> getIntermediateCatchEvents() {
		return intermediateCatchEvents;
	}

	public void setIntermediateCatchEvents(List<IntermediateCatchEvent> intermediateCatchEvents) {
		for (IntermediateCatchEvent intermediateCatchEvent : intermediateCatchEvents) {
			addIntermediateCatchEvent(intermediateCatchEvent);
		}
	}

	public void addIntermediateCatchEvent(IntermediateCatchEvent intermediateCatchEvent) {
		if (!intermediateCatchEvents.contains(intermediateCatchEvent)) {
			intermediateCatchEvents.add(intermediateCatchEvent);
		}
	}

	public List<BoundaryEvent> getBoundaryEvents() {
		return boundaryEvents;
	}

	public void setBoundaryEvents(List<BoundaryEvent> boundaryEvents) {
		for (BoundaryEvent boundaryEvent : boundaryEvents) {
			addBoundaryEvent(boundaryEvent);
		}
	}

	public void addBoundaryEvent(BoundaryEvent boundaryEvent) {
		if (!boundaryEvents.contains(boundaryEvent)) {
			boundaryEvents.add(boundaryEvent);
		}
	}

	/**
	 * Live list: anything added here directly skips the contains check that addTask and setTasks
	 * apply.
	 */
	public List<Task> getTasks() {
		return tasks;
	}

	/**
	 * Linear scan returning the first task whose id equals the argument, or null if none does;
	 * since the argument is passed to equals, a null id matches nothing.
	 */
	public Task getTask(String id) {
		for (Task task : tasks) {
			if (task.getId().equals(id)) {
				return task;
			}
		}
		return null;
	}

	/**
	 * Does the same contains check as addTask inline, so earlier tasks stay and only new ones are
	 * appended.
	 */
	public void setTasks(List<Task> tasks) {
		for (Task task : tasks) {
			if(!this.tasks.contains(task)){
				this.tasks.add(task);
			}
		}
	}

	public void addTask(Task task) {
		if (!tasks.contains(task)) {
			tasks.add(task);
		}
	}

	public JSONObject getPage() {
		return page;
	}

	public void setPage(JSONObject page) {
		this.page = page;
	}

	public NodeExtension getNodeExpand() {
		return nodeExpand;
	}

	public void setNodeExpand(NodeExtension nodeExpand) {
		this.nodeExpand = nodeExpand;
	}

	public List<SequenceFlow> getSequenceFlows() {
		return sequenceFlows;
	}

	/**
	 * Unlike the event and node setters, this replaces the list with the caller's own, with no
	 * duplicate filtering, so later changes to that list show here.
	 */
	public void setSequenceFlows(List<SequenceFlow> sequenceFlows) {
		this.sequenceFlows = sequenceFlows;
	}

	public List<StartEvent> getStartEvents() {
		return startEvents;
	}

	/**
	 * Merges each start event through addStartEvents, keeping those already present.
	 */
	public void setStartEvents(List<StartEvent> startEvents) {
		for (StartEvent startEvent : startEvents) {
			addStartEvents(startEvent);
		}
	}

	public void addStartEvents(StartEvent startEvent) {
		if (!startEvents.contains(startEvent)) {
			startEvents.add(startEvent);
		}
	}

	public List<EndEvent> getEndEvents() {
		return endEvents;
	}

	public void setEndEvents(List<EndEvent> endEvents) {
		for (EndEvent endEvent : endEvents) {
			addEndEvent(endEvent);
		}
	}

	public void addEndEvent(EndEvent endEvent) {
		if (!endEvents.contains(endEvent)) {
			endEvents.add(endEvent);
		}
	}

	public List<Gateway> getGateways() {
		return gateways;
	}

	/**
	 * Same lookup as getTask: first gateway with an equal id, otherwise null.
	 */
	public Gateway getGateway(String id) {
		for (Gateway gateway : gateways) {
			if (gateway.getId().equals(id)) {
				return gateway;
			}
		}
		return null;
	}

	/**
	 * Appends only gateways not already contained, matching addGateway.
	 */
	public void setGateways(List<Gateway> gateways) {
		for (Gateway gateway : gateways) {
			if(!this.gateways.contains(gateway)){
				this.gateways.add(gateway);
			}
		}
	}

	public void addGateway(Gateway gateway) {
		if (!gateways.contains(gateway)) {
			gateways.add(gateway);
		}
	}

	public List<CallActivity> getCallActivitys() {
		return callActivitys;
	}

	/**
	 * Merges call activities one by one through addCallActivity.
	 */
	public void setCallActivitys(List<CallActivity> callActivitys) {
		for (CallActivity callActivity : callActivitys) {
			addCallActivity(callActivity);
		}
	}

	public void addCallActivity(CallActivity callActivity) {
		if (!callActivitys.contains(callActivity)) {
			callActivitys.add(callActivity);
		}
	}

	public List<SubProcess> getSubProcesses() {
		return subProcesses;
	}

	/**
	 * Merges subprocesses through addSubProcess, skipping ones already held.
	 */
	public void setSubProcesses(List<SubProcess> subProcesses) {
		for (SubProcess subProcess : subProcesses) {
			addSubProcess(subProcess);
		}
	}

	public void addSubProcess(SubProcess subProcess) {
		if (!subProcesses.contains(subProcess)) {
			subProcesses.add(subProcess);
		}
	}

	public List<TextAnnotation> getTextAnnotations() {
		return textAnnotations;
	}

	/**
	 * Merges annotations through addTextAnnotation, skipping ones already held.
	 */
	public void setTextAnnotations(List<TextAnnotation> textAnnotations) {
		for (TextAnnotation textAnnotation : textAnnotations) {
			addTextAnnotation(textAnnotation);
		}
	}

	public void addTextAnnotation(TextAnnotation textAnnotation) {
		if (!textAnnotations.contains(textAnnotation)) {
			textAnnotations.add(textAnnotation);
		}
	}

	public void setLaneSet(LaneSet laneSet) {
		this.laneSet = laneSet;
	}

	public LaneSet getLaneSet() {
		return laneSet;
	}

	public List<Group> getGropus() {
		return gropus;
	}

	/**
	 * Merges each group through addGropu, so repeated groups are dropped and existing ones kept.
	 */
	public void setGropus(List<Group> gropus) {
		for (Group group : gropus) {
			addGropu(group);
		}
	}

	public void addGropu(Group group) {
		if (!gropus.contains(group)) {
			gropus.add(group);
		}
	}
	
}
