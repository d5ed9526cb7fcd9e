/*
 * Adds a single text string, empty by default, to ArtifactModel and nothing else.
 */
package com.evvalio.bpms.bpmn.engine.model.def;

/**
 * A text annotation artifact.
 */
public class TextAnnotationModel extends ArtifactModel {
	private String text = "";

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

}
