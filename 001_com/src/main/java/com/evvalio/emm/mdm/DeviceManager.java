package com.evvalio.emm.mdm;

public class DeviceManager {
	public static DeviceManager getInstance() {
		return null;
	}
}
