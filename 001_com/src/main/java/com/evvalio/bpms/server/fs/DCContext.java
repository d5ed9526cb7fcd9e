/*
 * Locates one stored attachment by app id, repository name (taken from the plugin profile), group
 * value, file value and file name, and from these builds disk paths, download URLs and the
 * existence, timestamp and delete operations. Local paths are built as root, app id, repository,
 * group directory and file directory; big-storage repositories add a bucket directory at the group
 * and file levels, and getGroupPath, getPath and getFilePath pass each step through checkInside so
 * it stays under its parent. When the context is built with a file name and cloud profiles exist,
 * the file record is read once to load the cloud fields. Contexts marked cloud then send URL,
 * existence and delete calls to a cloud file processor instead of the disk. Encrypted files are
 * looked up by an encrypted name first and then by an older AES-based name.
 */
package com.evvalio.bpms.server.fs;

import com.evvalio.apps.resource.plugin.profile.CloudDCPluginProfile;
import com.evvalio.apps.resource.plugin.profile.DCPluginProfile;
import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.commons.formfile.FormFileUtil;
import com.evvalio.bpms.commons.formfile.dao.FormFileDao;
import com.evvalio.bpms.commons.formfile.model.delegate.FormFile;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.conf.server.AWSServerConf;
import com.evvalio.bpms.server.fs.dc.DCMessage;
import com.evvalio.bpms.server.fs.dc.DCProfileManager;
import com.evvalio.bpms.server.fs.dc.DCUtil;
import com.evvalio.bpms.server.fs.dc.cloud.AbstractCloudFileProcessor;
import com.evvalio.bpms.server.fs.dc.cloud.CloudDCProfileManager;
import com.evvalio.bpms.server.fs.file.dao.FileDao;
import com.evvalio.bpms.server.fs.file.model.FileModel;
import com.evvalio.bpms.util.AES;
import com.evvalio.bpms.util.Base64;
import com.evvalio.bpms.util.UtilJson;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.bpms.util.UtilURL;
import com.evvalio.exception.AWSException;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jodd.io.FileUtil;
import jodd.util.StringUtil;

/**
 * DC 仓库上下文信息
 * 
 * 
 */
public final class DCContext implements Cloneable {
	/**
	 * May be null (fromJson passes null); the URL builders then leave sid empty and cloud calls
	 * get an empty uid.
	 */
	private UserContext session;
	private String appId;
	private String repositoryName;
	private String groupValue;
	private String fileValue;
	private String fileName;
	/**
	 * Raw extension text; extParams holds its parsed form only when the text looked like JSON.
	 */
	private String extParam = "";
	private Map<String, Object> extParams = new HashMap<String, Object>();
	private String fileNameShow;
	private String securityFileName;
	private DCPluginProfile dcProfile;
	private DCMessage message;
	private String contentTokenId;
	/**
	 * The cloud fields below keep these defaults unless initCloudParam finds a matching file
	 * record.
	 */
	private boolean isCloud = false;
	private boolean isPush = false;
	private String cloudId = "";
	private String cloudAppId = "";
	private String cloudInfo = "";
	private String sysFilesId = "";
	private String fileLength;
	private boolean useColdPath = false;
	/**
	 * Null means no explicit choice, so isEncrypt falls back to the repository's high-security
	 * setting.
	 */
	private Boolean encrypt;
	/**
	 * Written as the sid in URLs instead of the real session id when the isHideSession property is
	 * on.
	 */
	private static String STATIC_SID = "ck";

	/**
	 * 通过该构造方法，可以进行附件的物理存储访问对象
	 * 
	 * @param session
	 * @param dcProfile
	 * @param appId
	 * @param groupValue
	 * @param fileValue
	 */
	public DCContext(UserContext session, DCPluginProfile dcProfile, String appId, String groupValue, String fileValue, String fileName) {
		// The setters must run before initCloudParam, because its query uses groupValue,
		// fileValue, repositoryName (set by setDCProfile) and fileName;
		// DCUtil.isIgnoreRepositoryName receives this context and can skip the lookup.
		setSession(session);
		setAppId(appId);
		setDCProfile(dcProfile);
		setGroupValue(groupValue);
		setFileValue(fileValue);
		setFileName(fileName);
		if (!DCUtil.isIgnoreRepositoryName(this)) {
			initCloudParam();
		}
	}
	
