package com.evvalio.bpms.commons.query;

import java.util.List;

/**
 * 条件查询。条件之间为并且(AND)关系，条件方法返回查询自身以便连续调用
 *
 * @param <Q> 查询自身的类型
 * @param <T> 查询结果的记录类型
 */
public interface Query<Q, T> {

	/**
	 * 追加一个条件
	 *
	 * @param clause 条件的左侧与比较符，例如"TITLE like"、"CREATETIME >="；value为null时clause为完整条件，例如"1 <> 1"
	 * @param value 比较值，集合或数组用于in比较
	 */
	Q addQuery(String clause, Object value);

	/**
	 * 排序方向为升序，作用于最后指定的排序字段
	 */
	Q asc();

	/**
	 * 排序方向为降序，作用于最后指定的排序字段
	 */
	Q desc();

	/**
	 * 符合条件的记录数
	 */
	long count();

	/**
	 * 符合条件的全部记录
	 */
	List<T> list();

	/**
	 * 符合条件的一页记录
	 *
	 * @param firstRow 起始行，从0开始
	 * @param rowCount 行数
	 */
	List<T> listPage(int firstRow, int rowCount);
}
