/*
 * Defines the string codes for the three BO entity types and the two view types, each paired with
 * a Chinese display label. It also defines the base BO column names and a coarse type tag for each
 * of them.
 */
package com.evvalio.bpms.bo.design.constant;

public interface BOConst {
	public String BO_VIEW = "VIEW";
	public String BO_VIEW_NAME = "视图";

	/**
	 * BOItem.alterField reloads the items of a TABLE model from storage, and it alters existing
	 * columns only for this type.
	 */
	public String BO_TABLE = "TABLE";
	public String BO_TABLE_NAME = "存储";

	/**
	 * BOItem.doCreateField adds no column for STRUCTURE models, and BOItem.remove drops none.
	 */
	public String BO_STRUCTURE = "STRUCTURE";
	public String BO_STRUCTURE_NAME = "结构";

	public String VIEW_TYPE_COMMON = "COMMON";
	public String VIEW_TYPE_COMMON_NAME = "普通视图";
	public String VIEW_TYPE_BOVIEW = "BOVIEW";
	public String VIEW_TYPE_BOVIEW_NAME = "BO视图";
	/**
	 * BO基础字段
	 */
	public String[] BO_COLUMN = new String[] { "ID", "ORGID", "BINDID", "CREATEDATE", "CREATEUSER", "UPDATEDATE", "UPDATEUSER", "PROCESSDEFID", "ISEND" };

	/**
	 * BO基础字段类型
	 */
	public String[][] BO_COLUMN_TYPE = new String[][] { { "ID", "text" }, { "ORGID", "text" }, { "BINDID", "text" }, { "CREATEDATE", "date" }, { "CREATEUSER", "text" }, { "UPDATEDATE", "date" }, { "UPDATEUSER", "text" }, { "PROCESSDEFID", "text" }, { "ISEND", "num" } };
}