	/**
	 * 通过该构造方法，可以进行附件的物理存储访问对象
	 * 
	 * @param session
	 * @param dcProfile
	 * @param appId
	 * @param groupValue
	 * @param fileValue
	 * @param extParam 额外的扩展参数，json字符串类型
	 */
	public DCContext(UserContext session, DCPluginProfile dcProfile, String appId, String groupValue, String fileValue, String fileName, String extParam) {
		setSession(session);
		setAppId(appId);
		setDCProfile(dcProfile);
		setGroupValue(groupValue);
		setFileValue(fileValue);
		setFileName(fileName);
		setExtParam(extParam);
		// Text that is not JSON leaves extParams as the empty map, so the boItemName/boDefId
		// encryption checks stay off.
		if(UtilJson.mayBeJSON(extParam)){
			setExtParams(JSONObject.parseObject(extParam));
		} 
		if (!DCUtil.isIgnoreRepositoryName(this)) {
			initCloudParam();
		}
	}
	
	/**
	 * 通过该构造方法，可以进行附件的逻辑保存对象
	 * 
	 * @param session
	 * @param dcProfile
	 * @param appId
	 * @param groupValue
	 * @param fileValue
	 */
	public DCContext(UserContext session, DCPluginProfile dcProfile, String appId, String groupValue, String fileValue) {
		// No file name and no cloud lookup here, so isCloud stays false and every operation goes
		// to the local disk.
		setSession(session);
		setAppId(appId);
		setDCProfile(dcProfile);
		setGroupValue(groupValue);
		setFileValue(fileValue);
	}

	/**
	 * 通过该构造方法，可以进行附件的逻辑保存对象
	 * 
	 * @param session
	 * @param dcProfile
	 * @param groupValue
	 * @param fileValue
	 */
	public DCContext(UserContext session, DCPluginProfile dcProfile, String groupValue, String fileValue) {
		// The app id comes from the profile's app context, so dcProfile must not be null here or a
		// NullPointerException is thrown.
		this(session, dcProfile, dcProfile.getAppContext().getId(), groupValue, fileValue);
	}
	/**
	 * Reads the five keys that toJson writes; the profile is found again by app id and repository
	 * name, the session is null, and the six-argument constructor reloads the cloud fields.
	 */
	public static DCContext fromJson(String str){
			if(UtilString.isEmpty(str))return null;
			JSONObject json=JSONObject.parseObject(str);

			String appId=json.getString("appId");
			String repositoryName=json.getString("repositoryName");
			String groupValue=json.getString("groupValue");
			String fileValue=json.getString("fileValue");
			String fileName=json.getString("fileName");
			return new DCContext(null, DCProfileManager.getDCProfile(appId, repositoryName), appId, groupValue, fileValue,fileName);
	}
	public boolean isCloud() {
		return isCloud;
	}
	public void setCloud(boolean isCloud) {
		this.isCloud = isCloud;
	}
	public boolean isPush() {
		return isPush;
	}

	public void setPush(boolean isPush) {
		this.isPush = isPush;
	}
	public String getCloudId() {
		return cloudId;
	}

	public void setCloudId(String cloudId) {
		this.cloudId = cloudId;
	}

	public String getCloudAppId() {
		return cloudAppId;
	}

	public void setCloudAppId(String cloudAppId) {
		this.cloudAppId = cloudAppId;
	}

	public String getCloudInfo() {
		return cloudInfo;
	}

	public void setCloudInfo(String cloudInfo) {
		this.cloudInfo = cloudInfo;
	}

	public String getSysFilesId() {
		return sysFilesId;
	}

	public void setSysFilesId(String sysFilesId) {
		this.sysFilesId = sysFilesId;
	}

