/*
 * Stores form attachment uploads on disk and serves them back for download, acting as the
 * file-processor listener for the "!form-ui-file-" repository. uploadReady reads upload options
 * from the context's JSON group value and checks the BO model and the group name. It then rebuilds
 * the DCContext against that repository's profile and hands off to writeUIFile. writeUIFile writes
 * the stream inside the context directory, encrypts it if configured, then inserts or updates the
 * FormFileModel record and writes an audit entry. downloadContent looks the record up by group
 * value to decide whether to decrypt the file or read the plain file into memory.
 */
package com.evvalio.bpms.server.fs.impl;

import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.dao.ProcessRuntimeDaoFactory;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.commons.formfile.FormFileUtil;
import com.evvalio.bpms.commons.formfile.dao.FormFileDao;
import com.evvalio.bpms.commons.formfile.model.FormFileModel;
import com.evvalio.bpms.commons.formfile.model.delegate.FormFile;
import com.evvalio.bpms.commons.security.high.HighSecurity;
import com.evvalio.bpms.form.engine.FormEngineHelper;
import com.evvalio.bpms.server.fs.AbstFileProcessor;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.FileProcessorListener;
import com.evvalio.bpms.server.fs.dc.DCProfileManager;
import com.evvalio.bpms.server.fs.dc.DCUtil;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilIO;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nRes;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Map;

