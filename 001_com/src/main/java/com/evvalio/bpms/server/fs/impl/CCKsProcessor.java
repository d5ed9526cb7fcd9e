/*
 * Handles a finished file upload by taking the uploaded file's name and stored value from the
 * DCContext in the parameter map and passing both to a new WsKeyStoreProfile as its key store
 * name.
 */
package com.evvalio.bpms.server.fs.impl;

import com.evvalio.bpms.cc.wscenter.WsKeyStoreProfile;
import com.evvalio.bpms.server.fs.AbstFileProcessor;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.FileProcessorListener;

import java.util.Map;

public class CCKsProcessor extends AbstFileProcessor implements FileProcessorListener{

	@Override
	public void uploadSuccess(Map<String, Object> param) {
		// The map must hold the context under the key "DCContext"; if it doesn't, ctx is null and
		// the next line throws.
		DCContext ctx = (DCContext)param.get("DCContext");
		String fileName = ctx.getFileName();
		String fileValue = ctx.getFileValue();
		WsKeyStoreProfile profile = new WsKeyStoreProfile();
		profile.setKeyStoreName(fileValue, fileName);
	}

}
