/*
 * Handles form HTML editor uploads by reporting where the stored file can be fetched. uploadReady
 * runs the base step, then returns an ok message with the file name and a URL made of "/r/" plus
 * the context's download URL minus its first two characters. uploadSuccess adds the unchanged
 * download URL under "url".
 */
package com.evvalio.bpms.server.fs.impl;

import com.evvalio.bpms.server.fs.AbstFileProcessor;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.FileProcessorListener;

import java.util.Map;

public class FormUIHTMLEditorProcessor extends AbstFileProcessor 
	implements FileProcessorListener {

	@Override
	public boolean uploadReady(Map<String, Object> param) {
		// The base result is not used; this method always returns true.
		super.uploadReady(param);
		DCContext context= (DCContext)param.get("DCContext");
		String fileName=context.getFileName();
		context.setFileName(fileName);
		
		StringBuilder url = new StringBuilder();
		url.append("/r/")
		   .append(context.getDownloadURL().substring(2));
		context.setDCMessage("ok", "");
		context.getDCMessage().addAttr("url", url.toString());
		context.getDCMessage().addAttr("fileName", fileName);
		
		return true;
	}
	
	@Override
	public void uploadSuccess(Map<String, Object> param) {
		DCContext context= (DCContext)param.get("DCContext");
		
		StringBuilder url = new StringBuilder();
		url.append(context.getDownloadURL());
		context.getDCMessage().addAttr("url", url.toString());
	}

}
