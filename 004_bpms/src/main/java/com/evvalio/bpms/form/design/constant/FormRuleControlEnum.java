package com.evvalio.bpms.form.design.constant;

/**
 *
 * 描述：表单明细的逻辑控制类型
 */
public enum FormRuleControlEnum {

	/**
	 * Kinds of rule a form item can carry: show or hide, required, calculation and edit.
	 */
	CHANGE, // 显示和隐藏
	REQUIRED, // 必填
	CALC,// 计算
	EDIT;
}