	private void initCloudParam(){
		// With no cloud profiles registered the lookup is skipped and the context stays local.
		int size = CloudDCProfileManager.getProfileList().size();
		if(size > 0){
			FileDao fileDao = new FileDao();
			List<FileModel> fileList = fileDao.getFileList("GROUPVALUE = ? AND FILEVALUE = ? AND REPOSITORYNAME = ? AND FILENAME = ?", groupValue,fileValue,repositoryName,fileName);
			// Only the first matching record is used; with no match all cloud fields keep their
			// defaults.
			if(fileList != null && fileList.size() > 0){
				FileModel fileModel = fileList.get(0);
				this.isCloud = fileModel.isCloud();
				this.isPush = fileModel.isPush();
				this.cloudId = fileModel.getCloudId();
				this.cloudAppId = fileModel.getCloudAppId();
				this.cloudInfo = fileModel.getCloudInfo();
				this.sysFilesId = fileModel.getId();
			}
		}
	}
	
	public DCMessage getDCMessage() {
		return message;
	}

	public void setDCMessage(DCMessage message) {
		this.message = message;
	}

	public void setDCMessage(String type, String msg) {
		// A null msg clears the message; otherwise a new DCMessage holding type and msg replaces
		// the old one.
		if (msg == null || msg == null) {
			this.message = null;
		} else {
			DCMessage message = new DCMessage();
			message.setType(type);
			message.setMessage(msg);
			this.message = message;
		}
	}

	public String getContentTokenId() {
		return contentTokenId;
	}

	public void setContentTokenId(String contentTokenId) {
		this.contentTokenId = contentTokenId;
	}

	/**
	 * 针对DC的任意存储扩展
	 * 
	 * @return 下载url
	 */
	public String getDownloadURL() {
		//表单附件不走云存储下载地址
		if (isCloud && !this.repositoryName.equals("!form-ui-file-")){
			// Cloud URLs come from the processor of the cloudAppId/cloudId profile; an empty id or
			// a missing profile yields an empty string, not a local URL.
			String downLoadUrl = "";
			if(UtilString.isNotEmpty(cloudId) && UtilString.isNotEmpty(cloudAppId)){
				CloudDCPluginProfile profile = CloudDCProfileManager.getDCProfile(cloudAppId, cloudId);
				if (profile != null) {
					AbstractCloudFileProcessor cloudFile = CloudDCProfileManager.getCloudFileObject(profile.getClazzName(), cloudAppId, cloudId);
					Map<String, Object> params = new HashMap<String, Object>();
					params.put("cloudInfo", cloudInfo);
					params.put("uid", session == null ? "" : session.getUID());
					params.put("DCContext", this);
					downLoadUrl = cloudFile.getDownloadURL(params);
				}
			}
		    return downLoadUrl;
		}
		StringBuilder sb = new StringBuilder();
		// Without a content token the file is named by group value, file value and sid; with a
		// token, the token replaces those three parameters.
		if (UtilString.isEmpty(contentTokenId)) {
			sb.append("./df?groupValue=");
			sb.append(UtilURL.URLEncode(groupValue));

			sb.append("&fileValue=");
			sb.append(UtilURL.URLEncode(fileValue));

			sb.append("&sid=");
			// With no session the sid parameter stays empty.
			if (session != null) {
				//按配置以固定值代替真实sid
				boolean hideSession = isHideSid();
				if (hideSession){
					sb.append(STATIC_SID);
				} else {
					sb.append(UtilURL.URLEncode(session.getSessionId()));
				}
			}

			sb.append("&repositoryName=");
			sb.append(UtilURL.URLEncode(repositoryName));

			sb.append("&appId=");
			sb.append(UtilURL.URLEncode(appId));

			sb.append("&attachment=true");
			if(getFileNameShow() != null && !"".equals(getFileNameShow())){
				sb.append("&fileNameShow="+UtilURL.URLEncode(getFileNameShow()));
			}

			sb.append("&fileName=");
			sb.append(UtilURL.URLEncode(fileName));

			// 附加文件最后修改时间
			sb.append("&lastModified=");
			// Appends -1 when there is no file name and 0 when no file is found; the value changes
			// the URL whenever the file is rewritten.
			sb.append(getFileLastModified());

		} else {
			sb.append("./df?contentTokenId=");
			sb.append(UtilURL.URLEncode(contentTokenId));

			sb.append("&repositoryName=");
			sb.append(UtilURL.URLEncode(repositoryName));

			sb.append("&appId=");
			sb.append(UtilURL.URLEncode(appId));

			sb.append("&attachment=true");
			if(getFileNameShow() != null && !"".equals(getFileNameShow())){
				sb.append("&fileNameShow="+UtilURL.URLEncode(getFileNameShow()));
			}

			sb.append("&fileName=");
			sb.append(UtilURL.URLEncode(fileName));

			// 附加文件最后修改时间
			sb.append("&lastModified=");
			sb.append(getFileLastModified());
		}
		return sb.toString();
	}


