/*
 * Declares the create, update, delete and query operations of a business-object engine, plus the
 * system column names it uses. The constants are the same upper-case keys that BO's named
 * accessors read and write, such as ID and BINDID.
 */
package com.evvalio.bpms.bo.engine;

import com.evvalio.exception.AWSDataAccessException;
import com.evvalio.sdk.local.api.BOQueryAPI;

import java.util.List;

public interface BOEngineInterface {
	public static final String ID = "ID";
	public static final String ORGID = "ORGID";
	public static final String BINDID = "BINDID";
	public static final String CREATEDATE = "CREATEDATE";
	public static final String CREATEUSER = "CREATEUSER";
	public static final String UPDATEDATE = "UPDATEDATE";
	public static final String UPDATEUSER = "UPDATEUSER";
	public static final String PROCESSDEFID = "PROCESSDEFID";
	public static final String ISEND = "ISEND";

	public abstract int create(BO bo) throws AWSDataAccessException;

	/**
	 * The batch variant takes a list of records and returns an int array.
	 */
	public abstract int[] create(List<BO> list) throws AWSDataAccessException;

	public abstract int update(BO bo) throws AWSDataAccessException;

	/**
	 * Updates the single field named by fieldName, on the record with the given id, to the value
	 * v.
	 */
	public abstract int update(String id, String fieldName, Object v) throws AWSDataAccessException;

	public abstract int delete(String id) throws AWSDataAccessException;

	/**
	 * Deletes by the BINDID column rather than by ID.
	 */
	public abstract int deleteByBindId(String bindId) throws AWSDataAccessException;

	public abstract BOQueryAPI query();

	public abstract BOQueryAPI query(boolean paramBoolean);
}
