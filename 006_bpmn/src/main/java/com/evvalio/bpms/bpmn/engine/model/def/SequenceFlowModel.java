/*
 * Models one sequence flow: an order index used for sorting, a compensate SQL string and a list of
 * condition items, plus links to its source node, its target node and its owning definition. The
 * links are transient and are excluded from fastjson in both directions, so serialized output
 * carries only the flow's own data, and the links must be set again after loading.
 */
package com.evvalio.bpms.bpmn.engine.model.def;

import com.alibaba.fastjson.annotation.JSONField;
import java.util.ArrayList;
import java.util.List;

/**
 * A sequence flow between two nodes, with the conditions under which it is taken.
 */
public class SequenceFlowModel extends BaseElement implements Comparable<SequenceFlowModel> {
	/**
	 * The sort key for compareTo; it defaults to 0, so flows that were never given an index all
	 * compare equal.
	 */
	private int orderIndex;
	private String compensateSQL = "";
	/**
	 * Starts empty, and the getter returns this same list; the setter may replace it with any
	 * list, including null.
	 */
	private List<ConditionItem> conditionItem = new ArrayList<ConditionItem>();

	public SequenceFlowModel() {
	}

	/** a new element with this id in the given process definition */
	public SequenceFlowModel(String id, ProcessDefinition processDefinition) {
		setId(id);
		// This call goes to the setter declared in this class, so the definition is stored in the
		// transient field below.
		setProcessDefinition(processDefinition);
	}

	public int getOrderIndex() {
		return orderIndex;
	}

	public void setOrderIndex(int orderIndex) {
		this.orderIndex = orderIndex;
	}

	public String getCompensateSQL() {
		return compensateSQL;
	}

	public void setCompensateSQL(String compensateSQL) {
		this.compensateSQL = compensateSQL;
	}

	public List<ConditionItem> getConditionItem() {
		return conditionItem;
	}

	public void setConditionItem(List<ConditionItem> conditionItem) {
		this.conditionItem = conditionItem;
	}

	@JSONField(serialize = false, deserialize = false)
	private transient ProcessNode source;
	@JSONField(serialize = false, deserialize = false)
	private transient ProcessNode target;
	@JSONField(serialize = false, deserialize = false)
	private transient ProcessDefinition processDefinition;

	@JSONField(serialize = false)
	public ProcessNode getSource() {
		return source;
	}

	@JSONField(deserialize = false)
	public void setSource(ProcessNode source) {
		this.source = source;
	}

	@JSONField(serialize = false)
	public ProcessNode getTarget() {
		return target;
	}

	@JSONField(deserialize = false)
	public void setTarget(ProcessNode target) {
		this.target = target;
	}

	@JSONField(serialize = false)
	public ProcessDefinition getProcessDefinition() {
		return processDefinition;
	}

	@JSONField(deserialize = false)
	public void setProcessDefinition(ProcessDefinition processDefinition) {
		this.processDefinition = processDefinition;
	}

	/** sequence flows sort by their order index */
	public int compareTo(SequenceFlowModel o) {
		// Uses explicit comparisons rather than subtraction, so extreme values still order
		// correctly. For example, 1 against 3 gives -1 and 3 against 3 gives 0, even when the two
		// flows are different.
		return orderIndex < o.orderIndex ? -1 : (orderIndex == o.orderIndex ? 0 : 1);
	}
}
