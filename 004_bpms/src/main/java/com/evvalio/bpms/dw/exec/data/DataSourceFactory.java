/*
 * Chooses a data source implementation from the type prefix of a datasource string, compared
 * case-insensitively.
 */
package com.evvalio.bpms.dw.exec.data;

import com.evvalio.bpms.dw.design.util.DataWindowUtil;

public class DataSourceFactory {
	public static AbstractDataSource creator(String appId, String datasource) {
		String dsType = DataWindowUtil.getDataSourceType(datasource);

		if (dsType.toLowerCase().equals("bo")) {
			return new BODataSource(appId);
		} else if (dsType.toLowerCase().equals("sql")) {
			return new SQLDataSource(appId);
		} else if (dsType.toLowerCase().equals("cc")) {
			// cc 类型同样采用sql拼接
			return new SQLDataSource(appId);
		}
		// Any other type yields null, so callers must check before use.
		return null;
	}
}
