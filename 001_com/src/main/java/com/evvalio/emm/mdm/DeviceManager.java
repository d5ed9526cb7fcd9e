/*
 * Counts registered devices by type, with one COUNT query per call.
 */
package com.evvalio.emm.mdm;

import com.evvalio.bpms.util.DBSql;

/**
 * The mobile devices registered with the server (EMM_DEVICE).
 */
public final class DeviceManager {

	private static final DeviceManager INSTANCE = new DeviceManager();

	private DeviceManager() {
	}

	public static DeviceManager getInstance() {
		return INSTANCE;
	}

	/**
	 * @param deviceType 1 phone, 2 tablet
	 */
	public int getDeviceCountByType(int deviceType) {
		Integer n = DBSql.getObject("SELECT COUNT(*) FROM EMM_DEVICE WHERE DEVICETYPE=?", (rs, i) -> rs.getInt(1), deviceType);
		// A type with no devices counts 0, and a null result is also read as 0.
		return n == null ? 0 : n.intValue();
	}
}
