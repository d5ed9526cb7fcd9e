/*
 * Stores, reads and deletes form snapshots for process instances. createSnapshot inserts the
 * snapshot row, then renders the form into HTML and writes it as the "<id>.ver" file in the app's
 * snapshot file profile. If the PDF conversion app is active, it also queues an asynchronous job
 * that writes "<id>.pdf"; if the form has a URL template, it fetches that page and stores it as
 * "<id>.verurl". getSnapshot and getSnapshotURLContent read the ".ver" and ".verurl" files back as
 * UTF-8 text, and removeSnapshot deletes all three files for each snapshot before deleting the
 * rows. Every file location is built from the process definition's app id, the process instance id
 * and the snapshot id, so these must be the same for the write, read and delete calls.
 */
package com.evvalio.bpms.form.engine.helper.snapshot;

import com.evvalio.apps.resource.plugin.profile.DCPluginProfile;
import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.cache.util.UserTaskDefUtil;
import com.evvalio.bpms.bpmn.engine.core.BehaviorController;
import com.evvalio.bpms.bpmn.engine.core.delegate.TaskBehaviorContext;
import com.evvalio.bpms.bpmn.engine.dao.FormDataSnapshot;
import com.evvalio.bpms.bpmn.engine.dao.ProcessRuntimeDaoFactory;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessElement;
import com.evvalio.bpms.bpmn.engine.model.def.UserTaskModel;
import com.evvalio.bpms.bpmn.engine.model.run.FormSnapshotModel;
import com.evvalio.bpms.form.design.cache.FormCache;
import com.evvalio.bpms.form.design.model.FormModel;
import com.evvalio.bpms.form.design.util.FormURLUtil;
import com.evvalio.bpms.form.engine.FormEngine;
import com.evvalio.bpms.form.engine.FormEngineHelper;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.conf.portal.AWSPortalConf;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.dc.DCProfileManager;
import com.evvalio.bpms.server.fs.file.ReadDCFile;
import com.evvalio.bpms.server.fs.file.WriteDCFile;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UtilIO;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSDataAccessException;
import com.evvalio.sdk.local.SDK;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 表单快照
 */
public class SnapshotControlUtil {

	/**
	 * 创建快照数据
	 * @param userContext
	 * @param model
	 */
	public static void createSnapshot(UserContext userContext,FormSnapshotModel model) {		
		// The row is inserted before any file is written, and createSnapshotFile reads the model's
		// process definition, task, author and form ids, so these must already be set on the
		// model.
		ProcessRuntimeDaoFactory.createFormSnapshot().insert(model);	
		createSnapshotFile(userContext,model);
	}
	
	/**
	 * 根据流程实例ID删除快照数据
	 * @param processInstId 流程实例ID
	 */
	public static void removeSnapshot(String processInstId) {		
		// Loads every snapshot row of the instance so that each one's files can be located; the
		// rows themselves are deleted only after the loop.
		String sql = "SELECT * FROM " + FormSnapshotModel.DATABASE_ENTITY + " WHERE PROCESSINSTID=?";
		List<FormSnapshotModel> list = DBSql.query(sql, new FormDataSnapshot().new FormSnapshotModelMapper(), new Object[] { processInstId });
		// When no rows match, no file is touched and the DELETE statement is not run.
		if (!UtilString.isEmpty(list)) {
			for (FormSnapshotModel model : list) {
				
				// The definition's app id selects both the file profile and the directory,
				// matching the path createSnapshotFile used.
				ProcessDefinition processDef = ProcessDefCache.getInstance().getModel(model.getProcessDefId());
				DCPluginProfile dcp = DCProfileManager.getDCProfile(processDef.getAppId(), "-snapshot-");
				// 删除文件
				DCContext dc = new DCContext(
						null,
						dcp,
						processDef.getAppId(),
						model.getProcessInstId(),
						model.getId(),
						model.getId() + ".ver");
				dc.delete();	
				
				// The PDF and URL-content files are deleted with the same path pattern, even
				// though createSnapshotFile writes them only under conditions.
				DCContext pdfDc = new DCContext(
						null,
						dcp,
						processDef.getAppId(),
						model.getProcessInstId(),
						model.getId(),
						model.getId() + ".pdf");
				pdfDc.delete();	
				
				DCContext dcUrl = new DCContext(
						null,
						dcp,
						processDef.getAppId(),
						model.getProcessInstId(),
						model.getId(),
						model.getId() + ".verurl");
				dcUrl.delete();	
			}
			// 删除表单快照
			DBSql.update("DELETE FROM " + FormSnapshotModel.DATABASE_ENTITY + " WHERE PROCESSINSTID=?", new Object[] { processInstId });
		}
	}
	
	
	/**
	 * 根据指定ID获取快照数据对象
	 * @param processInstId 流程实例ID
	 * @param versionId 快照版本ID
	 * @return SnapshotViewer
	 */
	public static SnapshotViewer getSnapshot(String processInstId, String versionId) {
		// The snapshot is found by versionId alone; processInstId is not used, and the instance id
		// comes from the stored row.
		FormSnapshotModel model = ProcessRuntimeDaoFactory.createFormSnapshot().getInstance(versionId);
		
		ProcessDefinition processDef = ProcessDefCache.getInstance().getModel(model.getProcessDefId());
		DCPluginProfile dcp = DCProfileManager.getDCProfile(processDef.getAppId(), "-snapshot-");
		// 获取文件
		DCContext dc = new DCContext(
				null,
				dcp,
				processDef.getAppId(),
				model.getProcessInstId(),
				model.getId(),
				model.getId() + ".ver");
		// A null stream becomes a data-access exception, as do a failed copy and a failed decode
		// below.
		InputStream is = ReadDCFile.getInstance().read(dc);
		if(is==null) {
			throw new AWSDataAccessException("表单快照文件读取异常");						
		}
		
		// 读取文件为页面上显示的内容
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			UtilIO.copyAndCloseInput(is, bos);		
		} catch (IOException e1) {	
			throw new AWSDataAccessException("表单快照文件处理异常");						
		}		
		
