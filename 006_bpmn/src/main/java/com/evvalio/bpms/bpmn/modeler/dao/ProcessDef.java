/*
 * Keeps process definitions as one .bpmn file per definition for each app, with ProcessDefCache
 * holding the matching engine models, and changes both. store and removeForm parse a file with
 * XmlBeans, write it back, then rebuild the engine model through bpmnIO2EngineModel and put it
 * into the cache, so the cache follows what is on disk. modifyProcessDefinitionProperties copies a
 * model's fields into the process properties JSON and the extension model before saving the file.
 * publishVersion, getLatestVersion and removeProcess work on the cached definitions that share a
 * versionId, and removeProcess renumbers those left after a delete. verifyProcessGroupName renames
 * a process group across several database tables.
 */
package com.evvalio.bpms.bpmn.modeler.dao;

import cn.com.evvalio.bpmn.TExtendUserTask;
import cn.com.evvalio.bpmn.TFormSet;

import com.evvalio.apps.managed.ManagedControl;
import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.cache.util.ProcessDefUtil;
import com.evvalio.bpms.bpmn.engine.model.def.MessageModel;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessVarModel;
import com.evvalio.bpms.bpmn.engine.model.def.SignalModel;
import com.evvalio.bpms.bpmn.engine.model.def.ext.ListenerModel;
import com.evvalio.bpms.bpmn.modeler.io.BPMNIO;
import com.evvalio.bpms.bpmn.modeler.io.helper.BPMNFile;
import com.evvalio.bpms.bpmn.modeler.io.helper.JsonToEngineModelUtil;
import com.evvalio.bpms.bpmn.modeler.model.Definitions;
import com.evvalio.bpms.bpmn.modeler.model.Process;
import com.evvalio.bpms.bpmn.modeler.util.BPMNFileUtil;
import com.evvalio.bpms.commons.log.auditing.Auditor;
import com.evvalio.bpms.commons.mvc.dao.XDaoObject;
import com.evvalio.bpms.commons.portal.navigation.dao.NavigationDaoFactory;
import com.evvalio.bpms.dw.design.dao.AWSDWDaoFactory;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.exception.AWSDataAccessException;
import com.evvalio.exception.AWSForbiddenException;
import com.evvalio.exception.BPMNDefException;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlObject;
import org.omg.spec.bpmn.x20100524.model.DefinitionsDocument;
import org.omg.spec.bpmn.x20100524.model.TDefinitions;
import org.omg.spec.bpmn.x20100524.model.TExtensionElements;
import org.omg.spec.bpmn.x20100524.model.TFlowElement;
import org.omg.spec.bpmn.x20100524.model.TProcess;
import org.omg.spec.bpmn.x20100524.model.TRootElement;
import org.omg.spec.bpmn.x20100524.model.TUserTask;

/**
 * Data access object for process definitions; apart from the super call in the constructor, every
 * method goes through ProcessDefCache, the BPMN file helpers or DBSql.
 */
public class ProcessDef extends XDaoObject {
	public ProcessDef() {
		super("repository/process"); //$NON-NLS-1$
	}
	
