/*
 * Documentation text with a format and content, defaulting to plain text and an empty string so
 * neither reads as null until explicitly set.
 */
package com.evvalio.bpms.bpmn.modeler.model;

public class Documentation extends BaseElement {

	protected String textFormat = "text/plain";
	protected String content = "";

	public String getTextFormat() {
		return textFormat;
	}

	public void setTextFormat(String textFormat) {
		this.textFormat = textFormat;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
	
}
