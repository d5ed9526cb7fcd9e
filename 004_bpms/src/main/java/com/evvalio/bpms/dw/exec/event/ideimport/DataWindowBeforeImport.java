package com.evvalio.bpms.dw.exec.event.ideimport;

import com.evvalio.bpms.dw.exec.imp.model.ImportModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.exception.AWSException;

import java.util.List;
import java.util.Map;

/**
 * Before-import hook. executeBeforeImportEvent passes its mapping type as tableName with null
 * params, and returns this result unchanged.
 */
public abstract class DataWindowBeforeImport {
	/**
	 * 
	 * @param me
	 * @param processDefId
	 *            流程定义id
	 * @param formDefId
	 *            表单定义id
	 * @param impModels
	 * @param tableName
	 *            映射关系id
	 * @param params
	 * @return 是否终止导入的信息
	 * @throws AWSException 
	 */
	public abstract boolean excute(UserContext me, String processDefId, String formDefId, List<ImportModel> impModels, String tableName,Map<String, Object> params) throws AWSException;

}
