package com.evvalio.bpms.server.fs.impl;

import com.evvalio.bpms.server.fs.AbstFileProcessor;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.FileProcessorListener;
import com.evvalio.i18n.I18nRes;

import java.util.Map;

/**
 * The Excel file a user uploads to import rows into a form's sub table: only .xls and .xlsx are
 * taken; the answer names the stored file so the import can read it.
 */
public class FormGridImportProcessor extends AbstFileProcessor implements FileProcessorListener {

	@Override
	public boolean uploadReady(Map<String, Object> param) {
		DCContext context = (DCContext) param.get("DCContext");
		String name = context.getFileName().toLowerCase();
		if (name.endsWith(".xls") || name.endsWith(".xlsx")) {
			return true;
		}
		context.setDCMessage("error", I18nRes.findValue("_bpm.platform", "只能导入Excel文件") + "[" + context.getFileName() + "]");
		return false;
	}

	@Override
	public void uploadSuccess(Map<String, Object> param) {
		DCContext context = (DCContext) param.get("DCContext");
		context.setDCMessage("ok", "");
		context.getDCMessage().addAttr("fileName", context.getFileName());
		context.getDCMessage().addAttr("groupValue", context.getGroupValue());
		context.getDCMessage().addAttr("fileValue", context.getFileValue());
	}
}
