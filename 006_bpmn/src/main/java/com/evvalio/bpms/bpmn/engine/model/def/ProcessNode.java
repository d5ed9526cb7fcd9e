/*
 * Base class for every node of the process graph. It holds the node's number, its incoming and
 * outgoing sequence flow lists, and a back-reference to the owning ProcessDefinition. The
 * back-reference is transient and skipped by fastjson in both directions, so a node that was
 * serialized and read back has no definition until setProcessDefinition is called again.
 * createOutgoingTransition builds new flows from this node and hands them the same definition
 * reference.
 */
package com.evvalio.bpms.bpmn.engine.model.def;

import com.alibaba.fastjson.annotation.JSONField;
import com.evvalio.i18n.I18nRes;
import java.util.ArrayList;
import java.util.List;

/**
 * A node of the process graph (activity, event or gateway) with its incoming and outgoing sequence flows.
 */
public abstract class ProcessNode extends BaseElement {
	/**
	 * Ordering key used by ProcessDefinition.getTaskList; ties are broken by id.
	 */
	private int no;
	private List<SequenceFlowModel> incoming = new ArrayList<SequenceFlowModel>();
	private List<SequenceFlowModel> outgoing = new ArrayList<SequenceFlowModel>();
	private String incomingGatewayType = "";
	private String branchGatewayType = "";
	private String defaultSequenceFlow = "";

	public int getNo() {
		return no;
	}

	public void setNo(int no) {
		this.no = no;
	}

	/**
	 * Returns the live list; createOutgoingTransition touches only outgoing, so an entry here has
	 * to be added separately.
	 */
	public List<SequenceFlowModel> getIncoming() {
		return incoming;
	}

	public void setIncoming(List<SequenceFlowModel> incoming) {
		this.incoming = incoming;
	}

	public List<SequenceFlowModel> getOutgoing() {
		return outgoing;
	}

	public void setOutgoing(List<SequenceFlowModel> outgoing) {
		this.outgoing = outgoing;
	}

	public String getIncomingGatewayType() {
		return incomingGatewayType;
	}

	public void setIncomingGatewayType(String incomingGatewayType) {
		this.incomingGatewayType = incomingGatewayType;
	}

	public String getBranchGatewayType() {
		return branchGatewayType;
	}

	public void setBranchGatewayType(String branchGatewayType) {
		this.branchGatewayType = branchGatewayType;
	}

	public String getDefaultSequenceFlow() {
		return defaultSequenceFlow;
	}

	public void setDefaultSequenceFlow(String defaultSequenceFlow) {
		this.defaultSequenceFlow = defaultSequenceFlow;
	}

	@JSONField(serialize = false, deserialize = false)
	private transient ProcessDefinition processDefinition;

	@JSONField(serialize = false)
	public ProcessDefinition getProcessDefinition() {
		return processDefinition;
	}

	@JSONField(deserialize = false)
	public void setProcessDefinition(ProcessDefinition processDefinition) {
		this.processDefinition = processDefinition;
	}

	/** id of the process definition this node belongs to, "" before it is joined to one */
	@JSONField(serialize = false)
	public String getProcessDefId() {
		return processDefinition == null ? "" : processDefinition.getId();
	}

	/** the node name in the user's language, looked up in the app's i18n resources */
	@JSONField(serialize = false)
	public String getNameI18N() {
		// Falls back to the raw name when the node is not yet joined to a definition or was just
		// deserialized, since processDefinition is transient.
		if (processDefinition == null || processDefinition.getAppId() == null) {
			return getName();
		}
		return I18nRes.findValue(processDefinition.getAppId(), getName());
	}
	/**
	 * Creates the sequence flow with this id that leaves this node, and records it as outgoing
	 * (replacing an outgoing flow of the same id). The caller sets its target.
	 */
	public SequenceFlowModel createOutgoingTransition(String id) {
		SequenceFlowModel flow = new SequenceFlowModel();
		flow.setId(id);
		flow.setSource(this);
		// The flow inherits this node's definition, so call this only after setProcessDefinition,
		// or the flow gets null.
		flow.setProcessDefinition(processDefinition);
		// Guards against a null list left by setOutgoing(null).
		if (outgoing == null) {
			outgoing = new ArrayList<SequenceFlowModel>();
		}
		// Walks backwards so that removing an entry does not shift the indexes still to be
		// visited; a null id removes nothing, so flows with null ids can pile up.
		for (int i = outgoing.size() - 1; i >= 0; i--) {
			if (id != null && id.equals(outgoing.get(i).getId())) {
				outgoing.remove(i);
			}
		}
		outgoing.add(flow);
		return flow;
	}
}
