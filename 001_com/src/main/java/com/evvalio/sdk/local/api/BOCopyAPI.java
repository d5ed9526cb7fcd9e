package com.evvalio.sdk.local.api;

/**
 * A copy of BO records (and the files of their file fields) to another BO table and process instance.
 */
public interface BOCopyAPI {

	/**
	 * Leaves a field out of the copy.
	 */
	public BOCopyAPI removeMapping(String field);

	/**
	 * Runs the copy and returns the number of records copied.
	 */
	public int exec();
}
