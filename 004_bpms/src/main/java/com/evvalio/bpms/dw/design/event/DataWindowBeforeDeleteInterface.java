package com.evvalio.bpms.dw.design.event;

import com.evvalio.bpms.server.UserContext;

/**
 * Returning false cancels the delete; jsonGrid identifies the row by table and key value.
 */
public interface DataWindowBeforeDeleteInterface {
	/**
	 *  在数据视图删除之前执行的方法
	 * @param userContext
	 * @param dataSource 要执行删除的数据表
	 * @param jsonGrid 要执行删除数据的转为JSON格式字符串，格式为：{"ID":"","TableName":"","PKValue":""}
	 * @param dataViewStyle 数据视图样式，1为对话框模式，2为grid 样式
	 * @return 返回 true 为执行删除动作，返回 false 为不删除 
	 */
	public boolean excute(UserContext userContext,String dataSource,String jsonGrid,String dataViewStyle);

}
