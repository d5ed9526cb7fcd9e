/*
 * Maps a type string to a template: "process" gives ProcessTemplate, "usertask" gives
 * UserTaskTemplate, any other value gives null, and a null type throws NullPointerException.
 */
package com.evvalio.bpms.bpmn.modeler.imp;

import com.evvalio.bpms.bpmn.modeler.imp.impl.ProcessTemplate;
import com.evvalio.bpms.bpmn.modeler.imp.impl.UserTaskTemplate;

public class BpmnTemplateFactory {
	public static TemplateInterface getTemplateInstance(String  type){
		TemplateInterface iTemplateInterface = null;
		if(type.equals("process")){
			 iTemplateInterface = new ProcessTemplate();
		}else if(type.equals("usertask")){
			iTemplateInterface = new UserTaskTemplate();
		}
		return iTemplateInterface;
	}
}
