/*
 * Guards uploads of the mobile portal's background pictures and reports the stored file back to
 * the uploader. uploadReady decides whether an upload is accepted and writes an error message to
 * the DCContext when it is not. uploadSuccess fills the reply with the file's name and download
 * URL.
 */
package com.evvalio.emm.commons;

import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.fs.AbstFileProcessor;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.FileProcessorListener;
import com.evvalio.i18n.I18nRes;

import java.util.Map;

/**
 * The background pictures of the mobile portal: shown on the devices' sign-in page, so anyone
 * may download them; only console users may upload them, and only pictures.
 */
public class MobilePortalFileProcessor extends AbstFileProcessor implements FileProcessorListener {

	/**
	 * Matched against the lowercased file name, so "Logo.PNG" passes and "logo.png.exe" does not.
	 */
	private static final String[] PICTURES = { ".png", ".jpg", ".jpeg", ".gif", ".bmp", ".webp" };

	@Override
	public boolean uploadReady(Map<String, Object> param) {
		DCContext context = (DCContext) param.get("DCContext");
		UserContext me = context.getSession();
		// Only a session with scope "A" may upload; an upload with no session is refused as well.
		if (me == null || !"A".equals(me.getSessionScope())) {
			context.setDCMessage("error", I18nRes.findValue("_bpm.platform", "无权访问该文件"));
			return false;
		}
		// A missing file name becomes "", which matches no extension and is refused.
		String name = context.getFileName() == null ? "" : context.getFileName().toLowerCase();
		for (String ext : PICTURES) {
			if (name.endsWith(ext)) {
				return true;
			}
		}
		context.setDCMessage("error", I18nRes.findValue("_bpm.platform", "只能上传图片文件"));
		return false;
	}

	@Override
	public boolean downloadValidate(Map<String, Object> param) {
		return true;
	}

	@Override
	public void uploadSuccess(Map<String, Object> param) {
		DCContext context = (DCContext) param.get("DCContext");
		context.setDCMessage("ok", "");
		// Both values are read from the context after the upload, so the caller gets the name and
		// URL as stored.
		context.getDCMessage().addAttr("fileName", context.getFileName());
		context.getDCMessage().addAttr("url", context.getDownloadURL());
	}
}
