/*
 * Builds the pages and JSON replies for pulling files from cloud drive plugins into a form's
 * attachment repository. The home page shows every pull profile as a tab. Each tab's page asks
 * that profile's cloud file processor for its file listing HTML. The files the user picks come
 * back as a JSON array to saveCloudDC2UIFile. It records each one as a cloud-backed file row, runs
 * the repository processor's upload events, and for the form UI repository also writes a form file
 * row and an audit entry.
 */
package com.evvalio.bpms.server.fs.web;

import com.evvalio.apps.resource.plugin.profile.CloudDCPluginProfile;
import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.commons.formfile.dao.FormFileDao;
import com.evvalio.bpms.commons.formfile.model.FormFileModel;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.security.logging.model.Level;
import com.evvalio.bpms.form.engine.FormEngineHelper;
import com.evvalio.bpms.server.DispatcherRequest;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.FileProcessorEvent;
import com.evvalio.bpms.server.fs.dc.DCMessage;
import com.evvalio.bpms.server.fs.dc.DCProfileManager;
import com.evvalio.bpms.server.fs.dc.DCUtil;
import com.evvalio.bpms.server.fs.dc.cloud.AbstractCloudFileProcessor;
import com.evvalio.bpms.server.fs.dc.cloud.CloudDCProfileManager;
import com.evvalio.bpms.server.fs.file.dao.FileDao;
import com.evvalio.bpms.server.fs.file.model.FileModel;
import com.evvalio.bpms.util.JavascriptEscape;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilString;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jodd.util.StringUtil;

