/*
 * Extends AutoTaskModel with one message reference string, which stays empty until setMessageRef
 * is called.
 */
package com.evvalio.bpms.bpmn.engine.model.def;

/**
 * A send task that sends a message.
 */
public class SendTaskModel extends AutoTaskModel {
	private String messageRef = "";

	public SendTaskModel() {
	}

	/** a new element with this id in the given process definition */
	public SendTaskModel(String id, ProcessDefinition processDefinition) {
		// setId and setProcessDefinition are inherited, so messageRef stays empty here.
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
