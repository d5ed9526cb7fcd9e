/*
 * Lets users attach files picked from external cloud stores to a file repository or a form field.
 * getCloudDCPullHomePage builds one tab and one empty iframe per pull-capable store profile.
 * getCloudDCPullPage renders one store's file list through its AbstDCStore plugin.
 * saveCloudDC2UIFile records the chosen files, fires the upload events and returns per-file JSON
 * to the browser. ifSupportCloudDC reports whether any pull profile exists. Pages are built by
 * merging macro maps into portal templates, and the session id always comes from DispatcherRequest
 * rather than from the passed user context.
 */
package com.evvalio.bpms.server.fs.web;

import com.evvalio.apps.resource.plugin.profile.DCPluginProfile;
import com.evvalio.apps.resource.plugin.profile.DCStorePluginProfile;
import com.evvalio.bpms.commons.formfile.dao.FormFileDao;
import com.evvalio.bpms.commons.formfile.model.FormFileModel;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.security.high.HighSecurity;
import com.evvalio.bpms.commons.security.high.model.HighSecurityModel;
import com.evvalio.bpms.commons.security.logging.model.Level;
import com.evvalio.bpms.form.engine.FormEngineHelper;
import com.evvalio.bpms.server.DispatcherRequest;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.FileProcessorEvent;
import com.evvalio.bpms.server.fs.dc.DCMessage;
import com.evvalio.bpms.server.fs.dc.DCProfileManager;
import com.evvalio.bpms.server.fs.dc.DCUtil;
import com.evvalio.bpms.server.fs.dc.cloud.AbstDCStore;
import com.evvalio.bpms.server.fs.dc.cloud.DCStoreProfileManager;
import com.evvalio.bpms.server.fs.file.dao.FileDao;
import com.evvalio.bpms.server.fs.file.model.FileModel;
import com.evvalio.bpms.util.JavascriptEscape;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilString;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jodd.util.StringUtil;

/**
 * 
 *	文件仓库存储
 * 
 */

public class DCStoreWeb extends ActionWeb {
	
	
	/**
	 * 云存储相关的Web类
	 * 
	 * @param context 当前用户上下文
	 */
	public DCStoreWeb(UserContext context) {
		
	}
	/**
	 * Delegates device detection to the form engine helper for the given user context.
	 */
	public static boolean isMobile(UserContext uc){
		return FormEngineHelper.getInstance().isMobileDevice(uc);
	}

