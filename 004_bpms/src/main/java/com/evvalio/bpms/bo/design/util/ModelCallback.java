/*
 * Callback pair that lets BOUtil.execute run the same work locally or through RDSAPI.
 */
package com.evvalio.bpms.bo.design.util;

import com.evvalio.sdk.local.api.cc.RDSAPI;

import java.sql.SQLException;

public interface ModelCallback<T> {
	T doInDBsql() throws SQLException;

	T doInRDSAPI(RDSAPI api) throws SQLException;
}
