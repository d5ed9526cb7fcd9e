package com.evvalio.bpms.dw.exec.event.ideimport;

import com.evvalio.bpms.dw.exec.imp.model.ImportModel;
import com.evvalio.bpms.server.UserContext;

import java.util.List;

/**
 * After-import hook; a bean also extending DataWindowAfterImport has both methods called.
 */
public interface DataWindowAfterImportInterface {

	/**
	 * 
	 * @param me
	 * @param processDefId
	 *            流程定义id
	 * @param formDefId
	 *            表单定义id
	 * @param impModels
	 *            误差信息组
	 */
	void excute(UserContext me, String processDefId, String formDefId, List<ImportModel> impModels);

}
