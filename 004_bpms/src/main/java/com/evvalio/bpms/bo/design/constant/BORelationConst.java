package com.evvalio.bpms.bo.design.constant;

/**
 * Only CONSTRAINT_DB makes BORelation create or drop a real constraint in the database.
 */
public interface BORelationConst {
	/**
	 * 数据库级约束
	 */
	int CONSTRAINT_DB = 0;

	/**
	 * AWS 脚本解析级约束
	 */
	int CONSTRAINT_AWS = 1;

	/**
	 * 无约束
	 */
	int CONSTRAINT_NO = 2;

	/**
	 * 无动作, 表示不指定动作类型
	 */
	int ACTION_NO = 0;

	/**
	 * 级联操作
	 */
	int ACTION_CASCADE = 1;

	/**
	 * 置空
	 */
	int ACTION_SETNULL = 2;

	/**
	 * 限制操作
	 */
	int ACTION_RESTRICT = 3;
}
