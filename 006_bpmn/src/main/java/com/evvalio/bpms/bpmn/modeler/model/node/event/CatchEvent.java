/*
 * Event that also stores attachedToRef, a string that stays null until set.
 */
package com.evvalio.bpms.bpmn.modeler.model.node.event;

public class CatchEvent extends Event {
	private String attachedToRef;

	public String getAttachedToRef() {
		return attachedToRef;
	}

	public void setAttachedToRef(String attachedToRef) {
		this.attachedToRef = attachedToRef;
	}
}
