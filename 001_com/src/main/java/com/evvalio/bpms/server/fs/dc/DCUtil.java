/*
 * Provides the document center's storage helpers. Repository names carry marks: a leading "-"
 * means high-security, a leading "!" means custom byte content, and a trailing "-" means long-term
 * storage. handlerWriteDCDefault is the upload path. It registers the file in DCFileQueue and
 * sends it to a cloud store when a platform-wide or app-level cloud profile applies, otherwise it
 * writes to the local path and encrypts high-security files in place. decryptFile is the matching
 * read path, using the cloud store when the context is marked cloud and the local encrypted file
 * otherwise. All file-name methods share FILE_NAME_KEY, and long names are swapped for an MD5 key
 * recorded in SYS_MD5_VALUE.
 */
package com.evvalio.bpms.server.fs.dc;

import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.plugin.profile.CloudDCPluginProfile;
import com.evvalio.apps.resource.plugin.profile.DCPluginProfile;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.FileProcessorEvent;
import com.evvalio.bpms.server.fs.dc.cloud.AbstractCloudFileProcessor;
import com.evvalio.bpms.server.fs.dc.cloud.CloudDCProfileManager;
import com.evvalio.bpms.server.fs.file.DCFileQueue;
import com.evvalio.bpms.server.fs.file.ReadDCFile;
import com.evvalio.bpms.server.fs.file.WriteDCFile;
import com.evvalio.bpms.server.fs.file.dao.FileDao;
import com.evvalio.bpms.server.fs.file.model.FileModel;
import com.evvalio.bpms.util.AES;
import com.evvalio.bpms.util.Base64;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.MD5;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilFile;
import com.evvalio.bpms.util.UtilIO;
import com.evvalio.bpms.server.conf.server.AWSServerConf;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSObjectNotFindException;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jodd.io.FileUtil;
import jodd.util.StringUtil;

import org.apache.commons.compress.utils.IOUtils;

public final class DCUtil {
	/**
	 * Every method is static, so calls made through getInstance() still resolve to the static
	 * methods and this instance holds no state.
	 */
	private static DCUtil  util = new DCUtil();

	// 文件名加解密使用的密钥
	private static final String FILE_NAME_KEY = "<FILE_NAME_AES_KEY>";
	
	public static DCUtil getInstance(){
		return util;
	}
	
	/**
     * 生成仓库映射名称的默认规则
     * @param name
     * @param deepFile
     * @param encrypt
     * @param RWBytes
     * @return
     */
	public static String genRepositoryName(String name,boolean deepFile,boolean encrypt,boolean RWBytes){
		// The marks are placed by position. With name "doc", deepFile true and encrypt true, the
		// result is "-doc-", which isHighSecurityStorage and isBigStorage both accept. With only
		// RWBytes set, the result is "!doc", which isDiyContent accepts.
		StringBuilder sb = new StringBuilder();
		if(encrypt){
		    // 加密
			sb.append("-");
		}
		if(RWBytes){
		    // 字节读写
			sb.append("!");
		}
		sb.append(name);
		if(deepFile){
		    // 深度管理
			sb.append("-");
		}
		return sb.toString();
	}
	
	/**
	 * The root folder of the document center (server.xml property dc.path).
	 */
	public static String getPath() {
		// Read from the server configuration on each call, not cached here.
		return AWSServerConf.getProperty("dc.path");
	}

	/**
	 * The folder that older files were moved to (server.xml property dc.cold.path), "" if none.
	 */
	public static String getColdPath() {
		return AWSServerConf.getProperty("dc.cold.path");
	}

	/**
	 * True when a cold path is set and exists.
	 */
	public static boolean existColdPath() {
		// An unset or empty value gives false, and so does a set path that is not a directory.
		String cold = getColdPath();
		return !UtilString.isEmpty(cold) && new File(cold).isDirectory();
	}

	public static boolean isDiyContent(String repositoryName){
		// Only a "!" at index 0 counts, as genRepositoryName writes it when RWBytes is set without
		// encrypt.
		if(repositoryName != null && repositoryName.indexOf("!") == 0){
		    // 前缀为!
			return true;
		}
		return false;
	}
	
