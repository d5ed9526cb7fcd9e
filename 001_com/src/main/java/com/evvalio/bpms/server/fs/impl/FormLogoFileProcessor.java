package com.evvalio.bpms.server.fs.impl;

import com.evvalio.bpms.server.fs.AbstFileProcessor;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.FileProcessorListener;
import com.evvalio.i18n.I18nRes;

import java.util.Map;

/**
 * The logo picture of a form design: only picture files are taken.
 */
public class FormLogoFileProcessor extends AbstFileProcessor implements FileProcessorListener {

	private static final String[] PICTURES = { ".png", ".jpg", ".jpeg", ".gif", ".bmp", ".svg" };

	@Override
	public boolean uploadReady(Map<String, Object> param) {
		DCContext context = (DCContext) param.get("DCContext");
		String name = context.getFileName().toLowerCase();
		for (String ext : PICTURES) {
			if (name.endsWith(ext)) {
				return true;
			}
		}
		context.setDCMessage("error", I18nRes.findValue("_bpm.platform", "只能上传图片文件") + "[" + context.getFileName() + "]");
		return false;
	}

	@Override
	public void uploadSuccess(Map<String, Object> param) {
		DCContext context = (DCContext) param.get("DCContext");
		context.setDCMessage("ok", "");
		context.getDCMessage().addAttr("fileName", context.getFileName());
		context.getDCMessage().addAttr("url", context.getDownloadURL());
	}
}
