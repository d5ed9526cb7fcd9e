/*
 * Gives the FileProcessorListener upload and download callbacks defaults that let processing go
 * on: the ready and validate checks return true, downloadContent returns null, and the other hooks
 * do nothing, so a subclass overrides only the steps it needs.
 */
package com.evvalio.bpms.server.fs;

import java.io.InputStream;
import java.util.Map;

public abstract class AbstFileProcessor implements FileProcessorListener {
	
	@Override
	public boolean uploadReady(Map<String, Object> param) {
		return true;
	}
	
	@Override
	public void uploadBeforeEncrypt(Map<String, Object> param) {
		return;
	}

	@Override
	public void uploadSuccess(Map<String, Object> param) {

	}

	@Override
	public void uploadError(Map<String, Object> param) {

	}

	@Override
	public boolean downloadValidate(Map<String, Object> param) {
		return true;
	}

	@Override
	public InputStream downloadContent(Map<String, Object> param) throws Exception {
		return null;
	}

	@Override
	public void downloadComplete(Map<String, Object> param) {

	}

}
