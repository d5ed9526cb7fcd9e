/*
 * Converts user-task definitions between three forms: the designer's JSON properties, BPMN XML
 * built with XMLBeans, and the engine's UserTaskModel. On the write path, bpmnIOModelToXML creates
 * the userTask element and passes the task's property JSON to setTUserTaskFromJson. That method
 * adds the standard BPMN children (loop characteristics, human performer, potential owner), then
 * one extendUserTask element holding every custom setting. xmlToEngineModel reads that XML back
 * into a UserTaskModel stored in the ProcessDefinition under the task id. The designer JSON path
 * (jsonToBPMNIOModel, jsonToEngineModel, setOfJson) skips the XML. initDefaultPropertiesValue
 * seeds defaults from platform properties. Both the write and read sides encode sequential as -1
 * for none, 0 for sequential and 1 for parallel, so they must change together.
 */
package com.evvalio.bpms.bpmn.modeler.io.handler.task;

import cn.com.evvalio.bpmn.ExtendUserTaskDocument;
import cn.com.evvalio.bpmn.TBoProperty;
import cn.com.evvalio.bpmn.TButton;
import cn.com.evvalio.bpmn.TComment;
import cn.com.evvalio.bpmn.TExtendTaskMonitoring;
import cn.com.evvalio.bpmn.TExtendUserTask;
import cn.com.evvalio.bpmn.TFormImpExp;
import cn.com.evvalio.bpmn.TFormSet;
import cn.com.evvalio.bpmn.TGatewayType;
import cn.com.evvalio.bpmn.TListener;
import cn.com.evvalio.bpmn.TNotifyPolicy;

import com.evvalio.bpms.bpmn.engine.cache.util.UserTaskPropertiesActorUtil;
import com.evvalio.bpms.bpmn.engine.model.def.HumanPerformerModel;
import com.evvalio.bpms.bpmn.engine.model.def.MonitoringModel;
import com.evvalio.bpms.bpmn.engine.model.def.NotifyPolicyModel;
import com.evvalio.bpms.bpmn.engine.model.def.PotentialOwnerModel;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.def.ResourceAssignmentExpressionModel;
import com.evvalio.bpms.bpmn.engine.model.def.UserTaskModel;
import com.evvalio.bpms.bpmn.engine.model.def.ext.BOPropertyModel;
import com.evvalio.bpms.bpmn.engine.model.def.ext.ButtonModel;
import com.evvalio.bpms.bpmn.engine.model.def.ext.CommentModel;
import com.evvalio.bpms.bpmn.engine.model.def.ext.FormImpExpModel;
import com.evvalio.bpms.bpmn.engine.model.def.ext.FormSetModel;
import com.evvalio.bpms.bpmn.engine.model.def.ext.ListenerModel;
import com.evvalio.bpms.bpmn.modeler.io.handler.HandlerSupport;
import com.evvalio.bpms.bpmn.modeler.io.helper.JsonToBpmnUtil;
import com.evvalio.bpms.bpmn.modeler.model.BaseElement;
import com.evvalio.bpms.bpmn.modeler.model.Definitions;
import com.evvalio.bpms.bpmn.modeler.model.node.task.imp.UserTask;
import com.evvalio.bpms.commons.performer.impl.user.DynamicUsers;
import com.evvalio.bpms.commons.security.ac.cache.AccessControlCache;
import com.evvalio.bpms.commons.security.ac.dao.AccessControlDaoFactory;
import com.evvalio.bpms.commons.security.ac.model.AccessControlModel;
import com.evvalio.bpms.commons.security.ac.model.ExtButtonACCM;
import com.evvalio.bpms.commons.security.ac.model.FormBOACCM;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilJson;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.AppAPI;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.xmlbeans.CDataBookmark;
import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlObject;
import org.omg.spec.bpmn.x20100524.model.FormalExpressionDocument;
import org.omg.spec.bpmn.x20100524.model.HumanPerformerDocument;
import org.omg.spec.bpmn.x20100524.model.MultiInstanceLoopCharacteristicsDocument;
import org.omg.spec.bpmn.x20100524.model.PotentialOwnerDocument;
import org.omg.spec.bpmn.x20100524.model.TBaseElement;
import org.omg.spec.bpmn.x20100524.model.TDefinitions;
import org.omg.spec.bpmn.x20100524.model.TExpression;
import org.omg.spec.bpmn.x20100524.model.TExtensionElements;
import org.omg.spec.bpmn.x20100524.model.TFormalExpression;
import org.omg.spec.bpmn.x20100524.model.THumanPerformer;
import org.omg.spec.bpmn.x20100524.model.TMultiInstanceLoopCharacteristics;
import org.omg.spec.bpmn.x20100524.model.TPotentialOwner;
import org.omg.spec.bpmn.x20100524.model.TProcess;
import org.omg.spec.bpmn.x20100524.model.TResourceAssignmentExpression;
import org.omg.spec.bpmn.x20100524.model.TResourceRole;
import org.omg.spec.bpmn.x20100524.model.TUserTask;
import org.omg.spec.bpmn.x20100524.model.UserTaskDocument;

/**
 * Handles user-task elements. isElementHandler picks it for TUserTask schema types, and each
 * override covers one direction of conversion between designer JSON, BPMN XML and the engine
 * model.
 */
public class UserTaskHandler extends HandlerSupport {

	/**
	 * Appends a new flow element to tProcess and substitutes it into a userTask element so its
	 * schema type is TUserTask. It then copies id, name and implementation from the modeler task.
	 * All remaining settings come from the task's stored property JSON. When that JSON is null,
	 * only these three values are written and the element gets no extensionElements.
	 */
	@Override
	public void bpmnIOModelToXML(Definitions definitions,TDefinitions tDefinitions, com.evvalio.bpms.bpmn.modeler.model.Process process,TProcess tProcess,BaseElement task,File bpmn,String processDefId) throws Exception {
		UserTask userTask = (UserTask)task;
		// The substitute call matters: isElementHandler and the read side recognise user tasks
		// only by the TUserTask schema type this gives the element.
		TUserTask tUserTask = (TUserTask)tProcess.addNewFlowElement().substitute(UserTaskDocument.type.getDocumentElementName(),TUserTask.type);
		tUserTask.setId(userTask.getId());
		tUserTask.setName(userTask.getName());
		tUserTask.setImplementation(userTask.getImplementation());
		JSONObject propertiesMap = getAWSProperties(userTask);
		if(propertiesMap!=null){
			// The modeler task's number replaces the JSON value only when it is non-zero. With no
			// = 0, whatever "no" the JSON already holds is kept and later written by setNo. The
			// name is overwritten in every case, so the extension's source data matches the
			// element name.
			if(userTask.getNo()!=0) propertiesMap.put("no", userTask.getNo());
			propertiesMap.put("name",userTask.getName());
			setTUserTaskFromJson(tUserTask,propertiesMap);
		}
	
	}
	
