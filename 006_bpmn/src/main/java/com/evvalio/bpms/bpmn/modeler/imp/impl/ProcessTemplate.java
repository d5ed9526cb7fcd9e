/*
 * Builds the JSON text of a process component by filling the "process" template with the given
 * tags.
 */
package com.evvalio.bpms.bpmn.modeler.imp.impl;

import com.evvalio.bpms.bpmn.modeler.imp.BpmnTemplateHelper;
import com.evvalio.bpms.bpmn.modeler.imp.TemplateInterface;

import java.io.IOException;
import java.util.Map;

public class ProcessTemplate implements TemplateInterface {
	@Override
	public String getComponentJsonStrFromTemplate(Map<String, Object> tags) {
		// Stays empty when the template cannot be read; the IOException is printed, not thrown.
		String processJsonStr = "";
		try {
			processJsonStr = BpmnTemplateHelper.getComponentJsonStrFromTemplate("process", tags);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return processJsonStr;
	}
}
