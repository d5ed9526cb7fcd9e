/*
 * Pairs a process reference and a pool type, both plain strings left null until set; nothing
 * checks that processRef names an existing process.
 */
package com.evvalio.bpms.bpmn.modeler.model;

public class Participant extends BaseElement {

	private String processRef;
	private String poolType;

	public String getProcessRef() {
		return processRef;
	}

	public void setProcessRef(String processRef) {
		this.processRef = processRef;
	}

	public String getPoolType() {
		return poolType;
	}

	public void setPoolType(String poolType) {
		this.poolType = poolType;
	}
	
	
	

}
