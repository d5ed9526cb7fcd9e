/*
 * Backs form attachments stored in document-center repositories. It builds the JSON and HTML link
 * fragments that list a file, picks a preview or download URL for PC and mobile clients, and
 * deletes records together with their stored files. An image attachment can get a derived
 * thumbnail in the same directory, named by an MD5 digest of the file name plus
 * "picturelogo_thum.jpg". Watermarking and compression read that thumbnail when it exists and
 * rewrite it, encrypting it when the field's component setting asks for encryption. They record
 * their state in the record's EXT1 column as "XY,width". Per-field options (encryption, fixed
 * compression width, watermark source) come from the BO item's component setting JSON.
 */
package com.evvalio.bpms.commons.formfile;

import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.plugin.profile.DCPluginProfile;
import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.bpmn.engine.dao.ProcessRuntimeDaoFactory;
import com.evvalio.bpms.bpmn.engine.model.run.TaskCommentTempModel;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.commons.formfile.dao.FormFileDao;
import com.evvalio.bpms.commons.formfile.model.FormFileModel;
import com.evvalio.bpms.commons.formfile.model.delegate.FormFile;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.DispatcherRequest;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.dc.DCProfileManager;
import com.evvalio.bpms.server.fs.dc.DCUtil;
import com.evvalio.bpms.server.fs.file.ReadDCFile;
import com.evvalio.bpms.util.AES;
import com.evvalio.bpms.util.Html;
import com.evvalio.bpms.util.MD5;
import com.evvalio.bpms.util.UtilFile;
import com.evvalio.bpms.util.UtilImage;
import com.evvalio.bpms.util.UtilJson;
import com.evvalio.bpms.util.UtilSerialize;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.AppAPI;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializeFilter;

import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 附件操作帮助类
 */
public class FormFileUtil {
	/**
	 * Single shared instance returned by getInstance; the class keeps no mutable instance state,
	 * so all callers share it freely.
	 */
	private static FormFileUtil helper = new FormFileUtil();

	private FormFileUtil() {

	}

	public static FormFileUtil getInstance() {
		return helper;
	}

	/**
	 * 加密文件
	 * 
	 * @param context
	 * @param path
	 * @param realPath
	 */
	public static int encryptFile(DCContext context, String path, String realPath) {
		// Encrypts the plain file at realPath into path, using the key DCUtil derives from the
		// destination path, then deletes the plain file. The returned size is the source byte
		// count in whole kilobytes by integer division: 2047 bytes gives 1, and anything under
		// 1024 gives 0. An empty source produces an empty destination file and returns 0.
		int fileSize = 0;
		String password = DCUtil.getSecurityKey(path); // 按照路径获取秘钥
		FileOutputStream out = null;
		FileInputStream in = null;
		File inFile = new File(realPath);
		File outFile = new File(path);
		try {
			in = new FileInputStream(inFile);
			out = new FileOutputStream(outFile);
			// On a freshly opened file stream, available() reports the remaining length, so it
			// serves as the file size before anything is read.
			int len = in.available();
			fileSize = len;
			if (len > 0) {
				AES.encrypt(in, out, password); // 加密数据并写入目标文件
			}
		} catch (Exception e) {
			e.printStackTrace(System.err);
		} finally {
			try {
				in.close();
				in = null;
				out.close();
				out = null;
			} catch (Exception e) {

			}

			// Runs in finally, so the plain source at realPath is removed on success and on
			// failure alike; callers must not use it afterwards.
			inFile.delete();
		}
		return fileSize / 1024;
	}