	private boolean isHideSid(){
		// Reads the isHideSession boolean of the _bpm.platform app, false when not set.
		return SDK.getAppAPI().getPropertyBooleanValue("_bpm.platform", "isHideSession", false);
	}

	/**
	 * 针对DC的任意存储扩展
	 * 
	 * @return 下载url
	 */
	public String getStremURL() {
		// Cloud files have no stream URL. Local ones get the download URL's parameters without
		// lastModified and always by group and file value, ignoring contentTokenId.
		if (isCloud) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		sb.append("./df?groupValue=");
		sb.append(UtilURL.URLEncode(groupValue));

		sb.append("&fileValue=");
		sb.append(UtilURL.URLEncode(fileValue));

		sb.append("&sid=");
		if (session != null) {
			//按配置以固定值代替真实sid
			boolean hideSession = isHideSid();
			if (hideSession){
				sb.append(STATIC_SID);
			} else {
				sb.append(UtilURL.URLEncode(session.getSessionId()));
			}
		}

		sb.append("&repositoryName=");
		sb.append(UtilURL.URLEncode(repositoryName));

		sb.append("&appId=");
		sb.append(UtilURL.URLEncode(appId));
		
		sb.append("&attachment=true");
		
		if(getFileNameShow() != null && !"".equals(getFileNameShow())){
			sb.append("&fileNameShow="+UtilURL.URLEncode(getFileNameShow()));
		}

		sb.append("&fileName=");
		sb.append(UtilURL.URLEncode(fileName));
		return sb.toString();
	}

	public boolean existFile() {
		// A cloud file counts as existing when its processor returns a non-empty download URL.
		if (isCloud) {
			String downLoadUrl = "";
			if(UtilString.isNotEmpty(cloudId) && UtilString.isNotEmpty(cloudAppId)){
				CloudDCPluginProfile profile = CloudDCProfileManager.getDCProfile(cloudAppId, cloudId);
				if (profile != null) {
					AbstractCloudFileProcessor cloudFile = CloudDCProfileManager.getCloudFileObject(profile.getClazzName(), cloudAppId, cloudId);
					Map<String, Object> params = new HashMap<String, Object>();
					params.put("cloudInfo", cloudInfo);
					params.put("uid", session == null ? "" : session.getUID());
					params.put("DCContext", this);
					downLoadUrl = cloudFile.getDownloadURL(params);
					if (StringUtil.isNotEmpty(downLoadUrl)) {
						return true;
					}
				}
			}
			return false;
		}
		if (UtilString.isEmpty(getFileName())){
			return false;
		}
		// The plain path is checked to stay inside the file directory and is used when no
		// encryption applies.
		String realPath = checkInside(getPath(), (new StringBuilder(getPath())).append(getFileName()).toString());
		//判断是否加密存储
		boolean isHighSecurityStorage = false;
		// Encryption is decided per repository: form UI files by their BO item setting, comment
		// files always, the rest by the repository's high-security flag.
		if(getRepositoryName().equals("!form-ui-file-")){
			//表单的文件有一个单独的开关
			FormFileDao ffd = new FormFileDao();
			// The form file record is found by the group value; with no record the file is treated
			// as unencrypted.
			FormFile ff = ffd.queryById(getGroupValue());
			if(ff != null){
				isHighSecurityStorage = FormFileUtil.getInstance().isEncrypt(ff.getBoItemName(),ff.getBoName());
			}
		} else if(getRepositoryName().equals("!form-comment-file-")){
			isHighSecurityStorage = true;
		} else {
			isHighSecurityStorage = DCUtil.isHighSecurityStorage(getRepositoryName());
		}
		boolean isEncrypt = false;
		// Both keys must be present; the BO model is then taken from the cache by boDefId and its
		// item setting can switch encryption on.
		if(extParams.containsKey("boItemName") && extParams.containsKey("boDefId") ){
			String boItemName = (String) extParams.get("boItemName");
			String boDefId = (String) extParams.get("boDefId");
			BOModel boModel = BOCache.getInstance().getModel(boDefId);
			isEncrypt = FormFileUtil.getInstance().isEncrypt(boItemName, boModel.getName());
		}
		// An encrypted file is searched first under the current encrypted name, then under the
		// history name; the plain name is not tried here.
		if(isHighSecurityStorage || isEncrypt){
			String newFileName = DCUtil.getInstance().encryptFileName(getFileName());
			realPath = (new StringBuilder(getPath())).append(newFileName).toString();
			File file = new File(realPath);
			if(!file.exists()){
				//取老的AES加密存储方式
				newFileName = getFileNameOfHistory(getFileName());
				realPath = (new StringBuilder(getPath())).append(newFileName).toString();
				File file_old = new File(realPath);
				return file_old.exists();
			}
		}
		
		File file = new File(realPath);
		return file.exists();
	}
	
