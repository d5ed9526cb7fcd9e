package com.evvalio.bpms.form.design.layout;

/**
 *
 *  表单布局逻辑
 *
 */
public interface Layout {

	/**
	 * 获得布局的函数 返回内容
	 * */
	public String getContent(String formId,String formItemDefId);
}
