/*
 * Holds the message strings for mismatches between a BO model and its database objects: column
 * length or type, a missing column, table, index, constraint or view. It also holds the two
 * repair-direction codes, by database or by model.
 */
package com.evvalio.bpms.bo.design.constant;

public interface BOErrConst {
	/**
	 * 字段长度不一致
	 */
	public String ERR_COLUMNLENGTH = "字段长度不一致";
	public String ERR_COLUMNLENGTH_NAME = "字段长度不一致";

	public String ERR_COLUMNTYPE = "字段类型不一致";

	/**
	 * 表字段缺失
	 */
	public String ERR_LOSECOLUMN_DB = "表字段缺失";

	/**
	 * 模型字段缺失
	 */
	public String ERR_LOSECOLUMN_BO = "模型字段缺失";

	/**
	 * 表缺失
	 */
	public String ERR_LOSECONTENT = "表缺失";

	/**
	 * 索引缺失
	 */
	public String ERR_LOSE_INDEX = "表索引缺失";

	/**
	 * 约束缺失
	 */
	public String ERR_LOSE_CONSTRAINT = "表约束缺失";

	/**
	 * 按数据库
	 */
	public int repairByDB = 0;
	/**
	 * 按模型
	 */
	public int repairByBO = 1;

	/**
	 * 视图缺失
	 */
	public String ERR_LOSEVIEW = "视图缺失";
}
