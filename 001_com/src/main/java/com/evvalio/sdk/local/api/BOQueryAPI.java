/*
 * Builds a query on one BO table by chaining conditions and ordering, then reads the records
 * through the Query methods it extends. The detail methods read a single record or field value,
 * and copyTo hands the matched records to a BOCopyAPI.
 */
package com.evvalio.sdk.local.api;

import java.sql.Connection;
import java.util.List;

import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.commons.query.Query;

/**
 * A query on the records of one BO table. Conditions add up (AND).
 */
public interface BOQueryAPI extends Query<BOQueryAPI, BO> {

	/**
	 * Sets the SQL that counts the records of the query (the conditions are added to it).
	 */
	public BOQueryAPI countSql(String countSql);

	public BOQueryAPI bindId(String bindId);

	/**
	 * Runs the query on the caller's Connection.
	 */
	public BOQueryAPI connection(Connection conn);

	public BOQueryAPI orderBy(String field);

	public BOQueryAPI orderByCreated();

	public BO detailById(String id);

	public BO detailByBindId(String bindId);

	/**
	 * The value of a field of the record of an id.
	 */
	public Object detailByField(String id, String field);

	/**
	 * Copies the records of the query, with their files, to a process instance.
	 */
	public BOCopyAPI copyTo(String boName, String bindId);
}
