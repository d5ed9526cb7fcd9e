/*
 * Picks the store for a document context and routes reads and writes through it. A cloud store
 * built from a registered plugin profile is used when one applies and accepts the context;
 * otherwise a local file store is used.
 */
package com.evvalio.bpms.server.fs.dc;

import com.evvalio.apps.resource.plugin.profile.DCStorePluginProfile;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.dc.cloud.AbstDCStore;
import com.evvalio.bpms.server.fs.dc.cloud.DCStoreProfileManager;
import com.evvalio.bpms.server.fs.dc.impl.FileStore;

import java.io.InputStream;

public class DCStoreUtil {

	public static void write(DCContext dc,InputStream in) throws Exception{
		create(dc).write(in);
	}
	
	public static InputStream read(DCContext dc) throws Exception{
		return create(dc).read();
	}
	
	public static boolean isCloud(DCContext dc){
		// Unlike create, this check does not require dc.getDCProfile() to be non-null.
		DCStorePluginProfile cloudDCProfileAllScope = AbstDCStore.findCloudDCPluginProfile(dc.getAppId());
		if(cloudDCProfileAllScope!=null){
			AbstDCStore tp = DCStoreProfileManager.getCloudFileObject(cloudDCProfileAllScope, dc);
			return okTp(tp);
		}
		return false;
	}
	
	
	public static AbstDCStore create(DCContext dc){
		if(dc.getDCProfile()!=null){
			DCStorePluginProfile cloudDCProfileAllScope = AbstDCStore.findCloudDCPluginProfile(dc.getAppId());
			if(cloudDCProfileAllScope!=null){
				AbstDCStore tp = DCStoreProfileManager.getCloudFileObject(cloudDCProfileAllScope, dc);
				if(okTp(tp)){
					return tp;
				}
			}
		}
		return FileStore.create(dc);
	}
	
	
	/**
	 * A store qualifies when its context is not ignored and its cloud state is null or reports
	 * cloud. With the default InitCloudState, isCloud is true, so only isIgnore decides.
	 */
	private static boolean okTp(AbstDCStore tp){
		if(!tp.isIgnore()){
			if(tp.getCloudState()==null || tp.getCloudState().isCloud()){
				return true;
			}
		}
		return false;
	}
}
