/*
 * Defines the string keys used for edit-grid rows and cells: the names of row attributes such as
 * readonly, display and remove, and the pq_ column names that carry row and cell classes and
 * extended attributes.
 */
package com.evvalio.bpms.form.engine.constant;

/**
 * Holds constants only; classes read them as FormEditGridConst.NAME.
 */
public interface FormEditGridConst {

	//编辑表格行类型标识
	public static final String FORM_EDITGRID_DATA_ATTR_COLUMN = "FORM_EDITGRID_DATA_ATTR_COLUMN";
	//获取编辑表格里面行数据是否通过新建产生，可达到编辑表格新增行与现有行不一样，可配置区分样式
	public static final String FORM_EDITGRID_DATA_ATTR_ISCREATE = "isCreate";
	//编辑表格rowStyle
	public static final String FORM_EDITGRID_DATA_ATTR_ROWSTYLE = "rowStyle";
	//编辑表格字体颜色
	public static final String FORM_EDITGRID_DATA_ATTR_FONTCOLOR = "fontColor";
	//用于编辑表格行是否需要只读
	public static final String FORM_EDITGRID_DATA_ATTR_READONLY = "readonly";	
	//用于编辑表格行是否显示
	public static final String FORM_EDITGRID_DATA_ATTR_DISPLAY = "display";
	//用于编辑表格行是否删除
	public static final String FORM_EDITGRID_DATA_ATTR_REMOVE = "remove";
	//用于编辑表格该行的值或表达式求值结果是否需要需要前台直接显示
	public static final String FORM_EDITGRID_DATA_ATTR_DISPLAY_VALUE="displayValue";
	
	
	//pq_rowcls用于表明编辑表格行样式
	public static final String FORM_EDITGRID_ROWDATA_CLS_COLUMN = "pq_rowcls";
	//pq_rowattr用于表明编辑表格行的扩展属性(number,fontColor/readonly/display以及其他)
	public static final String FORM_EDITGRID_ROWDATA_ATTR_COLUMN = "pq_rowattr";
	//pq_cellcls用于表明编辑表格单元样式
	public static final String FORM_EDITGRID_CELLDATA_CLS_COLUMN = "pq_cellcls";
	//pq_cellattr用于表明编辑表格单元的扩展属性(readonly/disabled/display/rowspan/colspan以及其他)
	public static final String FORM_EDITGRID_CELLDATA_ATTR_COLUMN = "pq_cellattr";
	
}
