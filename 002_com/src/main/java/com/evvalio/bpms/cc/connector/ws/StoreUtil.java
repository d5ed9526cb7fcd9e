/*
 * Reads a keystore's type, password and file location from the fields of one CCModel.
 */
package com.evvalio.bpms.cc.connector.ws;

import com.evvalio.bpms.cc.model.CCModel;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.dc.DCProfileManager;

public class StoreUtil {
	private CCModel ccModel;
	public StoreUtil(CCModel ccModel){
		this.ccModel = ccModel;
	}
	public String getType(){
		return ccModel.getString("storetype");
	}
	
	public String getPass() {
		return  ccModel.getString("storepwd");
	}
	
	public String getFilePath() {
		String fn=ccModel.getString("storefile");
		// The stored file name is resolved under the app's "cc" profile, the "keystore" group and
		// this model's id.
		DCContext dc= new DCContext(null,DCProfileManager.getDCProfile(ccModel.getAppId(),"cc"),ccModel.getAppId(),"keystore",ccModel.getId(),fn);
		return dc.getFilePath();
		
	}
}
