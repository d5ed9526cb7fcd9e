/*
 * Implementations decide whether a result, given optional parameters, counts as a success.
 */
package com.evvalio.bpms.cc.connector;

public interface SuccessValve {

	public boolean isSuccess(Object result, Object ... params);
	
}
