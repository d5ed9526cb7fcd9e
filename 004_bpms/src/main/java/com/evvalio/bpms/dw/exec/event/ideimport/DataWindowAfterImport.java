package com.evvalio.bpms.dw.exec.event.ideimport;

import com.evvalio.bpms.dw.exec.imp.model.ImportModel;
import com.evvalio.bpms.server.UserContext;

import java.util.List;
import java.util.Map;

/**
 * After-import hook with mapping id and params; executeAfterImportEvent passes its mapping type
 * and null params.
 */
public abstract class DataWindowAfterImport {

	/**
	 * 
	 * @param me
	 * @param processDefId
	 *            流程定义id
	 * @param formDefId
	 *            表单定义id
	 * @param impModels
	 *            误差信息组
	 * @param mappingId
	 *            映射关系id
	 * @param params
	 */
	public abstract void excute(UserContext me, String processDefId, String formDefId, List<ImportModel> impModels,
			String mappingId, Map<String, Object> params);

}
