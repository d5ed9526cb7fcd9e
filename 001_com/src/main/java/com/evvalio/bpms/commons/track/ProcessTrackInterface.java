package com.evvalio.bpms.commons.track;

import com.evvalio.bpms.server.UserContext;

/**
 * 流程跟踪图。由应用以ProcessTrackPluginProfile声明，流程定义的跟踪图类型选择使用哪一个
 */
public interface ProcessTrackInterface {

	/**
	 * 生成流程实例的跟踪图页面
	 *
	 * @param me 当前用户
	 * @param processInstId 流程实例ID
	 * @param formInfo 打开跟踪图的表单信息
	 * @return 页面HTML
	 */
	String trackMainPage(UserContext me, String processInstId, String formInfo);
}