		SnapshotViewer viewer = new SnapshotViewer();
		try { 
			// The bytes are decoded as UTF-8, the encoding createSnapshotFile uses when it writes
			// the page.
			String pageContent = new String(bos.toByteArray(),"UTF-8");
			viewer.setPage(pageContent);
		} catch (UnsupportedEncodingException e) {
			throw new AWSDataAccessException("表单快照文件解码异常");			
		}
		return viewer;
	}
	
	
	/**
	 * Returns the page that was fetched from the form's URL template and stored as "<id>.verurl",
	 * decoded as UTF-8; like getSnapshot, it looks up the snapshot by its id only.
	 */
	public static String getSnapshotURLContent(String versionId) {
		FormSnapshotModel model = ProcessRuntimeDaoFactory.createFormSnapshot().getInstance(versionId);
		
		ProcessDefinition processDef = ProcessDefCache.getInstance().getModel(model.getProcessDefId());
		
		DCPluginProfile dcp = DCProfileManager.getDCProfile(processDef.getAppId(), "-snapshot-");
		// 获取文件
		DCContext dc = new DCContext(
				null,
				dcp,
				processDef.getAppId(),
				model.getProcessInstId(),
				model.getId(),
				model.getId() + ".verurl");
		
		InputStream is = ReadDCFile.getInstance().read(dc);
		if(is==null) {
			throw new AWSDataAccessException("表单快照文件读取异常");						
		}else {
		
			// 读取文件为页面上显示的内容
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			try {
				UtilIO.copyAndCloseInput(is, bos);		
			} catch (IOException e1) {	
				throw new AWSDataAccessException("表单快照文件处理异常");						
			}		
			
			try { 
				String pageContent = new String(bos.toByteArray(),"UTF-8"); 
				return pageContent;
			} catch (UnsupportedEncodingException e) {
				throw new AWSDataAccessException("表单快照文件解码异常");			
			}
		}
	}
	
	
	/**
	 * 快照文件
	 * @param userContext
	 * @param model
	 */
	private static void createSnapshotFile(UserContext userContext,FormSnapshotModel model) {
		UserContext snapOwner = null;
		//使用最新的流程实例数据创建快照文件
		ProcessDefinition processDef = ProcessDefCache.getInstance().getModel(model.getProcessDefId());
		
		//动态文件
		DCPluginProfile dcp = DCProfileManager.getDCProfile(processDef.getAppId(), "-snapshot-");		
		DCContext dc = new DCContext(
				null,
				dcp,
				processDef.getAppId(),
				model.getProcessInstId(),
				model.getId(),
				model.getId() + ".ver");
		
		// The form is rendered as the snapshot's author, not as the caller; the caller's context
		// supplies only the session, language and device type used further down.
		snapOwner = UserContext.fromUID(model.getAuthorUID());
		// 创建TaskBehaviorContext
		TaskBehaviorContext taskContext = BehaviorController.getInstance().initTaskContextFromValue(model.getProcessInstId(), model.getTaskInstId(), snapOwner,null);
		ProcessElement processElement = taskContext.getProcessElement();

		// The value 8 passed here is passed again as the matching argument of getFormURL for the
		// PDF below.
		FormEngine formEngine = new FormEngine(taskContext, model.getFormId(), 8, "");		
		String snapshotPage = formEngine.getSnapshotPage();
		
		SnapshotViewer viewer = new SnapshotViewer();
		viewer.setPage(snapshotPage);
		ByteArrayInputStream bis = null;
		try {
			// Stored as UTF-8 bytes, which getSnapshot decodes back into the page string.
			bis = new ByteArrayInputStream(viewer.getPage().getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {				
			e.printStackTrace();
		}
		
		WriteDCFile.getInstance().write(bis, dc);
		
		// No PDF file is produced unless this app is active.
		if(SDK.getAppAPI().isActive("com.evvalio.apps.htmltopdf")) {
			// 生成pdf文件
			String sourceAppId = processDef.getAppId();				
			String aslp = "aslp://com.evvalio.apps.htmltopdf/formURLToPdf";
			Map<String,Object> params = new HashMap<String,Object>();
			String formId = "";
			
			// A print template form configured on the user task is preferred; if the element is
			// not a user task or has no template, the snapshot's own form id is used.
			if(processElement instanceof UserTaskModel) {
				UserTaskModel utm = (UserTaskModel)processElement;
				formId = UserTaskDefUtil.getPrintTemplateFormDefId(utm);
			}
			if(UtilString.isEmpty(formId)) {
				formId = model.getFormId();
			}
			// The URL carries the caller's session id so the conversion job can load the form.
			String url = SDK.getFormAPI().getFormURL(AWSPortalConf.getUrl(), userContext.getSessionId(), model.getProcessInstId(), model.getTaskInstId(), 8, formId, "",userContext.getLanguage(),false);
			try {
				// The JSON flag is URL-encoded, so the suffix becomes
				// "&extParam=%7B%22html2pdf%22%3A%22true%22%7D".
				url = url + "&extParam="+URLEncoder.encode("{\"html2pdf\":\"true\"}", StandardCharsets.UTF_8.name());
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			params.put("url", url);
			DCContext pdfDc = new DCContext(
					null,
					dcp,
					processDef.getAppId(),
					model.getProcessInstId(),
					model.getId(),
					model.getId() + ".pdf");
			// Only the target path is handed over; the job writes the PDF asynchronously, so the
			// file may not exist yet when this method returns.
			params.put("targetFilePath", pdfDc.getFilePath());
			
			// 异步调用生成pdf文件
			SDK.getAppAPI().asynCallASLP(SDK.getAppAPI().getAppContext(sourceAppId), aslp, params);				
		}
	
		
		FormModel formModel = FormCache.getInstance().getModel(model.getFormId());
		//URL模板表单地址不为空时需要执行地址取到真正的URL地址，再进行访问链接的内容
		String address = FormURLUtil.getURLFormByClient(formModel.getId(), userContext.getDeviceType());
		//使用最新的流程实例数据创建快照文件
		if(!UtilString.isEmpty(address)) {
			
			DCContext dcUrl = new DCContext(
					null,
					dcp,
					processDef.getAppId(),
					model.getProcessInstId(),
					model.getId(),
					model.getId() + ".verurl");
			
			//对脚本进行执行解析	
			address = SDK.getRuleAPI().executeAtScript(address, taskContext); 
			// The address first has its @-script expressions evaluated, then is turned into a
			// runtime URL for this instance, task and activity.
			address = FormEngineHelper.getInstance().getURLFormRuntimeURL(address, taskContext.getProcessInstance(), taskContext.getTaskInstance().getId(), model.getActivityDefId(), true);			
			
			System.setProperty("sun.net.client.defaultConnectTimeout", "60000");// 60秒
			System.setProperty("sun.net.client.defaultReadTimeout", "60000");// 60秒
			
			StringBuffer sb = new StringBuffer();
			BufferedReader reader = null;
			try {  
	            URL url = new URL(address);  
	            HttpURLConnection connection = (HttpURLConnection)url.openConnection();
	            /*
		         * 浏览器编码类型保存在返回的http包中。为了使读取网页时不产生乱码现象，
		         * 必须要解析返回包中的编码格式
		         */
	            String encoding = connection.getContentType();
	            // For "text/html; charset=UTF-8", the text after "charset=" (index plus 8) gives
	            // "UTF-8"; with no content type or no charset, GBK is used.
	            if (encoding != null && encoding.toLowerCase().indexOf("charset=") > -1) {
	                encoding = encoding.substring(encoding.indexOf("charset=") + 8).trim();          
	            }else{
	                encoding = "GBK";
	            }
	            // openStream opens its own connection; the earlier connection is used only to read
	            // the content type.
	            reader= new BufferedReader(new InputStreamReader(url.openStream(),encoding));  
	            String line;  
	            // readLine drops line terminators, so lines are joined with no separator: "a\nb"
	            // is stored as "ab".
	            while ((line = reader.readLine()) != null) {  
	                sb.append(line);      
	            }  
	         // 转换为输入流
	    		InputStream is = new ByteArrayInputStream(sb.toString().getBytes("UTF-8"));
	    		// The text is re-encoded as UTF-8 whatever the source charset was, which is what
	    		// getSnapshotURLContent expects.
	    		WriteDCFile.getInstance().write(is, dcUrl);
	         
	        } catch (Exception e) {  
	            // Any failure while fetching or writing is printed and not rethrown; the snapshot
	            // row and ".ver" file remain, and no ".verurl" is written.
	            e.printStackTrace();  	           
	        }finally{  
	            try {  
	            	if(reader!=null) {
	            		// The reader is closed in every path when it was opened, which also closes
	            		// the stream it wraps.
	            		reader.close();	
	            	}           
	            } catch (IOException e) {  
	                e.printStackTrace();  
	            }  
	        }  			
		}
	}	

}
