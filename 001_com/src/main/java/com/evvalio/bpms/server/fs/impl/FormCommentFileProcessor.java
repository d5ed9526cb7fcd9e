/*
 * Handles comment attachments by reading the upload's settings from the group value as JSON, then
 * delegating the write to the inherited writeUIFile under a new context whose group is the
 * attachment id. Any message the write leaves on that new context is copied back to the caller's
 * context. The write's result becomes the answer to uploadReady.
 */
package com.evvalio.bpms.server.fs.impl;

import com.alibaba.fastjson.JSONObject;
import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.dc.DCProfileManager;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilString;

import java.io.InputStream;
import java.util.Map;

/**
 * Attachments of the comments (opinions) of a task: stored like form attachments, each under
 * its own id, in the "!form-comment-file-" repository. The group value carries the upload's
 * settings as JSON (processInstId, taskInstId, boId, boDefId, boItemName, formFileId, remark).
 */
public class FormCommentFileProcessor extends FormUIFileProcessor {

	public static final String REPOSITORY = "!form-comment-file-";

	@Override
	public boolean uploadReady(Map<String, Object> param) {
		DCContext context = (DCContext) param.get("DCContext");
		// Any other repository is refused outright, before the data is touched.
		if (!REPOSITORY.equals(context.getRepositoryName())) {
			return false;
		}
		String appId = context.getAppId();
		InputStream in = (InputStream) param.get("data");
		String configStr = context.getGroupValue();
		// A group value without "{" is not parsed and gives empty settings; every setting then
		// reads as null, and a new attachment id is made.
		JSONObject config = configStr != null && configStr.contains("{") ? JSONObject.parseObject(configStr) : new JSONObject();
		String formFileId = config.getString("formFileId");
		// A given formFileId is reused as the group and passed on with isCreate false; without
		// one, a fresh UUID is made.
		boolean isCreate = UtilString.isEmpty(formFileId);
		if (isCreate) {
			formFileId = UUIDGener.getUUID();
		}
		String boDefId = config.getString("boDefId");
		// A missing or unknown boDefId gives a null model, and then an empty BO name is passed on.
		BOModel boModel = UtilString.isEmpty(boDefId) ? null : BOCache.getInstance().getModel(boDefId);
		DCContext fileContext = new DCContext(context.getSession(), DCProfileManager.getDCProfile(appId, REPOSITORY), appId, formFileId, context.getFileValue(), context.getFileName(), context.getExtParam());
		boolean ok = writeUIFile(fileContext, appId, in, config.getString("processInstId"), config.getString("taskInstId"), config.getString("boId"), config.getString("boItemName"), boModel == null ? "" : boModel.getName(), formFileId, config.getString("remark"), isCreate);
		if (fileContext.getDCMessage() != null) {
			context.setDCMessage(fileContext.getDCMessage());
		}
		return ok;
	}
}
