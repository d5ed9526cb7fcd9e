/*
 * Picks a BPMNParser for a process-type string; its checks cover an empty type and the Yaoqiang
 * constant from ProcessImportConst.
 */
package com.evvalio.bpms.bpmn.modeler.imp.bpmntrans;

import com.evvalio.bpms.util.UtilString;

public class BPMNParserFactory {
	
	/**
	 * 根据流程类型返回解析实现类
	 * @param processType 流程类型
	 */
	public static BPMNParser getBPMNParser(String processType){
		if(UtilString.isEmpty(processType)){
			return null;
		}else if(processType.equals(ProcessImportConst.PROCESS_TYPE_YAOQIANG)){
			return null;
		}
		return null;
	}
}