public class FormUIFileProcessor extends AbstFileProcessor implements
		FileProcessorListener {

	@Override
	public boolean uploadReady(Map<String, Object> param) {
		DCContext context = (DCContext) param
				.get("DCContext");
		// Only the form attachment repository is handled; any other repository returns false
		// without touching the stream or the message.
		if (context.getRepositoryName().equals("!form-ui-file-")) {
			String appId = context.getAppId();
			InputStream in = (InputStream) param
					.get("data");
			String configStr = context.getGroupValue();
			JSONObject config = null;
			// A group value without a brace leaves config null, so every option below falls back
			// to an empty string or false.
			if (configStr.contains("{")) {
				config = UtilString.isEmpty(configStr) ? new JSONObject()
						: JSONObject.parseObject(configStr);
			}
			String processInstId = config == null ? ""
					: config.getString("processInstId");
			String taskInstId = config == null ? "" : config
					.getString("taskInstId");
			String boId = config == null ? "" : config.getString("boId");
			String formFileId = config == null ? "" : config
					.getString("formFileId");
			String boDefId = config == null ? "" : config.getString("boDefId");
			String boItemName = config == null ? "" : config
					.getString("boItemName");
			String remark = config == null ? "" : config.getString("remark");
			boolean isWPSOA = config == null ? false : (config
					.containsKey("isWPSOA") ? config
					.getBooleanValue("isWPSOA") : false);
			Boolean copyOnly = config == null ? Boolean.FALSE : config
					.getBoolean("matrixCopyOnly"); // 只复制附件的标识
			// A missing matrixCopyOnly key gives null, which is treated as false.
			boolean copyFileOnly = copyOnly == null ? false : copyOnly
					.booleanValue();
			BOModel boModel = BOCache.getInstance().getModel(boDefId);
			// The upload is refused when boDefId names no cached BO model, and the error message
			// shows that id.
			if (boModel == null) {
				context.setDCMessage("error", I18nRes.findValue("_bpm.platform",
						I18nRes.getUserLanguage(), "文件上传失败原因是")
						+ "[" + boDefId + "]");
				return false;
			}

			boolean isCreate = false;
			// For WPSOA uploads, a given formFileId counts as a create only when no record exists
			// for it yet; in the other branch a given id always means update. An empty id gets a
			// fresh UUID and a create in both branches.
			if (isWPSOA) {
				FormFileDao dao = new FormFileDao();
				if (UtilString.isEmpty(formFileId)) {
					isCreate = true;
					formFileId = UUIDGener.getUUID();
				} else {
					FormFile formFile = dao.queryById(formFileId);
					if (formFile == null) {
						isCreate = true;
					}
				}
			} else {
				if (UtilString.isEmpty(formFileId)) {
					isCreate = true;
					formFileId = UUIDGener.getUUID();
				}
			}

			String groupValue = formFileId;

			// Copy-only uploads use the caller's groupValue as the storage folder instead of the
			// form file id. config is non-null here because copyFileOnly can only be true when the
			// flag was read from it.
			if (copyFileOnly) {// 只复制附件
				groupValue = config.getString("groupValue");
			}

			// The group value becomes a directory name, so path separators and dot names are
			// rejected before any path is built.
			if (!isSingleName(groupValue)) {
				context.setDCMessage("error", I18nRes.findValue("_bpm.platform",
						I18nRes.getUserLanguage(), "文件上传失败原因是")
						+ "[" + groupValue + "]");
				return false;
			}

			// The context is rebuilt from the form-ui profile so its path resolves under the new
			// group value, while the session, file value, file name and extra params carry over.
			context = new DCContext(context.getSession(),
					DCProfileManager.getDCProfile(appId,
							"!form-ui-file-"), appId,
					groupValue, context.getFileValue(),
					context.getFileName(), context.getExtParam());
			return writeUIFile(context, appId, in, processInstId, taskInstId,
					boId, boItemName, boModel.getName(), formFileId, remark,
					isCreate, copyFileOnly);
		}
		return false;
	}

	@Override
	public void uploadSuccess(Map<String, Object> param) {
		DCContext context = (DCContext) param
				.get("DCContext");
		context.setDCMessage("ok", "");
		context.getDCMessage().addAttr("fileName", context.getFileName());
	}

	/**
	 * Overload that always registers the file record, because it passes copyFileOnly as false.
	 */
	protected boolean writeUIFile(DCContext context, String appId,
			InputStream in, String processInstId, String taskInstId,
			String boId, String boItemName, String boName, String formFileId,
			String remark, boolean isCreate) {
		return writeUIFile(context, appId, in, processInstId, taskInstId, boId,
				boItemName, boName, formFileId, remark, isCreate, false);
	}

	/**
	 * Returns false with an error message on any write failure, leaving no database record. On
	 * success the record is created, or only its remark is updated, unless copyFileOnly is set.
	 */
	protected boolean writeUIFile(DCContext context, String appId,
			InputStream in, String processInstId, String taskInstId,
			String boId, String boItemName, String boName, String formFileId,
			String remark, boolean isCreate, boolean copyFileOnly) {
		int fileSize = 0;
		String outFile = context.getPath() + context.getFileName();

		boolean isEncrypt = FormFileUtil.getInstance().isEncrypt(boItemName,
				boName);
		String newFileName = context.getFileName();
		// The stored name is encrypted when the BO item is configured for encryption, but the
		// record keeps the original name, so downloadContent must repeat this derivation.
		if (isEncrypt) {
			newFileName = DCUtil.encryptFileName(context.getFileName());
		}
		context.setSecurityFileName(newFileName);
		outFile = context.getPath() + newFileName;

		FileOutputStream fos = null;
		boolean fosIsClose = false;
		try {
			File file = new File(context.getPath());
			File target = new File(outFile);
			// Canonical containment check: a name such as "../x" resolves outside the context
			// directory and is rejected with the name as the message. The appended separator also
			// stops a sibling folder such as "dir2" from matching the prefix "dir".
			if (!target.getCanonicalPath().startsWith(
					file.getCanonicalPath() + File.separator)) {
				throw new IOException(context.getFileName());
			}
			if (!file.exists()) {
				file.mkdirs();
			}
			fos = new FileOutputStream(target);
			fileSize = (int) UtilIO.copy(in, fos);
			// The stream is closed before encryption so encryptFile sees the complete file;
			// fosIsClose keeps the finally block from closing it a second time.
			fos.close();
			fosIsClose = true;
			if (isEncrypt) {
				DCUtil.encryptFile(context);
			}
		} catch (Exception e) {
			e.printStackTrace(System.err);
			context.setDCMessage("error", I18nRes.findValue("_bpm.platform",
					I18nRes.getUserLanguage(), "文件上传失败原因是")
					+ "[" + e.getMessage() + "]");
			return false;
		} finally {
			try {
				if (fos != null && !fosIsClose) {
					fos.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// 只上传文件则直接返回，不需要 注册物理文件信息
		if (copyFileOnly) {
			return true;
		}

		FormFileModel model = new FormFileModel();
		model.setId(formFileId);
		model.setAppId(appId);
		model.setBoId(boId);
		model.setBoName(boName);
		if (context.getSession() != null) {
			model.setCreateUser(context.getSession().getUID());
		}
		model.setCreateDate(new Timestamp(new Date().getTime()));
		model.setProcessInstId(processInstId);
		model.setBoItemName(boItemName);
		model.setTaskInstId(taskInstId);
		model.setFileName(context.getFileName());
		model.setFileSize(fileSize);
		model.setRemark(remark);
		FormFileDao dao = new FormFileDao();
		// An update changes only the remark of the existing record; the other fields set on the
		// model above reach only the audit entry.
		if (isCreate) {
			// In high-security mode, a new file on a security-layer process gets a level from
			// keywords in its file name. The keywords are checked in the order 0, 1, 2, so the
			// first match wins; with no keyword the level stays unset.
			if (HighSecurity.isON() && HighSecurity.isSecurityLevel()) {
				ProcessInstance processInst = ProcessRuntimeDaoFactory
						.createProcessInstance().getInstance(processInstId);
				if (processInst != null) {
					ProcessDefinition processDefinition = ProcessDefCache
							.getInstance().getModel(
									processInst.getProcessDefId());
					if (processDefinition.isSecurityLayer()) {
						String filename = context.getFileName();
						if (filename.contains("普通")) {
							model.setSecurityLevel(0);
						} else if (filename.contains("秘密")) {
							model.setSecurityLevel(1);
						} else if (filename.contains("机密")) {
							model.setSecurityLevel(2);
						}
					}
				}
			}
			dao.insert(model);
		} else {
			dao.update(formFileId, remark);
		}
		auditLog(context, model, "upload");
		return true;
	}

	@Override
	public InputStream downloadContent(Map<String, Object> param)
			throws Exception {
		DCContext context = (DCContext) param
				.get("DCContext");

		// On download the group value is the form file id, and its record decides whether the
		// stored file is encrypted.
		String formFileId = context.getGroupValue();
		FormFile formFileModel = new FormFileDao().queryById(formFileId);
		boolean isEncrypt = FormFileUtil.getInstance().isEncrypt(
				formFileModel.getBoItemName(), formFileModel.getBoName());

		AppContext app = AppsAPIManager.getInstance().getAppContext(
				context.getAppId());
		if (app == null) {
			context.getDCMessage().setType("warning");
			context.getDCMessage().setMessage(
					I18nRes.findValue("_bpm.platform", "无效的AppId") + "["
							+ context.getAppId() + "]");
			return null;
		}

		// Same name derivation as writeUIFile, so the encrypted stored name is rebuilt from the
		// original name.
		String newFileName = context.getFileName();
		if (isEncrypt) {
			newFileName = DCUtil.encryptFileName(context.getFileName());
		}
		context.setSecurityFileName(newFileName);

		InputStream in = null;
		// Encrypted files are returned as DCUtil's decrypted stream and skip the in-memory read
		// below.
		if (isEncrypt) {
			in = DCUtil.decryptFile(context);
			auditLog(context, formFileModel, "download");
			return in;
		}
		String realPath = context.getPath() + context.getSecurityFileName();
		try {
			in = new FileInputStream(realPath);
			// The whole file is read into a byte array sized by available(), and the file handle
			// is closed, so the caller receives a stream that holds no open file.
			int len = in.available();
			if (len > 0) {
				byte buf[] = new byte[len];
				try {
					in.read(buf, 0, len);
					ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(
							buf);
					auditLog(context, formFileModel, "download");
					return byteArrayInputStream;
				} finally {
					try {
						if (in != null) {
							in.close();
						}
						context.setDCMessage("ok", I18nRes.findValue(
								"_bpm.platform", "文件已读取完毕"));
					} catch (Exception e) {
						e.printStackTrace(System.err);
					}
				}
			} else {
				// An empty file yields a warning and a null result; read errors also return null,
				// with an error message.
				context.setDCMessage("warning", I18nRes.findValue(
						"_bpm.platform", "文件不可读"));
			}
		} catch (Exception e) {
			e.printStackTrace(System.err);
			context.setDCMessage(
					"error",
					I18nRes.findValue("_bpm.platform", "读取文件发生错误") + "["
							+ e.getMessage() + "]");
			return null;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				in = null;
			} catch (Exception e) {
				e.printStackTrace(System.err);
			}
		}
		return null;
	}

	/**
	 * Empty names pass; ".", ".." and any name containing a forward or back slash fail, so "a/b"
	 * returns false.
	 */
	private static boolean isSingleName(String name) {
		if (UtilString.isEmpty(name)) {
			return true;
		}
		return !name.equals(".") && !name.equals("..")
				&& name.indexOf('/') < 0 && name.indexOf('\\') < 0;
	}

	/**
	 * Shared by upload and download to record the operation name together with the file record.
	 */
	private void auditLog(DCContext context, FormFile formFileModel, String op) {
		FormEngineHelper.getInstance()
				.operateAuditLog(context, formFileModel, op);
	}
}
