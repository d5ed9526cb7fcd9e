/*
 * Accepts every upload by leaving all other events to AbstFileProcessor. On success it only
 * records an ok message on the context, with the file name and download URL as its attrs, so the
 * caller can answer with them.
 */
package com.evvalio.bpms.server.fs.impl;

import com.evvalio.bpms.server.fs.AbstFileProcessor;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.FileProcessorListener;

import java.util.Map;

/**
 * The repositories the engine writes by code (process variables, large BO texts, form
 * snapshots): every upload is kept and answered with the file's name and download link.
 */
public class CommonFileProcessor extends AbstFileProcessor implements FileProcessorListener {

	@Override
	public void uploadSuccess(Map<String, Object> param) {
		DCContext context = (DCContext) param.get("DCContext");
		context.setDCMessage("ok", "");
		context.getDCMessage().addAttr("fileName", context.getFileName());
		context.getDCMessage().addAttr("url", context.getDownloadURL());
	}
}