	/**
	 * 获取历史文件格式
	 * @param fileName
	 * @return
	 */
	public String getFileNameOfHistory(String fileName){
		String historyFileName = "";
		String tmpFileName = fileName;
		String fileSuffix = "";
		// The last dot splits the name, e.g. "a.b.txt" gives base "a.b" and suffix ".txt"; a name
		// with no dot is encrypted whole with an empty suffix.
		if(fileName.lastIndexOf(".") > -1){
			tmpFileName = fileName.substring(0, fileName.lastIndexOf("."));
			fileSuffix = fileName.substring(fileName.lastIndexOf("."),fileName.length());
		}
		try {
			// Only the base is AES-encrypted and Base64-encoded; the suffix is kept in clear so
			// the extension stays visible.
			historyFileName = "" + new String(Base64.encode(AES.encrypt(tmpFileName.toString().getBytes(), "awsfile")))+fileSuffix;
			// A "/" in the Base64 text would add a directory level, so each one is replaced by
			// "!".
			if(historyFileName.indexOf("/") != -1){
				UtilString us = new UtilString(historyFileName);
				historyFileName = us.replace("/", "!");
			}
		} catch (Exception e) {
			// Any encryption failure falls back to the base name without its suffix.
			historyFileName = tmpFileName;
		}
		return historyFileName;	
	}

	public long getFileLastModified() {
		// -1 marks a context without a file name.
		if (UtilString.isEmpty(getFileName())){
			return -1;
		}
		String realPath = checkInside(getPath(), (new StringBuilder(getPath())).append(getFileName()).toString());
		// Only the repository's high-security flag is checked here, not the form or extParams
		// encryption rules used by existFile.
		boolean isHighSecurityStorage = DCUtil.isHighSecurityStorage(getRepositoryName());
		if(isHighSecurityStorage){
			String newFileName = DCUtil.getInstance().encryptFileName(getFileName());
			realPath = (new StringBuilder(getPath())).append(newFileName).toString();
			File file = new File(realPath);
			// When neither encrypted name exists, realPath keeps the current encrypted path and
			// the result below is 0.
			if(!file.exists()){
				//取老的AES加密存储方式
				newFileName = getFileNameOfHistory(getFileName());
				realPath = (new StringBuilder(getPath())).append(newFileName).toString();
				File file_old = new File(realPath);
				if(file_old.exists()){
					return file_old.lastModified();
				}
			}
		}
		File file = new File(realPath);
		// For a plain repository a missing file is also looked up under its encrypted name.
		if(!file.exists() && !isHighSecurityStorage){
			//未找到时尝试加密后的文件名
			String newFileName = DCUtil.encryptFileName(getFileName());
			realPath = (new StringBuilder(getPath())).append(newFileName).toString();
			file = new File(realPath);
			if(file.exists()){
				return file.lastModified();
			}
		}
		// File.lastModified returns 0 for a file that does not exist.
		return file.lastModified();
	}

