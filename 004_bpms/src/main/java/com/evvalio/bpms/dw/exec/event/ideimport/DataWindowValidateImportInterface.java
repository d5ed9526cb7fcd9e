package com.evvalio.bpms.dw.exec.event.ideimport;

import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.server.UserContext;

import java.util.Map;

/**
 * Checked ahead of DataWindowValidateImport; executeValidateImportEvent returns this method's BO
 * as given.
 */
public interface DataWindowValidateImportInterface {
	
	/**
	 * 
	 * @param me
	 * @param boData
	 *            爬入BO
	 * @param boDefName
	 *            -BO名
	 * @param errorMsg
	 *            -错误信息
	 */
	BO excute(UserContext me, BO boData, String boDefName, Map<String, String> errorMsg);

}
