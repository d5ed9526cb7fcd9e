/*
 * A deprecated set of string keys for column attributes, handle type, hide and export flags, order
 * index and style, where each value equals its own constant name.
 */
package com.evvalio.bpms.dw.design.constant;

@Deprecated
public class GridConst {
	public final static String columnName = "columnName";
	public final static String columnTitle = "columnTitle";
	public final static String columnValue = "columnValue";
	public final static String columnType = "columnType";
	public final static String columnWidth = "columnWidth";
	public final static String columnLength = "columnLength";
	public final static String columnRequired = "columnRequired";
	public final static String columnTable = "columnTable";
	public final static String baseField = "baseField";
	public final static String isHidden = "isHidden";
	public final static String isBoColumn = "isBoColumn";
	public final static String isUsedValue = "isUsedValue";
	//操作类型参数
	public final static String handleType = "handleType";
	//返回是否隐藏参数
	public final static String backHide = "backHide";
	//是否导出
	public final static String export = "export";
	public final static String orderIndex = "orderIndex";
	public final static String columnStyle = "columnStyle";
}
