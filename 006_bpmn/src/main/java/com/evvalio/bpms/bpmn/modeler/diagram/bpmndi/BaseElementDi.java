/*
 * A plain base bean for diagram elements. The id starts as empty text, and the designer schema
 * stays null until a setter assigns it.
 */
package com.evvalio.bpms.bpmn.modeler.diagram.bpmndi;

import com.evvalio.bpms.bpmn.modeler.model.extension.diagram.ElementSchema;

/**
 * Base of the diagram (BPMN DI) elements: an id and the designer schema of the drawn element.
 */
public class BaseElementDi {
	private String id = "";
	private ElementSchema schema;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public ElementSchema getSchema() {
		return schema;
	}

	public void setSchema(ElementSchema schema) {
		this.schema = schema;
	}

}
