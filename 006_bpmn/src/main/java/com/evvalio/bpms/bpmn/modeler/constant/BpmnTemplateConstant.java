/*
 * Names the directory, extension and the process and usertask template names used to locate BPMN
 * template files. The directory comes from ConfigConst.DIR_BPMN_TPL.
 */
package com.evvalio.bpms.bpmn.modeler.constant;

import com.evvalio.bpms.server.conf.ConfigConst;

/**
 * 获取规范模板文件的常量池
 * 
 *
 */
public class BpmnTemplateConstant {
	public static final String BPMN_TEMPLATE_FILEPATH = ConfigConst.DIR_BPMN_TPL;
	/**
	 * Unlike the extensions in BPMNFileConstant, this one has no leading dot.
	 */
	public static final String BPMN_TEMPLATE_FILEEXT_NAME = "template";
	
	public static final String BPMN_TEMPLATE_PROCESS = "process";
	public static final String BPMN_TEMPLATE_USERTASK = "usertask";
}