	/**
	 * Looks for the cached definition of this app whose id equals the model's id, parses its .bpmn
	 * file and, when the file holds at least one TProcess root element, saves the document back
	 * and refreshes the cache from the saved file. It returns true only after that refresh, and
	 * false when the app has no cache list, no id matches, the file is missing or unparsable, no
	 * process element exists, or saving or rebuilding fails.
	 */
	public boolean store(String appId, ProcessDefinition model){
		// The managed check runs before any lookup, so a managed model is rejected without reading
		// or writing a file.
		if (ManagedControl.getInstance().isManaged(model)) {
			throw new AWSForbiddenException("模型受管，操作被拒绝");
		}
		Map<String,ProcessDefinition> processDefs = ProcessDefCache.getInstance().getListByApp(appId);
		if(processDefs != null){
			Iterator<ProcessDefinition> it = processDefs.values().iterator();
			while (it.hasNext()) {
				boolean save = false;
				ProcessDefinition targetModel = it.next();
				String processDefId = targetModel.getId();
				// Objects.equals also matches when both ids are null, instead of throwing.
				if(Objects.equals(targetModel.getId(), model.getId())){
					// The file path is the directory string from getBPMNFileRealpath followed
					// directly by the definition id and the .bpmn suffix.
					File file = new File(BPMNFileUtil.getBPMNFileRealpath(appId,  processDefId) + processDefId + ".bpmn");
					if(file.exists()){
						DefinitionsDocument definitionsDocument = null;
						try {
							// A parse error is only printed; the document stays null and the check
							// below moves on to the next cached definition.
							definitionsDocument = DefinitionsDocument.Factory.parse(file);
						} catch (Exception e) {
							e.printStackTrace();
						}
						if(definitionsDocument == null){
							continue;
						}
						TDefinitions defs = definitionsDocument.getDefinitions();
						TRootElement[] rootElements = defs.getRootElementArray();
						if(rootElements!=null){
							for(TRootElement rootElement:rootElements){
								if(rootElement.schemaType().equals(TProcess.type)){
									TProcess tProcess = (TProcess)rootElement;
									tProcess.getExtensionElements();
									save = true;
								}
							}
						}
						if(save){
							//保存BPMN
							try {
								// The document is written with the XmlOptions of this definition's
								// BPMNFile. The engine model is rebuilt from the file only after
								// that, so the cache gets what is now on disk. If rebuilding
								// throws, false is returned even though the file has already been
								// written.
								definitionsDocument.save(file, BPMNFile.getInstance(appId, processDefId).getXmlOptions());
								ProcessDefinition pdef = ProcessDesignDaoFactory.createProcessDef().bpmnIO2EngineModel(appId, processDefId);
								ProcessDefCache.getInstance().updateModel(pdef);
								return true;
							} catch (Exception e) {
								e.printStackTrace();
								return false;
							}
						}
					}
				}
			}
		}
		return false;
	}
	/**
	 * Removes every form set whose formId equals id from the user tasks of every process, in every
	 * cached definition of the app. Each file is saved and its cache entry rebuilt only when at
	 * least one form set was removed from it. Failures are printed and do not stop the loop.
	 */
	public void removeForm(String appId, String id) {
		Map<String,ProcessDefinition> processDefs = ProcessDefCache.getInstance().getListByApp(appId);
		if(processDefs != null){
			Iterator<ProcessDefinition> it = processDefs.values().iterator();
			while (it.hasNext()) {
				// Reset for each definition, so one file's removals never cause another file to be
				// saved.
				boolean save = false;
				ProcessDefinition targetModel = it.next();
				String processDefId = targetModel.getId();
				File file = new File(BPMNFileUtil.getBPMNFileRealpath(appId,  processDefId) + processDefId + ".bpmn");
				if(file.exists()){
					DefinitionsDocument definitionsDocument = null;
					try {
						definitionsDocument = DefinitionsDocument.Factory.parse(file);
					} catch (Exception e) {
						e.printStackTrace();
					}
					if(definitionsDocument == null){
						continue;
					}
					TDefinitions defs = definitionsDocument.getDefinitions();
					TRootElement[] rootElements = defs.getRootElementArray();
					if(rootElements!=null){
						for(TRootElement rootElement:rootElements){
							if(rootElement.schemaType().equals(TProcess.type)){
								TProcess tProcess = (TProcess)rootElement;
								TFlowElement[] flowElements = tProcess.getFlowElementArray();
								if(flowElements!=null){
									for(TFlowElement flowElement:flowElements){
										if(flowElement.schemaType().equals(TUserTask.type)){
											TUserTask tUserTask = (TUserTask)flowElement;
											TExtensionElements tExtensionElements = tUserTask.getExtensionElements();
											if(tExtensionElements!=null){
												XmlCursor extensionElementsCursor = tExtensionElements.newCursor();
												// The XPath finds extendUserTask elements at any
												// depth below the task's extension elements, in the
												// namespace declared here. Only the first match is
												// used, because the selection is advanced once.
												extensionElementsCursor.selectPath("declare namespace any='http://www.evvalio.com.cn/bpmn'; $this//any:extendUserTask");
												extensionElementsCursor.toNextSelection();
												XmlObject schemaXML = extensionElementsCursor.getObject();
												// The instanceof check skips the task when the
												// object under the cursor is not an extendUserTask.
												if(schemaXML instanceof TExtendUserTask){
													TExtendUserTask tExtendUserTask = (TExtendUserTask)schemaXML;
													TFormSet[] formSets = tExtendUserTask.getFormSetArray();
													if(formSets!=null){
														// Goes backwards so that removeFormSet(i) only
														// shifts entries that have already been checked.
														// With form ids [A, B, A] and id A, i=2 removes, i=1
														// keeps and i=0 removes, leaving [B]. A forward loop
														// would skip the entry that moves into a removed
														// slot.
														for(int i=formSets.length-1; i>=0;i--){
															if(formSets[i].getFormId().equals(id)){
																tExtendUserTask.removeFormSet(i);
																save = true;
															}
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}
					if(save){
						//保存BPMN
						try {
							// The same order as in store: write the file, then rebuild the engine
							// model from it and replace the cache entry.
							definitionsDocument.save(file, BPMNFile.getInstance(appId, processDefId).getXmlOptions());
							ProcessDefinition pdef = ProcessDesignDaoFactory.createProcessDef().bpmnIO2EngineModel(appId, processDefId);
							ProcessDefCache.getInstance().updateModel(pdef);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}
	/**
	 * 将流程定义属性写回BPMN文件
	 * @param appId
	 * @param processDefModel
	 * @return true 保存成功
	 */
	public boolean modifyProcessDefinitionProperties(String appId, ProcessDefinition processDefModel) throws BPMNDefException {
		// Loads the definitions from the file and writes the model's properties into the first
		// process only. The same values go into two places, the properties JSON string and the
		// extension ProcessDefinition, and then the whole definitions object is saved. Nothing
		// here refreshes ProcessDefCache.
		try {
			String processDefId = processDefModel.getId();
			Definitions definitions = BPMNIO.getDefinitions(appId,processDefId);
			Process process = definitions.getProcesses().get(0);
			//根据最新模型来设置
			JSONObject process_propertyJsonObject = JSONObject.parseObject(process.getProperties());
			process_propertyJsonObject.put("description", processDefModel.getDescription());
			process_propertyJsonObject.put("iconFontCode", processDefModel.getIconFontCode());
			process_propertyJsonObject.put("iconFontColor", processDefModel.getIconFontColor());
			
			process_propertyJsonObject.put("accessSecurityType",processDefModel.getAccessSecurityType());
			process_propertyJsonObject.put("isCancelProcess",processDefModel.isCancelProcess());
			process_propertyJsonObject.put("isTransferPriority",processDefModel.isTransferPriority());
			process_propertyJsonObject.put("isMatrixDistributed",processDefModel.isMatrixDistributed());
			process_propertyJsonObject.put("isResetLostHistory",processDefModel.isResetLostHistory());
			process_propertyJsonObject.put("isTpl",processDefModel.isTpl());
			process_propertyJsonObject.put("tplSource",processDefModel.getTplSource());
			process_propertyJsonObject.put("tplUpdateLog",processDefModel.getTplUpdateLog());
			process_propertyJsonObject.put("tplLockedInfo",processDefModel.getTplLockedInfo());
			process_propertyJsonObject.put("processAccessPerm",processDefModel.getProcessAccessPerm());
			process_propertyJsonObject.put("notifyConfig",processDefModel.getNotifyConfig());

			process_propertyJsonObject.put("cancelProcessExclusiveActivities", processDefModel.getCancelProcessExclusiveActivities());
			process_propertyJsonObject.put("isCancelTask",processDefModel.isCancelTask());
			
			process_propertyJsonObject.put("defaultInstanceTitle",processDefModel.getDefaultInstanceTitle());
			// Stored as given in the JSON and in the extension model.
			process_propertyJsonObject.put("extendProperty",processDefModel.getExtendProperty());
			process_propertyJsonObject.put("isDataShare",processDefModel.isDataShare());
			process_propertyJsonObject.put("isDraftRemove",processDefModel.isDraftRemove());
			process_propertyJsonObject.put("isMobileStart",processDefModel.isMobileStart());
			process_propertyJsonObject.put("isQuickStart",processDefModel.isQuickStart());
			process_propertyJsonObject.put("isSecurityLayer",processDefModel.isSecurityLayer());
			process_propertyJsonObject.put("initSecurityLayer",processDefModel.getInitSecurityLayer());
			process_propertyJsonObject.put("isTrackForm",processDefModel.isTrackForm());
			process_propertyJsonObject.put("isWorklistPopMini",processDefModel.isWorklistPopMini());
			process_propertyJsonObject.put("processLevelType",processDefModel.getProcessLevelType());
			process_propertyJsonObject.put("shortMessageNotifyTemplate",processDefModel.getShortMessageNotifyTemplate());
			process_propertyJsonObject.put("mailNotifyTemplate",processDefModel.getMailNotifyTemplate());
			process_propertyJsonObject.put("timeDuration",processDefModel.getTimeDuration());
			process_propertyJsonObject.put("timeDurationText",processDefModel.getTimeDurationText());
			process_propertyJsonObject.put("trackDiagramType",processDefModel.getTrackDiagramType());
			process_propertyJsonObject.put("taskOpenType",processDefModel.getTaskOpenType());
			process_propertyJsonObject.put("wariningTimeDuration",processDefModel.getWariningTimeDuration());
			process_propertyJsonObject.put("wariningTimeDurationText",processDefModel.getWariningTimeDurationText());
			//设置版本、流程分组、
			process_propertyJsonObject.put("versionId",processDefModel.getVersionId());
			process_propertyJsonObject.put("processGroupId",processDefModel.getProcessGroupId());
			process_propertyJsonObject.put("processGroupName",processDefModel.getProcessGroupName());
			process_propertyJsonObject.put("categoryName",processDefModel.getCategoryName());
			process_propertyJsonObject.put("engineType",processDefModel.getEngineType());
			process_propertyJsonObject.put("versionNo",processDefModel.getVersionNo());
			process_propertyJsonObject.put("versionStatus",processDefModel.getVersionStatus());
			process_propertyJsonObject.put("processAdministrator",processDefModel.getProcessAdministrator());
			process_propertyJsonObject.put("createUser",processDefModel.getCreateUser());
			// Dates are stored in the JSON as strings formatted by UtilDate.datetimeFormat, while
			// the extension model below receives the Date values themselves.
			process_propertyJsonObject.put("createTime",UtilDate.datetimeFormat(processDefModel.getCreateTime()));
			process_propertyJsonObject.put("updateUser",processDefModel.getUpdateUser());
			process_propertyJsonObject.put("updateTime",UtilDate.datetimeFormat(processDefModel.getUpdateTime()));
			process_propertyJsonObject.put("historyMaxVersion",processDefModel.getHistoryMaxVersion());
			process_propertyJsonObject.put("releaseUser",processDefModel.getReleaseUser());
			process_propertyJsonObject.put("releaseTime",UtilDate.datetimeFormat(processDefModel.getReleaseTime()));
			process_propertyJsonObject.put("messageDigest",processDefModel.getMessageDigest());
			process_propertyJsonObject.put("isManaged",processDefModel.isManaged());
			process_propertyJsonObject.put("isIgnoreMapRoleSelect",processDefModel.isIgnoreMapRoleSelect());
			process_propertyJsonObject.put("isMapRoleSelectAtStart",processDefModel.isMapRoleSelectAtStart());
			// 同步更新引擎的ProcessExtension对象
			ProcessDefinition processExtenPD = (process.getProcessExtensionModel().getProcessDef());
			processExtenPD.setAccessSecurityType(processDefModel.getAccessSecurityType());
			processExtenPD.setCancelProcess(processDefModel.isCancelProcess());
			processExtenPD.setTransferPriority(processDefModel.isTransferPriority());
			processExtenPD.setMatrixDistributed(processDefModel.isMatrixDistributed());
			processExtenPD.setResetLostHistory(processDefModel.isResetLostHistory());
			processExtenPD.setTpl(processDefModel.isTpl());
			processExtenPD.setTplSource(processDefModel.getTplSource());
			processExtenPD.setTplUpdateLog(processDefModel.getTplUpdateLog());
			processExtenPD.setTplLockedInfo(processDefModel.getTplLockedInfo());
			processExtenPD.setProcessAccessPerm(processDefModel.getProcessAccessPerm());

			processExtenPD.setCancelProcessExclusiveActivities(processDefModel.getCancelProcessExclusiveActivities());
			processExtenPD.setCancelTask(processDefModel.isCancelTask());
			processExtenPD.setDefaultInstanceTitle(processDefModel.getDefaultInstanceTitle());
			processExtenPD.setExtendProperty(processDefModel.getExtendProperty());
			processExtenPD.setDataShare(processDefModel.isDataShare());
			processExtenPD.setDraftRemove(processDefModel.isDraftRemove());
			processExtenPD.setMobileStart(processDefModel.isMobileStart());
			processExtenPD.setQuickStart(processDefModel.isQuickStart());
			processExtenPD.setSecurityLayer(processDefModel.isSecurityLayer());
			processExtenPD.setInitSecurityLayer(processDefModel.getInitSecurityLayer());
			processExtenPD.setTrackForm(processDefModel.isTrackForm());
			processExtenPD.setWorklistPopMini(processDefModel.isWorklistPopMini());
			processExtenPD.setProcessLevelType(processDefModel.getProcessLevelType());
			processExtenPD.setShortMessageNotifyTemplate(processDefModel.getShortMessageNotifyTemplate());
			processExtenPD.setMailNotifyTemplate(processDefModel.getMailNotifyTemplate());
			processExtenPD.setTimeDuration(processDefModel.getTimeDuration());
			processExtenPD.setTimeDurationText(processDefModel.getTimeDurationText());
			processExtenPD.setTrackDiagramType(processDefModel.getTrackDiagramType());
			processExtenPD.setTaskOpenType(processDefModel.getTaskOpenType());
			processExtenPD.setWariningTimeDuration(processDefModel.getWariningTimeDuration());
			processExtenPD.setWariningTimeDurationText(processDefModel.getWariningTimeDurationText());
			processExtenPD.setVersionId(processDefModel.getVersionId());
			processExtenPD.setProcessGroupId(processDefModel.getProcessGroupId());
			processExtenPD.setProcessGroupName(processDefModel.getProcessGroupName());
			processExtenPD.setCategoryName(processDefModel.getCategoryName());
			processExtenPD.setEngineType(processDefModel.getEngineType());
			processExtenPD.setVersionNo(processDefModel.getVersionNo());
			processExtenPD.setVersionStatus(processDefModel.getVersionStatus());
			processExtenPD.setProcessAdministrator(processDefModel.getProcessAdministrator());
			processExtenPD.setCreateUser(processDefModel.getCreateUser());
			processExtenPD.setCreateTime(processDefModel.getCreateTime());
			processExtenPD.setUpdateUser(processDefModel.getUpdateUser());
			processExtenPD.setUpdateTime(processDefModel.getUpdateTime());
			processExtenPD.setHistoryMaxVersion(processDefModel.getHistoryMaxVersion());
			processExtenPD.setReleaseUser(processDefModel.getReleaseUser());
			processExtenPD.setReleaseTime(processDefModel.getReleaseTime());
			processExtenPD.setMessageDigest(processDefModel.getMessageDigest());
			processExtenPD.setManaged(processDefModel.isManaged());
			processExtenPD.setIgnoreMapRoleSelect(processDefModel.isIgnoreMapRoleSelect());
			processExtenPD.setMapRoleSelectAtStart(processDefModel.isMapRoleSelectAtStart());
			processExtenPD.setDescription(processDefModel.getDescription());
			processExtenPD.setIconFontColor(processDefModel.getIconFontColor());
			processExtenPD.setIconFontCode(processDefModel.getIconFontCode());
			// The JSON is turned back into a string only after every put above; the process stores
			// properties as text, so later changes to the JSONObject would not reach the file.
			process.setProperties(process_propertyJsonObject.toString());
			process.setIsClosed(processDefModel.isClosed());
			//保存
			BPMNFile.getInstance(appId,processDefId).saveBPMN(appId, definitions);
			return true;
		} catch (BPMNDefException e) {
			throw e;
		} 

	}
	
	/**
	 * Builds an engine model from the first process in the app's .bpmn file, after checking that
	 * the file exists (ERROR0020 otherwise). When the definitions hold no process, an empty
	 * ProcessDefinition with no id or appId is returned.
	 */
	public ProcessDefinition bpmnIO2EngineModel(String appId, String processDefId) throws BPMNDefException {
		if(!BPMNFile.getInstance(appId, processDefId).checkBPMNFileExist(appId)){
			throw new BPMNDefException("ERROR0020");
		}
		Definitions definitions = BPMNIO.getDefinitions(appId, processDefId);
		ProcessDefinition processDefinition = new ProcessDefinition();
		Iterator iterator = definitions.getProcesses().iterator();
		if (iterator.hasNext()) {
			Process process = (Process) iterator.next();
			processDefinition.setId(process.getId());
			processDefinition.setName(process.getName());
			//使用JSONObject获取process的属性
			JSONObject propertiesMap = JSONObject.parseObject(process.getProperties());
			// 获取引擎类型
			processDefinition.setEngineType(propertiesMap.getIntValue("engineType"));
			//获取其余属性
			setProcess2ProcessDefinition(processDefinition, process);
			processDefinition.setAppId(appId);
		}
		return processDefinition;
	}
	
	/**
	 * Same conversion as the overload above, but from definitions that are already loaded, with no
	 * file check and no separate read of engineType; appId is set before the copy instead of after
	 * it.
	 */
	public ProcessDefinition bpmnIO2EngineModel(String appId, Definitions definitions) throws BPMNDefException {
		ProcessDefinition processDefinition = new ProcessDefinition();
		Iterator iterator = definitions.getProcesses().iterator();
		if (iterator.hasNext()) {
			Process process = (Process) iterator.next();
			processDefinition.setId(process.getId());
			processDefinition.setName(process.getName());
			processDefinition.setAppId(appId);
			setProcess2ProcessDefinition(processDefinition, process);
		}
		return processDefinition;
	}

	/**
	 * Fills processDefModel from the ProcessDefinition that the process's extension model holds,
	 * and then from the process properties JSON. Scalar fields and the event, flow, task, gateway
	 * and documentation lists are passed straight to setters. Listeners, variables, signals and
	 * messages are added one at a time, so they join whatever the target already holds rather than
	 * replacing it.
	 */
	private void setProcess2ProcessDefinition(ProcessDefinition processDefModel, Process process) {
		ProcessDefinition tmpPD = (process.getProcessExtensionModel().getProcessDef());
		// The extension property is stored as given, in the file and in the extension model.
		processDefModel.setExtendProperty(tmpPD.getExtendProperty());
		// Replaces any id the caller set from process.getId() with the extension model's id.
		processDefModel.setId(tmpPD.getId());
		// BPMNModel -> ProcessDefinition
				processDefModel.setProcessType(tmpPD.getProcessType());
				processDefModel.setExecutable(tmpPD.isExecutable());
				processDefModel.setClosed(tmpPD.isClosed());
				processDefModel.setDataShare(tmpPD.isDataShare());
				processDefModel.setQuickStart(tmpPD.isQuickStart());
				processDefModel.setDefaultInstanceTitle(tmpPD.getDefaultInstanceTitle());
				processDefModel.setTrackForm(tmpPD.isTrackForm());
				processDefModel.setSecurityLayer(tmpPD.isSecurityLayer());
				processDefModel.setInitSecurityLayer(tmpPD.getInitSecurityLayer());
				processDefModel.setAccessSecurityType(tmpPD.getAccessSecurityType());
				processDefModel.setMobileStart(tmpPD.isMobileStart());
				processDefModel.setTimeDurationText(tmpPD.getTimeDurationText());
				processDefModel.setTimeDuration(tmpPD.getTimeDuration());
				processDefModel.setWariningTimeDuration(tmpPD.getWariningTimeDuration());
				processDefModel.setWariningTimeDurationText(tmpPD.getWariningTimeDurationText());
				processDefModel.setWorklistPopMini(tmpPD.isWorklistPopMini());
				processDefModel.setCancelTask(tmpPD.isCancelTask());
				processDefModel.setTrackDiagramType(tmpPD.getTrackDiagramType());
				processDefModel.setTaskOpenType(tmpPD.getTaskOpenType());
				processDefModel.setDraftRemove(tmpPD.isDraftRemove());
				processDefModel.setShortMessageNotifyTemplate(tmpPD
						.getShortMessageNotifyTemplate());
				processDefModel.setMailNotifyTemplate(tmpPD.getMailNotifyTemplate());
				processDefModel.setCancelProcess(tmpPD.isCancelProcess());
				processDefModel.setResetLostHistory(tmpPD.isResetLostHistory());
				processDefModel.setTpl(tmpPD.isTpl());
				processDefModel.setManaged(tmpPD.isManaged());
				processDefModel.setTplSource(tmpPD.getTplSource());
				processDefModel.setTplUpdateLog(tmpPD.getTplUpdateLog());
				processDefModel.setTplLockedInfo(tmpPD.getTplLockedInfo());
				processDefModel.setTransferPriority(tmpPD.isTransferPriority());
				processDefModel.setMatrixDistributed(tmpPD.isMatrixDistributed());
				processDefModel.setCancelProcessExclusiveActivities(tmpPD.getCancelProcessExclusiveActivities());
				processDefModel.setCancelProcessExclusiveRule(tmpPD.getCancelProcessExclusiveRule());
				processDefModel.setProcessLevelType(tmpPD.getProcessLevelType());
				processDefModel.setEvents(tmpPD.getEvents());
				processDefModel.setSequenceFlows(tmpPD.getSequenceFlows());
				processDefModel.setTasks(tmpPD.getTasks());
				processDefModel.setGateways(tmpPD.getGateways());
				processDefModel.setDocumentationModels(tmpPD.getDocumentationModels());
				processDefModel.setIOBD(tmpPD.getIOBD());
				processDefModel.setIOR(tmpPD.getIOR());
				processDefModel.setIOS(tmpPD.getIOS());
				processDefModel.setIOC(tmpPD.getIOC());
				processDefModel.setDescription(tmpPD.getDescription());
				processDefModel.setIconFontCode(tmpPD.getIconFontCode());
				processDefModel.setIconFontColor(tmpPD.getIconFontColor());
				processDefModel.setIgnoreMapRoleSelect(tmpPD.isIgnoreMapRoleSelect());
				processDefModel.setMapRoleSelectAtStart(tmpPD.isMapRoleSelectAtStart());
				//执行监听器
				ListenerModel listenerModel;
				// Each listener is added under its original map key, so the keys stay the same in
				// the target.
				Map<String, ListenerModel> map = tmpPD.getExecutionListeners();
				for(String key: map.keySet()){
					listenerModel = map.get(key);
					processDefModel.addExecutionListener(key, listenerModel);
				}
				//流程变量
				ProcessVarModel processVarModel;
				for(Iterator<ProcessVarModel> iterator = tmpPD.getProcessVars().values().iterator(); iterator.hasNext();){
					processVarModel = iterator.next();
					processDefModel.addProcessVar(processVarModel);
				}
				//Signal
				SignalModel signalModel;
				for(Iterator<SignalModel> iterator = tmpPD.getSignals().values().iterator(); iterator.hasNext();){
					signalModel = iterator.next();
					processDefModel.addSignalModel(signalModel);
				}
				//Message
				MessageModel messageModel;
				for(Iterator<MessageModel> iterator = tmpPD.getMessages().values().iterator(); iterator.hasNext();){
					messageModel = iterator.next();
					processDefModel.addMessageModel(messageModel);
				}
				//部署属性
				JSONObject propertiesMap = JSONObject.parseObject(process.getProperties());
				JsonToEngineModelUtil.setProcessDefinitionDeployProperties(processDefModel, propertiesMap);
	}
	/**
	 * 修改流程分组名称
	 * @param appId
	 * @param oldName
	 * @param newName
	 * @return true 修改成功
	 */
	public boolean verifyProcessGroupName(String appId,String oldName, String newName) {
		// The name says verify, but the method renames: it returns false without changes when
		// newName already exists as a cached category. Otherwise it updates the database and
		// returns true.
		String[] categorys = ProcessDefCache.getInstance().getCategorys(appId);
		// The comparison is exact and case-sensitive, and it checks only against names in the
		// cache.
		for (int i = 0; i < categorys.length; i++) {
			if(categorys[i].equals(newName)){
				return false;
			}
		}
		//更新当前引擎的流程模型所在组
		String sql = "";
		// The values are given in the order newName, oldName. The instance and navigation tables
		// below are updated only when this statement changed at least one SYSFLOW row.
		sql = "update SYSFLOW set FLOWSTYLE=:newName where FLOWSTYLE=:oldName";
		int rows = DBSql.update(sql, new Object[]{newName,oldName});
		//如果数据库更新了流程所在组才去更新实例表相关的字段
		if(rows > 0){
			//更新相关实例的流程所在组
			sql = "update WF_TASK_LOG set WF_STYLE=:newName where WF_STYLE=:oldName";
			DBSql.update(sql, new Object[]{newName,oldName});
			 sql = "update WF_TASK set WF_STYLE=:newName where WF_STYLE=:oldName";
			DBSql.update(sql, new Object[]{newName,oldName});
			sql = "update WF_MESSAGEDATA set WF_STYLE=:newName where WF_STYLE=:oldName";
			DBSql.update(sql, new Object[]{newName,oldName});
			sql = "update ARCHIVES set WFTYPE=:newName where WFTYPE=:oldName";
			DBSql.update(sql, new Object[]{newName,oldName});
			//更新导航功能链接
			sql = "update SYS_NAV_FUNCTION set LINKURL=:linkUrl where LINKURL like :oldLinkUrl";
			// The LIKE pattern has no trailing wildcard, so only links ending in wfType=oldName
			// match, and each whole LINKURL is replaced with a fixed worklist URL. For oldName HR
			// and newName Finance, a link ending in wfType=HR becomes
			// ./w?sid=<#sid>&cmd=WorkFlow_Execute_Worklist&wfType=Finance.
			DBSql.update(sql, new Object[]{"./w?sid=<#sid>&cmd=WorkFlow_Execute_Worklist&wfType="+newName, "%wfType="+oldName});
		}
		// The audit entry is written whenever the new name was not rejected, including when no
		// SYSFLOW row had the old name.
		Auditor.log("model", "rename", appId,"流程组名称由["+oldName+"]变更为["+newName+"]");
		return true;
	}
	/**
	 * 移除流程分组时移除其数据窗及关联的导航报表
	 * @param appId
	 * @param processGroupId
	 * @return 数据窗的移除结果，为null时同时移除关联的导航报表
	 */
	public String removeProcessDataWindow(String appId,String processGroupId) {
		// A null result from the data window removal is taken as success, and only then are the
		// linked navigation entries removed. Any other string is returned unchanged and the
		// navigation is left as it is.
		String success=AWSDWDaoFactory.createAwsDw().remove(processGroupId);
		if(success==null) {
			NavigationDaoFactory.createNavigationFunction().removeProcessDataWindow(processGroupId);
		}
		return success;
	}
	/**
	 * 发布流程新版本
	 * @param me
	 * @param appId
	 * @param processDefId 要发布的流程定义Id
	 * @param processVersionId
	 */
	public void publishVersion(UserContext me, String appId, String processDefId, String processVersionId) throws BPMNDefException, Exception {
		System.currentTimeMillis();
		ProcessDefCache.getInstance().getActiveDefsOfVersion(appId,processVersionId);
		// Every definition of this version whose versionStatus is 1 is closed and set to -1 before
		// the target is promoted. This order matters: if the target was already active, it is
		// first demoted and then reopened with status 1, so it ends up the only active one in the
		// list.
		List<ProcessDefinition> versionList = ProcessDefCache.getInstance().getListOfProcessVersion(appId, processVersionId);
		for(ProcessDefinition pDef : versionList){
			if(pDef.getVersionStatus()==1){
				Map<String,Object> attrMap = new HashMap<String,Object>();
				attrMap.put("isClosed", true);
				attrMap.put("versionStatus", -1);
				ProcessDefUtil.updateProcessDefinition(appId, pDef.getId(), attrMap);
			}
		}
		Map<String,Object> attrMap = new HashMap<String,Object>();
		attrMap.put("isClosed", false);
		attrMap.put("versionStatus", 1);
		attrMap.put("releaseUser", me.getUID());
		// The release time is stored as a formatted string, the same format
		// modifyProcessDefinitionProperties writes.
		attrMap.put("releaseTime", UtilDate.datetimeFormat(new Date()));
		ProcessDefUtil.updateProcessDefinition(appId, processDefId, attrMap);
		System.currentTimeMillis();
	}
	/**
	 * 获取同版本流程最大版本号
	 * @param appId
	 * @param versionId
	 * @return
	 */
	public int getLatestVersion(String appId,String versionId) {
		// Starts at 0, so 0 is returned when no cached definition of the app has this versionId.
		// With version numbers 1, 3 and 2 in that version, the result is 3.
		int maxProcessVer=0;
		Map<String,ProcessDefinition> processDefMap = ProcessDefCache.getInstance().getListByApp(appId);
		for(String processDefId:processDefMap.keySet()){
			ProcessDefinition processDefinition = processDefMap.get(processDefId);
			//只查找同版本的
			if(processDefinition.getVersionId().equals(versionId)){
				int curProcessVer=processDefinition.getVersionNo();
				if(curProcessVer>maxProcessVer){
					maxProcessVer=curProcessVer;
				}
			}
		}
		return maxProcessVer;
	}
	/**
	 * 移除流程模型
	 * @param appId
	 * @param processDefId
	 * @return
	 */
	public int removeProcess(String appId, String processDefId) {
		// pd is read from the cache before anything is deleted, because the cache entry is removed
		// later and pd is still needed for version renumbering and the audit log.
		ProcessDefinition pd = ProcessDefCache.getInstance().getModel(processDefId);
		if (ManagedControl.getInstance().isManaged(pd)) {
			throw new AWSForbiddenException("模型受管，操作被拒绝");
		}
		boolean isDelete = false;
		int count = 0;
		try {
			// Locking on this instance serializes directory removal only among callers that share
			// this same ProcessDef object.
			synchronized (this) {
				File bpmnFileDir = new File(BPMNFileUtil.getBPMNFileRealpath(appId, processDefId));
				// listFiles returns null when the directory does not exist. Iterating it then
				// throws, and the catch below rethrows that as AWSDataAccessException.
				File[] files = bpmnFileDir.listFiles();
				for (File f : files) {
					f.delete();
				}
				// A directory can only be deleted when it is empty, so every file is deleted
				// first. If any file stays behind, isDelete stays false, and the cache and version
				// numbers are left as they were.
				if (bpmnFileDir.delete()) {
					isDelete = true;
				}
			}
		} catch (Exception ex) {
			isDelete = false;
			System.err.print(ex.getMessage());
			throw new AWSDataAccessException(ex);
		}
		if (isDelete) {
			// The entry leaves the cache before the version list is read, so the deleted
			// definition is not among the definitions that get renumbered.
			ProcessDefCache.getInstance().removeModel(processDefId);
			if (pd != null) {
				//作用：1.判断被删流程是否为某一个版本流程的最后一个流程；2.删除流程后整理余下流程，设置正确编号
				List<ProcessDefinition> versionList = ProcessDefCache.getInstance().getListOfProcessVersion(appId, pd.getVersionId());
				ProcessDefCache.getInstance().sortByCreateTimeDesc(versionList);
				//如果该流程所属的版本仍有流程，则整理余下流程的编号
				if(versionList != null && versionList.size()>0){
					//按创建时间倒序，从余下流程数开始依次递减重新编号
					int listVersion = versionList.size();
					for(ProcessDefinition processDefinition:versionList){
						if(processDefinition.getVersionNo() != listVersion){
							processDefinition.setVersionNo(listVersion);
							ProcessDefUtil.modifyProcessDefinitionProperties(appId, processDefinition);
						}
						listVersion--;
					}
				}
				// count becomes 1 only when the definition was in the cache; files deleted for an
				// uncached id still give 0.
				count++;
				Auditor.log("model", "delete", pd.getId()+"/"+pd.getName(), "删除流程");
			}
		}
		return count;
	}
}
