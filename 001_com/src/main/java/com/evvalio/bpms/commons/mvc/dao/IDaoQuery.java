/*
 * Defines the chained query that DaoObject hands out: the order methods return the same query, and
 * count() or list() runs it.
 */
package com.evvalio.bpms.commons.mvc.dao;

import java.util.List;

/**
 * A query of the rows of a DAO's table, with optional order
 *
 * @param <T> the model of a row
 */
public interface IDaoQuery<T> {

	/**
	 * Adds a column to order by, ascending until asc() or desc() says otherwise
	 */
	IDaoQuery<T> orderBy(String field);

	/**
	 * Orders the last orderBy column ascending
	 */
	IDaoQuery<T> asc();

	/**
	 * Orders the last orderBy column descending
	 */
	IDaoQuery<T> desc();

	/**
	 * The number of rows
	 */
	long count();

	/**
	 * All selected rows in the given order.
	 */
	List<T> list();

	/**
	 * limit rows from row start (0 is the first)
	 */
	List<T> list(int start, int limit);
}
