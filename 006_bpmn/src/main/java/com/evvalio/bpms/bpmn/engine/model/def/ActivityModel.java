/*
 * Holds the settings shared by all activities of a process definition: a compensation flag, the
 * IOBD, IOR, IOS and IOC strings, an extension property, a custom unique id, listener classes
 * keyed by event name, and notify policies. The strings start as "", and the collections start
 * empty.
 */
package com.evvalio.bpms.bpmn.engine.model.def;

import com.evvalio.bpms.bpmn.engine.model.def.ext.ListenerModel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An activity (task, sub process, call activity) of a process definition.
 */
public abstract class ActivityModel extends ProcessNode implements Comparable<ActivityModel> {
	private boolean isForCompensation;
	private String IOBD = "";
	private String IOR = "";
	private String IOS = "";
	private String IOC = "";
	private String extendProperty = "";
	private String customUniqueId = "";
	/**
	 * Starts empty, but setExecutionListeners may store null; getExecutionListener and
	 * addExecutionListener both handle that case.
	 */
	private Map<String,ListenerModel> executionListeners = new HashMap<String,ListenerModel>();
	private List<NotifyPolicyModel> notifyPolicys = new ArrayList<NotifyPolicyModel>();

	public boolean getIsForCompensation() {
		return isForCompensation;
	}

	public void setIsForCompensation(boolean isForCompensation) {
		this.isForCompensation = isForCompensation;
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

	public String getExtendProperty() {
		return extendProperty;
	}

	public void setExtendProperty(String extendProperty) {
		this.extendProperty = extendProperty;
	}

	public String getCustomUniqueId() {
		return customUniqueId;
	}

	public void setCustomUniqueId(String customUniqueId) {
		this.customUniqueId = customUniqueId;
	}

	/**
	 * Returns the stored map itself, so changes made to it change the activity.
	 */
	public Map<String,ListenerModel> getExecutionListeners() {
		return executionListeners;
	}

	public void setExecutionListeners(Map<String,ListenerModel> executionListeners) {
		this.executionListeners = executionListeners;
	}

	public List<NotifyPolicyModel> getNotifyPolicys() {
		return notifyPolicys;
	}

	public void setNotifyPolicys(List<NotifyPolicyModel> notifyPolicys) {
		this.notifyPolicys = notifyPolicys;
	}

	/**
	 * An event with no listener, or a null map, gives null.
	 */
	public ListenerModel getExecutionListener(String event) {
		return executionListeners == null ? null : executionListeners.get(event);
	}

	/** registers the listener class of an event, replacing the one set before for that event */
	public void addExecutionListener(String event, ListenerModel listener) {
		// The map is created again here, so adding still works after a null map was set.
		if (executionListeners == null) {
			executionListeners = new HashMap<String, ListenerModel>();
		}
		executionListeners.put(event, listener);
	}

	/** activities sort by their number */
	public int compareTo(ActivityModel o) {
		// Comparing instead of subtracting keeps the sign right even for numbers far apart. For
		// example, numbers 3 and 7 give -1, and 7 and 7 give 0.
		return getNo() < o.getNo() ? -1 : (getNo() == o.getNo() ? 0 : 1);
	}
}
