/*
 * Extends AutoTaskModel with one message reference string, which stays empty until setMessageRef
 * is called.
 */
package com.evvalio.bpms.bpmn.engine.model.def;

/**
 * A receive task that waits for a message.
 */
public class ReceiveTaskModel extends AutoTaskModel {
	private String messageRef = "";

	public ReceiveTaskModel() {
	}

	/** a new element with this id in the given process definition */
	public ReceiveTaskModel(String id, ProcessDefinition processDefinition) {
		// setId and setProcessDefinition are inherited, so this constructor only stores the two
		// values and leaves messageRef empty.
		setId(id);
		setProcessDefinition(processDefinition);
	}

	public String getMessageRef() {
		return messageRef;
	}

	public void setMessageRef(String messageRef) {
		this.messageRef = messageRef;
	}

}
