/*
 * Reads and writes the BPMN XML for one process definition and keeps its side files in step. One
 * shared instance per process definition id is held in a static map, and getInstance refreshes its
 * app id and user context. saveBPMN converts the modeler model to XML, then validates and writes
 * it. It can first copy the current files to a numbered history version, and it refreshes
 * ProcessDefCache, writes the JSON .draw file and starts a thread that draws the thumbnail.
 * parseBPMN loads the current or a numbered history file back into a model, and the draw-file
 * helpers lock on the shared instance.
 */
package com.evvalio.bpms.bpmn.modeler.io.helper;

import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.cache.util.ProcessDefUtil;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.modeler.dao.ProcessDef;
import com.evvalio.bpms.bpmn.modeler.io.BPMNIOControl;
import com.evvalio.bpms.bpmn.modeler.io.in.BpmnToJson;
import com.evvalio.bpms.bpmn.modeler.model.Definitions;
import com.evvalio.bpms.bpmn.modeler.util.BPMNFileUtil;
import com.evvalio.bpms.bpmn.modeler.util.draw.ChartGraphicsThread;
import com.evvalio.bpms.commons.xmetadata.XFileVersionUtil;
import com.evvalio.bpms.server.DispatcherRequest;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilFile;
import com.evvalio.bpms.util.UtilSerialize;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.BPMNDefException;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.xmlbeans.XmlError;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlOptions;
import org.omg.spec.bpmn.x20100524.model.DefinitionsDocument;
import org.omg.spec.bpmn.x20100524.model.TDefinitions;

@SuppressWarnings("deprecation")
public class BPMNFile {

	/**
	 * Keyed by processDefId only, so callers with different app ids but the same process id share
	 * one object, and its appId is whatever the last getInstance caller passed.
	 */
	private static ConcurrentHashMap<String,BPMNFile> instanceMap = new ConcurrentHashMap<String,BPMNFile>();
	private String appId;
	private String processDefId;
	private ProcessDefinition processDefModel;
	
	private BPMNFile(String processDefId) {
		this.processDefId = processDefId;
	}

	private UserContext me = null;

    private BPMNFile(String appId,String processDefId,UserContext me){
        this.appId = appId;
        this.me = me;
        this.processDefId = processDefId;
    }
    
	/**
	 * Delegates with a null UserContext, which also replaces the context stored on an already
	 * cached instance.
	 */
	public static BPMNFile getInstance(String appId,String processDefId) {
		if(processDefId == null || processDefId.trim().equals("")){
			throw new NullPointerException("processDefId can not be Null");
		}
		return getInstance(appId,processDefId, null);
	}
	
    /**
     * Null or blank ids are rejected with NullPointerException. putIfAbsent settles races: if
     * another thread stored an instance between get and put, the loop runs again and returns that
     * one, so each id maps to one object. A found instance has me and appId overwritten, and later
     * path lookups use them.
     */
    public static BPMNFile getInstance(String appId,String processDefId,UserContext me) {
    	if(processDefId == null || processDefId.trim().equals("")){
			throw new NullPointerException("processDefId can not be Null");
		}
        BPMNFile file;
        while (true) {
        	file = instanceMap.get(processDefId);
            if (file == null) {
                file = new BPMNFile(appId,processDefId,me);
                if (instanceMap.putIfAbsent(processDefId, file) == null)
                	return file;
            }
            else {
            	file.me = me;
            	file.appId = appId;
                return file;
            }
        }
    }

