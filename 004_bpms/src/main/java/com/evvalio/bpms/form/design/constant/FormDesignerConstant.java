/*
 * Shared constants for the form designer: form creation sources, page template file names for each
 * client kind, color-scheme paths, HTML fragments, page type ids and the keys of grid-item
 * settings.
 */
package com.evvalio.bpms.form.design.constant;

public interface FormDesignerConstant {

	/**
	 * 表单创建类型，设计器
	 */
	public static final String CREATE_FROM_DESIGNER = "designer"; // 设计器
	/**
	 * 表单创建类型，BO模型
	 */
	public static final String CREATE_FROM_BO = "bo"; // 从BO中取值
	/**
	 * 表单创建类型，上传模板
	 */
	public static final String CREATE_FROM_UPLOADHTML = "upLoadhtml"; // 上传模板
	/**
	 * 表单创建类型，模板
	 */
	public static final String CREATE_FROM_TEMPLATE = "template"; // 模板

	/**
	 * PC 与 Tablet 两端共用页面
	 */
	public static final String FORM_CLIENT_PC_HTML = "console.m.form.theme.htm";
	/**
	 * 移动端移动模式页面
	 */
	public static final String FORM_CLIENT_MOBILE_HTML = "console.m.form.theme.mobile.htm";
	/**
	 * 移动端平板模式页面
	 */
	public static final String FORM_CLIENT_TABLET_HTML = "console.m.form.theme.htm";
	/**
	 * PC 与 Tablet 两端共用页面
	 */
	public static final String FORM_CLIENT_PC_GRID_HTML = "console.m.form.theme.childtable.htm";
	/**
	 * 移动端移动模式页面
	 */
	public static final String FORM_CLIENT_MOBILE_GRID_HTML = "console.m.form.theme.mobile.childtable.htm";
	
	public static final String FORM_APP_PREVIEWIMG="preview.png";
	//子表标识
	public static final String FORM_GRID="Grid";
	public static final String FORM_COLOR_SCHEME_PATH = "../apps/_bpm.platform/css/colorschemes/";
	public static final String FORM_COLOR_SCHEME_AWS = "scheme_aws.css";
	
	/**
	 * The same col-tag fragment, written with double quotes here and with single quotes in
	 * FORM_COl2.
	 */
	public static final String FORM_COl = "<col class=\"awsui-ux-title\"";
	public static final String FORM_COl2 = "<col class='awsui-ux-title'";
	public static final String FORM_PREFIX = "[#";
	
	/**
	 * 页面标识
	 */
	public static final int PAGE_TYPE_PC_HTML = 9;


	/**
	 * Page types 9, 10 and 11 tell PC, mobile and tablet apart, even though FORM_CLIENT_PC_HTML
	 * and FORM_CLIENT_TABLET_HTML name the same template file.
	 */
	public static final int PAGE_TYPE_MOBILE_HTML = 10;
	/**
	 * 移动端平板模式页面
	 */
	public static final int PAGE_TYPE_TABLET_HTML = 11;

	/**
	 * 子表明细控件属性-明细表头字段控制
	 */
	public static final String FORM_ITEM_GRID_CONTROL_KEY_ISCOLLAPSE = "isCollapse";
	/**
	 * 子表明细控件属性-是否多列
	 */
	public static final String FORM_ITEM_GRID_CONTROL_KEY_ISMULTICOLUMN = "isMultiColumn";
}
