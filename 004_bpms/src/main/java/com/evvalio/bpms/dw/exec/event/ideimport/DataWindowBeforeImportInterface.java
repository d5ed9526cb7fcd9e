package com.evvalio.bpms.dw.exec.event.ideimport;

import com.evvalio.bpms.dw.exec.imp.model.ImportModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.exception.AWSException;

import java.util.List;

/**
 * Checked ahead of DataWindowBeforeImport, so a bean of both kinds only has this method called.
 */
public interface DataWindowBeforeImportInterface {
	/**
	 * 
	 * @param me
	 * @param processDefId
	 *            流程定义id
	 * @param formDefId
	 *            表单定义id
	 * @param impModels
	 * @return 是否终止导入的信息
	 * @throws AWSException 
	 */
	boolean excute(UserContext me, String processDefId, String formDefId, List<ImportModel> impModels) throws AWSException;

}
