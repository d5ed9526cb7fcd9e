package com.evvalio.bpms.form.engine.buildform;

import com.evvalio.bpms.form.engine.FormEngineContext;

import java.util.Map;

/**
 * 构建Form表单内容
 */
public interface BuildFormPageInterface {

	/**
	 * 构建Form表单内容
	 * 
	 * @param context
	 *            表单上下文
	 * @param currentPage
	 *            当前页
	 * @param macroLibraries
	 *            动态填充的内容值的集合
	 */
	public void buildFormPage(FormEngineContext context, int currentPage, Map<String, Object> macroLibraries);

}