	/**
	 * 获取云库选择器首页
	 * @param me 当前用户对象
	 * @param appId 应用id
	 * @param groupValue 第三方分组
	 * @param fileValue 第三方文件类型
	 * @param repositoryName 当前文件仓库名
	 * @param boDefId 表单id
	 * @param boName 表单对象名
	 * @param boItemName 表单字段名
	 * @param boId 表单记录id
	 * @param processInstId 流程实例id
	 * @param taskInstId 任务实例id
	 * @return
	 */
	public String getCloudDCPullHomePage(UserContext me,String appId,String groupValue,String fileValue,String repositoryName,String boDefId,String boName,String boItemName,String boId,String processInstId,String taskInstId){
		Map<String,Object> macroLibraries = new HashMap<String,Object>();
		// The sid is read from the dispatcher's current request context, not from the me argument.
		macroLibraries.put("sid", DispatcherRequest.getUserContext().getSessionId());

		StringBuilder tabs = new StringBuilder();
		StringBuilder contents = new StringBuilder();
		//页面json的存储信息
		JSONArray profiles = new JSONArray();
		// Each pull profile yields three parts keyed by its store id: a JSON entry, a tab anchor
		// and a content div. For a store id X this emits <a cloudid="X" ... tit="X">, plus <div
		// tit="X"> wrapping <iframe id="X" name="X">, so a tab and its div share the same tit
		// value. The iframe src is left empty and is not filled in by this method.
		List<DCStorePluginProfile> profileList = DCStoreProfileManager.getPullProfileList();
		for(DCStorePluginProfile profile : profileList){

			JSONObject profileJ = new JSONObject();
			profileJ.put("appId", profile.getAppContext().getId());
			profileJ.put("cloudId", profile.getStoreId());
			profileJ.put("cloudName", profile.getName());
			profiles.add(profileJ);

			tabs.append("<a cloudid=\"").append(profile.getStoreId()).append("\" cloudappid=\"").append(profile.getAppContext().getId()).append("\" tit=\"").append(profile.getStoreId()).append("\" >").append(profile.getName()).append("</a>");
		    contents.append("<div tit=\"").append(profile.getStoreId()).append("\"  style=\"height:100%\">\n")
		    .append("		<iframe width=\"100%\" id=\"").append(profile.getStoreId()).append("\" name=\"").append(profile.getStoreId()).append("\" frameborder=\"0\" style=\"height:100%;\" src=\"\"></iframe>\n")
		    .append("	</div>");
		    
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

		
		
		return HtmlPageTemplate.merge("_bpm.portal", "client.common.file.cloulddc.pull_home.htm", macroLibraries);
	
	}
	
	
	
	/**
	 * @param me 当前用户对象
	 * @param appId 应用id
	 * @param groupValue 第三方分组
	 * @param fileValue 第三方文件类型
	 * @param repositoryName 当前文件仓库名
	 * @param boDefId 表单id
	 * @param boName 表单对象名
	 * @param boItemName 表单字段名
	 * @param boId 表单记录id
	 * @param processInstId 
	 * @param taskInstId
	 * @param cloudId
	 * @param cloudAppId
	 * @return
	 */
	public String getCloudDCPullPage(UserContext me,String appId,String groupValue,String fileValue,String repositoryName,String boDefId,String boName,String boItemName,String boId,String processInstId,String taskInstId,String cloudId,String cloudAppId){
		Map<String,Object> macroLibraries = new HashMap<String,Object>();
		macroLibraries.put("sid", DispatcherRequest.getUserContext().getSessionId());
		String clazzName = "";
		// The profile is looked up by cloud app id and store id. Its class name selects which
		// AbstDCStore implementation getCloudFileObject instantiates.
		DCStorePluginProfile profile = DCStoreProfileManager.getDCProfile(cloudAppId, cloudId);
		clazzName = profile.getClazzName();
	
		AbstDCStore cloudFile = DCStoreProfileManager.getCloudFileObject(clazzName, cloudAppId, cloudId);
		
		//上下文初始化
		DCPluginProfile dcp = DCProfileManager.getDCProfile(appId, repositoryName);
		// The context is built for the target repository (appId, repositoryName), not for the
		// cloud store, with empty strings for the remaining three arguments. Form identifiers, uid
		// and the user context are added so the store plugin can read them.
		DCContext dc = new DCContext(me,dcp, "", "", "");
		dc.put("uid",me.getUID());
		dc.put("boItemName",boItemName);
		dc.put("boName",boName);
		dc.put("boId",boId);
		dc.put("boDefId",boDefId);
		dc.put("userContext", me);
		
		// Must run before getStoreFileHtml, because the plugin renders from the context set here.
		cloudFile.setContext(dc);
		//得到具体云文件的文件html片段
		String fileHtml = cloudFile.getStoreFileHtml();
	
		macroLibraries.put("fileHtml",fileHtml);
		macroLibraries.put("cloudId",cloudId);
		macroLibraries.put("cloudAppId",cloudAppId);
		
		macroLibraries.put("appId", appId);
		// Only groupValue is unescaped with JavascriptEscape. The other values, and groupValue on
		// the home page, pass through unchanged.
		macroLibraries.put("groupValue", JavascriptEscape.unescape(groupValue));
		macroLibraries.put("fileValue", fileValue);
		macroLibraries.put("repositoryName", repositoryName);
		macroLibraries.put("boItemName", boItemName);
		macroLibraries.put("boName", boName);
		macroLibraries.put("boId", boId);
		macroLibraries.put("processInstId", processInstId);
		macroLibraries.put("taskInstId", taskInstId);
		macroLibraries.put("boDefId", boDefId);
		
		return HtmlPageTemplate.merge("_bpm.portal", "client.common.file.cloulddc.pull.htm", macroLibraries);
		
	}
	
	
	/**
	 * 保存选中的云端附件信息,并携带云端附件相关信息返回到前端
	 * @param me 当前用户
	 * @param appId 应用id
	 * @param groupValue 第三方分组
	 * @param fileValue 文件类型
	 * @param repositoryName 仓库名
	 * @param boName 表单对象名称
	 * @param boItemName 表单字段名称
	 * @param boId 表单记录id
	 * @param processInstId 
	 * @param taskInstId 
	 * @param remark 附件说明/备注
	 * @param isCreate 是否新建
	 * @param cloudId 选择的云文件的云id
	 * @param cloudAppId 选择的云文件的云app id
	 * @param files 云文件相关信息集合
	 * @param boDefId 表单定义id
	 * @return
	 */
	public String saveCloudDC2UIFile(UserContext me,String appId,String groupValue,String fileValue,String repositoryName,String boName,String boItemName,String boId,String processInstId,String taskInstId,String remark,boolean isCreate,String cloudId,String cloudAppId,String files,String boDefId){
		// files is a JSON array string whose elements supply fileName, fileSize, cloudInfo,
		// cloudId and cloudAppId. When files is null or empty, the response is ok with an empty
		// datas array.
		ResponseObject ro = ResponseObject.newOkResponse();
		JSONArray datas = new JSONArray();
		if(UtilString.isNotEmpty(files)){
			JSONArray fileArray = JSONArray.parseArray(files);
			//定密配置
			HighSecurityModel highSecurityModel = HighSecurity.getSecModel();
			// Read once before the loop. Entries are treated as two-element lists of level number
			// and label, used only to build the audit text.
			List<List<String>> formSecurityList = highSecurityModel.getFormSecurityList();
			for(Object o : fileArray){
				FileDao fileDao = new FileDao();
				JSONObject file = (JSONObject)o;
				// Uses the ActionWeb's getContext() rather than me, and seeds the context with the
				// file name from the JSON.
				DCContext context = new DCContext(getContext(), DCProfileManager.getDCProfile(appId, repositoryName), appId, groupValue, fileValue,file.getString("fileName"));
				
				Map<String, Object> param = new HashMap<String, Object>();
				param.put("DCContext", context);
				param.put("fileSize", file.getInteger("fileSize"));
				
				// Defaults to true, so the "!form-ui-file-" repository skips the ready-event check
				// and always proceeds.
				boolean handleValue = true;
				//把在最上面的context对应的上上传事件的filenameshow和dcmessage的记载到context上
				DCMessage oldMessage = null;
				String showName = "";
				
				// 上传时要校验文件,表单附件插件不用校验
				if(!repositoryName.equals("!form-ui-file-")){
		
					// The ready event may change the context's file name, message and display
					// name. The message and display name are captured right away so they can be
					// copied onto the rebuilt context below.
					handleValue = FileProcessorEvent.getInstance().handleUploadReadyEvent(param,context.getDCProfile().getClazzName());
					oldMessage = context.getDCMessage();
					showName = context.getFileNameShow();
				}
				
				// When the ready event returns false, the file is skipped entirely: nothing is
				// saved, no further events fire and no datas entry is added, yet the response
				// stays ok.
				if(handleValue){
					
					// Taken from the context after the ready event, so it can differ from the
					// JSON's fileName.
					String fileName = context.getFileName();
					if(!repositoryName.equals("!form-ui-file-")){
						// A cloud file record is inserted only when none matches group, file
						// value, repository and name. A match is left as is, but the success
						// events and the response entry still follow.
						List<FileModel> fileList = fileDao.getFileList("GROUPVALUE = ? AND FILEVALUE = ? AND REPOSITORYNAME = ? AND FILENAME = ?", groupValue,fileValue,repositoryName,fileName);
						if(fileList == null || fileList.size() == 0){
							String id = UUIDGener.getUUID();
							FileModel fileModel = new FileModel();
							fileModel.setId(id);
							fileModel.setFileSize(file.getString("fileSize"));
							fileModel.setFileName(fileName);
							fileModel.setCloudInfo(file.getString("cloudInfo"));
							fileModel.setCloud(true);
							fileModel.setPush(false);
							fileModel.setCloudId(file.getString("cloudId"));
							fileModel.setCloudAppId(file.getString("cloudAppId"));
							fileModel.setCreateUser(getContext().getUID());

							fileModel.setGroupValue(groupValue);
							fileModel.setFileValue(fileValue);
							fileModel.setRepositoryName(repositoryName);
							fileModel.setAppId(appId);							
							fileDao.insert(fileModel);
						}
						
					}
				
					
				
					/**
					 * 表单附件插件保存
					 */
					if(repositoryName.equals("!form-ui-file-")){
						// isCreate is overwritten with true, so the insert branch below is taken
						// for every form-field file whatever the caller passed.
						isCreate = true;
						String formFileId = UUIDGener.getUUID();
						//保存云盘附件信息
						JSONObject cloudInfoJ = new JSONObject();
						// The cloud fields are wrapped with isPush false and stored as a JSON
						// string in the form file's cloudInfo.
						cloudInfoJ.put("cloudInfo", file.getString("cloudInfo"));
						cloudInfoJ.put("cloudAppId", file.getString("cloudAppId"));
						cloudInfoJ.put("cloudId", file.getString("cloudId"));
						cloudInfoJ.put("isPush", false);
						
						FormFileModel model = new FormFileModel();
						model.setId(formFileId);
						model.setAppId(appId);
						model.setBoId(boId);			
						model.setBoName(boName);
						model.setCreateUser(me.getUID());
						model.setCreateDate(new Timestamp((new Date()).getTime()));
						model.setProcessInstId(processInstId);
						model.setBoItemName(boItemName);
						model.setTaskInstId(taskInstId);
						model.setFileName(file.getString("fileName"));
						// A missing or non-numeric fileSize throws here and ends the request
						// mid-loop, leaving files handled earlier already saved.
						model.setFileSize(Long.parseLong(file.getString("fileSize")));
						model.setRemark(remark);
						model.setCloudInfo(cloudInfoJ.toString());
						
						
						FormFileDao dao = new FormFileDao();
						if(isCreate){
							dao.insert(model);
						}else{
							dao.update(formFileId, remark);
						}
						// Any exception in building or writing the audit log is swallowed, so
						// auditing never blocks the save.
						try{
							//保存异常不影响正常使用,加入发送审计
							String auditObject = "附件名称：" + model.getFileName();
							String fileLevelText = "普通";
							int fileLevel = model.getSecurityLevel();
							// Finds the label for the model's security level, defaulting to "普通".
							// For example, an entry ["2","X"] with level 2 yields "X". Entries not
							// of size two are skipped, and a non-numeric first element throws into
							// the swallowed catch, so no audit is written.
							for(List levelEntry : formSecurityList){
								if(levelEntry.size() == 2){
									if(Integer.parseInt(levelEntry.get(0).toString()) == fileLevel){
										fileLevelText = levelEntry.get(1).toString();
										break;
									}
								}
							}
							String auditInfo = "附件级别：" + fileLevelText + "，附件名称：" + model.getFileName() + "，流程实例：" + model.getProcessInstId() + "，任务实例：" + model.getTaskInstId();
							FormEngineHelper.getInstance().operateAuditLog("client", me, me.getUID(), "upload", auditObject, auditInfo,Level.INFO);
						}catch(Exception e){
							
						}
					}
					
					//由于在uploadReady里面筛选加载filename,把originalContext里面的filename覆盖掉了
					//需要重新建下context，且把dcmessage装进去
					context = new DCContext(getContext(), DCProfileManager.getDCProfile(appId, repositoryName), appId, groupValue, fileValue,fileName);
					if(oldMessage != null){
						context.setDCMessage(oldMessage);
					}
					if(StringUtil.isNotEmpty(showName)){
						context.setFileNameShow(showName);
					}
					
					param.put("DCContext", context);		
					// Only high-security repositories get the encrypt event, and it always fires
					// before the success event.
					if(DCUtil.isHighSecurityStorage(context.getRepositoryName())) {
						FileProcessorEvent.getInstance().handleUploadBeforeEncryptEvent(param,context.getDCProfile().getClazzName());					
					}
					FileProcessorEvent.getInstance().handleUploadSuccessEvent(param,context.getDCProfile().getClazzName());					
					
					
		            
					// Each entry pairs the context's DCMessage after the success event with size,
					// name and suffix taken from the JSON.
					JSONObject data = new JSONObject(); 	
					data.put("data", context.getDCMessage());
				    data.put("result", "ok");
				    JSONObject result = new JSONObject();
				    JSONObject f = new JSONObject();
				    f.put("size", file.getString("fileSize"));
				    f.put("name", file.getString("fileName"));
				    // For "report.pdf", lastIndexOf gives 6 and substring(7) gives "pdf". For a
				    // name without a dot, lastIndexOf is -1 and the whole name is returned.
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
	 * 判断是否由推送过来的云存储配置信息,有则显示第三方云库,没有不显示
	 * @return
	 */
	public String ifSupportCloudDC(){
		boolean ifSupportCloudDC = false;
		ResponseObject ro = ResponseObject.newOkResponse();
	
		List<DCStorePluginProfile> profileList = DCStoreProfileManager.getPullProfileList();
		// True as soon as at least one pull profile is registered.
		if(profileList.size() > 0){
			ifSupportCloudDC = true;
		}else{
			ifSupportCloudDC = false;
		}
		ro.put("ifSupportCloudDC", ifSupportCloudDC);
		
		return ro.toString();
	}
}
