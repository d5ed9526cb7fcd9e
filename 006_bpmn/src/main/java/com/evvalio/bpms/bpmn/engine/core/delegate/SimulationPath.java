/*
 * Value object pairing a reachable node's id with its element type; both are fixed in the
 * constructor and never change.
 */
package com.evvalio.bpms.bpmn.engine.core.delegate;

/**
 * 模拟路径：办理任务时流程可到达的下一个节点
 */
public class SimulationPath {

	private final String id;
	private final String type;

	/**
	 * A node the process may go to: its id and its element type (userTask, endEvent ...).
	 */
	public SimulationPath(String id, String type) {
		this.id = id;
		this.type = type;
	}

	public String getId() {
		return id;
	}

	public String getType() {
		return type;
	}
}
