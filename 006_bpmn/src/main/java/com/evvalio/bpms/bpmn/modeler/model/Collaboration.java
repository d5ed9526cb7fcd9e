/*
 * A bean that groups the pools and the annotations lying outside any process. Both lists start
 * empty and the getters return them live. The setters replace them outright, so a setter can leave
 * null behind.
 */
package com.evvalio.bpms.bpmn.modeler.model;

import com.evvalio.bpms.bpmn.modeler.model.artifact.TextAnnotation;
import java.util.ArrayList;
import java.util.List;

/**
 * A collaboration: the pools (participants) of the diagram and the text annotations drawn outside a process.
 */
public class Collaboration extends BaseElement {
	private List<Participant> participants = new ArrayList<Participant>();
	private List<TextAnnotation> textAnnotations = new ArrayList<TextAnnotation>();

	public List<Participant> getParticipants() {
		return participants;
	}

	public void setParticipants(List<Participant> participants) {
		this.participants = participants;
	}

	public List<TextAnnotation> getTextAnnotations() {
		return textAnnotations;
	}

	public void setTextAnnotations(List<TextAnnotation> textAnnotations) {
		this.textAnnotations = textAnnotations;
	}

}
