/*
 * Streams a version package from the URL in its cache entry into ../upgrade, publishing progress
 * to that entry, then checks the file's MD5 against the expected digest. The result is reported to
 * the remote service as a state code, and a local patch record is stored only for a verified
 * download that the service accepted. A "stop" order placed on the cache entry ends the transfer
 * after the current chunk.
 */
package com.evvalio.bpms.commons.patch.web;

import com.evvalio.bpms.commons.appstore.util.FileMD5Util;
import com.evvalio.bpms.commons.cache.iae.IAECache;
import com.evvalio.bpms.commons.cache.iae.model.IAEModel;
import com.evvalio.bpms.commons.patch.dao.VersionPatchDao;
import com.evvalio.bpms.commons.patch.model.VersionPatchModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilJson;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadVersion extends AbstractVersionThread{

	
	public DownloadVersion(UserContext me, String versionid, String filesize,
			String url, String md5digest, String isdegrade, String releasetype) {
		super(me, versionid, filesize, url, md5digest, isdegrade, releasetype);
	}

	public void download(String versionid) {  
    	IAEModel model = IAECache.getValue(versionid);
    	VersionPatchDao dao = new VersionPatchDao();
    	VersionPatchModel pModel = new VersionPatchModel();
    	pModel.setIsdegrade(getIsdegrade());
    	pModel.setMd5digest(getMd5digest());
    	pModel.setVersionid(getVersionid());
    	pModel.setReleasetype(getReleasetype());
        int bytesum = 0;  
        int byteread = 0;  
          
        InputStream inStream = null;  
        FileOutputStream fs = null;  
        // State code for the report: "1" means verified, "0" means stopped by the user, and "2"
        // covers everything else.
        String state="2";
        try {  
            File target = upgradeFile(versionid);
            URL url = new URL(model.getFileName());  
            URLConnection conn = url.openConnection();  
            long fileLength = conn.getContentLength();
            model.setTotal(fileLength);
            
            inStream = conn.getInputStream();  
            fs = new FileOutputStream(target);
            byte[] buffer = new byte[1024];  
            while ((byteread = inStream.read(buffer)) != -1) {  
            	model.setComplete(true);
                bytesum += byteread;  
                fs.write(buffer, 0, byteread);
                // The order is checked after the chunk is written, so a stopped transfer keeps
                // what it read. The partial file then normally fails the MD5 check, and state
                // stays "0" because the order is still "stop".
                if(!"stop".equals(model.getOrder()))
                {
                	model.setNowNum(bytesum);
                }else{
                	state="0";
                	break;
                }
            }
            File file = target;
            String md5 = FileMD5Util.getMD5(file).toLowerCase();
            model.setTitle(md5);
            // A null expected digest throws here, and the catch marks the entry failed without
            // sending any report.
            if(getMd5digest().toLowerCase().equals(md5))
            {
            	//下载成功MD5校验成功
            	model.setState("success");
            	pModel.setOpstate("downloaded");
            	state="1";
            }else{
            	model.setState("fail");
            	if(!"stop".equals(model.getOrder()))
            	{
            		state="2";
            	}
            	file.delete();
            }
            //下载完成后通知paas云,记录下载动作和版本
            VersionWeb web = new VersionWeb(getUserContext());
            JSONObject objJson = web.getPaasCloudJson(getUserContext(), "downloaded", "", state, "", versionid);
            // The record is stored with the downloadid the service returned in its data object.
            if("ok".equals(UtilJson.optString(objJson, "result")) && "1".equals(state))
            {
            	JSONObject data = objJson.getJSONObject("data");
            	String downloadid = UtilJson.optString(data, "downloadid");
            	pModel.setDownloadid(downloadid);
            	dao.insert(pModel);
            }
        } catch (Exception e) {
        	model.setState("fail");
        }finally{
        	try {
        		if(inStream!=null){
        			inStream.close();
        		}
			} catch (IOException e) {
				inStream = null;
			}
			try {
				if(fs!=null){
					fs.close();
				}
			} catch (IOException e) {
				fs = null;
			}
			
        }
    } 
	
	private static File upgradeFile(String versionid) throws IOException {
		File base = new File("../upgrade/").getCanonicalFile();
		// Canonical paths resolve any ".." in the id: id 6.2.1 gives ../upgrade/6.2.1.upgrade,
		// while an id such as ../x resolves outside the folder and is rejected. Appending the
		// separator stops a sibling folder whose name merely starts with upgrade from passing.
		File file = new File(new StringBuilder("../upgrade/").append(versionid).append(".upgrade").toString()).getCanonicalFile();
		if (!file.getPath().startsWith(base.getPath() + File.separator)) {
			throw new IOException("Invalid version id: " + versionid);
		}
		return file;
	}
	
	public static void main(String[] args)
	{
		File file = new File("E:\\workaws6.0\\release\\patch\\6.2.1.1218.zip");
        file.delete();
	}
	
}
