package com.evvalio.bpms.form.engine.constant;

public interface FormEngineConst {
	// 表格控件布局类型
	public static final String FORM_GRID_TYPE_COMMON ="common";	// 普通
	public static final String FORM_GRID_TYPE_EDITGRID ="grid"; // 高级
	public static final String FORM_GRID_TYPE_TREEGRID = "treegrid"; // 树状
	public static final String FORM_GRID_TYPE_MULTICOLUMN = "multicolumn"; // 多列
	public static final String FORM_GRID_TYPE_CUSTOM = "custom"; // 自定义
	
	// 表单表字段安全TableSecurity
	public static final String FORM_TABLE_SECURITY_SHOW = "TS"; // 表格查询
	public static final String FORM_TABLE_SECURITY_ADD = "TA"; // 表格新增
	public static final String FORM_TABLE_SECURITY_DEL = "TD"; // 表格删除
	
	// 表单字段安全FieldSecurity
	public static final String FORM_FIELD_SECURITY_HIDE = "FH"; // 表单隐藏
	public static final String FORM_FIELD_SECURITY_READONLY = "FR"; // 表单只读
	
	// 表单元数据安全MetaDataSecurity
	public static final String FORM_METADATA_SECURITY_TRUE = "true"; // 表单字段安全 true
	public static final String FORM_METADATA_SECURITY_FALSE = "false"; // 表单字段安全 false
	
	// 表单视图（bo）安全BoItemSecurity(-1隐藏 0可修改  1只读)
	public static final int FORM_BOITEM_SECURITY_READONLY = 1; // 只读
	public static final int FORM_BOITEM_SECURITY_MODIFY = 0; // 可修改
	public static final int FORM_BOITEM_SECURITY_HIDDEN = -1; // 隐藏
}
