package com.evvalio.bpms.dw.exec.event.ideimport;

import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.server.UserContext;

import java.util.Map;

/**
 * 
 * 
 * 导入时每行数据转换BO之后事件，支持继承或实现两种方式。
 * 
 * 
 */

public abstract class DataWindowValidateImport {

	/**
	 * 
	 * @param me
	 * @param boData
	 *            爬入BO
	 * @param boDefName
	 *            -BO名
	 * @param errorMsg
	 *            -错误信息
	 * @param tableName
	 *            -映射关系
	 * @param params
	 */
	public abstract BO excute(UserContext me, BO boData, String boDefName, Map<String, String> errorMsg, String tableName, Map<String, Object> params);

}