	public static boolean handlerWriteDCDefault(InputStream in,DCContext context,Map<String,Object> param){
		// The watch key is the directory plus the clear file name, even when the bytes go to an
		// encrypted name. The finally block removes it whichever branch returns.
		String watchFileObj = new StringBuilder().append(context.getPath()).append(context.getFileName()).toString();
		DCFileQueue.addWatch(watchFileObj,Thread.currentThread().getName());
		String outFile = watchFileObj;
		// The encrypted name is stored on the context as the security file name, which encryptFile
		// and decryptFile later use to find the file on disk.
		if(DCUtil.isHighSecurityStorage(context.getRepositoryName())){
			String newFileName = DCUtil.getInstance().encryptFileName(context.getFileName());
			context.setSecurityFileName(newFileName);
			outFile = new StringBuilder().append(context.getPath()).append(newFileName) .toString();
		}
		FileOutputStream fos = null;
		boolean fosIsClose = false;
		try{
			//判断【综合设置】中是否启用了【所有应用的云存储配置】
			CloudDCPluginProfile cloudDCProfileAllScope = CloudDCProfileManager.getCloudDCProfileAllScope();
			if(cloudDCProfileAllScope != null && !isIgnoreRepositoryName(context)){
				// 走云存储逻辑
				return writeCloud(param,cloudDCProfileAllScope);
			}else{
				// 综合设置中，没有启用“所有应用的云存储配置”，则判断当前应用，是否启用【应用内置】的云存储配置
				CloudDCPluginProfile cloudDCProfileAppScope = CloudDCProfileManager.getCloudDCProfileAppScope(context.getAppId());
				if(cloudDCProfileAppScope != null && !isIgnoreRepositoryName(context)){
					// 走云存储逻辑
					return writeCloud(param,cloudDCProfileAppScope);
				}else{
					// 无任何云存储的启用逻辑，走内置的仓库逻辑
					File file = new File(context.getPath());
					if(!file.exists()){
						FileUtil.mkdirs(file);
					}
					// For high-security repositories outFile uses the encrypted name, so the clear
					// name never appears on disk.
					fos = new FileOutputStream(outFile);
					UtilIO.copy(in, fos);
					// The stream is closed before encryption because encryptFile reopens the file
					// and replaces it. fosIsClose keeps the finally block from closing the stream
					// a second time.
					fos.close();
					fosIsClose = true;
					if(DCUtil.isHighSecurityStorage(context.getRepositoryName())){
						// The before-encrypt event fires while the clear bytes are on disk, just
						// before encryptFile overwrites them.
						FileProcessorEvent.getInstance().handleUploadBeforeEncryptEvent(param, context.getDCProfile().getClazzName());
						DCUtil.getInstance().encryptFile(context);
					}
					// Keeps any message already set on the context and only fills in the default.
					if(context.getDCMessage() == null){
						context.setDCMessage("ok", I18nRes.findValue("_bpm.platform", "文件已接收完毕"));
					}
					FileProcessorEvent.getInstance().handleUploadSuccessEvent(param, context.getDCProfile().getClazzName());
				}
			}
		}catch(Exception e){
			// Any failure, including one thrown by encryptFile, sets an error message that carries
			// the exception text, fires the error event and returns false.
			e.printStackTrace(System.err);
			context.setDCMessage("error",new StringBuilder().append(I18nRes.findValue("_bpm.platform",I18nRes.getUserLanguage(),"文件上传失败")).append(",").append(I18nRes.findValue("_bpm.platform",I18nRes.getUserLanguage(),"原因是")).append("[").append(e.getMessage()).append("]").toString());
			FileProcessorEvent.getInstance().handleUploadErrorEvent(param, context.getDCProfile().getClazzName());
			return false;
		}finally{
		    try {
				if(fos != null && !fosIsClose){
					fos.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			DCFileQueue.removeWatch(watchFileObj);
		}
		return true;
	}

/**
 * 云存储方式的文件上传
 * @param param
 * @param cloudDCProfile
 * @return
 */
private static boolean writeCloud(Map<String,Object> param,CloudDCPluginProfile cloudDCProfile) {
		// The context must be stored in param under "DCContext". A missing entry throws a
		// NullPointerException on the next line.
		DCContext dcContext = (DCContext) param.get("DCContext");
		if(DCUtil.isHighSecurityStorage(dcContext.getRepositoryName())){
			FileProcessorEvent.getInstance().handleUploadBeforeEncryptEvent(param, dcContext.getDCProfile().getClazzName());
		}
		dcContext.getDCMessage();
		dcContext.getFileNameShow();
		// The cloud processor receives the directory as its MD5 digest together with the clear
		// file name.
		String pathMD5 = MD5.toDigestUTF8(dcContext.getPath());
		param.put("PathMD5", pathMD5);
		param.put("fileName", dcContext.getFileName());
		InputStream data = null;
		// 使用data作为文件流的key值进行传输
		if (param.containsKey("data")) {
			InputStream in = (InputStream) param.get("data");
			data = cloneInputStream(in);
			param.put("data", data);
		}
		try{
    		AbstractCloudFileProcessor cloudFile = CloudDCProfileManager.getCloudFileObject(cloudDCProfile.getClazzName(), cloudDCProfile.getAppContext().getId(), cloudDCProfile.getCloudId());
    		String s = cloudFile.pushCloudFile(param);
    		// An empty response, or one that does not parse, returns false and leaves the context
    		// message unchanged.
    		if(!StringUtil.isNotEmpty(s)){
    			return false;
    		}
    		ResponseObject ro = ResponseObject.parse(s);
    		if(ro == null){
    			return false;
    		}
    		if(ro.isOk()){
    			// On success with data, the cloudInfo and fileSize from the JSON are written as a
    			// system file row. The row id and the cloud coordinates go onto the context so
    			// that decryptFile can later route reads to the cloud store. An OK response
    			// without data still counts as success.
    			if(ro.getData() != null){
    				JSONObject result = (JSONObject)ro.getData();
    				String cloudInfo = result.getString("cloudInfo");
    				long fileSize = result.getLong("fileSize");//文件大小
    				String sysFileId = writeSysFile(dcContext,dcContext.getAppId(),fileSize,cloudDCProfile.getCloudId(),cloudDCProfile.getAppContext().getId(),cloudInfo);
    				dcContext.setCloud(true);
    				dcContext.setPush(true);
    				dcContext.setCloudAppId(cloudDCProfile.getAppContext().getId());
    				dcContext.setCloudId(cloudDCProfile.getCloudId());
    				dcContext.setCloudInfo(cloudInfo);
    				dcContext.setSysFilesId(sysFileId);
    				param.put("DCContext", dcContext);
    				param.put("fileSize", fileSize);
    			}
    			FileProcessorEvent.getInstance().handleUploadSuccessEvent(param, dcContext.getDCProfile().getClazzName());
    			return true;
    		}else{
    			// The remote message becomes the context error and the method returns false.
    			dcContext.setDCMessage("error", ro.getMsg());
    		}
		}finally{
		    if(data != null){
                try {
                    data.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
		    }
		}
		return false;
	}

	/**
	 * 判断是否为要忽略的存储库
	 * @param context
	 * @return
	 */
	public static boolean isIgnoreRepositoryName(DCContext context){
		// Names are compared exactly and case-sensitively. The repository name and the file name
		// must be non-null or equals throws. The built-in names are checked first, then extParam,
		// then the configured list.
		String repositoryName = context.getRepositoryName();
		//资源文件夹
		if(repositoryName.equals("!appresource")){
			return true;
		}
		//Cache文件夹
		if(repositoryName.equals("tmp")){
			return true;
		}
		//云文档处理台文件
		if(context.getFileName().equals("_CONTENT") || context.getFileName().equals("_TRACK")){
			return true;
		}
		//移动端ap应用页面文件（AWS机构用户）
		if(repositoryName.equals("mobileportal")){
			return true;
		}
		//流程BO
		if(repositoryName.equals("-processbo-")){
			return true;
		}
		//流程变量
		if(repositoryName.equals("processvar-")){
			return true;
		}
		//抄送信息
		if(repositoryName.equals("cc")){
			return true;
		}
		//weboffice文档文件
		if(repositoryName.equals("!iweboffice-")){
			return true;
		}
		//电子印章类文件
		if(repositoryName.equals("!iwebpdf-")){
			return true;
		}
		//电子印章图片
		if(repositoryName.equals("-cachet-")){
			return true;
		}
		//测试用例数据文件
		if(repositoryName.equals("testCase")){
			return true;
		}
		//测试用例临时文件
		if(repositoryName.equals("testCaseTmp")){
			return true;
		}
		//应用节点报表
		if(repositoryName.equals("report")){
			return true;
		}
		//文件转换
        if(repositoryName.equals("-_transfer_onlinedoc-")){
            return true;
        }
        //wpsOA模板
        if(repositoryName.equals("wpsOATemplate")){
            return true;
        }
        //wpsOA的在线编辑文档
        String extParam = context.getExtParam();
        if("wpsOA".equals(extParam)){
            return true;
        }
		//支持通过SDK中的KEY为【ignoreRepositoryNames】进行扩展，值：存储库名称
		//demo：ignoreRepositoryNames=-default-,abc,signature，多个库用逗号分隔
		String ignoreRepositoryNames = SDK.getAppAPI().getProperty("_bpm.platform", "ignoreRepositoryNames");
		if(UtilString.isNotEmpty(ignoreRepositoryNames)){
			UtilString utilString = new UtilString(ignoreRepositoryNames);
			List<String> strings = utilString.split(",");
			if(!UtilString.isEmpty(strings)){
				if(strings.contains(repositoryName)){
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 判断是否为高安全性存储库，高安全性存储库的保存文件方法与其他库不同
	 * return true  高安全性存储库
	 * @param repositoryName
	 * @return
	 */
	public static boolean isHighSecurityStorage(String repositoryName) {
		// Only a leading "-" counts, so "-doc-" is high-security and "doc-" is not.
		if(repositoryName != null && repositoryName.startsWith("-")){
			return true;
		}
		return false;
	}

	/**
	 * 判断是否为文档长期存储库，长期存储库的保存文件方法与其他库不同
	 * return true  文档长期存储库
	 * @param repositoryName
	 * @return
	 */
	public static boolean isBigStorage(String repositoryName) {
		// Only a trailing "-" counts, so "-doc-" and "doc-" both qualify.
		if(repositoryName != null && repositoryName.endsWith("-")){
			return true;
		}
		return false;
	}
	
	public static String getSecurityKey(String path){
		// Backslashes are normalised first. "D:\\dc\\app\\k1\\a.txt" becomes "D:/dc/app/k1/a.txt",
		// the directory is "D:/dc/app/k1" and the key is "k1". Moving a file to another directory
		// therefore changes its content key. A path with no separator makes substring throw.
		UtilString us = new UtilString(path);
		path = us.replace("\\", "/");
		String dir = path.substring(0, path.lastIndexOf("/"));
		String key = null;
		// 以文件所在目录名作为密钥
		return dir.substring(dir.lastIndexOf("/")+1);
	}
	
	/**
	 * 对文件名称进行加密运算，过长的文件名以其md5值代替并记录到SYS_MD5_VALUE中，用于高安全性的存储库
	 * @param fileName
	 * @param charsetName
	 * @return
	 */
	public static String encryptFileName(String fileName,String charsetName){
		// Null and empty names are returned unchanged.
		if(fileName == null || fileName.equals("")){
			return fileName;
		}
		String newFileName ="";
		String tmpFileName = fileName;
		String fileSuffix = "";
		// Only the part before the last dot is encrypted and the suffix stays readable.
		// "report.pdf" becomes the encrypted form of "report" followed by ".pdf".
		if(fileName.lastIndexOf(".") > -1){
			tmpFileName = fileName.substring(0, fileName.lastIndexOf("."));
			fileSuffix = fileName.substring(fileName.lastIndexOf("."), fileName.length());
		}
		
		// The length test counts the whole name including the suffix. Names of 50 characters or
		// fewer are AES-encrypted with FILE_NAME_KEY and then Base64-encoded.
		if(fileName.length() <= 50){
   	 		try {
   				newFileName = new String(Base64.encode(AES.encrypt(tmpFileName.getBytes(charsetName),FILE_NAME_KEY)))+fileSuffix;
   				// Base64 output can contain "/", which would split the name into folders. It
   				// becomes "!" here, and decryptFileName turns it back.
   				if(newFileName.indexOf("/") != -1){
					UtilString string = new UtilString(newFileName);
					newFileName = string.replace("/", "!");
				}
   			} catch (Exception e) {
   				// If encryption throws, the clear name is used as the stored name.
   				newFileName = fileName;
   			}
		}else{
			// A longer name becomes the MD5 hex of the full name plus its suffix. The mapping row
			// is inserted only when its ID is absent, so storing the same name twice adds no
			// duplicate row.
			String key = new MD5().toDigest(fileName,"utf-8");
   	 		Map<String,Object> param = new HashMap<String, Object>();
   	 		param.put("ID",key);
   	 		param.put("V",fileName);
   	 		String id = DBSql.getString("SELECT ID FROM SYS_MD5_VALUE WHERE ID=:ID", "ID", param);
   	 		if(UtilString.isEmpty(id)){
   	 			DBSql.update(DBSql.getInsertStatement("SYS_MD5_VALUE", param), param);
   	 		}
   	 		newFileName = key+fileSuffix;
		}
		return newFileName;
	}
	
	/**
	 * 对文件名称进行加密运算，过长的文件名以其md5值代替并记录到SYS_MD5_VALUE中，用于高安全性的存储库
	 * @param fileName
	 * @return
	 */
	public static String encryptFileName(String fileName){
		if(fileName == null || fileName.equals("")){
			return fileName;
		}
		String newFileName ="";
		String tmpFileName = fileName;
		String fileSuffix = "";
		if(fileName.lastIndexOf(".") > -1){
			tmpFileName = fileName.substring(0, fileName.lastIndexOf("."));
			fileSuffix = fileName.substring(fileName.lastIndexOf("."), fileName.length());
		}
		
		if(fileName.length() <= 50){
   	 		try {
   				// Unlike the overload above, getBytes() uses the platform default charset. The two
   				// overloads give the same name only when charsetName matches that default.
   				newFileName = new String(Base64.encode(AES.encrypt(tmpFileName.toString().getBytes(), FILE_NAME_KEY)))+fileSuffix;
   				if(newFileName.indexOf("/") != -1){
					UtilString string = new UtilString(newFileName);
					newFileName = string.replace("/", "!");
				}
   			} catch (Exception e) {
   				newFileName = fileName;
   			}
		}else{
			// Same long-name mapping as the overload above: MD5 of the full name, with the
			// SYS_MD5_VALUE row inserted once.
			String key = new MD5().toDigest(fileName,"utf-8");
   	 		Map<String,Object> param = new HashMap<String, Object>();
   	 		param.put("ID",key);
   	 		param.put("V",fileName);
   	 		String id = DBSql.getString("SELECT ID FROM SYS_MD5_VALUE WHERE ID=:ID", "ID", param);
   	 		if(UtilString.isEmpty(id)){
   	 			DBSql.update(DBSql.getInsertStatement("SYS_MD5_VALUE", param), param);
   	 		}
   	 		newFileName = key+fileSuffix;
		}
		return newFileName;
	}
	
	public static String decryptFileName(String fileName){
		if(fileName == null || fileName.equals("")){
			return fileName;
		}
		String newFileName ="";
		String tmpFileName = fileName;
		String fileSuffix = "";
		if(fileName.lastIndexOf(".") > -1){
			tmpFileName = fileName.substring(0, fileName.lastIndexOf("."));
			fileSuffix = fileName.substring(fileName.lastIndexOf("."), fileName.length());
		}
		// a long name is stored under its MD5 key, 32 hex characters, a length no encrypted name has
		if(tmpFileName.length() != 32){
			// Turns the "!" substitutions back into "/" so that Base64 decoding sees the original
			// text.
			if(tmpFileName.indexOf("!") != -1){
				UtilString string = new UtilString(tmpFileName);
				tmpFileName = string.replace("!", "/");
			}
   	 		try {
   	 			newFileName = new String(AES.decrypt(Base64.decode(tmpFileName.getBytes()),FILE_NAME_KEY))+fileSuffix;
   			} catch (Exception e) {
   				newFileName = fileName;
   			}
		}else{
			String key = tmpFileName;
   	 		Map<String,Object> param = new HashMap<String, Object>();
   	 		param.put("ID",key);
   	 		// The stored value is the full original name including its suffix, so fileSuffix is
   	 		// not appended here. A missing row throws AWSObjectNotFindException.
   	 		String v = DBSql.getString("SELECT V FROM SYS_MD5_VALUE WHERE ID=:ID", "V", param);
   	 		if(UtilString.isEmpty(v))throw new AWSObjectNotFindException(I18nRes.findValue("_bpm.platform", "长文件名对应的字典")+"["+key+"]"+I18nRes.findValue("_bpm.platform", "的值没有找到"));
   			newFileName = v;
		}
		return newFileName;
	}
	
	/**
	 * 对文件内容进行流解密
	 * @param context
	 * @return
	 */
	public static InputStream decryptFile(DCContext context){
		// An unknown app gives a warning and null. This branch expects the context to already hold
		// a DCMessage.
		AppContext app = AppsAPIManager.getInstance().getAppContext(context.getAppId());
	    if(app == null){
		    context.getDCMessage().setType("warning");
		    context.getDCMessage().setMessage(I18nRes.findValue("_bpm.platform", "无效的AppId")+"["+context.getAppId()+"]");
		    return null;
	     }
		 // The cloud branch runs only when both cloud ids are set and the profile still exists.
		 // Otherwise the read falls through to the local file.
		 if(context.isCloud()){
           String cloudId = context.getCloudId();//云存储在综合设置中对应id
           String cloudAppId = context.getCloudAppId();//云存储对应的应用id
		   if(UtilString.isNotEmpty(cloudId) && UtilString.isNotEmpty(cloudAppId)){
			   //说明是云存储类型
			   CloudDCPluginProfile profile = CloudDCProfileManager.getDCProfile(cloudAppId, cloudId);
			   if(profile != null){
				   AbstractCloudFileProcessor cloudFile = CloudDCProfileManager.getCloudFileObject(profile.getClazzName(), cloudAppId, cloudId);
				   Map<String,Object> params = new HashMap<>();
		    	   params.put("DCContext", context);
		    	   params.put("uid", context.getSession().getUID());
				   try{
					   // Custom "!" repositories use downloadCloudFile and all others use
					   // downloadContent. Any failure returns null with the exception text as an
					   // error message.
					   if(DCUtil.isDiyContent(context.getRepositoryName())){
						   return cloudFile.downloadCloudFile(params);//自定义的存储方式
					   }else{
						   return cloudFile.downloadContent(params);//内置的存储方式
					   }
				   }catch(Exception e){
					   // the cloud store could not give the file: the caller reads the message
					   e.printStackTrace(System.err);
					   context.getDCMessage().setType("error");
					   context.getDCMessage().setMessage(e.getMessage() == null ? e.toString() : e.getMessage());
					   return null;
				   }
			   }
		   }
		}
		String realPath = "";
		boolean isHighSecurityStorage = DCUtil.isHighSecurityStorage(context.getRepositoryName());
		if(isHighSecurityStorage){
			// Tries the name that encryptFileName gives now. If no file has that name, it falls
			// back to the plain AES form of the whole name regardless of length, the same form
			// encryptFileName_history produces.
			String newFileName = DCUtil.getInstance().encryptFileName(context.getFileName());
			context.setSecurityFileName(newFileName);
			realPath = new StringBuilder().append(context.getPath()).append(newFileName).toString();
			File file = new File(realPath);
			if(!file.exists()){
				String fileName = context.getFileName();
				String tmpFileName = fileName;
				String fileSuffix = "";
				if(fileName.lastIndexOf(".") > -1){
					tmpFileName = fileName.substring(0, fileName.lastIndexOf("."));
					fileSuffix = fileName.substring(fileName.lastIndexOf("."), fileName.length());
				}
				
	   	 		try {
	   	 			newFileName = new String(Base64.encode(AES.encrypt(tmpFileName.toString().getBytes(),FILE_NAME_KEY)))+fileSuffix;
					if(newFileName.indexOf("/") != -1){
						UtilString string = new UtilString(newFileName);
						newFileName = string.replace("/", "!");
					}
					context.setSecurityFileName(newFileName);
	   			} catch (Exception e) {
	   				newFileName = fileName;
	   			}

			}
		}
		// The read always uses the context's security file name, which the branch above sets for
		// high-security repositories.
		realPath = new StringBuilder().append(context.getPath()).append(context.getSecurityFileName()).toString();
		FileInputStream in = null;
		try{
			in = new FileInputStream(realPath);
			// available() is taken as the file size. The whole content is read into one buffer and
			// decrypted with the key derived from the file's directory. An empty file gives a "not
			// readable" warning and null.
			int len = in.available();
			if(len > 0){
				byte[] buf = new byte[len];
				try{
					in.read(buf, 0, len);
					buf = AES.decrypt(buf,getSecurityKey(realPath));
					return new ByteArrayInputStream(buf);
				}finally{
					try{
						if(in != null){
							in.close();
						}
						context.setDCMessage("ok", I18nRes.findValue("_bpm.platform", "文件已读取完毕"));
					}catch (Exception e) {
						e.printStackTrace(System.err);
					}
				}
			}else{
				context.setDCMessage("warning", I18nRes.findValue("_bpm.platform", "文件不可读"));
			}
		}catch(Exception e){
			e.printStackTrace(System.err);
			context.setDCMessage("error",new StringBuilder().append(I18nRes.findValue("_bpm.platform", "读取文件发生错误")).append("[").append(e.getMessage()).append("]").toString());
		}finally{
		    try {
		    	if(in != null){
		    		in.close();
		    	}
				in = null;
			} catch (Exception e) {
				e.printStackTrace(System.err);
			}
		}
		// Reached on every local failure. The context message carries the reason.
		return null;
	}
	
	/**
	 * 对文件内容进行流加密
	 * @param context
	 * @return
	 */
	public static int encryptFile(DCContext context){
		// Encrypts in place. The clear file is read into a sibling ".enc" file, the original is
		// deleted, the ".enc" file is copied back under the original name and then removed. The
		// key comes from the file's directory, so decryptFile must read from the same folder.
		String path = new StringBuilder().append(context.getPath()).append(context.getSecurityFileName()).toString();
		String password = DCUtil.getSecurityKey(path);
		FileOutputStream out = null;
		FileInputStream in = null;
		int fileSize = 0;
		File inFile = new File(path);
		File outFile = new File(new StringBuilder().append(path).append(".enc").toString());
		boolean encrypted = false;
		try{
			in = new FileInputStream(inFile);
			out = new FileOutputStream(outFile);
			int len = in.available();
			fileSize = len;
			// An empty file is not passed to AES. The empty ".enc" file still replaces it, since
			// encrypted is set.
			if(len > 0){
				AES.encrypt(in, out, password);
			}
			encrypted = true;
		}catch(Exception e){
			e.printStackTrace(System.err);
			// Failures are rethrown unchecked. Because encrypted is still false, the original file
			// is kept and only the ".enc" file is deleted.
			throw new RuntimeException(e);
		}finally{
			try {
				in.close();
				in = null;
				out.close();
				out = null;
			}catch (Exception e) {}
			if(encrypted){
				inFile.delete();
				try {
					UtilFile.copyFile(outFile, inFile);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			outFile.delete();
		}
		 // Returns whole kilobytes by integer division, so 2047 bytes gives 1 and 1023 bytes gives
		 // 0.
		 return fileSize/1024;
	}
	
	/**
	 * 生成临时文件的上下文 
	 * @param appId             所属的应用（必填）
	 * @param fileSuffix        临时文件名扩展 （选填，参照windows的文件扩展名,如果为空，则不加任何扩展文件名）
	 * @return 临时文件的DCContextobject
	 */
	public static DCContext createTempFileContext(String appId,String fileSuffix) {
		// Both the group and the file value default to "Normal" in the four-argument form.
		return createTempFileContext(appId, null, null, fileSuffix);
	}
	
	/**
	 * 生成临时文件的上下文
	 * @param appId             所属的应用（必填）
	 * @param groupValue        分组字典名称，用于对归属于临时文件的类型再次细化，以便对它进行管理。 （选填，默认为Normal）
	 * @param fileValue         文件类型，文件存储方式不一样（例如：大型word文件与小存储word文件存储方式），以便使用不同的文件处理插件。（选填，默认为Normal）
	 * @param fileSuffix        临时文件名扩展 （选填，参照windows的文件扩展名,如果为空，则不加任何扩展文件名）
	 * @return
	 */
	public static DCContext createTempFileContext(String appId,String groupValue,String fileValue,String fileSuffix){
		// A blank or unregistered appId gives null and no context is built.
		if(appId == null || appId.trim().length() == 0){
			return null;
		}
		if(AppsAPIManager.getInstance().getAppContext(appId) == null){
			return null;
		}
		if(groupValue == null || groupValue.equals("")){
			groupValue = "Normal";
		}
		if(fileValue == null || fileValue.equals("")){
			fileValue = "Normal";
		}
		if(fileSuffix == null){
			fileSuffix = "";
		}
		// A suffix of "txt" becomes ".txt". An empty or null suffix leaves the name without an
		// extension.
		if(fileSuffix.length() > 0){
			fileSuffix = ("."+fileSuffix);
		}
		// The name is the current time in milliseconds plus the suffix. The context is built
		// without a user on the app's "tmp" repository profile.
		String fileName = System.currentTimeMillis()+fileSuffix;
    	DCPluginProfile dcpp = DCProfileManager.getDCProfile(appId, "tmp");
		DCContext context = new DCContext(null,dcpp,appId,groupValue,fileValue,fileName);
		File file = new File(context.getPath());
		// Creates the context's folder so that a later write can open the file directly.
		if(!file.exists()){
			file.mkdirs();
		}
		return context;
	}
	
	public static boolean copyDCFile(DCContext sourceContext,DCContext targetContext){
		// The target takes the source's file name when its own is blank. The source stream is
		// closed after the write, whether the write succeeds or throws.
		InputStream sourceFileByte = ReadDCFile.getInstance().read(sourceContext);
		if(targetContext.getFileName() == null || targetContext.getFileName().equals(""))targetContext.setFileName(sourceContext.getFileName());
		try{
			return WriteDCFile.getInstance().write(sourceFileByte, targetContext);
		}finally{
			try {
				sourceFileByte.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * 判断文件名是否为危险文件名(.. 等这种特殊字符文件组合字符串)
	 * @param fileName
	 * @return true：是危险文件名，false：非危险文件名
	 */
	public static boolean isDangerFileName(String fileName){
		// Checks only path-traversal sequences and does not check the suffix.
		return isDangerFileName(fileName, false);
	}

	/**
	 * 判断文件名是否为危险文件名, 可控制是否进行文件后缀是否为符合要求的判定
	 * @param fileName 文件名
	 * @param checkSuffix 是否检查文件名后缀是否符合要求
	 * @return
	 */
	public static boolean isDangerFileName(String fileName, boolean checkSuffix) {
		// Null is treated as not dangerous.
		if (fileName == null) {
			return false;
		}

		if (checkSuffix) {
			// Both lists are read from platform properties and split on "|", for example
			// "jpg|png", and suffixes are compared ignoring case.
			String whitelist = SDK.getAppAPI().getProperty("_bpm.platform", "file.whitelist.suffix");
			String blacklist = SDK.getAppAPI().getProperty("_bpm.platform", "file.blacklist.suffix");

			// 如果后缀存在于白名单对应类型内, 即可通过
			if (!UtilString.isEmpty(whitelist)) {
				String[] ss = whitelist.split("\\|");
				if (fileName.lastIndexOf('.') != -1) {
					boolean safe = false;
					for (String s : ss) {
						if (fileName.substring(
								fileName.lastIndexOf('.') + 1)
								.equalsIgnoreCase(s)) {
							safe = true;
							break;
						}
					}
					if (!safe) { //后缀未满足白名单要求
						return true;
					}
				}
			}

			// 后缀不属于黑名单即可通过
			if (!UtilString.isEmpty(blacklist)) {
				String[] ss = blacklist.split("\\|");
				if (fileName.lastIndexOf('.') != -1) {
					boolean safe = true;
					for (String s : ss) {
						if (fileName.substring(
								fileName.lastIndexOf('.') + 1)
								.equalsIgnoreCase(s)) {
							safe = false;
							break;
						}
					}
					if (!safe) { //后缀满足黑名单要求
						return true;
					}
				}
			}
		}

		// Rejects ".." followed by a slash or backslash, in plain or URL-encoded form, whether or
		// not the suffix check ran.
		if (fileName.contains("../") ||
				fileName.contains("..%2F") ||
				fileName.contains("..\\") ||
				fileName.contains("..%5C")) {
			return true;
		}

		return false;
	}
	
	/**
	 * 将HTML中使用DC下载的路径转为公版的移动端url
	 * @param dcContext
	 * @return
	 */
    public static String getMobileDownloadUrl(DCContext dcContext) {
        // The first character is always dropped. "./df?x" becomes "/df?x" and then the mobile URL
        // plus "/r/df?x". "../a" becomes "./a", then "/a", then the mobile URL plus "/a". Any
        // other form is returned with only its first character removed.
        String downloadUrl = dcContext.getDownloadURL();
        downloadUrl = downloadUrl.substring(1, downloadUrl.length());
        if (downloadUrl.startsWith("/df")) {
            downloadUrl = SDK.getConfAPI().getMobileUrl() + "/r" + downloadUrl;
        } else if (downloadUrl.startsWith("./")) {
            downloadUrl = downloadUrl.substring(1, downloadUrl.length());
            downloadUrl = SDK.getConfAPI().getMobileUrl() + downloadUrl;
        }
        return downloadUrl;
    }

	public static String encryptFileName_history(String fileName){
		// Always uses the short AES form whatever the length, with the default charset. This is
		// the form decryptFile falls back to when the current name is not found.
		if(fileName == null || fileName.equals("")){
			return fileName;
		}
		String newFileName ="";
		String tmpFileName = fileName;
		String fileSuffix = "";
		if(fileName.lastIndexOf(".") > -1){
			tmpFileName = fileName.substring(0, fileName.lastIndexOf("."));
			fileSuffix = fileName.substring(fileName.lastIndexOf("."), fileName.length());
		}
   	 	try {
   				newFileName = new String(Base64.encode(AES.encrypt(tmpFileName.toString().getBytes(), FILE_NAME_KEY)))+fileSuffix;
			if(newFileName.indexOf("/") != -1){
				UtilString string = new UtilString(newFileName);
				newFileName = string.replace("/", "!");
			}
   		} catch (Exception e) {
   				newFileName = fileName;
   		}
		return newFileName;
	}
	
	public static String decryptFileName_history(String fileName){
		if(fileName == null || fileName.equals("")){
			return fileName;
		}
		String newFileName ="";
		String tmpFileName ="";
		String fileSuffix = "";
		if(fileName.lastIndexOf(".") > -1){
			tmpFileName = fileName.substring(0, fileName.lastIndexOf("."));
			fileSuffix = fileName.substring(fileName.lastIndexOf("."), fileName.length());
		}
		// Reverses the "/" to "!" substitution before decoding. A name that fails to decrypt is
		// returned as given.
		if(tmpFileName.indexOf("!") != -1){
			UtilString string = new UtilString(tmpFileName);
			tmpFileName = string.replace("!", "/");
		}
		System.out.println(tmpFileName);
		try {
   	 			newFileName = new String(AES.decrypt(Base64.decode(tmpFileName.getBytes()),FILE_NAME_KEY))+fileSuffix;
   		} catch (Exception e) {
   				newFileName = fileName;
   		}
		return newFileName;
	}

	/**
	 * 将文件信息存储到系统文件表中
	 * @param context 文件上下文
	 * @param appId 文件所属的应用标识
	 * @param fileSize
	 * @param cloudId  
	 * @param cloudAppId
	 * @param cloudInfo
	 * @return 文件信息在系统文件表中的ID
	 */
	public static String writeSysFile(DCContext context,String appId,long fileSize,String cloudId,String cloudAppId,String cloudInfo){
		// A new UUID is made on each call, so every cloud upload adds its own row. The row is
		// marked cloud and pushed, the size is stored as text, and the creator is set only when
		// the context has a session.
		FileDao fileDao = new FileDao();
		String id = UUIDGener.getUUID();
		FileModel fileModel = new FileModel();
		fileModel.setId(id);
		fileModel.setFileSize(fileSize + "");
		fileModel.setFileName(context.getFileName());
		fileModel.setCloudInfo(cloudInfo);
		fileModel.setCloud(true);
		fileModel.setPush(true);
		fileModel.setCloudId(cloudId);
		fileModel.setCloudAppId(cloudAppId);
		if(context.getSession() != null){
            fileModel.setCreateUser(context.getSession().getUID());
        }
		fileModel.setGroupValue(context.getGroupValue());
		fileModel.setFileValue(context.getFileValue());
		fileModel.setRepositoryName(context.getRepositoryName());
		fileModel.setAppId(appId);
		fileDao.insert(fileModel);
		return id;
	}
	
	/**
	 * Reads the whole stream into memory in 1 KB chunks and returns a byte-array stream over it,
	 * then resets the source so it can be read again. An IOException while reading gives null. One
	 * thrown by reset after the copy still returns the copy.
	 */
	public static InputStream cloneInputStream(InputStream in) {
		InputStream data = null;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
            int len;
			while ((len = in.read(buffer)) > -1) {
				baos.write(buffer, 0, len);
            }
			baos.flush();
			data = new ByteArrayInputStream(baos.toByteArray());
			in.reset();
		} catch (IOException e) {
		}
		return data;
	}

	/**
	 * 压缩文件下载
	 * @param me
	 * @param dcList
	 * @param zipFilePath zip压缩包所在目录，该目录下会临时存放从仓库中读取的多个文件，程序自动压缩成一个zip文件
	 * @param zipFileName zip压缩包名称
	 * @param repositoryName 仓库名称
	 * @return
	 * @throws Exception
	 */
	public static ResponseObject downloadPackage(final UserContext me, List<DCContext> dcList, String zipFilePath, String zipFileName, String repositoryName) throws Exception {
		// 创建文件夹
		File targetFileDir = new File(zipFilePath);
		if (!targetFileDir.exists()) {
			targetFileDir.mkdirs();
		}
		// 逐个读取文件并写入临时目录
		try {
			// The folder's canonical path, ending in a separator, is the prefix every target must
			// start with. An entry such as "../x" resolves outside it and is skipped.
			String targetDirPath = targetFileDir.getCanonicalPath();
			if (!targetDirPath.endsWith(File.separator)) {
				targetDirPath = targetDirPath + File.separator;
			}
			for (DCContext dcContext : dcList) {
				File targetFile = new File(zipFilePath + dcContext.getFileName());
				if (!targetFile.getCanonicalPath().startsWith(targetDirPath)) {
					continue;
				}
				InputStream is = null;
				OutputStream out = null;
				try {
					// A failed read or write for one entry is printed and skipped, and the
					// remaining entries are still copied.
					if (!targetFile.exists()) {
						targetFile.createNewFile();
					}
					out = new FileOutputStream(targetFile);
					is = ReadDCFile.getInstance().read(dcContext);
					IOUtils.copy(is, out);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					try {
						if (is != null) {
							is.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
					try {
						if (out != null) {
							out.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

			// The zip is registered under "_bpm.platform" with group "zip" and file value "rp" in
			// the given repository. The whole folder is compressed to that context's file path,
			// and its download URL is returned in an OK response.
			DCPluginProfile dcProfile = DCProfileManager.getDCProfile("_bpm.platform", repositoryName);
			DCContext zipDcContext = new DCContext(me, dcProfile, "_bpm.platform", "zip", "rp", zipFileName);
			UtilFile.zipCompress(zipFilePath, new File(zipDcContext.getFilePath()));

			String downloadURL = zipDcContext.getDownloadURL();
			return ResponseObject.newOkResponse(downloadURL);
		} catch (Exception e) {
			// Any failure while building the package gives an error response carrying the
			// exception message.
			e.printStackTrace();
			return ResponseObject.newErrResponse(e.getMessage());
		}
	}
}
