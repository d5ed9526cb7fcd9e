/*
 * Deletes the recommendation rows of one app through DBSql.
 */
package com.evvalio.emm.mam.dao;

import com.evvalio.bpms.util.DBSql;

/**
 * EMM_RECOMMEND_APP: the mobile apps recommended to users on their devices.
 */
public class RecommendAppDao {

	private static final String TABLE = "EMM_RECOMMEND_APP";

	/**
	 * Removes the recommendations of an app (when it is uninstalled).
	 */
	public int deleteApp(String appId) {
		// Returns the number of rows removed, which is 0 when the app had none.
		return DBSql.update("DELETE FROM " + TABLE + " WHERE APPID=?", new Object[] { appId });
	}
}
