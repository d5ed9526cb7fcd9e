/*
 * Constants shared by process import: a process-type key and the temporary-file group name.
 */
package com.evvalio.bpms.bpmn.modeler.imp.bpmntrans;

public interface ProcessImportConst {
	
	//曜乾流程类型
	public static final String PROCESS_TYPE_YAOQIANG = "Yaoqiang";
	
	//临时文件Group
	public static final String GROUP_VALUE = "importedProcess";
}
