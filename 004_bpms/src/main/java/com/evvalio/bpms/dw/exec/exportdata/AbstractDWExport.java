/*
 * Holds what one data window export needs before it runs: the row count the caller asked for, the
 * query parameters, and limits read from portal properties on every call. run is left to
 * subclasses. getMaxNum, getMaxExportNum and checkMax all fall back on getExportLimit, so a
 * missing or bad property gives the default and never stops an export.
 */
package com.evvalio.bpms.dw.exec.exportdata;

import com.evvalio.bpms.commons.cache.iae.model.IAEModel;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;

import java.util.HashMap;
import java.util.Map;

/**
 * An export of data window data that runs in its own thread. The caller sets the row limit asked
 * for by the user and the parameters of the query, then starts the thread; progress and the result
 * are reported through the export's IAEModel.
 */
public abstract class AbstractDWExport implements Runnable {

	/**
	 * Rows allowed in one export when the portal sets no "dwExportMaxNum".
	 */
	public static final int DEFAULT_EXPORT_LIMIT = 50000;

	/**
	 * Zero until setMaxNum is called; any value of 0 or less reads back as the platform limit.
	 */
	private int maxNum = 0;
	/**
	 * Never null, because the setter swaps null for an empty map. The getter hands out this same
	 * map, so changes made through it reach the export.
	 */
	private Map<String, Object> sqlParams = new HashMap<String, Object>();

	/**
	 * Rows the user asked for; 0 or less means the platform limit.
	 */
	public int getMaxNum() {
		return maxNum > 0 ? maxNum : getExportLimit();
	}

	public void setMaxNum(int maxNum) {
		this.maxNum = maxNum;
	}

	public Map<String, Object> getSqlParams() {
		return sqlParams;
	}

	public void setSqlParams(Map<String, Object> sqlParams) {
		this.sqlParams = sqlParams == null ? new HashMap<String, Object>() : sqlParams;
	}

	/**
	 * The platform limit for one export, from the portal property "dwExportMaxNum".
	 */
	protected int getExportLimit() {
		String limit = SDK.getAppAPI().getProperty("_bpm.portal", "dwExportMaxNum");
		if (!UtilString.isEmpty(limit)) {
			try {
				// Trimmed, so " 80000 " parses. Text, a number past the int range, or a value of 0
				// or less all fall through to the default.
				int n = Integer.parseInt(limit.trim());
				if (n > 0) {
					return n;
				}
			} catch (NumberFormatException e) {
			}
		}
		return DEFAULT_EXPORT_LIMIT;
	}

	/**
	 * Rows an Excel 2007 export keeps in memory while writing; older rows go to a temporary file.
	 * The portal property "dwExportMemoryRows" sets it (default 1000), never more than the rows
	 * being exported.
	 */
	protected int getMaxExportNum() {
		int rows = 1000;
		String v = SDK.getAppAPI().getProperty("_bpm.portal", "dwExportMemoryRows");
		if (!UtilString.isEmpty(v)) {
			try {
				int n = Integer.parseInt(v.trim());
				if (n > 0) {
					rows = n;
				}
			} catch (NumberFormatException e) {
			}
		}
		// For example, property 200 with setMaxNum(50) gives 50; with the property unset and 20000
		// rows wanted, it gives 1000.
		return Math.max(1, Math.min(rows, getMaxNum()));
	}

	/**
	 * Checks the number of rows to export. With nothing to export, or more rows than the platform
	 * allows, the export is marked failed with a message for the user and false is returned.
	 */
	protected boolean checkMax(IAEModel iaeModel, int total) {
		if (total <= 0) {
			iaeModel.error(ResponseObject.newErrResponse().warn("没有可导出的数据").toString());
			return false;
		}
		// Compared with the platform limit, not with the count from setMaxNum: 60000 rows against
		// the default 50000 fails.
		int limit = getExportLimit();
		if (total > limit) {
			iaeModel.error(ResponseObject.newErrResponse().warn("导出数据量[" + total + "]超过了允许的最大值[" + limit + "]，请增加查询条件后再导出").toString());
			return false;
		}
		return true;
	}
}