	public boolean delete() {
		if (isCloud) {
			// The remote copy is deleted only for pushed files; the file record is deleted by
			// sysFilesId either way and its result is returned.
			if(isPush){
				if(UtilString.isNotEmpty(cloudId) && UtilString.isNotEmpty(cloudAppId)){
					CloudDCPluginProfile profile = CloudDCProfileManager.getDCProfile(cloudAppId, cloudId);
					if (profile != null) {
						AbstractCloudFileProcessor cloudFile = CloudDCProfileManager.getCloudFileObject(profile.getClazzName(), cloudAppId, cloudId);
						Map<String, Object> params = new HashMap<String, Object>();
						params.put("cloudInfo", cloudInfo);
						if(session != null){
							params.put("uid", session.getUID());
						}
						cloudFile.deleteCloudFile(params);
					}
				}
			}
			FileDao fileDao = new FileDao();
			return fileDao.delete(sysFilesId);
		}
		String realPath = checkInside(getPath(), (new StringBuilder(getPath())).append(getFileName()).toString());
		// Same encryption rules as existFile except the form-file and comment-file checks; only
		// the extParams keys and the high-security flag apply.
		boolean isEncrypt = false;
		if(extParams.containsKey("boItemName") && extParams.containsKey("boDefId") ){
			String boItemName = (String) extParams.get("boItemName");
			String boDefId = (String) extParams.get("boDefId");
			BOModel boModel = BOCache.getInstance().getModel(boDefId);
			isEncrypt = FormFileUtil.getInstance().isEncrypt(boItemName, boModel.getName());
		}
		boolean isHighSecurityStorage = DCUtil.isHighSecurityStorage(getRepositoryName());
		if(isHighSecurityStorage || isEncrypt){
			String newFileName = DCUtil.getInstance().encryptFileName(getFileName());
			realPath = (new StringBuilder(getPath())).append(newFileName).toString();
		}
		try {
			File dest = new File(realPath);
			// Whichever name was chosen, a missing file falls back to the history encrypted name.
			if(!dest.exists()){ //回退到历史加密文件名
				String filename = getFileNameOfHistory(getFileName());
				realPath = (new StringBuilder(getPath())).append(filename).toString();
				dest = new File(realPath);
			}
			boolean d = dest.delete();
			File parent = dest.getParentFile();
			// File.delete removes only empty directories, so the loop climbs and deletes the
			// now-empty parents, stopping at the first one that still holds files.
			while (parent.delete()) {
				parent = parent.getParentFile();
			}
			return d;
		} catch (Exception e) {
			throw new AWSException((new StringBuilder("DC[")).append(getPath()).append("]文件删除错误").toString(), e);
		}
	}