	/**
	 * Fills an already created TUserTask from the property JSON. Loop characteristics and resource
	 * roles, both standard BPMN children, are added first. The extendUserTask element is built
	 * detached from the document and copied into extensionElements through a cursor only at the
	 * very end. Each list section (listeners, form exchanges, buttons, form sets, comments) runs
	 * in its own try block, so a bad entry drops only that list. The monitoring and notify-policy
	 * sections have no such block, so an exception there propagates and the extension is never
	 * inserted.
	 */
	private void setTUserTaskFromJson(TUserTask tUserTask, JSONObject propertiesMap) {
		String name= UtilJson.optString(propertiesMap, "name");
		// The name changes only for a non-empty value, so an empty name in the JSON keeps the name
		// set by the caller.
		if(!name.equals("")){
			tUserTask.setName(name);
		}

		String defaultSequenceFlow=UtilJson.optString(propertiesMap, "defaultSequenceFlow");
		// The default-flow attribute is written only for a non-empty id; otherwise it stays
		// absent, and the read side then gets whatever getDefault returns for a missing attribute.
		if(defaultSequenceFlow!=null&&!"".equals(defaultSequenceFlow)) tUserTask.setDefault(defaultSequenceFlow);
		// fastjson's getBooleanValue gives false for a missing key, so the compensation flag is
		// off unless the JSON sets it.
		tUserTask.setIsForCompensation(propertiesMap.getBooleanValue( "isForCompensation"));
		setTUserTaskMultiInstanceLoopCharacteristicsInfo(tUserTask, propertiesMap);
		
		// Only a route text of exactly {} counts as unset and is replaced by the default route
		// JSON from getDefaultRouteTxt. Any other value, an empty string included, is written as
		// it is.
		String routeTxt = UtilJson.optString(propertiesMap, "routeTxt");
		if(routeTxt.equals("{}")){
			routeTxt = this.getDefaultRouteTxt(); 
		}
		
		setTUserTaskParticipantInfo(tUserTask, propertiesMap);
		// Reuses an existing extensionElements child if there is one and adds one otherwise. The
		// cursor opened here is kept until the end, where it inserts the extendUserTask element.
		TExtensionElements tExtensionElements = tUserTask.getExtensionElements();
		if(tExtensionElements==null){
			tExtensionElements = tUserTask.addNewExtensionElements();
		}
		XmlCursor extensionElementsCursor = tExtensionElements.newCursor(); 
		
		
		TExtendUserTask tExtendUserTask;
		// The extension object comes from its own document factory, so it is not yet part of the
		// task element. Its contents reach the task only through schemaXML.set at the end of this
		// method.
		tExtendUserTask = ExtendUserTaskDocument.Factory.newInstance().addNewExtendUserTask();
		tExtendUserTask.setOpinionOption(propertiesMap.getIntValue("opinionOption"));
		tExtendUserTask.setCommentPosition(propertiesMap.getIntValue("commentPosition"));
		// Boolean flags are read under two keys. The "is"-prefixed key is looked up, and the bare
		// key's value (false when missing) is passed as its default, so JSON written with either
		// spelling can supply the flag.
		tExtendUserTask.setIsBatchComplete(UtilJson.optBoolean(propertiesMap, "isBatchComplete", propertiesMap.getBooleanValue("batchComplete")));
		tExtendUserTask.setRendering(UtilJson.optString(propertiesMap, "rendering"));
		tExtendUserTask.setIsCCTask(UtilJson.optBoolean(propertiesMap, "isCCTask", propertiesMap.getBooleanValue("CCTask")));
		// The three button labels get fixed built-in label texts as defaults. setOfJson passes no
		// such defaults, so the two paths can give different labels for the same missing key.
		tExtendUserTask.setCcTaskButtonLabel(UtilJson.optString(propertiesMap, "ccTaskButtonLabel","传阅"));
		tExtendUserTask.setIsClaimTask(UtilJson.optBoolean(propertiesMap, "isClaimTask", propertiesMap.getBooleanValue("claimTask")));
		tExtendUserTask.setCompleteButtonLabel(UtilJson.optString(propertiesMap, "completeButtonLabel","办理"));
		tExtendUserTask.setIsDelegateTask(UtilJson.optBoolean(propertiesMap, "isDelegateTask", propertiesMap.getBooleanValue("delegateTask")));
		tExtendUserTask.setDelegateTaskButtonLabel(UtilJson.optString(propertiesMap, "delegateTaskButtonLabel","委托办理"));
		tExtendUserTask.setDynamicBehaviorType(UtilJson.optString(propertiesMap, "dynamicBehaviorType"));
		tExtendUserTask.setIsDynamicJump(UtilJson.optBoolean(propertiesMap, "isDynamicJump", propertiesMap.getBooleanValue("dynamicJump")));
		tExtendUserTask.setIsDynamicTask(UtilJson.optBoolean(propertiesMap, "isDynamicTask", propertiesMap.getBooleanValue("dynamicTask")));
		tExtendUserTask.setEmailNotifyTemplate(UtilJson.optString(propertiesMap, "emailNotifyTemplate"));
		tExtendUserTask.setEmailNotifyType(propertiesMap.getIntValue("emailNotifyType"));
		tExtendUserTask.setIsCommentsLib(UtilJson.optBoolean(propertiesMap, "isCommentsLib", propertiesMap.getBooleanValue("commentsLib")));
		tExtendUserTask.setCommentsLibFilter(UtilJson.optString(propertiesMap, "commentsLibFilter"));
		tExtendUserTask.setCommentsCycleCoverRule(UtilJson.optString(propertiesMap, "commentsCycleCoverRule"));
		tExtendUserTask.setCommentsStyle(UtilJson.optString(propertiesMap, "commentsStyle"));
		tExtendUserTask.setOperatingAuthorization(UtilJson.optString(propertiesMap, "operatingAuthorization"));
		tExtendUserTask.setAddressConfig(UtilJson.optString(propertiesMap, "addressConfig"));
		tExtendUserTask.setFormToKMSOption(UtilJson.optString(propertiesMap, "formToKMSOption"));
		tExtendUserTask.setIsHiddenFormToolbar(UtilJson.optBoolean(propertiesMap, "isHiddenFormToolbar", propertiesMap.getBooleanValue("hiddenFormToolbar")));
		tExtendUserTask.setIsIgnoreTask(UtilJson.optBoolean(propertiesMap, "isIgnoreTask", propertiesMap.getBooleanValue("ignoreTask")));
		// "no" may have been put into the JSON by bpmnIOModelToXML from the task's own number.
		// getIntValue returns 0 when the key is absent.
		tExtendUserTask.setNo(propertiesMap.getIntValue("no"));
		tExtendUserTask.setIsPrintForm(UtilJson.optBoolean(propertiesMap, "isPrintForm", propertiesMap.getBooleanValue("printForm")));
		tExtendUserTask.setPrintFormMaxTimes(propertiesMap.getIntValue("printFormMaxTimes"));
		tExtendUserTask.setPrintConfig(UtilJson.optString(propertiesMap, "printConfig"));
		tExtendUserTask.setIsSupplyComment(UtilJson.optBoolean(propertiesMap, "isSupplyComment", propertiesMap.getBooleanValue("supplyComment")));
		tExtendUserTask.setRouteTxt(routeTxt);
		tExtendUserTask.setIsShareOpinion(UtilJson.optBoolean(propertiesMap, "isShareOpinion", propertiesMap.getBooleanValue("shareOpinion")));
		tExtendUserTask.setIsShortMessageNotify(UtilJson.optBoolean(propertiesMap, "isShortMessageNotify", propertiesMap.getBooleanValue("shortMessageNotify")));
		tExtendUserTask.setIsSupplyUnusualTransfer(UtilJson.optBoolean(propertiesMap, "isSupplyUnusualTransfer", propertiesMap.getBooleanValue("supplyUnusualTransfer")));
		// Integer settings use getIntValue, so a missing key becomes 0 instead of raising an
		// error.
		tExtendUserTask.setTimeDuration(propertiesMap.getIntValue("timeDuration"));
		tExtendUserTask.setTimeDurationText(UtilJson.optString(propertiesMap, "timeDurationText"));
		tExtendUserTask.setIsTraceOpinion(UtilJson.optBoolean(propertiesMap, "isTraceOpinion", propertiesMap.getBooleanValue("traceOpinion")));
		tExtendUserTask.setTransferRestriction(UtilJson.optString(propertiesMap, "transferRestriction"));
		tExtendUserTask.setTransferRestrictionType(propertiesMap.getIntValue("transferRestrictionType"));
		tExtendUserTask.setDwAppSchemaPolicy(UtilJson.optString(propertiesMap, "dwAppSchemaPolicy"));
		tExtendUserTask.setWariningTimeDuration(propertiesMap.getIntValue("wariningTimeDuration"));
		tExtendUserTask.setDynamicJumpNums(UtilJson.optString(propertiesMap, "dynamicJumpNums"));
		tExtendUserTask.setWariningTimeDurationText(UtilJson.optString(propertiesMap, "wariningTimeDurationText"));
		tExtendUserTask.setExtendProperty(UtilJson.optString(propertiesMap, "extendProperty"));
		tExtendUserTask.setCustomUniqueId(UtilJson.optString(propertiesMap, "customUniqueId"));
		
		tExtendUserTask.setNotifyMessageTpl(UtilJson.optString(propertiesMap, "notifyMessageTpl"));
		
		tExtendUserTask.setNotifyConfig(UtilJson.optString(propertiesMap, "notifyConfig"));
		tExtendUserTask.setIOBD(UtilJson.optString(propertiesMap, "IOBD"));
		tExtendUserTask.setIOR(UtilJson.optString(propertiesMap, "IOR"));
		tExtendUserTask.setIOS(UtilJson.optString(propertiesMap, "IOS"));
		tExtendUserTask.setIOC(UtilJson.optString(propertiesMap, "IOC"));
		tExtendUserTask.setAddUser(propertiesMap.getBooleanValue("addUser"));
		tExtendUserTask.setRemoveUser(propertiesMap.getBooleanValue("removeUser"));
		
		// Gateway types are converted with the schema enum's forString. The read side turns them
		// back with toString, so the JSON strings must match the schema enumeration values.
		tExtendUserTask.setIncomingGatewayType(TGatewayType.Enum.forString(UtilJson.optString(propertiesMap, "incomingGatewayType")));
		tExtendUserTask.setBranchGatewayType(TGatewayType.Enum.forString(UtilJson.optString(propertiesMap, "branchGatewayType")));
		try {
			int tListenerCount = 0;
			// Each executionListeners entry becomes one TListener with clazz and event, in JSON
			// order. An absent or empty array leaves the extension without listener children.
			JSONArray eventListenerJA=propertiesMap.getJSONArray("executionListeners");
			
			JSONObject elObj = null;
			if(eventListenerJA!=null&&eventListenerJA.size()>0){
				tListenerCount = eventListenerJA.size();
				TListener[] tListeners = new TListener[tListenerCount];
				for (int i = 0; i < tListenerCount; i++) {
					elObj=eventListenerJA.getJSONObject(i);
					TListener t = TListener.Factory.newInstance();
					t.setClazz(UtilJson.optString(elObj, "clazz"));
					t.setEvent(UtilJson.optString(elObj, "event"));
					tListeners[i]=t;
				}
				tExtendUserTask.setListenerArray(tListeners);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		try{
			JSONArray ja=propertiesMap.getJSONArray("formImpExps");
			int formImpExpCount = 0;
			if(ja!=null&&ja.size()>0){
				formImpExpCount=ja.size();
				TFormImpExp[] tFormImpExps = new TFormImpExp[formImpExpCount];
				JSONObject formImpExpJson=null;
				for (int i = 0; i < ja.size(); i++) {
					TFormImpExp tFormImpExp = TFormImpExp.Factory.newInstance();
					Object item=ja.get(i);
					formImpExpJson=(JSONObject)item;
					// An empty id is replaced by a newly generated object id, so every written
					// exchange entry carries an id. The JSON reader and the XML reader apply the
					// same replacement again.
					tFormImpExp.setId(formImpExpJson.getString("id").equals("")?UUIDGener.getObjectId():formImpExpJson.getString("id"));
					tFormImpExp.setExchangeType(formImpExpJson.getString("exchangeType"));
					tFormImpExp.setActionType(formImpExpJson.getString("actionType"));
					tFormImpExp.setSourceId(formImpExpJson.getString("sourceId"));
					
					tFormImpExps[i]=tFormImpExp;
				}
				tExtendUserTask.setFormImpExpArray(tFormImpExps);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
		
		try {
			int buttonsJACount = 0;
			JSONArray buttonsJA = propertiesMap.getJSONArray("buttons");
			// Unlike listeners, an empty buttons array still calls setButtonArray, with a
			// zero-length array. orderIndex is stored per button, but the array keeps the JSON
			// order.
			if(buttonsJA!=null){
				buttonsJACount=buttonsJA.size();
				TButton[] tbuttons=new TButton[buttonsJACount]; 
				for (int i = 0; i < buttonsJA.size(); i++) {
					TButton tButton = TButton.Factory.newInstance();
					JSONObject button = (JSONObject)buttonsJA.get(i);
					
					tButton.setId(UtilJson.optString(button, "id"));
					tButton.setLabel(UtilJson.optString(button, "label"));
					tButton.setClazz(UtilJson.optString(button, "clazz"));
					tButton.setBeforeScript(UtilJson.optString(button, "beforeScript"));
					tButton.setIsSaveForm(UtilJson.optBoolean(button, "isSaveForm", button.getBooleanValue("saveForm")));
					tButton.setTarget(UtilJson.optString(button, "target"));
					tButton.setReturnType(UtilJson.optString(button, "returnType"));
					tButton.setAfterScript(UtilJson.optString(button, "afterScript"));
					tButton.setFeatures(UtilJson.optString(button, "features"));
					tButton.setOrderIndex(button.getIntValue("orderIndex"));
					
					tbuttons[i]=tButton;
				}
				tExtendUserTask.setButtonArray(tbuttons);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			JSONArray formSetsJA = null;
			int formSetCount = 0;
			formSetsJA = propertiesMap.getJSONArray("formSets");
			if(formSetsJA!=null){
				formSetCount=formSetsJA.size();
				TFormSet[] tformSets=new TFormSet[formSetCount]; 
				JSONObject formSet=null;
				// Each form set carries a nested boPropertys array that becomes its TBoProperty
				// children. The JSON key boDefId is stored as the XML boId attribute, and the
				// reader maps it back into boDefId.
				for (int i = 0; i < formSetCount; i++) {
					formSet=(JSONObject)formSetsJA.get(i);
					TFormSet tformSet = TFormSet.Factory.newInstance();
					tformSet.setId(UtilJson.optString(formSet, "id"));
					tformSet.setFormId(UtilJson.optString(formSet, "formId"));
					tformSet.setCopyConfig(UtilJson.optString(formSet, "copyConfig"));
					tformSet.setOrderIndex(formSet.getIntValue("orderIndex"));
					tformSet.setHistoryConfig(UtilJson.optString(formSet, "historyConfig"));
					
					JSONArray boPropertys=(JSONArray)formSet.get("boPropertys");
					TBoProperty[] boProperties = new TBoProperty[boPropertys.size()];
					
					for(int j=0;j<boPropertys.size();j++){
						JSONObject boProperty = (JSONObject)boPropertys.get(j);
						
						TBoProperty tboProperty = TBoProperty.Factory.newInstance();
						tboProperty.setId(UtilJson.optString(boProperty, "id"));
						tboProperty.setBoId(UtilJson.optString(boProperty, "boDefId"));
						tboProperty.setFieldName(UtilJson.optString(boProperty, "fieldName"));
						tboProperty.setIsDisplay(UtilJson.optBoolean(boProperty, "isDisplay", boProperty.getBooleanValue("display")));
						tboProperty.setIsModify(UtilJson.optBoolean(boProperty, "isModify", boProperty.getBooleanValue("modify")));
						tboProperty.setIsACSetting(UtilJson.optBoolean(boProperty, "isACSetting", boProperty.getBooleanValue("ACSetting")));
						
						boProperties[j]=tboProperty;
					}
					tformSet.setBoPropertyArray(boProperties);
					
					tformSets[i]=tformSet;
				}
				tExtendUserTask.setFormSetArray(tformSets);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		
		try {
			Object obj = null;
			JSONArray auditMenus = null;
			int auditMenusCount = 0;
			// commentModels entries become TComment elements. The key is checked with get, so a
			// missing key skips the section, but the value must then be a JSONArray for the cast.
			obj=propertiesMap.get("commentModels");
			auditMenus=new JSONArray();
			if(obj!=null){
			auditMenus=(JSONArray)propertiesMap.get("commentModels");
			auditMenusCount=auditMenus.size();
			TComment[] tComments = new TComment[auditMenusCount];
			
			JSONObject auditmenus=null;
				for (int i = 0; i < auditMenus.size(); i++) {
					auditmenus=(JSONObject)auditMenus.get(i);
					
					TComment tComment = TComment.Factory.newInstance();
					
					tComment.setActionName(UtilJson.optString(auditmenus, "actionName")); 
					boolean isDefault =  false;
					try{
						// isDefault is read by casting the raw value to Boolean. If that cast or
						// its unboxing throws, for example when the key is missing, the catch
						// reads the key "default" instead.
						isDefault =  (Boolean)auditmenus.get("isDefault");
					}catch(Exception ex){
						isDefault =  (Boolean)auditmenus.get("default");
					}
					tComment.setIsDefault(isDefault);
					tComment.setOrderIndex(auditmenus.getIntValue("orderIndex"));
					tComment.setId(auditmenus.getString("id"));
					tComment.setActionType(UtilJson.optString(auditmenus, "actionType"));
					tComment.setIsBack(UtilJson.optBoolean(auditmenus, "isBack", auditmenus.getBooleanValue("back")));
					tComment.setTargetDefId(UtilJson.optString(auditmenus, "targetDefId"));
					tComment.setRemindType(UtilJson.optString(auditmenus, "remindType"));
					tComment.setRemindClazz(UtilJson.optString(auditmenus, "remindClazz"));
					tComment.setIsValidateForm(UtilJson.optBoolean(auditmenus, "isValidateForm", auditmenus.getBooleanValue("validateForm")));
					tComment.setIsBackToAll(UtilJson.optBoolean(auditmenus, "isBackToAll", auditmenus.getBooleanValue("backToAll")));
					tComment.setCompensateSQL(UtilJson.optString(auditmenus, "compensateSQL"));
					tComment.setDefaultMsg(UtilJson.optString(auditmenus, "defaultMsg"));
					tComments[i]=tComment;
				}
				tExtendUserTask.setCommentArray(tComments);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Monitoring rules are mapped field by field into TExtendTaskMonitoring elements. A
		// present but empty array writes a zero-length array. An absent key leaves the extension
		// without monitoring children.
		Object obj = propertiesMap.get("monitorings");
		if(obj!=null){
			JSONArray monitorings = null;
			int monitoringsCount = 0;
			monitorings=(JSONArray)propertiesMap.get("monitorings");
			if(monitorings!=null){
				monitoringsCount=monitorings.size();
			}
			TExtendTaskMonitoring[] tExtendTaskMonitorings = new TExtendTaskMonitoring[monitoringsCount];
			
			JSONObject monitoring=null;
			for(int i=0;i<monitorings.size();i++){
				monitoring=(JSONObject)monitorings.get(i);
				TExtendTaskMonitoring tExtendTaskMonitoring = TExtendTaskMonitoring.Factory.newInstance();
				
				tExtendTaskMonitoring.setId(UtilJson.optString(monitoring, "id"));
				tExtendTaskMonitoring.setDuration(UtilJson.optString(monitoring, "duration"));
				tExtendTaskMonitoring.setActionType(monitoring.getIntValue("actionType"));
				tExtendTaskMonitoring.setCalcType(monitoring.getIntValue("calcType"));
				tExtendTaskMonitoring.setScore(monitoring.getIntValue("score"));
				tExtendTaskMonitoring.setAdvanceDuration(UtilJson.optString(monitoring, "advanceDuration"));
				tExtendTaskMonitoring.setAdvanceRule(UtilJson.optString(monitoring, "advanceRule"));
				tExtendTaskMonitoring.setAdvanceEventClazz(UtilJson.optString(monitoring, "advanceEventClazz"));
				tExtendTaskMonitoring.setMailTo(UtilJson.optString(monitoring, "mailTo"));
				tExtendTaskMonitoring.setMailTemplate(UtilJson.optString(monitoring, "mailTemplate"));
				tExtendTaskMonitoring.setTiggerCron(UtilJson.optString(monitoring, "tiggerCron"));
				tExtendTaskMonitoring.setTaskNodeId(UtilJson.optString(monitoring, "taskNodeId"));
				tExtendTaskMonitoring.setTaskTarget(UtilJson.optString(monitoring, "taskTarget"));
				tExtendTaskMonitoring.setExcuteSql(UtilJson.optString(monitoring, "excuteSql"));
				
				tExtendTaskMonitorings[i]=tExtendTaskMonitoring;
			}
			tExtendUserTask.setExtendTaskMonitoringArray(tExtendTaskMonitorings);
		}

		// Notify policies are copied as strings, field by field. As with buttons, an empty array
		// still writes a zero-length array, and a missing key writes nothing.
		JSONArray notifyPolicysJA = propertiesMap.getJSONArray("notifyPolicys");
		JSONObject notifyPolicy = null;
		int notifyPolicysCount = 0;
		if (notifyPolicysJA != null) {
			notifyPolicysCount = notifyPolicysJA.size();
			TNotifyPolicy[] tNotifyPolicys = new TNotifyPolicy[notifyPolicysCount];
			for (int i = 0; i < notifyPolicysJA.size(); i++) {
				notifyPolicy = (JSONObject) notifyPolicysJA.get(i);
				TNotifyPolicy tNotifyPolicy = TNotifyPolicy.Factory.newInstance();

				tNotifyPolicy.setId(UtilJson.optString(notifyPolicy, "id"));
				tNotifyPolicy.setRange(UtilJson.optString(notifyPolicy, "range"));
				tNotifyPolicy.setRangeType(UtilJson.optString(notifyPolicy, "rangeType"));
				tNotifyPolicy.setAuditMenuName(UtilJson.optString(notifyPolicy, "auditMenuName"));
				tNotifyPolicy.setNotifyType(UtilJson.optString(notifyPolicy, "notifyType"));
				tNotifyPolicy.setMailTemplate(UtilJson.optString(notifyPolicy, "mailTemplate"));
				tNotifyPolicy.setMsgTemplate(UtilJson.optString(notifyPolicy, "msgTemplate"));
				tNotifyPolicy.setNotifyTitle(UtilJson.optString(notifyPolicy, "notifyTitle"));
				tNotifyPolicy.setClassName(UtilJson.optString(notifyPolicy, "className"));
				tNotifyPolicy.getNotifyType();

				tNotifyPolicys[i] = tNotifyPolicy;
			}
			tExtendUserTask.setNotifyPolicyArray(tNotifyPolicys);
		}
		// The cursor starts on the start token of extensionElements. toNextToken moves inside it.
		// beginElement inserts an empty extendUserTask element in the extension namespace and
		// leaves the cursor inside that element. toPrevToken steps back onto the element's start,
		// so getObject returns the new element. The cursor is disposed once that object is in
		// hand. set then copies the detached tExtendUserTask contents into the element.
		extensionElementsCursor.toNextToken();
		extensionElementsCursor.beginElement("extendUserTask", "http://www.evvalio.com.cn/bpmn");
		extensionElementsCursor.toPrevToken();
		XmlObject schemaXML = extensionElementsCursor.getObject();
		extensionElementsCursor.dispose();
		schemaXML.set(tExtendUserTask); 
		
	}


	/**
	 * Writes up to two resource roles: a humanPerformer when the humanPerformer object exists, and
	 * a potentialOwner when potentialOwnerModel exists. For the human performer, the expression
	 * text is the formalExpression of resourceAssignmentExpressionModel. For the potential owner,
	 * the expression text is the owner's name, which is why the reader takes the potential owner
	 * name from the expression text.
	 */
	private void setTUserTaskParticipantInfo(TUserTask tUserTask, JSONObject propertiesMap) {
				JSONObject humanPerformer=propertiesMap.getJSONObject("humanPerformer");
				JSONObject resourceAssignmentExpression =null;
				
				String humanPerformerId="",
						humanPerformerName="",
						formalExpression="";
				// formalExpression starts as an empty string and changes only when
				// resourceAssignmentExpressionModel exists. Without that object, an empty
				// expression is written.
				if(humanPerformer!=null){
					
					
					humanPerformerId=UtilJson.optString(humanPerformer, "id");
					
					
					humanPerformerName=UtilJson.optString(humanPerformer, "name");
					resourceAssignmentExpression=humanPerformer.getJSONObject("resourceAssignmentExpressionModel");
					
					if(resourceAssignmentExpression!=null){	
						formalExpression=UtilJson.optString(resourceAssignmentExpression, "formalExpression");
					}
				
					// addNewResourceRole creates a generic resourceRole, and substitute turns it
					// into a humanPerformer element of type THumanPerformer. The reader tells the
					// roles apart with instanceof.
					THumanPerformer tHumanPerformer=(THumanPerformer)tUserTask.addNewResourceRole().substitute(HumanPerformerDocument.type.getDocumentElementName(),THumanPerformer.type);
					tHumanPerformer.setId(humanPerformerId);
					
					tHumanPerformer.setName(humanPerformerName);
					TResourceAssignmentExpression tResourceAssignmentExpression = tHumanPerformer.addNewResourceAssignmentExpression();
					TExpression tExpression = tResourceAssignmentExpression.addNewExpression();
					TFormalExpression tformalExpression = (TFormalExpression)(tExpression).substitute(FormalExpressionDocument.type.getDocumentElementName(),TFormalExpression.type);
					// The expression text is inserted through a cursor. toNextToken moves inside
					// the formalExpression element, insertChars adds the text, and toPrevToken
					// steps back onto it. The CDATA bookmark then marks the text, so a save that
					// honours CDATA bookmarks writes it as a CDATA section.
					XmlCursor ttformalExpressionCursor = tformalExpression.newCursor(); 
					ttformalExpressionCursor.toNextToken(); 
					ttformalExpressionCursor.insertChars(formalExpression); 
					ttformalExpressionCursor.toPrevToken(); 
					ttformalExpressionCursor.setBookmark(org.apache.xmlbeans.CDataBookmark.CDATA_BOOKMARK);
					ttformalExpressionCursor.dispose();
				}		
				
				
				JSONObject potentialOwner=propertiesMap.getJSONObject("potentialOwnerModel");
				
				String potentialOwnerId="",
							potentialOwnerName="";
				
				if(potentialOwner!=null){
					potentialOwnerId=UtilJson.optString(potentialOwner, "id");
					potentialOwnerName=UtilJson.optString(potentialOwner, "name");
					// Unlike the human performer, no name attribute is set here; the owner's name
					// itself becomes the expression text a few lines below.
					TPotentialOwner tPotentialOwner=(TPotentialOwner)tUserTask.addNewResourceRole().substitute(PotentialOwnerDocument.type.getDocumentElementName(),TPotentialOwner.type);
					tPotentialOwner.setId(potentialOwnerId);
					
					TResourceAssignmentExpression tPotentialOwnerResourceAssignmentExpression = tPotentialOwner.addNewResourceAssignmentExpression();
					TExpression ttExpression = tPotentialOwnerResourceAssignmentExpression.addNewExpression();
					TFormalExpression ttformalExpression = (TFormalExpression)(ttExpression).substitute(FormalExpressionDocument.type.getDocumentElementName(),TFormalExpression.type);
					XmlCursor tformalExpressionCursor = ttformalExpression.newCursor(); 
					tformalExpressionCursor.toNextToken(); 
					tformalExpressionCursor.insertChars(potentialOwnerName); 
					tformalExpressionCursor.toPrevToken(); 
					tformalExpressionCursor.setBookmark(org.apache.xmlbeans.CDataBookmark.CDATA_BOOKMARK);
					tformalExpressionCursor.dispose();
					
				}
				
	}

	/**
	 * Builds the fallback route configuration: history routing on, route type set to the
	 * DynamicUsers class name, multi-select on with the checkbox disabled, and include-self on.
	 * Ignore options are empty, with the ignore option value "auto". Each call creates a new
	 * object and returns it as a string, which callers store as routeTxt or parse again.
	 */
	private String getDefaultRouteTxt(){
		JSONObject routTextObj = new JSONObject();
			routTextObj.put("isHistoryRoute", true);
			routTextObj.put("routeType", DynamicUsers.class.getName());
			routTextObj.put("multiSelect", true);
			routTextObj.put("multiSelectDisabledCheckBox", true);
			routTextObj.put(UserTaskPropertiesActorUtil.KEY_INCLUDESELF, true);
			routTextObj.put(UserTaskPropertiesActorUtil.KEY_IGNOREOPTIONS,"");
			routTextObj.put(UserTaskPropertiesActorUtil.KEY_IGNOREOPTIONVAL,"auto");
			return routTextObj.toString();
	}
	/**
	 * Maps the integer "sequential" onto BPMN multi-instance loop characteristics. -1 removes any
	 * existing loop characteristics. 0 writes a sequential multi-instance. 1 writes a parallel one
	 * whose completion condition holds completionCondition. Any other value writes a parallel one
	 * with an empty completion condition. A missing key reads as 0, so a task without the key
	 * becomes a sequential multi-instance.
	 */
	private void setTUserTaskMultiInstanceLoopCharacteristicsInfo(TUserTask tUserTask, JSONObject propertiesMap) {
		TMultiInstanceLoopCharacteristics tMultiInstanceLoopCharacteristics=null;
		int sequential=propertiesMap.getIntValue("sequential");
		boolean isSequential=false;
		if(sequential==0){
			isSequential=true;
		}
		
		if(sequential==-1){
			if(tUserTask.getLoopCharacteristics()!=null){
				tUserTask.unsetLoopCharacteristics();
			}
		}else{
			if(tUserTask.getLoopCharacteristics()==null){
				// With no loop characteristics yet, a generic child is added and substituted into
				// multiInstanceLoopCharacteristics. Otherwise the existing child is cast to that
				// type and updated in place.
				tMultiInstanceLoopCharacteristics=(TMultiInstanceLoopCharacteristics) tUserTask.addNewLoopCharacteristics().substitute(MultiInstanceLoopCharacteristicsDocument.type.getDocumentElementName(),TMultiInstanceLoopCharacteristics.type);	
			}else{
				tMultiInstanceLoopCharacteristics=(TMultiInstanceLoopCharacteristics)(tUserTask.getLoopCharacteristics());
			}
			tMultiInstanceLoopCharacteristics.setIsSequential(isSequential);
			// A completionCondition child is added on every path except -1, but only the parallel
			// code 1 gives it text.
			TExpression tExpression = tMultiInstanceLoopCharacteristics.addNewCompletionCondition();
			if(sequential==1){
				
				XmlCursor tExpressionCursor = tExpression.newCursor(); 
				tExpressionCursor.toNextToken(); 
				// Example: completionCondition 0.5 writes the text "0.5". A missing value has 1.0
				// passed as its default, giving "1.0". The reader also falls back to 1.0 when the
				// stored text does not parse.
				Double ddd =1.0;
				tExpressionCursor.insertChars(String.valueOf(UtilJson.optDouble(propertiesMap, "completionCondition", ddd))); 
				tExpressionCursor.toPrevToken(); 
				tExpressionCursor.setBookmark(org.apache.xmlbeans.CDataBookmark.CDATA_BOOKMARK);
				tExpressionCursor.dispose();
			}
			
			// loopCardinality is written whenever the value is 0 or more. getIntValue returns 0
			// for a missing key, so a task without the key gets the cardinality text "0". Only an
			// explicit negative value removes an existing cardinality element.
			if(propertiesMap.getIntValue("loopCardinality")>-1){
				TExpression loopCardinality = tMultiInstanceLoopCharacteristics.addNewLoopCardinality();
				XmlCursor tLoopCardinalityCursor = loopCardinality.newCursor();
				tLoopCardinalityCursor.toNextToken(); 
				tLoopCardinalityCursor.insertChars(String.valueOf(propertiesMap.getIntValue("loopCardinality")));
				tLoopCardinalityCursor.toPrevToken(); 
				tLoopCardinalityCursor.setBookmark(org.apache.xmlbeans.CDataBookmark.CDATA_BOOKMARK);
				tLoopCardinalityCursor.dispose();
			}else{
				if(tMultiInstanceLoopCharacteristics.getLoopCardinality()!=null){
					tMultiInstanceLoopCharacteristics.unsetLoopCardinality();
				}
			}
			
		}		
	}

	/**
	 * 转换并设置UserTaskModel
	 * <br>
	 * 
	 * @param userTaskModel
	 * @param propertiesMap userTask属性集合json
	 */
	public void setOfJson(UserTaskModel userTaskModel ,JSONObject propertiesMap){
		
		// Fills the engine model straight from designer JSON, with no XML step in between. Unlike
		// setTUserTaskFromJson, it passes no default button labels and keeps sequential,
		// loopCardinality and completionCondition as raw numbers.
		userTaskModel.setId(UtilJson.optString(propertiesMap, "id"));
		userTaskModel.setName(UtilJson.optString(propertiesMap, "name"));
		userTaskModel.setOpinionOption(propertiesMap.getIntValue("opinionOption"));
		userTaskModel.setCommentPosition(propertiesMap.getIntValue("commentPosition"));
		userTaskModel.setBatchComplete(UtilJson.optBoolean(propertiesMap, "isBatchComplete", propertiesMap.getBooleanValue("batchComplete")));
		userTaskModel.setCCTask(UtilJson.optBoolean(propertiesMap, "isCCTask", propertiesMap.getBooleanValue("CCTask")));
		userTaskModel.setCcTaskButtonLabel(UtilJson.optString(propertiesMap, "ccTaskButtonLabel"));
		userTaskModel.setClaimTask(UtilJson.optBoolean(propertiesMap, "isClaimTask", propertiesMap.getBooleanValue("claimTask")));
		userTaskModel.setCompleteButtonLabel(UtilJson.optString(propertiesMap, "completeButtonLabel"));
		userTaskModel.setCompletionCondition(propertiesMap.getDoubleValue("completionCondition"));
		userTaskModel.setDefaultSequenceFlow(UtilJson.optString(propertiesMap, "defaultSequenceFlow"));
		userTaskModel.setDelegateTask(UtilJson.optBoolean(propertiesMap, "isDelegateTask", propertiesMap.getBooleanValue("delegateTask")));
		userTaskModel.setDelegateTaskButtonLabel(UtilJson.optString(propertiesMap, "delegateTaskButtonLabel"));
		userTaskModel.setDynamicBehaviorType(UtilJson.optString(propertiesMap, "dynamicBehaviorType"));
		userTaskModel.setDynamicJump(UtilJson.optBoolean(propertiesMap, "isDynamicJump", propertiesMap.getBooleanValue("dynamicJump")));
		userTaskModel.setDynamicTask(UtilJson.optBoolean(propertiesMap, "isDynamicTask", propertiesMap.getBooleanValue("dynamicTask")));
		userTaskModel.setEmailNotifyTemplate(UtilJson.optString(propertiesMap, "emailNotifyTemplate"));
		userTaskModel.setEmailNotifyType(propertiesMap.getIntValue("emailNotifyType"));
		userTaskModel.setCommentsLib(UtilJson.optBoolean(propertiesMap, "isCommentsLib", propertiesMap.getBooleanValue("commentsLib")));
		userTaskModel.setCommentsLibFilter(UtilJson.optString(propertiesMap, "commentsLibFilter"));
		userTaskModel.setCommentsCycleCoverRule(UtilJson.optString(propertiesMap, "commentsCycleCoverRule"));
		userTaskModel.setCommentsStyle(UtilJson.optString(propertiesMap, "commentsStyle"));
		userTaskModel.setOperatingAuthorization(UtilJson.optString(propertiesMap, "operatingAuthorization"));
		userTaskModel.setAddressConfig(UtilJson.optString(propertiesMap, "addressConfig"));
		userTaskModel.setFormToKMSOption(UtilJson.optString(propertiesMap, "formToKMSOption"));
		userTaskModel.setIgnoreTask(UtilJson.optBoolean(propertiesMap, "isIgnoreTask", propertiesMap.getBooleanValue("ignoreTask")));
		userTaskModel.setIsForCompensation(UtilJson.optBoolean(propertiesMap, "isForCompensation", propertiesMap.getBooleanValue("forCompensation")));
		userTaskModel.setLoopCardinality(propertiesMap.getIntValue("loopCardinality"));
		userTaskModel.setNo(propertiesMap.getIntValue("no"));
		userTaskModel.setPrintForm(UtilJson.optBoolean(propertiesMap, "isPrintForm", propertiesMap.getBooleanValue("printForm")));
		userTaskModel.setPrintFormMaxTimes(propertiesMap.getIntValue("printFormMaxTimes"));
		userTaskModel.setPrintConfig(UtilJson.optString(propertiesMap, "printConfig"));
		// routeTxt is parsed again from its string form, so the model gets its own JSONObject
		// rather than the instance held in propertiesMap. A missing routeTxt becomes an empty
		// object.
		JSONObject js =  propertiesMap.getJSONObject("routeTxt")==null?new JSONObject():JSON.parseObject(propertiesMap.getJSONObject("routeTxt").toString());
		
		userTaskModel.setRouteTxt(js);
		
		setUserTaskModelParticipantInfo(userTaskModel, propertiesMap);
		
		// The raw sequential code is stored unchanged: -1 none, 0 sequential, 1 parallel, with 0
		// for a missing key.
		userTaskModel.setSequential(propertiesMap.getIntValue("sequential"));
		
		
		userTaskModel.setAddUser(propertiesMap.getBooleanValue("addUser"));
		userTaskModel.setRemoveUser(propertiesMap.getBooleanValue("removeUser"));
		
		userTaskModel.setShareOpinion(UtilJson.optBoolean(propertiesMap, "isShareOpinion", propertiesMap.getBooleanValue("shareOpinion")));
		userTaskModel.setShortMessageNotify(UtilJson.optBoolean(propertiesMap, "isShortMessageNotify", propertiesMap.getBooleanValue("shortMessageNotify")));
		userTaskModel.setSupplyComment(UtilJson.optBoolean(propertiesMap, "isSupplyComment", propertiesMap.getBooleanValue("supplyComment")));
		userTaskModel.setSupplyUnusualTransfer(UtilJson.optBoolean(propertiesMap, "isSupplyUnusualTransfer", propertiesMap.getBooleanValue("supplyUnusualTransfer")));
		userTaskModel.setTimeDuration(propertiesMap.getIntValue("timeDuration"));
		userTaskModel.setTimeDurationText(UtilJson.optString(propertiesMap, "timeDurationText"));
		userTaskModel.setTraceOpinion(UtilJson.optBoolean(propertiesMap, "isTraceOpinion", propertiesMap.getBooleanValue("traceOpinion")));
		userTaskModel.setTransferRestriction(UtilJson.optString(propertiesMap, "transferRestriction"));
		userTaskModel.setTransferRestrictionType(propertiesMap.getIntValue("transferRestrictionType"));
		userTaskModel.setDwAppSchemaPolicy(UtilJson.optString(propertiesMap, "dwAppSchemaPolicy"));
		userTaskModel.setWariningTimeDuration(propertiesMap.getIntValue("wariningTimeDuration"));
		userTaskModel.setDynamicJumpNums(UtilJson.optString(propertiesMap, "dynamicJumpNums"));
		userTaskModel.setWariningTimeDurationText(UtilJson.optString(propertiesMap, "wariningTimeDurationText"));
		userTaskModel.setExtendProperty(UtilJson.optString(propertiesMap, "extendProperty"));
		userTaskModel.setCustomUniqueId(UtilJson.optString(propertiesMap, "customUniqueId"));
		
		
		userTaskModel.setNotifyMessageTpl(UtilJson.optString(propertiesMap, "notifyMessageTpl"));
		
		userTaskModel.setNotifyConfig(UtilJson.optString(propertiesMap, "notifyConfig"));
		
		userTaskModel.setIOBD(UtilJson.optString(propertiesMap,"IOBD"));
		userTaskModel.setIOR(UtilJson.optString(propertiesMap,"IOR"));
		userTaskModel.setIOS(UtilJson.optString(propertiesMap,"IOS"));
		userTaskModel.setIOC(UtilJson.optString(propertiesMap,"IOC"));
		
		userTaskModel.setIncomingGatewayType(UtilJson.optString(propertiesMap, "incomingGatewayType"));
		userTaskModel.setBranchGatewayType(UtilJson.optString(propertiesMap, "branchGatewayType"));
		
		
		// Listeners are registered in the model by event name through addExecutionListener, in
		// array order. A missing array gives size 0 and registers nothing.
		try {
			JSONArray eventListenerJA=propertiesMap.getJSONArray("executionListeners");
			int size = eventListenerJA!=null?eventListenerJA.size():0;
			
			JSONObject elObj = null;
			
			for (int i = 0; i < size; i++) {
				elObj=eventListenerJA.getJSONObject(i);
				ListenerModel lm = new ListenerModel();
				lm.setClazz(elObj.getString("clazz"));
				lm.setEvent(elObj.getString("event"));
				userTaskModel.addExecutionListener(elObj.getString("event"), lm);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		

		
		// An empty formImpExps id gets a generated object id here too. A missing key still sets an
		// empty list on the model, replacing any earlier list.
		try {
			JSONArray ja=propertiesMap.getJSONArray("formImpExps");
			List<FormImpExpModel> formImpExps = new ArrayList<FormImpExpModel>();
			if(ja!=null){
				JSONObject formImpExpJson = null;
				for (Object item : ja) {
					 formImpExpJson = (JSONObject)item;
					 FormImpExpModel fiem = new FormImpExpModel();
					 
					 fiem.setId(formImpExpJson.getString("id").equals("")?(UUIDGener.getObjectId()+""):formImpExpJson.getString("id"));
					 fiem.setExchangeType(formImpExpJson.getString("exchangeType"));
					 fiem.setActionType(formImpExpJson.getString("actionType"));
					 fiem.setSourceId(formImpExpJson.getString("sourceId"));
					 
					 formImpExps.add(fiem);
				}
			}
			userTaskModel.setFormImpExps(formImpExps);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			// Buttons are bound with fastjson's toJavaObject. The save-form flag is then set
			// explicitly from "isSaveForm", falling back to "saveForm" when the cast or unboxing
			// of the first value throws. This way both key spellings reach the model.
			List<ButtonModel> buttons = new ArrayList<ButtonModel>();
			JSONArray buttonsJA = propertiesMap.getJSONArray("buttons");
			if(buttonsJA!=null){
				for (int i = 0; i < buttonsJA.size(); i++) {
					JSONObject object = (JSONObject)buttonsJA.get(i);
					ButtonModel button = JSONObject.toJavaObject(object, ButtonModel.class);
					
					boolean isSaveForm =  false;
					try{
						isSaveForm = (Boolean)object.get("isSaveForm");
					}catch(Exception ex){
						isSaveForm = (Boolean)object.get("saveForm");
					}
					button.setSaveForm(isSaveForm);
					
					buttons.add(button);
				}
			}
			userTaskModel.setButtons(buttons);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Form sets are bound as a whole with toJavaList. The model's form sets change only when
		// the key is present; otherwise earlier values stay.
		try {
			JSONArray formSetsJA = propertiesMap.getJSONArray("formSets");
			
			Map<String, Class> attrClassMap = new HashMap<String, Class>();
			attrClassMap.put("boPropertys", BOPropertyModel.class);
			if(formSetsJA!=null){
				List<FormSetModel> formSets = formSetsJA.toJavaList(FormSetModel.class);
				userTaskModel.setFormSets(formSets);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Uses the same isDefault/default fallback as the XML writer. orderIndex is cast to
		// Integer, so the JSON must hold an integer there. The comment list is replaced even when
		// commentModels is absent, and then it becomes an empty list.
		try {
			Object obj = null;
			JSONArray comments = null;
			obj = propertiesMap.getJSONArray("commentModels");
			comments = new JSONArray();
			List<CommentModel> commentModels = new ArrayList<CommentModel>();
			if(obj!=null){
				comments =  propertiesMap.getJSONArray("commentModels");
					for (int i = 0; i < comments.size(); i++) {
						JSONObject auditmenus = comments.getJSONObject(i);
						
						CommentModel model = new CommentModel();
						model.setActionName((String)auditmenus.get("actionName"));
						boolean isDefault = false;
						try{
							isDefault = (Boolean)auditmenus.get("isDefault");
						}catch(Exception ex){
							isDefault = (Boolean)auditmenus.get("default");
						}
						model.setId(UtilJson.optString(auditmenus, "id"));
						model.setDefault(isDefault);
						model.setOrderIndex((Integer)auditmenus.get("orderIndex"));
						model.setActionType(UtilJson.optString(auditmenus, "actionType"));
						model.setTargetDefId(UtilJson.optString(auditmenus, "targetDefId"));
						model.setValidateForm(UtilJson.optBoolean(auditmenus, "isValidateForm", auditmenus.getBooleanValue("validateForm")));
						model.setRemindType(UtilJson.optString(auditmenus, "remindType"));
						model.setRemindClazz(UtilJson.optString(auditmenus, "remindClazz"));
						model.setCompensateSQL(UtilJson.optString(auditmenus, "compensateSQL"));
						model.setDefaultMsg(UtilJson.optString(auditmenus, "defaultMsg"));
						commentModels.add(model);
					}
				}
				userTaskModel.setCommentModels(commentModels);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Monitorings become an empty list when the key is missing. Notify policies below are set
		// only when present, so a list already on the model survives a missing key.
		Object obj = propertiesMap.get("monitorings");
		List<MonitoringModel> monitoringsList = new ArrayList<MonitoringModel>();
		if(obj!=null){
			JSONArray monitorings = null;
			monitorings=(JSONArray)propertiesMap.get("monitorings");
			 monitoringsList = monitorings.toJavaList(MonitoringModel.class);
		}
		userTaskModel.setMonitorings(monitoringsList);
		
		JSONArray notifyPolicysJA = propertiesMap.getJSONArray("notifyPolicys");
		List<NotifyPolicyModel> notifyPolicys = null;
		if(notifyPolicysJA!=null ){
			notifyPolicys = notifyPolicysJA.toJavaList(NotifyPolicyModel.class);
			userTaskModel.setNotifyPolicys(notifyPolicys);
		}
	}

	/**
	 * Missing humanPerformer, resourceAssignmentExpressionModel or potentialOwnerModel objects are
	 * replaced with empty JSON, so the lookups below need no null checks. Ids go onto the nested
	 * models only when non-empty, while the flat id and name fields on the task model are set
	 * every time. performerOwner receives the formal expression, the same value the XML reader
	 * stores there.
	 */
	private void setUserTaskModelParticipantInfo(UserTaskModel userTaskModel,JSONObject propertiesMap) {
		JSONObject humanPerformer=propertiesMap.getJSONObject("humanPerformer");
		if(humanPerformer==null){
			humanPerformer=new JSONObject();
		}
		
		JSONObject resourceAssignmentExpression =humanPerformer.getJSONObject("resourceAssignmentExpressionModel");
		if(resourceAssignmentExpression==null){
			resourceAssignmentExpression=new JSONObject();
		}
		
		JSONObject potentialOwner=propertiesMap.getJSONObject("potentialOwnerModel");
		if(potentialOwner==null){
			potentialOwner=new JSONObject();
		}
		
		String  humanPerformerId=UtilJson.optString(humanPerformer, "id"),
				humanPerformerName=UtilJson.optString(humanPerformer, "name"),
				potentialOwnerId=UtilJson.optString(potentialOwner, "id"),
				potentialOwnerName=UtilJson.optString(potentialOwner, "name"),
				formalExpression=UtilJson.optString(resourceAssignmentExpression, "formalExpression");
		
		
		HumanPerformerModel humanPerformerModel=new HumanPerformerModel();
		if(!humanPerformerId.equals("")){
			humanPerformerModel.setId(humanPerformerId);
		}
		ResourceAssignmentExpressionModel resourceAssignmentExpressionModel=new ResourceAssignmentExpressionModel();
		resourceAssignmentExpressionModel.setFormalExpression(formalExpression);
		humanPerformerModel.setName(humanPerformerName);
		humanPerformerModel.setResourceAssignmentExpressionModel(resourceAssignmentExpressionModel);
		
		
		PotentialOwnerModel potentialOwnerModel= new PotentialOwnerModel();
		if(!potentialOwnerId.equals("")){
			potentialOwnerModel.setId(potentialOwnerId);
		}
		potentialOwnerModel.setName(potentialOwnerName);
		
		userTaskModel.setHumanPerformerId(humanPerformerId);
		userTaskModel.setHumanPerformerName(humanPerformerName);
		userTaskModel.setPerformerOwner(formalExpression);
		
		
		userTaskModel.setPotentialOwnerId(potentialOwnerId);
		userTaskModel.setPotentialOwnerName(potentialOwnerName);
		userTaskModel.setHumanPerformer(humanPerformerModel);
		userTaskModel.setPotentialOwnerModel(potentialOwnerModel);
	}

	/**
	 * Reading side. Creates a modeler UserTask with only id and name and adds it to the modeler
	 * process. It then builds or updates the engine model from the XML element. operateType is
	 * passed along so that a "newversion" operation can give button and BO-property ids new
	 * values.
	 */
	@Override
	public void xmlToEngineModel(Definitions definitions,com.evvalio.bpms.bpmn.modeler.model.Process process,ProcessDefinition processDefModel,TDefinitions tDefinitions, TBaseElement tBaseElement,String operateType) {
		TUserTask  tUserTask =  (TUserTask)tBaseElement;	
		UserTask userTask=new UserTask();
		userTask.setId(tUserTask.getId());
		userTask.setName(tUserTask.getName());
		process.getTasks().add(userTask);
		getUserTaskModelFromTUserTaskAndPutProcessDefModel(processDefModel, userTask, tUserTask,operateType);
	}

	/**
	 * Matches only elements whose schema type is exactly TUserTask; the substitute call on write
	 * is what gives user tasks this type.
	 */
	@Override
	public boolean isElementHandler(TBaseElement flowElement) {
		return flowElement.schemaType().equals(TUserTask.type);
	}
	
	/**
	 * Starts from the model already stored under the task id when there is one, so a repeated read
	 * updates it in place and only resets its owning definition. Otherwise a new model is created
	 * for defModel. All work runs only for a non-null tUserTask. The model is put back into
	 * defModel's task map at the end, which is also what registers a newly created model.
	 */
	private void getUserTaskModelFromTUserTaskAndPutProcessDefModel(ProcessDefinition defModel,UserTask userTask,TUserTask tUserTask,String operateType) {
		UserTaskModel userTaskModel = (UserTaskModel)defModel.getTasks().get(userTask.getId());
		if(userTaskModel==null){
			userTaskModel=new UserTaskModel(userTask.getId(),defModel);
		}else{
			userTaskModel.setProcessDefinition(defModel);
		}
		
		if(tUserTask!=null){
			
			String id=tUserTask.getId(),name=tUserTask.getName();
			userTaskModel.setName(name);
			TResourceRole[] tResourceRoles=tUserTask.getResourceRoleArray();
			// Resource roles are told apart by runtime type. Each potentialOwner or humanPerformer
			// found overwrites the task's flat id and name fields, so with several roles of one
			// kind the last one wins.
			if(tResourceRoles.length>0){
				TResourceRole[] trRoles=tUserTask.getResourceRoleArray();
				for(int i=0 ;i<trRoles.length;i++){
					if(tUserTask.getResourceRoleArray(i) instanceof TPotentialOwner){
						TPotentialOwner tpotentialOwner=(TPotentialOwner)tUserTask.getResourceRoleArray(i);
						PotentialOwnerModel potentialOwnerModel=new PotentialOwnerModel();
						potentialOwnerModel.setId(tpotentialOwner.getId());
						TResourceAssignmentExpression ttResourceAssignmentExpression= tpotentialOwner.getResourceAssignmentExpression();
						if (ttResourceAssignmentExpression != null) {
							TFormalExpression ttFormalExpression= (TFormalExpression) ttResourceAssignmentExpression.getExpression();
							XmlCursor tselectionCursor = ttFormalExpression.newCursor();
							// selectPath with "$this" selects the expression element itself, and
							// getTextValue returns its text. On write, that text was the potential
							// owner's name.
							tselectionCursor.selectPath("declare namespace any='http://www.omg.org/spec/BPMN/20100524/MODEL'; $this");
							tselectionCursor.toNextSelection();
							potentialOwnerModel.setName(tselectionCursor.getTextValue());
						}	
						userTaskModel.setPotentialOwnerModel(potentialOwnerModel);
						userTaskModel.setPotentialOwnerId(potentialOwnerModel.getId());
						userTaskModel.setPotentialOwnerName(potentialOwnerModel.getName());
					}else if(tUserTask.getResourceRoleArray(i) instanceof THumanPerformer){
						THumanPerformer  tHumanPerformer = (THumanPerformer)tUserTask.getResourceRoleArray(i);
						HumanPerformerModel humanPerformerModel= new HumanPerformerModel();
						humanPerformerModel.setId(tHumanPerformer.getId());
						humanPerformerModel.setName(tHumanPerformer.getName());
						ResourceAssignmentExpressionModel resourceAssignmentExpressionModel=new ResourceAssignmentExpressionModel();
						TResourceAssignmentExpression tResourceAssignmentExpression=tHumanPerformer.getResourceAssignmentExpression();
						TFormalExpression tFormalExpression = (TFormalExpression)tResourceAssignmentExpression.getExpression();
						XmlCursor selectionCursor = tFormalExpression.newCursor();
						selectionCursor.selectPath("declare namespace any='http://www.omg.org/spec/BPMN/20100524/MODEL'; $this");
						selectionCursor.toNextSelection();
						resourceAssignmentExpressionModel.setFormalExpression(selectionCursor.getTextValue());
						humanPerformerModel.setResourceAssignmentExpressionModel(resourceAssignmentExpressionModel);
						userTaskModel.setHumanPerformer(humanPerformerModel);
						userTaskModel.setHumanPerformerId(humanPerformerModel.getId());
						userTaskModel.setHumanPerformerName(humanPerformerModel.getName());
						// performerOwner takes the expression text, matching what
						// setUserTaskModelParticipantInfo stores on the JSON path.
						userTaskModel.setPerformerOwner(humanPerformerModel.getResourceAssignmentExpressionModel().getFormalExpression());
					}
				}
			}
		
			 TMultiInstanceLoopCharacteristics tMultiInstanceLoopCharacteristics = (TMultiInstanceLoopCharacteristics)tUserTask.getLoopCharacteristics(); 
			 // Decodes loop characteristics back into the sequential code: -1 when absent, 0 for
			 // sequential, 1 for parallel. This inverts the writer's mapping; any other code
			 // written there comes back as 1.
			 int isSequential=-1;
			 if(tMultiInstanceLoopCharacteristics !=null){
				 TExpression tExpression = tMultiInstanceLoopCharacteristics.getCompletionCondition();
				 TExpression tLoopCardinality = tMultiInstanceLoopCharacteristics.getLoopCardinality();
				 if(tMultiInstanceLoopCharacteristics.getIsSequential()){
					 isSequential=0;
				 }else{
					 isSequential=1;
				 }
				 
				 // The completion condition is read only for parallel tasks, and text that does
				 // not parse leaves 1.0. Example: "0.5" gives 0.5, while an empty element gives
				 // 1.0 because Double.valueOf throws on an empty string.
				 if(isSequential==1&&tExpression!=null){
					 XmlCursor tselectionCursor = tExpression.newCursor();
					 tselectionCursor.selectPath("declare namespace any='http://www.omg.org/spec/BPMN/20100524/MODEL'; $this");
					 tselectionCursor.toNextSelection();
					 Double completionCondition = 1.0;
					 try{
						 completionCondition = Double.valueOf(tselectionCursor.getTextValue()); 
					 }catch(NumberFormatException e){}
					 userTaskModel.setCompletionCondition(completionCondition);
				 }
				 // A missing cardinality element and unparsable text both give -1; the text "3"
				 // gives 3. Without any loop characteristics this block is skipped, and
				 // loopCardinality keeps its earlier value.
				 if(tLoopCardinality!=null){
					 
					 XmlCursor tCursor = tLoopCardinality.newCursor();
					 tCursor.selectPath("declare namespace any='http://www.omg.org/spec/BPMN/20100524/MODEL'; $this");
					 tCursor.toNextSelection();
					 int loopCardinality = -1;
					 try{
						 loopCardinality=Integer.parseInt(tCursor.getTextValue());
					 }catch(NumberFormatException e){}
					 userTaskModel.setLoopCardinality(loopCardinality);
				 }else{
					 userTaskModel.setLoopCardinality(-1);
				 }
				 
				 
			 }
				 userTaskModel.setSequential(isSequential);
			 
			 TExtensionElements tExtensionElements=tUserTask.getExtensionElements();
						if(tExtensionElements!=null){
							XmlCursor extensionElementsCursor = tExtensionElements.newCursor();
							// The extendUserTask element is searched as a descendant in the
							// extension namespace. The instanceof check below guards the whole
							// extension block; when it fails, the model keeps only the name, roles
							// and loop data read above.
							extensionElementsCursor.selectPath("declare namespace any='http://www.evvalio.com.cn/bpmn'; $this//any:extendUserTask");
							extensionElementsCursor.toNextSelection();
							XmlObject  schemaXML = extensionElementsCursor.getObject();
							userTaskModel.setId(id);
							userTaskModel.setName(name);
							if (schemaXML instanceof TExtendUserTask) {
								TExtendUserTask  tExtendUserTask  =   (TExtendUserTask)schemaXML;
									String  completeButtonLabel=tExtendUserTask.getCompleteButtonLabel(),
											ccTaskButtonLabel=tExtendUserTask.getCcTaskButtonLabel(),
											delegateTaskButtonLabel=tExtendUserTask.getDelegateTaskButtonLabel();
									userTaskModel.setOpinionOption(tExtendUserTask.getOpinionOption());
									userTaskModel.setCommentPosition(tExtendUserTask.getCommentPosition());
									userTaskModel.setBatchComplete(tExtendUserTask.getIsBatchComplete());
									userTaskModel.setCCTask(tExtendUserTask.getIsCCTask());
									userTaskModel.setCcTaskButtonLabel(ccTaskButtonLabel);
									userTaskModel.setClaimTask(tExtendUserTask.getIsClaimTask());
									userTaskModel.setCompleteButtonLabel(completeButtonLabel);
									// Gateway types are stored as the string form of the schema
									// enum value, the same strings the writer passed to forString.
									userTaskModel.setIncomingGatewayType(tExtendUserTask.getIncomingGatewayType().toString());
									userTaskModel.setBranchGatewayType(tExtendUserTask.getBranchGatewayType().toString());
									
									userTaskModel.setDefaultSequenceFlow(tUserTask.getDefault());
									userTaskModel.setDelegateTask(tExtendUserTask.getIsDelegateTask());
									userTaskModel.setDelegateTaskButtonLabel(delegateTaskButtonLabel);
									userTaskModel.setDynamicBehaviorType(tExtendUserTask.getDynamicBehaviorType());
									userTaskModel.setDynamicJump(tExtendUserTask.getIsDynamicJump());
									userTaskModel.setDynamicTask(tExtendUserTask.getIsDynamicTask());
									userTaskModel.setEmailNotifyTemplate(tExtendUserTask.getEmailNotifyTemplate());
									userTaskModel.setEmailNotifyType(tExtendUserTask.getEmailNotifyType());
									userTaskModel.setCommentsLib(tExtendUserTask.getIsCommentsLib());
									userTaskModel.setCommentsLibFilter(tExtendUserTask.getCommentsLibFilter());
									userTaskModel.setCommentsCycleCoverRule(tExtendUserTask.getCommentsCycleCoverRule());
									userTaskModel.setCommentsStyle(tExtendUserTask.getCommentsStyle());
									userTaskModel.setOperatingAuthorization(tExtendUserTask.getOperatingAuthorization());
									userTaskModel.setAddressConfig(tExtendUserTask.getAddressConfig());
									userTaskModel.setFormToKMSOption(tExtendUserTask.getFormToKMSOption());
									userTaskModel.setIgnoreTask(tExtendUserTask.getIsIgnoreTask());
									userTaskModel.setIsForCompensation(tUserTask.getIsForCompensation());
									
									// The task number is copied onto both the engine model and the
									// modeler UserTask created in xmlToEngineModel, so both carry
									// the same number.
									userTaskModel.setNo(tExtendUserTask.getNo());
									userTask.setNo(tExtendUserTask.getNo());
									
									userTaskModel.setPrintForm(tExtendUserTask.getIsPrintForm());
									userTaskModel.setPrintFormMaxTimes(tExtendUserTask.getPrintFormMaxTimes());
									userTaskModel.setPrintConfig(tExtendUserTask.getPrintConfig());
									// An empty stored route text is parsed as {} instead of the
									// empty string.
									userTaskModel.setRouteTxt(JSON.parseObject("".equals(tExtendUserTask.getRouteTxt())?"{}":tExtendUserTask.getRouteTxt()));
									userTaskModel.setShareOpinion(tExtendUserTask.getIsShareOpinion());
									userTaskModel.setShortMessageNotify(tExtendUserTask.getIsShortMessageNotify());
									userTaskModel.setSupplyComment(tExtendUserTask.getIsSupplyComment());
									userTaskModel.setSupplyUnusualTransfer(tExtendUserTask.getIsSupplyUnusualTransfer());
									userTaskModel.setTimeDuration(tExtendUserTask.getTimeDuration());
									userTaskModel.setTimeDurationText(tExtendUserTask.getTimeDurationText());
									
									userTaskModel.setTraceOpinion(tExtendUserTask.getIsTraceOpinion());
									userTaskModel.setTransferRestriction(tExtendUserTask.getTransferRestriction());
									userTaskModel.setTransferRestrictionType(tExtendUserTask.getTransferRestrictionType());
									userTaskModel.setDwAppSchemaPolicy(tExtendUserTask.getDwAppSchemaPolicy());
									userTaskModel.setWariningTimeDuration(tExtendUserTask.getWariningTimeDuration());
									userTaskModel.setDynamicJumpNums(tExtendUserTask.getDynamicJumpNums());
									userTaskModel.setWariningTimeDurationText(tExtendUserTask.getWariningTimeDurationText());
									userTaskModel.setExtendProperty(tExtendUserTask.getExtendProperty());
									userTaskModel.setCustomUniqueId(tExtendUserTask.getCustomUniqueId());
									
									
									userTaskModel.setNotifyMessageTpl(tExtendUserTask.getNotifyMessageTpl());
									
									userTaskModel.setNotifyConfig(tExtendUserTask.getNotifyConfig());
									userTaskModel.setAddUser(tExtendUserTask.getAddUser());
									userTaskModel.setRemoveUser(tExtendUserTask.getRemoveUser());
									
									userTaskModel.setIOBD(tExtendUserTask.getIOBD());
									userTaskModel.setIOR(tExtendUserTask.getIOR());
									userTaskModel.setIOS(tExtendUserTask.getIOS());
									userTaskModel.setIOC(tExtendUserTask.getIOC());
									
								// Each list section from here runs in its own try block, so a
								// failure in one list leaves that list as it was on the model
								// while the others are still read.
								try {
									TListener[] tListeners = tExtendUserTask.getListenerArray();
									int size = tListeners.length;
									
									for (int i = 0; i < size; i++) {
										TListener ts = tListeners[i];
										ListenerModel lm = new ListenerModel();
										lm.setClazz(ts.getClazz());
										lm.setEvent(ts.getEvent());
										userTaskModel.addExecutionListener(ts.getEvent(), lm);
									}
									
								} catch (Exception e) {
									e.printStackTrace();
								}
								try{
									TFormImpExp[] tFormImpExpts = tExtendUserTask.getFormImpExpArray();
									List<FormImpExpModel> formImpExps = new ArrayList<FormImpExpModel>();
									for (TFormImpExp tFormImpExpt : tFormImpExpts) {
										FormImpExpModel fiem = new FormImpExpModel();
										// As on the JSON paths, an empty stored id is replaced by
										// a newly generated object id.
										fiem.setId(tFormImpExpt.getId().equals("")?(UUIDGener.getObjectId()+""):tFormImpExpt.getId());
										fiem.setExchangeType(tFormImpExpt.getExchangeType());
										fiem.setActionType(tFormImpExpt.getActionType());
										fiem.setSourceId(tFormImpExpt.getSourceId());
										formImpExps.add(fiem);
									}
									userTaskModel.setFormImpExps(formImpExps);
									 
								}catch(Exception e){
									e.printStackTrace();
								}
									
								try {
									TButton[] tButtons = tExtendUserTask.getButtonArray();
									List<ButtonModel> buttons = new ArrayList<ButtonModel>();
									for (TButton tButton : tButtons) {
										ButtonModel buttonModel = new ButtonModel();
										// For an operation whose type starts with "newversion",
										// each button gets a new object id. Every access-control
										// entry listed for the old button id then has its resource
										// id set to the new id and is inserted, which carries
										// those entries over to the new id. Other operations keep
										// the stored button id.
										if(operateType!=null&&operateType.startsWith("newversion")){
											buttonModel.setId(UUIDGener.getObjectId());
											Iterator<AccessControlModel> buttonModels = AccessControlCache.getACList(ExtButtonACCM.resourceType, tButton.getId());
											while(buttonModels.hasNext()){
												AccessControlModel acm = buttonModels.next();
												acm._resourceId = buttonModel.getId();
												AccessControlDaoFactory.creatAccessControl().insert(acm);
											}
										}else{
											buttonModel.setId(tButton.getId());
										}
										buttonModel.setLabel(tButton.getLabel());
										buttonModel.setTarget(tButton.getTarget());
										buttonModel.setAfterScript(tButton.getAfterScript());
										buttonModel.setBeforeScript(tButton.getBeforeScript());
										buttonModel.setClazz(tButton.getClazz());
										buttonModel.setFeatures(tButton.getFeatures());
										buttonModel.setOrderIndex(tButton.getOrderIndex());
										buttonModel.setReturnType(tButton.getReturnType());
										buttonModel.setSaveForm(tButton.getIsSaveForm());
										buttons.add(buttonModel);
									}
									userTaskModel.setButtons(buttons);
								} catch (Exception e) {
									e.printStackTrace();
								}
									
									
								try {
									TFormSet[] tFormSets = tExtendUserTask.getFormSetArray();
									List<FormSetModel> formSets = new ArrayList<FormSetModel>();
									for (TFormSet tFormSet : tFormSets) {
										FormSetModel formSetModel = new FormSetModel();
										formSetModel.setId(tFormSet.getId());
										formSetModel.setFormId(tFormSet.getFormId());
										formSetModel.setCopyConfig(tFormSet.getCopyConfig());
										formSetModel.setHistoryConfig(tFormSet.getHistoryConfig());
										formSetModel.setOrderIndex(tFormSet.getOrderIndex());
										TBoProperty[] tBoProperties = tFormSet.getBoPropertyArray();
										List<BOPropertyModel> boPropertyModels = new ArrayList<BOPropertyModel>();
										for (TBoProperty tBoProperty : tBoProperties) {
											BOPropertyModel boPropertyModel = new BOPropertyModel();
											// BO properties use the same newversion re-keying as
											// buttons, with the form-BO access-control resource
											// type and the property's stored id.
											if(operateType!=null&&operateType.startsWith("newversion")){
												boPropertyModel.setId(UUIDGener.getObjectId());
												Iterator<AccessControlModel> formSetModels = AccessControlCache.getACList(FormBOACCM.resourceType, tBoProperty.getId());
												while(formSetModels.hasNext()){
													AccessControlModel acm = formSetModels.next();
													acm._resourceId = boPropertyModel.getId();
													AccessControlDaoFactory.creatAccessControl().insert(acm);
												}
											}else{
												boPropertyModel.setId(tBoProperty.getId());
											}
											
											boPropertyModel.setBoDefId(tBoProperty.getBoId());
											// ACSetting is set to false on every BO property read
											// from XML, whatever isACSetting value was written.
											boPropertyModel.setACSetting(false);
											boPropertyModel.setDisplay(tBoProperty.getIsDisplay());
											boPropertyModel.setFieldName(tBoProperty.getFieldName());
											boPropertyModel.setModify(tBoProperty.getIsModify());
											boPropertyModels.add(boPropertyModel);
										}
										formSetModel.setBoPropertys(boPropertyModels);
										formSets.add(formSetModel);
									}
									userTaskModel.setFormSets(formSets);
								} catch (Exception e) {
									e.printStackTrace();
								}
									
									
									try {
										// Comments are copied field by field in stored order, and
										// each keeps its own stored isDefault flag.
										TComment[] tAuditMenus = tExtendUserTask.getCommentArray();
										List<CommentModel> commentModels = new ArrayList<CommentModel>();
										for (TComment tComment : tAuditMenus) {
											CommentModel model = new CommentModel();
											model.setActionName(tComment.getActionName());
											boolean isDefault = false;
											isDefault = tComment.getIsDefault();
											model.setId(tComment.getId());
											model.setDefault(isDefault);
											model.setOrderIndex(tComment.getOrderIndex());
											model.setActionType(tComment.getActionType());
											model.setTargetDefId(tComment.getTargetDefId());
											model.setValidateForm(tComment.getIsValidateForm());
											model.setRemindType(tComment.getRemindType());
											model.setRemindClazz(tComment.getRemindClazz());
											model.setCompensateSQL(tComment.getCompensateSQL());
											model.setDefaultMsg(tComment.getDefaultMsg());
											commentModels.add(model);
										}
										userTaskModel.setCommentModels(commentModels);
									} catch (Exception e) {
										e.printStackTrace();
									}
							
									
									// The monitoring and notify-policy lists are read outside any
									// try block. An exception in either propagates to the caller
									// before the model is put into defModel.
									TExtendTaskMonitoring[] tExtendTaskMonitorings = tExtendUserTask.getExtendTaskMonitoringArray();
									List<MonitoringModel> monitoringsList = new ArrayList<MonitoringModel>();
									for (TExtendTaskMonitoring tExtendTaskMonitoring : tExtendTaskMonitorings) {
										MonitoringModel monitoringModel = new MonitoringModel();
										
										monitoringModel.setId(tExtendTaskMonitoring.getId());
										monitoringModel.setActionType(tExtendTaskMonitoring.getActionType());
										monitoringModel.setAdvanceDuration(tExtendTaskMonitoring.getAdvanceDuration());
										monitoringModel.setAdvanceEventClazz(tExtendTaskMonitoring.getAdvanceEventClazz());
										monitoringModel.setAdvanceRule(tExtendTaskMonitoring.getAdvanceRule());
										monitoringModel.setCalcType(tExtendTaskMonitoring.getCalcType());
										monitoringModel.setDuration(tExtendTaskMonitoring.getDuration());
										monitoringModel.setMailTemplate(tExtendTaskMonitoring.getMailTemplate());
										monitoringModel.setMailTo(tExtendTaskMonitoring.getMailTo());
										monitoringModel.setScore(tExtendTaskMonitoring.getScore());
										monitoringModel.setTiggerCron(tExtendTaskMonitoring.getTiggerCron());
										monitoringModel.setTaskNodeId(tExtendTaskMonitoring.getTaskNodeId());
										monitoringModel.setTaskTarget(tExtendTaskMonitoring.getTaskTarget());
										monitoringModel.setExcuteSql(tExtendTaskMonitoring.getExcuteSql());
										
										monitoringsList.add(monitoringModel);
									}
									userTaskModel.setMonitorings(monitoringsList);
									

									List<NotifyPolicyModel> notifyPolicys = new ArrayList<NotifyPolicyModel>();
								
										TNotifyPolicy[] tNotifyPolicys = tExtendUserTask.getNotifyPolicyArray();
										for (TNotifyPolicy tNotifyPolicy : tNotifyPolicys) {
											NotifyPolicyModel notifyPolicyModel = new NotifyPolicyModel();
											notifyPolicyModel.setId(tNotifyPolicy.getId());
											notifyPolicyModel.setAuditMenuName(tNotifyPolicy.getAuditMenuName());
											notifyPolicyModel.setMailTemplate(tNotifyPolicy.getMailTemplate());
											notifyPolicyModel.setMsgTemplate(tNotifyPolicy.getMsgTemplate());
											notifyPolicyModel.setNotifyTitle(tNotifyPolicy.getNotifyTitle());
											notifyPolicyModel.setNotifyType(tNotifyPolicy.getNotifyType());
											notifyPolicyModel.setClassName(tNotifyPolicy.getClassName());
											notifyPolicyModel.setRange(tNotifyPolicy.getRange());
											notifyPolicyModel.setRangeType(tNotifyPolicy.getRangeType());
											notifyPolicys.add(notifyPolicyModel);
										}
										userTaskModel.setNotifyPolicys(notifyPolicys);
						
						
							}
							
			}

			
			// Stores the model under the XML id, replacing any earlier entry for that id.
			defModel.getTasks().put(id,userTaskModel);
		}
	}

	/**
	 * Builds the modeler UserTask from one designer element. "text" becomes the name, "orderIndex"
	 * the task number, and the raw "dataAttributes" array is kept as the property string that
	 * bpmnIOModelToXML later reads back. JsonToBpmnUtil collects incoming and outgoing linker ids
	 * from the whole elements array. The parent is recorded only when the element sits in a pool.
	 */
	@Override
	public BaseElement jsonToBPMNIOModel(String nodeType,boolean isPool,com.evvalio.bpms.bpmn.modeler.model.Process process,ProcessDefinition processDefinition,JSONObject element,JSONArray elements) {
		JSONArray outLinkers = JsonToBpmnUtil.getOutLinkersJSONOArray(elements, element);
		JSONArray inLinkers = JsonToBpmnUtil.getInLinkersJSONOArray(elements, element);
		JSONArray businessProperties =  element.getJSONArray("dataAttributes");
		
		
		String id=UtilJson.optString(element, "id"),name=UtilJson.optString(element, "text");
		UserTask userTask = new UserTask();
		userTask.setId(id);
		userTask.setName(name);
		userTask.setNo(element.getIntValue("orderIndex"));
		userTask.setProperties(businessProperties.toString());
		if(isPool){
			userTask.setParent(UtilJson.optString(element,"parent"));
		}
		userTask.setInComming(inLinkers.toJavaList(String.class));
		userTask.setOutGoing(outLinkers.toJavaList(String.class));
		
		process.addTask(userTask);
		return userTask;
	}


	@Override
	public void jsonToEngineModel(String properties,String nodeType, com.evvalio.bpms.bpmn.modeler.model.Process process,
			ProcessDefinition processDefinition, JSONObject element,
			JSONArray elements) {
		
		// prepareJson from the base class combines the inputs into one property object, which
		// setOfJson maps onto a fresh model.
		JSONObject json = prepareJson(properties, nodeType, element, process, elements);
		UserTaskModel target = new UserTaskModel();
		//将JSON转换为目标对象
		this.setOfJson(target, json);
		// A non-empty element text replaces the name taken from the properties before the model is
		// added to the definition.
		if(!UtilString.isEmpty(UtilJson.optString(element, "text")))target.setName(UtilJson.optString(element, "text"));
		processDefinition.addTask(target);	//并放入流程模型

	}

	
	/**
	 * 初始化用户节点参数
	 */
	@Override
	public String initDefaultPropertiesValue(com.evvalio.bpms.bpmn.engine.model.def.BaseElement engineModel,JSONObject awsPropertiesJson){
		
		// A given user-task model with an empty route config first receives the default route,
		// whatever the platform settings are. The rest applies only when the platform property
		// isSetProcessParamDefault is "true". In that case platform defaults are read and written
		// into the engine model, when given, and into the properties JSON, when given. The result
		// is that JSON as a string, or an empty string when no JSON was passed.
		if(engineModel!=null){
			UserTaskModel utm = (UserTaskModel)engineModel;
			if(utm!=null){
				if(utm.getRouteJSONObject().isEmpty()){
					utm.setRouteTxt(JSONObject.parseObject(this.getDefaultRouteTxt()));
				}
			}
		}
		
		AppAPI appApi=SDK.getAppAPI();
		// Only the exact string "true" turns a flag on; any other value leaves it false.
		boolean isSetProcessParamDefault=appApi.getProperty("_bpm.platform", "isSetProcessParamDefault").equals("true");
		if(isSetProcessParamDefault){
			boolean isCCTask=appApi.getProperty("_bpm.platform", "isCCTask").equals("true"),
					isDelegateTask=appApi.getProperty("_bpm.platform", "isDelegateTask").equals("true"),
					isPrintForm=appApi.getProperty("_bpm.platform", "isPrintForm").equals("true"),
					isDynamicTask=appApi.getProperty("_bpm.platform", "isDynamicTask").equals("true");
			String ignoreOptions=appApi.getProperty("_bpm.platform", "ignoreOptions");
			boolean multiSelectDisabledCheckBox=appApi.getProperty("_bpm.platform", "multiSelectDisabledCheckBox").equals("true");
			
			// defaultSequential and commentPosition must hold integer text, otherwise
			// Integer.parseInt throws and no defaults are applied.
			int defaultSequential=Integer.parseInt(appApi.getProperty("_bpm.platform", "defaultSequential"));
			String dynamicBehaviorType=appApi.getProperty("_bpm.platform", "dynamicBehaviorType");
			String behaviorType="";
			// Each of four fixed labels found anywhere in the configured text appends its code
			// with a leading space. Example: text containing the first and third labels gives " 0
			// 2"; text with none of them gives an empty string.
			if(dynamicBehaviorType.indexOf("阅办")>-1)  behaviorType+=" 0";
			if(dynamicBehaviorType.indexOf("会签")>-1)  behaviorType+=" 1";
			if(dynamicBehaviorType.indexOf("加签")>-1)  behaviorType+=" 2";
			if(dynamicBehaviorType.indexOf("协同")>-1)  behaviorType+=" 3";
					
			
			int commentPosition=Integer.parseInt(appApi.getProperty("_bpm.platform", "commentPosition"));
			
			
			String routeTxt = "{}";
			if(awsPropertiesJson!=null){
				routeTxt = UtilJson.optString(awsPropertiesJson, "routeTxt");
			}
			// No properties JSON, a route text of {}, or an empty route text all fall back to the
			// default route. The platform's checkbox and ignore-options settings are then written
			// over whichever route was chosen.
			if(routeTxt.equals("{}")||routeTxt.equals("")){
				routeTxt = this.getDefaultRouteTxt(); 
			}	
			JSONObject routTextObj = JSONObject.parseObject(routeTxt);
			
			routTextObj.put("multiSelectDisabledCheckBox",multiSelectDisabledCheckBox);
			routTextObj.put("ignoreOptions",ignoreOptions);
			
			String defaultComment=appApi.getProperty("_bpm.platform", "defaultComment");
			
			if(engineModel!=null){
				UserTaskModel userTaskModel = (UserTaskModel)engineModel;
				 userTaskModel.setCCTask(isCCTask);
				 userTaskModel.setDelegateTask(isDelegateTask);
				 userTaskModel.setDynamicTask(isDynamicTask);
				 userTaskModel.setDynamicBehaviorType(behaviorType);
				 userTaskModel.setCommentPosition(commentPosition);
				 // The route object is serialised and parsed again, so the engine model holds its
				 // own copy separate from the one later put into the properties JSON.
				 userTaskModel.setRouteTxt(JSON.parseObject(routTextObj.toString()));
				 userTaskModel.setPrintForm(isPrintForm);
				 
				 userTaskModel.setSequential(defaultSequential);
				 
				 // Builds the engine model's comment list from the platform defaultComment JSON
				 // array. orderIndex is numbered from 1 in array order, and isDefault stays only
				 // on the first entry that has it. Example: flags true, false, true become true,
				 // false, false. Each entry's "msg" is stored as remindClazz. An empty
				 // defaultComment gives an empty list, which replaces existing comments.
				 List<CommentModel> commentModels = new ArrayList<CommentModel>();
				 if(!UtilString.isEmpty(defaultComment)){
					 boolean isModelDefault=false;
			        JSONArray comments = JSONArray.parseArray(defaultComment);
			        JSONObject auditmenus=null;
			        	for (int i = 0; i < comments.size(); i++) {
			        		auditmenus=comments.getJSONObject(i);
							CommentModel model = new CommentModel();
							model.setActionName((String)auditmenus.get("actionName"));
							
							boolean isDefault = auditmenus.getBooleanValue("isDefault");
							if(!isModelDefault){
								if(isDefault){
									isModelDefault=true;
								}
							}else{
								isDefault=false;
							}
							
							model.setDefault(isDefault);
							model.setOrderIndex(i+1);
							model.setActionType(UtilJson.optString(auditmenus, "actionType"));
							model.setValidateForm(UtilJson.optBoolean(auditmenus, "validateForm", auditmenus.getBooleanValue("validateForm")));
							model.setRemindClazz(UtilJson.optString(auditmenus, "msg"));
							commentModels.add(model);
						}
					}
			        userTaskModel.setCommentModels(commentModels);
			}
			// The same defaults are copied into the properties JSON under both the bare and
			// "is"-prefixed keys, the two spellings the JSON readers above accept.
			if(awsPropertiesJson!=null){
				awsPropertiesJson.put("CCTask", isCCTask);
				awsPropertiesJson.put("isCCTask", isCCTask);
				awsPropertiesJson.put("delegateTask", isDelegateTask);
				awsPropertiesJson.put("isDelegateTask", isDelegateTask);
				awsPropertiesJson.put("printForm", isPrintForm);
				awsPropertiesJson.put("isPrintForm", isPrintForm);
				
				awsPropertiesJson.put("dynamicBehaviorType", behaviorType);
				awsPropertiesJson.put("dynamicTask", isDynamicTask);
				awsPropertiesJson.put("sequential", defaultSequential);
				awsPropertiesJson.put("isDynamicTask", isDynamicTask);
				awsPropertiesJson.put("commentPosition", commentPosition);
				awsPropertiesJson.put("routeTxt", routTextObj);
				//评论区内容
				if(!UtilString.isEmpty(defaultComment)&&awsPropertiesJson!=null){
				        // The comment array is parsed again here as a separate copy and completed
				        // with the keys the JSON readers expect. Each entry gets a fresh UUID as
				        // id and orderIndex from 1. Unlike the engine-model list above, every
				        // entry keeps its own isDefault value.
				        JSONArray comments = JSONArray.parseArray(defaultComment);
				        for (int i = 0; i < comments.size(); i++) {
							JSONObject  auditmenus=comments.getJSONObject(i);
							auditmenus.put("actionName", auditmenus.getString("actionName"));
							auditmenus.put("actionType", auditmenus.getString("actionType"));
							auditmenus.put("back", false);
							auditmenus.put("compensateSQL", "");
							auditmenus.put("id",UUIDGener.getUUID());
							auditmenus.put("orderIndex", i+1);
							auditmenus.put("remindClazz", auditmenus.getString("msg"));
							auditmenus.put("remindType", "");
							auditmenus.put("targetDefId", "");
							auditmenus.put("validateForm", auditmenus.getBooleanValue("validateForm"));
							boolean isDefault = auditmenus.getBooleanValue("isDefault");
							auditmenus.put("isDefault", isDefault);
						}
			        awsPropertiesJson.put("commentModels", comments);
				}
			}
			
			// The returned string is the updated property JSON, or an empty string when none was
			// passed in; the branch without platform defaults returns the same way.
			return awsPropertiesJson!=null?awsPropertiesJson.toString():"";
			
		}
		return awsPropertiesJson!=null?awsPropertiesJson.toString():"";
		
	}
	
}
