/*
 * Contract for templates that turn a tag map into a component JSON string.
 */
package com.evvalio.bpms.bpmn.modeler.imp;

import java.util.Map;

public interface TemplateInterface {

	public String getComponentJsonStrFromTemplate(Map<String, Object> table);
	
}
