/*
 * Holds the three type codes that select what the designer creates: a dictionary, a form, or a
 * tree-view business object.
 */
package com.evvalio.bpms.commons.dictionary.constant;

public interface DicConstant {
	/**
	 * 创建字典
	 */
	public static final String DIC_TYPE="createMD";
	/**
	 * 创建表单
	 */
	public static final String DIC_TYPE_FORM="createCD";
	/**
	 * 创建业务对象(树视图)
	 */
	public static final String DIC_TYPE_BO="createXD";
	
	
}
