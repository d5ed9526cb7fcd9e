package com.evvalio.bpms.ui.dict.address.constant;

/**
 * @Description 人员选择器 本地常量
 */
public class AddressUIConst {
	/**
	 * 选择器 方位 组织
	 */
	public final static String ADDRESS_RANGE_ORG = "ORG";
	/**
	 * 选择器 方位 角色
	 */
	public final static String ADDRESS_RANGE_ROLE = "ROLE";
	/**
	 * 选择器 方位 团队
	 */
	public final static String ADDRESS_RANGE_TEAM = "TEAM";
	/**
	 * 选择器 选择方式 选择项
	 */
	public final static String ADDRESS_SELECTOR_OPTION = "OPTION";
	/**
	 * 选择器 选择方式 选择框
	 */
	public final static String ADDRESS_SELECTOR_CHECK = "CHECK";
	/**
	 * 选择器 选择方式部门
	 */
	public final static String ADDRESS_LEAFTYPE_DEPT = "DEPT";
	/**
	 * 选择器 选择方式用户
	 */
	public final static String ADDRESS_LEAFTYPE_USER = "USER";
	/**
	 * 选择器 传阅
	 */
	public final static String ADDRESS_TASK_CC = "CC";
	/**
	 * 选择器 转移工作
	 */
	public final static String ADDRESS_TASK_TRANSFER = "TRANSFER";
	/**
	 * 选择器 会签
	 */
	public final static String ADDRESS_TASK_WORKSIGNATURE = "WORKSIGNATURE ";
	/**
	 * 选择器 协同
	 */
	public final static String ADDRESS_TASK_COOPERATEWITH = "COOPERATEWITH";
}
