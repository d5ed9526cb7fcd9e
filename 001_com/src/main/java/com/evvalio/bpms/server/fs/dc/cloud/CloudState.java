/*
 * Read-only view of a store's cloud status, push flag and related identifiers.
 */
package com.evvalio.bpms.server.fs.dc.cloud;

public interface CloudState {
	public boolean isCloud();
	public boolean isPush();
	public String getCloudId();
	public String getCloudAppId();
	public String getCloudInfo();
	public String getSysFilesId();
}
