/*
 * Holds a service task's call settings (an async flag, optSetting and implementation) together
 * with two lists of SimpleMapper entries for data going in and out, and two lists of data
 * associations. Every list starts empty. The add methods append to whichever list is current, so
 * they work on the default lists and on any list a setter stored.
 */
package com.evvalio.bpms.bpmn.engine.model.def;

import com.evvalio.bpms.bpmn.engine.model.def.ext.SimpleMapper;
import com.evvalio.bpms.bpmn.engine.servicetask.bpmn.data.InAssociation;
import com.evvalio.bpms.bpmn.engine.servicetask.bpmn.data.OutAssociation;
import java.util.ArrayList;
import java.util.List;

/**
 * A service task: its call settings, the mappings of data in and out, and the data associations.
 */
public class ServiceTaskModel extends AutoTaskModel {
	/**
	 * Defaults to false; the strings below default to empty rather than null.
	 */
	private boolean async;
	private String optSetting = "";
	private String implementation = "";
	/**
	 * The getters return these lists themselves, so changes made through a returned list stay in
	 * this task.
	 */
	private List<SimpleMapper> inMapping = new ArrayList<SimpleMapper>();
	private List<SimpleMapper> outMapping = new ArrayList<SimpleMapper>();
	private List<InAssociation> dataInputAssociations = new ArrayList<InAssociation>();
	private List<OutAssociation> dataOutputAssociations = new ArrayList<OutAssociation>();

	public ServiceTaskModel() {
	}

	/** a new element with this id in the given process definition */
	public ServiceTaskModel(String id, ProcessDefinition processDefinition) {
		setId(id);
		setProcessDefinition(processDefinition);
	}

	public boolean isAsync() {
		return async;
	}

	public void setAsync(boolean async) {
		this.async = async;
	}

	public String getOptSetting() {
		return optSetting;
	}

	public void setOptSetting(String optSetting) {
		this.optSetting = optSetting;
	}

	public String getImplementation() {
		return implementation;
	}

	public void setImplementation(String implementation) {
		this.implementation = implementation;
	}

	public List<SimpleMapper> getInMapping() {
		return inMapping;
	}

	public void setInMapping(List<SimpleMapper> inMapping) {
		this.inMapping = inMapping;
	}

	public List<SimpleMapper> getOutMapping() {
		return outMapping;
	}

	public void setOutMapping(List<SimpleMapper> outMapping) {
		this.outMapping = outMapping;
	}

	public List<InAssociation> getDataInputAssociations() {
		return dataInputAssociations;
	}

	public void setDataInputAssociations(List<InAssociation> dataInputAssociations) {
		this.dataInputAssociations = dataInputAssociations;
	}

	public List<OutAssociation> getDataOutputAssociations() {
		return dataOutputAssociations;
	}

	public void setDataOutputAssociations(List<OutAssociation> dataOutputAssociations) {
		this.dataOutputAssociations = dataOutputAssociations;
	}

	public void addDataInputAssociation(InAssociation in) {
		// Appends without checking for duplicates or null entries. It needs a non-null list that
		// accepts additions, so it throws NullPointerException after
		// setDataInputAssociations(null).
		dataInputAssociations.add(in);
	}

	public void addDataOutputAssociation(OutAssociation out) {
		// Same rule for output associations: duplicates are kept, and the current list must be
		// non-null and accept additions.
		dataOutputAssociations.add(out);
	}
}