	/**
	 * 获取临时文件（给缩略图用的）
	 * 
	 * @param dcContext
	 * @param origImgFileName
	 * @return
	 */
	public static File getTempThumbImageFile(DCContext dcContext, String origImgFileName) {
		// Copies the stored content of dcContext, as ReadDCFile returns it, into a new temporary
		// file whose name starts with origImgFileName and keeps its extension; for example "a.png"
		// gives the suffix ".png". The caller owns the returned file and must delete it, which
		// every caller here does in a finally block. Failures are only printed. The result is null
		// if the temp file could not be created, and may be partly written if copying failed.
		String postfix = "";
		// 获取文件后缀名
		int postfixIdx = origImgFileName.lastIndexOf(".");
		if (postfixIdx != -1) {
			postfix = origImgFileName.substring(postfixIdx, origImgFileName.length());
		}

		// The reader's stream is cast to ByteArrayInputStream, so the whole stored file is held in
		// memory before it is copied.
		ByteArrayInputStream data = (ByteArrayInputStream) ReadDCFile.getInstance().read(dcContext);
		int readSize = 0;
		OutputStream dos = null;
		FileOutputStream os = null;
		File tempFile = null;
		try {
			// 临时文件
			tempFile = File.createTempFile(origImgFileName, postfix);
			os = new FileOutputStream(tempFile);
			dos = new DataOutputStream(os);
			// Copies 1024 bytes at a time; read returns -1 once the in-memory stream is exhausted,
			// which ends the loop.
			byte[] bytes = new byte[1024];
			readSize = data.read(bytes);
			while (readSize > 0) {
				dos.write(bytes, 0, readSize);
				readSize = data.read(bytes);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closing the DataOutputStream also closes the wrapped FileOutputStream, so the second
			// close below has no further effect.
			if (dos != null) {
				try {
					dos.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (os != null) {
				try {
					os.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return tempFile;
	}

	/**
	 * 根据文件名的后缀得到文件图标
	 */
	public String getFileIcon(String fileName) {
		return UtilFile.getFileSuffixIcon(fileName);
	}

	/**
	 * 描述：根据文件的Size获取其描述大小 <br />
	 */
	public String getFileSize(long fileSize) {
		// Picks the largest unit the size reaches, using binary thresholds (1024, 1024², 1024³),
		// and prints two decimals: 1536 gives "1.50KB" and 3145728 gives "3.00MB". The "#.00"
		// pattern prints no leading zero, so 0 bytes shows as ".00B".
		DecimalFormat df = new DecimalFormat("#.00");
		String fileSizeString = "";
		if (fileSize < 1024) {
			fileSizeString = df.format((double) fileSize) + "B";
		} else if (fileSize < 1048576) {
			fileSizeString = df.format((double) fileSize / 1024) + "KB";
		} else if (fileSize < 1073741824) {
			fileSizeString = df.format((double) fileSize / 1048576) + "MB";
		} else {
			fileSizeString = df.format((double) fileSize / 1073741824) + "GB";
		}
		return fileSizeString;
	}

	/**
	 * @param userContext
	 * @param fileModel
	 * @param repositoryName
	 * @param clazz
	 * @param groupValue
	 *            对应platform_formfile表ID的字段
	 * @param fileValue
	 *            对应platform_formfile表BOFIELDNAME的字段
	 * @return
	 */
	public JSONObject getFileModelJSONObject(UserContext userContext, FormFile fileModel, String repositoryName,
			String clazz, String groupValue, String fileValue) {
		// Serializes the record through FileJsonValueProcessor and parses it back, so the returned
		// object holds the record's fields plus downloadUrl and a removeUrl HTML anchor. The
		// DCContext is addressed by groupValue and fileValue exactly as given, so callers must
		// pass the pair the file was stored under; fileHistoryVersion passes the record ID and the
		// field name.
		SerializeFilter[] filters = new SerializeFilter[] { new FileJsonValueProcessor() };
		JSONObject file = UtilSerialize.parseObject(JSONObject.toJSONString(fileModel, filters));
		DCContext dcContext = new DCContext(userContext,
				DCProfileManager.getDCProfile(fileModel.getAppId(), repositoryName), fileModel.getAppId(), groupValue,
				fileValue, fileModel.getFileName());
		String downLoadUrl = dcContext.getDownloadURL();
		// 如果是移动终端
		if (userContext.isMobileClient()) {
			downLoadUrl = getFileUrlForMobile(dcContext.getFileName(), userContext, dcContext);
		}
		file.put("downloadUrl", downLoadUrl);
		// The anchor passes the record ID, app ID, BO ID, field value and file name to the
		// client-side AWSFormOpinionList.removeFile handler.
		file.put("removeUrl",
				"<a href='#'  "
						+ Html.toHtmlJSEvent("onclick", "AWSFormOpinionList.removeFile",
								new Object[] { fileModel.getId(), fileModel.getAppId(), fileModel.getBoId(), fileValue,
										fileModel.getFileName() })
						+ "><img src='../apps/_bpm.portal/img/cancel.png' title=\""
						+ I18nRes.findValue("_bpm.platform", "删除") + "\" />");
		return file;
	}

	/**
	 * Builds the same JSON as getFileModelJSONObject but adds a downloadBtn entry: an icon image
	 * followed by either a plain link or a clickable span. The span, which opens
	 * AWSFile.officeFilePreview, is used on PC when the online document app is active and supports
	 * the extension. The link title states the watermark and compression state read from EXT1;
	 * "10,610" reads as watermarked and not compressed, while an empty EXT1 reads as neither.
	 * Comment-file attachments get no such title.
	 */
	public JSONObject getFileModelJSONObjectPreview(UserContext userContext, FormFile fileModel, String repositoryName,
			String groupValue, String fileValue) {
		SerializeFilter[] filters = new SerializeFilter[] { new FileJsonValueProcessor() };
		JSONObject file = UtilSerialize.parseObject(JSONObject.toJSONString(fileModel, filters));
		String fileName = fileModel.getFileName();
		StringBuilder fileInfo = new StringBuilder();
		String imgIcon = getInstance().getFileIcon(fileName);
		// 格式：(图标)文件名
		fileInfo.append("<img border=0 width='20' src='").append(imgIcon).append("' align='absmiddle'>&nbsp;");
		DCContext dcContext = new DCContext(userContext,
				DCProfileManager.getDCProfile(fileModel.getAppId(), repositoryName), fileModel.getAppId(), groupValue,
				fileValue, fileName);
		String downloadBtn = "";
		String downLoadUrl = dcContext.getDownloadURL();
		String titleText = "";
		// getPictureFlag returns "" unless EXT1 has the "XY,width" shape, and any value other than
		// "1" counts as off.
		String waterMarkFlag = getInstance().getPictureFlag(fileModel.getExt1(), "1"); // 1有水印，否则无水印
		if (!repositoryName.equals("!form-comment-file-")) {
			if (waterMarkFlag.equals("1")) {
				titleText = titleText + I18nRes.findValue("_bpm.platform", "有水印");
			} else {
				titleText = titleText + I18nRes.findValue("_bpm.platform", "无水印");
			}
			String compressFlag = getInstance().getPictureFlag(fileModel.getExt1(), "2"); // 1已压缩，否则未压缩
			if (compressFlag.equals("1")) {
				titleText = titleText + "&nbsp;&nbsp;" + I18nRes.findValue("_bpm.platform", "已压缩");
			} else {
				titleText = titleText + "&nbsp;&nbsp;" + I18nRes.findValue("_bpm.platform", "未压缩");
			}
		}
		// 手机端展现
		if (userContext != null && userContext.isMobileClient()) {
			downLoadUrl = getFileUrlForMobilePreview(dcContext.getFileName(), userContext, dcContext);
			downloadBtn = "<a target=_blank href=\"" + downLoadUrl + " \"><span style='color:blue'>"
					+ escapeHtmlText(fileName) + "</span></a>";
		}

		else // pc端展现
		{
			AppAPI appAPI = SDK.getAppAPI();
			// Office preview needs the online document app installed and active, and the file name
			// must end with one of the types that app reports through getSupportType.
			AppContext appCtx = appAPI.getAppContext("com.evvalio.apps.addons.onlinedoc");// 安装在线预览应用
			boolean canPreviewOfficeFlag = appCtx != null && SDK.getAppAPI().isActive(appCtx);
			canPreviewOfficeFlag = canPreviewOfficeFlag ? isSupportFormat(fileModel,appCtx, userContext) : false;
			String subfix = "";// 文件后缀
			String extension = "";
			if (fileName.indexOf(".") > -1) {
				extension = fileName.substring(fileName.lastIndexOf("."), fileName.length());
			}
			if (!UtilString.isEmpty(extension) && extension.length() > 0) {
				subfix = extension.substring(1);
			}
			// 根据是否支持在线预览拼接超链接
			if (canPreviewOfficeFlag) {
				// These are the keys previewFile reads back from its groupValue (boId, formFileId,
				// taskInstId, boItemName); formFileId is groupValue, the record ID.
				JSONObject groupValueJson = new JSONObject();
				groupValueJson.put("processInstId", fileModel.getProcessInstId());// 流程实例ID
				groupValueJson.put("taskInstId", fileModel.getTaskInstId());// 任务实例ID
				groupValueJson.put("boId", fileModel.getBoId());
				groupValueJson.put("formFileId", groupValue);// 附件ID
				groupValueJson.put("boItemName", fileModel.getBoItemName());
				// The values 0, 1, 1, 2 match previewFile's codes for preview-only, copy allowed,
				// print allowed and download allowed.
				downloadBtn = "<span style='color:blue;cursor:pointer;white-space: normal;' " + "title='" + titleText
						+ "' "
						+ Html.toHtmlJSEvent("onclick", "AWSFile.officeFilePreview",
								new Object[] { downLoadUrl, fileModel.getFileName(), groupValueJson, repositoryName,
										fileModel.getAppId(), fileValue, 0, 1, 1, 2 })
						+ ">" + escapeHtmlText(fileName) + "</span>";
			} else {
				downloadBtn = "<a target=_blank href=\"" + downLoadUrl
						+ " \"><span style='color:blue;white-space: normal;' title='" + titleText + "'>"
						+ escapeHtmlText(fileName) + "</span></a>";
			}
		}
		// fileInfo.append returns the builder itself, so the stored value is the icon markup
		// followed by the link markup.
		file.put("downloadBtn", fileInfo.append(downloadBtn));
		file.put("removeUrl",
				"<a href='#'  "
						+ Html.toHtmlJSEvent("onclick", "AWSFormOpinionList.removeFile",
								new Object[] { fileModel.getId(), fileModel.getAppId(), fileModel.getBoId(), fileValue,
										fileModel.getFileName() })
						+ "><img src='../apps/_bpm.portal/img/cancel.png' title=\""
						+ I18nRes.findValue("_bpm.platform", "删除") + "\" />");
		return file;
	}

	/**
	 * 将纯文本转换为可放入HTML中的文本
	 * 
	 * @param text
	 * @return
	 */
	private static String escapeHtmlText(String text) {
		// Replaces the five HTML-significant characters with entities, so a file name can sit in
		// element text or in a single- or double-quoted attribute; for example "a&b'.txt" becomes
		// "a&amp;b&#39;.txt". A null text becomes an empty string.
		if (text == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&#39;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * 是否支持文档格式在线预览
	 * 
	 * @param ff 附件
	 * @param appCtx 在线预览应用
	 * @param me 当前在线用户
	 * @return
	 */
	private boolean isSupportFormat(FormFile ff,AppContext appCtx, UserContext me) {
		// Matches by plain, case-sensitive suffix against each comma-separated entry, and asks the
		// online document app for the list on every call.
		String[] supportTypes = getSupportType(me, appCtx).split(",");
		for (String type : supportTypes) {
			if (ff.getFileName().endsWith(type)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 获取允许预览扩展
	 * 
	 * @param ctx
	 * @param appCtx 在线预览应用
	 * @return
	 */
	private String getSupportType(UserContext ctx, AppContext appCtx) {
		// Calls the online document app's getSupportType service with the caller's session and
		// returns data.supportType. A null, failed or data-less response gives an empty string.
		String support = "";
		AppAPI appAPI = SDK.getAppAPI();
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("sid", ctx.getSessionId());
		ResponseObject responseObject = appAPI.callASLP(appCtx,
				"aslp://com.evvalio.apps.addons.onlinedoc/getSupportType", params);

		if (responseObject != null && responseObject.isOk() && responseObject.toJsonObject().get("data") != null) {
			support = UtilJson.optString(responseObject.toJsonObject().getJSONObject("data"), "supportType");
		}
		return support;
	}

	/**
	 * 是否是微信端或移动网页端
	 * 
	 * @param me
	 * @return
	 */
	protected boolean isMobileWeb(UserContext me) {
		// Compares the device type without regard to case; a null user context never counts as
		// mobile web.
		if (me != null && (me.getDeviceType().equalsIgnoreCase("weixin")
				|| me.getDeviceType().equalsIgnoreCase("mobileweb"))) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 是否是安卓端
	 * 
	 * @param me
	 * @return
	 */
	protected boolean isMobileAndroid(UserContext me) {
		// Only mobile clients are checked, using the user agent of the request held by the current
		// DispatcherRequest context; the match ignores case, so "Android" counts.
		if (me.isMobileClient()) {
			String userAgent = DispatcherRequest.getContext().getUserAgent();
			if (userAgent.toLowerCase().contains("android")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Suffixes that the mobile online preview in getFileUrlForMobilePreview accepts; matching is
	 * case-sensitive, so "REPORT.PDF" does not match.
	 */
	private static String[] exts = { ".doc", ".docx", ".wps", ".rtf", ".ppt", ".pptx", ".dps", ".pdf", ".txt", ".java",
			".js", ".css", ".sh", ".bat", ".html", ".htm" };

	private boolean matchExt(String fileName) {
		for (String ext : exts) {
			if (fileName.endsWith(ext)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 预览获取文件的url地址
	 * 
	 * @param fileName
	 * @param me
	 * @param dcContext
	 * @return
	 */
	protected String getFileUrlForMobilePreview(String fileName, UserContext me, DCContext dcContext) {

		// Only WeChat, mobile web and Android clients try an online preview; other clients go
		// straight to the download URL. When the online document app is active, the converter app
		// is never tried, even if the preview call fails.
		if (isMobileWeb(me) || isMobileAndroid(me)) { // 如果是微信，或者安卓终端

			if (SDK.getAppAPI().isActive("com.evvalio.apps.addons.onlinedoc")) {

				if (matchExt(fileName)) { // 支持的文件类型
					AppAPI appAPI = SDK.getAppAPI();
					String sourceAppId = "_bpm.platform";
					String formFileId = dcContext.getGroupValue();
					FormFileDao formFileDao = new FormFileDao();
					// The DCContext's group value is the form file record ID; that record's BO
					// field and BO name decide whether the stored file is encrypted.
					FormFile formFielModel = formFileDao.queryById(formFileId);
					boolean isEncrypt = FormFileUtil.getInstance().isEncrypt(formFielModel.getBoItemName(),
							formFielModel.getBoName());

					Map<String, Object> params = new HashMap<String, Object>();
					params.put("sid", me.getSessionId());
					params.put("fileNameOriginal", fileName);
					params.put("sourceDc", dcContext);
					params.put("isCopy", false);
					params.put("isPrint", false);
					params.put("isEncrypt", isEncrypt);
					params.put("isDownload", false);
					// On mobile the preview is read-only: copy, print and download are all off.
					params.put("isShowDefaultToolbar", false); // 不显示默认工具条
					ResponseObject responseObject = appAPI.callASLP(appAPI.getAppContext(sourceAppId),
							"aslp://com.evvalio.apps.addons.onlinedoc/filePreview", params);
					if (responseObject != null && responseObject.isOk()) {
						String url = responseObject.get("url").toString();
						if (!UtilString.isEmpty(url)) {
							// A relative result such as "./w?x" is made absolute for the mobile
							// client: the configured mobile URL, then "/r", then "/w?x".
							if (url.startsWith("./w")) {
								url = SDK.getConfAPI().getMobileUrl() + "/r" + url.substring(1);
							}
							// Every preview URL returned from this method ends with
							// openNewWebview=true.
							return url + "&openNewWebview=true";
						}
					}
				}

			} else if (SDK.getAppAPI().isActive("com.evvalio.apps.poi.converter")) { // 如果文件转换服务已启用

				// 检测预览文件的类型
				if (fileName.endsWith(".doc") || fileName.endsWith(".docx") || fileName.endsWith(".ppt")
						|| fileName.endsWith(".pptx") || fileName.endsWith(".xls") || fileName.endsWith(".xlsx")
						|| fileName.endsWith(".pdf")) {
					// The converter renders office and PDF files to HTML; it also accepts
					// spreadsheets, which exts does not list.
					String aslp = "aslp://com.evvalio.apps.poi.converter/fileToHTML";
					Map<String, Object> params = new HashMap<String, Object>();
					params.put("dcContext", dcContext.toJson());
					params.put("sid", me.getSessionId());
					ResponseObject ro = SDK.getAppAPI()
							.callASLP(SDK.getAppAPI().getAppContext("com.evvalio.apps.poi.converter"), aslp, params);

					if (ro.isOk()) {
						String url = (String) ro.get("url");
						if (!UtilString.isEmpty(url)) {
							return url + "&openNewWebview=true";
						}
					}
				}
			}
		}
		// 无法在线预览时返回下载地址，并添加参数mobileAttachment=true标识移动端附件
		return dcContext.getDownloadURL() + "&mobileAttachment=true";
	}

	/**
	 * 获取文件的url地址
	 * 
	 * @param fileName
	 * @param me
	 * @param dcContext
	 * @return
	 */
	private String getFileUrlForMobile(String fileName, UserContext me, DCContext dcContext) {
		// Unlike the preview variant, this checks only that the converter app context exists, not
		// that it is active. It applies to every mobile client and returns the converter URL
		// without openNewWebview.
		AppContext appContext = SDK.getAppAPI().getAppContext("com.evvalio.apps.poi.converter");
		if (appContext != null && (fileName.endsWith(".doc") || fileName.endsWith(".docx") || fileName.endsWith(".ppt")
				|| fileName.endsWith(".pptx") || fileName.endsWith(".xls") || fileName.endsWith(".xlsx")
				|| fileName.endsWith(".pdf"))) {

			String aslp = "aslp://com.evvalio.apps.poi.converter/fileToHTML";
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("dcContext", dcContext.toJson());
			params.put("sid", me.getSessionId());
			ResponseObject ro = SDK.getAppAPI()
					.callASLP(SDK.getAppAPI().getAppContext("com.evvalio.apps.poi.converter"), aslp, params);

			if (ro.isOk()) {
				String url = (String) ro.get("url");
				if (!UtilString.isEmpty(url)) {
					return url;
				}
			}
		}
		// 无法转换为html时返回下载地址，并添加参数mobileAttachment=true标识移动端附件
		return dcContext.getDownloadURL() + "&mobileAttachment=true";
	}

	/**
	 * Inserts a new record owned by the current user, stamped with the current time, with an empty
	 * remark and an empty EXT1 (read as no watermark and not compressed). Returns the record only
	 * when the insert reports at least one row; otherwise returns null.
	 */
	public FormFileModel createFormFileModel(UserContext me, String appId, String fileName, String boItemName,
			long fileSize, String boId, String processId, String taskId, int cnt, String groupValue, String fileValue,
			String repositoryName) {
		FormFileModel fileModel = new FormFileModel();
		fileModel.setAppId(appId);
		fileModel.setBoItemName(boItemName);
		fileModel.setFileSize(fileSize);
		fileModel.setFileName(fileName);
		fileModel.setBoId(boId);
		fileModel.setCreateDate(new Timestamp(new Date().getTime()));
		fileModel.setRemark("");
		fileModel.setCreateUser(me.getUserName());
		fileModel.setExt1("");
		fileModel.setTaskInstId(taskId);
		fileModel.setProcessInstId(processId);
		FormFileDao fileDao = new FormFileDao();
		int flag = fileDao.insert(fileModel);
		if (flag > 0) {
			return fileModel;
		} else {
			return null;
		}
	}

	/**
	 * 删除文件
	 * 
	 * @param me
	 * @param id
	 * @param appId
	 * @param boDefId
	 * @param boItemName
	 * @param fileName
	 * @return
	 */
	public String removeFile(UserContext me, String id, String appId, String boDefId, String boItemName,
			String fileName) {
		return removeFile(me, id, appId, boDefId, boItemName, fileName, null);
	}

	/**
	 * Uses the given record only to find its process instance and BO ID, then deletes every record
	 * with the same process instance, file name, BO ID and field, so repeated uploads of one name
	 * are removed together. For each one it removes the stored file and, if present, the MD5-named
	 * thumbnail, from the repository the field selects (comment files use !form-comment-file-). A
	 * missing record gives an OK response with no message.
	 */
	public String removeFile(UserContext me, String id, String appId, String boDefId, String boItemName,
			String fileName, Connection conn) {
		ResponseObject object = ResponseObject.newOkResponse();
		FormFileDao dao = new FormFileDao();
		FormFile formFile = dao.queryById(conn, id);
		// 如果数据库里面存在
		if (formFile != null) {
			String processInstId = formFile.getProcessInstId();
			String boId = formFile.getBoId();
			List<FormFile> list = dao.query(conn, "PROCESSINSTID=? AND FILENAME=? AND BOID=? AND BOFIELDNAME=?",
					processInstId, fileName, boId, boItemName).list();
			MD5 md5 = new MD5();
			for (FormFile formFileModel : list) {
				// id is reassigned to each matching record because each stored file is grouped
				// under its own record ID.
				id = formFileModel.getId();
				if ((formFileModel) != null)
					dao.delete(conn, id);
				// 开始删除存储的文件
				BOModel boModel = BOCache.getInstance().getModel(boDefId);
				String repository = "!form-ui-file-";
				if (boItemName.equals("__AWSCommentFile__")) {
					repository = "!form-comment-file-";
				}
				// The group value is the record ID and the file value the field name, the same
				// addressing used when files are listed and previewed.
				DCContext dcContext = new DCContext(me, DCProfileManager.getDCProfile(appId, repository), appId, id,
						boItemName, fileName);
				// boDefId and boItemName travel with the delete as extra parameters.
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("boDefId", boDefId);
				params.put("boItemName", boItemName);
				dcContext.setExtParams(params);
				dcContext.delete();

				// 删除缩略图
				DCContext dcContext2 = new DCContext(me, DCProfileManager.getDCProfile(appId, repository), appId, id,
						boItemName, (md5.toDigest(fileName) + "picturelogo_thum.jpg"));
				dcContext2.setExtParams(params);
				if (dcContext2.existFile()) {
					dcContext2.delete();
				}
				object.msg(I18nRes.findValue("_bpm.platform", "删除成功"));
			}

		}
		return object.toString();
	}

	/**
	 * 附件的历史版本：业务字段(及分组)中与该文件同名的各次上传，最新的在前
	 */
	public String fileHistoryVersion(UserContext me, String appId, String processInstId, String boId, String boItemName,
			String fileName, String groupName) {
		// Process instance and group name narrow the query only when they are given; with both
		// empty, the filter is BO ID, field and file name. Results come newest first, and each
		// entry is the listing JSON plus a formatted createDate.
		ResponseObject object = ResponseObject.newOkResponse();
		FormFileDao dao = new FormFileDao();
		String where = "BOID=? AND BOFIELDNAME=? AND FILENAME=?";
		List<Object> args = new ArrayList<Object>();
		args.add(boId);
		args.add(boItemName);
		args.add(fileName);
		if (!UtilString.isEmpty(processInstId)) {
			where += " AND PROCESSINSTID=?";
			args.add(processInstId);
		}
		if (!UtilString.isEmpty(groupName)) {
			where += " AND GROUPNAME=?";
			args.add(groupName);
		}
		String repository = boItemName.equals("__AWSCommentFile__") ? "!form-comment-file-" : "!form-ui-file-";
		JSONArray versions = new JSONArray();
		for (FormFile formFile : dao.query(where, args.toArray()).orderBy("CREATEDATE").desc().list()) {
			JSONObject file = getFileModelJSONObject(me, formFile, repository, "", formFile.getId(), boItemName);
			file.put("createDate", UtilDate.datetimeFormat(formFile.getCreateDate()));
			versions.add(file);
		}
		object.put("list", versions);
		return object.toString();
	}

	/**
	 * 删除附件的一个历史版本(只删除这一条记录及其存储的文件)
	 */
	public String fileHistoryRemove(UserContext me, String fileId, String boDefId) {
		// Deletes the record first, then the stored file addressed by record ID, field and file
		// name. An unknown ID returns an error response and changes nothing.
		ResponseObject object = ResponseObject.newOkResponse();
		FormFileDao dao = new FormFileDao();
		FormFile formFile = dao.queryById(fileId);
		if (formFile == null) {
			return ResponseObject.newErrResponse(I18nRes.findValue("_bpm.platform", "文件不存在")).toString();
		}
		dao.delete(fileId);
		String boItemName = formFile.getBoItemName();
		String repository = boItemName.equals("__AWSCommentFile__") ? "!form-comment-file-" : "!form-ui-file-";
		DCContext dcContext = new DCContext(me, DCProfileManager.getDCProfile(formFile.getAppId(), repository), formFile.getAppId(), fileId, boItemName, formFile.getFileName());
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("boDefId", boDefId);
		params.put("boItemName", boItemName);
		dcContext.setExtParams(params);
		dcContext.delete();
		object.msg(I18nRes.findValue("_bpm.platform", "删除成功"));
		return object.toString();
	}

	/**
	 * 手动调整附件排序：sortStr为按新顺序排列的附件ID，逗号分隔
	 */
	public String fileSaveSort(UserContext me, String appId, String processInstId, String taskInstId, String boItemName,
			String sortStr) {
		ResponseObject object = ResponseObject.newOkResponse();
		FormFileDao dao = new FormFileDao();
		// Assigns 1-based order indexes in list order and skips blank entries, so "a, ,b" gives
		// a=1 and b=2. An empty string updates nothing, and IDs not listed keep their old index.
		String[] ids = UtilString.isEmpty(sortStr) ? new String[0] : sortStr.split(",");
		int orderIndex = 1;
		for (String id : ids) {
			if (!UtilString.isEmpty(id.trim())) {
				dao.updateOrderIndex(id.trim(), orderIndex++);
			}
		}
		return object.toString();
	}

	/**
	 * 通用的单条记录字段更新
	 * 
	 * @param me
	 * @param uuId
	 * @param extkey
	 * @param value
	 * @return
	 */
	public String updateFileValue(UserContext me, String uuId, String extkey, String value) {
		// Writes value into the column named by extkey for record uuId; the image operations here
		// use it with EXT1 to store the picture flags.
		ResponseObject object = ResponseObject.newOkResponse();
		FormFileDao fileDao = new FormFileDao();
		fileDao.update(uuId, extkey, value);

		object.msg(I18nRes.findValue("_bpm.platform", "保存成功"));
		return object.toString();
	}

	/**
	 * 公共方法，根据key来设置水印标志字段值
	 * 
	 * @param extVal
	 * @param key
	 * @param value
	 * @return
	 */
	public String updatePictureFlag(String extVal, String key, String value) {
		// EXT1 has the shape "XY,width": X is the watermark flag, Y the compression flag, and
		// width the last compression width. Key 1 or 2 replaces X or Y through toReplace, and key
		// 3 replaces width. For example "10,610" with key 2 and value 1 gives "11,610", and then
		// key 3 with "800" gives "11,800". A value of any other shape, such as an empty string, is
		// returned unchanged.
		String[] arr = extVal.split(",");

		if (!UtilString.isEmpty(key) && key.equals("1")) { // 更新第一个标志位
			if (arr.length == 2 && arr[0].length() == 2) {
				String status = this.toReplace(arr[0], value, 0);
				extVal = status + "," + arr[1];
			}

		} else if (!UtilString.isEmpty(key) && key.equals("2")) { // 更新第二个标志位
			if (arr.length == 2 && arr[0].length() == 2) {
				String status = this.toReplace(arr[0], value, 1);
				extVal = status + "," + arr[1];
			}
		} else if (!UtilString.isEmpty(key) && key.equals("3")) { // 更新压缩的宽度
			if (arr.length == 2) {
				extVal = arr[0] + "," + value;
			}
		}

		return extVal;
	}

	/**
	 * 获取标志字段值
	 * 
	 * @param extVal
	 * @param key
	 * @return
	 */
	public String getPictureFlag(String extVal, String key) {

		// Reads one part of the "XY,width" value: from "10,610", key 1 gives "1", key 2 gives "0"
		// and key 3 gives "610". Any other shape or key gives an empty string.
		String value = "";
		String[] arr = extVal.split(",");

		if (!UtilString.isEmpty(key) && key.equals("1")) { // 获取第一个标志位
			if (arr.length == 2 && arr[0].length() == 2) {
				value = arr[0].substring(0, 1);
			}

		} else if (!UtilString.isEmpty(key) && key.equals("2")) { // 获取第二个标志位
			if (arr.length == 2 && arr[0].length() == 2) {
				value = arr[0].substring(1);
			}

		} else if (!UtilString.isEmpty(key) && key.equals("3")) { // 获取 压缩宽度字段值
			if (arr.length == 2) {
				value = arr[1];
			}
		}
		return value;
	}

	/**
	 * Replaces the character at index 0 or 1 of a two-character status with s. An empty s or an
	 * index outside 0..1 returns status unchanged, and an empty status starts as "00". For index 0
	 * the tail is status from position 1; for index 1 there is no tail, so toReplace("10", "1", 1)
	 * gives "1" + "1" = "11".
	 */
	public String toReplace(String status, String s, int index) {
		StringBuffer bstatus = new StringBuffer("");
		if (s == null || "".equals(s) || index < 0 || index > 1) {
			return status;
		}
		if (status == null || "".equals(status)) {
			status = "00";
		}

		// 取出需要更改的字符前面的子字符串
		String ptemp = status.substring(0, index);
		// 取出需要更改的字符后面的子字符串
		String ntemp = "";
		if (index != 1) { // 如果要修改第一个字段
			ntemp = status.substring(index + 1 == 2 ? index : index + 1);
		}

		// 连接
		bstatus.append(ptemp);
		bstatus.append(s);
		bstatus.append(ntemp);
		status = bstatus.toString();
		return status;

	}

	/**
	 * 添加水印
	 * 
	 * @param me
	 * @param id 文件ID
	 * @param appId
	 * @param boDefId
	 * @param boItemName
	 * @param fileName
	 * @param waterMarkFontColor
	 * @param waterMarkFontSize
	 * @param waterMarkPosition
	 * @return
	 */
	public String addWaterMark(UserContext me, String id, String appId, String boDefId, String boItemName,
			String fileName, String waterMarkFontColor, Integer waterMarkFontSize, String waterMarkPosition) {
		// Watermarks an image attachment stored under the record ID in !form-ui-file-, writing the
		// result as the thumbnail so the original stays untouched. If a thumbnail already exists,
		// the new mark goes on top of it, so compression and earlier marks carry over.
		// Cloud-backed repositories are refused with isCloud true. Errors while marking are only
		// printed; the response still carries the thumbnail URL, and EXT1 still records the
		// watermark flag.
		ResponseObject result = ResponseObject.newOkResponse();
		MD5 md5 = new MD5();
		String repository = "!form-ui-file-";
		DCContext originalDc = new DCContext(me, DCProfileManager.getDCProfile(appId, repository), appId, id,
				boItemName, fileName);
		// 如果是云文档暂不支持压缩、加水印
		if (!originalDc.isCloud()) {
			result.put("isCloud", false);
			String path = originalDc.getPath();
			BOModel boModel = BOCache.getInstance().getModel(boDefId);
			boolean isEncrypt = FormFileUtil.getInstance().isEncrypt(boItemName, boModel.getName());
			// The component setting's waterMarkFlag holds either an app-relative image path or an
			// @-expression that yields watermark text.
			String logoPathStr = FormFileUtil.getInstance().getWaterMarkPathByComponentSetting(boItemName,
					boModel.getName());
			// 缩略图文件名
			String targetFileName = (md5.toDigest(fileName) + "picturelogo_thum.jpg");
			// 保存路径
			String targetFilePath = path + targetFileName;
			String sourcePath = path + originalDc.getFileName();
			DCContext thumDc = new DCContext(me, DCProfileManager.getDCProfile(appId, repository), appId, id, boItemName,
					targetFileName);
			// 判断是在原有基础上加水印还是重新加水印
			if (existFormUiFile(thumDc, isEncrypt)) { // 原有基础上的
				sourcePath = targetFilePath;
				originalDc.setFileName(targetFileName);
			}
			File tempFile = null;
			try {
				// The encrypted file name only seeds the temp-file name; the content comes from
				// the file named in the DC context.
				String origImgFileName = DCUtil.getInstance().encryptFileName(originalDc.getFileName());
				tempFile = getTempThumbImageFile(originalDc, origImgFileName);
				sourcePath = tempFile.getPath();
				if (!UtilString.isEmpty(logoPathStr)) {
					// If @loadFile yields content, the setting is an image path inside the app
					// directory; otherwise it is evaluated as an @-expression against the record's
					// process and task to produce the text.
					String logoContentStr = SDK.getRuleAPI().executeAtScript("@loadFile(" + appId + "," + logoPathStr + ")");
					if (!UtilString.isEmpty(logoContentStr)) { // 说明是图片水印
						AppContext app = SDK.getAppAPI().getAppContext(appId);
						String appPath = app.getPath();
						String waterMarkPath = appPath + logoPathStr;
						ImageMarkLogoUtil.markImageByIcon(waterMarkPath, sourcePath, targetFilePath, -1, -1,
								waterMarkPosition);
					} else { // 说明是文本水印
						// When no font size is passed, 20 is used.
						if (UtilString.isEmpty(waterMarkFontSize)) {
							waterMarkFontSize = 20;
						}
						FormFileDao fileDao = new FormFileDao();
						FormFile ff = fileDao.queryById(id);
						String taskInstId = ff.getTaskInstId();
						String processInstId = ff.getProcessInstId();
						String atgstr = SDK.getRuleAPI().executeAtScript(logoPathStr, me, processInstId, taskInstId, null);
						ImageMarkLogoUtil.markImageByText(atgstr, sourcePath, targetFilePath, waterMarkFontColor,
								waterMarkFontSize, waterMarkPosition);
					}
				}
				// When the field encrypts, encryptFile writes the encrypted thumbnail under its
				// encrypted name and deletes the plain file just produced at targetFilePath.
				if (isEncrypt) {
					// 加密后的文件名
					String newFileName = DCUtil.getInstance().encryptFileName(targetFileName);
					// 绝对路径
					String path1 = path + newFileName;
					FormFileUtil.encryptFile(thumDc, path1, targetFilePath);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// The temp copy is removed whether marking succeeded or not.
				if (tempFile != null) {
					tempFile.delete();
				}
			}
			// 生成缩略图下载地址
			String pictureLogoThumDownLoadUrl = thumDc.getDownloadURL();
			result.put("pictureLogoThumDownLoadUrl", pictureLogoThumDownLoadUrl);

			FormFileDao dao = new FormFileDao();
			FormFileModel formFileModel = (FormFileModel) dao.queryById(id);
			if (formFileModel != null) {
				// An empty EXT1 starts from "10,610", which setting flag 1 leaves as "10,610"; an
				// existing "01,800" becomes "11,800".
				String extVal = "10,610"; // 默认："有水印，未压缩，压缩宽度 610”
				if (!UtilString.isEmpty(formFileModel.getExt1())) {
					extVal = formFileModel.getExt1();
				}
				extVal = FormFileUtil.getInstance().updatePictureFlag(extVal, "1", "1");
				FormFileUtil.getInstance().updateFileValue(me, id, "EXT1", extVal);
			}
		} else {
			result.put("isCloud", true);
			result.put("msg", I18nRes.findValue("_bpm.platform", "云文档不支持压缩"));
		}

		return result.toString();
	}

	/**
	 * 压缩图片
	 * 
	 * @param me
	 * @param id
	 * @param appId
	 * @param boDefId
	 * @param boItemName
	 * @param fileName
	 * @param compressWidth
	 * @return
	 */
	public String compressFile(UserContext me, String id, String appId, String boDefId, String boItemName,
			String fileName, String compressWidth) {
		// Width precedence is the request value, then the component's compressFlag setting, then
		// 610. A width containing "%" is parsed as a percentage and used as a scale factor, so
		// "50%" gives 0.5. Any other value must be an integer pixel width; a non-numeric one makes
		// parseInt throw, which becomes an error response. The source is the existing thumbnail
		// when present, else the original, so compression stacks on a watermark.
		ResponseObject result = ResponseObject.newOkResponse();
		MD5 md5 = new MD5();
		File originalFile = null;
		File targetFile = null;
		try {
			String fixedCompressWidth = "610";
			BOModel boModel = BOCache.getInstance().getModel(boDefId);
			String compressDefWidth = FormFileUtil.getInstance().fixedCompressWidth(boItemName, boModel.getName());
			if (!UtilString.isEmpty(compressDefWidth)) {
				fixedCompressWidth = compressDefWidth;
			}
			// 如果前台提交的值非空，则压缩以前台值为准
			if (!UtilString.isEmpty(compressWidth)) {
				fixedCompressWidth = compressWidth;
			}

			boolean isEncrypt = FormFileUtil.getInstance().isEncrypt(boItemName, boModel.getName());
			String repository = "!form-ui-file-";
			DCContext originalDc = new DCContext(me, DCProfileManager.getDCProfile(appId, repository), appId, id,
					boItemName, fileName);
			// 如果是云文档暂不支持压缩、加水印
			if (!originalDc.isCloud()) {
				result.put("isCloud", false);
				String path = originalDc.getPath();
				String origImgFileName = originalDc.getFileName();

				// 缩略图文件名
				String targetFileName = (md5.toDigest(fileName) + "picturelogo_thum.jpg");
				String targetFilePath = path + targetFileName;

				originalFile = getTempThumbImageFile(originalDc, origImgFileName);
				DCContext thumDc = new DCContext(me, DCProfileManager.getDCProfile(appId, repository), appId, id,
						boItemName, targetFileName);
				String srcFilePath = originalFile.getPath();
				// Reading the thumbnail through a temp copy means zoom never reads and writes the
				// same file, since its output goes to targetFilePath.
				if (existFormUiFile(thumDc, isEncrypt)) {
					targetFile = getTempThumbImageFile(thumDc, thumDc.getFileName());
					srcFilePath = targetFile.getPath();
				}
				String srcFilePathName = srcFilePath;

				// 如果是百分号压缩
				if (fixedCompressWidth.contains("%")) {
					// NumberFormat.getPercentInstance follows the default locale, so the accepted
					// percent syntax depends on it.
					NumberFormat nf = NumberFormat.getPercentInstance();
					Number m = nf.parse(fixedCompressWidth);
					float fWidth = m.floatValue();
					UtilImage.zoom(srcFilePathName, targetFilePath, fWidth);
				} else {
					UtilImage.zoomW(srcFilePathName, targetFilePath, Integer.parseInt(fixedCompressWidth)); // 压缩文件
				}

				if (isEncrypt) {
					// 加密后的文件名
					String newFileName = DCUtil.getInstance().encryptFileName(targetFileName);
					// 绝对路径
					String path1 = path + newFileName;
					FormFileUtil.encryptFile(thumDc, path1, targetFilePath);
				}
				// 生成缩略图下载地址
				String pictureLogoThumDownLoadUrl = thumDc.getDownloadURL();
				result.put("pictureLogoThumDownLoadUrl", pictureLogoThumDownLoadUrl);

				FormFileDao dao = new FormFileDao();
				FormFileModel formFileModel = (FormFileModel) dao.queryById(id);
				if (formFileModel != null) {
					// An empty EXT1 starts from "01,610". Afterwards Y is set to 1 and width to
					// the value used, so "10,610" compressed with "50%" becomes "11,50%".
					String extVal = "01,610"; // 默认："无水印，已压缩，压缩宽度 610”
					if (!UtilString.isEmpty(formFileModel.getExt1())) {
						extVal = formFileModel.getExt1();
					}
					extVal = FormFileUtil.getInstance().updatePictureFlag(extVal, "2", "1");
					extVal = FormFileUtil.getInstance().updatePictureFlag(extVal, "3", fixedCompressWidth + "");
					FormFileUtil.getInstance().updateFileValue(me, id, "EXT1", extVal);
				}
			} else {
				result.put("isCloud", true);
				result.put("msg", I18nRes.findValue("_bpm.platform", "云文档不支持压缩"));
			}

		} catch (Exception e) {
			e.printStackTrace();
			// Unlike the other image operations here, a failure is reported in the response as an
			// error.
			result.err(e);
		} finally {
			if (originalFile != null) {
				originalFile.delete();
			}
			if (targetFile != null) {
				targetFile.delete();
			}
		}
		return result.toString();
	}

	/**
	 * 压缩图片，为PC表单模块构件里面上传文件提供的方法
	 * 
	 * @param me
	 * @param appId
	 * @param boDefId
	 * @param boItemName
	 * @param groupValue
	 * @param repository
	 * @param fileValue
	 * @param fileName
	 * @param compressWidth 传入的参数为整数，压缩只支持像素
	 * @return
	 */
	public String compressFileUtil(UserContext me, String appId, String boDefId, String boItemName, String groupValue,
			String repository, String fileValue, String fileName, String compressWidth) {
		// Variant for editor uploads addressed by groupValue and fileValue, taking pixel widths
		// only. A request width replaces the configured or default width only if it is not larger:
		// with 800 configured, a request of 1000 keeps 800 and a request of 500 gives 500. An
		// empty repository means -form-ui-editor-. The response carries the thumbnail URL, or the
		// original's URL for cloud repositories. Errors are only printed, and one thrown before
		// the final put leaves the URL out.
		ResponseObject result = ResponseObject.newOkResponse();
		MD5 md5 = new MD5();
		File originalFile = null;
		File targetFile = null;
		try {
			int fixedCompressWidth = 610;
			BOModel boModel = BOCache.getInstance().getModel(boDefId);
			String compressDefWidth = FormFileUtil.getInstance().fixedCompressWidth(boItemName, boModel.getName());
			if (!UtilString.isEmpty(compressDefWidth)) {
				fixedCompressWidth = Integer.parseInt(compressDefWidth);
			}
			// 如果前台提交的值非空，则压缩以前台值为准
			if (!UtilString.isEmpty(compressWidth)) {
				int compressConWidth = Integer.parseInt(compressWidth);
				// 提交的值需要小于等于在组件配置面板所设置的压缩宽度
				if (compressConWidth <= fixedCompressWidth) {
					fixedCompressWidth = compressConWidth;
				}
			}

			if (UtilString.isEmpty(repository)) {
				repository = "-form-ui-editor-";
			}
			boolean isEncrypt = FormFileUtil.getInstance().isEncrypt(boItemName, boModel.getName());
			DCContext originalDc = new DCContext(me, DCProfileManager.getDCProfile(appId, repository), appId, groupValue,
					fileValue, fileName);
			String pictureLogoThumDownLoadUrl = originalDc.getDownloadURL();

			// 如果是云文档暂不支持压缩、加水印
			if (!originalDc.isCloud()) {
				String path = originalDc.getPath();
				String origImgFileName = originalDc.getFileName();

				// 缩略图文件名
				String targetFileName = (md5.toDigest(fileName) + "picturelogo_thum.jpg");
				String targetFilePath = path + targetFileName;

				originalFile = getTempThumbImageFile(originalDc, origImgFileName);
				DCContext thumDc = new DCContext(me, DCProfileManager.getDCProfile(appId, repository), appId,
						groupValue, fileValue, targetFileName);
				// Compresses from a temp copy of an existing thumbnail, otherwise from the temp
				// copy of the original.
				if (existFormUiFile(thumDc, isEncrypt)) {
					targetFile = getTempThumbImageFile(thumDc, thumDc.getFileName());
					UtilImage.zoomW(targetFile.getPath(), targetFilePath, fixedCompressWidth); // 压缩文件
				} else {
					UtilImage.zoomW(originalFile.getPath(), targetFilePath, fixedCompressWidth); // 压缩文件
				}
				if (isEncrypt) {
					// 加密后的文件名
					String newFileName = DCUtil.getInstance().encryptFileName(targetFileName);
					// 绝对路径
					String path1 = path + newFileName;
					FormFileUtil.encryptFile(thumDc, path1, targetFilePath);
				}
				// 生成缩略图下载地址
				pictureLogoThumDownLoadUrl = thumDc.getDownloadURL();
			}
			result.put("pictureLogoThumDownLoadUrl", pictureLogoThumDownLoadUrl);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (originalFile != null) {
				originalFile.delete();
			}
			if (targetFile != null) {
				targetFile.delete();
			}
		}
		return result.toString();

	}

	/**
	 * 添加水印，为PC表单模块构件里面上传文件提供的方法
	 * 
	 * @param me
	 * @param appId
	 * @param boDefId
	 * @param boItemName
	 * @param groupValue
	 * @param repository
	 * @param fileValue
	 * @param fileName
	 * @param waterMarkFontColor
	 * @param waterMarkFontSize
	 * @param waterMarkPosition
	 * @return
	 */
	public String addWaterMarkUtil(UserContext me, String appId, String boDefId, String boItemName, String groupValue,
			String repository, String fileValue, String fileName, String waterMarkFontColor, Integer waterMarkFontSize,
			String waterMarkPosition) {
		// Editor-upload variant of addWaterMark, addressed by groupValue and fileValue. It neither
		// checks for cloud storage nor updates EXT1. Steps before the try block are not guarded,
		// so their exceptions reach the caller; failures inside it are only printed, and the
		// thumbnail URL is still returned.
		ResponseObject result = ResponseObject.newOkResponse();
		MD5 md5 = new MD5();

		if (UtilString.isEmpty(repository)) {
			repository = "-form-ui-editor-";
		}
		BOModel boModel = BOCache.getInstance().getModel(boDefId);
		boolean isEncrypt = FormFileUtil.getInstance().isEncrypt(boItemName, boModel.getName());

		DCContext originalDc = new DCContext(me, DCProfileManager.getDCProfile(appId, repository), appId, groupValue,
				fileValue, fileName);
		String path = originalDc.getPath();

		String logoPathStr = FormFileUtil.getInstance().getWaterMarkPathByComponentSetting(boItemName, boModel.getName());
		// 缩略图文件名
		String targetFileName = (md5.toDigest(fileName) + "picturelogo_thum.jpg");
		// 保存路径
		String targetFilePath = path + targetFileName;
		String sourcePath = path + originalDc.getFileName();
		DCContext thumDc = new DCContext(me, DCProfileManager.getDCProfile(appId, repository), appId, groupValue,
				fileValue, targetFileName);
		// 判断是在原有基础上加水印还是重新加水印
		if (existFormUiFile(thumDc, isEncrypt)) { // 原有基础上的
			sourcePath = targetFilePath;
			originalDc.setFileName(targetFileName);
		}

		File tempFile = null;
		try {
			String origImgFileName = DCUtil.getInstance().encryptFileName(originalDc.getFileName());
			tempFile = getTempThumbImageFile(originalDc, origImgFileName);
			sourcePath = tempFile.getPath();
			if (!UtilString.isEmpty(logoPathStr)) {
				String logoContentStr = SDK.getRuleAPI().executeAtScript("@loadFile(" + appId + "," + logoPathStr + ")");
				if (!UtilString.isEmpty(logoContentStr)) { // 说明是图片水印
					AppContext app = SDK.getAppAPI().getAppContext(appId);
					String appPath = app.getPath();
					String waterMarkPath = appPath + logoPathStr;
					ImageMarkLogoUtil.markImageByIcon(waterMarkPath, sourcePath, targetFilePath, -1, -1,
							waterMarkPosition);
				} else { // 说明是文本水印
					if (UtilString.isEmpty(waterMarkFontSize)) {
						waterMarkFontSize = 20;
					}
					// For a text watermark the group value is taken as a task instance ID, whose
					// process instance feeds the @-expression.
					String taskInstId = groupValue;
					TaskInstance ti = SDK.getTaskAPI().getInstanceById(taskInstId);
					String processInstId = ti.getProcessInstId();
					String atstr = SDK.getRuleAPI().executeAtScript(logoPathStr, me, processInstId, taskInstId, null);
					ImageMarkLogoUtil.markImageByText(atstr, sourcePath, targetFilePath, waterMarkFontColor,
							waterMarkFontSize, waterMarkPosition);
				}
			}
			if (isEncrypt) {
				// 加密后的文件名
				String newFileName = DCUtil.getInstance().encryptFileName(targetFileName);
				// 绝对路径
				String path1 = path + newFileName;
				FormFileUtil.encryptFile(thumDc, path1, targetFilePath);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (tempFile != null) {
				tempFile.delete();
			}
		}
		// 生成缩略图下载地址
		String pictureLogoThumDownLoadUrl = thumDc.getDownloadURL();
		result.put("pictureLogoThumDownLoadUrl", pictureLogoThumDownLoadUrl);
		return result.toString();
	}

	/**
	 * 判断这个附件文件是否已经存在
	 * 
	 * @param context
	 * @param isEncrypt
	 * @return
	 */
	public boolean existFormUiFile(DCContext context, boolean isEncrypt) {
		// An empty file name counts as absent. The path is the context directory plus the plain
		// name, or plus the name DCUtil encrypts it to when isEncrypt is true, and existence is
		// checked on the local file system.
		if (UtilString.isEmpty(context.getFileName())) {
			return false;
		}
		String realPath = context.getPath() + context.getFileName();
		if (isEncrypt) {
			String newFileName = DCUtil.getInstance().encryptFileName(context.getFileName());
			realPath = context.getPath() + newFileName; // 加密后的独特的文件名用来识别文件
		}
		File file = new File(realPath);
		return file.exists();
	}

	/**
	 * 预览文件
	 * 
	 * @param me
	 * @param repositoryName
	 * @param appId
	 * @param groupValue
	 * @param fileValue
	 * @param fileName
	 * @param editType 编辑类型（0：预览，1：编辑）
	 * @param copyType 复制类型（1：允许）
	 * @param printType 打印类型（1：允许）
	 * @param localType 下载类型（2：允许）
	 * @param isEncrypt
	 * @return
	 */
	public String previewFile(UserContext me, String repositoryName, String appId, String groupValue, String fileValue,
			String fileName, String editType, String copyType, String printType, String localType, boolean isEncrypt) {
		// groupValue must be a JSON string; boId and formFileId are read from it, and for comment
		// files also taskInstId and boItemName. Comment files are forced into the
		// !form-comment-file- repository and marked encrypted. Their candidates come from the
		// task's draft comment when one exists, else from the task's comment files. Other files
		// come from the BO field, and their encryption follows the first record's BO. The record
		// whose ID equals formFileId becomes the source; if none matches, a null source is sent.
		ResponseObject result = ResponseObject.newOkResponse();
		JSONObject groupValueObj = JSONObject.parseObject(groupValue);
		// 文档在线预览
		if (SDK.getAppAPI().isActive("com.evvalio.apps.addons.onlinedoc")) {
			AppAPI appAPI = SDK.getAppAPI();
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("sid", me.getSessionId());
			params.put("fileNameOriginal", fileName);

			List<FormFile> formFiles = null;

			FormFileDao dao = new FormFileDao();
			if ("__AWSCommentFile__".equals(fileValue)) {
				repositoryName = "!form-comment-file-"; // 文件属于意见文件时，仓库名称为!form-comment-file-
				isEncrypt = true; // 意见文件都进行加密存储
				JSONObject processParams = JSONObject.parseObject(groupValue);
				TaskCommentTempModel taskCommentTempModel = ProcessRuntimeDaoFactory.createTaskCommentTemp()
						.getInstanceByTask(processParams.getString("taskInstId"));
				// 如果有草稿意见
				if (taskCommentTempModel != null) {
					// 根据草稿意见ID和文件类型标识查询数据
					formFiles = dao.queryByBoFieldName(taskCommentTempModel.getId(),
							processParams.getString("boItemName"));
				} else {
					formFiles = dao.queryCommentFiles(processParams.getString("taskInstId"),
							processParams.getString("boId"));
				}
			} else {
				String boId = groupValueObj.getString("boId");
				formFiles = dao.queryByBoFieldName(boId, fileValue);
				if (formFiles.size() > 0) {
					isEncrypt = FormFileUtil.getInstance().isEncrypt(fileValue, formFiles.get(0).getBoName());
				}
			}

			DCContext sourceDc = null;
			for (FormFile formFile : formFiles) {
				if (formFile.getId().equals(groupValueObj.getString("formFileId"))) {
					if ("__AWSCommentFile__".equals(fileValue)) {
						sourceDc = new DCContext(me, DCProfileManager.getDCProfile(appId, repositoryName), appId,
								formFile.getId(), fileValue, fileName);
					} else {
						sourceDc = SDK.getBOAPI().getFileDCContext(formFile, repositoryName);
					}
				}
			}

			params.put("sourceDc", sourceDc);
			params.put("isShowDefaultToolbar", true);
			// editType 未使用
			params.put("isCopy", "1".equals(copyType));
			params.put("isPrint", "1".equals(printType));
			params.put("isDownload", "2".equals(localType));
			params.put("isEncrypt", isEncrypt);
			params.put("isShowBackbtn", false); // 不显示返回按钮

			ResponseObject responseObject = appAPI.callASLP(
					SDK.getAppAPI().getAppContext("com.evvalio.apps.addons.onlinedoc"),
					"aslp://com.evvalio.apps.addons.onlinedoc/filePreview", params);
			// A null response from the preview service leaves an OK result with no url.
			if (responseObject != null) {
				if (responseObject.isOk()) {
					String url = responseObject.get("url").toString();
					result.put("url", url);
				} else {
					result = ResponseObject
							.newErrResponse(I18nRes.findValue("_bpm.platform", "文档预览服务不可用请联系管理员"));
				}
			}
		} else {
			result = ResponseObject.newErrResponse(I18nRes.findValue("_bpm.platform", "文档预览服务不可用请联系管理员"));
		}
		return result.toString();
	}

	private void deleteDir(File fDir) {
		if (fDir.getName().equals("!form-ui-file-")) {
			return;
		}
		if (fDir.getName().equals("!form-comment-file-")) {
			return;
		}
		File pDir;
		// 找到父文件夹
		pDir = fDir.getParentFile();
		// 到达仓库根目录时退出方法
		if (fDir.getName().equals("!form-ui-file-")) {
			return;
		}
		if (fDir.getName().equals("!form-comment-file-")) {
			return;
		}
		if (fDir.list() != null) {
			// 删除空文件夹
			if (fDir.list().length == 0) {
				fDir.delete();
			}
		}
		// 递归调用 deleteDir 方法
		deleteDir(pDir);
	}

	/**
	 * 添加文件备注
	 * 
	 * @param me
	 * @param uuId
	 * @param remark
	 * @return
	 */
	public String addComment(UserContext me, String uuId, String remark) {
		// Stores remark on the record. A database error whose message contains "Data too long"
		// after its first character is reported with the length-limit message; any other error is
		// reported as a save failure.
		ResponseObject object = ResponseObject.newOkResponse();
		FormFileDao fileDao = new FormFileDao();
		try {
			fileDao.update(uuId, remark);
			object.msg(I18nRes.findValue("_bpm.platform", "保存成功"));
		} catch (Exception e) {
			e.printStackTrace();
			if (e.getMessage().indexOf("Data too long") > 0) {
				object.err(I18nRes.findValue("_bpm.platform", "备注内容不能超过个字符"));
			} else {
				object.err(I18nRes.findValue("_bpm.platform", "保存失败"));
			}
		}
		return object.toString();
	}

	/**
	 * 是否加密
	 * 
	 * @param boItemName
	 * @param boName
	 * @return
	 */
	public boolean isEncrypt(String boItemName, String boName) {

		// Defaults to encrypting. A missing BO item, an empty setting, a setting made of just two
		// double quotes, or a setting without isEncrypt all give true; only an explicit isEncrypt
		// of false turns it off.
		JSONObject object = null;

		BOItemModel boItemModel = BOCache.getInstance().getBOItemModelByBOName(boName, boItemName);
		if (boItemModel == null) {
			return true;
		}
		String componentSetting = boItemModel.getComponentSetting();
		if (UtilString.isEmpty(componentSetting) || "\"\"".equals(componentSetting)) {
			object = new JSONObject();
		} else {
			object = UtilSerialize.parseObject(componentSetting);
		}
		boolean isEncrypt = object.get("isEncrypt") == null ? true : object.getBooleanValue("isEncrypt");// 图片存储时是否进行加密，默认加密
		return isEncrypt;
	}

	/**
	 * 获取配置的固定压缩宽度
	 * 
	 * @param boItemName
	 * @param boName
	 * @return
	 */
	public String fixedCompressWidth(String boItemName, String boName) {
		// Returns the compressFlag entry of the component setting as text: "" when the BO item is
		// unknown and null when the entry is absent. Callers treat both as unset through
		// UtilString.isEmpty.
		JSONObject object = null;
		BOItemModel boItemModel = BOCache.getInstance().getBOItemModelByBOName(boName, boItemName);
		if (boItemModel == null) {
			return "";
		}
		String componentSetting = boItemModel.getComponentSetting();
		if (UtilString.isEmpty(componentSetting) || "\"\"".equals(componentSetting)) {
			object = new JSONObject();
		} else {
			object = UtilSerialize.parseObject(componentSetting);
		}
		String fixedCompressWidth = object.getString("compressFlag");
		return fixedCompressWidth;
	}

	/**
	 * 根据构件的配置信息，获取水印图片或水印文字表达式的路径
	 * 
	 * @param boItemName
	 * @param boName
	 * @return
	 */
	public String getWaterMarkPathByComponentSetting(String boItemName, String boName) {
		// Returns waterMarkFlag from the component setting, handling an empty setting as isEncrypt
		// does: "" for an unknown item and null when the entry is unset.
		BOItemModel boItemModel = BOCache.getInstance().getBOItemModelByBOName(boName, boItemName);
		if (boItemModel == null) {
			return "";
		}
		String componentSetting = boItemModel.getComponentSetting();
		JSONObject object = null;
		if (UtilString.isEmpty(componentSetting) || "\"\"".equals(componentSetting)) {
			object = new JSONObject();
		} else {
			object = UtilSerialize.parseObject(componentSetting);
		}
		String waterMarkPath = object.getString("waterMarkFlag");
		return waterMarkPath;
	}

	/**
	 * 批量下载文件
	 * 
	 * @param me
	 * @param formFileIds
	 * @return
	 */
	public String downLoadBatchFiles(UserContext me, String formFileIds) {
		// Resolves each comma-separated record ID to its stored-file context, then has
		// DCUtil.downloadPackage zip the files into the platform tmp repository. The zip context
		// uses group "grouppackage" and the current millisecond time: a time of 12345 gives file
		// value "zip12345" and the name "12345.zip". Any exception becomes a bare error response,
		// and an empty ID string returns OK with nothing done.
		ResponseObject rs = ResponseObject.newOkResponse();
		if (!UtilString.isEmpty(formFileIds)) {

			List<String> formFileId = Arrays.asList(formFileIds.split(","));
			List<DCContext> list = new ArrayList<DCContext>();
			FormFileDao dao = new FormFileDao();
			for (String id : formFileId) {
				FormFile formFile = dao.queryById(id);
				list.add(SDK.getBOAPI().getFileDCContext(formFile));
			}
			try {
				long times = System.currentTimeMillis();
				DCPluginProfile dcProfile = DCProfileManager.getDCProfile("_bpm.platform", "tmp");
				String zipName = times + ".zip";
				DCContext zipDcContext = new DCContext(me, dcProfile, "_bpm.platform", "grouppackage", "zip" + times,
						zipName);
				String targetDir = zipDcContext.getPath();
				rs = DCUtil.downloadPackage(me, list, targetDir, zipName, "tmp");
			} catch (Exception e) {
				rs = ResponseObject.newErrResponse();
			}

		}
		return rs.toString();

	}
}