	public void deleteByGroup() {
		// Deletes the whole group directory with every file value under it; a missing directory is
		// ignored and other errors are only printed.
		String file = getGroupPath();
		try {
			FileUtil.delete(file);
		} catch (FileNotFoundException e) {
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void deleteByGroupName(FilenameFilter ff) {
		String file = getGroupPath();
		// listFiles returns null when the group directory is missing or unreadable, and then
		// nothing is deleted.
		File[] fs = new File(file).listFiles(ff);
		if (fs != null) {
			for (File f : fs) {
				try {
					FileUtil.delete(f);
				} catch (FileNotFoundException e) {
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	public String getFilePath() {
		// Full path of the file, rejected with AWSException if the name leads outside the file
		// directory.
		return checkInside(getPath(), (new StringBuilder(getPath())).append(getFileName()).toString());
	}

	public String getPath() {
		StringBuilder sb = new StringBuilder();
		String groupPath = getGroupPath();
		sb.append(groupPath);
		// 大存储按编号分层存放目录
		if (DCUtil.isBigStorage(repositoryName)) {
			// Bucket directory for the file value: a number n gives n / 10000 + 1 (23456 gives 3);
			// other text gives its last three characters ("abcdef" gives "def"); text shorter than
			// three keeps "0".
			String fDeep = "0";
			try {
				fDeep = Integer.toString(getDeepNum(Integer.parseInt(getFileValue())));
			} catch (Exception ex) {
				if (getFileValue().length() >= 3) {
					fDeep = getFileValue().substring(getFileValue().length() - 3);
				}
			}
			// getFileValue turns null into "null", so only an empty file value leaves out the
			// bucket and file directories.
			if (UtilString.isNotEmpty(getFileValue())) {
				sb.append(fDeep).append("/");
				sb.append("").append(fileValue).append("/");
			}
		} else {
			sb.append("").append(fileValue).append("/");
		}
		return checkInside(groupPath, sb.toString());
	}

	private String getGroupPath() {
		StringBuilder sb = new StringBuilder();
		// The root is used as a prefix without adding a separator, so dc.path must end with one or
		// the check below throws (root "/dc" and app "a" give "/dca/...").
		String root = String.valueOf(AWSServerConf.getProperty("dc.path"));
		if (useColdPath && DCUtil.existColdPath()) {
			root = DCUtil.getColdPath();
		}
		sb.append(root).append(appId).append("/").append(repositoryName).append("/");
		// The repository path is checked against the root, then the group path against the
		// repository path, so an app id, repository name or group value containing ".." is
		// rejected.
		String repositoryPath = checkInside(root, sb.toString());
		// 大存储按编号分层存放目录
		if (DCUtil.isBigStorage(repositoryName)) {
			// Same bucket rule as getPath, applied to the group value.
			String gDeep = "0";
			try {
				gDeep = Integer.toString(getDeepNum(Integer.parseInt(getGroupValue())));
			} catch (Exception ex) {
				if (getGroupValue().length() >= 3) {
					gDeep = getGroupValue().substring(getGroupValue().length() - 3);
				}
			}
			sb.append(gDeep).append("/");
			sb.append("").append(groupValue).append("/");
		} else {
			sb.append("").append(groupValue).append("/");
		}
		return checkInside(repositoryPath, sb.toString());
	}

	private static String checkInside(String base, String path) {
		try {
			// Both paths are made canonical, so "." and ".." segments and symbolic links are
			// resolved before comparing.
			String basePath = new File(base).getCanonicalPath();
			String targetPath = new File(path).getCanonicalPath();
			// Adding the separator keeps base "/dc/app" from accepting "/dc/app2/x".
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			if (targetPath.equals(basePath) || targetPath.startsWith(prefix)) {
				// Returns the path as given, not its canonical form.
				return path;
			}
		} catch (IOException e) {
			throw new AWSException("DC[" + path + "]路径无效", e);
		}
		throw new AWSException("DC[" + path + "]路径超出存储目录");
	}

	/**
	 * 获取物理的目录层次
	 * 
	 * @param num
	 * @return
	 */
	private int getDeepNum(int num) {
		// Integer division gives 10000 numbers per bucket: 0 to 9999 give 1, 10000 to 19999 give
		// 2.
		return (num / 10000) + 1;
	}

	/**
	 * 安全文件名（如果没有进行安全改造，则获取不到）
	 * 
	 * @return 文件名
	 */
	public String getSecurityFileName() {
		return securityFileName;
	}

	public void setSecurityFileName(String securityFileName) {
		this.securityFileName = securityFileName;
	}

	public DCPluginProfile getDCProfile() {
		return dcProfile;
	}

	public final void setDCProfile(DCPluginProfile dcProfile) {
		// The repository name always follows the profile; a null profile clears it. Cloud fields
		// are not reloaded here.
		this.dcProfile = dcProfile;
		if (dcProfile == null) {
			setRepositoryName(null);
		} else {
			setRepositoryName(dcProfile.getRepositoryName());
		}
	}

	public UserContext getSession() {
		return session;
	}

	public final void setSession(UserContext session) {
		this.session = session;
	}

	public String getAppId() {
		return appId;
	}

	protected final void setAppId(String appId) {
		this.appId = appId;
	}

	public String getRepositoryName() {
		return repositoryName;
	}

	private final void setRepositoryName(String repositoryName) {
		this.repositoryName = repositoryName;
	}

	public String getGroupValue() {
		// A null group value is replaced by the text "null" and kept, so paths get a directory of
		// that name.
		if (groupValue == null) {
			groupValue = "null";
		}
		return groupValue;
	}

	protected final void setGroupValue(String groupValue) {
		this.groupValue = groupValue;
	}

	public String getFileValue() {
		if (fileValue == null) {
			fileValue = "null";
		}
		return fileValue;
	}

	protected final void setFileValue(String fileValue) {
		this.fileValue = fileValue;
	}

	public String getFileName() {
		// The 255-character limit is checked on read as well as on write.
		if (!UtilString.isEmpty(fileName) && fileName.length() > 255) {
			throw new AWSException("文件名总长度不允许超过255个字符");
		}
		return fileName;
	}

	public void setFileName(String fileName) {
		if (!UtilString.isEmpty(fileName) && fileName.length() > 255) {
			throw new AWSException("文件名总长度不允许超过255个字符");
		}
		this.fileName = fileName;
	}

	public String getFileNameShow() {
		return fileNameShow;
	}

	public void setFileNameShow(String fileNameShow) {
		this.fileNameShow = fileNameShow;
	}

	public String getExtParam() {
		return extParam;
	}
	
	public Map<String, Object> getExtParams() {
		return extParams;
	}

	public void setExtParam(String extParam) {
		this.extParam = extParam;
	}
	public void setExtParams(Map<String, Object> extParams) {
		this.extParams = extParams;
	}
	
	/**
	 * Puts a value for the store or processor of this file into the ext params.
	 */
	public void put(String key, Object value) {
		extParams.put(key, value);
	}

	/**
	 * True when the file is kept encrypted: as set by setEncrypt, else when the repository is a
	 * high-security one.
	 */
	public boolean isEncrypt() {
		return encrypt != null ? encrypt.booleanValue() : DCUtil.isHighSecurityStorage(repositoryName);
	}

	/**
	 * Sets whether the file is kept encrypted, whatever its repository.
	 */
	public DCContext setEncrypt(boolean encrypt) {
		this.encrypt = Boolean.valueOf(encrypt);
		// Returns this so the call can be chained.
		return this;
	}

	/**
	 * The length in bytes of the file last written through a store, as text; null before.
	 */
	public String getFileLength() {
		return fileLength;
	}

	public void setFileLength(String fileLength) {
		this.fileLength = fileLength;
	}

	/**
	 * True when the paths of this context lie under the cold dc path instead of dc.path.
	 */
	public boolean isUseColdPath() {
		return useColdPath;
	}

	public void setUseColdPath(boolean useColdPath) {
		this.useColdPath = useColdPath;
	}

	/**
	 * A copy of this context; the ext params map is copied, the other values are shared.
	 */
	@Override
	public DCContext clone() {
		try {
			DCContext dc = (DCContext) super.clone();
			// Without its own map the clone would share extParams, and put on either object would
			// change both.
			dc.extParams = new HashMap<String, Object>(extParams);
			return dc;
		} catch (CloneNotSupportedException e) {
			throw new AWSException(e);
		}
	}

	public String toJson(){
		JSONObject json=new JSONObject();
		json.put("appId", appId);
		// The repository name is read from the profile, so a null profile makes this throw a
		// NullPointerException.
		json.put("repositoryName", dcProfile.getRepositoryName());
		json.put("groupValue", groupValue);
		json.put("fileValue", fileValue);
		// Session, ext params, cloud fields and display name are not written; fromJson restores
		// only these five values.
		json.put("fileName", fileName);
		return json.toString();
	}

}