	@SuppressWarnings("rawtypes")
	public LinkedList<HashMap<String, String>> saveBPMN(String appId,Definitions definitions) throws BPMNDefException {
		return this.saveBPMN(appId,definitions, "", false, null);
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public LinkedList<HashMap<String, String>> saveBPMN(String appId, Definitions definitions, String operateType, boolean isCreateHistoryVersion, String drawMessage) throws BPMNDefException {
		try {
			// xml
			String bpmnFilePath = BPMNFileUtil.getBPMNFileRealpath(appId,processDefId) + processDefId + ".bpmn";
			// 该路径使用上面的，png
			String imageFilePath = BPMNFileUtil.getBPMNFileRealpath(appId,processDefId) + processDefId + ".png";
			// 该路径使用上面的，png
			String smallImageFilePath = BPMNFileUtil.getBPMNFileRealpath(appId,processDefId) + processDefId + "_small" + ".png";
			// 该路径使用上面的，draw
			String historyDrawFilePath = BPMNFileUtil.getBPMNFileRealpath(appId,processDefId) + processDefId + ".draw";

			// -1 means the .bpmn did not exist before this save; 0 or more means it did. The
			// rollback in the inner catch uses this to choose between deleting the history copies
			// and deleting the folder.
			int historyMaxVersion = -1;
			File file = new File(bpmnFilePath);
			File fileDir = new File(BPMNFileUtil.getBPMNFileRealpath(appId,processDefId));
			String bpmnDestFilePath = "";
			String imgDestFilePath = "";
			String smallImgDestFileName = "";
			String historyDrawFileName = "";
			// 每次保存都进行版本记录，并且要考虑之前的版本回退，防止覆盖
			XFileVersionUtil.backupProcess(processDefId, file.getParentFile(),true);
			
			// 校验文件是否存在
			if (!file.exists()) {
				if (!fileDir.exists()) {
					fileDir.mkdirs();
				}
			} else {
				// Set to 0 because the file exists; it takes the cached maximum only when a
				// history version is requested.
				historyMaxVersion = 0;
				// 如果是添加历史版本，必须知道当前最大的历史版本
				if (isCreateHistoryVersion) {
					// 获取最大的历史版本
					historyMaxVersion = ProcessDefCache.getInstance().getModel(processDefId).getHistoryMaxVersion();
					// The copies take the suffix one past the cached maximum, e.g. processDefId_3.bpmn
					// and processDefId_3.png when the maximum is 2.
					bpmnDestFilePath = BPMNFileUtil.getBPMNFileRealpath(appId,processDefId) + processDefId + "_" + (historyMaxVersion + 1) + ".bpmn";
					// The .bpmn is copied unconditionally because this branch runs only when it
					// exists; the image and draw copies below are made only if their sources
					// exist.
					UtilFile.copyFile(new File(bpmnFilePath), new File(bpmnDestFilePath));
					// png
					imgDestFilePath = BPMNFileUtil.getBPMNFileRealpath(appId,processDefId) + processDefId + "_" + (historyMaxVersion + 1) + ".png";
					if(new File(imageFilePath).exists()){
						UtilFile.copyFile(new File(imageFilePath), new File(imgDestFilePath));						
					}
					smallImgDestFileName = BPMNFileUtil.getBPMNFileRealpath(appId,processDefId) + processDefId + "_" + (historyMaxVersion + 1) + "_small.png";
					if(new File(smallImageFilePath).exists()){
						UtilFile.copyFile(new File(smallImageFilePath), new File(smallImgDestFileName));
					}
					
					//生成draw文件
					historyDrawFileName = BPMNFileUtil.getBPMNFileRealpath(appId,processDefId) + processDefId + "_" + (historyMaxVersion + 1) + ".draw";
					if (new File(historyDrawFilePath).exists()) {
						UtilFile.copyFile(new File(historyDrawFilePath), new File(historyDrawFileName));
					}
					
					// Fills updateTime in the copied draw only when it is empty, and only for
					// history versions after the first. For a cached maximum of 0 the new version
					// is 1, so this step is skipped.
					if (historyMaxVersion + 1 > 1) {
						saveUpdateTimeToDraw(historyDrawFileName, false);
					}
					// Stamps the copy with its history number, then trims the live draw file's
					// messages to the last one, so the copy keeps the full list and the live file
					// continues from a single entry.
					saveUpdateVersionDraw(historyDrawFileName,historyMaxVersion +1 );
					putLastMessage(historyDrawFilePath);
				}
			}
			// Backup of the newly written .bpmn, taken after the cache update; a successful save
			// deletes it again at the end.
			String bpmnBakFilePath = bpmnFilePath + ".bak";
			try {
				// 生成bpmn文件
				this.createBPMNFile(definitions, file);
				// 添加或更新流程定义
				ProcessDefinition oldPprocess = ProcessDefCache.getInstance().getModel(processDefId);
				// The old category name has to be read before putModel replaces the cached
				// definition, because it is passed with the new name to ProcessDefUtil. For a new
				// process it stays empty and oldIsExist stays false.
				String oldCategoryName = "";
				boolean oldIsExist = false;
				if (oldPprocess != null) {
					oldIsExist = true;
					oldCategoryName = oldPprocess.getCategoryName();
				}
				ProcessDefinition newProcessDefinition = new ProcessDef().bpmnIO2EngineModel(appId, definitions);
				ProcessDefCache.getInstance().putModel(newProcessDefinition);
				ProcessDefUtil.modifyProcessCategoryNameByVersionId(appId, oldIsExist, newProcessDefinition.getVersionId(), oldCategoryName, newProcessDefinition.getCategoryName());

				// 备份bpmn文件
				UtilFile.copyFile(new File(bpmnFilePath), new File(bpmnBakFilePath));
				// 判断是否记录复审信息
				if (drawMessage != null) {
					// A non-null drawMessage rewrites the .draw file ("" or "null" builds a fresh
					// record) and then forces updateTime to now. Version 0 leaves versionId
					// unchanged and only rewrites the JSON.
					createNewHistoryReviewFile(appId, processDefId,drawMessage);
					saveUpdateTimeToDraw(historyDrawFilePath, true);
					saveUpdateVersionDraw(historyDrawFilePath, 0);
				}
			} catch (Exception e) {
				// Rollback: if the .bpmn existed, only the history copies made above are removed.
				// If it did not exist, the folder is removed, which File.delete does only when the
				// folder is empty.
				if (historyMaxVersion != -1) {
					// 删除刚刚创建的历史版本文件
					if (isCreateHistoryVersion) {
						new File(bpmnDestFilePath).delete();
						new File(imgDestFilePath).delete();
						new File(smallImgDestFileName).delete();
						new File(historyDrawFileName).delete();
					}
				} else {
					// 删除文件夹
					fileDir.delete();
				}
				e.printStackTrace();
				throw new BPMNDefException(e);
			}

			// 生成缩略图
			BpmnToJson bpmntojson = new BpmnToJson();
			// The thumbnail is drawn on a separate thread from the JSON form of the same
			// definitions, with the small image path handed to it; the save does not wait for it.
			String json = bpmntojson.getJsonString(definitions);
			ChartGraphicsThread chartGraphicsThread = new ChartGraphicsThread( json, smallImageFilePath);
			Thread drawThread = new Thread(chartGraphicsThread);
			
			/*
			 * 绘制缩略图的线程名称：AWS-BPMN-DrawSmall-操作人ID-AppId-ProcessDefId
			 */
			String threadName = Thread.currentThread().getName();
			// In batch runs the thread name carries the operator. For a current thread named
			// batchReplace-admin-Admin, splitting on '-' gives admin at index 1. Otherwise the UID
			// comes from the request's user context.
			if(threadName.contains("batchReplace")){
				String[] threadNameArr = Thread.currentThread().getName().split("-");
				drawThread.setName("AWS-BPMN-DrawSmall-"+threadNameArr[1]+"-AppId:"+appId+"-processDefId:"+processDefId);
			}else{
				drawThread.setName("AWS-BPMN-DrawSmall-"+DispatcherRequest.getUserContext().getUID()+"-AppId:"+appId+"-processDefId:"+processDefId);
			}
			
			drawThread.start();

			// 保存图片备份
			String imageBakFilePath = imageFilePath + ".bak";
			// Backups of the full image, small image and draw file are taken only if those files
			// exist. All four .bak files, including the .bpmn one, are then deleted; deleting a
			// missing file just returns false.
			if(new File(imageFilePath).exists()){
				UtilFile.copyFile(new File(imageFilePath), new File(imageBakFilePath));				
			}
			// 该路径使用上面的，png
			String smallImageBakFilePath = smallImageFilePath + ".bak";
			if(new File(smallImageFilePath).exists()){
				UtilFile.copyFile(new File(smallImageFilePath), new File(smallImageBakFilePath));
			}
			// 保存draw备份
			String historyDrawFileBakPath = historyDrawFilePath + ".bak";
			if(new File(historyDrawFilePath).exists()){
				UtilFile.copyFile(new File(historyDrawFilePath), new File(historyDrawFileBakPath));
			}
			// 删除四个bak文件
			new File(bpmnBakFilePath).delete();
			new File(imageBakFilePath).delete();
			new File(smallImageBakFilePath).delete();
			new File(historyDrawFileBakPath).delete();
		} catch (Exception e) {
			throw new BPMNDefException(e);
		}
		return null;
	}
	
	
	
	
	// provide the space for draw-file.
	public void createNewHistoryReviewFile(String appId,String processDefId,String drawmessages) throws IOException {
		synchronized (this) {
			String drawFilePath = BPMNFileUtil.getBPMNFileRealpath(appId,processDefId) + processDefId + ".draw";
			File file = new File(drawFilePath);
			File fileDir = new File(BPMNFileUtil.getBPMNFileRealpath(appId,processDefId));
			if (!file.exists()) {
				if (!fileDir.exists()) {
					fileDir.mkdirs();
				}
				file.createNewFile();
			}
			UtilFile uf = new UtilFile(drawFilePath);
			String mes = "";
			if (drawmessages.equals("") || drawmessages.equals("null")) {
				JSONObject drawJO = new JSONObject();
				drawJO.put("chartId", processDefId);
				drawJO.put("definitionId", processDefId);
				drawJO.put("messages", new JSONArray());
				drawJO.put("remark", "");
				SimpleDateFormat smp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				String date = smp.format(new Date());
				drawJO.put("updateTime", date);
				JSONArray userIds = new JSONArray();
				
				/*
				 * 流程批量升级时，此处会获取不到UserContext，所以当前线程名称包含batchReplace时，从线程名称中取操作人ID和姓名
				 */
				String threadName = Thread.currentThread().getName();
				if(threadName.contains("batchReplace")){
					String[] threadNameArr = Thread.currentThread().getName().split("-");
					userIds.add(threadNameArr[1]);
					drawJO.put("userNames", threadNameArr[2]);
				}else{
					userIds.add(DispatcherRequest.getUserContext().getUID());
					drawJO.put("userNames", DispatcherRequest.getUserContext().getUserModel().getUserName());
				}
				
				drawJO.put("userIds", userIds);
				// chartId, definitionId and versionId all start as processDefId; history copies
				// later get a numeric versionId from saveUpdateVersionDraw.
				drawJO.put("versionId", processDefId);
				uf.writeUTF8(drawJO.toString());
			} else {
				mes = drawmessages;
				uf.writeUTF8(mes);
			}
		}
	}

	/**
	 * 获得bpmn模型的xml文本
	 * 
	 * @param definitions
	 * @return
	 */
	public String getBPMNXMLText(Definitions definitions) {
		// Returns the pretty-printed XML with a UTF-8 declaration prepended. Any exception is
		// printed and turned into an empty string. No file is passed to the handler on this path.
		try {
			String xmlHeader = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
			return xmlHeader + this.getBPMNXMLText(this.getDefinitionsDocument(definitions), this.getXmlOptions());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * 通过definitions，创建bpmn文件
	 * 
	 * @param definitions
	 * @param file
	 * @throws Exception
	 */
	private void createBPMNFile(Definitions definitions, File file) throws Exception {
		// getXmlOptions returns a new object on each call, so the CDATA and encoding settings
		// added here never reach getBPMNXMLText. Validation only prints errors; the document is
		// saved whether or not it is valid.
		DefinitionsDocument definitionsDocument = this.getDefinitionsDocument(definitions, file);
		XmlOptions options = this.getXmlOptions();
		options.setUseCDataBookmarks();
		options.setCharacterEncoding("UTF-8");
		BPMNFile.validateBPMN(definitionsDocument);
		definitionsDocument.save(file, options);
	}

	/**
	 * Checks the validation of the input DefinitionsDocument object w.r.t the
	 * BPMN schema.
	 * 
	 * @param definitionsDocument
	 *            the definitionsDocument to be validated.
	 */
	public static void validateBPMN(DefinitionsDocument definitionsDocument) {
		// Collects schema errors through the XmlOptions error listener and prints them via
		// BPMNErrorHandlingUtil. Nothing is thrown or returned, so callers carry on either way.
		// The collection read back under the ERROR_LISTENER key is the one registered here,
		// already filled by validate.
		Collection<XmlError> errorList = new ArrayList<XmlError>();
		XmlOptions loadOptionsObj = new XmlOptions();
		// this option is needed for validation and sending the validation
		// errors.
		loadOptionsObj.setErrorListener(errorList);
		boolean isValid = definitionsDocument.validate(loadOptionsObj);
		if (!isValid) {
			BPMNErrorHandlingUtil eUtilObj = new BPMNErrorHandlingUtil();
			Collection userErrors = (Collection) loadOptionsObj.get("ERROR_LISTENER");

			if (!userErrors.isEmpty()) {
				eUtilObj.handleErrorCollection(userErrors);
			}
		}
	}

	private String getBPMNXMLText(DefinitionsDocument definitionsDocument, XmlOptions options) {
		return definitionsDocument.xmlText(options);
	}

	/**
	 * 获取xml选项
	 * 
	 * @return
	 */
	public XmlOptions getXmlOptions() {
		XmlOptions options = new XmlOptions();
		options.setSavePrettyPrint();
		options.setUseDefaultNamespace();
		return options;
	}

	private DefinitionsDocument getDefinitionsDocument(Definitions definitions) throws Exception {
		return this.getDefinitionsDocument(definitions, null);
	}

	/**
	 * 通过definitions，获取definitionsDocument对象
	 * 
	 * @param definitions
	 * @param bpmn
	 * @return
	 * @throws Exception
	 */
	private DefinitionsDocument getDefinitionsDocument(Definitions definitions, File bpmn) throws Exception {
		// Builds an empty document and lets the Definitions handler from BPMNIOControl fill its
		// root from the model. bpmn is null when only the XML text is wanted.
		DefinitionsDocument definitionsDocument = DefinitionsDocument.Factory.newInstance();
		TDefinitions tDefinitions = definitionsDocument.addNewDefinitions();
		BPMNIOControl.getHandler("Definitions").bpmnIOModelToXML(definitions, tDefinitions, null, null, null, bpmn,processDefId);
		return definitionsDocument;
	}

	/**
	 * 检测bpmn文件是否存在
	 * @param appId 
	 * @return true表示存在，false表示不存在
	 */
	public boolean checkBPMNFileExist(String appId){
		// Checks only the current .bpmn, not history versions, and uses the given appId rather
		// than the stored one.
		File file = new File(BPMNFileUtil.getBPMNFileRealpath(appId,processDefId) + processDefId + ".bpmn");
		if(!file.exists()){
			return false;
		}
		return true;
	}
	
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public boolean changeTitle(String appId, String title){
		boolean isSuccess = true;
		try {
			Definitions definitions = this.parseBPMN();
			definitions.getProcesses().get(0).setName(title);
			this.saveBPMN(appId, definitions, "",false, "");
		} catch (BPMNDefException e) {
			isSuccess = false;
			e.printStackTrace();
		}
		return isSuccess;
	}
	
	public Definitions parseBPMN() throws BPMNDefException{
		return this.parseBPMN(null, 0);
	}
	
	/**
	 * 解析bpmn文件，生成模型
	 * 
	 * @return definitions
	 * @throws BPMNDefException
	 */
	public Definitions parseBPMN(String operateType,int historyVersionNo) throws BPMNDefException {
		// Locks the shared per-id instance. A historyVersionNo above 0 selects a history copy, so
		// 3 loads processDefId_3.bpmn, while 0 or below loads the current file. A missing file
		// throws ERROR0020, and an XML parse failure throws ERROR0700.
		synchronized (this) {
			String nowVersion = "";
			if (historyVersionNo > 0) {
				nowVersion = "_" + historyVersionNo;
			}
			Definitions definitions = new Definitions();
			File file = new File(BPMNFileUtil.getBPMNFileRealpath(appId,processDefId) + processDefId + nowVersion + ".bpmn");
			if (!file.exists()) {
				throw new BPMNDefException("ERROR0020");
			}
			DefinitionsDocument definitionsDocument = null;
			try {
				XmlOptions parseOptionsObj = new XmlOptions();
				// Line numbers are kept, including at end elements, so the errors validateBPMN
				// prints carry positions.
				parseOptionsObj.setLoadLineNumbers();
				parseOptionsObj.setLoadLineNumbers("LOAD_LINE_NUMBERS_END_ELEMENT");
				parseOptionsObj.setCharacterEncoding("UTF-8");
				definitionsDocument = DefinitionsDocument.Factory.parse(file,parseOptionsObj);
				BPMNFile.validateBPMN(definitionsDocument);
			} catch (XmlException e) {
				e.printStackTrace();
				throw new BPMNDefException("ERROR0700");
			} catch (IOException e) {
				throw new BPMNDefException(e);
			}
			TDefinitions tDefinitions = definitionsDocument.getDefinitions();
			// A new Process carrying the stored appId is handed to the handler along with the
			// empty Definitions, which the handler fills; processDefModel is passed as held on the
			// instance.
			com.evvalio.bpms.bpmn.modeler.model.Process process = new com.evvalio.bpms.bpmn.modeler.model.Process();
			process.setAppId(appId);
			
			BPMNIOControl.getHandler("Definitions").xmlToEngineModel(definitions, process, processDefModel, tDefinitions, null, operateType);
			return definitions;
		}
	}
	
	
	// 写入草稿最后一次修改时间
	@SuppressWarnings("deprecation")
	private void saveUpdateTimeToDraw(String path, boolean isUpdateTime) {
		synchronized (this) {
			UtilFile uf = new UtilFile(path);
			if (!uf.exists()) {
				return;
			}
			try {
				String jsonStr = uf.readStrUTF8();
				if (!jsonStr.equals("")) {
					JSONObject json = UtilSerialize.parseObject(jsonStr);
					SimpleDateFormat smp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					String date = smp.format(new Date());
					if (UtilString.isEmpty(json.getString("updateTime"))) {
						json.put("updateTime", date);
					}
					if (isUpdateTime) {
						json.put("updateTime", date);
					}
					uf.write(json.toString().getBytes("UTF-8"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sets versionId to version unless version is 0, in which case the JSON is written back
	 * unchanged. Missing or empty files are skipped, and parse errors are printed and swallowed.
	 */
	private void saveUpdateVersionDraw(String path, int version) {
		synchronized (this) {
			UtilFile uf = new UtilFile(path);
			if (!uf.exists()) {
				return;
			}
			String jsonStr = uf.readStrUTF8();
			try {
				if (!jsonStr.equals("")) {
					JSONObject json = UtilSerialize.parseObject(jsonStr);
					if (version !=0) {
						json.put("versionId", version);
					}
					uf.write(json.toString().getBytes("UTF-8"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Keeps only the last entry of the messages array, so three messages become the third alone; a
	 * missing or empty array becomes an empty one. saveBPMN calls this on the live draw file right
	 * after copying it to a history version.
	 */
	private void putLastMessage(String path) {
		synchronized (this) {
			UtilFile uf = new UtilFile(path);
			if (!uf.exists()) {
				return;
			}
			String jsonStr = uf.readStrUTF8();
			try {
				if (!jsonStr.equals("")) {
					JSONObject json = UtilSerialize.parseObject(jsonStr);
					JSONArray array = json.getJSONArray("messages");
					JSONArray newArray = new JSONArray();
					if (array != null && array.size() > 0) {
						newArray.add(array.get(array.size() - 1));
					}
					json.put("messages", newArray);
					uf.write(json.toString().getBytes("UTF-8"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
