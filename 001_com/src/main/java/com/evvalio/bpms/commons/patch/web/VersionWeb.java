/*
 * Serves the version-upgrade console: it lists available versions annotated with their local
 * state, starts and cancels background downloads, and schedules or cancels upgrades and
 * downgrades. Download progress lives in IAECache entries keyed by version id; DownloadVersion
 * writes them, and this class reads or clears them. Persistent states such as downloaded,
 * planning, deplanning and upgraded are kept through VersionPatchDao. Scheduling writes a marker
 * file and an auto-run script, then reports to the remote service through getPaasCloudJson, and
 * the database state changes only after that service answers ok.
 */
package com.evvalio.bpms.commons.patch.web;

import com.evvalio.bpms.commons.cache.iae.IAECache;
import com.evvalio.bpms.commons.cache.iae.model.IAEModel;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.patch.dao.VersionPatchDao;
import com.evvalio.bpms.commons.patch.model.VersionModel;
import com.evvalio.bpms.server.AWSServer;
import com.evvalio.bpms.server.CloudUpgradeInterface;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.bpms.util.UtilFile;
import com.evvalio.bpms.util.UtilJson;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class VersionWeb extends ActionWeb{

	private UserContext _me;
	public VersionWeb(UserContext me) {
		this._me = me;
	}
	
	public String cancleDownload(UserContext me,String versionid)
	{
		ResponseObject json = ResponseObject.newOkResponse();
		IAEModel model = IAECache.getValue(versionid);
		// The download loop checks this order after every chunk, so the thread stops shortly
		// afterwards. The entry stays cached until a listing or a new download request removes it.
		// An unknown version id has no entry and throws here.
		model.setOrder("stop");
		json.put("data", model);
		json.put("state", "cancle");
		return json.toString();
	}
	
	public String planingInstall(UserContext me,String op,String plandate,String state,String versionid)
	{
		ResponseObject json = ResponseObject.newOkResponse();
		VersionPatchDao dao = new VersionPatchDao();
		List<VersionModel> modelList = dao.queryByVersionid(versionid);
		VersionModel vModel = null;
		if(modelList !=null && modelList.size()>0)
		{
			vModel =modelList.get(0);
			//判断已经处于计划升级/降级的版本,同一时间只能存在一个计划升级的任务
			if(!"0".equals(state))//取消计划时不做此判断
			{
				List<VersionModel> planList = dao.getPlanningList();
				if(planList!=null && planList.size()>0)
				{
					json.err();
					json.msg("此平台已经存在计划升级/降级的任务,请取消计划后再执行此操作");
					return json.toString();
				}
			}
			String downloadid = dao.getDownloadid(versionid);
			if("planning".equals(op))
			{
				if(!"0".equals(state))
				{
					//创建新版本脚本文件
					boolean bool = buildBatFile(versionid, "planning");
					if(!bool)
					{
						json.err();
						json.msg("创建新版本脚本文件失败");
						return json.toString();
					}
				}else{
					//取消计划,标记文件写入0
					String filepath = "../node-wrapper/upgrade.txt";
					write(filepath,"0");
				}
				JSONObject paasJson = getPaasCloudJson(me,op,plandate,state,downloadid,"");
				if(!"ok".equals(UtilJson.optString(paasJson, "result")))
				{
					json.err();
					json.msg(UtilJson.optString(paasJson, "msg"));
				}else {
					//直接计划升级的记录当前立即升级
					if(!"0".equals(state))
					{
						if("2".equals(state))
						{
							// State "2" means run now, so the current time is used; any other
							// non-zero state treats plandate as a date and fixes the time at
							// 03:00:00.
							plandate = UtilDate.datetimeFormat(new Date());
						}else{
							plandate = plandate+" 03:00:00";
						}
						Date planDatetime = UtilDate.parseDatetime(plandate);
						dao.updateVersionState(vModel.getId(), "planning", planDatetime);
						json.put("message", "升级计划安排在<B>"+plandate+"</B>执行");
					}else{
						dao.updateVersionState(vModel.getId(), "downloaded", null);
					}
				}
			}else if("deplanning".equals(op))//计划降级
			{
				// The remote service is told "planning" for both directions; only the script and
				// the local state distinguish a downgrade.
				op = "planning";
				if(!"0".equals(state)){
					//创建降级脚本
					boolean bool = buildBatFile(versionid, "deplanning");
					if(!bool)
					{
						json.err();
						json.msg("创建降级脚本文件失败");
						return json.toString();
					}
				}else{
					String filepath = "../node-wrapper/upgrade.txt";
					write(filepath,"0");
				}
				JSONObject paasJson = getPaasCloudJson(me,op,plandate,state,downloadid,"");
				if(!"ok".equals(UtilJson.optString(paasJson, "result")))
				{
					json.err();
					json.msg(UtilJson.optString(paasJson, "msg"));
				}else {
					//直接计划降级的记录当前立即降级
					if(!"0".equals(state))
					{
						if("2".equals(state))
						{
							plandate = UtilDate.datetimeFormat(new Date());
						}else{
							plandate = plandate+" 03:00:00";
						}
						Date planDatetime = UtilDate.parseDatetime(plandate);
						dao.updateVersionState(vModel.getId(), "deplanning", planDatetime);
						json.put("message", "降级计划安排在<B>"+plandate+"</B>执行");
					}else{
						dao.updateVersionState(vModel.getId(), "upgraded", null);
					}
				}
			}
			// An op other than planning or deplanning falls through and returns the ok response
			// unchanged.
			return json.toString();
		}else{
			json.err();
			json.msg("计划对象在数据库不存在");
			return json.toString();
		}
	}
	
	/**
	 * Sets the marker file to 1, then writes upgrade-auto.bat on Windows or upgrade-auto.sh
	 * elsewhere from a template. Returns false if the marker cannot be written or the script step
	 * throws; in the second case the marker is reset to 0.
	 */
	public boolean buildBatFile(String versionid,String type)
	{
		boolean isBuild = true;//生成脚本文件
		String filepath = "../node-wrapper/upgrade.txt";
		isBuild = VersionWeb.write(filepath, "1");
		if(!isBuild)
		{
			return isBuild;
		}
		try
		{
			if(CheckOSOperate()){
				//windows运行环境
				UtilFile file = new UtilFile("../upgrade/upgrade.bat");
				String message = file.readStr("GBK");
				if("planning".equals(type))
				{
					// Every %1 in the template becomes the package file name, e.g. id 6.2.1 gives
					// 6.2.1.upgrade, which is the name DownloadVersion saves it under.
					message = message.replace("%1",new StringBuilder(String.valueOf(versionid)).append(".upgrade").toString());
				}else if("deplanning".equals(type)){
					// For a downgrade the whole "upgrade %1" phrase is swapped, e.g. to "degrade
					// 6.2.1", so the script runs the degrade command instead.
					message=message.replace("upgrade %1",new StringBuilder("degrade ").append(versionid).toString());
				}
				UtilFile auto = new UtilFile("../upgrade/upgrade-auto.bat");
				// The previous script is deleted and recreated so its content is replaced rather
				// than appended.
				if(auto.exists())
				{
					auto.delete();
				}
				auto.createNewFile();
				auto.write(message.getBytes("GBK"));
			}else{
				//linux运行环境
				UtilFile file = new UtilFile("../upgrade/conf/upgrade-auto.tpl");
				String message = file.readStr("UTF-8");
				if("planning".equals(type))
				{
					// For example, id 6.2.1 turns "$filename $versionid" into "6.2.1.upgrade
					// 6.2.1". The downgrade branch replaces the phrase together with the preceding
					// upgrade word, giving "degrade 6.2.1 6.2.1".
					message = message.replace("$filename $versionid",new StringBuilder(String.valueOf(versionid)).append(".upgrade ").append(versionid).toString());
				}else if("deplanning".equals(type)){
					message=message.replace("upgrade $filename $versionid",new StringBuilder("degrade ").append(versionid).append(" ").append(versionid).toString());
				}
				UtilFile auto = new UtilFile("../upgrade/upgrade-auto.sh");
				if(auto.exists())
				{
					auto.delete();
				}
				auto.createNewFile();
				auto.writeUTF8(message);
			}
			
		}catch(Exception e)
		{
			e.printStackTrace();
			VersionWeb.write(filepath, "0");
			isBuild = false;
			
		}
		return isBuild;
		
	}
	 
	/**
	 * Overwrites the file with the string in the platform default charset and returns true, or
	 * false on an IOException. Being static and synchronized, writes to the marker file from
	 * different requests are serialized.
	 */
	public static synchronized boolean write(String filePath, String string) {   
        FileOutputStream m_writer = null;   
        try{   
	        m_writer = new FileOutputStream(filePath);
	        byte[] b = string.getBytes();
	        m_writer.write(b);
	        m_writer.flush(); 
	        return true;   
        }catch (IOException e) {   
          e.printStackTrace();   
        }finally{
        	try {
        		if(m_writer!=null){
        			m_writer.close();
        		}
        	} catch (IOException e) {
        		m_writer = null;
        	}
        }
        return false;   
    }   
	
	private static boolean CheckOSOperate() {
		// Only the os.name prefix decides; any name not starting with Windows takes the
		// shell-script branch.
		String os = System.getProperty("os.name");
		boolean OSWindow = true;
		if (os.startsWith("Windows")) {// windows

			OSWindow = true;
		} else {
			OSWindow = false;
		}

		return OSWindow;
	}

	
	/**
	 * Wraps the arguments as the data of an upgrade-state action and returns the remote service's
	 * JSON reply. Callers treat result "ok" as success, and after a download they read
	 * data.downloadid.
	 */
	public JSONObject getPaasCloudJson(UserContext me,String op,String plandate,String state,String downloadid,String patchid)
	{
		JSONObject json = new JSONObject();
		json.put("action", "upgrade-state");
		JSONObject data = new JSONObject();
		data.put("op", op);
		data.put("state", state);
		data.put("plandate", plandate);
		data.put("downloadid", downloadid);
		data.put("patchid", patchid);
		json.put("data", data);
		//发送请求到paas并返回结果
		return CloudUpgradeInterface.fireAction(json);
	}
	
	/**
	 * Parses the remote version list, a JSON object with a data array, and annotates each entry
	 * with opstate, opstatestr and a release-type label. It picks the header icon in
	 * firstVersionShow and appends the currently running version when that version can still be
	 * downgraded.
	 */
	public String getVersionListJson(UserContext me,String versionStr){
        VersionPatchDao dao = new VersionPatchDao();
        JSONObject jsonVersion = JSONArray.parseObject(versionStr);
        JSONArray jsonArray = jsonVersion.getJSONArray("data");
        if(jsonArray!=null && jsonArray.size()>0){
        	jsonVersion.put("firstVersionShow", "../console/images/version_blue_new.gif");
	        for(int i=0;i<jsonArray.size();i++){
	            JSONObject obj = (JSONObject)jsonArray.get(i);
	            String versionid = UtilJson.optString(obj, "versionid");
	            IAEModel model = IAECache.getValue(versionid);
	            obj.put("opstate", "");
	            obj.put("releasetypestr", "1".equals(UtilJson.optString(obj, "releasetype"))?"正式版":"预览版");
	            // A cache entry means a download was started. A stored downloaded state or a stop
	            // order clears the cache; anything else is reported as still downloading.
	            if(model !=null){
	            	//查询数据表
	            	String opstate = dao.getOpState(versionid);
	            	if("downloaded".equals(opstate))
	            	{
	            		obj.put("opstate", opstate);
	            		obj.put("opstatestr", "已下载");	
	            		IAECache.removeValue(versionid);//清除本地缓存
	            	}else if("stop".equals(model.getOrder()))
	            	{
	            		obj.put("opstatestr", "待下载");
	            		IAECache.removeValue(versionid);//清除本地缓存
	            	}else{
	            		//正在下载中的状态
		            	obj.put("opstate", "downloading");
		            	obj.put("opstatestr", "下载中");
		                obj.put("complete", model.isComplete());
	            	}
	            }else{
	            	String opstate = dao.getOpState(versionid);
	            	if(opstate!=null && !"".equals(opstate)){
	            		obj.put("opstate", opstate);
	            		if("planning".equals(opstate))
	            		{
	            			obj.put("opstatestr", "计划升级");
	            			String opdate = dao.getOpDate(versionid);
	            			opdate = UtilDate.datetimeFormat(UtilDate.parseDatetime(opdate));
	            			obj.put("planmsg", "升级计划安排在<B>"+opdate+"</B>执行");
	            			jsonVersion.put("firstVersionShow", "../console/images/version_orange_planning.gif");
	            		}else if("downloaded".equals(opstate)){
	            			// The downloaded icon replaces only the default new icon, so a
	            			// planning icon set by an earlier entry is kept.
	            			if("../console/images/version_blue_new.gif".equals(UtilJson.optString(jsonVersion, "firstVersionShow"))){
	            			jsonVersion.put("firstVersionShow", "../console/images/version_blue_downloaded.png");
	            			}
	            			obj.put("opstatestr", "已下载");
	            		}
	            	}else{
	            		// Versions with no database state are offered for download.
	            		obj.put("opstatestr", "待下载");
	            	}
	            }
	        }
        }else{
        	jsonVersion.put("firstVersionShow", "../console/images/version_ok.png");
        }
        
        List<VersionModel> modelList = dao.queryByVersionid(AWSServer.getInstance().getAWSVersion());
        VersionModel vModel = null;
        if(modelList !=null && modelList.size()>0)
        {
        	vModel = modelList.get(0);
        	JSONObject obj = new JSONObject();
        	Timestamp opdate = vModel.getOpdate();
        	obj.put("opdate", UtilDate.datetimeFormat(opdate));
        	Calendar cc = Calendar.getInstance();
        	cc.setTime(opdate);
        	cc.add(Calendar.DATE, 7);
        	//升级7天内且允许降级,或已计划降级时,显示版本降级
        	if(cc.getTimeInMillis() > System.currentTimeMillis() && "1".equals(vModel.getIsdegrade()) || "deplanning".equals(vModel.getOpstate()))
        	{
        		obj.put("showdegrade",true);
        		obj.put("id", vModel.getId());
        		obj.put("versionid", vModel.getVersionid());
        		obj.put("url", "");
        		obj.put("filesize", "");
        		obj.put("releasedate", "");
        		obj.put("releasetype", vModel.getReleasetype());
        		obj.put("releasetypestr", "1".equals(vModel.getReleasetype())?"正式版":"预览版");
        		obj.put("updatecontent", "");
        		obj.put("md5digest", vModel.getMd5digest());
        		obj.put("isdegrade",vModel.getIsdegrade());
        		if("deplanning".equals(vModel.getOpstate())){
        			obj.put("opstatestr", "计划降级");
        		}else{
        			obj.put("opstatestr", "已升级");
        		}
        		obj.put("opstate", vModel.getOpstate());
        		if("deplanning".equals(vModel.getOpstate()))
        		{
        			String opdatestr = dao.getOpDate(vModel.getVersionid());
        			opdatestr = UtilDate.datetimeFormat(UtilDate.parseDatetime(opdatestr));
        			obj.put("planmsg", "降级计划安排在<B>"+opdatestr+"</B>执行");
        		}
        		// When the remote list had no data array, one is created to hold the downgrade
        		// entry.
        		if(jsonArray == null)
        		{
        			jsonArray = new JSONArray();
        			jsonArray.add(obj);
        			jsonVersion.put("data", jsonArray);
        		}else{
        			jsonArray.add(obj);
        		}
        		// The downgrade icon overrides any icon chosen in the loop.
        		jsonVersion.put("firstVersionShow", "../console/images/version_violet_degraded.gif");
        	}else{
        		obj.put("showdegrade",false);
        	}
        }
        jsonVersion.put("id", ":responseobject;");
        jsonVersion.put("nowVersion", AWSServer.getInstance().getAWSVersion());
        return jsonVersion.toString();
	}
	
	/**
	 * An existing cache entry that is stopped, succeeded or failed is returned and removed so the
	 * next call starts afresh. A running entry is returned with a wait message, and only a missing
	 * entry starts a new download.
	 */
	public String downloadVersion(UserContext me,String versionid,String filesize,String url,String md5digest,String isdegrade,String releasetype)
	{
		ResponseObject json = ResponseObject.newOkResponse();
		IAEModel model = IAECache.getValue(versionid);
		new VersionPatchDao();
		if(model != null)
		{
			if("stop".equals(model.getOrder()) || "success".equals(model.getState()) || "fail".equals(model.getState()))
			{
				json.put("data", model);
				json.put("removeCache", "remove");
				IAECache.removeValue(versionid);
				return json.toString();
			}else{
				json.msg("此版本正在下载，请等待");
				json.put("data", model);
				return json.toString();
			}
		}else{
			IAEModel versionModel = new IAEModel(me);
			versionModel.setObjectId(versionid);
			versionModel.setAction("export");
			versionModel.setState("loading");
			// DownloadVersion takes the URL from this field, not from its own url value.
			versionModel.setFileName(url);
			
			//异步线程下载版本包
			AbstractVersionThread thread = new DownloadVersion(me, versionid, filesize, url, md5digest, isdegrade, releasetype);
			// The entry must be cached before the thread starts, because the thread looks it up by
			// version id straight away.
			IAECache.putValue(versionid, versionModel);
			Thread download=new Thread(thread);
			download.setName("AWS-Version-Download-"+me.getUID()+"-Versionid:"+versionid);
			download.start();
			
			json.put("data", versionModel);
			return json.toString();
		}
		
	}
	
	
}
