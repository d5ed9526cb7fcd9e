package com.evvalio.bpms.dw.design.event;

import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.server.UserContext;

import java.util.List;

/**
 * Runs after the delete has happened; it returns nothing, so it cannot stop it.
 */
public interface DataWindowAfterDeleteInterface {
	/**
	 * 在数据视图删除之后执行的方法
	 * @param userContext
	 * @param list_BOData 已执行删除动作后所返回的结果集 的 BO实例集合
	 * @param dataSource  要执行删除的数据表
	 */
	public void excute(UserContext userContext,List<BO> list_BOData,String dataSource);
}