public class CloudFileWeb extends ActionWeb{
	private UserContext _me;
	public CloudFileWeb(UserContext me){
		_me = me;
	}
	public static boolean isMobile(UserContext userContext) {
		return FormEngineHelper.getInstance().isMobileDevice(userContext);
	}
	/**
	 * Builds the markup on the server, one tab anchor and one iframe panel per pull profile,
	 * linked through the same cloudId. The profiles are also passed as a JSON array of appId,
	 * cloudId and cloudName. With no profiles, tabs, contents and profiles are all empty.
	 */
	public String getCloudDCPullHomePage(UserContext me, String appId,
			String groupValue, String fileValue, String repositoryName,
			String boDefId, String boName, String boItemName, String boId,
			String processInstId, String taskInstId) {
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		// The session id comes from the dispatcher's current user context, not from the me
		// argument.
		macroLibraries.put("sid", DispatcherRequest.getUserContext().getSessionId());
		BOModel boModel = BOCache.getInstance().getModel(boDefId);
		StringBuilder tabs = new StringBuilder();
		StringBuilder contents = new StringBuilder();
		JSONArray profiles = new JSONArray();
		List<CloudDCPluginProfile> profileList = CloudDCProfileManager.getPullProfileList();
		for(CloudDCPluginProfile profile : profileList){
			JSONObject profileJ = new JSONObject();
			profileJ.put("appId",profile.getAppContext().getId());
			profileJ.put("cloudId",profile.getCloudId());
			profileJ.put("cloudName",profile.getName());
			profiles.add(profileJ);
			// The anchor's tit value matches the tit of the panel div built below, which pairs
			// each tab with its panel.
			tabs.append("<a cloudid=\"").append(profile.getCloudId()).append("\" cloudappid=\"").append(profile.getAppContext().getId()).append("\" tit=\"").append(profile.getCloudId()).append("\" >").append(profile.getName()).append("</a>");
			// The iframe is named and identified by cloudId, and its src is left empty in this
			// method.
			contents.append("<div tit=\"").append(profile.getCloudId()).append("\"  style=\"height:100%\">\n").append("		<iframe width=\"100%\" id=\"").append(profile.getCloudId()).append("\" name=\"").append(profile.getCloudId()).append("\" frameborder=\"0\" style=\"height:100%;\" src=\"\"></iframe>\n").append("	</div>");
		}

		macroLibraries.put("appId", appId);
		macroLibraries.put("groupValue", groupValue);
		macroLibraries.put("fileValue", fileValue);
		macroLibraries.put("repositoryName", repositoryName);
		macroLibraries.put("boItemName", boItemName);
		macroLibraries.put("boName", boName);
		macroLibraries.put("boId", boId);
		macroLibraries.put("processInstId", processInstId);
		macroLibraries.put("taskInstId", taskInstId);
		macroLibraries.put("boDefId", boDefId);		
		macroLibraries.put("profiles", profiles);
		macroLibraries.put("tabs", tabs);
		macroLibraries.put("contents", contents);
		return HtmlPageTemplate.merge("_bpm.portal", "client.common.file.cloulddc.pull_home.htm",macroLibraries);
	}
	/**
	 * Resolves the profile from cloudAppId and cloudId, then creates its processor from the
	 * profile's class name. It renders that processor's file HTML for the caller's UID. An unknown
	 * pair gives a null profile, and the getClazzName call then throws.
	 */
	public String getCloudDCPullPage(UserContext me , String appId,
			String groupValue, String fileValue, String repositoryName,
			String boDefId, String boName, String boItemName, String boId,
			String processInstId, String taskInstId,String cloudId, String cloudAppId) {
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("sid", DispatcherRequest.getUserContext().getSessionId());
		BOModel boModel = BOCache.getInstance().getModel(boDefId);
		String clazzName = "";
		CloudDCPluginProfile profile = CloudDCProfileManager.getDCProfile(cloudAppId, cloudId);
		clazzName = profile.getClazzName();
		AbstractCloudFileProcessor cloudFile = CloudDCProfileManager.getCloudFileObject(clazzName, cloudAppId, cloudId);
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("uid", me.getUID());
		String fileHtml = cloudFile.getCloudFileHtml(param);
		macroLibraries.put("fileHtml", fileHtml);
		macroLibraries.put("cloudId", cloudId);
		macroLibraries.put("cloudAppId", cloudAppId);
		macroLibraries.put("appId", appId);
		// Only groupValue is passed through JavascriptEscape.unescape. The other values reach the
		// template as received.
		macroLibraries.put("groupValue", JavascriptEscape.unescape(groupValue));
		macroLibraries.put("fileValue", fileValue);
		macroLibraries.put("repositoryName", repositoryName);
		macroLibraries.put("boItemName", boItemName);
		macroLibraries.put("boName", boName);
		macroLibraries.put("boId", boId);
		macroLibraries.put("processInstId", processInstId);
		macroLibraries.put("taskInstId", taskInstId);
		macroLibraries.put("boDefId", boDefId);
		return HtmlPageTemplate.merge("_bpm.portal", "client.common.file.cloulddc.pull.htm",macroLibraries);
	}
	/**
	 * files is a JSON array whose entries carry fileName, fileSize, cloudInfo, cloudId and
	 * cloudAppId. The reply is an ok response whose datas holds one entry for each file that was
	 * handled. Null or empty files gives an empty datas.
	 */
	public String saveCloudDC2UIFile(UserContext me, String appId,
			String groupValue, String fileValue, String repositoryName,
			String boName, String boItemName, String boId, String processInstId,
			String taskInstId, String remark, boolean isCreate,
			String cloudId, String cloudAppId,String files, String boDefId) {
		
		List<String> list = new ArrayList<String>();
		ResponseObject ro = ResponseObject.newOkResponse();
		JSONArray datas = new JSONArray();
		if(UtilString.isNotEmpty(files)){
			JSONArray fileArray = JSONArray.parseArray(files);
			for(Object o : fileArray){
				FileDao fileDao = new FileDao();
				JSONObject file = (JSONObject)o;
				// A fresh DCContext is built for every file, using the repository's profile from
				// DCProfileManager.
				DCContext context = new DCContext(getContext(),DCProfileManager.getDCProfile(appId,repositoryName),appId, groupValue, fileValue, file.getString("fileName"));
				Map<String, Object> param = new HashMap<String, Object>();
				param.put("DCContext", context);
				param.put("fileSize", file.getInteger("fileSize"));
				boolean handleValue = true;
				DCMessage oldMessage = null;
				String showName = "";
				// For the "!form-ui-file-" repository the ready event is skipped and handleValue
				// stays true. Otherwise the processor's ready event decides whether the file is
				// kept. The message and display name are captured from the context after that
				// event.
				if(!repositoryName.equals("!form-ui-file-")){
					handleValue = FileProcessorEvent.getInstance().handleUploadReadyEvent(param, context.getDCProfile().getClazzName());
					oldMessage = context.getDCMessage();
					showName = context.getFileNameShow();
				}
				if(handleValue){
					// The name is read from the context after the ready event, not taken from the
					// request, so every later step uses the context's value.
					String fileName = context.getFileName();
					// A row is inserted only when none matches the same group value, file value,
					// repository and name. A duplicate is not inserted again, but it still runs
					// the success events and still appears in datas.
					List<FileModel> fileList = fileDao.getFileList("GROUPVALUE = ? AND FILEVALUE = ? AND REPOSITORYNAME = ? AND FILENAME = ?", groupValue, fileValue,repositoryName, fileName);
					if(fileList == null || fileList.size() == 0){
						String id = UUIDGener.getUUID();
						FileModel fileModel = new FileModel();
						fileModel.setId(id);
						fileModel.setFileSize(file.getString("fileSize"));
						fileModel.setFileName(fileName);
						fileModel.setCloudInfo(file.getString("cloudInfo"));
						// Marks the row as a cloud file that was pulled, not pushed, and keeps the
						// per-file cloudId, cloudAppId and cloudInfo.
						fileModel.setCloud(true);
						fileModel.setPush(false);
						fileModel.setCloudId(file.getString("cloudId"));
						fileModel.setCloudAppId(file.getString("cloudAppId"));
						fileModel.setCreateUser(this.getContext().getUID());
						fileModel.setGroupValue(groupValue);
						fileModel.setFileValue(fileValue);
						fileModel.setRepositoryName(repositoryName);
						fileModel.setAppId(appId);
						fileDao.insert(fileModel);
					}
					if(repositoryName.equals("!form-ui-file-")){//如果是云盘文件是表单的时候，需要更新下关系表
						// Forcing isCreate to true means each pulled file gets a new form file row
						// under a fresh UUID.
						isCreate = true;
						String formFileId = UUIDGener.getUUID();
						JSONObject cloudInfoJ = new JSONObject();
						// Wraps the file's cloudInfo together with the request-level cloudAppId
						// and cloudId, which may differ from the per-file values stored on the
						// FileModel.
						cloudInfoJ.put("cloudInfo", file.getString("cloudInfo"));
						cloudInfoJ.put("cloudAppId", cloudAppId);
						cloudInfoJ.put("cloudId", cloudId);
						cloudInfoJ.put("isPush", false);
						FormFileModel model = new FormFileModel();
						model.setId(formFileId);
						model.setAppId(appId);
						model.setBoId(boId);
						model.setBoName(boName);
						model.setCreateUser(me.getUID());
						model.setCreateDate(new Timestamp(new Date().getTime()));
						model.setProcessInstId(processInstId);
						model.setBoItemName(boItemName);
						model.setTaskInstId(taskInstId);
						model.setFileName(file.getString("fileName"));
						// fileSize is parsed as a long here. A missing or non-numeric value throws
						// and ends the whole request.
						model.setFileSize(Long.parseLong(file.getString("fileSize")));
						model.setRemark(remark);
						model.setCloudInfo(cloudInfoJ.toString());
						
						FormFileDao dao = new FormFileDao();
						if(isCreate){
							dao.insert(model);
						}else{
							dao.update(formFileId, remark);
						}
						//记录上传日志
						try{
							// Any exception while building or writing the audit entry is
							// swallowed, so a logging failure never stops the save.
							String auditObject = "附件名称：" + model.getFileName();
							String fileLevelText = "普通";
							int fileLevel = model.getSecurityLevel();
							// Security level 1, 2 or 3 selects one of three stricter labels, and
							// any other value keeps the default label.
							if(fileLevel == 1){
								fileLevelText = "秘密";
							}else if(fileLevel == 2){
								fileLevelText = "机密";
							}else if(fileLevel == 3){
								fileLevelText = "绝密";
							}
							String auditInfo = "附件级别：" + fileLevelText + "，附件名称：" + model.getFileName() +
									"，流程实例：" + model.getProcessInstId() +
									"，任务实例：" + model.getTaskInstId();
							FormEngineHelper.getInstance().operateAuditLog("client", me, me.getUID(), "upload", auditObject, auditInfo, Level.INFO);
						}catch(Exception e){}
					}
					// The context is rebuilt with the final file name. The message and display
					// name captured after the ready event are copied back, so the success events
					// still see them.
					context = new DCContext(getContext(),DCProfileManager.getDCProfile(appId,repositoryName),appId, groupValue, fileValue, fileName);
					if(oldMessage != null){
						context.setDCMessage(oldMessage);
					}
					if(StringUtil.isNotEmpty(showName)){
						context.setFileNameShow(showName);
					}
					param.put("DCContext", context);
					// For high-security repositories the before-encrypt event runs ahead of the
					// success event.
					if(DCUtil.isHighSecurityStorage(context.getRepositoryName())){
						FileProcessorEvent.getInstance().handleUploadBeforeEncryptEvent(param, context.getDCProfile().getClazzName());
					}
					FileProcessorEvent.getInstance().handleUploadSuccessEvent(param, context.getDCProfile().getClazzName());
					JSONObject data = new JSONObject();
					// Returns whatever DCMessage the success events left on the context.
					data.put("data", context.getDCMessage());
					data.put("result", "ok");
					JSONObject result = new JSONObject();
					JSONObject f = new JSONObject();
					f.put("size", file.getString("fileSize"));
					f.put("name", file.getString("fileName"));
					// The type is the text after the last dot, for example "a.tar.gz" gives "gz".
					// A name with no dot gives -1 + 1 = 0, so "README" is returned whole.
					String fileSuffix = file.getString("fileName").substring(file.getString("fileName").lastIndexOf(".")+1);
					f.put("type", fileSuffix);		
					result.put("data", data);
					result.put("files", f);
					datas.add(result);
				}
			}
		}
		ro.put("datas", datas);
		return ro.toString();
	}
	/**
	 * 判断是否支持云盘文件接入
	 */
	public String ifSupportCloudDC() {
		boolean ifSupportCloudDC = false;
		ResponseObject ro = ResponseObject.newOkResponse();
		List<CloudDCPluginProfile> profileList = CloudDCProfileManager.getPullProfileList();
		// Support is reported as soon as at least one pull profile is registered.
		if(profileList.size() > 0){
			ifSupportCloudDC = true;
		}
		ro.put("ifSupportCloudDC", ifSupportCloudDC);
		return ro.toString();
	}

	
}
