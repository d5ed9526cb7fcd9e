/*
 * Guards app resource repositories by session scope: uploadReady and downloadValidate both pass
 * only for a session whose scope is "A"; otherwise they record an error message and refuse.
 * downloadContent serves only the bpmnimg group from the app's process folder and returns null for
 * every other group, so that ReadDCFile falls back to its own reading.
 */
package com.evvalio.bpms.server.fs.impl;

import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.fs.AbstFileProcessor;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.FileProcessorListener;
import com.evvalio.i18n.I18nRes;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Map;

/**
 * Files the platform writes for an app by code (icons, the packed app file): only a signed-in
 * console user (session scope "A") may read or write them. The process pictures (group bpmnimg)
 * are read beside their definitions, in the app's repository/process/&lt;processDefId&gt;/.
 */
public class AppResourceFileProcessor extends AbstFileProcessor implements FileProcessorListener {

	@Override
	public boolean uploadReady(Map<String, Object> param) {
		return isConsoleUser((DCContext) param.get("DCContext"));
	}

	@Override
	public boolean downloadValidate(Map<String, Object> param) {
		return isConsoleUser((DCContext) param.get("DCContext"));
	}

	@Override
	public InputStream downloadContent(Map<String, Object> param) throws Exception {
		DCContext context = (DCContext) param.get("DCContext");
		if (!"bpmnimg".equals(context.getGroupValue())) {
			return null;
		}
		File dir = new File(AppsAPIManager.getInstance().getResourceRealpath(context.getAppId(), "repository/process")).getCanonicalFile();
		// fileValue names the subfolder and fileName the file inside it; the canonical forms
		// resolve any ".." before the check below.
		File file = new File(dir, context.getFileValue() + "/" + context.getFileName()).getCanonicalFile();
		// Appending the separator makes a sibling folder whose name starts with "process" fail the
		// prefix test. A path that leaves the folder, or that is not a regular file, gives null.
		return file.getPath().startsWith(dir.getPath() + File.separator) && file.isFile() ? new FileInputStream(file) : null;
	}

	@Override
	public void uploadSuccess(Map<String, Object> param) {
		DCContext context = (DCContext) param.get("DCContext");
		context.setDCMessage("ok", "");
		context.getDCMessage().addAttr("fileName", context.getFileName());
		context.getDCMessage().addAttr("url", context.getDownloadURL());
	}

	private boolean isConsoleUser(DCContext context) {
		UserContext me = context.getSession();
		// A null session is refused just like any other scope.
		if (me != null && "A".equals(me.getSessionScope())) {
			return true;
		}
		context.setDCMessage("error", I18nRes.findValue("_bpm.platform", "无权访问该文件"));
		return false;
	}
}
