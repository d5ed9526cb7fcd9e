/*
 * Entry point for the import-parse command. It reads the uploaded file's type, file value and
 * name, plus the target process definition's name, id and app id, from the request parameters. It
 * hands them unchanged to ProcessImportWeb, whose JSON string becomes the reply.
 */
package com.evvalio.bpms.bpmn.modeler.imp.bpmntrans;

import com.evvalio.bpms.server.RequestParams;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.bind.annotation.Controller;
import com.evvalio.bpms.server.bind.annotation.Mapping;

@Controller
public class ProcessImportController {

	@Mapping(value = "CONSOLE_M_PROCESS_DESIGNER_PARSE_IMPORTEDFILE")
	public String getBPMNDesignerPortal(UserContext me, RequestParams params) {
		ProcessImportWeb web = new ProcessImportWeb(me);
		
		String importedProcessType = params.get("importedProcessType");
		String fileValue = params.get("fileValue");
		String fileName = params.get("fileName");
		
		// 流程定义基本信息
		String processDefName = params.get("processDefName");
		String processDefId = params.get("processDefId");
		String appId = params.get("appId");
		
		return web.parseImportedBPMNFile(importedProcessType,fileValue,fileName,
				processDefName,processDefId,appId);
	}
}
