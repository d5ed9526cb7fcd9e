/*
 * Builds the JSON text of a user-task component by filling the "usertask" template with the given
 * tags.
 */
package com.evvalio.bpms.bpmn.modeler.imp.impl;

import com.evvalio.bpms.bpmn.modeler.imp.BpmnTemplateHelper;
import com.evvalio.bpms.bpmn.modeler.imp.TemplateInterface;

import java.io.IOException;
import java.util.Map;

public class UserTaskTemplate implements TemplateInterface {
	@Override
	public String getComponentJsonStrFromTemplate(Map<String, Object> tags) {
		// Stays empty when the template cannot be read; the IOException is printed, not thrown.
		String usertaskJsonStr = "";
		try {
			usertaskJsonStr = BpmnTemplateHelper.getComponentJsonStrFromTemplate("usertask", tags);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return usertaskJsonStr;
	}

}
