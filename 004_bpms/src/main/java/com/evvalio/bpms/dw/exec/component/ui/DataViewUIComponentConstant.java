/*
 * Display names of the data-view UI component types, an ordered array of a subset of them, an
 * escape string for dots in element ids, and a table pairing type codes with display names.
 */
package com.evvalio.bpms.dw.exec.component.ui;

public class DataViewUIComponentConstant {
	
	public static final String UI_COMPONENT_TYPE_TEXT = "文本";
	
	public static final String UI_COMPONENT_TYPE_DATE = "日期";
	
	public static final String UI_COMPONENT_TYPE_DATETIME = "日期时间";
	
	public static final String UI_COMPONENT_TYPE_TIME = "时间";
	
	public static final String UI_COMPONENT_TYPE_COMBOX = "列表";
	
	public static final String UI_COMPONENT_TYPE_RANGE = "范围";
	
	public static final String UI_COMPONENT_TYPE_DICT = "数据字典";
	
	public static final String UI_COMPONENT_TYPE_CASCADE = "级联";
	
	public static final String UI_COMPONENT_TYPE_DEPT1 = "部门字典-1";
	
	public static final String UI_COMPONENT_TYPE_DEPT2 = "部门字典-2";
	
	public static final String UI_COMPONENT_TYPE_DEPT3 = "部门字典-3";
	
	public static final String UI_COMPONENT_TYPE_ADDRESS = "地址簿"; //地址簿控件
	
	public static final String UI_COMPONENT_TYPE_ADVADDRESS = "增强地址簿"; //地址簿控件
	
	public static final String UI_COMPONENT_TYPE_RADIO = "单选按钮组"; //单选按钮组
	
	public static final String UI_COMPONENT_TYPE_CHECKBOX = "复选组"; //复选框组
	
	public static final String UI_COMPONENT_TYPE_TREEDICTIONARY = "树形数据字典"; //树形数据字典
	
	/**
	 * Holds 11 of the 16 type names, without the three department types, the enhanced address book
	 * and the radio group; checkbox sits after combox, not in declaration order.
	 */
	public static final String[] UI_COMPONENT = {
		UI_COMPONENT_TYPE_TEXT,
		UI_COMPONENT_TYPE_DATE,
		UI_COMPONENT_TYPE_DATETIME,
		UI_COMPONENT_TYPE_TIME,
		UI_COMPONENT_TYPE_COMBOX,
		UI_COMPONENT_TYPE_CHECKBOX,
		UI_COMPONENT_TYPE_RANGE,
		UI_COMPONENT_TYPE_CASCADE,
		UI_COMPONENT_TYPE_ADDRESS,
		UI_COMPONENT_TYPE_DICT,
		UI_COMPONENT_TYPE_TREEDICTIONARY
	};
	
	//台账中涉及到的特殊需要转义的ID
	public static final String UI_ID_ESCAPE_POINT = "\\\\.";
	
	/**
	 * Each row is {code, display name}; "NUMBER" uses a literal name with no matching constant.
	 */
	public static final String[][] UI_NAME = {
		{"TEXT",UI_COMPONENT_TYPE_TEXT},
		{"NUMBER","数值"},
		{"DATE",UI_COMPONENT_TYPE_DATE},
	};
	
}
